package com.ralnono.location.embedded;

/**
 * Interface for callbacks from embedded SDK (values and locations)
 *
 */
public interface IEmbeddedLocListener {

   /**
    * Called when location value changes
    * @param location
    */
   public void onLocationReceived(EmbeddedLocation location);
   
   /**
    * Called when location is lost
    * @param location
    */
   public void onLocationLost(EmbeddedLocation location);
   
   /**
    * Called when GPS status changed
    * @param activated
    */
   public void onGpsStatusChange(boolean activated);
   
   /**
    * Called when compass change
    * @param angle
    */
   public void onAzimuthChanged(float angle);
   
   /**
    * Called when compass accuracy is too low
    */
   public void onCompassAccuracyTooLow();
   
   /**
    * Called when one WiFi AP is missing
    * @param location
    * @param BSSID
    * @param type
    * @param level
    */
   public void onAPMissing(EmbeddedLocation location, String BSSID, String type, int level);
   
   /**
    * Called to tell whether the user is on site
    * @param detected
    */
   public void isUserOnSite(boolean detected);

   /**
    * Called when Bluetooth(BLE) is needed but not activated for now
    */
   public abstract void onBleActivationRequired();

   /**
    * Called when Wifi is needed but not activated for now
    */
   public abstract void onWifiActivationRequired();
}
