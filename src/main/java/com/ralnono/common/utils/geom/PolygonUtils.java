/*
 * Point-in-polygon test on float points.
 */
package com.ralnono.common.utils.geom;

import android.graphics.PointF;

import java.util.List;

/**
 * Polygon tests.
 */
public final class PolygonUtils {

	private PolygonUtils() {
	}

	/**
	 * Even-odd rule: a ray from the point crosses the polygon's edges an odd number of times when
	 * the point is inside.
	 * @param polygon the vertices, in order; the last one joins the first
	 * @param point the point to test
	 * @return true if the point is inside the polygon
	 */
	public static boolean isPointInPolygon(List<PointF> polygon, PointF point) {
		boolean inside = false;
		int n = polygon.size();
		for (int i = 0, j = n - 1; i < n; j = i++) {
			PointF pi = polygon.get(i);
			PointF pj = polygon.get(j);
			// Only edges that straddle the point's y are counted, which also keeps horizontal
			// edges out of the division, and a crossing counts only when it lies right of the
			// point. For the square (0,0), (10,0), (10,10), (0,10) and the point (5,5), only the
			// edge at x = 10 counts, so the result is true. An empty list gives false.
			if ((pi.y > point.y) != (pj.y > point.y)
					&& point.x < (pj.x - pi.x) * (point.y - pi.y) / (pj.y - pi.y) + pi.x) {
				inside = !inside;
			}
		}
		return inside;
	}
}
