package com.ralnono.location.scan;

import android.location.GpsSatellite;
import android.location.Location;

/**
 * Listener for {@link GpsController}
 */
public interface SensorListener {

    /**
     * A GPS fix was received
     * @param location The fix
     * @param satellites The satellites seen since the last fix, or null
     */
    void onGpsLocation(Location location, Iterable<GpsSatellite> satellites);
}
