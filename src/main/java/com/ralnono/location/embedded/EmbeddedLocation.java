/*
 * Holds one position result: a map ID, x and y coordinates, an accuracy, a source type from the
 * constants below, and a flag for whether GPS should be activated. It is a mutable value object,
 * and setValues replaces all fields at once so one instance can be reused.
 */
package com.ralnono.location.embedded;

/**
 * Location information from embedded SDK
 * 
 * 
 */
public class EmbeddedLocation {

   /**
    * Source type codes stored in type. The constructors and setters do not check that a value is
    * one of them.
    */
   public static final int UNKNOWN = 0;
   public static final int GPS = 1;
   public static final int WIFI = 2;
   public static final int BLE = 3;
   public static final int MOTION = 4;
   
   private int mapId;
   private double x;
   private double y;
   private float accuracy;
   private int type;
   private boolean gpsActivated;
   
   /** constructor */
   public EmbeddedLocation() {
      // These defaults mark an unset location: map -1, coordinates -1.0, accuracy 0 and type
      // UNKNOWN, with GPS activation on.
      this.mapId = -1;
      this.x = -1.0;
      this.y = -1.0;
      this.accuracy = 0;
      this.type = UNKNOWN;
      setActivateGPS(true);
   }
   
   /**
    * Constructor
    * @param mapId
    * @param x
    * @param y
    * @param accuracy
    * @param type
    * @param activateGPS
    */
   public EmbeddedLocation(int mapId, double x, double y, float accuracy, int type, boolean activateGPS){
      this.mapId = mapId;
      this.x = x;
      this.y = y;
      this.accuracy = accuracy;
      this.type = type;
      setActivateGPS(activateGPS);
   }
   
   /**
    * Set all values
    * @param mapId
    * @param x
    * @param y
    * @param accuracy
    * @param type
    * @param activateGPS
    */
   public void setValues(int mapId, double x, double y, float accuracy, int type, boolean activateGPS) {
      this.mapId = mapId;
      this.x = x;
      this.y = y;
      this.accuracy = accuracy;
      this.type = type;
      setActivateGPS(activateGPS);
   }
   
   public int getMapID() {
      return mapId;
   }

   public void setMapID(int mapID) {
      this.mapId = mapID;
   }

   public double getX() {
      return x;
   }

   public void setX(double x) {
      this.x = x;
   }

   public double getY() {
      return y;
   }

   public void setY(double y) {
      this.y = y;
   }

   public float getAccuracy() {
      return accuracy;
   }

   public void setAccuracy(float accuracy) {
      this.accuracy = accuracy;
   }

   public int getType() {
      return type;
   }

   public void setType(int type) {
      this.type = type;
   }

   /**
    * Returns the flag set by a constructor, setValues or setActivateGPS. The no-argument
    * constructor sets it to true.
    */
   public boolean activateGPS() {
      return gpsActivated;
   }

   public void setActivateGPS(boolean activateGPS) {
      this.gpsActivated = activateGPS;
   }

}
