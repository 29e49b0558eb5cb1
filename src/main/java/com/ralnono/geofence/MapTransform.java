/*
 * Converts, per map, between map coordinates and the coordinate space zones are defined in. For
 * XY, fromMapPoint multiplies by the scale and toMapPoint divides, so with scale 0.5 the point
 * (10, 4) becomes (5, 2) and back. WGS84 delegates to inherited conversions, and in debug mode
 * points pass through unchanged.
 */
package com.ralnono.geofence;

import com.ralnono.common.utils.geom.GeoMatrix;
import com.ralnono.common.utils.geom.PointD;
import com.ralnono.location.LocationConstants;

class MapTransform extends GeoMatrix {
    private int mapId;
    private double scale;

    public MapTransform(int mapID, double a, double b, double c, double d,
			double tx, double ty, double scale) {
		// The six affine coefficients go to the inherited matrix.
		super(a, b, c, d, tx, ty);
		this.mapId = mapID;
		this.scale = scale;
	}

	public int getMapId () {
    	return mapId;
    }
    
    protected PointD scaleDown(double x, double y) {
    	return new PointD(x / scale, y / scale);
    }
    
    protected PointD scaleUp(double x, double y) {
    	return new PointD(x * scale, y * scale);
    }
    
    public PointD toMapPoint (CoordinateSystem coordinateSystem, double x, double y) {
		if (LocationConstants.DEBUG_MODE) {
			return new PointD(x, y);
		}
		
		switch (coordinateSystem) {
		case XY:
			return scaleDown(x, y);
		case WGS84:
			return toLatLong(x, y);

		default:
			return scaleDown(x, y);
		}
	}
	
	public PointD fromMapPoint (CoordinateSystem coordinateSystem, double x, double y) {
		if (LocationConstants.DEBUG_MODE) {
			return new PointD(x, y);
		}
		
		switch (coordinateSystem) {
		case XY:
			return scaleUp(x, y);
		case WGS84:
			return toMetersFromLatLong(x, y);

		default:
			return scaleUp(x, y);
		}
	}
}
