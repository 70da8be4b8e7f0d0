/*
 * Stitches four overlapping tiles cut from one known image and checks that the view rebuilds that
 * image. open fills world with a ramp plus seeded noise and resets the stored crop circle. tile
 * cuts the tiles, load writes them as a stack and waits for the grid, and loadDat writes their
 * positions and presses Load. press searches only the stitching tab, because Load and Save also
 * label buttons on other tabs.
 */
package uk.ac.oblario.scisoft.peema.rcp.views;

import static org.junit.Assert.*;
import static uk.ac.oblario.scisoft.peema.rcp.views.ViewHarness.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.dawnsci.analysis.dataset.roi.CircularROI;
import org.eclipse.dawnsci.plotting.api.region.IRegion;
import org.eclipse.january.dataset.*;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.*;

import uk.ac.oblario.scisoft.peema.rcp.utils.PeemUtils;
import workbench.StandInWorkbench;

/** Stitching as a user does it: 2 x 2 tiles (24 x 24) of a 40 x 36 image at x 0/16, y 0/12. */
public class StitchingTest {
	/**
	 * KEY is the preference that stores the crop circle. DAT declares fov 25 over 2 rows and 2
	 * columns.
	 */
	private static final String KEY = "org.dawnsci.conversion.ui.region.for.stitching", DAT = "fov=25.0\nrows=2\ncolumns=2\n";
	private ViewHarness h;
	private final double[][] world = new double[36][40];

	@Before
	public void open() throws Exception {
		h = new ViewHarness();
		// The reset keeps a circle stored by another test from leaking into this one.
		this.<IPreferenceStore>f(h.view, "store").setToDefault(KEY);
		// A fixed seed makes world the same in every run.
		Random rnd = new Random(5);
		// Slopes of 3 per column and 2 per row plus noise up to 20 give the overlaps a distinct
		// pattern, and the values are rounded to float precision. For example, index 41 is row 1,
		// column 1, so its value is 3 + 2 plus noise.
		for (int i = 0; i < 1440; i++)
			world[i / 40][i % 40] = (float) (3 * (i % 40) + 2 * (i / 40) + 20 * rnd.nextDouble());
	}

	@After
	public void close() {
		h.close();
	}

