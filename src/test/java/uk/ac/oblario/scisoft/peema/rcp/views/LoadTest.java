/*
 * Loads image stacks into the analysis view through its input path field and navigation buttons.
 * It checks the stack size, the live plot, the mode radios and the image grid. load clears the
 * live plot, enters a path, waits for a new image and returns the first dimension of the view's
 * data, which is the number of images. The settings tests close the harness and open a new one on
 * the same state file, so what the view restores comes only from that file.
 */
package uk.ac.oblario.scisoft.peema.rcp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.eclipse.january.dataset.ILazyDataset;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import uk.ac.oblario.scisoft.peema.rcp.ui.FolderSelectionWidget;

import io.jhdf.HdfFile;
import io.jhdf.WritableHdfFile;

/**
 * Loading image stacks into the analysis view as a user does.
 */
public class LoadTest {
	private ViewHarness h;

	@Before
	public void open() throws Exception {
		h = new ViewHarness();
	}

	@After
	public void close() {
		h.close();
	}

	private int load(String path) throws Exception {
		// Without clearing, an image from an earlier load would end the wait at once.
		h.plot("plotLive").clear();
		h.enterPath("inputSelector", path);
		ViewHarness.waitFor(() -> h.plot("plotLive").getImage() != null);
		return ((ILazyDataset) ViewHarness.field(h.view, "data")).getShape()[0];
	}

	/**
	 * Index 0 is the radio labelled "2" and index 1 is mode 4; the settings test shows this by
	 * clicking "2" and then finding index 0 selected.
	 */
	private List<Button> modes() throws Exception {
		return ViewHarness.field(h.view, "modeRadioButtons");
	}

	@Test
	public void typedFolderLoadsEveryImage() throws Exception {
		final String folder = h.tiffs("scan_1", "im", ViewHarness.image(1), ViewHarness.image(3),
				ViewHarness.image(5), ViewHarness.image(7)).getPath();
		assertEquals(4, load(folder));
		// image(1) has 1 at pixel (0, 0), so the live plot shows the first image of the stack.
		assertEquals(1, h.plot("plotLive").getImage().getDouble(0, 0), 0);
		// Four images are a multiple of four, so mode 4 is enabled and chosen by default.
		assertTrue(modes().get(1).getEnabled());
		assertTrue(modes().get(1).getSelection());
		final Composite grid = ViewHarness.field(ViewHarness.field(h.view, "gridviewer"), "grid");
		// The grid is awaited rather than counted at once because it may still be filling.
		ViewHarness.waitFor(() -> grid.getChildren().length == 4);
	}

	@Test
	public void modeFourNeedsAMultipleOfFour() throws Exception {
		assertEquals(2, load(h.tiffs("scan_2", "im", ViewHarness.image(1), ViewHarness.image(2)).getPath()));
		// With two images mode 4 is disabled and the view falls back to the first mode.
		assertFalse(modes().get(1).getEnabled());
		assertTrue(modes().get(0).getSelection());
	}

	@Test
	public void hdfFileAndSingleTiffLoad() throws Exception {
		final File h5 = new File(h.dir, "stack.h5");
		try (WritableHdfFile f = HdfFile.write(h5.toPath())) {
			// A single three-dimensional dataset at entry/data holds the stack, one 2 x 2 image
			// per first index.
			f.putGroup("entry").putDataset("data", new double[][][] { ViewHarness.image(0), ViewHarness.image(4), ViewHarness.image(8) });
		}
		assertEquals(3, load(h5.getPath()));
		assertEquals(4, h.plot("plotLive").getImage().getDouble(0, 0), 4);
		final File tif = new File(h.tiffs("single", "im", ViewHarness.image(9)), "im0.tif");
		// A path to one TIFF file loads that file alone, as a stack of one.
		assertEquals(1, load(tif.getPath()));
	}

	@Test
	public void filterKeepsMatchingNames() throws Exception {
		final File folder = h.tiffs("scan_3", "a", ViewHarness.image(1), ViewHarness.image(2));
		// This puts b0.tif in the same folder as a0.tif and a1.tif. The filter is entered before
		// loading, so "a*" leaves two images.
		h.tiffs("scan_3", "b", ViewHarness.image(3));
		ViewHarness.enter(filter(), "a*");
		assertEquals(2, load(folder.getPath()));
	}

