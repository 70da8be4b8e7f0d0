package uk.ac.oblario.scisoft.peema.rcp.views;

import java.util.List;

import org.dawnsci.multidimensional.ui.hyper.HyperComponent;
import org.eclipse.january.dataset.IDataset;
import org.eclipse.january.dataset.ILazyDataset;
import org.eclipse.january.dataset.Slice;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * Spectrum analysis of an image stack: the stack's image and its spectrum.
 */
public class PeemXASAnalysisView extends ViewPart {
	private final HyperComponent hyper = new HyperComponent();

	@Override
	public void createPartControl(Composite parent) {
		hyper.createControl(parent);
	}

	/**
	 * Shows the stack. TODO (spectrum issue)
	 */
	public void setData(ILazyDataset data, List<IDataset> axes, Slice[] slices, int[] order) {
		hyper.setData(data, axes, slices, order);
	}

	public HyperComponent getHyperComponent() {
		return hyper;
	}

	/**
	 * Removes the stack shown; safe off the UI thread.
	 */
	public void clear() {
		hyper.clear();
	}

	@Override
	public void setFocus() {
	}
}
