/*
 * Exercises the geofencing module through LocationProvider. Each test writes a geofencing package
 * into the data folder and lets the first dispatched location start loading it. It then feeds
 * map-1 locations while stepping the shadow clock across the zone's enter, stay and leave delays.
 * Listener calls are queued on events and read back with timed polls, so a missing call fails
 * after a wait and an unexpected one shows as a non-null poll. The zone is an L whose notch and
 * far side give outside points close to its inside.
 */
package com.ralnono.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnono.geofence.GeofenceProvider;
import com.ralnono.geofence.GeofenceZone;
import com.ralnono.geofence.IGeofenceListener;
import com.ralnono.init.EPackageType;
import com.ralnono.proto.packagesdata.geofence.ProtoGeofence;
import com.ralnono.proto.packagesdata.geofence.ProtoPoint;
import com.ralnono.proto.packagesdata.geofence.ProtoZone;
import com.ralnono.testing.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The geofencing module fed with the locations that LocationProvider dispatches.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofencingTest {
	/** Listener calls: the lists entered, stayed and left, or "cleared" */
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
	private GeofenceProvider geo;

	@Before
	public void setUp() {
		TestHost.setUp();
		geo = (GeofenceProvider) LocationProvider.getInstance().getModule(ELocationModule.GEOFENCING);
		geo.setListener(new IGeofenceListener() {
			@Override
			public void onGeofenceUpdate(List<GeofenceZone> entered, List<GeofenceZone> stayed, List<GeofenceZone> left) {
				events.add(Arrays.asList(entered, stayed, left));
			}

			@Override
			public void onGeofenceDataCleared() {
				events.add("cleared");
			}
		});
	}

	@After
	public void tearDown() {
		// The listener is cleared first, so clear and teardown no longer call back into this
		// test's queue.
		geo.setListener(null);
		geo.clear();
		TestHost.tearDown();
	}

	/**
	 * Writes the geofencing package (map 1 at scale 2, one zone entered after 1 s, stayed in after
	 * 1 s and left after 2 s) and has the module load it.
	 */
	private void loadPackage(int refreshSeconds) throws Exception {
		File dir = new File(TestHost.dataDir(), EPackageType.GEOFENCING.getDirName());
		dir.mkdirs();
		// geoConf.csv holds a coordinate-system field, 0 here, and the refresh interval in
		// seconds. mapsSettings.csv gives map 1 a scale of 2, so file coordinates are map
		// coordinates times 2.
		Files.write(new File(dir, "geoConf.csv").toPath(), ("0;" + refreshSeconds + "\n").getBytes());
		Files.write(new File(dir, "mapsSettings.csv").toPath(), "1;1.0;0.0;0.0;1.0;0.0;0.0;2.0\n".getBytes());
		ProtoZone.PBGeofenceZone.Builder zone = ProtoZone.PBGeofenceZone.newBuilder().setGuid("zone-a").setMapId(1)
				.setCenter(ProtoPoint.PBGeofencePoint.newBuilder().setX(10).setY(10))
				.setEnterDelay(1).setStayDelay(1).setLeaveDelay(2)
				.setNotifyEnter(true).setNotifyStay(true).setNotifyLeave(true).setExtra1("shop").setExtra2("floor 1");
		// An L in file coordinates (map coordinates x 2): its notch (20..40, 20..40) is outside, and so
		// is (-10, 10), whose ray to the right crosses the L twice
		float[] xy = {0, 0, 40, 0, 40, 20, 20, 20, 20, 40, 0, 40};
		// These are the map points used below: (5, 5) is file (10, 10), inside; (15, 15) is (30,
		// 30), in the notch; and (-5, 5) is (-10, 10), outside.
		for (int i = 0; i < xy.length; i += 2) {
			zone.addPoints(ProtoPoint.PBGeofencePoint.newBuilder().setX(xy[i]).setY(xy[i + 1]));
		}
		try (OutputStream out = new FileOutputStream(new File(dir, "geofence.bin"))) {
			ProtoGeofence.PBGeofence.newBuilder().addZones(zone).build().writeTo(out);
		}
		geo.clear();
		// the first location only starts loading
		dispatch(15, 15);
		// Waits up to 500 × 10 ms = 5 s of real time for the load to finish.
		for (int i = 0; i < 500 && !geo.isInitialized(); i++) {
			Thread.sleep(10);
		}
		assertTrue(geo.isInitialized());
	}

	private void dispatch(double x, double y) {
		LocationProvider.getInstance().dispatchLocations(Collections.singletonList(new InsLocation(1, x, y)));
	}

	private static void advance(long ms) {
		// Steps the shadow clock, against which the zone delays run here; real time does not move.
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
	}

	/** @return the zone of the only non-empty list of the next update, which must be list i */
	private GeofenceZone next(int i) throws InterruptedException {
		@SuppressWarnings("unchecked")
		List<List<GeofenceZone>> update = (List<List<GeofenceZone>>) events.poll(5, TimeUnit.SECONDS);
		assertNotNull("no update", update);
		for (int j = 0; j < 3; j++) {
			// Exactly one zone must be in list i and none in the other two, so an update that also
			// enters or leaves something fails.
			assertEquals(j == i ? 1 : 0, update.get(j).size());
		}
		GeofenceZone zone = update.get(i).get(0);
		// The guid was written as "zone-a" and comes back upper-cased.
		assertEquals("ZONE-A", zone.getGUID());
		return zone;
	}

	@Test
	public void zoneIsEnteredStayedInAndLeft() throws Exception {
		loadPackage(60);
		// The enter delay is 1 s. Being inside at 0 and 600 ms is too early, so there is no
		// update; at 1200 ms the zone is entered.
		dispatch(5, 5);
		advance(600);
		dispatch(5, 6);
		assertNull(events.poll(200, TimeUnit.MILLISECONDS));
		advance(600);
		dispatch(6, 6);
		GeofenceZone entered = next(0);
		assertEquals(1, entered.getCenter().getMapID());
		// The centre was written as file (10, 10), which at scale 2 is map (5, 5).
		assertEquals(5, entered.getCenter().getX(), 1e-6);
		assertEquals(5, entered.getCenter().getY(), 1e-6);
		assertEquals(Arrays.asList("shop", "floor 1", null),
				Arrays.asList(entered.getExtra1(), entered.getExtra2(), entered.getExtra3()));
		// 1100 ms more passes the 1 s stay delay, so the next location inside reports stayed.
		advance(1100);
		dispatch(6, 5);
		next(1);
		// (15, 15) lies in the notch, outside. 2100 ms later, past the 2 s leave delay, a location
		// still outside reports left, and nothing follows.
		dispatch(15, 15);
		advance(2100);
		dispatch(-5, 5);
		next(2);
		assertNull(events.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void zonesAreClearedAfterTheRefreshIntervalWithoutLocations() throws Exception {
		loadPackage(1);
		// With a 1 s refresh interval, no location arrives after the enter, and the module clears
		// its data on its own.
		dispatch(5, 5);
		advance(1100);
		long start = System.nanoTime();
		dispatch(5, 5);
		next(0);
		assertEquals("cleared", events.poll(5, TimeUnit.SECONDS));
		// The clearing waits in real time, measured with System.nanoTime rather than the shadow
		// clock. 950 ms leaves 50 ms of slack under the 1 s interval.
		assertTrue(System.nanoTime() - start >= 950_000_000L);
		// the zone went without a leave event: leaving it now reports nothing
		dispatch(15, 15);
		advance(2100);
		dispatch(15, 15);
		assertNull(events.poll(300, TimeUnit.MILLISECONDS));
	}
}
