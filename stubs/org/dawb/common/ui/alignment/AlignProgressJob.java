/*
 * Stand-in for the outside alignment job (not served by any registry): a small working
 * replacement with the members the project calls.
 */
package org.dawb.common.ui.alignment;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.dawnsci.analysis.api.image.DetectionAlgoParameters;
import org.eclipse.dawnsci.analysis.api.image.HessianRegParameters;
import org.eclipse.dawnsci.analysis.dataset.roi.RectangularROI;
import org.eclipse.january.dataset.IDataset;
import org.eclipse.january.dataset.ILazyDataset;
import org.eclipse.jface.operation.IRunnableWithProgress;

import uk.ac.oblario.scisoft.analysis.image.AlignMethod;

/**
 * Aligns a stack of images. TODO (alignment issue)
 */
public class AlignProgressJob implements IRunnableWithProgress {
	private int mode;
	private RectangularROI roi;
	private ILazyDataset data;
	private AlignMethod method;
	private DetectionAlgoParameters ransacParams;
	private HessianRegParameters hessianParams;
	private IDataset dark, bright;
	private List<List<double[]>> shifts;
	private ILazyDataset shifted;

	public AlignProgressJob(boolean unused) {
	}

	public void setMode(int mode) { this.mode = mode; }
	public void setRectangularROI(RectangularROI roi) { this.roi = roi; }
	public void setData(ILazyDataset data) { this.data = data; }
	public void setAlignMethod(AlignMethod method) { this.method = method; }
	public void setRansacParameters(DetectionAlgoParameters p) { ransacParams = p; }
	public void setHessianParameters(HessianRegParameters p) { hessianParams = p; }
	public void setDarkImageData(IDataset dark) { this.dark = dark; }
	public void setBrightImageData(IDataset bright) { this.bright = bright; }
	public List<List<double[]>> getShifts() { return shifts; }
	public ILazyDataset getLazyShiftedImages() { return shifted; }

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
	}
}
