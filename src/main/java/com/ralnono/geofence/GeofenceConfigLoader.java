/*
 * Reads a geofencing data directory in three independent passes: a config line with the coordinate
 * system code and refresh interval, a semicolon-separated file of per-map transforms, and a
 * protobuf file of zone definitions. Each load method returns false on failure, and a failed pass
 * can leave its field null or partly filled. GeofenceProvider reads the getters only after all
 * three succeeded.
 */
package com.ralnono.geofence;

import com.ralnono.common.utils.Log;
import com.ralnono.location.LocationConstants;
import com.ralnono.proto.packagesdata.geofence.ProtoGeofence;
import com.ralnono.proto.packagesdata.geofence.ProtoZone;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class GeofenceConfigLoader {
	private CoordinateSystem coordinateSystem;
	private long refreshInterval;
	private HashMap<Integer, MapTransform> mapTransforms;
	private ArrayList<ZoneDefinition> zoneDefinitions;
	
	private static final int BUFFER_SIZE = 8192;
	
	public GeofenceConfigLoader () {

	}
	
	public CoordinateSystem getCoordinateSystem() {
		return coordinateSystem;
	}
	
	public long getRefreshInterval() {
		return refreshInterval;
	}
	
	public HashMap<Integer, MapTransform> getMapTransforms() {
		return mapTransforms;
	}
	
	public ArrayList<ZoneDefinition> getZoneDefinitions() {
		return zoneDefinitions;
	}
	
	public boolean loadConfig(String dirPath) {
		File confFile = new File(dirPath + "/" + LocationConstants.GEOFENCE_CONFIG_FILE_NAME);
		
		try (BufferedReader file = new BufferedReader(new InputStreamReader(new FileInputStream(confFile)), BUFFER_SIZE)) {
			String paramsLine = file.readLine();
			// Lines shorter than three characters are skipped and the fields keep their defaults;
			// for example "1;30" gives WGS84 and 30000, the interval being kept in milliseconds.
			if (paramsLine != null && paramsLine.length() >= 3) {
				String[] params = paramsLine.split(";");
				
				coordinateSystem = CoordinateSystem.fromValue(Integer.parseInt(params[0]));
				refreshInterval = 1000 * Integer.parseInt(params[1]);
			}
			
		} catch (Exception ex) {
			// Any read or parse error, including a missing file or too few fields, ends the load
			// with false.
			Log.d("Geofencing", "Exception while parsing config", ex);
			return false;
		}
		
		return true;
	}
	
	public boolean loadMaps(String dirPath) {
		// The map is replaced before reading, so a failed call leaves only the lines parsed before
		// the error.
		mapTransforms = new HashMap<Integer, MapTransform>();
		
		File mapsFile = new File(dirPath + "/" + LocationConstants.GEOFENCE_MAPS_FILE_NAME);
		try (BufferedReader file = new BufferedReader(new InputStreamReader(new FileInputStream(mapsFile)), BUFFER_SIZE)) {
			String mapLine;
			
			while ((mapLine = file.readLine()) != null) {
				// Lines shorter than 15 characters are skipped; others must hold
				// id;a;b;c;d;tx;ty;scale, and a repeated id replaces the earlier transform.
				if (mapLine.length() >= 15) {
					String[] params = mapLine.split(";");
					
					int mapId = Integer.parseInt(params[0]);
					double a = Double.parseDouble(params[1]);
					double b = Double.parseDouble(params[2]);
					double c = Double.parseDouble(params[3]);
					double d = Double.parseDouble(params[4]);
					double tx = Double.parseDouble(params[5]);
					double ty = Double.parseDouble(params[6]);
					double s = Double.parseDouble(params[7]);
					
					MapTransform mapTransform = new MapTransform(mapId, a, b, c, d, tx, ty, s);
					mapTransforms.put(mapId, mapTransform);
				}
			}	
		} catch (Exception ex) {
			Log.d("Geofencing", "Exception while parsing maps", ex);
			return false;
		}
		
		return true;
	}
	
	public boolean loadZones (String dirPath) {
		File geofenceFile = new File(dirPath + "/" + LocationConstants.GEOFENCE_FILE_NAME);
		// Unlike the other two loaders, a missing zone file returns false without logging
		// anything.
		if (geofenceFile.exists()) {
			try (InputStream is = new BufferedInputStream(new FileInputStream(geofenceFile))) {
				ProtoGeofence.PBGeofence geofence = ProtoGeofence.PBGeofence.parseFrom(is);
				
				zoneDefinitions = new ArrayList<ZoneDefinition>(geofence.getZonesCount());
				List<ProtoZone.PBGeofenceZone> zonesDef = geofence.getZonesList();
				
				for (ProtoZone.PBGeofenceZone protoZone: zonesDef) {
					ZoneDefinition definition = new ZoneDefinition(protoZone);
					zoneDefinitions.add(definition);
				}
				return true;
			} catch (Exception ex){
				Log.d("Geofencing", "Unable parse protobuf file :", ex);
				return false;
			}
		}
		
		return false;
	}
}
