/*
 * Drives the analysis view's circular dichroism on a four-image stack and checks five result plots
 * pixel by pixel. Each test starts after open has written the stack and loaded it. The helpers
 * clear a plot, act through buttons and wait for the plot to fill again, so a stale image can
 * never pass. In mode 4 the positive and negative plots are the means of their images, the
 * difference is positive minus negative, the absorption is their sum and CD is difference over
 * absorption. At pixel (0, 0), positive (3+5)/2 = 4 and negative (1+1)/2 = 1 give difference 3,
 * absorption 5 and CD 0.6.
 */
package uk.ac.oblario.scisoft.peema.rcp.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.january.dataset.Dataset;
import org.eclipse.january.dataset.DatasetFactory;
import org.eclipse.january.dataset.DoubleDataset;
import org.eclipse.january.dataset.IDataset;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import uk.ac.oblario.scisoft.peema.rcp.utils.PeemUtils;

/**
 * Circular dichroism through the view. Mode 4 takes images 0 and 3 as +, 1 and 2 as -; mode 2
 * takes 0 and 1 as +, 2 and 3 as -. Pixel (0, 1) has absorption 2, pixel (1, 0) none.
 */
public class DichroismTest {
	/**
	 * Pixel (1, 0) has difference and absorption 0 and is expected to show 0, so a zero divisor
	 * must yield 0 rather than NaN.
	 */
	private static final double[] CD4 = { 0.6, 1, 0, 0.2 };
	private ViewHarness h;
	private String folder;

	@Before
	public void open() throws Exception {
		h = new ViewHarness();
		folder = h.tiffs("run7_042", "im", new double[][] { { 3, 2 }, { 0, 5 } }, new double[][] { { 1, 0 }, { 0, 1 } },
				new double[][] { { 1, 0 }, { 0, 3 } }, new double[][] { { 5, 2 }, { 0, 1 } }).getPath();
		load(false);
	}

