/*
 * Bridges Android radio and motion callbacks to the native positioning library in EmbeddedLocJNI.
 * The constructor probes the device once for Wi-Fi, BLE, GPS and motion sensors. start() combines
 * that probe with the caller's choices, reads the terminal index and initializes the library, and
 * after that each callback forwards samples only while mInitialized is true. A semaphore stops
 * native init and stop from running at the same time, and compass and activation events go back to
 * the IEmbeddedLocListener given at construction.
 */
package com.ralnono.location.embedded;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.SystemClock;

import com.ralnono.common.utils.Log;
import com.ralnono.init.EPackageType;
import com.ralnono.init.InitProvider;
import com.ralnono.location.LocationConstants;
import com.ralnono.location.SessionState;
import com.ralnono.location.scan.BleController;
import com.ralnono.location.scan.BleListener;
import com.ralnono.location.scan.InertialListener;
import com.ralnono.location.scan.OrientationListener;
import com.ralnono.location.scan.SensorListener;
import com.ralnono.location.scan.WifiListener;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Location provider for embedded SDK
 *
 */
public class EmbeddedLocProvider implements BleListener, OrientationListener, SensorListener, InertialListener, WifiListener {

   public static final String LOG_TAG = "RALNONO_LOCATION_SERVICE_EMBEDDED"; //$NON-NLS-1$
   
   /** Flag for Wifi scan */
   public static final int WIFI_SCAN_TYPE = 0;
   /** Flag for Bluetooth(BLE) scan */
   public static final int BLE_SCAN_TYPE = 1;
   /** Flag for GPS values */
   public static final int GPS_TYPE = 2;

   // Data directory overriding the default location package directory
   private String mDataPath = null;
   
   // array containing which sensors are available
   // (0 wifi, 1 ble, 2 gps, 3 accelerometer, 4 gyroscope, 5 orientation, 6 barometer)
   private boolean[] mAvailableSensors;
   
   // callbacks to use
   private IEmbeddedLocListener mListener;
      
   // True if the library is initialized
   private volatile boolean mInitialized;

   // True if orientation and magnetism values are sent to the library
   private boolean mUseMotion;

   // Scan count given to the library
   private int mScanCount;

   // Lock for initialization (in thread)
   private Semaphore lock = new Semaphore(1);

   
   /**
    * Fills mAvailableSensors using the index layout described on that field. Wi-Fi and BLE come
    * from package manager features, GPS from the presence of the GPS location provider, and motion
    * slots from the sensor list.
    */
   public EmbeddedLocProvider(Context context, IEmbeddedLocListener mListener) {
      this.mListener = mListener;
      
      mInitialized = false;
      // Three is the scan count passed to the library on every init, and nothing in this class
      // changes it.
      mScanCount = 3;
      mAvailableSensors = new boolean[7];

      PackageManager pm = context.getPackageManager();
      
      if (pm.hasSystemFeature(PackageManager.FEATURE_WIFI)) {
         mAvailableSensors[0] = true;
      }

      if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
         mAvailableSensors[1] = true;
      }

      LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      List<String> providers = service.getAllProviders();
      for (String provider : providers) {
         if (provider.equals(LocationManager.GPS_PROVIDER)) {
            mAvailableSensors[2] = true;
         }
      }
      
      SensorManager sensorService = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
      List<Sensor> sensors = sensorService.getSensorList(Sensor.TYPE_ALL);
      boolean bMagnetField = false;
      // A magnetic field sensor sets no slot by itself; it is only remembered so that slot 5 can
      // be derived below.
      for (Iterator<Sensor> iterator = sensors.iterator(); iterator.hasNext();) {
         Sensor sensor = iterator.next();
         switch (sensor.getType()) {
         case Sensor.TYPE_MAGNETIC_FIELD:
            bMagnetField = true;
            break;
         case Sensor.TYPE_ACCELEROMETER:
            mAvailableSensors[3] = true;
            break;
         case Sensor.TYPE_GYROSCOPE:
            mAvailableSensors[4] = true;
            break;
         case Sensor.TYPE_PRESSURE:
            mAvailableSensors[6] = true;
            break;
         case Sensor.TYPE_ROTATION_VECTOR:
            mAvailableSensors[5] = true;
            break;
         default:
            break;
         }
      }
      
