/*
 * Builds one zone from its protobuf record: GUID, center, polygon, tile indexes, delays,
 * notification flags and three optional extras. GeofenceProvider calls contains for each location
 * and reads the delays and flags while advancing zone states.
 */
package com.ralnono.geofence;

import android.graphics.PointF;

import com.ralnono.common.TileIndex;
import com.ralnono.common.utils.geom.Position;
import com.ralnono.common.utils.geom.PolygonUtils;
import com.ralnono.proto.packagesdata.geofence.ProtoPoint;
import com.ralnono.proto.packagesdata.geofence.ProtoTileIndex;
import com.ralnono.proto.packagesdata.geofence.ProtoZone;

import java.util.ArrayList;

class ZoneDefinition {
	private String guid;
	private Position center;
	private ArrayList<PointF> polygon;
	
	private int priority;
	private ArrayList<TileIndex> tileIndexes;
	
	private long enterDelay;
	private long leaveDelay;
	private long stayDelay;
	
	private boolean notifyEnter;
	private boolean notifyLeave;
	private boolean notifyStay;
	
	private String extra1;
	private String extra2;
	private String extra3;

	public ZoneDefinition (ProtoZone.PBGeofenceZone protoZone) {
		int mapId = protoZone.getMapId();
		
		// The GUID is upper-cased, so GUIDs differing only in case name the same zone when tracked
		// zones are matched.
		this.guid = protoZone.getGuid().toUpperCase();
		// The center and every tile index take the zone's single map id, which contains later uses
		// to reject positions on other maps.
		this.center = new Position(mapId, protoZone.getCenter().getX(), protoZone.getCenter().getY());
		
		polygon = new ArrayList<PointF>(protoZone.getPointsCount());
		
		for (ProtoPoint.PBGeofencePoint ptProto : protoZone.getPointsList()) {
			polygon.add(new PointF(ptProto.getX(), ptProto.getY()));
		}
		
		this.priority = protoZone.getPriority();
		
		tileIndexes = new ArrayList<TileIndex>(protoZone.getTileIndexesCount());
		for (ProtoTileIndex.PBGeofenceTileIndex tileProto : protoZone.getTileIndexesList()) {
			tileIndexes.add(new TileIndex(mapId, tileProto.getX(), tileProto.getY(), tileProto.getZ()));
		}
		
		// Multiplying by 1000 turns stored seconds into milliseconds for comparison with the
		// elapsed-realtime clock; an enter delay of 3 becomes 3000.
		enterDelay = 1000 * protoZone.getEnterDelay();
		leaveDelay = 1000 * protoZone.getLeaveDelay();
		stayDelay = 1000 * protoZone.getStayDelay();
		
		notifyEnter = protoZone.getNotifyEnter();
		notifyLeave = protoZone.getNotifyLeave();
		notifyStay = protoZone.getNotifyStay();
		
		// Absent extras stay null.
		if (protoZone.hasExtra1()) {
			extra1 = protoZone.getExtra1();
		}
		
		if (protoZone.hasExtra2()) {
			extra2 = protoZone.getExtra2();
		}
		
		if (protoZone.hasExtra3()) {
			extra3 = protoZone.getExtra3();
		}
	}
	
	/**
	 * Returns false for any position on a different map; otherwise narrows the coordinates to
	 * float and runs a point-in-polygon test against the stored vertices.
	 */
	public boolean contains(Position pos) {
		boolean contains = false;
		if(pos.getMapID() == this.center.getMapID()){
			PointF ptF = new PointF((float)pos.getCoord().x,(float)pos.getCoord().y);
			contains = PolygonUtils.isPointInPolygon(this.polygon, ptF);
		}
		return contains;
	}
	
	public String getGUID () {
		return guid;
	}
	
	public Position getCenter () {
		return center;
	}
	
	public int getPriority () {
		return priority;
	}
	
	public ArrayList<TileIndex> getTileIndexes () {
		return tileIndexes;
	}
	
	public long getEnterDelay () {
		return enterDelay;
	}
	
	public long getLeaveDelay () {
		return leaveDelay;
	}
	
	public long getStayDelay () {
		return stayDelay;
	}
	
	public boolean isNotifyEnter () {
		return notifyEnter;
	}
	
	public boolean isNotifyLeave () {
		return notifyLeave;
	}
	
	public boolean isNotifyStay () {
		return notifyStay;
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
}
