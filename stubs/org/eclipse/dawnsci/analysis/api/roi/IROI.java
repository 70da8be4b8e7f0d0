/*
 * Stand-in for the outside ROI API (not served by any registry): the members the project calls.
 */
package org.eclipse.dawnsci.analysis.api.roi;

/**
 * A region of interest on an image, in pixel coordinates (x along the image width, y along its height).
 */
public interface IROI {

	/**
	 * @return the name of the ROI
	 */
	String getName();

	/**
	 * @param name the name of the ROI
	 */
	void setName(String name);

	/**
	 * @param plot whether the ROI is drawn
	 */
	void setPlot(boolean plot);

	/**
	 * @return true when the point (x, y) lies inside the ROI
	 */
	boolean containsPoint(double x, double y);
}
