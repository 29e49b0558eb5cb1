/*
 * Process-wide singleton holding the SDK setup, which the other modules read through getters. init
 * replaces all values at once and stamps a data update time. hasPackage looks for a package's
 * folder under the data folder. Before init, the getters return null or 0.
 */
package com.ralnono.init;

import android.content.Context;

import java.io.File;

/**
 * The SDK's setup: the app's context, its site, version and language, the LBS web service's URL
 * and the folder holding the data packages. Call {@link #init} before using the SDK.
 */
public final class InitProvider {

	private static InitProvider instance = null;

	private Context context = null;
	private int siteId = 0;
	private int appVersion = 0;
	private String lang = null;
	private String lbsUrl = null;
	private String dataDirPath = null;
	private long lastDataUpdateTime = 0;
	/**
	 * Written last in init and volatile, so a thread that reads it as true also sees the values
	 * that call stored.
	 */
	private volatile boolean initialized = false;

	private InitProvider() {
	}

	/**
	 * Synchronized so that the first callers on different threads share one instance.
	 */
	public static synchronized InitProvider getInstance() {
		if (instance == null) {
			instance = new InitProvider();
		}
		return instance;
	}

	/**
	 * Sets the SDK up. Calling it again replaces the setup and counts as a data update, so the
	 * location modules built before are cleared.
	 * @param context the application context, for resources
	 * @param siteId the site id, part of the LBS web service's paths
	 * @param appVersion the app's version, part of the LBS web service's paths
	 * @param lang the language code, part of the LBS web service's paths
	 * @param lbsUrl the LBS web service's base URL, such as "http://host:port"
	 * @param dataDirPath the folder that holds one folder per data package
	 */
	public synchronized void init(Context context, int siteId, int appVersion, String lang, String lbsUrl, String dataDirPath) {
		this.context = context;
		this.siteId = siteId;
		this.appVersion = appVersion;
		this.lang = lang;
		this.lbsUrl = lbsUrl;
		this.dataDirPath = dataDirPath;
		// Strictly increasing even within one millisecond or after the clock steps back: a last
		// value of 1000 with a current time of 1000 gives 1001.
		this.lastDataUpdateTime = Math.max(System.currentTimeMillis(), this.lastDataUpdateTime + 1);
		this.initialized = true;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public Context getContext() {
		return context;
	}

	public int getSiteId() {
		return siteId;
	}

	public int getAppVersion() {
		return appVersion;
	}

	public String getLang() {
		return lang;
	}

	public String getLbsUrl() {
		return lbsUrl;
	}

	public String getDataDirPath() {
		return dataDirPath;
	}

	/** @return when init was last called, in ms; 0 before */
	public long getLastDataUpdateTime() {
		return lastDataUpdateTime;
	}

	/** @return true if the package's folder is in the data folder */
	public boolean hasPackage(EPackageType type) {
		// For example, the data folder example/data with LOCATION checks example/data/location;
		// before init the result is false.
		return dataDirPath != null && new File(dataDirPath, type.getDirName()).isDirectory();
	}
}
