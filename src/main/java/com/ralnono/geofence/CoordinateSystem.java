/*
 * Maps integer codes to coordinate systems; fromValue falls back to XY for any unknown code.
 */
package com.ralnono.geofence;

enum CoordinateSystem {
	XY(0),
	WGS84(1);
	
	private int value;
	
	private CoordinateSystem(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
	public static CoordinateSystem fromValue(int value) {
		switch (value) {
		case 0: return XY;
		case 1: return WGS84;
		}
		
		return XY;
	}
}
