/*
 * Stand-in for the outside circular ROI (not served by any registry): the members the project calls.
 */
package org.eclipse.dawnsci.analysis.dataset.roi;

import org.eclipse.dawnsci.analysis.api.roi.IROI;

/**
 * A circle given by its radius and centre.
 */
public class CircularROI implements IROI {
	private String name;
	private boolean plot;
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

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setPlot(boolean plot) {
		this.plot = plot;
	}
}
