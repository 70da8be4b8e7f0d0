/*
 * Static helpers for reading and writing PEEM images. They check paths, list a folder's TIFFs,
 * load one image from a TIFF or an HDF5 file, load a whole 3-D stack from HDF5 through jHDF, write
 * a float TIFF through ImageIO, and flatten per-column shift lists into datasets. loadImage hands
 * HDF5 paths to loadHdfStack, which searches the file depth-first with find3D. Images are laid out
 * as [height, width] and stacks as [images, height, width]. Nothing is cached, so every call
 * reopens the file.
 */
package uk.ac.oblario.scisoft.peema.rcp.utils;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.eclipse.january.dataset.Dataset;
import org.eclipse.january.dataset.DatasetFactory;
import org.eclipse.january.dataset.DatasetUtils;
import org.eclipse.january.dataset.DoubleDataset;
import org.eclipse.january.dataset.IDataset;

import io.jhdf.HdfFile;
import io.jhdf.api.Group;
import io.jhdf.api.Node;

/**
 * File and dataset helpers of the PEEM views.
 */
public class PeemUtils {

	/**
	 * @param path a directory path
	 * @param mustExist true when the directory must already exist
	 * @return true when the path is an existing directory, or, when it need not exist, a path
	 *         that can be created under a writable directory
	 */
	public static boolean checkDirectory(String path, boolean mustExist) {
		if (path == null || path.isEmpty())
			return false;
		File f = new File(path);
		// An existing path must be a directory; it must also be writable only when it need not
		// exist, so a read-only folder passes when mustExist is true.
		if (f.exists())
			return f.isDirectory() && (mustExist || f.canWrite());
		if (mustExist)
			return false;
		// Climbs to the nearest existing ancestor: for data/new/sub with only data present, data
		// is the folder tested for being writable. The absolute form lets a relative path climb
		// above its first name instead of reaching null early.
		while (f != null && !f.exists())
			f = f.getAbsoluteFile().getParentFile();
		return f != null && f.isDirectory() && f.canWrite();
	}

	/**
	 * @return true when the path names an HDF5 or NeXus file
	 */
	public static boolean isHdfFile(String path) {
		// Null becomes empty text and so gives false; the extension test ignores case.
		final String p = path == null ? "" : path.toLowerCase();
		return p.endsWith(".h5") || p.endsWith(".hdf5") || p.endsWith(".nxs");
	}

	/**
	 * @return true when the path names a TIFF file
	 */
	public static boolean isTiffFile(String path) {
		final String p = path.toLowerCase();
		return p.endsWith(".tif") || p.endsWith(".tiff");
	}

