package com.ralnono.location.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.ralnono.common.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * WifiController handles WiFi scanning
 *
 */
public class WifiController extends BroadcastReceiver {
    /**
     * Tag used in logging
     */
    private static final String LOG_TAG             = "RALNONO_LOCATION_WIFI";
    /**
     * Tag used to get Wi-Fi lock
     */
    private static final String WIFI_LOCK_TAG       = "ralnonoWifiLock";
    /**
     * Timeout used when waiting for {@link #enableWifi()} to enable Wifi.
     */
    private static final long ENABLE_TIMEOUT_MS     = 10000;

    /**
     * Listener for WIFI events
     */
    private WifiListener listener                   = null;
    /**
     * The manager used to handle WIFI operations
     */
    private WifiManager wifiManager;
    /**
     * A lock to prevent devices going into sleep mode while scanning
     */
    private WifiManager.WifiLock wifiLock;

    /**
     * True to define that the intent filter is registered, false otherwise
     */
    private boolean receiverRegistered              = false;
    /**
     * True if the controller is started, false otherwise
     */
    private volatile boolean started                = false;
    /**
     * True if the WIFI is enabled, false otherwise
     */
    private volatile boolean wifiEnabled            = false;
    /**
     * True if a WIFI scan is pending result, false otherwise
     */
    private volatile boolean scanPending            = false;
    /**
     * True if a WIFI scan is requested, but not performed yet, false otherwise
     */
    private volatile boolean scanRequested          = false;
    /**
     * The WIFI scanning thread
     */
    private volatile WifiScanThread scanThread      = null;

