/*
 * Runs whole location sessions through TestHost's simulated radios, sensors and data directory,
 * and checks what reaches the Events listener or the one-shot task listener. setUp takes the
 * application and the LocationProvider singleton, tearDown resets TestHost, and startAndInit
 * starts a session and waits for a successful init before a test feeds it scans or sensor events.
 * Results arrive asynchronously, so tests wait with events.await or with bounded polling loops
 * instead of reading state at once. Some tests rename files of the location package to simulate
 * missing data, and restore them in finally blocks so that later tests still find them.
 */
package com.ralnono.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;

import com.ralnono.common.RalnonoError;
import com.ralnono.location.embedded.EmbeddedLocation;
import com.ralnono.location.scan.InertialController;
import com.ralnono.location.task.LocationTask;
import com.ralnono.location.task.LocationTaskListener;
import com.ralnono.testing.TestHost;
import com.ralnono.testing.TestHost.Events;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Location sessions through LocationProvider, LocationService, the scanners, the engine
 * stand-in and back to the app's listener, on the location package of {@link TestHost} (access
 * points 1 (10,10), 2 (30,10), 3 (30,30), beacons TAG-A (0,0), TAG-B (0,20), all on map 1).
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSessionTest {
	private static final String AP1 = "00:11:22:33:44:01";
	private static final String AP2 = "00:11:22:33:44:02";
	private static final String AP3 = "00:11:22:33:44:03";

	private final Events events = new Events();
	/** One-shot results: the task, then the error or null */
	private final BlockingQueue<Object[]> tasks = new LinkedBlockingQueue<Object[]>();
	/**
	 * Puts each one-shot result on tasks as a pair: the task, then the error, or null on success.
	 */
	private final LocationTaskListener taskListener = new LocationTaskListener() {
		@Override
		public void onTaskSuccess(LocationTask task) {
			tasks.add(new Object[] {task, null});
		}

		@Override
		public void onTaskFailure(LocationTask task, RalnonoError error) {
			tasks.add(new Object[] {task, error});
		}
	};
	private Application app;
	private LocationProvider provider;

	@Before
	public void setUp() {
		app = TestHost.setUp();
		provider = LocationProvider.getInstance();
	}

	@After
	public void tearDown() {
		TestHost.tearDown();
	}

	/**
	 * init[0] is the success flag and init[1] the error; a started session must report true and no
	 * error.
	 */
	private void startAndInit(int flags) {
		TestHost.start(events, flags);
		Object[] init = events.await("init");
		assertEquals(true, init[0]);
		assertNull(init[1]);
	}

	@Test
	public void wifiScansGivePositions() {
		startAndInit(LocationProvider.WIFI);
		TestHost.wifiScan(AP1, -50, AP2, -50);
		// AP1 at (10,10) and AP2 at (30,10), heard at equal strength, average to (20,10).
		InsLocation first = events.location(20, 10);
		assertEquals(1, first.getMapID());
		assertEquals(10, first.getAccuracy(), 1e-4);
		assertEquals(EInsLocationSource.WIFI, first.getSource());
		// Set lookup passes only if equals and hashCode agree between this fix and a new
		// InsLocation built from the same map and coordinates.
		assertTrue(new HashSet<InsLocation>(Collections.singleton(first)).contains(new InsLocation(1, 20, 10)));
		// the stronger access point weighs ten times more
		TestHost.wifiScan(AP2, -40, AP3, -60);
		// -40 against -60 weighs 10 to 1, so x = (10*30 + 30)/11 = 30 and y = (10*10 + 30)/11 =
		// 130/11.
		events.location(30, 130.0 / 11);
	}

	@Test
	public void startRetriesAServiceThatDidNotStart() {
		TestHost.createService();
		// The first startService returns null, the result Android gives when a service is not
		// started, and later calls go through; init succeeding shows that the provider tried
		// again.
		Context context = new ContextWrapper(app) {
			private boolean refused;

			@Override
			public ComponentName startService(Intent service) {
				if (!refused) {
					refused = true;
					return null;
				}
				return super.startService(service);
			}
		};
		provider.start(context, events, LocationProvider.WIFI);
		TestHost.connect();
		assertEquals(true, events.await("init")[0]);
	}

	@Test
	public void bleScansGivePositionsAndUnknownBeaconsNoRegisteredBeacon() {
		// Beacons are set before the start, so the first BLE scan already hears them.
		TestHost.beacons("TAG-A", -60, "TAG-B", -60);
		startAndInit(LocationProvider.BLE);
		// TAG-A at (0,0) and TAG-B at (0,20) at equal strength give (0,10); TAG-B alone then gives
		// (0,20).
		assertEquals(EInsLocationSource.BLE, events.location(0, 10).getSource());
		TestHost.beacons("TAG-B", -60);
		events.location(0, 20);
		// A scan that still hears a known beacon raises no noBeacon; only a scan with no
		// registered beacon does.
		assertFalse(events.has("noBeacon"));
		TestHost.beacons("SOMEONE-ELSES-TAG", -60);
		events.await("noBeacon");
	}

	@Test
	public void scanWithoutKnownAccessPointLosesLocation() {
		startAndInit(LocationProvider.WIFI);
		TestHost.wifiScan(AP1, -50, AP2, -50);
		events.location(20, 10);
		// No known access point is heard, so the location is lost, and the lost event carries the
		// last fix, map 1 at (20,10).
		TestHost.wifiScan("66:77:88:99:AA:BB", -50);
		InsLocation last = (InsLocation) events.await("lost")[0];
		assertEquals(1, last.getMapID());
		assertEquals(20, last.getX(), 1e-6);
		assertEquals(10, last.getY(), 1e-6);
	}

	@Test
	public void azimuthAndCompassAccuracy() {
		Sensor rotation = TestHost.sensor(Sensor.TYPE_ROTATION_VECTOR);
		TestHost.sensor(Sensor.TYPE_MAGNETIC_FIELD);
		startAndInit(LocationProvider.WIFI | LocationProvider.COMPASS);
		// the device turned 60 degrees clockwise from north: a rotation of -60 degrees about z
		TestHost.sensorEvent(rotation, 0, 0, -0.5f);
		assertEquals(60, (Float) events.await("azimuth")[0], 1e-3);
		// a drop from high accuracy is told once, until the accuracy is high again
		TestHost.sensorAccuracy(rotation, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
		events.await("compassLow");
		// LOW to UNRELIABLE is not a new drop from high, so it raises no second compassLow.
		TestHost.sensorAccuracy(rotation, SensorManager.SENSOR_STATUS_UNRELIABLE);
		assertFalse(events.has("compassLow"));
		TestHost.sensorAccuracy(rotation, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		TestHost.sensorAccuracy(rotation, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
		events.await("compassLow");
	}

	@Test
	public void radiosOffArePromptedAndActivated() {
		TestHost.wifi(false);
		TestHost.bluetooth().setEnabled(false);
		LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		TestHost.beacons("TAG-A", -60);
		// All three radios are off when the session starts, so each one is prompted once.
		startAndInit(LocationProvider.WIFI | LocationProvider.BLE | LocationProvider.GPS);
		events.await("wifi");
		events.await("ble");
		events.await("gps");

		provider.activateWifi();
		// Wi-Fi turns on asynchronously, so this polls up to 100 times at 50 ms, about 5 s.
		for (int i = 0; i < 100 && !TestHost.wifiManager().isWifiEnabled(); i++) {
			TestHost.sleep(50);
		}
		assertTrue(TestHost.wifiManager().isWifiEnabled());
		// activating it again while its scans run: no crash (an uncaught exception ends the app)
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// The handler is process-wide and catches exceptions from any thread; the finally block
		// restores it so that other tests are unaffected.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			assertOneThread("IS_WIFI_SCANNING_THREAD");
			provider.activateWifi();
			TestHost.sleep(500);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		// Comparing with an empty list prints any caught exceptions if the assertion fails.
		assertEquals(new ArrayList<Throwable>(), crashes);

		provider.activateBle();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		// the system tells that the adapter is on: BLE scans start
		assertFalse(events.has("location"));
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		TestHost.idle();
		// TAG-A alone gives (0,0).
		assertEquals(EInsLocationSource.BLE, events.location(0, 0).getSource());
		// Bluetooth turned off then on again: one scan thread goes on
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		TestHost.idle();
		assertOneThread("IS_BLE_SCANNING_THREAD");
	}

	/** Waits up to 5 s for the scanner thread of that name to be the only one alive */
	private static void assertOneThread(String name) {
		// Thread names are matched exactly; this polls up to 100 times at 50 ms, and on timeout
		// the assertion reports the last count.
		long count = 0;
		for (int i = 0; i < 100; i++) {
			count = Thread.getAllStackTraces().keySet().stream().filter(t -> name.equals(t.getName())).count();
			if (count == 1) {
				break;
			}
			TestHost.sleep(50);
		}
		assertEquals(name, 1, count);
	}

	@Test
	public void flagsAndEnginePriorities() throws Exception {
		final int wifi = LocationProvider.WIFI;
		final int ble = LocationProvider.BLE;
		final int compass = LocationProvider.COMPASS;
		// neither Wi-Fi nor BLE asked, both packages there (Wi-Fi's priority value the lower): BLE
		startAndInit(0);
		assertEquals(ble, provider.getLocationFlags());
		assertTrue(provider.hasLocationFlag(ble));
		assertFalse(provider.hasLocationFlag(wifi));
		// asked flags are kept, and on a located session the scanners follow them
		Sensor rotation = TestHost.sensor(Sensor.TYPE_ROTATION_VECTOR);
		TestHost.sensor(Sensor.TYPE_MAGNETIC_FIELD);
		provider.changeLocation(wifi);
		TestHost.wifiScan(AP1, -50, AP2, -50);
		events.location(20, 10);
		// Adding COMPASS keeps the Wi-Fi flag already set.
		provider.changeLocation(provider.getLocationFlags() | compass);
		assertEquals(wifi | compass, provider.getLocationFlags());
		TestHost.sensorEvent(rotation, 0, 0, -0.5f);
		assertEquals(60, (Float) events.await("azimuth")[0], 1e-3);
		// the restart leaves one Wi-Fi scan thread
		assertOneThread("IS_WIFI_SCANNING_THREAD");
		// Asking for COMPASS alone brings back the scan choice made on start, so BLE is added
		// again.
		assertFlagsResolveTo(ble | compass, compass);

		File dir = new File(TestHost.dataDir(), "location");
		File wap = new File(dir, "wap.txt");
		File bap = new File(dir, "Bap.txt");
		File hiddenWap = new File(dir, "wap.hidden");
		File hiddenBap = new File(dir, "Bap.hidden");
		PackageManager pm = app.getPackageManager();
		try {
			// a device without BLE: Wi-Fi
			shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
			assertFlagsResolveTo(wifi | compass, compass);
			// only the BLE package: BLE, if the device has it
			assertTrue(wap.renameTo(hiddenWap));
			assertFlagsResolveTo(compass, compass);
			shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
			assertFlagsResolveTo(ble | compass, compass);
			// only the Wi-Fi package: Wi-Fi
			assertTrue(hiddenWap.renameTo(wap));
			assertTrue(bap.renameTo(hiddenBap));
			assertFlagsResolveTo(wifi | compass, compass);
			// neither: unchanged
			assertTrue(wap.renameTo(hiddenWap));
			assertFlagsResolveTo(compass, compass);
		} finally {
			// The rename results are ignored here because a hidden file may already have been
			// renamed back.
			hiddenWap.renameTo(wap);
			hiddenBap.renameTo(bap);
		}
	}

	private void assertFlagsResolveTo(int expected, int asked) {
		provider.changeLocation(asked);
		assertEquals(expected, provider.getLocationFlags());
	}

	@Test
	public void gyroscopeModeAfterARestartWithoutGyroscope() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The controller starts with true, stops, and starts again with false; setGyroscopeMode(2)
		// must still register it for the gyroscope sensor.
		Sensor gyroscope = TestHost.sensor(Sensor.TYPE_GYROSCOPE);
		InertialController motion = new InertialController();
		motion.start(app, null, true);
		motion.stop();
		motion.start(app, null, false);
		motion.setGyroscopeMode(2);
		assertTrue(shadowOf(sensors).hasListener(motion, gyroscope));
	}

	@Test
	public void uniqueLocationSucceedsThenStopsLocation() throws Exception {
		TestHost.createService();
		LocationTask task = provider.requestUniqueLocation(app, taskListener, LocationProvider.WIFI);
		TestHost.connect();
		// no listener for this session: scan until the engine has started and located
		Object[] result = null;
		for (int i = 0; i < 100 && result == null; i++) {
			TestHost.wifiScan(AP1, -50, AP2, -50);
			result = tasks.poll(100, TimeUnit.MILLISECONDS);
		}
		assertSame(task, result[0]);
		assertNull(result[1]);
		assertEquals(20, task.getLocation().getX(), 1e-6);
		assertEquals(10, task.getLocation().getY(), 1e-6);
		assertLocationStopped();
	}

	@Test
	public void uniqueLocationTimesOutThenStopsLocation() throws Exception {
		long timeout = LocationConstants.UNIQUE_LOCATION_REQUEST_TIMEOUT;
		// The timeout is a static field read by every test, so it is shortened to 300 ms here and
		// restored in finally.
		LocationConstants.UNIQUE_LOCATION_REQUEST_TIMEOUT = 300;
		try {
			long start = System.nanoTime();
			TestHost.createService();
			LocationTask task = provider.requestUniqueLocation(app, taskListener, LocationProvider.WIFI);
			TestHost.connect();
			Object[] result = tasks.poll(5, TimeUnit.SECONDS);
			// At least 300 ms, in nanoseconds, must pass before the failure.
			assertTrue(System.nanoTime() - start >= 300_000_000L);
			assertSame(task, result[0]);
			assertEquals("timed out without location", ((RalnonoError) result[1]).getMessage());
			assertNull(task.getLocation());
			assertLocationStopped();
		} finally {
			LocationConstants.UNIQUE_LOCATION_REQUEST_TIMEOUT = timeout;
		}
	}

	@Test
	public void uniqueLocationLeavesAStartedSessionRunning() throws Exception {
		startAndInit(LocationProvider.WIFI);
		LocationTask task = provider.requestUniqueLocation(app, taskListener, LocationProvider.WIFI);
		TestHost.wifiScan(AP1, -50, AP2, -50);
		// The unique request completes, but the session started before it keeps its flags and goes
		// on locating, with no second task result.
		assertSame(task, tasks.poll(10, TimeUnit.SECONDS)[0]);
		events.location(20, 10);
		assertEquals(LocationProvider.WIFI, provider.getLocationFlags());
		TestHost.wifiScan(AP2, -50, AP3, -50);
		events.location(30, 20);
		assertTrue(tasks.isEmpty());
	}

	@Test
	public void uniqueLocationRightAfterAStartLeavesTheSessionRunning() throws Exception {
		TestHost.createService();
		final CountDownLatch requested = new CountDownLatch(1);
		// the service starts once the request is made, as from a slow start
		Context context = new ContextWrapper(app) {
			@Override
			public ComponentName startService(Intent service) {
				try {
					requested.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				return super.startService(service);
			}
		};
		provider.start(context, events, LocationProvider.WIFI);
		LocationTask task = provider.requestUniqueLocation(context, taskListener, LocationProvider.WIFI);
		requested.countDown();
		TestHost.connect();
		assertEquals(true, events.await("init")[0]);
		TestHost.wifiScan(AP1, -50, AP2, -50);
		assertSame(task, tasks.poll(10, TimeUnit.SECONDS)[0]);
		events.location(20, 10);
		TestHost.wifiScan(AP2, -50, AP3, -50);
		events.location(30, 20);
		assertTrue(provider.isStarted());
	}

	private void assertLocationStopped() {
		// the task is told before location stops
		for (int i = 0; i < 100 && !shadowOf(app).getUnboundServiceConnections().contains(provider); i++) {
			TestHost.sleep(50);
		}
		// A stopped provider reports -1 for its flags.
		assertFalse(provider.isStarted());
		assertEquals(-1, provider.getLocationFlags());
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(provider));
	}

	@Test
	public void stopDestroyAndVersion() {
		assertTrue(provider.getVersion().length() > 0);
		LocationService service = TestHost.start(events, LocationProvider.WIFI);
		assertEquals(true, events.await("init")[0]);
		// destroy has the service stop itself; stop then unbinds the provider.
		provider.destroy();
		assertTrue(shadowOf(service).isStoppedBySelf());
		provider.stop();
		assertLocationStopped();
		// the engine may still tell of a lost location
		service.onLocationLost(new EmbeddedLocation());
		assertFalse(provider.hasLocationFlag(LocationProvider.WIFI));
		TestHost.wifiScan(AP1, -50, AP2, -50);
		TestHost.sleep(500);
		assertFalse(events.has("location"));
	}

	@Test
	public void destroyedServiceEndsItsSession() {
		TestHost.start(events, LocationProvider.WIFI);
		assertEquals(true, events.await("init")[0]);
		// Once the service is destroyed, a scan must give no location within 500 ms.
		assertTrue(TestHost.destroyService());
		TestHost.wifiScan(AP1, -50, AP2, -50);
		TestHost.sleep(500);
		assertFalse(events.has("location"));
	}

	@Test
	public void initFailsWithoutLocationPackage() {
		File dir = new File(TestHost.dataDir(), "location");
		File hidden = new File(TestHost.dataDir(), "location.hidden");
		// Without the location directory, init fails with code EMBINIERR and the localised
		// message.
		assertTrue(dir.renameTo(hidden));
		try {
			TestHost.start(events, LocationProvider.WIFI);
			Object[] init = events.await("init");
			assertEquals(false, init[0]);
			RalnonoError error = (RalnonoError) init[1];
			assertEquals("EMBINIERR", error.getCode());
			assertEquals(app.getString(R.string.ralnono_location_init_failed), error.getMessage());
		} finally {
			TestHost.tearDown();
			hidden.renameTo(dir);
		}
	}
}
