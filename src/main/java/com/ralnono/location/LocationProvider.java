package com.ralnono.location;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.IBinder;

import com.ralnono.analytics.AnalyticsManager;
import com.ralnono.analytics.entities.AnalyticsGenericEvent;
import com.ralnono.common.RalnonoError;
import com.ralnono.common.rendertouch.IRenderer;
import com.ralnono.common.utils.Log;
import com.ralnono.geofence.GeofenceProvider;
import com.ralnono.init.InitProvider;
import com.ralnono.itinerary.ItineraryProvider;
import com.ralnono.location.lbs.LbsModulesResponse;
import com.ralnono.location.task.LocationTask;
import com.ralnono.location.task.LocationTaskListener;
import com.ralnono.location.embedded.EmbeddedLocJNI;
import com.ralnono.meetme.MeetMeProvider;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This is the interface class to Ralnono Location API
 */
public final class LocationProvider implements ServiceConnection {

	/** Static flag to start the location module with absolute GPS behaviour */
	public static final int		GPS = 1;
	/** Static flag to start the location module with absolute WIFI behaviour */
	public static final int		WIFI = 2;
	/** Static flag to start the location module with absolute COMPASS behaviour */
	public static final int		COMPASS = 4;
	/** Static flag to start the location module with absolute MOTION FILTERING behaviour */
	public static final int		MOTION_FILTERING = 8;
	/** Static flag to start the location module with absolute MEMS behaviour */
	public static final int		MEMS = 16;
	/** Static flag to start the location module with absolute BLE behaviour */
	public static final int		BLE = 32;
	
	/** BLE scanning delta, changed through {@link #setBleScanTime(long)} */
	public static long BLE_SCANNING_DELTA = 2000;
	
	/** RALNONO_LOCATION tag for logs */
	private static final String LOG_TAG		= "RALNONO_LOCATION";
	
	/** Has the locationService been bound */
	private volatile boolean				bound	= false;
	/** The context given when starting */
	private Context 						appContext = null;
	/** The location service instance */
	private LocationService					locationService = null;
	/** The LbsModule instances list */
	private List<ILbsModule>				modules = null;
	/** The listener */
	private WeakReference<ILocationListener>	listenerRef = null;
	/** The location renderer*/
	private LocationRenderer 				renderer = null;
	/** The location Gui representation */
	private GfxLocation						gfxLocation = null;
	/** Contains the time of the last effective update of the lbs services data */
	private long							lastDataUpdateTime = 0;
	/** instance of the singleton */
	private static LocationProvider		instance = null;
	/** boolean which tells whether location is started manually or not */
	private boolean started = false;
	/**
	 * One-shot requests still waiting for a location. The list is emptied after every dispatched
	 * location.
	 */
	private List<LocationTask> uniqueRequests = new CopyOnWriteArrayList<LocationTask>();
	
	/**
	 * Default constructor
	 */
	private LocationProvider() {
		this.listenerRef = new WeakReference<ILocationListener>(null);
		this.modules = new LinkedList<ILbsModule>();
		// Captured when the singleton is built, and again after each clearing. getModule compares it
		// with InitProvider's current value to decide whether cached modules must be cleared.
		this.lastDataUpdateTime = InitProvider.getInstance().getLastDataUpdateTime();

	}

	/**
	 * Getter for the singleton
	 * 
	 * @return the instance
	 */
	public static LocationProvider getInstance() {
		// Built lazily on the first call. Every later call returns the same provider.
		if(instance == null) {
			instance = new LocationProvider();
		}
		return instance;
	}
	
	/**
	 * Start the location API.<br>
	 * You can give a listener which will be notified when new location data are available.<br>
	 * Call {@link #stop()} when you want to unbind from the location service.
	 * 
	 * @param context The application context
	 * @param listener The user interface listener which will be notified when new location data are available
	 * @param locationMode Location modes to start with
	 * @return true if the location service is already bound, false otherwise
	 */
	public boolean start(final Context context, final ILocationListener listener, final int locationMode) {
		// A default map of -1 means none, with no forcing and no simulation delays.
		return start(context, listener, locationMode, -1, false);
	}
	
