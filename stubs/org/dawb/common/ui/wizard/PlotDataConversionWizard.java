/*
 * Stand-in for the outside plot export wizard (not served by any registry). TODO (stitching issue)
 */
package org.dawb.common.ui.wizard;

import org.eclipse.dawnsci.plotting.api.IPlottingSystem;
import org.eclipse.jface.wizard.Wizard;

public class PlotDataConversionWizard extends Wizard {
	public static final String ID = "org.dawb.common.ui.wizard.plotdataconversion";
	private String filePath;
	private IPlottingSystem<?> system;

	public void setFilePath(String path) { filePath = path; }
	public String getFilePath() { return filePath; }
	public void setPlottingSystem(IPlottingSystem<?> system) { this.system = system; }
	public void setBrowseToExternalOnly(boolean b) { }

	@Override
	public boolean performFinish() {
		return true;
	}
}
