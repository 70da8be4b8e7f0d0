/*
 * Computes circular dichroism maps from an image stack in a background job. The setters store the
 * mode, threshold and stack. Run reads a snapshot of them, sums the + and - images per pixel, and
 * writes five [h, w] datasets into the caller's array. The caller keeps the array and reads the
 * results after the job finishes. A failed or cancelled run returns before writing, so the array
 * keeps its earlier contents.
 */
package uk.ac.oblario.scisoft.peema.rcp.job;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.january.dataset.Dataset;
import org.eclipse.january.dataset.DatasetFactory;
import org.eclipse.january.dataset.DatasetUtils;
import org.eclipse.january.dataset.DoubleDataset;
import org.eclipse.january.dataset.ILazyDataset;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Circular dichroism of a stack [n, h, w] cut into mode consecutive columns of n / mode images.
 * Mode 2: column 0 is + polarisation, column 1 is -. Mode 4: columns 0 and 3 are +, 1 and 2 are -.
 * The results fill the array given to the constructor: 0 CD = (p - n) / (p + n), 1 difference
 * p - n, 2 absorption p + n, 3 positive p, 4 negative n, where p and n are the means of the + and
 * - images. CD is 0 where the absorption is 0 and, in mode 4, where it is at or below the threshold.
 */
public class DichroismJob extends Job {
	private static final Logger logger = LoggerFactory.getLogger(DichroismJob.class);
	private static final String[] NAMES = { "CD", "diff", "sum", "positive", "negative" };

	/**
	 * Owned by the caller and filled in place, in the order of NAMES. It must have at least five
	 * slots or the final loop throws.
	 */
	private final Dataset[] vImages;
	private int peemMode;
	private double threshold;
	private ILazyDataset data;

	/**
	 * @param vImages the array of five results that the job fills
	 */
	public DichroismJob(Dataset[] vImages) {
		super("Circular dichroism");
		this.vImages = vImages;
	}

	/** @param peemMode the number of columns, 2 or 4 */
	public void setPeemMode(int peemMode) { this.peemMode = peemMode; }
	/** @param threshold the absorption at or below which CD is 0 in mode 4 */
	public void setThreshold(double threshold) { this.threshold = threshold; }
	/** @param data the stack [n, h, w] */
	public void setData(ILazyDataset data) { this.data = data; }
	/** @return the results array given to the constructor */
	public Dataset[] getvImages() { return vImages; }

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// the view may set new values while this runs; they apply to the next run
		final ILazyDataset lazy = data;
		final int mode = peemMode;
		final double cut = threshold;
		// A missing stack, or one not of rank 3, counts as zero images so that the check below
		// rejects it.
		final int n = lazy == null || lazy.getRank() != 3 ? 0 : lazy.getShape()[0];
		// Each column needs at least one image: mode 4 with only 3 images is rejected here.
		if ((mode != 2 && mode != 4) || n < mode)
			return error("No stack of at least " + mode + " images in mode 2 or 4 to compute dichroism on", null);
		final Dataset stack;
		try {
			stack = DatasetUtils.sliceAndConvertLazyDataset(lazy);
		} catch (Exception e) {
			return error("Cannot read the stack", e);
		}
		// There are k images per column, and images past mode * k are left out. For example, 10
		// images in mode 4 give k = 2, and images 8 and 9 are unused.
		final int k = n / mode, h = stack.getShape()[1], w = stack.getShape()[2];
		final double[][] plusMinus = new double[2][h * w];
		monitor.beginTask(getName(), mode * k);
		for (int i = 0; i < mode * k; i++) {
			if (monitor.isCanceled())
				return Status.CANCEL_STATUS;
			// Image i belongs to column i / k. With k = 2 in mode 4, images 0-1 and 6-7 add to the
			// + sum (columns 0 and 3) and images 2-5 add to the - sum.
			final int column = i / k;
			final double[] sum = plusMinus[column == 0 || column == 3 ? 0 : 1];
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					sum[y * w + x] += stack.getDouble(i, y, x);
			monitor.worked(1);
		}
		final double[][] results = new double[5][h * w];
		for (int j = 0; j < h * w; j++) {
			// Each polarity has k * mode / 2 images (k in mode 2, 2k in mode 4), so dividing turns
			// the sums into means. For example, a + sum of 30 over 3 images gives p = 10.
			final double p = plusMinus[0][j] / (k * mode / 2), m = plusMinus[1][j] / (k * mode / 2);
			final double abs = p + m;
			// Example: p = 6 and m = 4 give abs = 10 and CD = 0.2. The zero test keeps the
			// division away from a zero denominator.
			results[0][j] = abs == 0 || (mode == 4 && abs <= cut) ? 0 : (p - m) / abs;
			results[1][j] = p - m;
			results[2][j] = abs;
			results[3][j] = p;
			results[4][j] = m;
		}
		// Slots are replaced with new datasets rather than written into, so a dataset taken from
		// the array before this run stays unchanged.
		for (int r = 0; r < results.length; r++) {
			vImages[r] = DatasetFactory.createFromObject(DoubleDataset.class, results[r], h, w);
			vImages[r].setName(NAMES[r]);
		}
		monitor.done();
		return Status.OK_STATUS;
	}

	/**
	 * Logs the message and wraps it in an error status for the job framework; e may be null.
	 */
	private IStatus error(String message, Exception e) {
		logger.error(message, e);
		return new Status(IStatus.ERROR, "uk.ac.oblario.scisoft.peema.rcp", message, e);
	}
}
