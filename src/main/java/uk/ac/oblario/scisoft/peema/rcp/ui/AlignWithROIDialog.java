package uk.ac.oblario.scisoft.peema.rcp.ui;

import org.eclipse.dawnsci.plotting.api.region.IRegion;
import org.eclipse.january.dataset.ILazyDataset;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

/**
 * TODO (alignment issue)
 */
public class AlignWithROIDialog extends Dialog {
	private IRegion region;

	public AlignWithROIDialog(Shell parentShell, ILazyDataset data, IRegion region) {
		super(parentShell);
		this.region = region;
	}

	public IRegion getRegion() {
		return region;
	}
}
