/*
 * Immutable key of one map tile, given by map, column, row and zoom level; it defines no equals or
 * hashCode, so two indexes are equal only when they are the same object.
 */
package com.ralnono.common;

/**
 * Index of a map tile: map id, column, row and zoom level.
 */
public class TileIndex {

	private final int mapId;
	private final int x;
	private final int y;
	private final int z;

	public TileIndex(int mapId, int x, int y, int z) {
		this.mapId = mapId;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int getMapId() {
		return mapId;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}
}
