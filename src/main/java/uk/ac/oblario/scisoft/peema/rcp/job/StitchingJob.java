/*
 * Builds one mosaic from a grid of tiles, run in the caller's thread as a JFace progress runnable.
 * The settings are set first. Run then reads each tile and can flatten it by subtracting its blur.
 * It places each tile from the given translations or the expected spacing, and can refine that
 * place by searching for the best overlap with an already placed neighbour. Refined positions
 * chain from neighbour to neighbour, so a shift in one tile moves every tile that refers to it.
 * Finally every masked pixel of every tile is averaged into the mosaic. Bad input and cancellation
 * leave run through its declared exceptions.
 */
package uk.ac.oblario.scisoft.peema.rcp.job;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.dawnsci.analysis.api.roi.IROI;
import org.eclipse.january.DatasetException;
import org.eclipse.january.dataset.DatasetFactory;
import org.eclipse.january.dataset.DoubleDataset;
import org.eclipse.january.dataset.IDataset;
import org.eclipse.january.dataset.ILazyDataset;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Stitches a stack [images, height, width] of rows x columns tiles, in row order, into a mosaic
 * that averages overlaps. Tile (r, c) goes at its translation {x, y} in pixels, else at (c * x,
 * r * y) of the expected one. Options: subtract each tile's Gaussian blur (pseudo flat-field),
 * leave out pixels outside the crop ROI, refine each offset to the left (first column: upper)
 * neighbour by matching their overlap.
 */
public class StitchingJob implements IRunnableWithProgress {
	private ILazyDataset data;
	private double fieldOfView;
	private boolean hasFeatureAssociation, isCropped, hasBackgndSubtraction;
	private int radius, rows, columns;
	private double[] expectedTranslations;
	private double[][][] translations;
	private IROI roi;
	private IDataset stitched;

	/** @param data the tiles [images, height, width] in row order */
	public void setData(ILazyDataset data) { this.data = data; }

	/** @param fov a tile's field of view in microns (the mosaic is in pixels) */
	public void setFieldOfView(double fov) { fieldOfView = fov; }

	/** @param b true to refine offsets by matching overlaps */
	public void setHasFeatureAssociation(boolean b) { hasFeatureAssociation = b; }

	/** @param b true to leave out the pixels outside the ROI */
	public void setIsCropped(boolean b) { isCropped = b; }

	/** @param b true to subtract each tile's Gaussian blur */
	public void setHasBackgndSubtraction(boolean b) { hasBackgndSubtraction = b; }

	/** @param radius the Gaussian blur's standard deviation in pixels */
	public void setRadius(int radius) { this.radius = radius; }

	/** @param rows the number of rows of tiles */
	public void setRows(int rows) { this.rows = rows; }

	/** @param columns the number of columns of tiles */
	public void setColumns(int columns) { this.columns = columns; }

	/** @param t {x, y} in pixels between neighbours, used without translations */
	public void setExpectedTranslations(double[] t) { expectedTranslations = t; }

	/** @param t each tile's position {x, y} in pixels as [row][column], or null */
	public void setTranslations(double[][][] t) { translations = t; }

	/** @param roi the crop ROI in tile pixels (x along the width) */
	public void setROI(IROI roi) { this.roi = roi; }