	/**
	 * Start the location API.<br>
	 * You can give a listener which will be notified when new location data are available.<br>
	 * Call {@link #stop()} when you want to unbind from the location service.
	 * 
	 * @param context The application context
	 * @param listener The user interface listener which will be notified when new location data are available
	 * @param locationMode Location modes to start with
	 * @param genLoc The generated Loc used for simulation if any
	 * @return true if the location service is already bound, false otherwise
	 */
	public boolean start(final Context context, final ILocationListener listener, final int locationMode, String genLoc) {
		return start(context, listener, locationMode, 0, 0, 0, -1, false, genLoc);
	}
	
	/**
	 * Start the location API.<br>
	 * You can give a listener which will be notified when new location data are available.<br>
	 * Call {@link #stop()} when you want to unbind from the location service.
	 * 
	 * @param context The application context
	 * @param listener The user interface listener which will be notified when new location data are available
	 * @param locationMode Location modes to start with
	 * @param defaultMap Default mapId to display (optional -1 if not needed).
	 * @param forceDefaultMap Default mapId behavior, passed to the location service
	 * @return true if the location service is already bound, false otherwise
	 */
	public boolean start(final Context context, final ILocationListener listener, final int locationMode, final int defaultMap, final boolean forceDefaultMap) {
		return start(context, listener, locationMode, 0, 0, 0, defaultMap, forceDefaultMap, null);
	}
	
	
	/**
	 * Start the location API.<br>
	 * You can give a listener which will be notified when new location data are available.<br>
	 * Call {@link #stop()} when you want to unbind from the location service.
	 * 
	 * @param context The application context
	 * @param listener The user interface listener which will be notified when new location data are available
	 * @param locationMode Location modes to start with
	 * @param delayForeground - simulation delay between requests for foreground mode
	 * @param delayBackground - simulation delay between requests for background mode
	 * @param durationBackground - simulation duration in background mode
	 * @return true if the location service is already bound, false otherwise
	 */
	public boolean start(final Context context, final ILocationListener listener, final int locationMode, final long delayForeground, final long delayBackground, final long durationBackground) {
		return start(context, listener, locationMode, delayForeground, delayBackground, durationBackground, -1, false, null);
	}
	
