package uk.ac.oblario.scisoft.peema.rcp.utils;

/**
 * Names shared by the PEEM views.
 */
public class PeemConstants {
	/** the name of the circular region that crops images for stitching */
	public static final String CROP_REGION_NAME = "Crop region";
}
