package com.ralnono.location;

/**
 * Location source
 */
public enum EInsLocationSource {
	/** Unknown */
	UNKNOWN,
	/** GPS */
	GPS,
	/** WIFI */
	WIFI,
	/** BLE */
	BLE,
	/** Motion */
	MOTION;
	
	/**
	 * Convert numeric value to enum value 
	 * @param value numeric value
	 * @return EInsLocationSource enum value (UNKNOWN if not recognized)
	 */
	public static EInsLocationSource getFromValue(int value) {
		// Codes 1 to 4 follow the declaration order. Zero, negative numbers and anything above 4
		// all fall back to UNKNOWN.
		switch (value) {
		case 1:
			return GPS;
		case 2:
			return WIFI;
		case 3:
			return BLE;
		case 4:
			return MOTION;
		default:
			return UNKNOWN;
		}
	}
}