	/**
	 * Start the location API.<br>
	 * You can give a listener which will be notified when new location data are available.<br>
	 * The location service is started and bound on a separate thread.<br>
	 * Call {@link #stop()} when you want to unbind from the location service.
	 * 
	 * @param context The application context
	 * @param listener The user interface listener which will be notified when new location data are available
	 * @param locationMode Location modes to start with
	 * @param delayForeground - simulation delay between requests for foreground mode
	 * @param delayBackground - simulation delay between requests for background mode
	 * @param durationBackground - simulation duration for background mode
	 * @param defaultMap - Default mapId to display (optional -1 if not needed).
	 * @param forceDefaultMap - Default mapId behavior, passed to the location service
	 * @param genLoc The generated Loc used for simulation if any
	 * @return true if the location service is already bound, false otherwise
	 */
	public boolean start(final Context context, final ILocationListener listener, final int locationMode, final long delayForeground, final long delayBackground, final long durationBackground, final int defaultMap, final boolean forceDefaultMap, final String genLoc) {
		
		// Setting the fields, starting the service and binding all happen on this new thread, not
		// on the caller's thread.
		Runnable r = new Runnable(){
			@Override
			public void run() {
				Log.d(LOG_TAG, "Starting location");
				LocationProvider.this.appContext = context;
				LocationProvider.this.listenerRef = new WeakReference<ILocationListener>(listener);

		        Intent i = new Intent(context, LocationService.class);
		        i.putExtra(LocationService.LOCATION_BEHAVIOR_EXTRA, locationMode);
		        i.putExtra(LocationService.DEFAULT_MAP_EXTRA, defaultMap);
		        i.putExtra(LocationService.FORCE_DEFAULT_MAP_EXTRA, forceDefaultMap);
		        i.putExtra(LocationService.DELAY_FORGND_EXTRA, delayForeground);
		        i.putExtra(LocationService.DELAY_BACKGND_EXTRA, delayBackground);
		        i.putExtra(LocationService.DURATION_BACKGND_EXTRA, durationBackground);
		        i.putExtra(LocationService.GENERATED_LOC_EXTRA, genLoc);
		        ComponentName result;
				result = LocationProvider.this.appContext.startService(i);
				if(result == null) {
					Log.d(LOG_TAG, "result was null");
					stop();
					// stop released the context and the listener: this start keeps them
					LocationProvider.this.appContext = context;
					LocationProvider.this.listenerRef = new WeakReference<ILocationListener>(listener);
					LocationProvider.this.appContext.startService(i);
				}
				// Binding also creates the service if needed. onServiceConnected supplies the
				// service instance later.
				LocationProvider.this.bound = LocationProvider.this.appContext.bindService(i, LocationProvider.this, Context.BIND_AUTO_CREATE);
			}
		};
		Thread locationThread = new Thread(r);
		locationThread.start();
		// This marks a manual start. requestUniqueLocation resets it to false right after calling
		// start, so its location stops after the first dispatch.
		started = true;
		Log.d(LOG_TAG, "Location was started");
		AnalyticsGenericEvent event = new AnalyticsGenericEvent("IS_LOC_START");
		AnalyticsManager.getInstance().addGenericEvent(event);
		// This reads bound before the worker thread assigns it. The result therefore reflects the
		// binding state from before this call.
		return this.bound;
	}

	/**
	 * Stop the location service
	 */
	public void stop() {
		Log.d(LOG_TAG, "Stopping location");
		// Unbinding only happens while bound. The context and listener below are released in every
		// case.
		if (this.bound) {
			this.bound = false;
			this.started = false;
			this.appContext.unbindService(this);
			Log.d(LOG_TAG, "Location service was unbound");
			
			if (this.locationService != null) {
				this.locationService.setLocationProvider(null);
				this.locationService = null;
			}
			// gfxLocation is created together with renderer in getRenderer, so it is non-null
			// whenever renderer is.
			if (this.renderer != null) {
				this.gfxLocation.setLocation(null);
			}
		}
		this.appContext = null;
		// After this, every dispatch finds no listener until start registers a new one.
		this.listenerRef.clear();
		AnalyticsGenericEvent event = new AnalyticsGenericEvent("IS_LOC_STOP");
		AnalyticsManager.getInstance().addGenericEvent(event);
		Log.d(LOG_TAG, "Location was stopped");
	}

	/**
	 * Stops the LocationService if it is connected.
	 */
	public void destroy() {
		if (this.locationService != null) {
			// This ends the service even while bound. Unbinding is still left to stop.
			this.locationService.stopSelf();
		}
	}

	/** 
	 * Get the version of the Location API
	 * @return Version of the location services
	 */
	public String getVersion() {
		return EmbeddedLocJNI.getVersion();
	}
	
	/**
	 * checks if the Library was started manually
	 * 
	 * @return true if the lbrary was started manually
	 */
	public boolean isStarted() {
		return this.started;
	}

