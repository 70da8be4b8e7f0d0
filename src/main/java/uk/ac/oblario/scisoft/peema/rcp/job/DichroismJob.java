package uk.ac.oblario.scisoft.peema.rcp.job;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.january.dataset.Dataset;
import org.eclipse.january.dataset.ILazyDataset;

/**
 * TODO (dichroism issue)
 */
public class DichroismJob extends Job {
	private final Dataset[] vImages;
	private int peemMode;
	private double threshold;
	private ILazyDataset data;

	public DichroismJob(Dataset[] vImages) {
		super("Circular dichroism");
		this.vImages = vImages;
	}

	public void setPeemMode(int peemMode) { this.peemMode = peemMode; }
	public void setThreshold(double threshold) { this.threshold = threshold; }
	public void setData(ILazyDataset data) { this.data = data; }
	public Dataset[] getvImages() { return vImages; }

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		return Status.OK_STATUS;
	}
}
