package com.ralnono.location;

/**
 * Times are in milliseconds. COMPASS_REFRESH_INTERVAL (300) sets the gap between azimuth updates,
 * the two timeouts are 15000 (15 s) and 20000 (20 s), and motion data stays valid for 1000 ms. The
 * static fields without final can be changed at runtime. Service paths are templates: ${siteId},
 * ${appVers} and ${lang} appear in every path shown, and the other ${...} tokens match the URLKEY
 * constants used for replacement.
 */
public class LocationConstants {
	/**
	 * This flag is false by default and is not final, so it can be switched at runtime.
	 */
	public static boolean DEBUG_MODE = false;
	
	/**
     * Compass refresh interval.
     * It defines how often azimuth is updated (angle).
     */
	public static long COMPASS_REFRESH_INTERVAL = 300;
	
	/**
	 * Time-out value for request in waitForIti method (15 seconds by default)
	 */
	public static long ITINERARY_WAITFORLOC_TIMEOUT = 15000;
	/**
     * Time out for location request (in ms)
     */
    public static long UNIQUE_LOCATION_REQUEST_TIMEOUT = 20000;

    /**
     * Maximum age (in ms) motion information is still valid
     */
    public static int MOTION_DETECTION_MAX_AGE = 1000;

    /**
     * GPS provider name
     */
    public static final String GPS_PROVIDER_NAME = "gps";

	/**
	 * Default phone model id
	 */
    public static final int DEFAULT_PHONE_MODEL_ID = 0;

	/*
	 * URL PATTERNS CONSTANTS
	 */
	/**
	 * REQST ITI service URL
	 */
	public static String REQUEST_ITI_SERVICE = "/rest/api/${siteId}/${appVers}/iti/road/${lang}";
	
	/**
	 * Init LBS model service URL
	 */
	public static String INIT_LBS_SERVICE = "/rest/api/${siteId}/${appVers}/init/model/${lang}";

	/**
     * REQST FILTER LOCATION service URL
     */
    public static final String REQUEST_LOC_SERVICE_FILTER = "/rest/api/${siteId}/${appVers}/loc/measures";
    
	/**
     * REQST LOCALIZATION service URL
     */
    public static final String REQUEST_LOC_SERVICE_FULL = "/rest/api/${siteId}/${appVers}/loc/measures/mac";
    
    /**
     * PUSH LOCALIZATION service URL
     */
    public static final String PUSH_LOC_SERVICE = "/rest/api/${siteId}/${appVers}/loc/push/${lang}";

	/**
     * Constant used to perform replacement in service URLs
     */
	public static final String URLKEY_NAME = "${name}";
	/**
     * Constant used to perform replacement in service URLs
     */
	public static final String URLKEY_LOGIN = "${login}";
	/**
     * Constant used to perform replacement in service URLs
     */
	public static final String URLKEY_PASS = "${pass}";
	/**
     * Constant used to perform replacement in service URLs
     */
	public static final String URLKEY_GUID = "${GUID}";
	/**
     * Constant used to perform replacement in service URLs
     */
	public static final String URLKEY_GROUP_ID = "${grId}";
	/**
     * Constant used to perform replacement in service URLs
     */
	public static final String URLKEY_GROUP_NAME = "${grName}";
	/**
     * Constant used to perform replacement in service URLs
     */
	public static final String URLKEY_STATUS = "${status}";
	/**
     * Constant used to perform replacement in service URLs
     */
	public static final String URLKEY_EVENT_EXT_ID = "${eventExtID}";
	/**
     * Constant used to perform replacement in service URLs
     */
	public static final String URLKEY_EVENT_NAME = "${eventName}";
	/**
     * Constant used to perform replacement in service URLs
     */
	public static final String URLKEY_DATE_BEGIN = "${dateBegin}";
	/**
     * Constant used to perform replacement in service URLs
     */
	public static final String URLKEY_DATE_END = "${dateEnd}";
	/**
     * Constant used to perform replacement in service URLs
     */
	public static final String URLKEY_DATE_CLOSE = "${dateClose}";
	/**
     * Constant used to perform replacement in service URLs
     */
	public static final String URLKEY_EXCLUSIVE = "${isExclu}";
	
