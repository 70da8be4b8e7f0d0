/*
 * Stand-in for the outside ROI base class (not served by any registry): the name the project's ROIs share.
 */
package org.eclipse.dawnsci.analysis.dataset.roi;

import org.eclipse.dawnsci.analysis.api.roi.IROI;

/**
 * An ROI with a name.
 */
public abstract class ROIBase implements IROI {
	private String name;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The flag is dropped; the library ROI keeps it.
	 */
	@Override
	public void setPlot(boolean plot) {
		// the plain plotting system draws every visible region
	}
}
