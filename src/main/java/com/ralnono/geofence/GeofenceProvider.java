/*
 * Turns a stream of indoor locations into geofence enter, stay and leave notifications. The first
 * location passed to setLocation starts a background load of config, transforms and zones. Later
 * locations go to processLocation, which tests the point against each zone polygon, advances each
 * tracked zone's state machine in updateZone and gathers due notifications in collectChangedZones.
 * A one-shot timer, rearmed on each location, resets all tracked zones when no location arrives
 * within the refresh interval.
 */
package com.ralnono.geofence;

import android.os.SystemClock;

import com.ralnono.analytics.AnalyticsManager;
import com.ralnono.analytics.entities.AnalyticsGenericEvent;
import com.ralnono.common.utils.Log;
import com.ralnono.common.utils.geom.PointD;
import com.ralnono.common.utils.geom.Position;
import com.ralnono.init.EPackageType;
import com.ralnono.init.InitProvider;
import com.ralnono.location.ELocationModule;
import com.ralnono.location.ILbsModule;
import com.ralnono.location.InsLocation;
import com.ralnono.location.lbs.LbsModulesRequest;
import com.ralnono.location.lbs.LbsModulesResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class GeofenceProvider implements ILbsModule {
	private static final String TAG = "RALNONO_GEOFENCING";
	private CoordinateSystem coordinateSystem;
	private long refreshInterval;
	private HashMap<Integer, MapTransform> mapTransforms;
	private ArrayList<ZoneDefinition> zoneDefinitions;
	private ArrayList<GeofenceZone> activeZones;
	
	private IGeofenceListener listener = null;
	public void setListener(IGeofenceListener listener){
		this.listener = listener;
	}
	
	/**
	 * Volatile because the loader thread writes them while setLocation reads them on the caller's
	 * thread.
	 */
	private volatile boolean loading;
	private volatile boolean initialized;
	
	public boolean isInitialized() {
		return this.initialized;
	}
	
	public GeofenceProvider(){
		activeZones = new ArrayList<GeofenceZone>();
		initialized = false;
		loading = false;
		timer = new Timer();
		refreshTask = null;
	}
	
	/**
	 * Fields are copied only when all three loads succeeded, so a partial failure leaves the
	 * previous data untouched.
	 */
	private boolean loadData() {
		String path = InitProvider.getInstance().getDataDirPath() + "/" + EPackageType.GEOFENCING.getDirName();
		GeofenceConfigLoader loader = new GeofenceConfigLoader();
		
		boolean configLoaded = loader.loadConfig(path);
		boolean mapsLoaded = loader.loadMaps(path);
		boolean zonesLoaded = loader.loadZones(path);
		
		if (configLoaded && mapsLoaded && zonesLoaded) {
			coordinateSystem = loader.getCoordinateSystem();
			refreshInterval = loader.getRefreshInterval();
			mapTransforms = loader.getMapTransforms();
			zoneDefinitions = loader.getZoneDefinitions();
			
			return true;
		}
		
		return false;
	}
	
	private synchronized void resetActiveZones() {
		Log.d(TAG, "Reseting active zones");
		
		activeZones = new ArrayList<GeofenceZone>();
		
		// The callback runs on a new thread, outside this object's lock.
		if(listener != null){
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					if(listener != null)
						listener.onGeofenceDataCleared();
				}
			}).start();
		}
	}
	
	private synchronized void processLocation(InsLocation location) {
		
		
		int mapId = location.getMapID();
		MapTransform mapTransform = mapTransforms.get(mapId);
		if (mapTransform == null) {
			return;
		}
		PointD mapPoint = location.getCoord();
		// The location is converted into the zones' coordinate space before the polygon tests.
		final PointD pt = mapTransform.fromMapPoint(coordinateSystem, mapPoint.x, mapPoint.y);
		final Position position = new Position(mapId, (float)pt.x, (float)pt.y);
		
		Stack<ZoneDefinition> triggeredZones = new Stack<ZoneDefinition>();
		for (ZoneDefinition definition: zoneDefinitions) {
			if (definition.contains(position)) {
				triggeredZones.push(definition);
			}
		}
	
		// Tracked zones with no match still go through updateZone, with a null definition.
		for (GeofenceZone zone: activeZones) {
			String guid = zone.getGUID();
			ZoneDefinition definition = null;
			boolean triggered = false;
			
			// A matched definition is removed so that triggeredZones ends up holding only
			// untracked zones; the break stops the loop right after the removal.
			for (ZoneDefinition zoneDef: triggeredZones) {
				if (guid.equals(zoneDef.getGUID())) {
					triggered = true;
					definition = zoneDef;
					triggeredZones.remove(zoneDef);
					break;
				}
			}
			
			updateZone(zone, definition, triggered);
		}
		
		for (ZoneDefinition definition: triggeredZones) {
			//new area found, adding it to watched ones
			Log.d(TAG, "ADDING new AREA");
			// The zone center is converted back into map coordinates, the space of incoming
			// locations.
			mapPoint = mapTransform.toMapPoint(coordinateSystem, definition.getCenter().getCoord().x, definition.getCenter().getCoord().y);
			Position center = new Position(mapId, (float)mapPoint.x, (float)mapPoint.y);
			
			GeofenceZone zone = new GeofenceZone(definition.getGUID(), center, definition.getLeaveDelay(), definition.isNotifyLeave(), definition.getExtra1(), definition.getExtra2(), definition.getExtra3());
			updateZone(zone, definition, true);
			
			activeZones.add(zone);
		}
		
		final List<GeofenceZone> entered = new ArrayList<GeofenceZone>(3);
		final List<GeofenceZone> stayed = new ArrayList<GeofenceZone>(3);
		final List<GeofenceZone> left = new ArrayList<GeofenceZone>(3);
		
		boolean changed = collectChangedZones(entered, stayed, left);
		
		//analytics events
		for(int i = 0; i < entered.size();i++){
			// Each reported zone yields one analytics event with its GUID and a fixed code per
			// list.
			AnalyticsGenericEvent event = new AnalyticsGenericEvent("IS_GEO_FENCE");
			event.setString1(entered.get(i).getGUID());
			event.setInt1(2);
			AnalyticsManager.getInstance().addGenericEvent(event);
		}
		for(int i = 0; i < stayed.size();i++){
			AnalyticsGenericEvent event = new AnalyticsGenericEvent("IS_GEO_FENCE");
			event.setString1(stayed.get(i).getGUID());
			event.setInt1(3);
			AnalyticsManager.getInstance().addGenericEvent(event);
		}
		for(int i = 0; i < left.size();i++){
			AnalyticsGenericEvent event = new AnalyticsGenericEvent("IS_GEO_FENCE");
			event.setString1(left.get(i).getGUID());
			event.setInt1(5);
			AnalyticsManager.getInstance().addGenericEvent(event);
		}
		
		// Entered and stayed zones in these lists are the same objects that stay in activeZones
		// and keep being updated.
		if (listener != null && changed) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onGeofenceUpdate(entered, stayed, left);
					}	
				}
			}).start();
		}
	}
	
	/**
	 * Advances one zone by the elapsed-realtime clock and sets pending when a notification is due.
	 * With enterDelay 2000: inside at 0 gives ENTERING, inside at 1500 stays ENTERING, inside at
	 * 2500 gives ENTERED with pending from notifyEnter.
	 */
	private void updateZone(GeofenceZone zone, ZoneDefinition zoneDef, boolean triggered) {
		long timeNow = SystemClock.elapsedRealtime();
		
		if (triggered) {
			switch (zone.getState()) {
			case UNDEFINED:
				zone.setState(ZoneState.ENTERING);
				zone.setStateTime(timeNow);
				break;
			case ENTERING:
				if ((timeNow - zone.getStateTime()) > zoneDef.getEnterDelay()) {
					// Zone has become active
					zone.setState(ZoneState.ENTERED);
					zone.setStateTime(timeNow);
					zone.setPending(zoneDef.isNotifyEnter());
				}
				break;
			// ENTERED falls through into STAY, so the stay timer counts from entry and fires again
			// every stayDelay while notifyStay is set.
			case ENTERED:
				zone.setState(ZoneState.STAY);
			case STAY:{
				if (zoneDef.isNotifyStay() && (timeNow - zone.getStateTime()) > zoneDef.getStayDelay()) {
					// Zone has stay long enough
					zone.setStateTime(timeNow);
					zone.setPending(zoneDef.isNotifyStay());
				}
				break;
			}	
			// Returning during the leave delay resumes STAY with a fresh timer instead of
			// re-entering.
			case LEAVING:
				zone.setState(ZoneState.STAY);
				zone.setStateTime(timeNow);
				break;
			case LEFT:
				zone.setState(ZoneState.ENTERING);
				zone.setStateTime(timeNow);
				break;
			default:
				break;
			}
		}
		else {
			// This branch uses only the zone's own leave delay, since the definition can be null
			// here.
			switch (zone.getState()) {
			case ENTERING:
				zone.setState(ZoneState.UNDEFINED);
				break;
			case ENTERED:
			case STAY:
				zone.setState(ZoneState.LEAVING);
				zone.setStateTime(timeNow);
				break;
			case LEAVING:
				if ((timeNow- zone.getStateTime()) > zone.getLeaveDelay()) {
					// Zone has become non-active
					zone.setState(ZoneState.LEFT);
					zone.setStateTime(timeNow);
					zone.setPending(zone.isNotifyLeave());
				}
				break;
			case LEFT:
				zone.setState(ZoneState.UNDEFINED);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Moves zones with pending notifications into the matching list and clears their flag so each
	 * is reported once, removes UNDEFINED and LEFT zones, and returns whether any list gained a
	 * zone.
	 */
	private boolean collectChangedZones(List<GeofenceZone> entered, List<GeofenceZone> stayed, List<GeofenceZone> left) {
		boolean changed = false;
		for (Iterator<GeofenceZone> iter = activeZones.iterator(); iter.hasNext(); ) {
			GeofenceZone zone = iter.next();
			switch (zone.getState()) {
			case UNDEFINED:
				iter.remove();
				break;
			case ENTERED:
				if (zone.isPending()) {
					entered.add(zone);
					zone.setPending(false);
					changed = true;
				}
				break;
			case STAY:
				if(zone.isPending()){
					stayed.add(zone);
					zone.setPending(false);
					changed = true;
				}
				break;
			case LEFT:
				if (zone.isPending()) {
					left.add(zone);
					zone.setPending(false);
					changed = true;
				}
				iter.remove();
				break;
			default:
				break;
			}
		}
		
		return changed;
	}
	
	/*
	 * GEOFENCE LbsModule
	 */
	
	//Refresh timer management
	private Timer timer;
	/**
	 * Null means no reset is scheduled; a new task is created each time because a cancelled
	 * TimerTask cannot be scheduled again.
	 */
	private ZoneResetTask refreshTask;
	
	//Refresh task
	private class ZoneResetTask extends TimerTask{
		@Override
		public void run() {
			resetActiveZones();
		}
	}
	
	@Override
	public ELocationModule getType() {
		return ELocationModule.GEOFENCING;
	}

	@Override
	public boolean addLbsModuleRequest(LbsModulesRequest request) {
		return false;
	}

	@Override
	public void setLbsResponse(final LbsModulesResponse response) {
	}

	@Override
	public void setLocation(InsLocation location) {
		// Until a listener is set, locations are ignored and no reset timer is armed.
		if (listener != null) {
			if(location != null){
				if (!initialized) {
					// The loading flag keeps a second loader from starting; locations arriving
					// before loading completes are dropped.
					if(!this.loading){
						this.loading = true;
						new Thread(new Runnable() { //init
							@Override
							public void run() {
								if(loadData()){
									initialized = true;
								}
								loading = false;
							}
						}).start();
					}
				} else
				{
					//Reset timer
					if(refreshTask != null){
						// Cancelling here makes the reset fire only after refreshInterval
						// milliseconds without locations.
						refreshTask.cancel();
						refreshTask = null;
					}

					processLocation(location);
				}
			}
			
			//Create reset timer if needed
			if(initialized && refreshTask == null){
				refreshTask = new ZoneResetTask();
				timer.schedule(refreshTask, refreshInterval);
			}
		}
	}

	@Override
	public void clear() {
		// Clearing initialized makes the next location reload all data from disk.
		this.initialized = false;
		this.activeZones = new ArrayList<GeofenceZone>();
		this.loading = false;
		if(refreshTask != null){
			refreshTask.cancel();
			refreshTask = null;
		}
	}
}
