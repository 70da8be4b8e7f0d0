package uk.ac.oblario.scisoft.peema.rcp.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.dawnsci.plotting.api.IPlottingSystem;
import org.eclipse.january.dataset.DatasetUtils;
import org.eclipse.january.dataset.DoubleDataset;
import org.eclipse.january.dataset.IDataset;
import org.eclipse.swt.SWT;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import workbench.StandInWorkbench;

/**
 * Spectrum analysis of a stack whose images have known mean intensities.
 */
public class SpectrumTest {
	private ViewHarness h;
	private PeemXASAnalysisView xas;
	private IPlottingSystem<?> spectrum;

	@Before
	public void open() throws Exception {
		h = new ViewHarness();
		xas = (PeemXASAnalysisView) StandInWorkbench.getPage().findView("uk.ac.oblario.scisoft.peema.rcp.xasAnalysisView");
		spectrum = xas.getHyperComponent().getSideSystem();
	}

	@After
	public void close() {
		h.close();
	}

	@Test
	public void loadWithDatPlotsMeansAgainstEnergyInMicronsAndSaves() throws Exception {
		final String folder = h.tiffs("8_images", "im", ViewHarness.image(0), ViewHarness.image(10), ViewHarness.image(4), ViewHarness.image(2)).getPath();
		// The DAT file shares the folder's leading number, 8, and gives fov 20 and one energy per
		// image index.
		Files.write(new File(h.dir, "8.dat").toPath(), "&SRS\nfov=20\n&END\nimage\tenergy\n0\t700\n1\t700.5\n2\t701\n3\t701.5\n".getBytes());
		h.enterPath("inputSelector", folder);
		ViewHarness.waitFor(() -> h.plot("plotLive").getImage() != null);
		ViewHarness.find(h.tab("Spectrum Analysis"), "Load").notifyListeners(SWT.Selection, null);
		ViewHarness.waitFor(() -> !spectrum.getTraces().isEmpty());
		// The energies replace the image index on the x axis.
		assertArrayEquals(new double[] { 700, 700.5, 701, 701.5 }, (double[]) DatasetUtils.cast(DoubleDataset.class, spectrum.getXData()).getBuffer(), 1e-9);
		assertEquals("energy", spectrum.getXData().getName());
		final IPlottingSystem<?> image = ViewHarness.field(ViewHarness.field(xas, "hyper"), "mainSystem");
		// fov 20 over an image 2 pixels wide gives 10 µm per pixel, so the second x axis value is
		// 10.
		assertEquals(10, image.getImageAxes().get(0).getDouble(1), 1e-9);
		assertEquals("x(\u00b5m)", image.getImageAxes().get(0).getName());
		// The handler is registered before Save because Save opens the wizard; Finish accepts the
		// file name it proposes.
		ViewHarness.whenShell("Save spectrum analysis plot to dat file", s -> ViewHarness.find(s, "&Finish").notifyListeners(SWT.Selection, null));
		ViewHarness.find(h.tab("Spectrum Analysis"), "Save").notifyListeners(SWT.Selection, null);
		final List<String> lines = Files.readAllLines(new File(h.dir, "processing/dawn/8_spectrum_data.dat").toPath());
		assertEquals(5, lines.size());
		assertEquals(11.5, Double.parseDouble(lines.get(2).split("\t")[1]), 1e-9);
	}

	@Test
	public void loadWithoutDatPlotsMeansAgainstImageIndex() throws Exception {
		final String folder = h.tiffs("7_images", "im", ViewHarness.image(0), ViewHarness.image(10), ViewHarness.image(4)).getPath();
		h.enterPath("inputSelector", folder);
		ViewHarness.waitFor(() -> h.plot("plotLive").getImage() != null);
		ViewHarness.find(h.tab("Spectrum Analysis"), "Load").notifyListeners(SWT.Selection, null);
		ViewHarness.waitFor(() -> !spectrum.getTraces().isEmpty());
		final List<IDataset> traces = spectrum.getTraces();
		// These are the means 0 + 1.5, 10 + 1.5 and 4 + 1.5 of the three images, in stack order.
		assertArrayEquals(new double[] { 1.5, 11.5, 5.5 }, (double[]) DatasetUtils.cast(DoubleDataset.class, traces.get(0)).getBuffer(), 1e-9);
		// Without a DAT file the spectrum axis is named Z and the image axis X, with no microns.
		assertEquals("Z", spectrum.getXData().getName());
		final IPlottingSystem<?> image = ViewHarness.field(ViewHarness.field(xas, "hyper"), "mainSystem");
		assertEquals("X", image.getImageAxes().get(0).getName());
	}
}
