/*
 * Maps plot names to the ids of PeemPlotView views and fetches each view's plotting system from
 * the workbench page on every call, then draws images, a shift plot, or clears them. Views are
 * never cached, so a view opened or closed later is found in its state at that moment.
 */
package uk.ac.oblario.scisoft.peema.rcp.views;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.dawnsci.plotting.api.IPlottingSystem;
import org.eclipse.january.dataset.Dataset;
import org.eclipse.january.dataset.DatasetFactory;
import org.eclipse.january.dataset.IDataset;
import org.eclipse.january.dataset.IntegerDataset;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Finds the plotting systems of the plot views by their names and plots on them. Safe off the UI
 * thread.
 */
public class PlotsManager {
	private static final String PREFIX = "uk.ac.oblario.scisoft.peema.rcp.";
	/**
	 * A LinkedHashMap keeps insertion order, so clearAll visits the plots in the order listed
	 * here.
	 */
	private static final Map<String, String> VIEW_IDS = new LinkedHashMap<String, String>();
	static {
		VIEW_IDS.put("Live Plot", PREFIX + "plotLive");
		VIEW_IDS.put("Dichroism", PREFIX + "plotCD");
		VIEW_IDS.put("Difference", PREFIX + "plotDiff");
		VIEW_IDS.put("Absorption", PREFIX + "plotAbs");
		VIEW_IDS.put("Positive", PREFIX + "plotPositive");
		VIEW_IDS.put("Negative", PREFIX + "plotNegative");
		VIEW_IDS.put("Shifts", PREFIX + "plotShifts");
		VIEW_IDS.put("Stitched", PREFIX + "plotStitched");
	}

	private final IWorkbenchPage page;

	public PlotsManager(IWorkbenchPage page) {
		this.page = page;
	}

	/**
	 * @param name the plot's name, such as "Live Plot"
	 * @return its plotting system
	 */
	public IPlottingSystem<?> getPlotSys(String name) {
		return ((PeemPlotView) page.findView(VIEW_IDS.get(name))).getPlottingSystem();
	}

	/**
	 * Shows an image on the named plot; null clears it.
	 */
	public void viewImage(String name, IDataset image) {
		viewImage(name, image, null, null);
	}

	/**
	 * Shows an image with its axes (x then y, or null) on the named plot; null clears it.
	 */
	public void viewImage(String name, IDataset image, List<IDataset> axes, IProgressMonitor monitor) {
		if (image == null)
			clearPlotView(name);
		else
			getPlotSys(name).createPlot2D(image, axes, monitor);
	}

	/**
	 * Plots the x and y shifts against the image index on "Shifts".
	 */
	public void viewShiftPlot(Dataset xShifts, Dataset yShifts) {
		// The index runs from 0 to size - 1, one entry per x shift; the y shifts must have as many
		// values.
		final Dataset index = DatasetFactory.createRange(IntegerDataset.class, xShifts.getSize());
		index.setName("image");
		// Both shift series are plotted as lines against the same index and take their names from
		// the datasets.
		getPlotSys("Shifts").createPlot1D(index, Arrays.asList(xShifts, yShifts), null);
	}

	public void clearPlotView(String name) {
		getPlotSys(name).clear();
	}

	/**
	 * Clears every plot but the live one.
	 */
	public void clearAll() {
		for (String name : VIEW_IDS.keySet()) {
			// The live plot is left as it is, so the slider's image stays shown.
			if (!name.equals("Live Plot"))
				clearPlotView(name);
		}
	}
}