	/**
	 * Get the module corresponding to the LbsModule type.
	 * @param module The module type
	 * @return the corresponding LBS Module
	 */
	public ILbsModule getModule(ELocationModule module) {

		//if the data were updated after the Initialisation, must clear the modules
		if (this.lastDataUpdateTime < InitProvider.getInstance().getLastDataUpdateTime()) {
			for(ILbsModule mod : this.modules) {
				mod.clear();
			}
			this.lastDataUpdateTime = InitProvider.getInstance().getLastDataUpdateTime();
		}
		
		// At most one module per type is kept. It is created on first request and reused
		// afterwards.
		for(ILbsModule mod : this.modules) {
			if(mod.getType() == module) {
				return mod;
			}
		}
		ILbsModule mod = null;
		switch (module) {
		case GEOFENCING:
			mod = new GeofenceProvider();
			this.modules.add(mod);
			break;
		case ITINERARY:
			mod = new ItineraryProvider();
			this.modules.add(mod);
			break;
		case MEETME:
			mod = new MeetMeProvider();
			this.modules.add(mod);
			break;
		// Unhandled types return null and nothing is cached.
		default:
			break;
		}
		return mod;
	}
	
	
	/**
	 * Get the list of all modules.
	 * @return modules list.
	 */
	public List<ILbsModule> getAllModules() {
		// This is the internal list itself, so changes made by the caller affect dispatching.
		return this.modules;
	}

	/**
	 * Get the location renderer
	 * 
	 * @param resources The resources
	 * @return the renderer
	 */
	public IRenderer getRenderer(Resources resources) {
		// The renderer and its single GfxLocation are created once and shared by every caller.
		// Later calls ignore the resources argument.
		if(this.renderer == null) {
			this.gfxLocation = new GfxLocation(1);
			this.renderer = new LocationRenderer(resources);
			this.renderer.addRTO(this.gfxLocation);
		}
		return this.renderer;
	}

	/**
	 * Currently does nothing.
	 */
	public void updateLoc() {
		//Do nothing for the moment
	}
    
	/**
	 * Asks the location service to activate the BLE layer again.
	 */
	public void activateBle() {
		if (this.locationService != null) {
			this.locationService.resetBle();
		}
	}
	
	/**
	 * Asks the location service to activate the Wifi layer again.
	 */
	public void activateWifi() {
		if (this.locationService != null) {
			this.locationService.resetWifi();
		}
	}
	
	/**
	 * Allows application to change location flags, in order to activate or deactivate GPS, WIFI, COMPASS, MOTION_FILTERING, MEMS or BLE.<br>
	 * Flags can be combined using a binary OR.<br>
	 * <br><b>By Ex.:</b><br>
	 * - To activate both GPS and BLE, respectively call <br>
	 * changeLocation( getLocationFlags() | LocationProvider.GPS)<br>
	 * changeLocation( getLocationFlags() | LocationProvider.BLE)<br>
	 * @param flags: contain all the modes that should be activated (LocationProvider.GPS, LocationProvider.WIFI, LocationProvider.COMPASS, LocationProvider.MOTION_FILTERING, LocationProvider.MEMS, LocationProvider.BLE).
	 */
    public void changeLocation(int flags){
    	Log.d(LOG_TAG, "Change location flags with value: " + flags);
    	// The flags are dropped silently when the service is not connected yet.
    	if(this.locationService != null) {
    		this.locationService.setFlags(flags);
    	}    
    }
 
    /**
     * Get the location flags
     * @return all location flags currently set (LocationProvider.GPS, LocationProvider.WIFI, LocationProvider.COMPASS, LocationProvider.MOTION_FILTERING, LocationProvider.MEMS, LocationProvider.BLE), -1 if location is not started.
     */
    public int getLocationFlags(){
    	// Returns -1 until the service is connected, and also when location was not started
    	// manually. -1 has every bit set, so -1 | GPS is still -1.
    	if(this.locationService != null && started) {
    		return this.locationService.getFlags(); 
    	} else {
    		return -1;
    	}
    }
    /**
     * Verify if location is currently using a specific flag
     * @return true if flag is currently activated, false otherwise
     */
    public boolean hasLocationFlag(int flag) {
    	if(this.locationService != null && started) {
    		// Returns false when the service is not connected or location was not started
    		// manually, whatever the service's flags are.
    		return this.locationService.hasFlag(flag);
    	} else {
    		return false;
    	}
    }
    
