/*
 * Parses a scan's DAT text file in one pass. It collects name=value pairs inside the &SRS...&END
 * block and a whitespace-separated table outside it, whose first line names the columns. Run then
 * derives either the stitching values (angle, grid size, per-tile translations) or the energy
 * axis, depending on the type given to the constructor. Set the file, run the job, then read the
 * getters. Every run first clears all results, so a run that cannot read the file leaves them at 0
 * or null.
 */
package uk.ac.oblario.scisoft.peema.rcp.job;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.january.dataset.Dataset;
import org.eclipse.january.dataset.DatasetFactory;
import org.eclipse.january.dataset.DoubleDataset;
import org.eclipse.january.dataset.IDataset;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a scan's DAT file: name=value lines between "&amp;SRS" and "&amp;END", then a header of
 * column names and a row per image. Type 1 (stitching) gives angle, field of view, rows, columns
 * and translations; type 0 (spectrum) the field of view and the energy column. Absent values: 0.
 */
public class LoadDatJob extends Job {
	private static final Logger logger = LoggerFactory.getLogger(LoadDatJob.class);

	private final int type;
	private String datFile;
	private double angle, fov;
	private int rowNum, columnNum;
	private double[][][] translations;
	private IDataset energyData;

	/** @param type 1 for stitching, 0 for spectrum analysis */
	public LoadDatJob(int type) {
		super("Loading DAT file");
		this.type = type;
	}

	/** @param datFile the path of the DAT file read by the next run */
	public void setDatFile(String datFile) { this.datFile = datFile; }

	/** @return the rotation angle in degrees, 0 when absent */
	public double getAngle() { return angle; }

	/** @return the field of view in microns, 0 when absent */
	public double getFov() { return fov; }

	/** @return the number of rows of tiles, 0 when absent */
	public int getRowNum() { return rowNum; }

	/** @return the number of columns of tiles, 0 when absent */
	public int getColumnNum() { return columnNum; }

	/**
	 * @return each tile's position {x, y} in pixels as [row][column], from table row
	 *         row x columns + column (null past the table's end); null without x and y or a grid
	 */
	public double[][][] getTranslations() { return translations; }

	/** @return the "energy" column as a 1-D dataset named "energy", or null when absent */
	public IDataset getEnergyData() { return energyData; }

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// Results are reset first, so values from an earlier file never carry over into this one.
		angle = fov = rowNum = columnNum = 0;
		translations = null;
		energyData = null;
		final Map<String, String> header = new HashMap<String, String>();
		final List<String> columns = new ArrayList<String>();
		final List<double[]> table = new ArrayList<double[]>();
		try {
			boolean inHeader = false;
			// ISO-8859-1 maps every byte to a character, so no byte sequence can make decoding
			// fail.
			for (String line : Files.readAllLines(new File(datFile).toPath(), StandardCharsets.ISO_8859_1)) {
				final String l = line.trim();
				final int eq = l.indexOf('=');
				// Markers are matched case-insensitively after trimming. Lines outside the block,
				// including any before &SRS, go to the table branch.
				if (l.equalsIgnoreCase("&SRS") || l.equalsIgnoreCase("&END")) {
					inHeader = l.equalsIgnoreCase("&SRS");
				} else if (inHeader && eq > 0) {
					// Keys are lower-cased, so FOV and fov are the same key, and a later duplicate
					// overwrites an earlier one. Header lines without = or starting with = are
					// skipped.
					header.put(l.substring(0, eq).trim().toLowerCase(), l.substring(eq + 1).trim());
				} else if (!inHeader && !l.isEmpty()) {
					final String[] cells = l.toLowerCase().split("\\s+");
					// The first non-empty line outside the block gives the column names. They are
					// lower-cased so that lookups of x, y and energy ignore case.
					if (columns.isEmpty()) {
						columns.addAll(Arrays.asList(cells));
						continue;
					}
					// Each row has one slot per column. Missing trailing cells stay 0, extra cells
					// are dropped, and a non-numeric cell becomes NaN.
					final double[] row = new double[columns.size()];
					for (int i = 0; i < row.length && i < cells.length; i++)
						row[i] = number(cells[i], Double.NaN);
					table.add(row);
				}
			}
		} catch (Exception e) {
			logger.error("Cannot read " + datFile, e);
			return new Status(IStatus.ERROR, "uk.ac.oblario.scisoft.peema.rcp", "Cannot read " + datFile, e);
		}
		// An absent key and a value that fails to parse both give 0 here.
		fov = number(header.get("fov"), 0);
		// Each index is -1 when its column is absent, and every use below is guarded by these
		// indices.
		final int x = columns.indexOf("x"), y = columns.indexOf("y"), e = columns.indexOf("energy");
		if (type == 1) {
			angle = number(header.get("angle"), 0);
			// Fractional counts are truncated, so 2.7 rows gives 2.
			rowNum = (int) number(header.get("rows"), 0);
			columnNum = (int) number(header.get("columns"), 0);
			if (x >= 0 && y >= 0 && rowNum > 0 && columnNum > 0) {
				translations = new double[rowNum][columnNum][];
				// Table rows fill the grid in row order: with 3 columns, table row 4 goes to
				// translations[1][1]. A short table leaves the remaining tiles null, and extra
				// rows are ignored.
				for (int i = 0; i < Math.min(table.size(), rowNum * columnNum); i++)
					translations[i / columnNum][i % columnNum] = new double[] { table.get(i)[x], table.get(i)[y] };
			}
		} else if (e >= 0) {
			// Any type other than 1 reads the energy column, one value per table row, with NaN
			// where a cell was not numeric.
			final double[] energy = new double[table.size()];
			for (int i = 0; i < energy.length; i++)
				energy[i] = table.get(i)[e];
			final Dataset d = DatasetFactory.createFromObject(DoubleDataset.class, energy);
			d.setName("energy");
			energyData = d;
		}
		return Status.OK_STATUS;
	}

	/** @return the number in the text (quotes ignored), 0 when absent, bad when not a number */
	private static double number(String s, double bad) {
		try {
			// Both kinds of quote are stripped before parsing, so "12.5" and '12.5' both read as
			// 12.5.
			return s == null || s.isEmpty() ? 0 : Double.parseDouble(s.replaceAll("[\"']", ""));
		} catch (NumberFormatException e) {
			return bad;
		}
	}
}
