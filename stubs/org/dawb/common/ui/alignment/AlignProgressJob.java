/*
 * Stand-in for the outside alignment job (not served by any registry): a small working
 * replacement with the members the project calls.
 */
package org.dawb.common.ui.alignment;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.dawnsci.analysis.api.image.DetectionAlgoParameters;
import org.eclipse.dawnsci.analysis.api.image.HessianRegParameters;
import org.eclipse.dawnsci.analysis.dataset.roi.RectangularROI;
import org.eclipse.january.dataset.DatasetFactory;
import org.eclipse.january.dataset.DoubleDataset;
import org.eclipse.january.dataset.IDataset;
import org.eclipse.january.dataset.ILazyDataset;
import org.eclipse.january.dataset.Slice;
import org.eclipse.jface.operation.IRunnableWithProgress;

import uk.ac.oblario.scisoft.analysis.image.AlignMethod;

/**
 * Aligns a stack of images by integer translations. Each image is first corrected with the dark
 * and/or bright image when given, then matched against its reference by the smallest sum of
 * squared differences (of mean-subtracted pixels) inside the rectangular ROI, or the whole image,
 * within a search of a quarter of the image's smaller side, at most {@value #MAX_SHIFT} pixels.
 * Mode m &gt; 0 cuts the stack into m consecutive columns: images are aligned to their column's
 * first image, then the columns' sums to the first column's sum; an image's shift is the sum of
 * both. Mode 0 aligns every image to the first. The Hessian parameters are only kept.
 */
public class AlignProgressJob implements IRunnableWithProgress {
	private static final int MAX_SHIFT = 20;

	private int mode;
	private RectangularROI roi;
	private ILazyDataset data;
	private AlignMethod method;
	private DetectionAlgoParameters ransacParams;
	private HessianRegParameters hessianParams;
	private IDataset dark, bright;
	private volatile List<List<double[]>> shifts;
	private volatile ILazyDataset shifted;
	private int h, w;

	/**
	 * @param unused ignored
	 */
	public AlignProgressJob(boolean unused) {
	}

