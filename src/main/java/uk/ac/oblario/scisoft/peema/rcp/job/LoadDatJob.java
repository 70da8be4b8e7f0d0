package uk.ac.oblario.scisoft.peema.rcp.job;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.january.dataset.IDataset;

/**
 * TODO (stitching issue)
 */
public class LoadDatJob extends Job {
	private final int type;
	private String datFile;

	public LoadDatJob(int type) {
		super("Loading DAT file");
		this.type = type;
	}

	public void setDatFile(String datFile) { this.datFile = datFile; }
	public double getAngle() { return 0; }
	public double getFov() { return 0; }
	public int getRowNum() { return 0; }
	public int getColumnNum() { return 0; }
	public double[][][] getTranslations() { return null; }
	public IDataset getEnergyData() { return null; }

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		return Status.OK_STATUS;
	}
}
