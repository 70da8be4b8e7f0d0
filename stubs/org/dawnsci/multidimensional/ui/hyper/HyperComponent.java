/*
 * Stand-in for the outside hyper-spectral component (not served by any registry): a main plotting
 * system showing a stack's mean image and a side one showing its spectrum. Safe off the UI thread.
 */
package org.dawnsci.multidimensional.ui.hyper;

import java.util.Arrays;
import java.util.List;

import org.eclipse.dawnsci.plotting.api.IPlottingSystem;
import org.eclipse.dawnsci.plotting.api.PlottingFactory;
import org.eclipse.january.DatasetException;
import org.eclipse.january.dataset.Dataset;
import org.eclipse.january.dataset.DatasetUtils;
import org.eclipse.january.dataset.IDataset;
import org.eclipse.january.dataset.ILazyDataset;
import org.eclipse.january.dataset.Slice;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows a stack [images, height, width] as its mean image and its spectrum, the mean intensity of
 * each image against the axis of the first dimension.
 */
public class HyperComponent {
	private final IPlottingSystem<Composite> mainSystem = PlottingFactory.createPlottingSystem();
	private final IPlottingSystem<Composite> sideSystem = PlottingFactory.createPlottingSystem();

	/**
	 * Creates the two plots, one above the other.
	 */
	public void createControl(Composite parent) {
		final SashForm sash = new SashForm(parent, SWT.VERTICAL);
		mainSystem.createPlotPart(sash, "Image");
		sideSystem.createPlotPart(sash, "Spectrum");
	}

	/**
	 * Shows the stack.
	 * @param data the stack
	 * @param axes the axes, axis i for the stack's dimension order[i]
	 * @param slices the part of the stack to show
	 * @param order the stack's dimension of each axis
	 * @throws DatasetException when the stack cannot be read
	 */
	public void setData(ILazyDataset data, List<IDataset> axes, Slice[] slices, int[] order) throws DatasetException {
		final Dataset stack = DatasetUtils.convertToDataset(data.getSlice(slices));
		final IDataset[] byDimension = new IDataset[order.length];
		for (int i = 0; i < order.length; i++)
			byDimension[order[i]] = axes.get(i);
		// Averaged over the whole image, not over a region: no region is drawn, unlike the library
		// component, where moving a region on the image replots the spectrum under it.
		final Dataset spectrum = stack.mean(2).mean(1);
		spectrum.setName(data.getName());
		mainSystem.createPlot2D(stack.mean(0), Arrays.asList(byDimension[2], byDimension[1]), null);
		sideSystem.createPlot1D(byDimension[0], Arrays.asList(spectrum), null);
	}

	/**
	 * @return the plot of the spectrum
	 */
	public IPlottingSystem<Composite> getSideSystem() {
		return sideSystem;
	}

	/**
	 * Removes the stack shown.
	 */
	public void clear() {
		mainSystem.clear();
		sideSystem.clear();
	}
}