	/** @param mode the number of columns, or 0 to align every image to the first */
	public void setMode(int mode) { this.mode = mode; }
	/** @param roi the box to match inside, or null for the whole image */
	public void setRectangularROI(RectangularROI roi) { this.roi = roi; }
	/** @param data the stack [images, height, width] */
	public void setData(ILazyDataset data) { this.data = data; }
	/** @param method kept only */
	public void setAlignMethod(AlignMethod method) { this.method = method; }
	/** @param p kept only */
	public void setRansacParameters(DetectionAlgoParameters p) { ransacParams = p; }
	/** @param p kept only */
	public void setHessianParameters(HessianRegParameters p) { hessianParams = p; }
	/** @param dark the dark image for the next run, or null for none */
	public void setDarkImageData(IDataset dark) { this.dark = dark; }
	/** @param bright the bright image for the next run, or null for none */
	public void setBrightImageData(IDataset bright) { this.bright = bright; }
	/** @return one list per column of an {x, y} translation per image, or null before a run */
	public List<List<double[]>> getShifts() { return shifts; }
	/** @return the corrected images translated by their shifts, zero-filled, or null before a run */
	public ILazyDataset getLazyShiftedImages() { return shifted; }

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		shifts = null;
		shifted = null;
		try {
			final int n = data.getShape()[0];
			h = data.getShape()[1];
			w = data.getShape()[2];
			final int columns = mode > 0 ? mode : 1;
			monitor.beginTask("Aligning images", 2 * n + columns);
			final double[] d = dark == null ? null : pixels(dark), b = bright == null ? null : pixels(bright);
			// the corrections are set for one run: a later run without them uses none
			dark = null;
			bright = null;
			final double[][] images = new double[n][];
			for (int i = 0; i < n; i++) {
				images[i] = correct(pixels(data.getSlice(new Slice(i, i + 1)).squeeze()), d, b);
				step(monitor);
			}
			final int[] box = box();
			final List<List<double[]>> result = new ArrayList<List<double[]>>();
			final double[] out = new double[n * h * w];
			double[] firstSum = null;
			for (int c = 0; c < columns; c++) {
				final int start = c * n / columns, end = (c + 1) * n / columns;
				if (start == end)
					continue;
				final int[][] own = new int[end - start][];
				final double[] sum = new double[h * w];
				for (int i = start; i < end; i++) {
					own[i - start] = match(images[start], images[i], box);
					final double[] t = translate(images[i], own[i - start]);
					for (int p = 0; p < sum.length; p++)
						sum[p] += t[p];
					step(monitor);
				}
				final int[] col = firstSum == null ? new int[2] : match(firstSum, sum, box);
				if (firstSum == null)
					firstSum = sum;
				final List<double[]> list = new ArrayList<double[]>();
				for (int i = start; i < end; i++) {
					final int[] s = { own[i - start][0] + col[0], own[i - start][1] + col[1] };
					list.add(new double[] { s[0], s[1] });
					System.arraycopy(translate(images[i], s), 0, out, i * h * w, h * w);
				}
				result.add(list);
				step(monitor);
			}
			shifted = DatasetFactory.createFromObject(DoubleDataset.class, out, n, h, w);
			shifts = result;
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			throw new InvocationTargetException(e);
		} finally {
			monitor.done();
		}
	}

	private static void step(IProgressMonitor monitor) throws InterruptedException {
		if (monitor.isCanceled())
			throw new InterruptedException("Alignment cancelled");
		monitor.worked(1);
	}

	private double[] pixels(IDataset image) {
		if (image.getRank() != 2 || image.getShape()[0] != h || image.getShape()[1] != w)
			throw new IllegalArgumentException("Image shape " + Arrays.toString(image.getShape())
					+ " is not that of the stack's images");
		final double[] p = new double[h * w];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				p[y * w + x] = image.getDouble(y, x);
		return p;
	}

	/** (image - dark) / (bright - dark), image - dark or image / bright; a divisor 0 gives 0. */
	private static double[] correct(double[] im, double[] d, double[] b) {
		for (int p = 0; p < im.length; p++) {
			final double top = d == null ? im[p] : im[p] - d[p];
			final double div = b == null ? 1 : d == null ? b[p] : b[p] - d[p];
			im[p] = div == 0 ? 0 : top / div;
		}
		return im;
	}

	/** @return {x0, y0, x1, y1} of the ROI clipped to the image, or of the whole image */
	private int[] box() {
		if (roi != null) {
			final double[] pt = roi.getPoint(), len = roi.getLengths();
			final int x0 = Math.max(0, (int) Math.floor(pt[0])), y0 = Math.max(0, (int) Math.floor(pt[1]));
			final int x1 = Math.min(w, (int) Math.ceil(pt[0] + len[0])), y1 = Math.min(h, (int) Math.ceil(pt[1] + len[1]));
			if (x0 < x1 && y0 < y1)
				return new int[] { x0, y0, x1, y1 };
		}
		return new int[] { 0, 0, w, h };
	}

	/** @return the translation {dx, dy} that best brings the image onto the reference in the box */
	private int[] match(double[] ref, double[] im, int[] box) {
		final int r = Math.min(MAX_SHIFT, Math.max(1, Math.min(h, w) / 4));
		final double mr = mean(ref), mi = mean(im);
		int[] best = new int[2];
		double bestCost = Double.MAX_VALUE;
		for (int dy = -r; dy <= r; dy++) {
			for (int dx = -r; dx <= r; dx++) {
				double cost = 0;
				for (int y = box[1]; y < box[3]; y++) {
					for (int x = box[0]; x < box[2]; x++) {
						final int sx = x - dx, sy = y - dy;
						final double v = sx < 0 || sy < 0 || sx >= w || sy >= h ? 0 : im[sy * w + sx] - mi;
						final double e = ref[y * w + x] - mr - v;
						cost += e * e;
					}
				}
				// near-equal costs keep the smaller translation
				final boolean tie = Math.abs(cost - bestCost) <= 1e-9 * (1 + cost);
				if (tie ? Math.abs(dx) + Math.abs(dy) < Math.abs(best[0]) + Math.abs(best[1]) : cost < bestCost) {
					bestCost = cost;
					best = new int[] { dx, dy };
				}
			}
		}
		return best;
	}

	private static double mean(double[] p) {
		double s = 0;
		for (double v : p)
			s += v;
		return s / p.length;
	}

	/** @return the image moved by {dx, dy}, zero-filled */
	private double[] translate(double[] im, int[] s) {
		final double[] t = new double[h * w];
		for (int y = Math.max(0, s[1]); y < Math.min(h, h + s[1]); y++)
			for (int x = Math.max(0, s[0]); x < Math.min(w, w + s[0]); x++)
				t[y * w + x] = im[(y - s[1]) * w + x - s[0]];
		return t;
	}
}
