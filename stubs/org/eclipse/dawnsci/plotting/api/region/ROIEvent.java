/*
 * Stand-in for the outside ROI event (not served by any registry): the members the project calls.
 */
package org.eclipse.dawnsci.plotting.api.region;

import java.util.EventObject;

import org.eclipse.dawnsci.analysis.api.roi.IROI;

/**
 * The ROI a region was given.
 */
public class ROIEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final transient IROI roi;

	public ROIEvent(Object source, IROI roi) {
		super(source);
		this.roi = roi;
	}

	public IROI getROI() {
		return roi;
	}
}