	/**
	 * @param path a directory of images, or one image or HDF5 file
	 * @param fullPath true for absolute paths, false for bare file names
	 * @return the directory's TIFF files sorted by name, or the file itself; empty when neither
	 */
	public static String[] getFileNames(String path, boolean fullPath) {
		final File f = new File(path == null ? "" : path);
		// A file is returned whatever its type, so an HDF5 path gives a one-element array.
		if (f.isFile())
			return new String[] { fullPath ? f.getAbsolutePath() : f.getName() };
		final File[] files = f.listFiles();
		// listFiles gives null when the path is not a readable directory, including a missing path
		// or a null one.
		if (files == null)
			return new String[0];
		// Files sort by path text, so im10.tif comes before im2.tif.
		Arrays.sort(files);
		final List<String> names = new ArrayList<String>();
		for (File x : files) {
			// Subfolders and files of other types are left out.
			if (x.isFile() && isTiffFile(x.getName()))
				names.add(fullPath ? x.getAbsolutePath() : x.getName());
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Replaces the list's content by the array's.
	 */
	public static void getArrayAsList(String[] array, List<String> list) {
		list.clear();
		list.addAll(Arrays.asList(array));
	}

	/**
	 * Reads one image: a TIFF's first band, or the first image of an HDF5 file's first 3-D dataset.
	 * @return the image [height, width]
	 * @throws Exception when the file cannot be read
	 */
	public static Dataset loadImage(String path) throws Exception {
		if (isHdfFile(path))
			return loadHdfStack(path).getSliceView(new int[] { 0, 0, 0 }, null, null).squeeze();
		final BufferedImage image = ImageIO.read(new File(path));
		// ImageIO.read returns null when no registered reader accepts the file.
		if (image == null)
			throw new IllegalArgumentException("Not a readable image: " + path);
		final Raster r = image.getRaster();
		// Band 0 is read row by row into one array, so pixel (x, y) lands at index y * width + x,
		// which matches the [height, width] shape.
		final double[] samples = r.getSamples(0, 0, r.getWidth(), r.getHeight(), 0, (double[]) null);
		return DatasetFactory.createFromObject(DoubleDataset.class, samples, r.getHeight(), r.getWidth());
	}

	/**
	 * @return the first 3-D dataset of an HDF5 file, as doubles
	 * @throws Exception when the file cannot be read or has no 3-D dataset
	 */
	public static Dataset loadHdfStack(String path) throws Exception {
		try (HdfFile file = new HdfFile(new File(path))) {
			final io.jhdf.api.Dataset d = find3D(file);
			if (d == null)
				throw new IllegalArgumentException("No 3-D dataset in " + path);
			// jHDF gives plain Java arrays, which are wrapped and then cast so that every stack is
			// double whatever type it is stored as.
			return DatasetUtils.cast(DoubleDataset.class, DatasetFactory.createFromObject(d.getData()));
		}
	}

	/**
	 * Writes an image as a 32-bit float grey TIFF.
	 * @throws Exception when the file cannot be written
	 */
	public static void writeTiff(IDataset image, File file) throws Exception {
		final int h = image.getShape()[0], w = image.getShape()[1];
		// A grey colour space with TYPE_FLOAT and no alpha gives a one-band 32-bit float raster.
		final ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false,
				Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
		final WritableRaster r = cm.createCompatibleWritableRaster(w, h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				r.setSample(x, y, 0, image.getFloat(y, x));
		// ImageIO.write returns false when no writer for "tiff" is available.
		if (!ImageIO.write(new BufferedImage(cm, r, false, null), "tiff", file))
			throw new IllegalStateException("No TIFF writer");
	}

	private static io.jhdf.api.Dataset find3D(Group group) {
		for (Node n : group.getChildren().values()) {
			// Searches depth-first in the group's child order, descending into a subgroup as soon
			// as it is met, so the first 3-D dataset found in that order is returned.
			if (n instanceof io.jhdf.api.Dataset && ((io.jhdf.api.Dataset) n).getDimensions().length == 3)
				return (io.jhdf.api.Dataset) n;
			if (n instanceof Group) {
				final io.jhdf.api.Dataset d = find3D((Group) n);
				if (d != null)
					return d;
			}
		}
		// Null lets loadHdfStack report that there is no 3-D dataset.
		return null;
	}

	/**
	 * @param shifts one list per column (consecutive images) of an {x, y} shift per image
	 * @param peemMode the number of columns; the lists already say how the images were cut
	 * @return the x and the y shift of every image, in image order, named "x shift" and "y shift"
	 */
	public static Dataset[] createShiftDatasets(List<List<double[]>> shifts, int peemMode) {
		final List<Double> xs = new ArrayList<Double>(), ys = new ArrayList<Double>();
		// Columns are joined in order: [[{0, 0}, {1, 2}], [{3, 4}]] gives x values 0, 1, 3 and y
		// values 0, 2, 4.
		for (List<double[]> column : shifts) {
			for (double[] s : column) {
				xs.add(s[0]);
				ys.add(s[1]);
			}
		}
		final Dataset x = DatasetFactory.createFromList(DoubleDataset.class, xs);
		final Dataset y = DatasetFactory.createFromList(DoubleDataset.class, ys);
		// The names label the two traces when PlotsManager.viewShiftPlot plots them.
		x.setName("x shift");
		y.setName("y shift");
		return new Dataset[] { x, y };
	}
}
