/*
 * Runs indoor location as an Android service: it holds a partial wake lock, owns the radio and
 * sensor controllers and the embedded location engine, and drives them from a background thread.
 * onStartCommand reads the intent extras, settles on Wi-Fi or BLE and sets the shared running
 * flag; the thread then waits about a second for a LocationProvider set through the binder, and
 * after that repeatedly initializes the engine and requests scans at a paced interval. Engine
 * callbacks arrive through IEmbeddedLocListener, are turned into InsLocation objects and passed to
 * the provider, and received locations also go to analytics and to a remote push request. When
 * running is cleared, the thread stops every scanner and the engine and resets SessionState, so
 * the next start initializes from scratch.
 */
package com.ralnono.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Process;
import android.os.SystemClock;
import android.util.Pair;

import com.ralnono.analytics.AnalyticsManager;
import com.ralnono.analytics.entities.AnalyticsGenericEvent;
import com.ralnono.analytics.entities.AnalyticsLocationEvent;
import com.ralnono.common.RalnonoError;
import com.ralnono.common.net.http.HttpRequestExecutor;
import com.ralnono.common.utils.Log;
import com.ralnono.common.utils.geom.PointD;
import com.ralnono.common.utils.geom.Position;
import com.ralnono.init.InitProvider;
import com.ralnono.location.embedded.EmbeddedLocProvider;
import com.ralnono.location.embedded.EmbeddedLocation;
import com.ralnono.location.embedded.IEmbeddedLocListener;
import com.ralnono.location.lbs.LbsModulesResponse;
import com.ralnono.location.lbs.PushLocRequestBuilder;
import com.ralnono.location.lbs.PushLocResponseParser;
import com.ralnono.location.scan.BleController;
import com.ralnono.location.scan.GpsController;
import com.ralnono.location.scan.InertialController;
import com.ralnono.location.scan.OrientationController;
import com.ralnono.location.scan.WifiController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>Class that describes the service of location. One can start the service, gives parameters to it, ask to search for a new
 * location or stop the service.</p>
 * 
 */
