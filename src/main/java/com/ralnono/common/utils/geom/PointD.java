/*
 * Mutable point with public x and y; equals and hashCode both compare through Double's bit
 * patterns, so NaN equals NaN and 0.0 differs from -0.0, and the two stay consistent for hash
 * keys.
 */
package com.ralnono.common.utils.geom;

/**
 * A point with double coordinates.
 */
public class PointD {

	public double x;
	public double y;

	public PointD() {
	}

	public PointD(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public PointD(PointD other) {
		this(other.x, other.y);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PointD)) {
			return false;
		}
		PointD p = (PointD) o;
		return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(x) * 31 + Double.hashCode(y);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
