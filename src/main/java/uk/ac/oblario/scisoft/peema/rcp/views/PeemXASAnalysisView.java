/*
 * Shows an image stack in a HyperComponent, which draws an image of the stack and its spectrum.
 * setData passes the stack, axes, slices and dimension order straight through. A failure there is
 * logged rather than thrown, so the caller gets no error back.
 */
package uk.ac.oblario.scisoft.peema.rcp.views;

import java.util.List;

import org.dawnsci.multidimensional.ui.hyper.HyperComponent;
import org.eclipse.january.dataset.IDataset;
import org.eclipse.january.dataset.ILazyDataset;
import org.eclipse.january.dataset.Slice;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spectrum analysis of an image stack: the stack's image and its spectrum.
 */
public class PeemXASAnalysisView extends ViewPart {
	private static final Logger logger = LoggerFactory.getLogger(PeemXASAnalysisView.class);

	/**
	 * Built with the view, but its controls exist only once createPartControl has run.
	 */
	private final HyperComponent hyper = new HyperComponent();

	@Override
	public void createPartControl(Composite parent) {
		hyper.createControl(parent);
	}

	/**
	 * Shows the stack and its spectrum.
	 * @param data the stack [images, height, width]
	 * @param axes the axes, axis i for the stack's dimension order[i]
	 * @param slices the part of the stack to show
	 * @param order the stack's dimension of each axis
	 */
	public void setData(ILazyDataset data, List<IDataset> axes, Slice[] slices, int[] order) {
		try {
			hyper.setData(data, axes, slices, order);
		} catch (Exception e) {
			logger.error("Cannot show the image stack", e);
		}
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