    /**
	 * Sets the ble scan time, ignored if not positive.
	 * @param time the new ble scan time
	 */
    public void setBleScanTime(long time)
	{
		// The value is static, so it is shared by every user of the class. Zero and negative
		// values leave the previous delta unchanged, 2000 by default.
		if (time > 0)
		{
			BLE_SCANNING_DELTA = time;	
		}
	} 
    
	/**
	 * Gets the ble scan time.
	 * @return the BLE scanning delta
	 */
	public long getBleScanTime()
	{
		return BLE_SCANNING_DELTA;
	}
	 
	//###################################################
	// Service Callbacks
	//###################################################
	/** Dispatch a LBS response */
	void dispatchLbsResponse(LbsModulesResponse response) {
		// A null response is dropped, so modules keep their previous response.
		if (response != null) {
			for(ILbsModule mod: this.modules) {
				mod.setLbsResponse(response);
			}
		}
	}

	/** Dispatch locations */
	void dispatchLocations(List<InsLocation> locations) {
		Log.d("debug", "LocProvider location set");
		InsLocation location = null;
		// Only the first location is used. A null or empty list dispatches null to modules, tasks
		// and the listener.
		if (locations != null && locations.size() > 0) {
			location = locations.get(0);
		}
		
		for(ILbsModule mod: this.modules) {
			mod.setLocation(location);
		}
		
		if (this.renderer != null) {
			// The renderer gets its own InsLocation built from this one, not the instance passed
			// to modules.
			this.gfxLocation.setLocation(new InsLocation(location));
		}
		
		// Each pending request is answered and its timeout timer is cancelled before the listener
		// is notified.
		for(LocationTask task : this.uniqueRequests) {
			task.onLocationUpdated(location);
			task.getTimer().cancel();
		}
		
		ILocationListener listener = this.listenerRef.get();
		if (listener != null) {
			listener.onLocationReceived(location);
		}
		// All requests are dropped at once, so a given request is answered at most once.
		this.uniqueRequests.clear();
		// When location was started only for one-shot requests, it stops after the first dispatch.
		if(!this.started) {
			Log.d(LOG_TAG, "Location wasn't started manually -> Stopping location");
			this.stop();
		}
		
	}

	/** Dispatch lost location */
	void dispatchLocationLost(InsLocation lastKnownLocation) {
		Log.d("debug", "LocProvider location set");
		if (this.renderer != null) {
			this.gfxLocation.setLocationLost(new InsLocation(lastKnownLocation));
		}
		
		ILocationListener listener = this.listenerRef.get();
		if (listener != null) {
			listener.onLocationLost(lastKnownLocation);
		}

	}

	/** Dispatch azimuth */
	void dispatchAzimuth(Float azimuth) {
		// A null azimuth reaches neither the renderer nor the listener.
		if (azimuth != null) {
			if (this.renderer != null) {
				this.gfxLocation.setAzimuth(azimuth);
			}
			
			ILocationListener listener = this.listenerRef.get();
			if (listener != null) {		
				listener.onAzimuthReceived(azimuth);
			}
		}
	}

	/** Dispatch initialisation result */
	void dispatchInitDone(boolean success, RalnonoError error) {
		if (success) {
			Log.d("location", "------- locProvider : init suceeded");
		} else {
			// A failed init must come with a non-null error, because its code and message are read
			// here.
			Log.d("debug", "------- locProvider : init failed ("+error.getCode()+
					")"+error.getMessage());
		}
		
		ILocationListener listener = this.listenerRef.get();
		if (listener != null) {
			listener.onLocationInitDone(success, error);
		}
	}
	
	/** Dispatch compass accuracy is too low*/
	void dispatchCompassAccuracyTooLow() {
		ILocationListener listener = this.listenerRef.get();
		if (listener != null) {
			listener.onCompassAccuracyTooLow();
		}
		Log.d("debug", "------- locProvider : onCompassAccuracyTooLow");
	}
	
