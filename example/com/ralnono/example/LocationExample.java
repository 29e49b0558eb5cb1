/*
 * Runs a Wi-Fi location session end to end under Robolectric and prints what its listener
 * receives. The test first plays the host: it makes Wi-Fi available and wires bindService to a
 * LocationService it created itself. It then inits the SDK and starts location. Each listener
 * event that matters releases one permit of a shared semaphore, and the test waits for one permit
 * after init and after each simulated scan. The steps therefore run strictly in order: init
 * result, first position, second position, then stop, service destroy and server shutdown.
 */
package com.ralnono.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.ralnono.common.RalnonoError;
import com.ralnono.init.InitProvider;
import com.ralnono.location.ILocationListener;
import com.ralnono.location.InsLocation;
import com.ralnono.location.LocationProvider;
import com.ralnono.location.LocationService;
import com.ralnono.stubs.lbs.LbsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The README's example: an app starts a Wi-Fi location session and prints what its listener gets.
 * Robolectric plays Android; the "host" steps are what Android does for the app: create and bind
 * the LocationService the SDK starts, and deliver Wi-Fi scans. The app's data folder is
 * example/data (location/wap.txt: four access points at the corners of a 40 x 20 room, map 1).
 * <pre>mvn -q test -Dtest=LocationExample -Dsurefire.failIfNoSpecifiedTests=false</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class LocationExample {

	/** Released at the init result and at each new position */
	private final Semaphore received = new Semaphore(0);
	/**
	 * The last position printed, so a repeated delivery of the same scan neither prints nor
	 * releases again; it is read and written only inside the synchronized onLocationReceived.
	 */
	private InsLocation last = null;

	private final ILocationListener listener = new ILocationListener() {
		@Override
		public void onLocationInitDone(boolean success, RalnonoError error) {
			System.out.println("location init: " + (success ? "done" : "failed, " + error));
			// Released whatever the result, so the wait after start ends as soon as init reports.
			received.release();
		}

		@Override
		public synchronized void onLocationReceived(InsLocation location) {
			// a scan may be delivered more than once: print each new position
			if (!location.equals(last)) {
				last = location;
				System.out.printf("position: map %d, x %.2f, y %.2f, accuracy %.2f (%s)%n", location.getMapID(),
						location.getX(), location.getY(), location.getAccuracy(), location.getSource());
				// One permit per new position, because each await below consumes exactly one; an
				// extra release for a duplicate would let the second await pass on the first
				// scan's result.
				received.release();
			}
		}

		@Override
		public void onLocationLost(InsLocation lastKnownLocation) {
			System.out.println("location lost");
		}

		@Override
		public void onWifiActivationRequired() {
			System.out.println("Wi-Fi must be switched on");
		}

		@Override
		public void onAzimuthReceived(float azimuth) {
		}

		@Override
		public void onCompassAccuracyTooLow() {
		}

		@Override
		public void onNeedToActivateGPS() {
		}

		@Override
		public void noRegisteredBeaconDetected() {
		}

		@Override
		public void onBleActivationRequired() {
		}
	};

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// host: a device with Wi-Fi, and the LocationService that the SDK will start and bind
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
		// The service is created here rather than by the SDK, so the test holds its controller and
		// can feed it the start intent and destroy it at the end.
		ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
		// Any bindService for this component gets the service's own binder, which is how the SDK
		// reaches the service under Robolectric.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
				service.get().onBind(null));

		// app: init the SDK with its LBS server (the stand-in) and data folder, start Wi-Fi location
		LbsServer lbs = new LbsServer(0);
		// The data folder is passed as an absolute path, and init comes before start because the
		// SDK reads this setup.
		InitProvider.getInstance().init(app, 1, 1, "en", lbs.getUrl(), new File("example/data").getAbsolutePath());
		LocationProvider.getInstance().start(app, listener, LocationProvider.WIFI);

		// host: the SDK starts, then binds, the service from a thread of its own: deliver the start,
		// and run the main looper (where the binding connects) until the SDK tells its init result
		Intent intent;
		// Polls every 10 ms until the SDK's own thread has issued its startService; the intent is
		// then delivered by hand, since Robolectric records started services but does not run
		// them.
		while ((intent = shadowOf(app).getNextStartedService()) == null) {
			Thread.sleep(10);
		}
		service.get().onStartCommand(intent, 0, 1);
		// At most 1000 rounds of 10 ms, about 10 s. Each round runs the tasks queued on the main
		// looper, where the binding connects, then waits briefly for the init permit; a successful
		// tryAcquire consumes that permit and ends the loop.
		for (int i = 0; i < 1000 && !received.tryAcquire(10, TimeUnit.MILLISECONDS); i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}

		// host: a scan near access point 1, then one between access points 2 and 3
		scan(app, "AA:00:00:00:00:01", -45, "AA:00:00:00:00:02", -65, "AA:00:00:00:00:04", -65);
		// Waits up to 10 s for the position this scan produces.
		await();
		scan(app, "AA:00:00:00:00:02", -50, "AA:00:00:00:00:03", -50);
		await();

		// Teardown runs in the reverse order of setup: the session, then the service, then the LBS
		// server.
		LocationProvider.getInstance().stop();
		service.destroy();
		lbs.stop();
	}

	private void await() throws InterruptedException {
		// A permit left over from an earlier event would also satisfy this wait.
		assertTrue("nothing received", received.tryAcquire(10, TimeUnit.SECONDS));
	}

	/** The host's Wi-Fi: scan results (BSSID, level, ...), then their broadcast delivered */
	private static void scan(Application app, Object... bssidsAndLevels) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		// Arguments come in pairs, a BSSID String then an Integer level; other types fail the
		// casts, and an odd count throws ArrayIndexOutOfBoundsException on the last, unpaired
		// BSSID.
		for (int i = 0; i < bssidsAndLevels.length; i += 2) {
			ScanResult result = new ScanResult();
			result.BSSID = (String) bssidsAndLevels[i];
			result.level = (Integer) bssidsAndLevels[i + 1];
			results.add(result);
		}
		// The Wi-Fi shadow hands these results to whoever reads the scan results after the
		// broadcast.
		shadowOf(app.getSystemService(WifiManager.class)).setScanResults(results);
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// Idling the main looper runs the broadcast's receivers now, before the caller starts to
		// wait.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
