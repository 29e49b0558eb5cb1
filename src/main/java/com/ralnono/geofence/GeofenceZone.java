/*
 * Holds the runtime tracking state of one zone: its GUID, center in map coordinates, extras, and
 * the state, state time and pending flag that GeofenceProvider advances. The mutators are
 * package-private, so listeners receiving these objects can read them but not change their state.
 */
package com.ralnono.geofence;

import com.ralnono.common.utils.geom.Position;

public class GeofenceZone {

	private String guid;
	private Position center;
	/**
	 * Kept here because the leave transition runs without a zone definition.
	 */
	private long leaveDelay;
	private boolean notifyLeave;
	private ZoneState state;
	/**
	 * Elapsed-realtime milliseconds when the current state began.
	 */
	private long stateTime;
	private boolean pending;
	private String extra1;
	private String extra2;
	private String extra3;
	
	
	GeofenceZone (String guid, Position center, long leaveDelay, boolean notifyLeave, String extra1, String extra2, String extra3) {
		this.guid = guid;
		this.center = new Position(center);
		this.leaveDelay = leaveDelay;
		this.notifyLeave = notifyLeave;
		this.state = ZoneState.UNDEFINED;
		this.stateTime = 0;
		this.pending = false;
		this.extra1 = extra1;
		this.extra2 = extra2;
		this.extra3 = extra3;
	}
	
	public String getGUID () {
		return guid;
	}
	
	public Position getCenter () {
		return center;
	}
	
	public String getExtra1() {
		return extra1;
	}
	
	
	public String getExtra2() {
		return extra2;
	}
	
	
	public String getExtra3() {
		return extra3;
	}
	
	
	ZoneState getState () {
		return state;
	}
	
	void setState (ZoneState state) {
		this.state = state;
	}
	
	long getStateTime () {
		return stateTime;
	}
	
	void setStateTime (long stateTime) {
		this.stateTime = stateTime;
	}
	
	boolean isPending () {
		return pending;
	}
	
	void setPending (boolean pending) {
		this.pending  = pending;
	}
	
	long getLeaveDelay () {
		return leaveDelay;
	}
	
	boolean isNotifyLeave () {
		return notifyLeave;
	}
}
