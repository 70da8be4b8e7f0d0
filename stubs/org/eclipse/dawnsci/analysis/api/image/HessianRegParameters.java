/*
 * Stand-in for the outside Hessian registration parameters (not served by any registry): the
 * members the project calls.
 */
package org.eclipse.dawnsci.analysis.api.image;

/**
 * Parameters of the Hessian feature detection used by image registration.
 */
public class HessianRegParameters {

	/**
	 * The transformations a registration may fit.
	 */
	public enum TransformationType {
		AFFINE("Affine", "Preserves points, straight lines and planes"),
		HOMOGRAPHY("Homography", "A projective transformation");

		private final String name;
		private final String description;

		TransformationType(String name, String description) {
			this.name = name;
			this.description = description;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}
	}

	private float detectThreshold;
	private int extractRadius;
	private int maxFeaturesPerScale;
	private int initialSampleSize;
	private TransformationType type;

	public HessianRegParameters(float detectThreshold, int extractRadius, int maxFeaturesPerScale, int initialSampleSize, TransformationType type) {
		this.detectThreshold = detectThreshold;
		this.extractRadius = extractRadius;
		this.maxFeaturesPerScale = maxFeaturesPerScale;
		this.initialSampleSize = initialSampleSize;
		this.type = type;
	}

	public float getDetectThreshold() {
		return detectThreshold;
	}

	public void setDetectThreshold(float detectThreshold) {
		this.detectThreshold = detectThreshold;
	}

	public int getExtractRadius() {
		return extractRadius;
	}

	public void setExtractRadius(int extractRadius) {
		this.extractRadius = extractRadius;
	}

	public int getMaxFeaturesPerScale() {
		return maxFeaturesPerScale;
	}

	public void setMaxFeaturesPerScale(int maxFeaturesPerScale) {
		this.maxFeaturesPerScale = maxFeaturesPerScale;
	}

	public int getInitialSampleSize() {
		return initialSampleSize;
	}

	public void setInitialSampleSize(int initialSampleSize) {
		this.initialSampleSize = initialSampleSize;
	}

	public TransformationType getType() {
		return type;
	}

	public void setType(TransformationType type) {
		this.type = type;
	}
}
