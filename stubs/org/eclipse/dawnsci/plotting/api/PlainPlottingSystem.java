/*
 * Stand-in for the outside plotting system (not served by any registry): keeps what it is given
 * and draws it plainly, an image in grey levels scaled min..max, traces as lines, regions as
 * outlines.
 */
package org.eclipse.dawnsci.plotting.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.dawnsci.analysis.api.roi.IROI;
import org.eclipse.dawnsci.analysis.dataset.roi.CircularROI;
import org.eclipse.dawnsci.analysis.dataset.roi.RectangularROI;
import org.eclipse.dawnsci.plotting.api.region.IROIListener;
import org.eclipse.dawnsci.plotting.api.region.IRegion;
import org.eclipse.dawnsci.plotting.api.region.ROIEvent;
import org.eclipse.january.dataset.DatasetUtils;
import org.eclipse.january.dataset.DoubleDataset;
import org.eclipse.january.dataset.IDataset;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A plotting system drawn on one canvas.
 */
public class PlainPlottingSystem implements IPlottingSystem<Composite> {
	private String plotName;
	private Canvas canvas;
	private volatile IDataset image;
	private volatile List<IDataset> imageAxes;
	private volatile IDataset xData;
	private volatile List<IDataset> traces = new ArrayList<IDataset>();
	private final Map<String, IRegion> regions = new LinkedHashMap<String, IRegion>();

