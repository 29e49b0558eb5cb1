/*
 * The possible states of a geofencing zone; the enum is visible only within its package.
 */
package com.ralnono.geofence;

/**
 * States of a zone in {@link GeofenceProvider}.
 */
enum ZoneState {
	UNDEFINED,
	ENTERING,
	ENTERED,
	STAY,
	LEAVING,
	LEFT
}
