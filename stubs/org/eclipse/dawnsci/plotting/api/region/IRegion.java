/*
 * Stand-in for the outside plotting region (not served by any registry): the members the project calls.
 */
package org.eclipse.dawnsci.plotting.api.region;

import org.eclipse.dawnsci.analysis.api.roi.IROI;

/**
 * A named region drawn over a plot, holding an ROI.
 */
public interface IRegion {

	/**
	 * The shapes a region can have.
	 */
	public enum RegionType {
		/**
		 * Only BOX and CIRCLE exist in this stub, whereas the DAWN RegionType also has many other
		 * shapes, such as LINE and POLYGON.
		 */
		BOX, CIRCLE
	}

	String getName();

	RegionType getRegionType();

	IROI getROI();

	/**
	 * Sets the ROI and tells the ROI listeners.
	 */
	void setROI(IROI roi);

	void addROIListener(IROIListener listener);

	boolean isVisible();

	void setVisible(boolean visible);

	void setLineWidth(int width);

	void setUserRegion(boolean userRegion);

	void setMobile(boolean mobile);

	void setFill(boolean fill);
}
