/*
 * Lazily built singleton that writes each telemetry event to the SDK's debug log as one line taken
 * from the event's toString; isStarted only reflects whether the SDK setup has run.
 */
package com.ralnono.analytics;

import com.ralnono.analytics.entities.AnalyticsGenericEvent;
import com.ralnono.analytics.entities.AnalyticsLocationEvent;
import com.ralnono.common.utils.Log;
import com.ralnono.init.InitProvider;

/**
 * The SDK's telemetry: events are written to the SDK's log.
 */
public final class AnalyticsManager {

	private static final String LOG_TAG = "RALNONO_ANALYTICS";

	private static AnalyticsManager instance = null;

	private AnalyticsManager() {
	}

	/**
	 * Synchronized so that the first callers on different threads still share one instance.
	 */
	public static synchronized AnalyticsManager getInstance() {
		if (instance == null) {
			instance = new AnalyticsManager();
		}
		return instance;
	}

	/** @return true once the SDK is set up */
	public boolean isStarted() {
		return InitProvider.getInstance().isInitialized();
	}

	public void addGenericEvent(AnalyticsGenericEvent event) {
		Log.d(LOG_TAG, event.toString());
	}

	public void addLocationEvent(AnalyticsLocationEvent event) {
		Log.d(LOG_TAG, event.toString());
	}
}