public final class LocationService extends Service
								   implements IEmbeddedLocListener
{
	public static final String LOG_TAG = "RALNONO_API_LOCATION_SERVICE";
	
	/**
	 * <p><code>Integer</code> used to store the location behavior in the {@link android.os.Bundle} of the {@link LocationService}</p>
	 */
	public static final String	LOCATION_BEHAVIOR_EXTRA				= "LOCATION_BEHAVIOR"; 
	/**
	 * <p><code>Integer</code> used to store the default floor in the {@link android.os.Bundle} of the {@link LocationService}</p>
	 */
	public static final String	DEFAULT_MAP_EXTRA					= "DEFAULT_MAP";
	/**
	 * <p><code>Boolean</code> used to force the default floor this the engine won't try to change floor automatically in the {@link android.os.Bundle} of the {@link LocationService}</p>
	 */
	public static final String	FORCE_DEFAULT_MAP_EXTRA				= "FORCE_DEFAULT_MAP";
	/**
	 * <p>Key used to specify the interval of location when the application is on foreground in the {@link android.os.Bundle} of the {@link LocationService}</p>
	 */
	public static final String	DELAY_FORGND_EXTRA					= "DELAY_FORGND"; 
	/**
	 * <p>Key used to specify the interval of location when the application is on background in the {@link android.os.Bundle} of the {@link LocationService}</p>
	 */
	public static final String	DELAY_BACKGND_EXTRA					= "DELAY_BACKGND";
	/**
	 * <p>Key used to specify the duration of scans when the application is on background in the {@link android.os.Bundle} of the {@link LocationService}</p>
	 */
	public static final String	DURATION_BACKGND_EXTRA				= "DURATION_BACKGND";
	
	/**
	 * <p><code>String</code> used to specify the path of files for Embedded map in the {@link android.os.Bundle} of the {@link LocationService}</p>
	 */
	public static final String 	GENERATED_LOC_EXTRA 				= "GENERATED_LOC";
	
	/**
	 * Target length of one foreground pass; scan time is subtracted, so a pass that took 120 ms
	 * sleeps for the remaining 380 ms.
	 */
	private static final long LOOP_DELAY_MS = 500;					// 500ms
	/**
	 * Fast passes allowed before background pacing may take over; the test is loopCount > 10, so
	 * passes with loopCount 0 to 10 (eleven of them) run at the fast pace unless motion is active.
	 */
	private static final int  MAX_LOOP_COUNT = 10;
	
	/**
	 * With a 100 ms poll interval, waitForProvider checks about ten times before giving up on a
	 * missing provider.
	 */
	private static final long THREAD_STARTUP_TIMEOUT_MS = 1000;
	private static final long THREAD_STARTUP_INTERVAL_MS = 100;
	
	/**
	 * Bit set of LocationProvider techniques, rewritten by applyFlags and read by the loop thread,
	 * the callbacks and the analytics events.
	 */
	private int flags = 0;
	
	/**
	 * -1 when the intent has no default map; passed to the engine only after it starts
	 * successfully.
	 */
	private int defaultMap					= -1;
	private boolean forceDefaultMap 		= false;
	/**
	 * Zero keeps the fixed foreground pace; any other value is the length in ms of each pass once
	 * background pacing applies.
	 */
	private long backgroundDuration 		= 0;
	/**
	 * When null, the engine's data path is left as it is.
	 */
	private String generatedLoc 			= null;
	
	private WakeLock wakeLock				= null;

	private final LocationBinder binder = new LocationBinder();
	
	/**
	 * Volatile because binder callers write it while the loop thread and the per-location worker
	 * threads read it; if it stays null, waitForProvider ends the session.
	 */
	private volatile LocationProvider locationProvider = null;

	private EmbeddedLocProvider 	embeddedEngine 		= null;
	
	private OrientationController	compassScanner		= null;
	private GpsController			gpsScanner			= null;
	private WifiController			wifiController		= null;
	private InertialController		motionController	= null;
	private BleController			bleController  		= null;
	
	/**
	 * Last compass reading, copied into analytics location events built on worker threads.
	 */
	private float					azimuth				= 0;
	
	@Override
	public void onCreate()
	{		
		Log.d(LOG_TAG,"onCreate()");

		// Held from creation until onDestroy so the CPU keeps running the loop thread while the
		// screen is off.
		this.wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Ralnono loc service");
		this.wakeLock.acquire();
		
		// The service is given both as context and as the listener that receives the engine's
		// callbacks.
		this.embeddedEngine		= new EmbeddedLocProvider(this, this);
		this.gpsScanner			= new GpsController();
		this.wifiController		= new WifiController();
		this.motionController 	= new InertialController();
		this.compassScanner 	= new OrientationController();
		this.bleController  	= new BleController();
		
		// The thread starts at once but only polls every 100 ms until startLocating sets running.
		this.locationThread = new LocationThread("LocServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
		this.locationThread.start();
	}

	
	@Override
	public void onDestroy()
	{
        Log.d(LOG_TAG,"onDestroy()");
        
        // The session ends first, so that its loop stops its scanners and the engine; quitting then
        // stops the thread's outer loop after its current pass.
        stopLocating();
        this.locationThread.quit();
		this.wakeLock.release();
	}
	
	
	/**
	 * <p>Called when the service is started in order to set its parameters</p>
	 * @param intent The intent that starts the service, holding the location behavior, the default map and the
	 *               path of the generated location files
	 * @param aFlags Additional data about the service's start
	 * @param startId An unique ID
	 * @return {@link #START_STICKY} when started, {@link #START_REDELIVER_INTENT} when the intent is missing
	 * 
	 */
	@Override
	public int onStartCommand(Intent intent, int aFlags, int startId)
	{
		Log.d(LOG_TAG,"onStartCommand(Intent intent, int aFlags, int startId)");
		
		if(intent != null)
		{
			readIntentExtras(intent);

			startLocating();
			
			return START_STICKY;
		}
		else
		{
			Log.d(LOG_TAG,"Error when starting LocationService");
			// A null intent reaches a sticky service when the system restarts it; no session is
			// started in that case.
			return START_REDELIVER_INTENT;
		}
	}
	
	
	private void readIntentExtras(Intent intent)
	{
		// Missing extras fall back to flags 0 (neither Wi-Fi nor BLE, so the engine priorities
		// decide), map -1, no forcing, foreground pacing and no data path.
		this.flags					= intent.getIntExtra(LOCATION_BEHAVIOR_EXTRA, 0); 
		defaultMap					= intent.getIntExtra(DEFAULT_MAP_EXTRA, -1);
		forceDefaultMap				= intent.getBooleanExtra(FORCE_DEFAULT_MAP_EXTRA, false);
		backgroundDuration			= intent.getLongExtra(DURATION_BACKGND_EXTRA, 0);
		
		generatedLoc				= intent.getStringExtra(GENERATED_LOC_EXTRA);
	}
	
	
	/**
	 * <p>Allows to communicate with the {@link LocationService} by using the return <code>IBinder</code> of this method</p>
	 */
	@Override
	public IBinder onBind(Intent aIntent)
	{
		Log.d(LOG_TAG,"onBind(Intent intent)");
		
		return this.binder;
	}
	
	
	public void setLocationProvider(final LocationProvider provider)
	{
		// Clearing the session before dropping the provider makes the loop exit instead of running
		// with nobody to notify; a non-null provider does not start anything by itself.
		if(provider == null)
		{
			stopLocating();
		}
		locationProvider = provider;
	}
	
	
	private void startLocating()
	{
		Log.d(LOG_TAG,"Starting Location service");
		
		// Flags are settled before running flips, so the loop thread's first pass already sees the
		// final set.
		applyFlags(this.flags);
		
		running = true;
	}
	
	
	private void stopLocating()
	{
		Log.d(LOG_TAG,"Stopping Location service");
		
		// Only the flag is cleared; the loop thread notices it on its next check and stops the
		// scanners and the engine itself, so this returns before they are stopped.
		running = false;
	}
	
	
	private void applyFlags(int aFlags)
	{
		logFlags(aFlags, "The asked flags are: ");
		if(isFlagsUsable(aFlags))
		{
			this.flags	= aFlags;
		}
		else
		{
			// Index 0 is the Wi-Fi priority and index 1 the BLE priority; -1 means that technique
			// is not ranked.
			int[] priorities = embeddedEngine.getLocationTechnoPriorities();
			this.flags = resolveFlags(aFlags, priorities[0], priorities[1]);
			
		}
		logFlags(this.flags, "The location flags are: ");
	}
	
	
	/**
	 * When both are ranked, BLE is chosen only if the Wi-Fi value is smaller and BLE is available,
	 * so (1, 2) with BLE present gives BLE flags, while (2, 1) or (1, 1) give Wi-Fi. With one
	 * ranked, that one is used, BLE only if available; with neither, or only BLE ranked but
	 * absent, the flags come back unchanged.
	 */
	private int resolveFlags(int aFlags, int wifiPriority, int blePriority)
	{
		int result = aFlags;
		if(wifiPriority != -1 && blePriority != -1)
		{
			if(wifiPriority < blePriority)
			{
				if(bleController.isBleAvailable(this))
				{
					result = useBleFlags(aFlags);
				}
				else
				{
					result = useWifiFlags(aFlags);
				}
			}
			else
			{
				result = useWifiFlags(aFlags);
			}
		}
		else
		{
			if(wifiPriority != -1)
			{
				result = useWifiFlags(aFlags);
			}
			
			if(blePriority != -1 && bleController.isBleAvailable(this))
			{
				result = useBleFlags(aFlags);
			}
		}
		
		return result;
		
	}
	
	
	// Usable when wifi (2) or beacons (32) are requested
	private boolean isFlagsUsable(int aFlags)
	{
		boolean res = true;
		boolean useBle = isFlagSet(aFlags, LocationProvider.BLE);
		boolean useWifi = isFlagSet(aFlags, LocationProvider.WIFI);
		
		if(!useBle && !useWifi)
		{
			res = false;
		}
		
		return res;
	}
	

	/**
	 * Sets the Wi-Fi bit and clears the BLE bit while keeping every other bit, so the two radios
	 * are never both selected after resolution; useBleFlags does the reverse.
	 */
	private int useWifiFlags(int aFlags)
	{
		int res = aFlags;
		
		res |= LocationProvider.WIFI;
		res &= ~LocationProvider.BLE;
		
		return res;
	}
	

	private int useBleFlags(int aFlags)
	{
		int res = aFlags;
		
		res &= ~LocationProvider.WIFI;
		res |= LocationProvider.BLE;
	
		return res;
	}
	
	
	/**
	 * Called by the loop thread on each pass while SessionState has no floor, so it repeats until
	 * a floor is stored there, not just until the engine starts. Each call restarts the scanners,
	 * tells the engine which sources really started, and reports the outcome to the provider if
	 * one is set.
	 */
	private void initEmbeddedLocation()
	{
		SessionState sessionState = SessionState.getInstance();
		
		if(!sessionState.isInitialized())
		{		
			Log.d(LOG_TAG,"Initializing EmbeddedLocation");
			
			restartScanners();
			
			// 0: no motion, 1: without gyroscope, 2: with gyroscope
			int motionType = 0;
			// The motion code reflects whether the controller actually started, not which flag was
			// asked for.
			if(motionController.isStarted())
			{
				motionType = 1;
				if(motionController.isGyroscopeEnabled())
				{
					motionType = 2;
				}
			}
			
			if(generatedLoc != null)
			{
				this.embeddedEngine.setDataPath(generatedLoc);
			}
			
			// The engine receives the started state of each source, so a GPS start that failed is
			// reported as false.
			if(this.embeddedEngine.start(wifiController.isStarted(), bleController.isStarted(), gpsScanner.isStarted(), motionType))
			{
				this.embeddedEngine.setDefaultMap(defaultMap, forceDefaultMap);
			
				if(locationProvider != null)
				{
					Log.d(LOG_TAG,"Location init success");
					locationProvider.dispatchInitDone(true, null);
				}
				else
				{
					Log.d(LOG_TAG,"Location init success with null provider");
				}
			}
			else
			{
				Log.d(LOG_TAG,"Location init failed");
				if(locationProvider != null)
				{
					locationProvider.dispatchInitDone(false, new RalnonoError("EMBINIERR", R.string.ralnono_location_init_failed));
				}
			}
		}
	}
	
	
	/**
	 * True if any bit of aFlag is set in the current flags, so a multi-bit mask matches on any one
	 * of its bits.
	 */
	public boolean hasFlag(int aFlag)
	{
		if((this.flags & aFlag) != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	public boolean isFlagSet(int aFlags, int aFlag)
	{
		if((aFlags & aFlag) != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	/**
	 * Changes the techniques during a session: the flags are resolved again, the scanners
	 * restarted at once, the motion controller switched between gyroscope mode 2 and accelerometer
	 * mode 1, and the engine reconfigured with what actually runs.
	 */
	public void setFlags(int aFlags)
	{		
		this.flags = aFlags;
		
		applyFlags(this.flags);
		restartScanners();
		
		if(this.motionController != null)
		{
			if(hasFlag(LocationProvider.MEMS))			// gyroscope
			{
				if(this.motionController.isStarted())
				{
					this.motionController.setGyroscopeMode(2);
				}
				else
				{
					this.motionController.start(this, embeddedEngine, true);
				}
			}
			else if(hasFlag(LocationProvider.MOTION_FILTERING))		// accelerometer
			{
				if(this.motionController.isStarted())
				{
					this.motionController.setGyroscopeMode(1);
				}
				else
				{
					this.motionController.start(this, embeddedEngine, false);
				}
			}
		}
		
		// Same 0, 1 or 2 motion code as in initEmbeddedLocation, but counted only when a motion
		// flag is set.
		int motionType = 0;
		if(hasFlag(LocationProvider.MEMS) || hasFlag(LocationProvider.MOTION_FILTERING))
		{
			if(this.motionController.isStarted())
			{
				motionType = 1;
				if(this.motionController.isGyroscopeEnabled())
				{
					motionType = 2;
				}
			}
		}
		Log.d(LOG_TAG, "Change location flags with global value: " + aFlags + " motionType = " + motionType);
		
		if(this.embeddedEngine != null)
		{
			this.embeddedEngine.changeConfig(this.wifiController.isStarted(), this.gpsScanner.isStarted(), motionType);
		}
	}
	
	
	public int getFlags()
	{
		return this.flags;
	}
	
	
	@Override
	public void onLocationReceived(final EmbeddedLocation embeddedLocation)
	{
		// The work runs on a new thread for each location, so the engine's callback returns at
		// once while analytics and the HTTP push may take time.
		Thread potentiallySlowCode = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if(embeddedLocation != null)
				{
					InsLocation location = new InsLocation(embeddedLocation.getMapID(), new PointD(embeddedLocation.getX(), embeddedLocation.getY()), embeddedLocation.getAccuracy(), EInsLocationSource.getFromValue(embeddedLocation.getType()));
					List<InsLocation> locations = new ArrayList<InsLocation>(1);
					locations.add(location);
					
					if(locationProvider != null)
					{
						if(AnalyticsManager.getInstance().isStarted())
						{
							AnalyticsLocationEvent locEvent = new AnalyticsLocationEvent();
							locEvent.setAccuracy(embeddedLocation.getAccuracy());
							locEvent.setAzimuth(azimuth);
							locEvent.setFlags(flags);
							Position pos = new Position(embeddedLocation.getMapID(), embeddedLocation.getX(), embeddedLocation.getY());
							locEvent.setPosition(pos);
							AnalyticsManager.getInstance().addLocationEvent(locEvent);
						}

						if(locationProvider != null)		// Might have been cleared meanwhile
						{
							locationProvider.dispatchLocations(locations);
						}
						
						// compareAndSet lets only one push be in flight; locations that arrive
						// meanwhile are still dispatched to the provider but not pushed.
						if(requestingRemote.compareAndSet(false, true))
						{
							Pair<RalnonoError, LbsModulesResponse> result = pushLocation(location);
							// The LBS response is forwarded only when the push ended with the
							// XMLLNO code, the code pushLocation starts with and under which it
							// reads the parsed response.
							if("XMLLNO".equals(result.first.getCode()) && locationProvider != null)
							{
								locationProvider.dispatchLbsResponse(result.second);
							}
							requestingRemote.set(false);
						}
					}
				}
			}
		});
		
		potentiallySlowCode.start();
		
	}
	
	
	/**
	 * Shared by all worker threads created in onLocationReceived.
	 */
	private final AtomicBoolean requestingRemote = new AtomicBoolean(false);
	
	/**
	 * Returns the final error code with the parsed response, which stays null unless the request
	 * ended with XMLLNO.
	 */
	private Pair<RalnonoError, LbsModulesResponse> pushLocation(InsLocation location)
	{
		RalnonoError error = new RalnonoError("XMLLNO", "");
		
		InitProvider initProvider = InitProvider.getInstance();

		LbsModulesResponse resp = null;
		if (initProvider.isInitialized())
		{
			String siteId = String.valueOf(initProvider.getSiteId());
			String appVersion = String.valueOf(initProvider.getAppVersion());
			String language = String.valueOf(initProvider.getLang());
			// Only the path has its placeholders replaced, because the method calls bind
			// before the +. For example, site 12, version 3 and "en" give lbsUrl +
			// "/rest/api/12/3/loc/push/en".
			String url = String.valueOf(initProvider.getLbsUrl())
					+ LocationConstants.PUSH_LOC_SERVICE
							.replace("${siteId}", siteId)
							.replace("${appVers}", appVersion)
							.replace("${lang}", language);
			
			PushLocResponseParser parser = new PushLocResponseParser();
			PushLocRequestBuilder builder = new PushLocRequestBuilder(location, locationProvider);
			error = HttpRequestExecutor.execute(url, builder, parser);
			
			if ("XMLLNO".equals(error.getCode()))
			{
				resp = parser.getResponse();
			}
		}
		else
		{
			// Without an initialized InitProvider no request is sent, and the pair carries
			// APINOTINIT with a null response.
			error = new RalnonoError("APINOTINIT", R.string.ralnono_location_error_init_api);
		}

		return new Pair<RalnonoError, LbsModulesResponse>(error, resp);
	}
	
	
	@Override
	public void onGpsStatusChange(boolean enabled)
	{
		// GPS changes are ignored unless GPS was requested; a failed start after enabling asks the
		// provider to have GPS activated.
		if(this.hasFlag(LocationProvider.GPS))
		{
			if(enabled && !this.gpsScanner.isStarted())
			{
				if(!this.gpsScanner.start(this, embeddedEngine))
				{
					if(locationProvider != null)
					{
						locationProvider.dispatchNeedToActivateGps();
					}
				}
			}
			else if(!enabled && this.gpsScanner.isStarted())
			{
				this.gpsScanner.stop();
			}
		}
	}

	
	@Override
	public void onAzimuthChanged(float azimuth)
	{
		// Kept so the next analytics location event carries the latest heading.
		this.azimuth = azimuth;
		if(locationProvider != null)
		{
			locationProvider.dispatchAzimuth(azimuth);
		}
	}
	
	
	@Override
	public void onCompassAccuracyTooLow()
	{
		if(locationProvider != null)
		{
			locationProvider.dispatchCompassAccuracyTooLow();
		}
	}
	
	
	@Override
	public void onLocationLost(EmbeddedLocation embeddedLocation)
	{
		if(embeddedLocation != null && locationProvider != null)
		{
			InsLocation location = new InsLocation(embeddedLocation.getMapID(), new PointD(embeddedLocation.getX(), embeddedLocation.getY()), embeddedLocation.getAccuracy(), EInsLocationSource.getFromValue(embeddedLocation.getType()));
			locationProvider.dispatchLocationLost(location);
		}
	}
	
	
	@Override
	public void onAPMissing(EmbeddedLocation embeddedLocation, String chainStation, String chainGateway, int APFlags)
	{
		AnalyticsGenericEvent genericEvent = new AnalyticsGenericEvent("IS_MISSING_BEACON");
		// A position is attached only when the map is known; the event is recorded either way.
		if(embeddedLocation.getMapID() != InsLocation.UNKNOWN_MAP)
		{
			genericEvent.setPos1(new Position(embeddedLocation.getMapID(), embeddedLocation.getX(), embeddedLocation.getY()));
		}
		genericEvent.setInt1(APFlags);
		genericEvent.setString1(chainStation);
		genericEvent.setString2(chainGateway);
		AnalyticsManager.getInstance().addGenericEvent(genericEvent);
		Log.d(LOG_TAG, "IS_MISSING_BEACON");
	}
	
	
	@Override
	public void isUserOnSite(boolean userIsOnSite)
	{
		if(locationProvider != null)
		{
			locationProvider.dispatchNoRegisteredBeacon(userIsOnSite);
		}
	}

	
	/**
	 * Counterpart of onBleActivationRequired: the provider's client can call this to turn
	 * Bluetooth on.
	 */
	public void resetBle()
	{
		bleController.enableBluetooth(this); 
	}
	
	@Override
	public void onBleActivationRequired()
	{
		if(locationProvider != null)
		{
			locationProvider.dispatchBleActivationRequired();
		}
		
	}

	
	public void resetWifi()
	{
		wifiController.enableWifi();
	}
	
	@Override
	public void onWifiActivationRequired()
	{
		if(locationProvider != null)
		{
			locationProvider.dispatchWifiActivationRequired();
		}
	}
	
	
	
    
    ///////////////////////////////////////////////////////////////////////////////////////
	//
	// 									SCANNERS PART
	//
    ///////////////////////////////////////////////////////////////////////////////////////
    
	private void startScanners()
	{
		// Only techniques whose flag is set get started, so a scanner whose bit is clear stays
		// stopped after a restart.
		Log.d(LOG_TAG, "Starting scanners");
		
		if(hasFlag(LocationProvider.WIFI))					// Only start scanners that are wanted
		{
			wifiController.start(this, embeddedEngine);
		}
		if(hasFlag(LocationProvider.GPS))
		{
			// A GPS start that fails asks the provider to have GPS activated instead of ending the
			// session.
			if(!gpsScanner.start(this, embeddedEngine))
			{
				if(locationProvider != null)
				{
					locationProvider.dispatchNeedToActivateGps();
				}
			}
		}
		if(hasFlag(LocationProvider.COMPASS))
		{
			compassScanner.start(this, embeddedEngine);
		}
		// MEMS takes precedence over MOTION_FILTERING when both bits are set, starting the
		// controller with the gyroscope.
		if(hasFlag(LocationProvider.MEMS))					// gyroscope
		{
			motionController.start(this, embeddedEngine, true);
		}
		else if (hasFlag(LocationProvider.MOTION_FILTERING))			// accelerometer
		{
			motionController.start(this, embeddedEngine, false);
		}
		if(hasFlag(LocationProvider.BLE))
		{
			bleController.start(this, embeddedEngine);
		}
	}
	
	
	/**
	 * Stops all five controllers whatever the flags, so one started under an older flag set is
	 * stopped too.
	 */
	private void stopScanners()
	{
		Log.d(LOG_TAG, "Stopping scanners");
		
		wifiController.stop(this);
		gpsScanner.stop();
		compassScanner.stop();
		motionController.stop();
		bleController.stop(this);
	}
	
	/**
	 * Stopping first ensures that after a flag change only the scanners of the new set run.
	 */
	private void restartScanners()
	{
		stopScanners();
		startScanners();
	}
	
	
	
	
	
    ///////////////////////////////////////////////////////////////////////////////////////
	//
	// 										UTILITY
	//
    ///////////////////////////////////////////////////////////////////////////////////////
	
	
	private void logFlags(int flags, String intro)
	{
		boolean wifi		= isFlagSet(flags, LocationProvider.WIFI);
		boolean ble			= isFlagSet(flags, LocationProvider.BLE);
		boolean gps			= isFlagSet(flags, LocationProvider.GPS);
		boolean compass		= isFlagSet(flags, LocationProvider.COMPASS);
		boolean mems		= isFlagSet(flags, LocationProvider.MEMS);
		boolean motion		= isFlagSet(flags, LocationProvider.MOTION_FILTERING);
		
		// Builds text such as "WIFI | GPS | " with a trailing separator, or an empty string when
		// no known bit is set.
		String text = "";
		text += wifi      ? "WIFI | "              : "";
		text += ble       ? "BLE | "               : "";
		text += gps       ? "GPS | "               : "";
		text += compass   ? "COMPASS | "           : "";
		text += mems      ? "MEMS | "              : "";
		text += motion    ? "MOTION_FILTERING | "   : "";
		
		Log.d(LOG_TAG, intro + text);
	}
	
	
	/**
	 * <p>The binder who allows the client to communicate with the {@link LocationService}</p>
	 *
	 */
	public class LocationBinder extends Binder
	{
		/**
		 * Clients call setLocationProvider, setFlags and the reset methods directly on the
		 * returned instance, on their own thread.
		 */
		public LocationService getService()
		{
			return LocationService.this;
		}
	}
	
	
	/**
	 * Session flag: set by startLocating, cleared by stopLocating, by a null provider or by the
	 * provider timeout; volatile because the main thread writes it and the loop thread reads it.
	 */
	private volatile boolean running = false;
	private LocationThread locationThread = null;
	
	private class LocationThread extends HandlerThread
	{
		/**
		 * Separate from the service's flag: this one ends the whole thread and is cleared only by
		 * quit.
		 */
		private volatile boolean running = false;
 		
		public LocationThread(String aName, int aPriority)
		{
			super(aName, aPriority);
		}
		
		/**
		 * Replaces HandlerThread's looper loop with a polling loop that runs one session at a
		 * time.
		 */
		public void run()
		{
			running = true;
			
			while(running)
			{
				if(LocationService.this.running)
				{
					LocationService.this.running = waitForProvider();
					
					if (LocationService.this.running)
					{
						runLocationLoop();
					}
					
					// Teardown runs even when the provider wait failed, and resetting SessionState
					// makes the next session initialize the engine again.
					stopScanners();
					LocationService.this.embeddedEngine.stop();
					
					SessionState.getInstance().reset();
				}
				
				try
				{
					// Poll interval while no session is requested.
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		
		/**
		 * Polls every 100 ms and clears running once more than 1000 ms pass without a provider;
		 * the return value is also false if stopLocating ran during the wait.
		 */
		private boolean waitForProvider()
		{
			long time = SystemClock.elapsedRealtime();
			while (LocationService.this.running && LocationService.this.locationProvider == null)
			{
				try
				{
					Thread.sleep(LocationService.THREAD_STARTUP_INTERVAL_MS);
					if (SystemClock.elapsedRealtime() - time > LocationService.THREAD_STARTUP_TIMEOUT_MS)
					{
						LocationService.this.running = false;
						
						Log.d(LOG_TAG, "Location provider timed out");
					}
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			
			return LocationService.this.running;
		}
		
		
		/**
		 * One pass per iteration; any exception, including an interrupted sleep, is logged and the
		 * loop goes on while running stays true.
		 */
		private void runLocationLoop()
		{
			int loopCount = 0;
			while (LocationService.this.running)
			{
				try
				{
					long startLoopTime = SystemClock.elapsedRealtime();
					
					if (!SessionState.getInstance().isInitialized())
					{
						initEmbeddedLocation();
					}
					
					// A scan is requested only when the technique was asked for and its radio is
					// enabled.
					if (hasFlag(LocationProvider.WIFI))
					{
						if (wifiController.isWifiEnabled())
						{
							wifiController.requestScan();
						}
					}
					
					if (hasFlag(LocationProvider.BLE))
					{
						if (bleController.isBleEnabled())
						{
							bleController.requestScan();
						}
					}
					
					// Background mode: once motion is active or after 10 loops, wait "backgroundDuration" ms between loops
					if (LocationService.this.backgroundDuration != 0 && (SessionState.getInstance().isMotionActive() || loopCount > MAX_LOOP_COUNT))
					{
						// With backgroundDuration 5000 and a 300 ms scan the pass sleeps 4700 ms;
						// a scan longer than the duration gives no sleep.
						long scanTime = SystemClock.elapsedRealtime() - startLoopTime;
						long timeLeft = LocationService.this.backgroundDuration - scanTime;
						if (timeLeft > 0)
						{
							Thread.sleep(timeLeft);
						}
					}
					else
					{
						// loopCount grows only at the fast pace, so once background pacing starts
						// it no longer changes within the session.
						loopCount++;
						long scanTime = SystemClock.elapsedRealtime() - startLoopTime;
						long timeLeft = LOOP_DELAY_MS - scanTime;
						if (timeLeft > 0)
						{
							Thread.sleep(timeLeft);
						}
					}
				}
				catch (Exception e)
				{
					Log.d(LOG_TAG, e.getMessage());
				}
			}
		}
		
		
		@Override
		public boolean quit()
		{
			// The flag is cleared before the superclass quits, so run ends after its current pass.
			this.running = false;
			
			return super.quit();
		}
	}
}
