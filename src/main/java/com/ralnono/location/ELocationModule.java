/*
 * Three constants with no fields or behaviour of their own.
 */
package com.ralnono.location;

/**
 * The location modules given by {@link LocationProvider#getModule(ELocationModule)}.
 */
public enum ELocationModule {
	GEOFENCING,
	ITINERARY,
	MEETME
}
