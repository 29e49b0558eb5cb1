package com.ralnono.location.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.ralnono.common.utils.Log;
import com.ralnono.location.LocationProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles the Bluetooth LE scanning
 * <br/>Note: BLE scanning is only available for SDK 18+
 */
public class BleController extends BroadcastReceiver {

    /**
     * The tag/category used for logging
     */
    public static final String LOG_TAG = "RALNONO_LOCATION_BLE";

    /**
     * The minimum Android SDK version to use for BLE
     */
    private static final int MIN_SDK_VERSION = 18;
    /**
     * A utility used to display dates
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    /**
     * The manager used to handle BLE operations
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The listener to be notified of BLE events
     */
    private BleListener listener;
    /**
     * True to define that the intent filter is registered, false otherwise
     */
    private boolean receiverRegistered = false;
    /**
     * True if the BLE controller is started, false otherwise
     */
    private volatile boolean started = false;
    /**
     * True if BLE is enabled, false otherwise
     */
    private boolean bleEnabled = false;
    /**
     * The BLE scanning thread
     */
    private volatile BleScanThread scanThread;
    /**
     * Hold the scan results
     */
    private ArrayList<BleScanResult> scanResults = new ArrayList<>();
    /**
     * Whether a scan has been requested
     */
    private volatile boolean scanRequested = false;
    /**
     * Whether a scan is currently running
     */
    private volatile boolean scanning = false;
    /**
     * The BLE callback to get next scan results
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;

    /**
     * Start the BLE controller and the BLE scanning thread.
     * You must call the method before scanning ({@link #requestScan()}).
     * <br/>Also checks the Bluetooth state.
     * @param context The application context
     * @param listener The listener to be notified of BLE events
     */
    public void start(Context context, BleListener listener) {
        // Only the first call does anything; later calls just log. The listener is stored before
        // the SDK check, so it is kept even when the controller cannot start.
        if(!this.started) {
            this.listener = listener;

            // Below SDK 18 the controller stays not started, so requestScan is ignored and stop
            // does nothing.
            if(Build.VERSION.SDK_INT < BleController.MIN_SDK_VERSION) {
                Log.d(BleController.LOG_TAG, "BLE is not available on this Android version");
                return;
            }

            // getAdapter returns null on devices without Bluetooth; the check below covers that
            // case.
            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            this.bluetoothAdapter = bluetoothManager.getAdapter();
            if(this.bluetoothAdapter == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Log.d(BleController.LOG_TAG, "BLE is not available on this device");
            } else {
                // started must be true before the scan thread starts, because the thread's loop
                // runs only while started is true.
                this.started = true;
                // The callback must exist before the scan thread can pass it to startLeScan.
                this.createScanCallback();
                // The thread is started here only if Bluetooth is already on. Otherwise the
                // STATE_ON broadcast that follows enableBluetooth starts it in onReceive.
                this.checkBluetoothState();
                if (this.bleEnabled) this.startScanThread();
            }
        } else {
            Log.d(BleController.LOG_TAG, "BLE controller already started");
        }
    }

