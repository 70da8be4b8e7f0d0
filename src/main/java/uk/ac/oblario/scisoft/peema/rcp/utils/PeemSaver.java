package uk.ac.oblario.scisoft.peema.rcp.utils;

import java.util.List;

import org.eclipse.january.dataset.Dataset;

import uk.ac.oblario.scisoft.peema.rcp.views.PlotsManager;

/**
 * TODO (dichroism issue)
 */
public class PeemSaver {
	private final PlotsManager plots;

	public PeemSaver(PlotsManager plots) {
		this.plots = plots;
	}

	public void save(Dataset[] vImages, List<List<double[]>> shifts, String inputDirectory, String outputDirectory, int peemMode) {
	}
}
