/*
 * Stand-in for the outside plotting factory (not served by any registry): gives the plain plotting
 * stand-in.
 */
package org.eclipse.dawnsci.plotting.api;

import org.eclipse.swt.widgets.Composite;

/**
 * Makes plotting systems.
 */
public class PlottingFactory {

	/**
	 * @return a new plotting system, not yet shown
	 */
	public static IPlottingSystem<Composite> createPlottingSystem() {
		return new PlainPlottingSystem();
	}
}
