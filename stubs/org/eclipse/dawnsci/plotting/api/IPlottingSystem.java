/*
 * Stand-in for the outside plotting API (not served by any registry): the members the project calls.
 */
package org.eclipse.dawnsci.plotting.api;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.dawnsci.plotting.api.region.IRegion;
import org.eclipse.january.dataset.IDataset;

/**
 * A plot that shows an image or 1-D traces, with regions over it. Every method may be called off
 * the UI thread.
 *
 * @param <T> the type of the parent the plot is created in
 */
public interface IPlottingSystem<T> {

	/**
	 * Creates the plot's control in the parent.
	 */
	void createPlotPart(T parent, String plotName);

	String getPlotName();

	void setShowIntensity(boolean show);

	/**
	 * Shows an image; axes (x then y) may be null.
	 */
	void createPlot2D(IDataset image, List<? extends IDataset> axes, IProgressMonitor monitor);

	/**
	 * Shows each of ys as a trace against x.
	 */
	void createPlot1D(IDataset x, List<? extends IDataset> ys, IProgressMonitor monitor);

	/**
	 * Removes the image and the traces.
	 */
	void clear();

	/**
	 * @return the image shown, or null
	 */
	IDataset getImage();

	/**
	 * @return the axes of the image shown, or null
	 */
	List<IDataset> getImageAxes();

	/**
	 * @return the x data of the traces shown, or null
	 */
	IDataset getXData();

	/**
	 * @return the traces shown, empty when none
	 */
	List<IDataset> getTraces();

	/**
	 * Makes a region; it is found by getRegion only once added.
	 */
	IRegion createRegion(String name, IRegion.RegionType type) throws Exception;

	void addRegion(IRegion region);

	IRegion getRegion(String name);
}