    /**
     * Starts the Wifi controller. Scans are then requested using the {@link #requestScan()} method.
     * @param ctx The application context
     * @param listener The listener to be notified of the WIFI scan results
     */
    public void start(final Context ctx, final WifiListener listener) {
        // started is set before the feature check. A device without Wi-Fi therefore reports
        // started with no wifiManager, and requestScan does nothing.
        if(!this.started) {
            Log.d(this.LOG_TAG, "Starting WIFI controller");
            this.started = true;
            this.listener = listener;

            if(!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI)) {
                Log.d(this.LOG_TAG, "WIFI is not available on this device");
            } else {
                this.started = true;
                this.wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                // A scan-only lock keeps Wi-Fi available for scanning; it is held until stop
                // releases it.
                this.wifiLock = this.wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, WIFI_LOCK_TAG);
                this.wifiLock.acquire();
                // Registered before any scan starts, so SCAN_RESULTS_AVAILABLE broadcasts reach
                // onReceive.
                this.registerScanReceiver(ctx);
                this.checkWifiState();
                // If Wi-Fi is off, enableWifi starts the thread once Wi-Fi comes up.
                if (this.wifiEnabled) this.startScanThread();
            }
        } else {
            Log.d(LOG_TAG, "WIFI controller already started");
        }
    }

    /**
     * Stops the Wifi controller
     * @param ctx The application context
     */
    public void stop(final Context ctx) {
        if(this.started) {
            Log.d(LOG_TAG, "Stopping WIFI controller");
            // Nulling these makes onReceive, requestScan and the enableWifi thread stop acting
            // after stop.
            this.listener = null;
            this.wifiManager = null;
            if(this.receiverRegistered) {
                this.receiverRegistered = false;
                ctx.unregisterReceiver(this);
            }
            if(this.wifiLock != null) this.wifiLock.release();
            // The running thread is not interrupted; it leaves its loop within about 1 s, once it
            // sees it is no longer the scan thread.
            this.scanThread = null;
            this.started = false;
            this.scanPending = false;
            this.scanRequested = false;
        }
    }

    /**
     * Gets the state of the controller
     * @return True if the controller is started, false otherwise
     */
    public boolean isStarted() {
        return this.started;
    }

    /**
     * Checks if Wi-Fi is enabled or not.
     * <br/>Note that it does not mean an actual Wi-Fi scan is happening
     * @return True if Wi-Fi is enabled, false otherwise
     */
    public boolean isWifiEnabled() {
        return this.wifiEnabled;
    }

    /**
     * Whether there is a Wi-Fi scan pending.
     * <br/>This flag is set to true once a scan has been started, and ends when the {@link WifiListener#onScanResults(List)} is triggered.
     * @return True if a scan is pending, false otherwise
     */
    public boolean isScanPending() {
        return this.scanPending;
    }

    /**
     * Checks the Wifi state.
     */
    private void checkWifiState() {
        Log.d(LOG_TAG, "Checking Wifi state");

        this.wifiEnabled = false;

        // wifiManager is null when the device has no Wi-Fi; wifiEnabled then stays false.
        if(this.wifiManager == null) return;

        if(!this.wifiManager.isWifiEnabled()) {
            Log.d(LOG_TAG, "WIFI needs to be activated");
            if(this.listener != null) {
                this.listener.onWifiDisabled();
            }
        } else {
            this.wifiEnabled = true;
            if(this.listener != null) {
                this.listener.onWifiStateChanged(this.wifiEnabled);
            }
        }
    }

    /**
     * Enables Wi-Fi.
     * <br/>Asynchronous process, will call the {@link WifiListener#onWifiStateChanged(boolean)}
     * when Wi-Fi is enabled or when {@value #ENABLE_TIMEOUT_MS} milliseconds are elapsed.
     * <br/>Note that it does not mean an actual Wi-Fi scan starts.
     */
    public void enableWifi() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final WifiManager manager = wifiManager;
                // If the request is refused or there is no manager, the listener gets the current
                // state straight away.
                if(manager == null || !manager.setWifiEnabled(true)) {
                    final WifiListener l = listener;
                    if(l != null) l.onWifiStateChanged(wifiEnabled);
                    return;
                }

                // elapsedRealtime is monotonic, so changes to the wall clock do not shorten or
                // stretch the timeout.
                final long startTime = SystemClock.elapsedRealtime(); //Get a timestamp in order to detect timeout
                long time = 0;
                wifiEnabled = false;

                // Polls every 500 ms for up to ENABLE_TIMEOUT_MS (10000 ms), which is about 20
                // checks.
                while(!wifiEnabled && time < ENABLE_TIMEOUT_MS) {
                    if(manager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                        Log.d(LOG_TAG, "Wifi activated");
                        wifiEnabled = true;
                    } else {
                        try {
                            Thread.sleep(500L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        time = SystemClock.elapsedRealtime() - startTime;
                    }
                }

                // A null listener means stop ran meanwhile, so no thread is started and no one is
                // notified.
                final WifiListener l = listener;
                if(l != null) {
                    // The thread is started before notifying, so a requestScan made from the
                    // callback is served.
                    if(wifiEnabled) startScanThread();
                    l.onWifiStateChanged(wifiEnabled);
                }
            }
        }).start();
    }

    /**
     * Adds a broadcast listener that will receive WIFI AP scan results
     * @param context The application context
     */
    private void registerScanReceiver(final Context context) {
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        context.registerReceiver(this, filter);
        this.receiverRegistered = true;
    }

    /**
     * Requests a WIFI scan.
     * <br/>You will be notified of the result of this scan only
     */
    public void requestScan() {
        // Requests are dropped without a log when there is no manager (no Wi-Fi, or stopped).
        if(this.wifiManager != null) {
            if (this.started) {
                this.scanRequested = true;
            } else {
                Log.d(LOG_TAG, "Wifi scan requested BUT controller not started");
            }
        }
    }

    private void startScanThread() {
        Log.d(this.LOG_TAG, "Start the Wifi scanning thread");
        if(this.scanThread == null) {
            this.scanThread = new WifiScanThread("IS_WIFI_SCANNING_THREAD", 5);
            this.scanThread.start();
        }
    }

    /**
     * A broadcast receiver handling WIFI information
     */
    @Override
    public void onReceive(Context c, Intent intent) {
        // Any scan-results broadcast is forwarded, including ones this controller did not start.
        if(this.wifiManager != null && this.listener != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Log.d(LOG_TAG,"Receiving WIFI data at "+sdf.format(new Date(System.currentTimeMillis())));
            this.listener.onScanResults(this.wifiManager.getScanResults());
            // Cleared only after the listener returns, so the next scan cannot start while results
            // are still being handled.
            this.scanPending = false;
        }
    }

    /**
     * Thread that performs the requested WIFI scans
     */
    private class WifiScanThread extends HandlerThread {

        public WifiScanThread(String name, int priority) {
            super(name, priority);
        }

        @Override
        public void run() {
            while (started && scanThread == this) {
                Log.d(LOG_TAG, "mIsScanRequested = " + scanRequested);
                Log.d(LOG_TAG, "mIsScanPending = " + scanPending);
                // At most one scan is in flight. A new one waits until onReceive clears
                // scanPending, and stays blocked if no results broadcast arrives.
                if(wifiManager != null && scanRequested && !scanPending) {
                    Log.d("RALNONO_LOCATION_SERVICE_EMBEDDED", "Requesting WIFI scan");
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    Log.d(LOG_TAG, "Starting a WIFI scan at " + sdf.format(new Date(System.currentTimeMillis())));
                    scanRequested = false;
                    scanPending = true;
                    wifiManager.startScan();

                    try {
                        // 500 ms after starting a scan, 1000 ms while idle, so a request can wait
                        // up to about 1 s before its scan starts.
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
