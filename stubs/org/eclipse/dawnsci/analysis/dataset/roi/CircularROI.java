/*
 * Stand-in for the outside circular ROI (not served by any registry): the members the project calls.
 */
package org.eclipse.dawnsci.analysis.dataset.roi;

/**
 * A circle given by its radius and centre.
 */
public class CircularROI extends ROIBase {
	private final double radius;
	private final double[] centre;

	public CircularROI(double radius, double centreX, double centreY) {
		this.radius = radius;
		this.centre = new double[] { centreX, centreY };
	}

	public double getRadius() {
		return radius;
	}

	/**
	 * @return {x, y} of the centre
	 */
	public double[] getCentre() {
		return centre.clone();
	}

	@Override
	public boolean containsPoint(double x, double y) {
		final double dx = x - centre[0], dy = y - centre[1];
		return dx * dx + dy * dy <= radius * radius;
	}
}
