/*
 * Tests the DAT reader, the mosaic stitcher and the rotation with tiny inputs and hand-worked
 * expectations. read writes a temporary file that starts with an "&SRS" line, then runs LoadDatJob
 * synchronously with a null monitor, so its results can be read right afterwards.
 */
package uk.ac.oblario.scisoft.peema.rcp.job;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.january.dataset.DatasetFactory;
import org.eclipse.january.dataset.DoubleDataset;
import org.junit.Test;

/** The DAT reader, the mosaic placement and the rotation, on small known inputs. */
public class StitchingJobsTest {

	private static LoadDatJob read(int type, String text) throws Exception {
		File f = File.createTempFile("scan", ".dat");
		Files.writeString(f.toPath(), "&SRS\n" + text);
		LoadDatJob job = new LoadDatJob(type);
		job.setDatFile(f.getPath());
		job.run(new NullProgressMonitor());
		return job;
	}

	@Test
	public void datFileGivesHeaderTranslationsAndEnergyAbsentAsZero() throws Exception {
		String dat = "fov=25.0\nangle=-15\nrows=2\ncolumns=2\n&END\nimage\tenergy\tx\ty\n"
				+ "0\t700.0\t0\t0\n1\t700.5\t380\t0\n2\t701.0\t0\t370\n3\t701.5\t380\t370\n";
		LoadDatJob job = read(1, dat);
		// Type 1 takes the angle, field of view, rows and columns from the header keys.
		assertArrayEquals(new double[] { -15, 25, 2, 2 }, new double[] { job.getAngle(), job.getFov(), job.getRowNum(), job.getColumnNum() }, 0);
		// Translations are indexed [row][column]: image 1, in row 0 column 1, has x 380 and y 0,
		// and image 2, in row 1 column 0, has x 0 and y 370.
		assertArrayEquals(new double[] { 380, 0 }, job.getTranslations()[0][1], 0);
		assertArrayEquals(new double[] { 0, 370 }, job.getTranslations()[1][0], 0);
		// Type 0 reads the energy column instead, and the header is still parsed.
		job = read(0, dat);
		assertEquals(25, job.getFov(), 0);
		assertEquals("energy", job.getEnergyData().getName());
		assertEquals(701.5, job.getEnergyData().getDouble(3), 0);
		// Missing header keys give 0, and without x and y columns there are no translations.
		job = read(1, "rows=1\n&END\nimage\n0\n");
		assertEquals(0, job.getAngle() + job.getFov() + job.getColumnNum(), 0);
		assertNull(job.getTranslations());
		// Without an energy column the energy data is null.
		assertNull(read(0, "&END\nimage\n0\n").getEnergyData());
	}

	@Test
	public void tilesGoToTheirTranslationsAndOverlapsAverage() throws Exception {
		StitchingJob job = new StitchingJob();
		// Two 2 × 3 tiles, the first all 1 and the second all 3.
		job.setData(DatasetFactory.createFromObject(DoubleDataset.class, new double[] { 1, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 3 }, 2, 2, 3));
		job.setRows(1);
		job.setColumns(2);
		// the second tile sits 2 right of and 1 above the first: the mosaic is shifted down by 1
		job.setTranslations(new double[][][] { { { 0, 0 }, { 2, -1 } } });
		job.run(new NullProgressMonitor());
		DoubleDataset m = (DoubleDataset) job.getStitchedImage();
		assertArrayEquals(new int[] { 3, 5 }, m.getShape());
		// The 3 × 5 mosaic puts tile 1 at rows 1-2, columns 0-2 and tile 3 at rows 0-1, columns
		// 2-4; cell (1, 2), covered by both, averages to 2, and cells covered by neither stay 0.
		assertArrayEquals(new double[] { 0, 0, 3, 3, 3, 1, 1, 2, 3, 3, 1, 1, 1, 0, 0 }, m.getData(), 1e-12);
	}

	@Test
	public void ninetyDegreesTurnsAnImageCounterClockwise() throws Exception {
		RotationJob job = new RotationJob();
		job.setData(DatasetFactory.createFromObject(DoubleDataset.class, new double[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 }, 1, 3, 3));
		job.setAngle(90);
		job.run(new NullProgressMonitor());
		// The 3 × 3 image 1..9, turned 90° counterclockwise, gets its last column, 3 6 9, as its
		// first row.
		assertArrayEquals(new double[] { 3, 6, 9, 2, 5, 8, 1, 4, 7 }, ((DoubleDataset) job.getRotatedImages()).getData(), 1e-9);
	}
}
