/*
 * Drives the alignment view through ViewHarness as a user would. Images are written as TIFFs,
 * loaded by entering a path, and aligned by clicking Align, answering the ROI dialog when one is
 * expected. Results are read back from the shift plot's traces and from the view's private aligned
 * and shifts fields. Each test gets a fresh harness, which is closed after it.
 */
package uk.ac.oblario.scisoft.peema.rcp.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.eclipse.january.dataset.Dataset;
import org.eclipse.january.dataset.DoubleDataset;
import org.eclipse.january.dataset.IDataset;
import org.eclipse.january.dataset.ILazyDataset;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Scale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Aligning a loaded stack with the Align button, as a user does.
 */
public class AlignTest {
	private ViewHarness h;

	@Before
	public void open() throws Exception {
		h = new ViewHarness();
	}

	@After
	public void close() {
		h.close();
	}

	/** A 16 x 16 image of bg with a 2 x 2 blob of value v at each x, y, v given. */
	private static double[][] im(double bg, double... xyv) {
		// Rows are indexed by y and columns by x, so a blob at (x, y) covers a[y..y+1][x..x+1]; j
		// / 2 picks the row offset and j % 2 the column.
		final double[][] a = new double[16][16];
		for (double[] r : a)
			Arrays.fill(r, bg);
		for (int i = 0; i < xyv.length; i += 3)
			for (int j = 0; j < 4; j++)
				a[(int) xyv[i + 1] + j / 2][(int) xyv[i] + j % 2] = xyv[i + 2];
		return a;
	}

	private void load(double[][]... images) throws Exception {
		h.enterPath("inputSelector", h.tiffs("scan", "im", images).getPath());
		// An image on the live plot marks the stack as loaded.
		ViewHarness.waitFor(() -> h.plot("plotLive").getImage() != null);
	}

	private void align(String dialogButton) {
		if (dialogButton != null)
			ViewHarness.whenShell("Align with ROI", s -> ViewHarness.find(s, dialogButton).notifyListeners(SWT.Selection, null));
		h.click("Align", false);
		ViewHarness.waitFor(() -> true); // runs what the alignment left for the event loop
	}

	private IDataset aligned() throws Exception {
		// getSlice with no arguments reads the whole lazily held stack.
		return ((ILazyDataset) ViewHarness.field(h.view, "aligned")).getSlice();
	}

	private void assertShifts(double[] x, double[] y) {
		final List<IDataset> t = h.plot("plotShifts").getTraces();
		// Trace 0 holds the x shifts and trace 1 the y shifts.
		assertArrayEquals(x, ((Dataset) t.get(0)).cast(DoubleDataset.class).getData(), 0);
		assertArrayEquals(y, ((Dataset) t.get(1)).cast(DoubleDataset.class).getData(), 0);
	}

	@Test
	public void roiFollowsItsBlobWholeImageTheBrighterOne() throws Exception {
		// blob 3 at (6, 6) inside the centred box moves by (0,0) (1,1) (-2,1) (2,-1); blob 10 at
		// (12, 0), outside it, moves by (0,0) (-1,1) (1,0) (0,1)
		load(im(0, 6, 6, 3, 12, 0, 10), im(0, 7, 7, 3, 11, 1, 10), im(0, 4, 7, 3, 13, 0, 10), im(0, 8, 5, 3, 12, 1, 10));
		align("OK");
		// Each shift undoes its blob's move: a move of (1, 1) gives a shift of (-1, -1), so the
		// blob of 3 sits at (6, 6) in every aligned image.
		assertShifts(new double[] { 0, -1, 2, -2 }, new double[] { 0, -1, -1, 1 });
		for (int k = 0; k < 4; k++)
			assertEquals(3, aligned().getDouble(k, 6, 6), 0);

		// Without the ROI the whole image is matched and the brighter blob of 10 wins, so the
		// shifts negate its moves (0,0) (-1,1) (1,0) (0,1).
		h.click("With ROI", false);
		align(null);
		assertShifts(new double[] { 0, 1, -1, 0 }, new double[] { 0, -1, 0, -1 });
		final Scale scale = ViewHarness.field(ViewHarness.field(h.view, "slider"), "scale");
		scale.setSelection(3);
		scale.notifyListeners(SWT.Selection, null);
		// The fourth aligned image, at selection 3, has the blob of 10 back at row 0, column 12.
		assertEquals(10, h.plot("plotLive").getImage().getDouble(0, 12), 0);
	}

	@Test
	public void byColumnsAddsTheColumnSumShift() throws Exception {
		// columns [0, 1] and [2, 3] of one blob moved by (0,0) (1,0) | (3,1) (2,3)
		load(im(0, 6, 6, 3), im(0, 7, 6, 3), im(0, 9, 7, 3), im(0, 8, 9, 3));
		// Two columns split the images into 0-1 and 2-3.
		h.click("2", true);
		h.click("With ROI", false);
		for (boolean columns : new boolean[] { true, false }) {
			h.click("By columns", columns);
			align(null);
			// Both modes give the same total shifts, the negated moves from the first image; only
			// the number of stored shift lists differs, one per column or a single one.
			assertShifts(new double[] { 0, -1, -3, -2 }, new double[] { 0, 0, -1, -3 });
			assertEquals(columns ? 2 : 1, ((List<?>) ViewHarness.field(h.view, "shifts")).size());
		}
	}

	@Test
	public void darkAndBrightCorrectTheAlignedImages() throws Exception {
		// raw = 2 * image + dark, with 7 where bright equals dark
		final double[][] bright = im(4), a = im(2, 6, 6, 8), b = im(2, 7, 7, 8);
		// Bright equals dark here, so the divisor bright - dark is 0.
		bright[15][0] = 2;
		a[15][0] = 7;
		h.enterPath("darkSelector", new File(h.tiffs("dark", "d", im(2)), "d0.tif").getPath());
		h.enterPath("brightSelector", new File(h.tiffs("bright", "b", bright), "b0.tif").getPath());
		h.click("Use Dark Image Processing", true);
		h.click("Use Bright Image Processing", true);
		load(a, b);
		h.click("With ROI", false);
		align(null);
		assertShifts(new double[] { 0, -1 }, new double[] { 0, -1 });
		// With both corrections the blob gives (8 - 2) / (4 - 2) = 3.
		assertEquals(3, aligned().getDouble(1, 6, 6), 0);
		assertEquals(0, aligned().getDouble(0, 15, 0), 0); // divisor 0 gives 0

		h.click("Use Bright Image Processing", false);
		align(null);
		// With dark only, the blob gives 8 - 2 = 6 and the odd pixel 7 - 2 = 5.
		assertEquals(6, aligned().getDouble(1, 6, 6), 0);
		assertEquals(5, aligned().getDouble(0, 15, 0), 0);
	}

	@Test
	public void cancelInTheRoiDialogAlignsNothing() throws Exception {
		load(im(0, 6, 6, 3), im(0, 7, 7, 3));
		align("Cancel");
		// Cancelling leaves the aligned stack unset and plots no shifts.
		assertNull(ViewHarness.field(h.view, "aligned"));
		assertTrue(h.plot("plotShifts").getTraces().isEmpty());
	}
}