    /**
     * Checks that BLE is available on the device
     * <br/>Note: this method can be called before using {@link #start(Context, BleListener)}
     * @param context The application context
     * @return True if BLE is available, false otherwise
     */
    public boolean isBleAvailable(Context context) {
        if(Build.VERSION.SDK_INT < BleController.MIN_SDK_VERSION) {
            Log.d(BleController.LOG_TAG, "BLE is not available on this Android version");
            return false;
        } else if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stop the BLE controller {@link #start(Context, BleListener)}
     * @param context The application context
     */
    public void stop(Context context) {
        if (this.started) {
            Log.d(BleController.LOG_TAG, "Stopping BLE controller");
            if (this.receiverRegistered) {
                context.unregisterReceiver(this);
                this.receiverRegistered = false;
            }

            this.stopScan();
            this.started = false;
        }
    }

    /**
     * Checks whether the BLE controller is started
     * @return True if the controller is started, false otherwise
     */
    public boolean isStarted() {
        return this.started;
    }

    /**
     * Checks whether BLE is enabled. It does not mean that a scan has started.
     * @return True if enabled, false otherwise
     */
    public boolean isBleEnabled() {
        return this.bleEnabled;
    }

    /**
     * Whether there is currently a BLE scan going on or not
     * @return True if currently scanning, false otherwise
     */
    public boolean isScanning() {
        return this.scanning;
    }

    /**
     * Checks the state of the Bluetooth adapter.
     * <br/>If not enabled yet, it will trigger the {@link BleListener} if necessary.
     */
    private void checkBluetoothState() {
        Log.d(BleController.LOG_TAG, "Checking Bluetooth LE state");
        // Reset first so that a disabled adapter never leaves a true value from an earlier check.
        this.bleEnabled = false;

        if(!this.bluetoothAdapter.isEnabled()) { //Check if BLE is enabled yet
            Log.d(BleController.LOG_TAG, "Bluetooth LE needs to be activated");
            if (this.listener != null) this.listener.onBleActivationRequired();
        } else {
            this.bleEnabled = true;
            if(this.listener != null) this.listener.onBleStateChanged(this.bleEnabled);
        }
    }

    /**
     * Enables the Bluetooth adapter.
     */
    public void enableBluetooth(Context context) {
        if(!this.bluetoothAdapter.isEnabled()) {
            Log.d(BleController.LOG_TAG, "Activating BLE chip");

            // Registered before enable() so the STATE_ON transition cannot be missed. This is the
            // only place the receiver is registered, so stop unregisters it only if this method
            // ran.
            context.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            this.receiverRegistered = true;

            try {
                // enable() only starts the switch; the result arrives later as a broadcast handled
                // in onReceive. If it throws, bleEnabled stays false and the receiver stays
                // registered until stop.
                this.bluetoothAdapter.enable(); //Change BLE state: will trigger a callback from onReceive
            } catch (SecurityException se) {
                Log.d(BleController.LOG_TAG, "Bluetooth needs specific permissions in order to work");
            }
        }
    }

    /**
     * When the BLE adapter state has changed.<br/>
     * This is a relayed event received from the {@link BluetoothAdapter#ACTION_STATE_CHANGED} broadcast. See {@link #enableBluetooth(Context)}.<br/>
     * New state are {@link BluetoothAdapter#STATE_ON}, {@link BluetoothAdapter#STATE_OFF}, {@link BluetoothAdapter#STATE_TURNING_ON}, {@link BluetoothAdapter#STATE_TURNING_OFF}.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(BleController.LOG_TAG, "BLE state changed");

        // Only STATE_OFF and STATE_ON are acted on; the TURNING states fall to default.
        switch ((int) intent.getExtras().get(BluetoothAdapter.EXTRA_STATE)) {
            case BluetoothAdapter.STATE_OFF:
                this.bleEnabled = false;
                // With bleEnabled false, a running scan loop cannot start a new scan.
                this.stopScan();
                break;

            case BluetoothAdapter.STATE_ON:
                this.bleEnabled = true;
                // The thread is started before the listener is told, so a requestScan made from
                // the callback is picked up.
                this.startScanThread();
                if(this.listener != null) this.listener.onBleStateChanged(this.bleEnabled);
                break;

            default:
                break;
        }
    }

    /**
     * Creates the callback that will be registered when the scan starts to handle results
     */
    private void createScanCallback() {
        this.leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // The address is passed on but not stored in the result, and the name may be null
                // for unnamed devices.
                addScanResult(device.getName(), device.getAddress(), rssi);
            }
        };
    }

    /**
     * Request to start a BLE scan.
     * Ignored if the controller is not started.
     */
    public void requestScan() {
        if(this.started) { //Ignore if not started
            // A flag rather than a queue: several requests made before the thread reads it lead to
            // a single scan.
            this.scanRequested = true;
        }
    }

    /**
     * Starts the BLE scan thread
     */
    private void startScanThread() {
        Log.d(BleController.LOG_TAG, "Starting BLE scan thread");
        // A Thread can be started only once, so a running one is kept. stopScan clears this
        // reference so that the next call builds a new thread.
        if(this.scanThread == null) {
            this.scanThread = new BleScanThread("IS_BLE_SCANNING_THREAD", 5);
            this.scanThread.start();
        }
    }

    /**
     * Stops the BLE scan
     */
    private void stopScan() {
        if(this.scanThread != null) {
            Log.d(BleController.LOG_TAG, "Stopping BLE scan");
            // Stops any scan in progress. The scan thread calls stopLeScan again when its timed
            // window ends.
            if(this.leScanCallback != null) this.bluetoothAdapter.stopLeScan(this.leScanCallback);
            this.scanThread = null;
        }
    }