	/** Dispatch if user need to activate GPS */
	void dispatchNeedToActivateGps() {
		ILocationListener listener = this.listenerRef.get();
		if (listener != null) {
			listener.onNeedToActivateGPS();
		}
		Log.d("debug", "------- locProvider : onNeedToActivateGPS");
	}

	/** Dispatch that no registered beacon was detected */
	void dispatchNoRegisteredBeacon(boolean userIsOnSite) {
		ILocationListener listener = this.listenerRef.get();
		if (listener != null) {		
			listener.noRegisteredBeaconDetected();
		}
		Log.d("debug", "------- locProvider : isUserOnSite");
	}
	/** Dispatch if BLE is Required */
	void dispatchBleActivationRequired() {
		ILocationListener listener = this.listenerRef.get();
		if (listener != null) {
			listener.onBleActivationRequired();
		}
	}
	
	/** Dispatch if Wi-Fi is Required */
	void dispatchWifiActivationRequired() {
		ILocationListener listener = this.listenerRef.get();
		if (listener != null) {
			listener.onWifiActivationRequired();
		}
	}
	
    //#########################################################
    // Service connection
    //#########################################################
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		Log.d(LOG_TAG, "LocationService connected");
		// The binder must be a LocationService.LocationBinder. The service then sends its
		// callbacks to this provider.
		this.locationService = ((LocationService.LocationBinder) binder).getService();
		this.locationService.setLocationProvider(this);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.d(LOG_TAG, "LocationService disconnected");
		// bound stays true here, so a later stop still unbinds.
		this.locationService = null;
	}
	
	/*
	 * ***************************
	 * HERE and below
	 * unqiue location requests
	 * ****************************
	 */
	
	/**
	 * This method is called internally when a unique location request must time out.
	 * Location is stopped if no request is left and location was not started manually.
	 * 
	 * @param task the timed out request
	 */
	public void onUniqueLocationTimeOut(LocationTask task) {
		task.onError(
				new RalnonoError(
						"",
						"timed out without location"
						)
				);
		// The request is removed after its error is reported.
		uniqueRequests.remove(task);
		// Location stops only when no request is left and it was not started manually.
		if (uniqueRequests.size() == 0 && !this.started) {
			Log.d(LOG_TAG, "No more requests -> Stopping location");
			this.stop();
		}
	}

	
	/**
	 * Gives the possibility to ask for unique location request
	 * Allows developer to manage the result through task
	 * @param context Context
	 * @param listener result listener
	 * @param mode location flag (LocationProvider.GPS | LocationProvider.WIFI | LocationProvider.COMPASS | LocationProvider.MEMS)
	 * @return LocationTask containing a Timer, or null if listener is null
	 * The Timer can be stopped if the developer wishes to do so.
	 * If location was not started manually, it will stop when the result is given
	 */	
	public LocationTask requestUniqueLocation(Context context, LocationTaskListener listener, int mode) {
		// A null listener gets null back and starts nothing.
		if (listener != null) {
			// A start made only for this request passes no listener and clears started, so the
			// request owns the session. A manual start still binding is not started again.
			if(!this.bound && !this.started) {
				Log.d(LOG_TAG, "starting location for unique request");
				start(context, null, mode);
				this.started = false;
			}
			final LocationTask task = new LocationTask(listener);
			this.uniqueRequests.add(task);
			// The timeout fires once after LocationConstants.UNIQUE_LOCATION_REQUEST_TIMEOUT.
			// dispatchLocations cancels it if a location arrives first.
			task.getTimer().schedule(
				new TimerTask() {
					@Override
					public void run() {
						// When the request timed out
						onUniqueLocationTimeOut(task);
					}
				},LocationConstants.UNIQUE_LOCATION_REQUEST_TIMEOUT									
			);
			return task;
		}
		return null;		
	}


}