	/*
	 * FILE NAME FOR OFFLINE MAPS
	 */
	public static final String TERMINALS_FILE_NAME = "terminals.csv";
	/**
	 * These are file names for offline map data.
	 */
	public static final String WIFI_APS_FILE_NAME = "wap.txt";
    /**
     * On case-sensitive file systems the capital B has to match the stored file exactly, unlike
     * the lowercase wap.txt.
     */
    public static final String BLE_APS_FILE_NAME = "Bap.txt";
    public static final String ITI_FILE_NAME = "graph.bin";
    public static final String GEOFENCE_FILE_NAME = "geofence.bin";
    public static final String GEOFENCE_CONFIG_FILE_NAME = "geoConf.csv";
    public static final String GEOFENCE_MAPS_FILE_NAME = "mapsSettings.csv";
    
    /*
	 * MEET ME - INTERNAL
	 */
	/**
     * Meet-Me internal get groups service URL
     */
    public static final String MM_INS_GETGROUPS_SERVICE = "/rest/api/${siteId}/${appVers}/meetme/vendor/getgroups/${lang}";
	/**
     * Meet-Me internal login service URL
     */
	public static final String MM_INS_CONNECTUSER_SERVICE = 
			"/rest/api/${siteId}/${appVers}/meetme/vendor/connectuser/${lang}?Log=${login}&Pass=${pass}";
	/**
     * Meet-Me internal create account service URL
     */
	public static final String MM_INS_CREATEUSER_SERVICE = 
			"/rest/api/${siteId}/${appVers}/meetme/vendor/createuser/${lang}?Log=${login}&Pass=${pass}&Nick=${name}";
	/**
     * Meet-Me internal join group service URL
     */
	public static final String MM_INS_JOINGROUP_SERVICE = "/rest/api/${siteId}/${appVers}/meetme/vendor/joingroup/${lang}"
		+ "?GUID=${GUID}&GId=${grId}&Pass=${pass}&Exclu=${isExclu}";
	/**
     * Meet-Me internal create group service URL
     */
	public static final String MM_INS_CREATEGROUP_SERVICE = "/rest/api/${siteId}/${appVers}/meetme/vendor/creategroup/${lang}"
		+ "?GUID=${GUID}&GName=${grName}&Pass=${pass}&End=${dateEnd}&Close=${dateClose}&Exclu=${isExclu}";
	/**
     * Meet-Me internal leave group service URL
     */
	public static final String MM_INS_LEAVEGROUPS_SERVICE = 
			"/rest/api/${siteId}/${appVers}/meetme/vendor/leavegroup/${lang}?GUID=${GUID}&GroupIds=${grId}";
	/**
     * Meet-Me internal change user status in group service URL
     */
	public static final String MM_INS_CHANGESTATUS_SERVICE 
			= "/rest/api/${siteId}/${appVers}/meetme/vendor/changestatus/${lang}?GUID=${GUID}&GroupIds=${grId}&Status=${status}";
	/**
     * Meet-Me internal refresh groups state service URL
     */
	public static final String MM_INS_REFRESHGROUPS_SERVICE 
			= "/rest/api/${siteId}/${appVers}/meetme/vendor/getactivegroups/${lang}?GUID=${GUID}";
	/**
     * Meet-Me internal create temporary account service URL
     */
	public static final String MM_INS_CREATETMPUSER_SERVICE = 
			"/rest/api/${siteId}/${appVers}/meetme/vendor/createtempuser/${lang}?Nick=${name}";
	
	/**
     * Meet-Me external connect account service URL
     */
	public static final String MM_EXT_CONNECTUSER_SERVICE = "/rest/api/${siteId}/${appVers}/meetme/external/connectuser/${lang}";
	/**
     * Meet-Me external join group service URL
     */
	public static final String MM_EXT_JOINGROUP_SERVICE = "/rest/api/${siteId}/${appVers}/meetme/external/joingroup/${lang}"
		+ "?GUID=${GUID}&EId=${eventExtID}&EName=${eventName}&Begin=${dateBegin}&End=${dateEnd}&Exclu=${isExclu}";
	/**
     * Meet-Me external leave group service URL
     */
	public static final String MM_EXT_LEAVEGROUPS_SERVICE = "/rest/api/${siteId}/${appVers}/meetme/external/leavegroup/${lang}";
	/**
     * Meet-Me external change user status in group service URL
     */
	public static final String MM_EXT_CHANGESTATUS_SERVICE 
			= "/rest/api/${siteId}/${appVers}/meetme/external/changestatus/${lang}?GUID=${GUID}&GroupIds=${grId}&Status=${status}";
	/**
     * Meet-Me external refresh groups state service URL
     */
	public static final String MM_EXT_REFRESHGROUPS_SERVICE 
			= "/rest/api/${siteId}/${appVers}/meetme/external/getactivegroups/${lang}";

}
