/*
 * Immutable 2x2 matrix plus offset: toLatLong applies it, and toMetersFromLatLong undoes it by
 * Cramer's rule, so a point survives the round trip.
 */
package com.ralnono.common.utils.geom;

/**
 * Affine transform between a map's metric coordinates and latitude/longitude:
 * latitude = a.x + b.y + tx, longitude = c.x + d.y + ty; and its exact inverse.
 */
public class GeoMatrix {

	private final double a;
	private final double b;
	private final double c;
	private final double d;
	private final double tx;
	private final double ty;

	public GeoMatrix(double a, double b, double c, double d, double tx, double ty) {
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
		this.tx = tx;
		this.ty = ty;
	}

	/**
	 * @return the point (latitude, longitude) of the metric point (x, y)
	 */
	public PointD toLatLong(double x, double y) {
		return new PointD(a * x + b * y + tx, c * x + d * y + ty);
	}

	/**
	 * Inverse of {@link #toLatLong}.
	 * @return the metric point of (latitude, longitude)
	 */
	public PointD toMetersFromLatLong(double latitude, double longitude) {
		// With a = 2, d = 3, b = c = 0 and tx = ty = 1, the point (1, 1) maps to (3, 4); here det
		// = 6, u = 2 and v = 3 give back (1, 1). A zero det yields infinite or NaN coordinates.
		double det = a * d - b * c;
		double u = latitude - tx;
		double v = longitude - ty;
		return new PointD((d * u - b * v) / det, (a * v - c * u) / det);
	}
}
