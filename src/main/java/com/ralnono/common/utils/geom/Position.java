/*
 * Mutable map position made of a map id and a PointD. The copy constructor and setPosition make a
 * new point, while setCoord and getCoord share the caller's point, so a change made on either side
 * shows in both. No equals is defined, so positions compare by identity.
 */
package com.ralnono.common.utils.geom;

/**
 * A point on a map: the map (level) id and the coordinates on it.
 */
public class Position {

	private int mapId;
	/** Held as is: getCoord gives this very point, so a caller may move it in place */
	private PointD coord;

	public Position(int mapId, double x, double y) {
		this.mapId = mapId;
		this.coord = new PointD(x, y);
	}

	/**
	 * Position given as x, y and z, z being the map id.
	 */
	public Position(double x, double y, int z) {
		// The argument order differs from the other constructor: Position(2.0, 3.0, 1) is map 1 at
		// (2, 3).
		this(z, x, y);
	}

	public Position(Position other) {
		this(other.getMapID(), other.getX(), other.getY());
	}

	public int getMapID() {
		return mapId;
	}

	public PointD getCoord() {
		return coord;
	}

	public double getX() {
		return coord.x;
	}

	public double getY() {
		return coord.y;
	}

	public void setMap(int mapId) {
		this.mapId = mapId;
	}

	public void setCoord(PointD coord) {
		this.coord = coord;
	}

	public void setX(double x) {
		coord.x = x;
	}

	public void setY(double y) {
		coord.y = y;
	}

	/** Copies the map id and coordinates of the given position */
	public void setPosition(Position other) {
		this.mapId = other.getMapID();
		this.coord = new PointD(other.getX(), other.getY());
	}

	@Override
	public String toString() {
		return "Position[map " + mapId + " " + coord + "]";
	}
}
