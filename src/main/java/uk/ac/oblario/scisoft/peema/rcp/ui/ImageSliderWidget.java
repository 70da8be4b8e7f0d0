/*
 * Keeps two stacks, the loaded one and the aligned one, and a Scale whose selection picks an image
 * of whichever is current. The selected image is cut out as a one-image slice and sent to the
 * "Live Plot" view through PlotsManager. The setters may run on any thread: the stacks and the
 * choice are volatile, and update does its widget work through syncExec on the UI thread.
 * setOriginalData resets the scale to 0 and only relabels, while showOriginalStack keeps the
 * selection and redraws at once.
 */
package uk.ac.oblario.scisoft.peema.rcp.ui;

import org.eclipse.january.dataset.ILazyDataset;
import org.eclipse.january.dataset.Slice;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.oblario.scisoft.peema.rcp.views.PlotsManager;

/**
 * A slider over the current stack that shows the chosen image on "Live Plot". Its methods may be
 * called off the UI thread.
 */
public class ImageSliderWidget {
	private static final Logger logger = LoggerFactory.getLogger(ImageSliderWidget.class);

	private final PlotsManager plots;
	private final Scale scale;
	private final Label label;
	/**
	 * Written by any thread and read on the UI thread in current().
	 */
	private volatile ILazyDataset original, aligned;
	private volatile boolean showOriginal = true;

	public ImageSliderWidget(Composite parent, PlotsManager plots) {
		this.plots = plots;
		final Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout(2, false));
		comp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		label = new Label(comp, SWT.NONE);
		label.setText("Image: 0/0   ");
		scale = new Scale(comp, SWT.HORIZONTAL);
		scale.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		scale.setMinimum(0);
		scale.setMaximum(1);
		scale.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showImage();
			}
		});
	}

	/**
	 * Sets the loaded stack, and shows it from its first image.
	 */
	public void setOriginalData(ILazyDataset data) {
		original = data;
		showOriginal = true;
		update(true);
	}

	/**
	 * Sets the aligned stack, shown after showOriginalStack(false).
	 */
	public void setAlignedData(ILazyDataset data) {
		aligned = data;
	}

	/**
	 * @param show true for the loaded stack, false for the aligned one
	 */
	public void showOriginalStack(boolean show) {
		showOriginal = show;
		update(false);
	}

	private ILazyDataset current() {
		// Falls back to the loaded stack while no aligned one is set, so showOriginalStack(false)
		// before setAlignedData still shows images.
		return showOriginal || aligned == null ? original : aligned;
	}

	private void update(final boolean reset) {
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				if (scale.isDisposed())
					return;
				final ILazyDataset d = current();
				// The first dimension counts the images; no stack counts as 0.
				final int n = d == null ? 0 : d.getShape()[0];
				// The maximum stays at least 1: a stack of 5 gives 0..4, while 0 or 1 images give
				// 0..1 with the scale disabled.
				scale.setMaximum(Math.max(1, n - 1));
				if (reset)
					scale.setSelection(0);
				scale.setEnabled(n > 1);
				if (!reset)
					showImage();
				else
					label.setText("Image: " + Math.min(1, n) + "/" + n);
			}
		});
	}

	private void showImage() {
		final ILazyDataset d = current();
		if (d == null)
			return;
		// Clamps a selection left over from a longer stack: selection 7 on a 5-image stack gives i
		// = 4 and the label 5/5.
		final int i = Math.min(scale.getSelection(), d.getShape()[0] - 1);
		label.setText("Image: " + (i + 1) + "/" + d.getShape()[0]);
		try {
			// Slicing [i, i+1) along the first axis and squeezing gives the 2-D image the plot
			// expects.
			plots.viewImage("Live Plot", d.getSlice(new Slice(i, i + 1)).squeeze());
		} catch (Exception e) {
			logger.error("Cannot show image " + i, e);
		}
	}
}
