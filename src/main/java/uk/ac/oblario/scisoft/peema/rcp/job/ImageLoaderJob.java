/*
 * Reads each named file into one or more 2-D images, with an HDF file giving one image per frame.
 * It can then concatenate them along a new first axis into a stack. It runs either scheduled as a
 * job or in the caller's thread through loadAndGetLazyData. Both reset and refill the image list
 * and the stack, which the getters then return.
 */
package uk.ac.oblario.scisoft.peema.rcp.job;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.january.dataset.Dataset;
import org.eclipse.january.dataset.DatasetUtils;
import org.eclipse.january.dataset.ILazyDataset;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.oblario.scisoft.peema.rcp.utils.PeemUtils;

/**
 * Loads a list of image files. A file that can't be read is skipped with a log line.
 */
public class ImageLoaderJob extends Job {
	private static final Logger logger = LoggerFactory.getLogger(ImageLoaderJob.class);

	private final List<String> filenames;
	private final boolean stack;
	private final String directory;
	private List<Dataset> images;
	private ILazyDataset lazyData;

	/**
	 * @param filenames the files, absolute or relative to the directory
	 * @param stack true to stack the images into one dataset [images, height, width]
	 * @param directory the directory of relative file names
	 */
	public ImageLoaderJob(List<String> filenames, boolean stack, String directory) {
		super("Loading images");
		// Copied, so later changes to the caller's list do not alter what a run loads.
		this.filenames = new ArrayList<String>(filenames);
		this.stack = stack;
		this.directory = directory;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// Each run starts fresh, so its results never mix with those of an earlier run.
		images = new ArrayList<Dataset>();
		lazyData = null;
		for (String name : filenames) {
			// The monitor is null when called from loadAndGetLazyData, so cancellation is only
			// checked for scheduled runs.
			if (monitor != null && monitor.isCanceled())
				return Status.CANCEL_STATUS;
			// The directory is joined only to relative names, and only when it is not itself a
			// file. If it names a single file, the name is used as it stands.
			final File f = new File(name).isAbsolute() || directory == null || new File(directory).isFile() ? new File(name) : new File(directory, name);
			try {
				if (PeemUtils.isHdfFile(f.getPath())) {
					final Dataset s = PeemUtils.loadHdfStack(f.getPath());
					// Each frame of the [frames, h, w] stack is cut out as a view and squeezed to
					// [h, w], so it matches images loaded from single files.
					for (int i = 0; i < s.getShape()[0]; i++)
						images.add(s.getSliceView(new int[] { i, 0, 0 }, new int[] { i + 1, s.getShape()[1], s.getShape()[2] }, null).squeeze());
				} else {
					images.add(PeemUtils.loadImage(f.getPath()));
				}
			} catch (Exception e) {
				// Only the message is logged and the loop goes on, so one bad file does not stop
				// the others.
				logger.warn("Cannot read {}: {}", f, e.getMessage());
			}
		}
		if (stack && !images.isEmpty()) {
			final Dataset[] expanded = new Dataset[images.size()];
			for (int i = 0; i < expanded.length; i++)
				expanded[i] = images.get(i).reshape(1, images.get(i).getShape()[0], images.get(i).getShape()[1]);
			lazyData = DatasetUtils.concatenate(expanded, 0);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Loads in the calling thread.
	 * @return the stack, or null when no image was read
	 */
	public ILazyDataset loadAndGetLazyData() {
		// Passes a null monitor, so this run reports no progress and checks for no cancellation.
		run(null);
		return lazyData;
	}

	/**
	 * @return the images read, in order
	 */
	public List<Dataset> getData() {
		return images;
	}

	/**
	 * @return the stack [images, height, width], or null when no image was read
	 */
	public ILazyDataset getLazyData() {
		return lazyData;
	}
}
