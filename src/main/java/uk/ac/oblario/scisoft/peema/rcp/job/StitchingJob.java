package uk.ac.oblario.scisoft.peema.rcp.job;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.dawnsci.analysis.api.roi.IROI;
import org.eclipse.january.dataset.IDataset;
import org.eclipse.january.dataset.ILazyDataset;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * TODO (stitching issue)
 */
public class StitchingJob implements IRunnableWithProgress {
	private ILazyDataset data;
	private double fieldOfView;
	private boolean hasFeatureAssociation, isCropped, hasBackgndSubtraction;
	private int radius, rows, columns;
	private double[] expectedTranslations;
	private double[][][] translations;
	private IROI roi;
	private IDataset stitched;

	public void setData(ILazyDataset data) { this.data = data; }
	public void setFieldOfView(double fov) { fieldOfView = fov; }
	public void setHasFeatureAssociation(boolean b) { hasFeatureAssociation = b; }
	public void setIsCropped(boolean b) { isCropped = b; }
	public void setHasBackgndSubtraction(boolean b) { hasBackgndSubtraction = b; }
	public void setRadius(int radius) { this.radius = radius; }
	public void setRows(int rows) { this.rows = rows; }
	public void setColumns(int columns) { this.columns = columns; }
	public void setExpectedTranslations(double[] t) { expectedTranslations = t; }
	public void setTranslations(double[][][] t) { translations = t; }
	public void setROI(IROI roi) { this.roi = roi; }
	public IDataset getStitchedImage() { return stitched; }

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
	}
}
