/*
 * Holds one user location, a Position (map id plus x and y) with an accuracy and an
 * EInsLocationSource. Every constructor ends in the five-argument one, and the shorter forms
 * default accuracy to 0 and source to UNKNOWN. Equality and hashing look only at map id and
 * coordinates. The setters change the held Position in place, so other code that keeps this object
 * sees the new values.
 */
package com.ralnono.location;

import com.ralnono.common.utils.geom.PointD;
import com.ralnono.common.utils.geom.Position;

/**
 * Location (map, x and y)
 * Include accuracy
 */
public class InsLocation {
	/**
	 * Value for unknown map
	 */
	public static final int UNKNOWN_MAP = -1;
	
	/**
	 * User position
	 */
	private Position mPosition;
	/**
	 * User location accuracy
	 */
	private float mAccuracy;
	/**
	 * User location source
	 */
	private EInsLocationSource mSource;
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
	    	return true;
		if (o instanceof InsLocation) {
			InsLocation loc = (InsLocation)o;
			// Accuracy and source are ignored here, so two fixes at the same point on the same map
			// are equal even if one is GPS with accuracy 5 and the other is BLE with accuracy 20.
			return loc.getMapID() == mPosition.getMapID() && loc.getCoord().equals(mPosition.getCoord());
		}
		else {
			return false;
		}
	}
	
	/**
	 * Equal locations have equal hash codes: the map id and coordinates.
	 */
	@Override
	public int hashCode() {
		// For example, map 2 with a coordinate hash of h gives 62 + h.
		return 31 * mPosition.getMapID() + mPosition.getCoord().hashCode();
	}
	
	/*
	 * CONSTRUCTOR
	 */
	public InsLocation(int mapId, double x, double y, float accuracy, EInsLocationSource source) {
		mPosition = new Position(mapId, x, y);
		mAccuracy = accuracy;
		mSource = source;

	}
	public InsLocation(int mapId, PointD coord, float accuracy, EInsLocationSource source) {
		this(mapId, coord.x, coord.y, accuracy, source);
	}
	public InsLocation(int mapId, double x, double y, float accuracy) {
		this(mapId, x, y, accuracy, EInsLocationSource.UNKNOWN);
	}
	/**
	 * With no accuracy or source given, accuracy is 0 and the source is UNKNOWN.
	 */
	public InsLocation(int mapId, double x, double y) {
		this(mapId, x, y, 0, EInsLocationSource.UNKNOWN);
	}
	public InsLocation(int mapId, PointD coord) {
		this(mapId, coord.x, coord.y);
	}
	public InsLocation(int mapId, PointD coord, float accuracy) {
		this(mapId, coord.x, coord.y, accuracy, EInsLocationSource.UNKNOWN);
	}
	public InsLocation(InsLocation copy) {
		// Reads each value through the getters of the location being copied, including its source.
		this(copy.getMapID(), copy.getCoord().x, copy.getCoord().y, copy.getAccuracy(), copy.getSource());
	}
	
    
    public Position getPosition() {
    	return new Position(mPosition);
    }
    
    public int getMapID() {
    	return mPosition.getMapID();
    }
    
    public PointD getCoord() {
		return mPosition.getCoord();
	}

    public double getX() {
        return mPosition.getX();
    }
    
    public double getY() {
        return mPosition.getY();
    }
    
    public float getAccuracy() {
    	return mAccuracy;
    }
    
    /**
     * Get source of the location.
     * @return Source of this location (see {@link EInsLocationSource})
     */
    public EInsLocationSource getSource() {
    	return mSource;
    }
    
    /**
     * Set location by values from other
     * @param loc Location to copy
     */
    public void setLocation(InsLocation loc) {
    	// Copies map, coordinates and accuracy, but this location keeps its own source.
    	mPosition.setMap(loc.getMapID());
    	mPosition.setCoord(loc.getCoord());
    	mAccuracy = loc.getAccuracy();
    }
    
    public void setMap(int mapId) {
        mPosition.setMap(mapId);
    }

    public void setCoord(PointD coord) {
        mPosition.setCoord(coord);
    }

    public void setX(double x) {
        mPosition.setX(x);
    }

    public void setY(double y) {
        mPosition.setY(y);
    }
    
    public void setAccuracy(float accuracy) {
    	mAccuracy = accuracy;
    }
}
