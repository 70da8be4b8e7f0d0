/*
 * Stand-in for the outside ROI listener (not served by any registry): the members the project calls.
 */
package org.eclipse.dawnsci.plotting.api.region;

/**
 * Told when the ROI of a region changes.
 */
public interface IROIListener {

	/**
	 * @param evt holds the new ROI
	 */
	void roiChanged(ROIEvent evt);

	/**
	 * A listener that ignores every change; callers override what they need.
	 */
	public class Stub implements IROIListener {
		@Override
		public void roiChanged(ROIEvent evt) {
		}
	}
}
