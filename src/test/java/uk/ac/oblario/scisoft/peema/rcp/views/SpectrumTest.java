package uk.ac.oblario.scisoft.peema.rcp.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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
	public void loadWithoutDatPlotsMeansAgainstImageIndex() throws Exception {
		final String folder = h.tiffs("7_images", "im", ViewHarness.image(0), ViewHarness.image(10), ViewHarness.image(4)).getPath();
		h.enterPath("inputSelector", folder);
		ViewHarness.waitFor(() -> h.plot("plotLive").getImage() != null);
		ViewHarness.find(h.tab("Spectrum Analysis"), "Load").notifyListeners(SWT.Selection, null);
		ViewHarness.waitFor(() -> !spectrum.getTraces().isEmpty());
		final List<IDataset> traces = spectrum.getTraces();
		assertArrayEquals(new double[] { 1.5, 11.5, 5.5 }, (double[]) DatasetUtils.cast(DoubleDataset.class, traces.get(0)).getBuffer(), 1e-9);
		assertEquals("Z", spectrum.getXData().getName());
		final IPlottingSystem<?> image = ViewHarness.field(ViewHarness.field(xas, "hyper"), "mainSystem");
		assertEquals("X", image.getImageAxes().get(0).getName());
	}
}
