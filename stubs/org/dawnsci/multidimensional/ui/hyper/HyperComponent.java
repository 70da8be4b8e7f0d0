/*
 * Stand-in for the outside hyper-spectral component (not served by any registry). TODO (spectrum issue)
 */
package org.dawnsci.multidimensional.ui.hyper;

import java.util.List;

import org.eclipse.dawnsci.plotting.api.IPlottingSystem;
import org.eclipse.dawnsci.plotting.api.PlottingFactory;
import org.eclipse.january.dataset.IDataset;
import org.eclipse.january.dataset.ILazyDataset;
import org.eclipse.january.dataset.Slice;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

public class HyperComponent {
	private final IPlottingSystem<Composite> mainSystem = PlottingFactory.createPlottingSystem();
	private final IPlottingSystem<Composite> sideSystem = PlottingFactory.createPlottingSystem();

	public void createControl(Composite parent) {
		final SashForm sash = new SashForm(parent, SWT.VERTICAL);
		mainSystem.createPlotPart(sash, "Image");
		sideSystem.createPlotPart(sash, "Spectrum");
	}

	public void setData(ILazyDataset data, List<IDataset> axes, Slice[] slices, int[] order) {
	}

	public IPlottingSystem<Composite> getMainSystem() { return mainSystem; }
	public IPlottingSystem<Composite> getSideSystem() { return sideSystem; }

	public void clear() {
		mainSystem.clear();
		sideSystem.clear();
	}
}
