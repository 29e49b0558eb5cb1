package com.ralnono.location;

import com.ralnono.common.RalnonoError;

/**
 * Receives location system events. Azimuths are in degrees. A failed init passes success false
 * with an RalnonoError; otherwise error is null.
 */
public interface ILocationListener {
	/**
	 * This callback is called when the system is initialized
	 * @param success True if the system initialization passed
	 * @param error An RalnonoError object in case the initialization failed or null if not
	 */
	public void onLocationInitDone(boolean success, RalnonoError error);
	
	/**
	 * Callback called when new location is received
     * @param location New location
     */
    public void onLocationReceived(InsLocation location);

    /**
     * Callback called when an azimuth has been computed
     * @param azimuth Azimuth in degree
     */
    public void onAzimuthReceived(float azimuth);

    /**
     * Callback called when compass accuracy is too low
     */
    public void onCompassAccuracyTooLow();
    
    /**
     * Callback called when user should enable gps
     */
    public void onNeedToActivateGPS();
    
    /**
     * Callback called when location is lost
     * @param lastKnownLocation Last known location
     */
   public void onLocationLost(InsLocation lastKnownLocation);
   
    /**
     * Indicates that no registered beacon has been detected.
     */
    public void noRegisteredBeaconDetected();
    
    /**
     * This callback is called when WiFi activation is required to proceed.
     */
    public void onWifiActivationRequired();
    
    /**
     * This callback is called when Bluetooth activation is required to proceed.
     */
    public void onBleActivationRequired();
}