    /**
     * Thread that performs the requested scans.
     * <br/>A BLE scan is asynchronous and does not provide any callback handling the end of the scan.
     * It is the responsibility of the application to stop the scan after a given amount of time.
     */
    private class BleScanThread extends HandlerThread {

        /**
         * Creates the scanning thread
         * @param name The thread name
         * @param priority The thread priority
         */
        public BleScanThread(String name, int priority) {
            super(name, priority);
        }

        @Override
        public void run() {
            // The loop ends when started becomes false or stopScan drops this thread.
            while(started && scanThread == this) {
                // The scanning flag keeps scans from overlapping. A request made while a scan runs
                // is kept for the next round.
                if(bleEnabled && scanRequested && !scanning) { //If an scan has been requested
                    //Start scan
                    scanning = true;
                    scanRequested = false;
                    // Results from an earlier round must not be mixed into this one.
                    synchronized (BleController.this) {
                        scanResults.clear(); //Flush previous results
                    }

                    Log.d(BleController.LOG_TAG, "Starting " + LocationProvider.BLE_SCANNING_DELTA + " milliseconds BLE scan");
                    bluetoothAdapter.startLeScan(leScanCallback);

                    //Wait for the time defined
                    try {
                        // A BLE scan has no end callback, so the scan length is set by this sleep
                        // (LocationProvider.BLE_SCANNING_DELTA ms). An interrupt is only logged,
                        // and the scan then ends early.
                        Thread.sleep(LocationProvider.BLE_SCANNING_DELTA);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    //Stop scan
                    if(leScanCallback != null) bluetoothAdapter.stopLeScan(leScanCallback);

                    //Notify of the scan completion
                    if(started) {
                        // If the controller was stopped during the window, the results are
                        // dropped.
                        synchronized (BleController.this) {
                            notifyScanCompleted(scanResults);
                            // A fresh list is assigned so that later scans never change the list
                            // now held by the listener.
                            scanResults = new ArrayList<>();
                        }
                    }

                    //Flag the scan is completed
                    scanning = false;
                }
            }
        }
    }

    /**
     * BLE scan results with tag name, timestamp and RSSI
     */
    public class BleScanResult {
        /**
         * The BLE Tag name
         */
        public String name;
        /**
         * Scan timestamp, in ms
         */
        public long timestamp;
        /**
         * RSSI value
         */
        public int rssi;

        /**
         * Creates a scan result
         * @param name The name of the BLE tag.
         * @param timestamp The timestamp of the scan (in ms)
         * @param rssi The RSSI value for the tag
         */
        public BleScanResult(String name, long timestamp, int rssi) {
            this.name = name;
            this.timestamp = timestamp;
            this.rssi = rssi;
        }

        /**
         * Creates a copy of the scan result
         */
        public BleScanResult copy() {
            return new BleScanResult(this.name, this.timestamp, this.rssi);
        }
    }

    /**
     * Handles the addition of scan result to the list for the sensor fusion.
     * @param name The BLE tag name
     * @param address BLE tag MAC address
     * @param rssi The RSSI value
     */
    private void addScanResult(String name, String address, int rssi) {
        synchronized (this) {
            // The timestamp is elapsedRealtime, in ms since boot. It can be compared with other
            // results but not with wall-clock time.
            BleScanResult result = new BleScanResult(name, SystemClock.elapsedRealtime(), rssi);
            this.scanResults.add(result);
        }
    }

    /**
     * Handles notifying the listener of a BLE scan completed with valid results.
     * @param results The list of scan results
     */
    private void notifyScanCompleted(final ArrayList<BleScanResult> results) {

        // Each completion runs on a new pool thread, so a slow listener does not hold up the scan
        // loop.
        ExecutorService executor = Executors.newCachedThreadPool();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int size = results.size();
                // Both branches deliver the list, even when it is empty; they differ only in the
                // log message.
                if (size > 0) {
                    if(listener != null) {
                        Log.d(BleController.LOG_TAG, "Sending Ble scan completed with " + size + " BLE aps");
                        listener.onBleScanCompleted(results);
                    }
                } else if(listener != null) {
                    Log.d(BleController.LOG_TAG, "No BLE APs were detected "+dateFormat.format(new Date(System.currentTimeMillis())));
                    listener.onBleScanCompleted(results);
                }
            }
        });
    }
}
