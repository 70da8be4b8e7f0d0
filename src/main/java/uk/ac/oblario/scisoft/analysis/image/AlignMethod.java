package uk.ac.oblario.scisoft.analysis.image;

/**
 * How the images of a stack are aligned.
 */
public enum AlignMethod {
	/** by the pixels inside a chosen rectangular region */
	WITH_ROI,
	/** by the pixels of the whole image */
	WHOLE_IMAGE,
	/** by Hessian feature registration */
	HESSIAN_REGISTRATION
}
