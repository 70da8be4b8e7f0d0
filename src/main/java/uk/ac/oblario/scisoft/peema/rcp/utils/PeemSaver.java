/*
 * Writes results to disk. Each non-null dataset of the results array goes to a TIFF through
 * PeemUtils.writeTiff, named by its position's prefix and a suffix taken from the input folder's
 * name. The shifts then go to a tab-separated text file. Any failure stops the rest of the saving
 * and is logged, and on the UI thread it is also shown in an error dialog that names the file
 * being written.
 */
package uk.ac.oblario.scisoft.peema.rcp.utils;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.january.dataset.Dataset;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.oblario.scisoft.peema.rcp.views.PlotsManager;

/**
 * Saves the dichroism results as 32-bit float TIFFs and the alignment shifts as text, named with
 * the input folder's suffix: d_ (CD), x_ (difference), l_ (absorption), p_ and n_ (the + and -
 * averages), shifts_ (.dat).
 */
public class PeemSaver {
	private static final Logger logger = LoggerFactory.getLogger(PeemSaver.class);
	/**
	 * Position i of the results array gets PREFIXES[i]; entries after the fifth are never written.
	 */
	private static final String[] PREFIXES = { "d_", "x_", "l_", "p_", "n_" };

	/**
	 * @param plots the plots of the view (not needed to save)
	 */
	public PeemSaver(PlotsManager plots) {
	}

	/**
	 * Writes the results computed so far (null ones are skipped) and the shifts, if any.
	 * @param vImages CD, difference, absorption, positive, negative
	 * @param shifts lists of {x, y} shifts, numbered in order over all the lists; may be null
	 * @param inputDirectory the input folder (or file), which gives the suffix
	 * @param outputDirectory the directory to write to
	 * @param peemMode the number of columns (unused: the names do not depend on it)
	 */
	public void save(Dataset[] vImages, List<List<double[]>> shifts, String inputDirectory, String outputDirectory, int peemMode) {
		if (inputDirectory == null || inputDirectory.isEmpty() || outputDirectory == null) {
			report("No input or output to save with", null);
			return;
		}
		final String suffix = getSuffix(inputDirectory);
		// Holds the file being written so that the error message can name it; it stays null when
		// the failure comes before the first file.
		File file = null;
		try {
			for (int i = 0; vImages != null && i < Math.min(vImages.length, PREFIXES.length); i++) {
				if (vImages[i] != null) {
					file = new File(outputDirectory, PREFIXES[i] + suffix + ".tif");
					PeemUtils.writeTiff(vImages[i], file);
				}
			}
			if (shifts != null && !shifts.isEmpty()) {
				file = new File(outputDirectory, "shifts_" + suffix + ".dat");
				// Try-with-resources closes the writer, which flushes the lines before the method
				// returns.
				try (PrintWriter w = new PrintWriter(file)) {
					int image = 0;
					// Rows are numbered from 0 across all the lists, so two lists of 2 shifts give
					// rows 0 to 3, each written as index, x and y separated by tabs.
					for (List<double[]> list : shifts)
						for (double[] s : list)
							w.println(image++ + "\t" + s[0] + "\t" + s[1]);
				}
			}
		} catch (Exception e) {
			report("Cannot save " + file, e);
		}
	}

	/**
	 * @return the largest run of digits in the folder's name, compared as text, else the name
	 */
	public static String getSuffix(String inputDirectory) {
		final String name = new File(inputDirectory).getName();
		final Matcher m = Pattern.compile("\\d+").matcher(name);
		final List<String> runs = new ArrayList<String>();
		while (m.find())
			runs.add(m.group());
		// Collections.max compares the runs as strings, so "scan10_run9" gives "9" because '9'
		// sorts after '1'; a name without digits, such as "data", is returned whole.
		return runs.isEmpty() ? name : Collections.max(runs);
	}

	private void report(String message, Exception e) {
		logger.error(message, e);
		// With no display on the current thread, as off the UI thread, the error is only logged.
		if (Display.getCurrent() != null)
			ErrorDialog.openError(null, "Saving error", message,
					new Status(IStatus.ERROR, "uk.ac.oblario.scisoft.peema.rcp", message, e));
	}
}
