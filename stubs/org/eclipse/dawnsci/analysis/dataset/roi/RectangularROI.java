/*
 * Stand-in for the outside rectangular ROI (not served by any registry): the members the project calls.
 */
package org.eclipse.dawnsci.analysis.dataset.roi;

/**
 * An axis-aligned box given by its start point and its lengths.
 */
public class RectangularROI extends ROIBase {
	private final double[] point;
	private final double[] lengths;

	public RectangularROI(double ptx, double pty, double width, double height) {
		point = new double[] { ptx, pty };
		lengths = new double[] { width, height };
	}

	/**
	 * @return {x, y} of the start point
	 */
	public double[] getPoint() {
		return point.clone();
	}

	/**
	 * @return {width, height}
	 */
	public double[] getLengths() {
		return lengths.clone();
	}

	@Override
	public boolean containsPoint(double x, double y) {
		return x >= point[0] && y >= point[1] && x < point[0] + lengths[0] && y < point[1] + lengths[1];
	}
}