	@Override
	public void createPlotPart(Composite parent, String plotName) {
		this.plotName = plotName;
		canvas = new Canvas(parent, SWT.DOUBLE_BUFFERED);
		canvas.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				paint(e.gc, canvas.getClientArea());
			}
		});
	}

	@Override
	public String getPlotName() {
		return plotName;
	}

	@Override
	public void setShowIntensity(boolean show) {
		// the plain plot shows no intensity scale either way
	}

	@Override
	public void createPlot2D(IDataset image, List<? extends IDataset> axes, IProgressMonitor monitor) {
		this.image = image;
		this.imageAxes = axes == null ? null : new ArrayList<IDataset>(axes);
		this.xData = null;
		this.traces = new ArrayList<IDataset>();
		redraw();
	}

	@Override
	public void createPlot1D(IDataset x, List<? extends IDataset> ys, IProgressMonitor monitor) {
		this.image = null;
		this.imageAxes = null;
		this.xData = x;
		this.traces = new ArrayList<IDataset>(ys);
		redraw();
	}

	@Override
	public void clear() {
		createPlot1D(null, new ArrayList<IDataset>(), null);
	}

	@Override
	public IDataset getImage() {
		return image;
	}

	@Override
	public List<IDataset> getImageAxes() {
		return imageAxes;
	}

	@Override
	public IDataset getXData() {
		return xData;
	}

	@Override
	public List<IDataset> getTraces() {
		return traces;
	}

	@Override
	public IRegion createRegion(String name, IRegion.RegionType type) throws Exception {
		return new PlainRegion(name, type);
	}

	@Override
	public void addRegion(IRegion region) {
		synchronized (regions) {
			regions.put(region.getName(), region);
		}
		redraw();
	}

	@Override
	public IRegion getRegion(String name) {
		synchronized (regions) {
			return regions.get(name);
		}
	}

	private void redraw() {
		if (canvas == null || canvas.isDisposed())
			return;
		canvas.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (!canvas.isDisposed())
					canvas.redraw();
			}
		});
	}

	private void paint(GC gc, Rectangle area) {
		gc.drawText(plotName == null ? "" : plotName, 2, 2, true);
		final IDataset im = image;
		if (im != null && im.getRank() == 2) {
			final DoubleDataset d = DatasetUtils.cast(DoubleDataset.class, im);
			final int h = d.getShape()[0], w = d.getShape()[1];
			final double min = d.min(true).doubleValue(), max = d.max(true).doubleValue();
			final ImageData data = new ImageData(w, h, 8, grey());
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					data.setPixel(x, y, max > min ? (int) (255 * (d.get(y, x) - min) / (max - min)) : 0);
			final double scale = Math.min(area.width / (double) w, (area.height - 16) / (double) h);
			final Image img = new Image(gc.getDevice(), data);
			gc.drawImage(img, 0, 0, w, h, 0, 16, (int) (w * scale), (int) (h * scale));
			img.dispose();
			gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_RED));
			// Regions are drawn only over an image, scaled with it, and only circles and boxes;
			// the library system also draws them over line plots and draws other ROI shapes.
			synchronized (regions) {
				for (IRegion r : regions.values()) {
					if (r.isVisible())
						drawROI(gc, r.getROI(), scale);
				}
			}
		}
		final IDataset x = xData;
		int colour = SWT.COLOR_BLUE;
		for (IDataset y : traces) {
			gc.setForeground(gc.getDevice().getSystemColor(colour++));
			drawTrace(gc, x, y, area);
		}
	}

	private static PaletteData grey() {
		final RGB[] rgbs = new RGB[256];
		for (int i = 0; i < 256; i++)
			rgbs[i] = new RGB(i, i, i);
		return new PaletteData(rgbs);
	}

	private static void drawROI(GC gc, IROI roi, double scale) {
		if (roi instanceof CircularROI) {
			final CircularROI c = (CircularROI) roi;
			final int r = (int) (c.getRadius() * scale);
			gc.drawOval((int) (c.getCentre()[0] * scale) - r, 16 + (int) (c.getCentre()[1] * scale) - r, 2 * r, 2 * r);
		} else if (roi instanceof RectangularROI) {
			final RectangularROI b = (RectangularROI) roi;
			gc.drawRectangle((int) (b.getPoint()[0] * scale), 16 + (int) (b.getPoint()[1] * scale),
					(int) (b.getLengths()[0] * scale), (int) (b.getLengths()[1] * scale));
		}
	}

	private static void drawTrace(GC gc, IDataset x, IDataset y, Rectangle area) {
		final int n = y.getSize();
		if (n < 2)
			return;
		final double xmin = x == null ? 0 : x.min(true).doubleValue(), xmax = x == null ? n - 1 : x.max(true).doubleValue();
		final double ymin = y.min(true).doubleValue(), ymax = y.max(true).doubleValue();
		final int[] points = new int[2 * n];
		for (int i = 0; i < n; i++) {
			final double xv = x == null ? i : x.getDouble(i);
			points[2 * i] = (int) ((xv - xmin) / (xmax > xmin ? xmax - xmin : 1) * (area.width - 1));
			points[2 * i + 1] = 16 + (int) ((ymax - y.getDouble(i)) / (ymax > ymin ? ymax - ymin : 1) * (area.height - 17));
		}
		gc.drawPolyline(points);
	}

	/**
	 * A region that keeps its ROI and tells its listeners when it changes.
	 */
	private class PlainRegion implements IRegion {
		private final String name;
		private final RegionType type;
		private volatile IROI roi;
		private volatile boolean visible = true;
		private final List<IROIListener> listeners = new ArrayList<IROIListener>();

		PlainRegion(String name, RegionType type) {
			this.name = name;
			this.type = type;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public RegionType getRegionType() {
			return type;
		}

		@Override
		public IROI getROI() {
			return roi;
		}

		@Override
		public void setROI(IROI roi) {
			this.roi = roi;
			for (IROIListener l : new ArrayList<IROIListener>(listeners))
				l.roiChanged(new ROIEvent(this, roi));
			redraw();
		}

		@Override
		public void addROIListener(IROIListener listener) {
			listeners.add(listener);
		}

		@Override
		public boolean isVisible() {
			return visible;
		}

		@Override
		public void setVisible(boolean visible) {
			this.visible = visible;
			redraw();
		}

		@Override
		public void setLineWidth(int width) {
			// outlines are drawn one pixel wide
		}

		@Override
		public void setUserRegion(boolean userRegion) {
			// every region of the plain plot may be changed through setROI
		}

		@Override
		public void setMobile(boolean mobile) {
			// the plain plot has no dragging
		}

		@Override
		public void setFill(boolean fill) {
			// regions are drawn as outlines
		}
	}
}
