package uk.ac.oblario.scisoft.peema.rcp.job;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.january.dataset.ILazyDataset;

/**
 * TODO (stitching issue)
 */
public class RotationJob extends Job {
	private double angle;
	private ILazyDataset data;
	private ILazyDataset rotated;

	public RotationJob() {
		super("Rotating images");
	}

	public void setAngle(double angle) { this.angle = angle; }
	public void setData(ILazyDataset data) { this.data = data; }
	public ILazyDataset getRotatedImages() { return rotated; }

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		return Status.OK_STATUS;
	}
}