	@Test
	public void siblingFoldersAndReload() throws Exception {
		h.tiffs("scan_4", "im", ViewHarness.image(4));
		final File second = h.tiffs("scan_5", "im", ViewHarness.image(5), ViewHarness.image(6));
		load(new File(h.dir, "scan_4").getPath());
		// next moves from scan_4 to its sibling scan_5, which the input directory asserted below
		// confirms.
		h.plot("plotLive").clear();
		((Button) ViewHarness.field(h.view, "next")).notifyListeners(SWT.Selection, null);
		ViewHarness.waitFor(() -> h.plot("plotLive").getImage() != null);
		assertEquals(second.getPath(), ViewHarness.field(h.view, "inputDirectory"));
		// Rewriting the folder with three images adds im2.tif, so reload must re-read the
		// directory instead of reusing the two images it had.
		h.tiffs("scan_5", "im", ViewHarness.image(5), ViewHarness.image(6), ViewHarness.image(7));
		h.plot("plotLive").clear();
		((Button) ViewHarness.field(h.view, "reloadDirectory")).notifyListeners(SWT.Selection, null);
		ViewHarness.waitFor(() -> h.plot("plotLive").getImage() != null);
		assertEquals(3, ((ILazyDataset) ViewHarness.field(h.view, "data")).getShape()[0]);
	}

	@Test
	public void settingsSurviveARestart() throws Exception {
		final File folder = h.tiffs("scan_6", "im", ViewHarness.image(1), ViewHarness.image(2), ViewHarness.image(3), ViewHarness.image(4));
		// The default output directory is processing/dawn under the parent of the input folder.
		final String dark = new File(folder, "im0.tif").getPath(), output = h.dir + "/processing/dawn";
		load(folder.getPath());
		h.click("Use default save directory", true);
		assertEquals(output, ViewHarness.field(h.view, "outputDirectory"));
		h.enterPath("darkSelector", dark);
		h.enterPath("brightSelector", new File(folder, "im1.tif").getPath());
		// The dark and bright boxes become enabled once a path has been entered for each.
		assertTrue(ViewHarness.<Button>field(h.view, "darkButton").getEnabled());
		assertTrue(ViewHarness.<Button>field(h.view, "brightButton").getEnabled());
		h.click("Use Dark Image Processing", true);
		h.click("Use Bright Image Processing", false);
		h.click("2", true);
		ViewHarness.enter(filter(), "im*");
		final File state = ViewHarness.field(h.workbench, "stateFile");
		h.close();
		// The new harness opens from the state file written on close, so every assertion below
		// reads restored state.
		h = new ViewHarness(state);
		assertEquals(output, ViewHarness.<FolderSelectionWidget>field(h.view, "outputSelector").getText());
		assertEquals(dark, ViewHarness.<FolderSelectionWidget>field(h.view, "darkSelector").getText());
		assertTrue(ViewHarness.<Button>field(h.view, "darkButton").getSelection());
		assertFalse(ViewHarness.<Button>field(h.view, "brightButton").getSelection());
		assertTrue(ViewHarness.find(h.view.getSite().getShell(), "Use default save directory").getSelection());
		assertEquals("im*", filter().getText());
		load(folder.getPath());
		// Four images would otherwise choose mode 4, so the first mode still being selected proves
		// that the mode was restored.
		assertTrue(modes().get(0).getSelection());
	}

	@Test
	public void restartWithADeletedDarkImageOpensWithItsBoxOff() throws Exception {
		final File folder = h.tiffs("scan_7", "im", ViewHarness.image(1), ViewHarness.image(2));
		final File dark = new File(h.tiffs("dark_7", "dk", ViewHarness.image(0)), "dk0.tif");
		h.enterPath("darkSelector", dark.getPath());
		h.click("Use Dark Image Processing", true);
		final File state = ViewHarness.field(h.workbench, "stateFile");
		h.close();
		// The dark file is deleted between close and reopen, so the restored path points to
		// nothing.
		dark.delete();
		h = new ViewHarness(state);
		final Button box = ViewHarness.field(h.view, "darkButton");
		// The box is neither checked nor enabled, and loading below still works without the dark
		// image.
		assertFalse(box.getSelection() || box.getEnabled());
		assertEquals(2, load(folder.getPath()));
	}

	@Test
	public void loadWithoutTheSpectrumViewStillFillsTheGrid() throws Exception {
		// The field is cleared by reflection so that the view runs its load as if the spectrum
		// view were absent.
		final Field xas = PeemAnalysisView.class.getDeclaredField("xasView");
		xas.setAccessible(true);
		xas.set(h.view, null); // findView found no spectrum view
		assertEquals(3, load(h.tiffs("scan_8", "im", ViewHarness.image(1), ViewHarness.image(2), ViewHarness.image(3)).getPath()));
		final Composite grid = ViewHarness.field(ViewHarness.field(h.view, "gridviewer"), "grid");
		ViewHarness.waitFor(() -> grid.getChildren().length == 3);
	}

	private Text filter() {
		// The filter field has no label button, so it is found by its tooltip.
		return ViewHarness.find(h.view.getSite().getShell(), Text.class, "Input filename filter not including extension suffix (can include wildcards * and ?)");
	}
}
