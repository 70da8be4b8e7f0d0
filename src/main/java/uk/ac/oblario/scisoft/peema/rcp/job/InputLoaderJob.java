/*
 * Gathers the input file names and filters them by a glob on their base names. It passes them to
 * ImageLoaderJob in the same thread to build a stack, then loads the optional dark and bright
 * images. Callers set the directories and filter first, then schedule the job. Afterwards they
 * read the stack, its first image, the names and the reference images through the getters.
 */
package uk.ac.oblario.scisoft.peema.rcp.job;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.january.dataset.IDataset;
import org.eclipse.january.dataset.ILazyDataset;
import org.eclipse.january.dataset.Slice;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.oblario.scisoft.peema.rcp.utils.PeemUtils;

/**
 * Loads the input: a folder's TIFF images sorted by name, or one HDF5 or TIFF file, as one stack,
 * with the dark and bright images when set.
 */
public class InputLoaderJob extends Job {
	private static final Logger logger = LoggerFactory.getLogger(InputLoaderJob.class);

	private String inputDirectory, darkDirectory, brightDirectory;
	private String filter = "*";
	private List<String> filenames = new ArrayList<String>();
	private ILazyDataset data;
	private IDataset slice, darkImageData, brightImageData;
	private IProgressMonitor monitor;

	public InputLoaderJob() {
		super("Loading input images");
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// Kept so getMonitor can return the monitor of the last run.
		this.monitor = monitor;
		final List<String> names = new ArrayList<String>();
		final StringBuilder regex = new StringBuilder();
		// Turns the glob into a regex: * becomes .*, ? becomes ., and every other character is
		// quoted literally. So img_?? matches the base names img_01 and img_ab but not img_1.
		for (char c : filter.toCharArray())
			regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
		final Pattern glob = Pattern.compile(regex.toString());
		for (String name : PeemUtils.getFileNames(inputDirectory, true)) {
			// Only the last extension is dropped: a.b.tif gives a.b.
			final String base = new File(name).getName().replaceFirst("\\.[^.]*$", "");
			// When the input is a single file, that file is kept whatever the filter says.
			if (new File(inputDirectory).isFile() || glob.matcher(base).matches())
				names.add(name);
		}
		filenames = names;
		// Runs the loader in this job's thread, so the stack is ready before its first image is
		// taken. Relative names are resolved against inputDirectory.
		data = new ImageLoaderJob(names, true, inputDirectory).loadAndGetLazyData();
		try {
			// new Slice(1) takes index 0 along axis 0, which is then squeezed to [h, w]. A read
			// failure is logged, and slice keeps whatever it held before.
			slice = data == null ? null : data.getSlice(new Slice(1)).squeeze();
		} catch (Exception e) {
			logger.error("Cannot read the first image", e);
		}
		// Dark and bright images are optional. A null path or a failed read leaves them null
		// without failing the job.
		darkImageData = loadImage(darkDirectory);
		brightImageData = loadImage(brightDirectory);
		return Status.OK_STATUS;
	}

	private IDataset loadImage(String path) {
		if (path == null)
			return null;
		try {
			return PeemUtils.loadImage(path);
		} catch (Exception e) {
			logger.warn("Cannot read {}: {}", path, e.getMessage());
			return null;
		}
	}

	public void setInputDirectory(String inputDirectory) {
		this.inputDirectory = inputDirectory;
	}

	/**
	 * @param filter the glob (with * and ?) that a file's name without extension must match
	 */
	public void setFilter(String filter) {
		// A null or empty filter falls back to *, which matches every base name.
		this.filter = filter == null || filter.isEmpty() ? "*" : filter;
	}

	public void setDarkDirectory(String darkDirectory) {
		this.darkDirectory = darkDirectory;
	}

	public void setBrightDirectory(String brightDirectory) {
		this.brightDirectory = brightDirectory;
	}

	/**
	 * @return the stack [images, height, width], or null when nothing was read
	 */
	public ILazyDataset getData() {
		return data;
	}

	/**
	 * @return the files loaded, with their full paths
	 */
	public List<String> getFilenames() {
		return filenames;
	}

	/**
	 * @return the first image of the stack
	 */
	public IDataset getSlice() {
		return slice;
	}

	public IDataset getDarkImageData() {
		return darkImageData;
	}

	public IDataset getBrightImageData() {
		return brightImageData;
	}

	/**
	 * @return the monitor of the last run
	 */
	public IProgressMonitor getMonitor() {
		return monitor;
	}
}
