/*
 * Stand-in for the outside workbench utilities (not served by any registry): the members the
 * project calls, working on the stand-in workbench's page.
 */
package org.dawb.common.ui.util;

import org.dawb.common.ui.wizard.PlotDataConversionWizard;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PartInitException;

import workbench.StandInWorkbench;

/**
 * Shortcuts to the workbench page.
 */
public class EclipseUtils {

	/**
	 * Shows the view with this id on the page; safe off the UI thread.
	 * @return the view, or null when there is none
	 */
	public static IViewPart activateView(final String id) {
		final IViewPart[] part = new IViewPart[1];
		StandInWorkbench.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					part[0] = StandInWorkbench.getPage().showView(id);
				} catch (PartInitException e) {
					part[0] = null;
				}
			}
		});
		return part[0];
	}

	/**
	 * @return a new instance of the wizard registered under this id
	 */
	public static IWizard openWizard(String id, boolean open) throws Exception {
		// The open argument is ignored, no dialog shown; the library opens the wizard in a dialog
		// when open is true.
		if (PlotDataConversionWizard.ID.equals(id))
			return new PlotDataConversionWizard();
		throw new IllegalArgumentException("No wizard registered as " + id);
	}
}