      // orientation can also be computed from magnetic field and accelerometer
      if (!mAvailableSensors[5]){
         // For example, a device with an accelerometer and a magnetometer but no rotation vector
         // sensor still reports orientation as available.
         mAvailableSensors[5] = bMagnetField && mAvailableSensors[3];
      }
   }

   /**
    * mInitialized is volatile, so this returns the latest value set by start() or stop() on any
    * thread.
    */
   public boolean isStarted() {
      return mInitialized;
   }

   public int[] getLocationTechnoPriorities() {
      // Builds the workspace from the default data directory and the location package name,
      // ignoring any path set with setDataPath. It passes the device's manufacturer, model and API
      // level to the library.
      return EmbeddedLocJNI.getLocationTechnoPriorities(InitProvider.getInstance().getDataDirPath() + "/" + EPackageType.LOCATION.getDirName(), //$NON-NLS-1$
            "Android" , Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT);
   }


   /**
    * Initialize the embedded library
    * 
    * @param useWifi
    * @param useBle
    * @param useGps
    * @param motionType
    * @return true if the library is correctly initialized
    */
   public boolean start(boolean useWifi, boolean useBle, boolean useGps, int motionType) {
      Log.d(LOG_TAG, "Initializing EmbeddedLocProvider with WIFI = " + useWifi + ", BLE = " + useBle + ", GPS = " + useGps + " and MotionType = " + motionType);  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
      
      boolean result = false;
      
      // Cleared first so that sensor callbacks stop forwarding data while the library is being
      // initialized again.
      mInitialized = false;
      SessionState sessionState = SessionState.getInstance();
      // The shared session state is reset before init, and its floor is set again only if init
      // succeeds.
      sessionState.reset();
      
      // Terminal index from phone model
      int iPhoneModel = -1;
      String workspace = ""; //$NON-NLS-1$
      // A path set through setDataPath takes precedence over the default package directory, so it
      // must be set before start() to take effect.
      if (mDataPath!=null){
         workspace = mDataPath;
      } else {
         workspace = InitProvider.getInstance().getDataDirPath() + "/" + EPackageType.LOCATION.getDirName(); //$NON-NLS-1$
      }
      
      // Replaces the -1 default. The parser returns 0 when the terminals file is missing or lists
      // no matching brand and model.
      iPhoneModel = EmbeddedFileParser.readTerminalIndex(workspace + "/" + LocationConstants.TERMINALS_FILE_NAME); //$NON-NLS-1$

      
      // Check sensors that are really used
      boolean[] bSensorAvailability = new boolean[mAvailableSensors.length];
      // Works on a copy so the device probe stays intact. Only the Wi-Fi, BLE and GPS slots are
      // masked by the caller's flags, and the motion slots keep their probed values.
      System.arraycopy(mAvailableSensors, 0, bSensorAvailability, 0, mAvailableSensors.length);

      bSensorAvailability[0] = mAvailableSensors[0] && useWifi;
      bSensorAvailability[1] = mAvailableSensors[1] && useBle;
      bSensorAvailability[2] = mAvailableSensors[2] && useGps;

      // Orientation and magnetism samples are forwarded only for motion types 1 and 2.
      // Accelerometer, gyroscope and barometer data are sent for any type.
      mUseMotion = (motionType == 2) || (motionType == 1);
      
      Log.d(LOG_TAG, "Initializing library phoneModel = "+iPhoneModel+", "+bSensorAvailability.toString());  //$NON-NLS-1$//$NON-NLS-2$
      
      int iFloor = -1;
      try {
         // The acquire is uninterruptible, so a thread interrupt cannot skip the lock, and the
         // finally block releases it even if the native call throws.
         lock.acquireUninterruptibly();
         // Timestamps come from SystemClock.elapsedRealtime(), the milliseconds since boot, as in
         // every other timestamped library call in this class.
         iFloor = EmbeddedLocJNI.init(SystemClock.elapsedRealtime(), // android timestamp
               mListener, // callbacks
               workspace, // path to data files
               LocationConstants.DEBUG_MODE, // debugging mode
               iPhoneModel, // terminal index
               bSensorAvailability,
               mScanCount,
               motionType);
      } finally {
         lock.release();
      }
      
      Log.d(LOG_TAG, "Initialized"); //$NON-NLS-1$
      
      // -1 means the initialization failed, any other value is the floor
      if (iFloor != -1) {
         // For example, init returning 2 records floor 2 in the session state and marks the
         // provider started. A return of -1 leaves mInitialized false, so every callback keeps
         // dropping samples.
         result = true;
         if (result){
            sessionState.setFloor(iFloor);
            mInitialized = true;
         }
      }

      return result;
   }

   public void stop() {
      try {
         // Takes the same lock as start(), so stop waits for an init in progress to finish before
         // stopping the library.
         lock.acquireUninterruptibly();
         EmbeddedLocJNI.stop();
         mInitialized = false;
      } finally {
         lock.release();
      }
   }

   public void destroy () {
      // Runs without the lock. Clearing the listener afterwards turns the callbacks that check
      // mListener into no-ops.
      EmbeddedLocJNI.destroy();
      mListener = null;
   }

   public void changeConfig(boolean useWifi, boolean useGps, int motionType) {
      // Does nothing before a successful start(). The BLE slot keeps its probed value here, and
      // the scan count and terminal index from start() are not passed again.
      if (mInitialized) {
         boolean[] bSensorAvailability = new boolean[mAvailableSensors.length];
         System.arraycopy(mAvailableSensors, 0, bSensorAvailability, 0, mAvailableSensors.length);
         
         bSensorAvailability[0] = mAvailableSensors[0] && useWifi;
         bSensorAvailability[2] = mAvailableSensors[2] && useGps;
         
         EmbeddedLocJNI.changeLocConfig(SystemClock.elapsedRealtime(),
               bSensorAvailability, 
               motionType);
      }
   }
   
   public void setDefaultMap(int iMapId, boolean bDiscoveryModeAuto) {
      EmbeddedLocJNI.setDefaultMap(iMapId, bDiscoveryModeAuto);
   }

   /**
    * Read only by start(), so a new path applies from the next start onward.
    */
   public void setDataPath(String path) {
      mDataPath = path;
   }

   @Override
   public void onOrientationChanged(float azimuth, float[] orientation, int accuracy) {
      // The azimuth reaches the listener even when the library is not started, so compass updates
      // continue without positioning.
      if (mInitialized && mUseMotion) {
         EmbeddedLocJNI.setOrientation(SystemClock.elapsedRealtime(), orientation, accuracy);
      }

      if (mListener != null)
         mListener.onAzimuthChanged(azimuth);
   }

   @Override
   public void onSensorDataChanged(float[] values, int accuracy) {
      // The first three entries of the caller's array are overwritten in place with 1.0 before the
      // call. The sender therefore sees the changed values, and the array must hold at least three
      // entries.
      if (mInitialized && mUseMotion) {
         // remove unused values
         values[0] = 1.0f;
         values[1] = 1.0f;
         values[2] = 1.0f;
         EmbeddedLocJNI.setMagnetism(values, accuracy);
      }
   }

   @Override
   public void onCalibrationLost() {
      if (mListener != null)
         mListener.onCompassAccuracyTooLow();
   }

   @Override
   public void onAccelerationChanged(float[] values, int accuracy) {
      // Accelerometer, gyroscope and pressure samples are forwarded whenever the library is
      // started, whatever the motion type.
      if (mInitialized) {
         EmbeddedLocJNI.setAccelerometer(SystemClock.elapsedRealtime(), values, accuracy);
      }
   }

   @Override
   public void onGyroscopeChanged(float[] values, int accuracy) {
      if (mInitialized) {
         EmbeddedLocJNI.setGyroscope(SystemClock.elapsedRealtime(), values, accuracy);
      }
   }

   @Override
   public void onPressureChanged(float pressure, int accuracy) {
      if (mInitialized) {
         EmbeddedLocJNI.setBarometer(SystemClock.elapsedRealtime(), pressure, accuracy);
      }
   }

   @Override
   public void onGpsLocation(Location loc, Iterable<GpsSatellite> svs) {
      // A null fix is dropped. A null satellite list still sends the fix, with a count of 0 and
      // null arrays.
      if (mInitialized && loc != null) {
         
         int svCount = 0;
         double[] azimuths = null;
         double[] elevations = null;
         int[] cn0s = null;
         int[] usedInFix = null;
         
         if (svs != null) {
            // The satellite collection is walked twice, first to size the arrays and then to fill
            // them. It must give the same satellites in the same order both times.
            for (GpsSatellite sv : svs)
               svCount++;
            
            azimuths = new double[svCount];
            elevations = new double[svCount];
            cn0s = new int[svCount];
            usedInFix = new int[svCount];
            int i = 0;
            
            for (GpsSatellite sv : svs) {
               azimuths[i] = sv.getAzimuth();
               elevations[i] = sv.getElevation();
               // SNR is rounded to an int, e.g. 27.6 becomes 28; usedInFix holds 1 for satellites used
               // in the fix, else 0.
               cn0s[i] = Math.round(sv.getSnr());
               usedInFix[i] = sv.usedInFix() ? 1 : 0;
               i++;
            }
         }
         
         // latitude, longitude, horizontal accuracy, speed, age of the fix
         double[] data = new double[5];
         data[0] = loc.getLatitude();
         data[1] = loc.getLongitude();
         data[2] = loc.getAccuracy();
         data[3] = loc.getSpeed();
         // Age of the fix in milliseconds, measured by wall-clock time. A fix stamped 1500 ms
         // before now gives 1500.0.
         data[4] = (System.currentTimeMillis() - loc.getTime());
         
         EmbeddedLocJNI.setGps(SystemClock.elapsedRealtime(), data, svCount, azimuths, elevations, cn0s, usedInFix);
      }
   }

   @Override
   public void onScanResults(List<ScanResult> results) {

      Log.d(LOG_TAG, " WIFI scan completed"); //$NON-NLS-1$

      if (mInitialized) {
         // results must not be null once the library is started. Each scan entry fills the same
         // index in the four parallel arrays.
         int length = results.size();
         
         String[] bssids = new String[length];
         int[] frequencys = new int[length];
         long[] timeStamps = new long[length];
         int[] rssis = new int[length];
         for (int i = 0; i < length; i++) {
            // Add data into the array
            String sBssid = results.get(i).BSSID.toUpperCase();
            try {
               // Decodes the upper-cased BSSID bytes again as UTF-8. If that throws, the stack
               // trace is printed and this slot stays null.
               bssids[i] = new String(sBssid.getBytes(),"UTF-8");//$NON-NLS-1$
            } catch (UnsupportedEncodingException e) {
               e.printStackTrace();
            }
            frequencys[i] = results.get(i).frequency;
            // Scan timestamps are read only above API 16, and older devices send -1 for each
            // entry.
            timeStamps[i] = (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)?results.get(i).timestamp:-1;
            rssis[i] = results.get(i).level;
            Log.d(LOG_TAG, "Adding RSSI Data : " +bssids[i]); //$NON-NLS-1$
         }
         // Sent as type 0, WIFI_SCAN_TYPE, in one call for each completed scan.
         EmbeddedLocJNI.setRssi(SystemClock.elapsedRealtime(), length, EmbeddedLocProvider.WIFI_SCAN_TYPE, bssids, frequencys, timeStamps, rssis);
      }
   }

   @Override
   public void onWifiStateChanged(boolean isEnabled) {
      // Do nothing
   }

   @Override
   public void onWifiDisabled() {
      // Forwarded even when the library is not started.
      if (mListener != null) mListener.onWifiActivationRequired();
   }

   @Override
   public void onBleScanCompleted(List<BleController.BleScanResult> results) {

      Log.d(LOG_TAG, " Ble scan completed"); //$NON-NLS-1$

      if (mInitialized) {
         // BLE records use the device name as their identifier. A null name becomes the text
         // "null" through string concatenation, and frequency is -1 for every entry because no
         // frequency is given.
         int length = results.size();
         
         String[] names = new String[length];
         int[] frequencys = new int[length];
         long[] timeStamps = new long[length];
         int[] rssis = new int[length];
         for (int i = 0; i < length; i++) {
            // Add data into the arrays
            names[i] = results.get(i).name+""; //$NON-NLS-1$
            frequencys[i] = -1;
            timeStamps[i] = results.get(i).timestamp;
            rssis[i] = results.get(i).rssi;
         }
         // Sent with type 1, BLE_SCAN_TYPE, so these records are told apart from Wi-Fi scans that
         // use the same setRssi call.
         EmbeddedLocJNI.setRssi(SystemClock.elapsedRealtime(), length, EmbeddedLocProvider.BLE_SCAN_TYPE, names, frequencys, timeStamps, rssis);
      }
   }

   @Override
   public void onBleStateChanged(boolean isEnabled) {
      // Do nothing
   }

   @Override
   public void onBleActivationRequired() {
      if (mListener != null) mListener.onBleActivationRequired();
   }
}