	@After
	public void close() throws Exception {
		// a job's listeners may still run when the job manager is idle: let their UI work end first
		for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end;)
			if (!Display.getDefault().readAndDispatch())
				Thread.sleep(5);
		h.close();
	}

	/** Loads the folder and waits until the view has cleared the result plots and shown any saved results. */
	private void load(boolean saved) throws Exception {
		// A fresh zero image goes on the absorption plot as a marker. Waiting on identity with it
		// means an image or null left from before cannot end the wait early. With saved false the
		// wait ends once the view has cleared the plot; with saved true it ends once the view has
		// shown a new image.
		final IDataset mark = DatasetFactory.zeros(DoubleDataset.class, 2, 2);
		h.plot("plotAbs").createPlot2D(mark, null, null); // the last plot the view clears and fills
		h.enterPath("inputSelector", folder);
		ViewHarness.waitFor(() -> h.plot("plotAbs").getImage() != mark && (h.plot("plotAbs").getImage() != null) == saved);
	}

	private void dichroism() {
		// Clearing first makes the wait below see only the image of this run.
		h.plot("plotCD").clear();
		h.click("Dichroism", true);
		ViewHarness.waitFor(() -> h.plot("plotCD").getImage() != null);
	}

	private static double[] pixels(IDataset image) {
		return new double[] { image.getDouble(0, 0), image.getDouble(0, 1), image.getDouble(1, 0), image.getDouble(1, 1) };
	}

	private static void assertPixels(IDataset image, double... expected) {
		assertArrayEquals(expected, pixels(image), 1e-6);
	}

	private void assertPlots(double[]... expected) {
		final String[] plots = { "plotCD", "plotDiff", "plotAbs", "plotPositive", "plotNegative" };
		for (int i = 0; i < plots.length; i++)
			assertPixels(h.plot(plots[i]).getImage(), expected[i]);
	}

	@Test
	public void modeFourShowsTheFiveResultsAndTheViewRadiosSwitchPlots() throws Exception {
		dichroism();
		assertPlots(CD4, new double[] { 3, 2, 0, 1 }, new double[] { 5, 2, 0, 5 }, new double[] { 4, 2, 0, 3 }, new double[] { 1, 0, 0, 2 });
		final CTabFolder tabs = ViewHarness.field(h.workbench, "tabs");
		final String[] radios = { "Diff", "Abs", "+", "-", "CD" };
		final String[] shown = { "Difference", "Absorption", "Positive", "Negative", "Dichroism" };
		for (int i = 0; i < radios.length; i++) {
			// Each radio must bring its plot's tab to the front. CD comes last, so the check also
			// switches back from another tab.
			h.click(radios[i], true);
			assertEquals(shown[i], tabs.getSelection().getText());
		}
	}

	@Test
	public void modeTwoTakesTheFirstHalfAsPositive() throws Exception {
		h.click("2", true);
		dichroism();
		// In mode 2, pixel (0, 0) has positive (3+1)/2 = 2 and negative (1+5)/2 = 3, so difference
		// -1, absorption 5 and CD -0.2.
		assertPlots(new double[] { -0.2, 0, 0, 0.2 }, new double[] { -1, 0, 0, 1 }, new double[] { 5, 2, 0, 5 }, new double[] { 2, 1, 0, 3 }, new double[] { 3, 1, 0, 2 });
	}

	@Test
	public void enteringAThresholdRerunsWithCdZeroAtOrBelowIt() throws Exception {
		final Text field = ViewHarness.field(h.view, "thresholdTxt");
		h.plot("plotCD").clear();
		// the field's verify listener accepts typed keys only (a set text has no key), so it is set aside
		final Listener[] verify = field.getListeners(SWT.Verify);
		for (Listener l : verify)
			field.removeListener(SWT.Verify, l);
		ViewHarness.enter(field, "2");
		for (Listener l : verify)
			field.addListener(SWT.Verify, l);
		ViewHarness.waitFor(() -> h.plot("plotCD").getImage() != null);
		// The threshold acts on absorption, not on CD. Pixel (0, 1), with absorption 2, drops from
		// CD 1 to 0, while the pixels with absorption 5 keep 0.6 and 0.2. No Dichroism click is
		// made, so the entry alone runs the calculation.
		assertPixels(h.plot("plotCD").getImage(), 0.6, 0, 0, 0.2);
	}

	@Test
	public void aStackTooSmallForTheModeShowsTheJobError() throws Exception {
		// One image is fewer than either mode takes, so the job fails and must report it in an
		// error dialog.
		folder = h.tiffs("run8_001", "im", ViewHarness.image(1)).getPath();
		load(false);
		final boolean[] shown = { false };
		// The handler is registered before the click so it is already polling when the dialog
		// opens. Pressing OK closes the dialog and frees the event loop again.
		ViewHarness.whenShell("Job error", s -> {
			shown[0] = true;
			ViewHarness.find(s, "OK").notifyListeners(SWT.Selection, null);
		});
		h.click("Dichroism", true);
		ViewHarness.waitFor(() -> shown[0]);
	}

	@Test
	public void saveWritesTheResultsAndShifts() throws Exception {
		dichroism();
		h.view.setShifts(Arrays.asList(Arrays.asList(new double[] { 1, 2 }, new double[] { 3, 4 }), Arrays.asList(new double[] { 5, 6 })));
		final File out = new File(h.dir, "out");
		h.enterPath("outputSelector", out.getPath());
		h.click("Save", true);
		// These are the results held in memory, in the same order as the file prefixes below.
		final Dataset[] results = ViewHarness.field(h.view, "vImages");
		final String[] prefixes = { "d_", "x_", "l_", "p_", "n_" }; // suffix "7": as text, "7" > "042"
		for (int i = 0; i < prefixes.length; i++)
			assertPixels(PeemUtils.loadImage(new File(out, prefixes[i] + "7.tif").getPath()), pixels(results[i]));
		// Shift rows are numbered across all lists. The first list's two entries become images 0
		// and 1 and the second list's entry becomes image 2, each written as index, x and y.
		assertEquals(Arrays.asList("0\t1.0\t2.0", "1\t3.0\t4.0", "2\t5.0\t6.0"), Files.readAllLines(new File(out, "shifts_7.dat").toPath()));
	}

	@Test
	public void savedResultsInTheDefaultDirectoryShowWhenTheFolderIsLoadedAgain() throws Exception {
		dichroism();
		h.click("Use default save directory", true);
		h.click("Save", true);
		// Saving to the default directory lets a reload find the results. The null first entry
		// shows that the plots come from the saved files and not from results kept in memory.
		load(true);
		assertNull(((Dataset[]) ViewHarness.field(h.view, "vImages"))[0]);
		assertPixels(h.plot("plotCD").getImage(), CD4);
		assertPixels(h.plot("plotDiff").getImage(), 3, 2, 0, 1);
		assertPixels(h.plot("plotAbs").getImage(), 5, 2, 0, 5);
	}
}