	/**
	 * Rethrows unchecked so that field can be read inside lambdas.
	 */
	private <T> T f(Object o, String name) {
		try {
			return field(o, name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private Text text(String name) {
		return this.<FormattedText>f(h.view, name).getControl();
	}

	private double[] values(String... names) {
		// Reads the parsed values of the formatted fields, not their text.
		return Arrays.stream(names).mapToDouble(n -> ((Number) this.<FormattedText>f(h.view, n).getValue()).doubleValue()).toArray();
	}

	private static Object gridView() {
		return StandInWorkbench.getPage().findView("uk.ac.oblario.scisoft.peema.rcp.PeemImageExplorer");
	}

	private Composite grid() {
		return f(gridView(), "grid");
	}

	/** Runs the event loop until the condition holds and no job runs for 0.3 s. */
	private static void await(BooleanSupplier c) throws Exception {
		// Works like ViewHarness.waitFor but sleeps 5 ms instead of setting a timer, and fails
		// through an assertion.
		long end = System.currentTimeMillis() + 20000, stable = 0;
		while (stable == 0 || System.currentTimeMillis() < stable + 300) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			stable = !(Job.getJobManager().isIdle() && c.getAsBoolean()) ? 0 : stable == 0 ? System.currentTimeMillis() : stable;
			if (!Display.getDefault().readAndDispatch())
				Thread.sleep(5);
		}
	}

	/** Presses a button of the stitching tab. */
	private void press(String label, boolean selected) {
		// The angle field's parent is the stitching tab's composite, which limits the search to
		// that tab.
		Button b = find(text("angleText").getParent(), label);
		b.setSelection(selected);
		b.notifyListeners(SWT.Selection, null);
	}

	private double[][] tile(int k) {
		double[][] t = new double[24][24];
		// Tile k starts at row k / 2 * 12 and column k % 2 * 16, so pixel (0, 0) of tile 3 is
		// world[12][16]. Together the four tiles cover 36 rows and 40 columns.
		for (int i = 0; i < 576; i++)
			t[i / 24][i % 24] = world[k / 2 * 12 + i / 24][k % 2 * 16 + i % 24];
		return t;
	}

	private void load() throws Exception {
		h.enterPath("inputSelector", h.tiffs("1234_images", "im", tile(0), tile(1), tile(2), tile(3)).getPath());
		await(() -> grid().getChildren().length == 4);
	}

	/** Writes the DAT with the header and the tiles' x, y, and presses Load. */
	private void loadDat(String header, int... xy) throws Exception {
		StringBuilder s = new StringBuilder("&SRS\n" + header + "&END\nimage\tx\ty\n");
		for (int k = 0; k < 4; k++)
			s.append(k + "\t" + xy[2 * k] + "\t" + xy[2 * k + 1] + "\n");
		// The file is named 1234.dat to match the 1234_images folder.
		Files.writeString(new File(h.dir, "1234.dat").toPath(), s);
		Object before = f(h.view, "rotatedData");
		press("Load", true);
		// The wait needs a new rotatedData and image 1's x in translations[0][1][0] (row 0, column
		// 1). Together these keep the wait from ending on the results of an earlier Load.
		await(() -> f(h.view, "rotatedData") != before && ((double[][][]) f(h.view, "translations"))[0][1][0] == xy[2]);
	}

	private void assertWorld(IDataset m) {
		assertArrayEquals(new int[] { 36, 40 }, m.getShape());
		for (int i = 0; i < 1440; i++)
			assertEquals(world[i / 40][i % 40], m.getDouble(i / 40, i % 40), 1e-3);
	}

	@Test
	public void loadWithDatFillsFieldsRotatesAndShowsTheCropCircle() throws Exception {
		load();
		loadDat(DAT + "angle=-15\n", 0, 0, 16, 0, 0, 12, 16, 12);
		assertArrayEquals(new double[] { -15, 25, 2, 2, 16, 0 }, values("angleText", "fovText", "rowsText", "columnsText",
				"xTranslationText", "yTranslationText"), 0);
		ILazyDataset rotated = f(h.view, "rotatedData");
		// turned 15 degrees, this corner comes from outside
		assertEquals(0, rotated.getSlice().getDouble(0, 0, 0), 0);
		// The grid shows the rotated stack itself.
		assertSame(rotated, f(gridView(), "data"));
		IRegion crop = h.plot("plotLive").getRegion("Crop region");
		assertTrue(crop.isVisible());
		// The crop circle is centred on the 24 x 24 tile, at (12, 12).
		assertArrayEquals(new double[] { 12, 12 }, ((CircularROI) crop.getROI()).getCentre(), 0);
	}

	@Test
	public void angleEnterRotatesLivePlotAndGridAndZeroRestores() throws Exception {
		load();
		enter(text("angleText"), "90");
		await(() -> f(h.view, "rotatedData") != null);
		double[][] t = tile(0);
		IDataset live = h.plot("plotLive").getImage();
		// At 90 degrees, live pixel (r, c) equals tile pixel (c, 23 - r); for example, live (0, 0)
		// is tile (0, 23).
		for (int i = 0; i < 576; i++)
			assertEquals(t[i % 24][23 - i / 24], live.getDouble(i / 24, i % 24), 1e-3);
		enter(text("angleText"), "0");
		// The condition always holds, so this only waits for the jobs to settle.
		await(() -> true);
		assertEquals(t[0][23], h.plot("plotLive").getImage().getDouble(0, 23), 1e-3);
		// With angle 0 the grid shows the unrotated data again.
		assertSame(f(h.view, "data"), f(gridView(), "data"));
	}

	@Test
	public void croppingShowsHidesAndRemembersTheCircle() throws Exception {
		load();
		press("Apply cropping", true);
		IRegion crop = h.plot("plotLive").getRegion("Crop region");
		assertTrue(crop.isVisible());
		press("Apply cropping", false);
		assertFalse(crop.isVisible());
		crop.setROI(new CircularROI(7, 10, 11));
		// The circle is stored as centre x, centre y and radius: CircularROI(7, 10, 11) is radius
		// 7 at (10, 11).
		assertEquals("10.0;11.0;7.0", this.<IPreferenceStore>f(h.view, "store").getString(KEY));
		h.close();
		// A new harness gets a new state file, so the circle can only come back from the
		// preference store.
		h = new ViewHarness();
		load();
		press("Apply cropping", true);
		CircularROI roi = (CircularROI) h.plot("plotLive").getRegion("Crop region").getROI();
		assertEquals(7, roi.getRadius(), 0);
		assertArrayEquals(new double[] { 10, 11 }, roi.getCentre(), 0);
	}

	@Test
	public void stitchWithTranslationsFeaturesAndFlatFieldThenSave() throws Exception {
		load();
		loadDat(DAT, 0, 0, 16, 0, 0, 12, 16, 12);
		// Loading a DAT shows the crop circle, so cropping is switched off to stitch whole tiles.
		press("Apply cropping", false);
		press("Stitch", true);
		assertWorld(h.plot("plotStitched").getImage());
		List<IDataset> axes = h.plot("plotStitched").getImageAxes();
		assertArrayEquals(new int[] { 40, 36 }, new int[] { axes.get(0).getSize(), axes.get(1).getSize() });
		// The pixel size is fov over tile width, 25 / 24 µm, so index 35 sits at 35 * 25 / 24.
		assertEquals(35 * 25 / 24., axes.get(1).getDouble(35), 1e-9);
		// translations 1-2 px off are mended by matching overlaps
		loadDat(DAT, 0, 0, 17, 1, 0, 11, 15, 13);
		press("Apply cropping", false);
		press("Use feature association", true);
		press("Stitch", true);
		assertWorld(h.plot("plotStitched").getImage());
		// the pseudo flat-field takes slopes and level (about 100) away
		press("Use feature association", false);
		press("Pseudo flat-field filter", true);
		press("Stitch", true);
		Dataset m = DatasetUtils.convertToDataset(h.plot("plotStitched").getImage());
		// The world averages about 3 * 19.5 + 2 * 17.5 + 10 = 103.5. After the filter, the mean
		// must be within 1 of 0 and the mean magnitude within 10.
		assertEquals(0, ((Number) m.mean()).doubleValue(), 1);
		assertEquals(0, ((Number) Maths.abs(m).mean()).doubleValue(), 10);
		whenShell("Save stitched image to tiff file", s -> find(s, "&Finish").notifyListeners(SWT.Selection, null));
		press("Save", true);
		String saved = new File(h.dir, "processing/dawn/1234_stitched_image.tif").getPath();
		// The view records the path it saved to.
		assertEquals(saved, f(h.view, "savedStitchedFilePath"));
		assertEquals(m.getDouble(20, 30), PeemUtils.loadImage(saved).getDouble(20, 30), 1e-4);
	}

	@Test
	public void rowsAndColumnsEnterResizeTheGrid() throws Exception {
		load();
		enter(text("rowsText"), "1");
		// Entering a count resizes the grid at once, without any wait.
		assertEquals(1, grid().getChildren().length);
		enter(text("columnsText"), "3");
		assertEquals(3, grid().getChildren().length);
	}
}
