/*
 * Callbacks invoked on new background threads by the geofence provider.
 */
package com.ralnono.geofence;

import java.util.List;

public interface IGeofenceListener {
	void onGeofenceUpdate(List<GeofenceZone> entered, List<GeofenceZone> stayed, List<GeofenceZone> left);
	void onGeofenceDataCleared();
}
