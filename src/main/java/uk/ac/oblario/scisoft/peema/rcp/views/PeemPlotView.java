/*
 * Wraps one plotting system in a view, creating its plot part with the view's part name as the
 * plot's name; PlotsManager reaches it by view id through getPlottingSystem.
 */
package uk.ac.oblario.scisoft.peema.rcp.views;

import org.eclipse.dawnsci.plotting.api.IPlottingSystem;
import org.eclipse.dawnsci.plotting.api.PlottingFactory;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * A view holding one plotting system, named after the view.
 */
public class PeemPlotView extends ViewPart {
	private final IPlottingSystem<Composite> system = PlottingFactory.createPlottingSystem();

	@Override
	public void createPartControl(Composite parent) {
		system.createPlotPart(parent, getPartName());
	}

	public IPlottingSystem<Composite> getPlottingSystem() {
		return system;
	}

	@Override
	public void setFocus() {
	}
}
