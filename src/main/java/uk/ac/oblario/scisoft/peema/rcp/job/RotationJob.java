/*
 * Rotates every image of a stack by inverse mapping. Each output pixel finds where it came from in
 * the source image and interpolates the four pixels around that point. The angle and stack are set
 * before scheduling. Run snapshots the stack, builds the whole result in one array and publishes
 * it only at the end, so getRotatedImages is null during a run and after a failed or cancelled
 * one. The static image helper is also used by StitchingJob to turn a stack slice into a 2-D
 * array.
 */
package uk.ac.oblario.scisoft.peema.rcp.job;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.january.DatasetException;
import org.eclipse.january.dataset.DatasetFactory;
import org.eclipse.january.dataset.DoubleDataset;
import org.eclipse.january.dataset.IDataset;
import org.eclipse.january.dataset.ILazyDataset;
import org.eclipse.january.dataset.Slice;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rotates each image of a stack [images, height, width] about its centre by an angle in degrees,
 * counter-clockwise as shown (rows downwards), keeping its size: bilinear, 0 from outside.
 */
public class RotationJob extends Job {
	private static final Logger logger = LoggerFactory.getLogger(RotationJob.class);

	private double angle;
	private ILazyDataset data;
	private ILazyDataset rotated;

	/** Creates the job; set the angle and data before scheduling it. */
	public RotationJob() {
		super("Rotating images");
	}

	/** @param angle in degrees, counter-clockwise as shown */
	public void setAngle(double angle) { this.angle = angle; }

	/** @param data the stack [images, height, width] */
	public void setData(ILazyDataset data) { this.data = data; }

	/** @return the rotated stack of the last run, or null when it was cancelled or had no data */
	public ILazyDataset getRotatedImages() { return rotated; }

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		rotated = null;
		final ILazyDataset d = data;
		if (d == null || d.getRank() != 3)
			return Status.OK_STATUS;
		final int n = d.getShape()[0], h = d.getShape()[1], w = d.getShape()[2];
		final double a = Math.toRadians(angle), cos = Math.cos(a), sin = Math.sin(a);
		// For even sizes the centre lies between pixels: width 4 gives cx = 1.5, so the rotation
		// pivots about the middle of the image.
		final double cx = (w - 1) / 2., cy = (h - 1) / 2.;
		// Holds the whole result in memory as n * h * w doubles in [image][row][column] order,
		// matching the shape given at the end.
		final double[] out = new double[n * h * w];
		monitor.beginTask("Rotating images", n);
		try {
			for (int i = 0; i < n; i++) {
				if (monitor.isCanceled())
					return Status.CANCEL_STATUS;
				final double[][] im = image(d, i);
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						// (x, y) turned back by the angle
						final double dx = x - cx, dy = y - cy;
						// Example at 90 degrees on a 3 x 3 image (cx = cy = 1): output (2, 1) has
						// dx = 1 and dy = 0, so it samples source (1, 2), the bottom middle pixel.
						out[(i * h + y) * w + x] = bilinear(im, cx + dx * cos - dy * sin, cy + dx * sin + dy * cos);
					}
				}
				monitor.worked(1);
			}
		} catch (DatasetException e) {
			logger.error("Cannot read the images", e);
			return new Status(IStatus.ERROR, "uk.ac.oblario.scisoft.peema.rcp", "Cannot read the images", e);
		} finally {
			// Done runs on every exit, including cancel and read failure, so the progress display
			// always ends.
			monitor.done();
		}
		final DoubleDataset r = DatasetFactory.createFromObject(DoubleDataset.class, out, n, h, w);
		r.setName("Rotated images");
		rotated = r;
		return Status.OK_STATUS;
	}

	private static double bilinear(double[][] im, double x, double y) {
		// Uses floor rather than a cast, so a coordinate just outside the top or left edge (say
		// -0.3) gets pixel -1 as its outside neighbour instead of rounding toward 0.
		final int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
		final double fx = x - x0, fy = y - y0;
		// Weights the four neighbours by closeness. At (2.25, 1.5), pixel (2, 1) gets 0.75 * 0.5 =
		// 0.375.
		return (1 - fy) * ((1 - fx) * pixel(im, x0, y0) + fx * pixel(im, x0 + 1, y0))
				+ fy * ((1 - fx) * pixel(im, x0, y0 + 1) + fx * pixel(im, x0 + 1, y0 + 1));
	}

	private static double pixel(double[][] im, int x, int y) {
		// Neighbours outside the image count as 0, so rotated-in corners are 0 and edge pixels
		// blend toward 0.
		return y < 0 || y >= im.length || x < 0 || x >= im[0].length ? 0 : im[y][x];
	}

	/** @return image i of the stack as [row][column] */
	static double[][] image(ILazyDataset stack, int i) throws DatasetException {
		// Slicing the first axis reads just one image of the lazy stack, as [1, h, w].
		final IDataset s = stack.getSlice(new Slice(i, i + 1));
		final int h = s.getShape()[1], w = s.getShape()[2];
		final double[][] im = new double[h][w];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				im[y][x] = s.getDouble(0, y, x);
		return im;
	}
}