	/** @return the mosaic of the last run, or null */
	public IDataset getStitchedImage() { return stitched; }

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		stitched = null;
		final ILazyDataset d = data;
		// Bad input is wrapped in InvocationTargetException, which is how the runnable reports a
		// failure to its caller.
		if (d == null || d.getRank() != 3 || rows < 1 || columns < 1)
			throw new InvocationTargetException(new IllegalArgumentException("Set a stack, rows and columns"));
		// Tiles beyond rows * columns are left out. A shorter stack places only the tiles it has,
		// so a 3 x 3 grid with 7 images stitches 7.
		final int n = Math.min(rows * columns, d.getShape()[0]), h = d.getShape()[1], w = d.getShape()[2];
		monitor.beginTask("Stitching images", n);
		try {
			final boolean[][] mask = new boolean[h][w];
			// One mask serves all tiles, true everywhere unless cropping is on and a ROI is set.
			// It limits both the matching and the mosaic.
			final IROI r = isCropped ? roi : null;
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					mask[y][x] = r == null || r.containsPoint(x, y);
			final double[][][] tiles = new double[n][][];
			final int[][] start = new int[n][], pos = new int[n][];
			for (int k = 0; k < n; k++) {
				check(monitor);
				tiles[k] = RotationJob.image(d, k);
				if (hasBackgndSubtraction)
					subtractBlur(tiles[k], Math.max(1, radius));
				// Pos and start begin as the same array, and refinement replaces pos[k] with a new
				// one. So start keeps the unrefined placement, and the search seed is taken
				// between start positions.
				pos[k] = start[k] = placement(k / columns, k % columns);
				if (hasFeatureAssociation && k > 0) {
					// Tiles after the first in a row match their left neighbour, and the first
					// tile of a row matches the tile above. With 3 columns, tile 3 matches tile 0.
					final int ref = k % columns > 0 ? k - 1 : k - columns;
					// The offset between the two start positions seeds the search. The offset
					// found is added to the neighbour's refined position.
					final int[] o = match(tiles[ref], tiles[k], mask, start[k][0] - start[ref][0], start[k][1] - start[ref][1], monitor);
					pos[k] = new int[] { pos[ref][0] + o[0], pos[ref][1] + o[1] };
				}
				monitor.worked(1);
			}
			stitched = mosaic(tiles, pos, mask);
		} catch (DatasetException e) {
			throw new InvocationTargetException(e);
		} finally {
			monitor.done();
		}
	}

	/**
	 * Cancellation is reported as InterruptedException, the runnable's signal that the operation
	 * was cancelled.
	 */
	private static void check(IProgressMonitor monitor) throws InterruptedException {
		if (monitor.isCanceled())
			throw new InterruptedException("Stitching cancelled");
	}

	/**
	 * Translations are rounded to whole pixels. A missing entry falls back to the expected
	 * spacing: spacing {450, 400} puts tile (1, 2) at (900, 400). With no spacing, every tile
	 * lands at (0, 0).
	 */
	private int[] placement(int r, int c) {
		final double[][][] t = translations;
		if (t != null && r < t.length && c < t[r].length && t[r][c] != null)
			return new int[] { (int) Math.round(t[r][c][0]), (int) Math.round(t[r][c][1]) };
		final double[] e = expectedTranslations == null ? new double[2] : expectedTranslations;
		return new int[] { (int) Math.round(c * e[0]), (int) Math.round(r * e[1]) };
	}

	/** Subtracts from the tile its Gaussian blur, the weights renormalised at the edges. */
	private static void subtractBlur(double[][] im, int sigma) {
		// The kernel reaches 3 sigma on each side but never past the tile's larger side, so sigma
		// 5 gives 31 weights.
		final int k = Math.min(3 * sigma, Math.max(im.length, im[0].length));
		final double[] g = new double[2 * k + 1];
		for (int i = -k; i <= k; i++)
			g[i + k] = Math.exp(-i * i / (2. * sigma * sigma));
		// Blurring rows and transposing, done twice, blurs both directions and restores the
		// original orientation, since a Gaussian splits into two 1-D passes.
		final double[][] b = blurRowsTransposed(blurRowsTransposed(im, g), g);
		for (int y = 0; y < im.length; y++)
			for (int x = 0; x < im[0].length; x++)
				im[y][x] -= b[y][x];
	}

	private static double[][] blurRowsTransposed(double[][] im, double[] g) {
		final int h = im.length, w = im[0].length, k = g.length / 2;
		final double[][] out = new double[w][h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				double s = 0, n = 0;
				// Only taps that fall inside the row are summed, so pixels near an edge are
				// averaged over fewer neighbours rather than padded with zeros.
				for (int i = Math.max(-k, -x); i <= Math.min(k, w - 1 - x); i++) {
					s += g[i + k] * im[y][x + i];
					n += g[i + k];
				}
				// Writing to out[x][y] transposes the result, so the next pass blurs what were
				// columns.
				out[x][y] = s / n;
			}
		return out;
	}

	/**
	 * @return the offset {x, y} of b from a, near (ox, oy), with the least mean squared difference
	 *         of their overlap, which must stay at least half that at (ox, oy)
	 */
	private static int[] match(double[][] a, double[][] b, boolean[][] mask, int ox, int oy, IProgressMonitor monitor)
			throws InterruptedException {
		final int h = a.length, w = a[0].length;
		// The search radius is an eighth of the smaller side, at least 3, and scoring samples
		// every step-th pixel. A 1024 x 1024 tile gives s = 128 and step = 8: 257 x 257
		// candidates, each scored on about a sixty-fourth of the overlap.
		final int s = Math.max(3, Math.min(h, w) / 8), step = Math.max(1, Math.min(h, w) / 128);
		final double[] initial = score(a, b, mask, ox, oy, step);
		final int[] best = new int[] { ox, oy };
		// With no overlapping masked pixels at the start offset there is nothing to compare, so
		// the start offset is kept.
		if (initial[1] == 0)
			return best;
		double bestScore = initial[0], bestDist = 0;
		for (int dy = -s; dy <= s; dy++) {
			check(monitor);
			for (int dx = -s; dx <= s; dx++) {
				final double[] sc = score(a, b, mask, ox + dx, oy + dy, step);
				final double dist = dx * dx + dy * dy;
				// A candidate needs at least half the starting overlap count, which stops tiny
				// overlaps with low chance scores from winning. Near-ties within 1e-12 go to the
				// candidate closest to the start.
				if (sc[1] > 0 && sc[1] * 2 >= initial[1] && (sc[0] < bestScore - 1e-12
						|| (sc[0] <= bestScore + 1e-12 && dist < bestDist))) {
					bestScore = sc[0];
					bestDist = dist;
					best[0] = ox + dx;
					best[1] = oy + dy;
				}
			}
		}
		return best;
	}

	/** @return {mean squared difference, pixel count} of b placed at (ox, oy) from a */
	private static double[] score(double[][] a, double[][] b, boolean[][] mask, int ox, int oy, int step) {
		final int h = a.length, w = a[0].length;
		double sum = 0;
		int count = 0;
		// The loops cover only rows and columns inside both tiles: oy = 300 on a 1000-row tile
		// gives y from 0 to 699.
		for (int y = Math.max(0, -oy); y < Math.min(h, h - oy); y += step) {
			for (int x = Math.max(0, -ox); x < Math.min(w, w - ox); x += step) {
				if (mask[y][x] && mask[y + oy][x + ox]) {
					// B at offset (ox, oy) from a means that b's pixel (x, y) lies on a's pixel (x
					// + ox, y + oy).
					final double diff = b[y][x] - a[y + oy][x + ox];
					sum += diff * diff;
					count++;
				}
			}
		}
		// The mean is NaN when nothing overlaps; match tests the count before using it.
		return new double[] { count == 0 ? Double.NaN : sum / count, count };
	}

	private static IDataset mosaic(double[][][] tiles, int[][] pos, boolean[][] mask) {
		final int h = tiles[0].length, w = tiles[0][0].length;
		// The bounds cover every tile's box, so negative positions only shift the origin. Two
		// 100-wide tiles at x 0 and 90 give a mosaic 190 wide.
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for (int[] p : pos) {
			minX = Math.min(minX, p[0]);
			minY = Math.min(minY, p[1]);
			maxX = Math.max(maxX, p[0] + w);
			maxY = Math.max(maxY, p[1] + h);
		}
		final int width = maxX - minX, height = maxY - minY;
		final double[] sum = new double[width * height];
		final int[] count = new int[width * height];
		for (int k = 0; k < tiles.length; k++) {
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					if (mask[y][x]) {
						// Positions are shifted by the minimum, so the leftmost and topmost tile
						// edges land at index 0.
						final int i = (pos[k][1] - minY + y) * width + pos[k][0] - minX + x;
						sum[i] += tiles[k][y][x];
						count[i]++;
					}
				}
			}
		}
		for (int i = 0; i < sum.length; i++)
			sum[i] = count[i] == 0 ? 0 : sum[i] / count[i];
		final DoubleDataset m = DatasetFactory.createFromObject(DoubleDataset.class, sum, height, width);
		m.setName("Stitched image");
		return m;
	}
}
