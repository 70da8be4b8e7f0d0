/*
 * A resizable JFace dialog that plots the stack's first image with an editable box region and a
 * row of numeric fields that mirror the box. A region passed in is reused so an earlier box
 * reappears; otherwise one is created when the plot is built. Typing valid numbers in the fields
 * replaces the region's ROI and redraws the plot. After the dialog closes, the caller reads the
 * same region object from getRegion.
 */
package uk.ac.oblario.scisoft.peema.rcp.ui;

import org.eclipse.dawnsci.analysis.dataset.roi.RectangularROI;
import org.eclipse.dawnsci.plotting.api.IPlottingSystem;
import org.eclipse.dawnsci.plotting.api.PlottingFactory;
import org.eclipse.dawnsci.plotting.api.region.IRegion;
import org.eclipse.january.dataset.IDataset;
import org.eclipse.january.dataset.ILazyDataset;
import org.eclipse.january.dataset.Slice;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the first image of a stack with a box region to align with, which the user sets through
 * the x, y, width and height fields under the plot (x along the image width, y along its height).
 */
public class AlignWithROIDialog extends Dialog {
	private static final Logger logger = LoggerFactory.getLogger(AlignWithROIDialog.class);
	/**
	 * Order matters: indices 0-1 map to the ROI's point and 2-3 to its lengths.
	 */
	private static final String[] FIELDS = { "x", "y", "width", "height" };

	private final ILazyDataset data;
	/**
	 * Not final, because createDialogArea creates the region when none was given, and getRegion
	 * then returns it.
	 */
	private IRegion region;

	/**
	 * @param region the region of an earlier alignment, or null for a centred box half the image's size
	 */
	public AlignWithROIDialog(Shell parentShell, ILazyDataset data, IRegion region) {
		super(parentShell);
		this.data = data;
		this.region = region;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Align with ROI");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite area = (Composite) super.createDialogArea(parent);
		final Composite plotComp = new Composite(area, SWT.NONE);
		plotComp.setLayout(new FillLayout());
		final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = 400;
		gd.heightHint = 400;
		plotComp.setLayoutData(gd);
		final IPlottingSystem<Composite> plot = PlottingFactory.createPlottingSystem();
		plot.createPlotPart(plotComp, "Align with ROI");
		// Expects a rank-3 stack [images, h, w]. The default box starts at a quarter of each side
		// and spans half: 512 x 512 gives x = y = 128 and size 256.
		final int h = data.getShape()[1], w = data.getShape()[2];
		try {
			// Only the first image is read, squeezed to [h, w] for display.
			final IDataset first = data.getSlice(new Slice(0, 1)).squeeze();
			plot.createPlot2D(first, null, null);
			if (region == null) {
				region = plot.createRegion("Align ROI", IRegion.RegionType.BOX);
				region.setROI(new RectangularROI(w / 4, h / 4, w / 2, h / 2));
			}
			plot.addRegion(region);
		} catch (Exception e) {
			// If plotting fails the dialog still opens; with no region, the fields stay empty and
			// edits change nothing.
			logger.error("Cannot show the image to align with", e);
		}
		final Composite fields = new Composite(area, SWT.NONE);
		// Two grid cells per field, a label and a text box, so all four sit on one row.
		fields.setLayout(new GridLayout(2 * FIELDS.length, false));
		final Text[] texts = new Text[FIELDS.length];
		// The cast relies on the region's ROI being a RectangularROI, as it is for the box created
		// above.
		final RectangularROI roi = region == null ? null : (RectangularROI) region.getROI();
		for (int i = 0; i < FIELDS.length; i++) {
			new Label(fields, SWT.NONE).setText(FIELDS[i] + ":");
			texts[i] = new Text(fields, SWT.BORDER);
			texts[i].setLayoutData(new GridData(60, SWT.DEFAULT));
			// The fields show x and y from the ROI's point and width and height from its lengths,
			// truncated to whole pixels.
			if (roi != null)
				texts[i].setText(String.valueOf((int) (i < 2 ? roi.getPoint()[i] : roi.getLengths()[i - 2])));
		}
		final ModifyListener listener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				final double[] v = new double[FIELDS.length];
				try {
					for (int i = 0; i < v.length; i++)
						v[i] = Double.parseDouble(texts[i].getText().trim());
				} catch (NumberFormatException ex) {
					return; // keep the last valid box while the user types
				}
				// The box changes only once all four fields parse and both sizes are positive;
				// zero or negative sizes are ignored.
				if (region != null && v[2] > 0 && v[3] > 0) {
					region.setROI(new RectangularROI(v[0], v[1], v[2], v[3]));
					// Redraws each control inside the plot's composite, so the moved box shows at
					// once.
					for (Control c : plotComp.getChildren())
						c.redraw();
				}
			}
		};
		for (Text t : texts)
			t.addModifyListener(listener);
		return area;
	}

	/**
	 * @return the box region, whose ROI is a RectangularROI
	 */
	public IRegion getRegion() {
		return region;
	}
}
