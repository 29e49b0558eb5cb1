/*
 * Holds the tap tolerance and the precomputed easing weights for marker glides; the static block
 * fills the weights once.
 */
package com.ralnono.common;

/**
 * Constants shared by the SDK's renderers.
 */
public final class CommonConstants {

	/** Size in pixels of the square a touch may move within and still count as a tap */
	public static final int CLICKABLE_ZONE_SIZE = 20;

	/** Number of steps of a marker's glide animation */
	private static final int GLIDE_STEPS = 20;

	/**
	 * Weights of the glide animation's steps: cos² of angles spread over ]-pi/2, pi/2[, so the
	 * marker starts slowly, speeds up and slows down again.
	 */
	public static final double[] COS_SQUARE_THETA = new double[GLIDE_STEPS];

	/** Sum of {@link #COS_SQUARE_THETA}: a move divided by it and applied with every weight is whole */
	public static final double COS_SQUARE_THETA_SUM;

	static {
		double sum = 0;
		for (int i = 0; i < GLIDE_STEPS; i++) {
			// Midpoints of GLIDE_STEPS equal slices of ]-pi/2, pi/2[: i = 0 gives -pi/2 + pi/40,
			// so the first weight is about 0.006 and the two middle ones are about 0.994.
			double theta = -Math.PI / 2 + Math.PI * (i + 0.5) / GLIDE_STEPS;
			COS_SQUARE_THETA[i] = Math.cos(theta) * Math.cos(theta);
			sum += COS_SQUARE_THETA[i];
		}
		// With evenly spaced angles the cosines of 2·theta cancel out, so the sum is GLIDE_STEPS /
		// 2, that is 10, up to rounding.
		COS_SQUARE_THETA_SUM = sum;
	}

	private CommonConstants() {
	}
}
