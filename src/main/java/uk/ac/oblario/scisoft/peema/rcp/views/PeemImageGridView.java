/*
 * Lays out the first columns × rows images of a stack as a grid of small 2-D plots, one plotting
 * system per cell, filled row by row. setData and setGridDim store the stack and the grid size in
 * volatile fields from any thread. refresh, reached through updateDim or loadImageFolder, rebuilds
 * the whole grid inside syncExec on the UI thread. setData and setGridDim alone redraw nothing, so
 * one of those two calls must follow them.
 */
package uk.ac.oblario.scisoft.peema.rcp.views;

import org.eclipse.dawnsci.plotting.api.IPlottingSystem;
import org.eclipse.dawnsci.plotting.api.PlottingFactory;
import org.eclipse.january.dataset.ILazyDataset;
import org.eclipse.january.dataset.Slice;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.part.ViewPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The images of a stack as thumbnails in a grid of columns x rows. Its methods may be called off
 * the UI thread.
 */
public class PeemImageGridView extends ViewPart {
	private static final Logger logger = LoggerFactory.getLogger(PeemImageGridView.class);

	/**
	 * refresh uses this composite, so createPartControl must have run before it.
	 */
	private Composite grid;
	private volatile int[] gridDim = new int[] { 1, 1 };
	private volatile ILazyDataset data;

	@Override
	public void createPartControl(Composite parent) {
		grid = new Composite(parent, SWT.NONE);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter == PeemImageGridView.class)
			return (T) this;
		return super.getAdapter(adapter);
	}

	/**
	 * @param dim {columns, rows}
	 */
	public void setGridDim(int[] dim) {
		// Cloned so that later changes to the caller's array do not reach the grid.
		gridDim = dim.clone();
	}

	/**
	 * Shows the stack again in a grid of the given size.
	 */
	public void updateDim(int columns, int rows) {
		setGridDim(new int[] { columns, rows });
		refresh();
	}

	public void setData(ILazyDataset data) {
		this.data = data;
	}

	/**
	 * Shows the stack that was set, under the name of its folder.
	 */
	public void loadImageFolder(final String path) {
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				setContentDescription(path == null ? "" : path);
			}
		});
		refresh();
	}

	private void refresh() {
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				if (grid.isDisposed())
					return;
				// Disposes the old thumbnails, and their plot parts with them, before new ones are
				// built.
				for (Control c : grid.getChildren())
					c.dispose();
				// A size below 1 counts as 1, so the layout always has at least one column.
				final int columns = Math.max(1, gridDim[0]), rows = Math.max(1, gridDim[1]);
				grid.setLayout(new GridLayout(columns, true));
				// Read once so that a setData from another thread during the rebuild cannot mix
				// two stacks.
				final ILazyDataset d = data;
				// Only as many cells as there are images: 10 images in a 3 × 2 grid show the first
				// 6, and 4 images fill 4 of the 6 cells.
				final int n = d == null ? 0 : Math.min(d.getShape()[0], columns * rows);
				for (int i = 0; i < n; i++) {
					final Composite cell = new Composite(grid, SWT.NONE);
					cell.setLayout(new FillLayout());
					cell.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
					final IPlottingSystem<Composite> thumbnail = PlottingFactory.createPlottingSystem();
					// Each plot part is named by its image index.
					thumbnail.createPlotPart(cell, Integer.toString(i));
					try {
						thumbnail.createPlot2D(d.getSlice(new Slice(i, i + 1)).squeeze(), null, null);
					} catch (Exception e) {
						logger.error("Cannot show image " + i, e);
					}
				}
				grid.layout(true, true);
			}
		});
	}

	@Override
	public void setFocus() {
	}
}
