/*
 * Stand-in for the outside outlier detection parameters (not served by any registry): the members
 * the project calls.
 */
package org.eclipse.dawnsci.analysis.api.image;

/**
 * Parameters of the outlier detection used by feature-based registration.
 */
public class DetectionAlgoParameters {

	/**
	 * The outlier detection algorithms.
	 */
	public enum DetectionType {
		RANSAC("RANSAC", "Random sample consensus: fits a model to random samples and keeps the best"),
		LMEDS("LMedS", "Least median of squares: the model minimising the median of squared residuals");

		private final String name;
		private final String description;

		DetectionType(String name, String description) {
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

	private int randSeed;
	private int maxIterations;
	private double thresholdFit;
	private int inlierFraction;
	private DetectionType type;

	public DetectionAlgoParameters(int randSeed, int maxIterations, double thresholdFit, int inlierFraction, DetectionType type) {
		this.randSeed = randSeed;
		this.maxIterations = maxIterations;
		this.thresholdFit = thresholdFit;
		this.inlierFraction = inlierFraction;
		this.type = type;
	}

	public int getRandSeed() {
		return randSeed;
	}

	public void setRandSeed(int randSeed) {
		this.randSeed = randSeed;
	}

	public int getMaxIterations() {
		return maxIterations;
	}

	public void setMaxIterations(int maxIterations) {
		this.maxIterations = maxIterations;
	}

	public double getThresholdFit() {
		return thresholdFit;
	}

	public void setThresholdFit(double thresholdFit) {
		this.thresholdFit = thresholdFit;
	}

	public int getInlierFraction() {
		return inlierFraction;
	}

	public void setInlierFraction(int inlierFraction) {
		this.inlierFraction = inlierFraction;
	}

	public DetectionType getType() {
		return type;
	}

	public void setType(DetectionType type) {
		this.type = type;
	}
}
