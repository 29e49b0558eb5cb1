/*
 * Plays the Android side around the SDK with Robolectric shadows; its static state (data folder,
 * service controller, beacons in range, feeder thread) is shared by every test in the JVM. Calls
 * go in order: setUp, createService before the SDK starts, connect after it (start does all
 * three), and tearDown at the end, which also ends the feeder. Wi-Fi scans arrive as a broadcast
 * run by idling the main looper, sensor events go straight to the registered listeners, and a
 * feeder thread advertises the beacons whenever the SDK opens a BLE scan. Events queues listener
 * calls under its own lock for tests to wait on.
 */
package com.ralnono.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.ralnono.common.RalnonoError;
import com.ralnono.init.EPackageType;
import com.ralnono.init.InitProvider;
import com.ralnono.location.ILocationListener;
import com.ralnono.location.InsLocation;
import com.ralnono.location.LocationProvider;
import com.ralnono.location.LocationService;
import com.ralnono.proto.iti.embedded.ProtoEdge;
import com.ralnono.proto.iti.embedded.ProtoGraph;
import com.ralnono.proto.iti.embedded.ProtoItiCost;
import com.ralnono.proto.iti.embedded.ProtoVertex;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The host's part of the tests, what Android does for an app that uses the SDK: one data folder per
 * JVM (location package written in it, other packages are written by their tests into
 * {@link #dataDir()}), the SDK initialised with it, the LocationService created, started and bound
 * when the SDK asks for it, and the devices fed (Wi-Fi scans, BLE advertisements, sensor events).
 * A test calls {@link #setUp()} before anything else and {@link #tearDown()} at its end.
 */
public final class TestHost {

	/** Wi-Fi access points of the location package: id;bssid;mapId;x;y */
	public static final String WAP = "1;00:11:22:33:44:01;1;10;10\n2;00:11:22:33:44:02;1;30;10\n"
			+ "3;00:11:22:33:44:03;1;30;30\n";
	/** BLE beacons of the location package: id;tagName;mapId;x;y */
	public static final String BAP = "1;TAG-A;1;0;0\n2;TAG-B;1;0;20\n";

	/**
	 * Created once per JVM by dataDir and not deleted here; setUp compares its path with the SDK's
	 * data folder.
	 */
	private static File dataDir;
	/**
	 * Set by createService and cleared by destroyService and tearDown; connect needs it set.
	 */
	private static ServiceController<LocationService> service;
	/** The beacons in range, each advertising once in every BLE scan window */
	private static volatile List<Object[]> beacons = new ArrayList<Object[]>();
	/**
	 * feedBeacons loops only while this field names its own thread, so setting it to null or to a
	 * new feeder ends the old loop.
	 */
	private static volatile Thread feeder;

	private TestHost() {
	}

	/** @return the data folder of this JVM, with the location package (wap.txt, Bap.txt) */
	public static synchronized File dataDir() {
		// The lock keeps two threads from creating two folders. The field is set only after both
		// files are written, so a failed write leaves it null and the next call tries again.
		if (dataDir == null) {
			try {
				File dir = Files.createTempDirectory("ralnono-data").toFile();
				File location = new File(dir, "location");
				location.mkdirs();
				Files.write(new File(location, "wap.txt").toPath(), WAP.getBytes());
				Files.write(new File(location, "Bap.txt").toPath(), BAP.getBytes());
				dataDir = dir;
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return dataDir;
	}

	/**
	 * Writes the itinerary package's graph.bin. Level 1: a (0,0) - b (100,0) - c (200,0), and
	 * b - x (100,100) - c; connector c - d (level 2, 200,0); level 2: d - e (200,100), e - z (500,500)
	 * blocking. Edges e1 a-b, e2 b-c, e3 b-x, e4 x-c, e5 c-d, e6 d-e, e7 e-z; b - c costs 1000 in PMR
	 * mode.
	 */
	public static void writeGraph() throws IOException {
		// Vertices go in before the edges that name them by id; each edge's first cost is its
		// normal cost and its second cost is the PMR one.
		ProtoGraph.Graph.Builder g = ProtoGraph.Graph.newBuilder();
		vertex(g, "a", 1, 0, 0);
		vertex(g, "b", 1, 100, 0);
		vertex(g, "c", 1, 200, 0);
		vertex(g, "x", 1, 100, 100);
		vertex(g, "d", 2, 200, 0);
		vertex(g, "e", 2, 200, 100);
		vertex(g, "z", 2, 500, 500);
		edge(g, "e1", "a", "b", 100, 100, 70, false);
		// e2 costs 100 as first cost and 1000 as second, while b-x-c costs 150 + 150 = 300 under
		// both, so the cheaper way from b to c differs between the two costs.
		edge(g, "e2", "b", "c", 100, 1000, 70, false);
		edge(g, "e3", "b", "x", 150, 150, 70, false);
		edge(g, "e4", "x", "c", 150, 150, 100, false);
		edge(g, "e5", "c", "d", 50, 50, 30, false);
		edge(g, "e6", "d", "e", 100, 100, 70, false);
		// e7 is the only blocking edge.
		edge(g, "e7", "e", "z", 10, 10, 10, true);
		// The itinerary package is written beside the location package, in the folder
		// EPackageType.ITINERARY names.
		File dir = new File(dataDir(), EPackageType.ITINERARY.getDirName());
		dir.mkdirs();
		// try-with-resources closes the file even if writeTo throws.
		try (OutputStream out = new FileOutputStream(new File(dir, "graph.bin"))) {
			g.build().writeTo(out);
		}
	}

	private static void vertex(ProtoGraph.Graph.Builder g, String id, int level, int x, int y) {
		// Levels are stored as strings: level 1 becomes "1".
		g.addVertex(ProtoVertex.Vertex.newBuilder().setId(id).setLocation(
				ProtoVertex.VertexLocation.newBuilder().setLevelId(String.valueOf(level)).setX(x).setY(y)));
	}

	private static void edge(ProtoGraph.Graph.Builder g, String id, String src, String dest, int cost, int pmrCost,
			int time, boolean blocking) {
		g.addEdge(ProtoEdge.Edge.newBuilder().setId(id).setSrcVertexId(src).setDestVertexId(dest)
				.setCost(ProtoItiCost.ItiCost.newBuilder().setFirstCost(cost).setSecondCost(pmrCost))
				.setTime(time).setBlocking(blocking));
	}

	/** Same as {@link #setUp(String)} keeping the LBS URL already given (none: a closed port) */
	public static Application setUp() {
		return setUp(null);
	}

	/**
	 * Initialises the SDK with the data folder (once, and again when the LBS URL or the folder was
	 * changed), and gives the device Wi-Fi and BLE, both on.
	 *
	 * @param lbsUrl the LBS server's URL, null to keep the current one
	 * @return the application
	 */
	public static Application setUp(String lbsUrl) {
		Application app = RuntimeEnvironment.getApplication();
		InitProvider init = InitProvider.getInstance();
		if (lbsUrl == null) {
			// Without a URL and without an initialised SDK, the URL names a port closedPort has
			// just opened and closed, so no server of these tests listens there.
			lbsUrl = init.isInitialized() ? init.getLbsUrl() : "http://127.0.0.1:" + closedPort();
		}
		// When the URL and the folder path match the SDK's, init is skipped and the SDK keeps its
		// state from the previous test.
		if (!init.isInitialized() || !lbsUrl.equals(init.getLbsUrl()) || !dataDir().getPath().equals(init.getDataDirPath())) {
			init.init(app, 1, 1, "en", lbsUrl, dataDir().getPath());
		}
		// Features, Wi-Fi and Bluetooth are set again on every call, since an earlier test may
		// have turned them off.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		wifi(true);
		bluetooth().setEnabled(true);
		// scan windows shorter than the service's 500 ms loop leave a gap the beacon feeder sees
		LocationProvider.getInstance().setBleScanTime(200);
		// Beacons set by the previous test are dropped.
		beacons = new ArrayList<Object[]>();
		return app;
	}

	/** Creates the LocationService that the SDK will start and bind (call before starting it) */
	public static LocationService createService() {
		Application app = RuntimeEnvironment.getApplication();
		// Kept in the static field so that connect, destroyService and tearDown reach this same
		// controller.
		service = Robolectric.buildService(LocationService.class).create();
		// the connection is made inside the SDK's bindService call, not posted to the main looper
		// after it: no idle can come too early
		shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
		// Binding to LocationService hands the SDK the binder of this very instance, so the SDK
		// and the test work on the same service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
				service.get().onBind(null));
		// Writing the field starts this feeder's loop and ends any earlier feeder's loop.
		feeder = new Thread(TestHost::feedBeacons, "beacon feeder");
		feeder.start();
		return service.get();
	}

	/** Delivers the start the SDK asked for (it binds by itself); call after starting the SDK */
	public static LocationService connect() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = null;
		// the SDK starts then binds the service on a thread of its own
		for (int i = 0; i < 1000 && (intent = shadowOf(app).getNextStartedService()) == null; i++) {
			sleep(10);
		}
		if (intent == null) {
			throw new AssertionError("the SDK did not start the LocationService");
		}
		// The start is delivered by hand with flags 0 and start id 1.
		service.get().onStartCommand(intent, 0, 1);
		return service.get();
	}

	/** Creates the service, starts the SDK with the listener and flags, connects the service */
	public static LocationService start(ILocationListener listener, int flags) {
		createService();
		LocationProvider.getInstance().start(RuntimeEnvironment.getApplication(), listener, flags);
		return connect();
	}

	/**
	 * Destroys the service as the system does, the SDK still bound to it.
	 *
	 * @return whether its onDestroy returned within 5 s
	 */
	public static boolean destroyService() {
		// The method reference is bound here, so clearing the field next does not change which
		// service is destroyed; with the field cleared, tearDown skips its own destroy.
		Thread destroy = new Thread(service.get()::onDestroy);
		service = null;
		// As a daemon, an onDestroy that never returns does not keep the JVM alive.
		destroy.setDaemon(true);
		destroy.start();
		try {
			destroy.join(5000);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		// False when onDestroy is still running after the 5 s join.
		return !destroy.isAlive();
	}

	/** Stops the SDK and destroys the service; returns once its location thread has ended */
	public static void tearDown() {
		// The SDK stops before the service is destroyed, and the BLE scan time goes back from
		// setUp's 200 to 2000.
		LocationProvider.getInstance().stop();
		LocationProvider.getInstance().setBleScanTime(2000);
		if (service != null) {
			// ends a session even if the SDK never got connected
			service.get().setLocationProvider(null);
			// onDestroy waits for the location thread to end
			service.destroy();
			service = null;
		}
		// The field is cleared first so the feeder's loop check fails; the join then waits at most
		// 5 s for it to exit.
		Thread t = feeder;
		feeder = null;
		if (t != null) {
			try {
				t.join(5000);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Turns the device's Wi-Fi on or off */
	public static void wifi(boolean on) {
		// Only the shadow's reported state changes; the radio is not otherwise simulated.
		shadowOf(wifiManager()).setWifiState(on ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED);
	}

	public static WifiManager wifiManager() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	public static ShadowBluetoothAdapter bluetooth() {
		return shadowOf(BluetoothAdapter.getDefaultAdapter());
	}

	/**
	 * A Wi-Fi scan: the results, then their broadcast delivered.
	 *
	 * @param bssidsAndLevels BSSID (String), level (Integer), ...
	 */
	public static void wifiScan(Object... bssidsAndLevels) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		// Arguments come in pairs, so an odd count fails on the missing level. Each result gets a
		// 2.4 GHz frequency.
		for (int i = 0; i < bssidsAndLevels.length; i += 2) {
			ScanResult result = new ScanResult();
			result.BSSID = (String) bssidsAndLevels[i];
			result.level = (Integer) bssidsAndLevels[i + 1];
			result.frequency = 2412;
			results.add(result);
		}
		shadowOf(wifiManager()).setScanResults(results);
		// sendBroadcast only queues the delivery on the main looper; idle runs the receivers
		// before this method returns.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		idle();
	}

	/**
	 * Sets the beacons in range: each advertises once in every following BLE scan window.
	 *
	 * @param namesAndRssis tag name (String), RSSI (Integer), ...
	 */
	public static void beacons(Object... namesAndRssis) {
		List<Object[]> list = new ArrayList<Object[]>();
		for (int i = 0; i < namesAndRssis.length; i += 2) {
			// The address comes from the pair index i (0, 2, 4, ...): with two beacons they end in
			// 00 and 02.
			BluetoothDevice device = ShadowBluetoothDevice.newInstance(String.format("00:00:00:00:00:%02X", i));
			shadowOf(device).setName((String) namesAndRssis[i]);
			list.add(new Object[] {device, namesAndRssis[i + 1]});
		}
		// The list is swapped in one volatile write, so the feeder reads either the old beacons or
		// the new ones, never a half-built list.
		beacons = list;
	}

	/** Advertises the beacons once at the opening of each BLE scan window, until tearDown */
	private static void feedBeacons() {
		ShadowBluetoothAdapter adapter = bluetooth();
		boolean open = false;
		// Every 2 ms it checks for a scan callback; open records whether one existed at the last
		// check, so beacons are sent once when a window opens and not again until the callback
		// goes away and returns.
		while (feeder == Thread.currentThread()) {
			BluetoothAdapter.LeScanCallback callback = null;
			try {
				// Only the first registered callback receives the advertisements.
				Iterator<BluetoothAdapter.LeScanCallback> it = adapter.getLeScanCallbacks().iterator();
				callback = it.hasNext() ? it.next() : null;
			} catch (RuntimeException e) {
				// the set changed while read: the next poll sees it
				continue;
			}
			if (callback != null && !open) {
				for (Object[] beacon : beacons) {
					// Each advertisement has an empty scan record and the RSSI given to beacons.
					callback.onLeScan((BluetoothDevice) beacon[0], (Integer) beacon[1], new byte[0]);
				}
			}
			open = callback != null;
			sleep(2);
		}
	}

	/** @return the device's sensor of that type, added if the device has none yet */
	public static Sensor sensor(int type) {
		SensorManager manager = sensorManager();
		// The sensor is added only when missing, so repeated calls add no more sensors.
		if (manager.getDefaultSensor(type) == null) {
			shadowOf(manager).addSensor(ShadowSensor.newInstance(type));
		}
		return manager.getDefaultSensor(type);
	}

	/** Sends a sensor event to the registered listeners */
	public static void sensorEvent(Sensor sensor, float... values) {
		// Events always carry HIGH accuracy; other accuracies are reported through sensorAccuracy.
		shadowOf(sensorManager()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
						.setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
	}

	/** Tells the registered listeners that the sensor's accuracy changed */
	public static void sensorAccuracy(Sensor sensor, int accuracy) {
		ShadowSensorManager shadow = shadowOf(sensorManager());
		for (SensorEventListener listener : shadow.getListeners()) {
			listener.onAccuracyChanged(sensor, accuracy);
		}
	}

	private static SensorManager sensorManager() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/** Runs what is queued on the main looper (broadcasts) */
	public static void idle() {
		// Runs the queued main-looper tasks on the calling thread before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Interruption becomes an unchecked exception, so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	private static int closedPort() {
		// Port 0 lets the system pick a free port; the socket closes on return, so nothing listens
		// on that port afterwards.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * An ILocationListener that records what it gets, for tests to wait on: "init" (success,
	 * error), "location" (InsLocation), "lost" (InsLocation), "azimuth" (Float), "compassLow",
	 * "gps", "noBeacon", "wifi", "ble".
	 */
	public static final class Events implements ILocationListener {
		/**
		 * Each entry is the event name followed by its arguments; it is guarded by this object's
		 * lock, which add also notifies.
		 */
		private final List<Object[]> events = new ArrayList<Object[]>();

		/**
		 * Waits up to 10 s for an event of that name, and takes the oldest.
		 *
		 * @return its arguments
		 */
		public Object[] await(String name) {
			// NaN coordinates make the match depend on the name alone.
			return await(name, Double.NaN, Double.NaN);
		}

		/** Waits up to 10 s for a location at (x, y), and takes it and the locations before it */
		public InsLocation location(double x, double y) {
			return (InsLocation) await("location", x, y)[0];
		}

		/** @return whether an event of that name is waiting to be taken */
		public synchronized boolean has(String name) {
			for (Object[] event : events) {
				if (event[0].equals(name)) {
					return true;
				}
			}
			return false;
		}

		private synchronized Object[] await(String name, double x, double y) {
			long end = System.currentTimeMillis() + 10000;
			while (true) {
				Iterator<Object[]> it = events.iterator();
				while (it.hasNext()) {
					Object[] event = it.next();
					// Every event of the name that is seen is removed, even a location at another
					// point, so location(x, y) also drops the locations before the one it finds.
					if (event[0].equals(name)) {
						it.remove();
						InsLocation at = event.length > 1 && event[1] instanceof InsLocation ? (InsLocation) event[1] : null;
						// A location matches when both coordinates are within 1e-6; a lost event
						// with a null location matches only by name.
						if (Double.isNaN(x) || at != null && Math.abs(at.getX() - x) < 1e-6 && Math.abs(at.getY() - y) < 1e-6) {
							// The name is stripped: an init event gives {success, error}.
							Object[] args = new Object[event.length - 1];
							System.arraycopy(event, 1, args, 0, args.length);
							return args;
						}
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new AssertionError("no " + name + (Double.isNaN(x) ? "" : " at " + x + "," + y));
				}
				try {
					// wait releases the lock so add can queue an event and wake this thread; the
					// loop then rescans from the start, keeping the same 10 s deadline.
					wait(left);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		}

		private synchronized void add(Object... event) {
			events.add(event);
			// notifyAll wakes every waiting await, since each waits for a different name or point.
			notifyAll();
		}

		@Override
		public void onLocationInitDone(boolean success, RalnonoError error) {
			add("init", success, error);
		}

		@Override
		public void onLocationReceived(InsLocation location) {
			add("location", location);
		}

		@Override
		public void onAzimuthReceived(float azimuth) {
			add("azimuth", azimuth);
		}

		@Override
		public void onCompassAccuracyTooLow() {
			add("compassLow");
		}

		@Override
		public void onNeedToActivateGPS() {
			add("gps");
		}

		@Override
		public void onLocationLost(InsLocation lastKnownLocation) {
			add("lost", lastKnownLocation);
		}

		@Override
		public void noRegisteredBeaconDetected() {
			add("noBeacon");
		}

		@Override
		public void onWifiActivationRequired() {
			add("wifi");
		}

		@Override
		public void onBleActivationRequired() {
			add("ble");
		}
	}
}
