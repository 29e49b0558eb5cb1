/*
 * Checks the itinerary module through LocationProvider on the graph file TestHost writes. It
 * covers plain and PMR routes, routes between lists of ends, each failure code, and requests whose
 * missing end waits for the next location. It also covers optimized waypoint order and dynamic
 * following. Every request reports to one listener that queues its calls with the calling thread,
 * and the helpers poll those queues for up to 5 s and join that thread before reading the route.
 * setUp clears the module so its engine loads this graph, and routes are compared as compact
 * strings of instructions, sections and maps.
 */
package com.ralnono.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralnono.common.RalnonoError;
import com.ralnono.common.utils.geom.Position;
import com.ralnono.init.EPackageType;
import com.ralnono.itinerary.IItineraryRequestListener;
import com.ralnono.itinerary.ItineraryProvider;
import com.ralnono.itinerary.ItineraryProvider.BaseRequest;
import com.ralnono.itinerary.ItineraryProvider.ItineraryRequest;
import com.ralnono.itinerary.ItineraryProvider.OptimizeRequest;
import com.ralnono.itinerary.entities.Instruction;
import com.ralnono.itinerary.entities.Itinerary;
import com.ralnono.itinerary.entities.Section;
import com.ralnono.testing.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Itineraries from LocationProvider's itinerary module and the routing engine stand-in, on
 * a graph.bin written here. Locations come from Wi-Fi scans through the LocationService, or
 * straight through LocationProvider.dispatchLocations.
 */
@RunWith(RobolectricTestRunner.class)
public class ItineraryTest {
	/** On the graph of {@link TestHost#writeGraph()} */
	private static final Position A = new Position(1, 0.0, 0.0);
	private static final Position E = new Position(2, 200.0, 100.0);
	private static final Position Z = new Position(2, 500.0, 500.0);
	private static final Position OFF_GRAPH = new Position(3, 0.0, 0.0);
	/**
	 * Instruction 0 runs e1, e2 and e5 on map 1, and instruction 1 runs e6 and e on map 2, in the
	 * format that sections builds.
	 */
	private static final String SHORTEST = "0 [e1@1, e2@1, e5@1] 1 [e6@2, e@2]";

	/** onItineraryRequestDone: success, request, error, thread; onItineraryChanged: request, distance */
	private final BlockingQueue<Object[]> done = new LinkedBlockingQueue<Object[]>();
	private final BlockingQueue<Object[]> changed = new LinkedBlockingQueue<Object[]>();
	private final IItineraryRequestListener listener = new IItineraryRequestListener() {
		@Override
		public void onItineraryRequestDone(boolean success, BaseRequest request, RalnonoError error) {
			// The thread is kept so that next can join it.
			done.add(new Object[] {success, request, error, Thread.currentThread()});
		}

		@Override
		public void onItineraryChanged(BaseRequest request, float distanceToRoute) {
			changed.add(new Object[] {request, distanceToRoute});
		}
	};
	private ItineraryProvider iti;
	/**
	 * The itinerary package folder, which the failure test renames away and back.
	 */
	private File dir;

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
		dir = new File(TestHost.dataDir(), EPackageType.ITINERARY.getDirName());
		TestHost.writeGraph();
		iti = (ItineraryProvider) LocationProvider.getInstance().getModule(ELocationModule.ITINERARY);
		// the native graph is shared: have this module's engine load ours
		iti.clear();
	}

	@After
	public void tearDown() {
		// Dynamic mode is set on the module obtained from the LocationProvider instance, so it is
		// switched off again before teardown.
		iti.setDynamicMode(false);
		TestHost.tearDown();
	}

	/** @return the next onItineraryRequestDone, once its thread has released the route lock */
	private Object[] next(BaseRequest request) throws InterruptedException {
		Object[] call = done.poll(5, TimeUnit.SECONDS);
		assertNotNull(call);
		// Joining the callback's thread below means getRoute is read only after that thread has
		// finished, and so after it has released the route lock.
		assertSame(request, call[1]);
		((Thread) call[3]).join(5000);
		return call;
	}

	private Itinerary success(BaseRequest request) throws InterruptedException {
		Object[] call = next(request);
		assertEquals(Arrays.asList(true, null), Arrays.asList(call[0], call[2]));
		return request.getRoute();
	}

	/** @return "code message" of the failure */
	private String failure(BaseRequest request) throws InterruptedException {
		Object[] call = next(request);
		assertEquals(false, call[0]);
		// An empty message leaves a trailing space, as in "ITINODEPART ".
		return ((RalnonoError) call[2]).getCode() + " " + ((RalnonoError) call[2]).getMessage();
	}

	/** @return the distance of the next onItineraryChanged of the request */
	private float changed(BaseRequest request) throws InterruptedException {
		Object[] call = changed.poll(5, TimeUnit.SECONDS);
		assertNotNull(call);
		assertSame(request, call[0]);
		return (Float) call[1];
	}

	/** @return each instruction's id and its sections' ids and maps */
	private static String sections(Itinerary route) {
		StringBuilder s = new StringBuilder();
		for (Instruction instruction : route.getInstructions()) {
			List<String> ids = new ArrayList<String>();
			for (Section section : instruction.steps) {
				ids.add(section.id + "@" + section.mapID);
			}
			// Instructions are separated by spaces, and the List's toString gives the bracketed
			// ids, as in "0 [e1@1, e2@1]".
			s.append(s.length() > 0 ? " " : "").append(instruction.id).append(' ').append(ids);
		}
		return s.toString();
	}

	/** @return current instruction and section indexes, remaining distance and time, instruction text */
	private static String progress(Itinerary r) {
		// Reads like "0 1 200 170 Go to level 2": instruction 0, section 1, 200 distance left, 170
		// time left, then the text.
		return r.getCurentInstructionIndex() + " " + r.getCurrentSectionIndex() + " " + r.getRemainingDistance() + " "
				+ r.getRemainingTime() + " " + r.getCurrentInstructionInfo();
	}

	private static String str(Position p) {
		return p.getMapID() + " " + p.getX() + " " + p.getY();
	}

	private static ArrayList<Position> list(Position... positions) {
		return new ArrayList<Position>(Arrays.asList(positions));
	}

	/**
	 * Feeds one map location straight to the provider, bypassing Wi-Fi scans.
	 */
	private static void locate(int mapId, double x, double y) {
		LocationProvider.getInstance().dispatchLocations(Collections.singletonList(new InsLocation(mapId, x, y)));
	}

	@Test
	public void routeBetweenTwoPointsFollowsTheShortestPathAndPmrUsersGoAnotherWay() throws Exception {
		ItineraryRequest request = iti.requestItinerary(A, E, listener, false);
		Itinerary route = success(request);
		assertEquals(SHORTEST, sections(route));
		assertEquals(300, route.getTotalDistance());
		assertEquals(240, route.getTotalTime());
		assertEquals(request.getID(), route.getID());
		assertEquals("Go to level 2", route.getCurrentInstructionInfo());
		// PMR reloads the graph with the second costs: b - c is avoided
		route = success(iti.requestItinerary(A, E, listener, true));
		assertEquals("0 [e1@1, e3@1, e4@1, e5@1] 1 [e6@2, e@2]", sections(route));
		assertEquals(441, route.getTotalDistance());
		assertEquals(340, route.getTotalTime());
		// Going back to the first costs restores the shortest path, so each request loads the cost
		// set it asks for.
		assertEquals(SHORTEST, sections(success(iti.requestItinerary(A, E, listener, false))));
	}

	@Test
	public void routeBetweenListsJoinsTheCheapestReachablePair() throws Exception {
		// Z cannot be reached, so only the map-1 destination counts. The asserts show the chosen
		// pair, the second departure with the second destination, as the request's ends.
		ItineraryRequest request = iti.requestItinerary(list(A, new Position(1, 100.0, 90.0)),
				list(Z, new Position(1, 190.0, 0.0)), listener, false);
		assertEquals("0 [e4@1, c@1]", sections(success(request)));
		assertEquals("1 100.0 90.0", str(request.getDeparture()));
		assertEquals("1 190.0 0.0", str(request.getDestination()));
	}

	@Test
	public void failuresGiveTheirErrorCodes() throws Exception {
		// An empty departure list fails with an empty message.
		ItineraryRequest request = iti.requestItinerary(new ArrayList<Position>(), list(E), listener, false);
		assertEquals("ITINODEPART ", failure(request));
		// both ends missing: no wait for a location
		request = iti.requestItinerary((Position) null, (Position) null, listener, false);
		assertEquals("ITINODEPART ", failure(request));
		request = iti.requestItinerary(list(A), new ArrayList<Position>(), listener, false);
		assertEquals("ITINODESTINATION ", failure(request));
		// z only behind the blocking edge; no vertex on level 3
		request = iti.requestItinerary(A, Z, listener, false);
		// EMBITIERR's message gives the case: 1 for the unreachable Z, 2 for a departure off the
		// graph, 3 for a destination off the graph.
		assertEquals("EMBITIERR 1", failure(request));
		request = iti.requestItinerary(OFF_GRAPH, E, listener, false);
		assertEquals("EMBITIERR 2", failure(request));
		request = iti.requestItinerary(A, OFF_GRAPH, listener, false);
		assertEquals("EMBITIERR 3", failure(request));

		// Renaming the folder away makes the package missing. finally renames it back even if the
		// assert fails, since later steps need the graph.
		File off = new File(dir.getPath() + ".off");
		assertTrue(dir.renameTo(off));
		try {
			request = iti.requestItinerary(A, E, listener, false);
			assertEquals("NOITINERARYPACKAGE ", failure(request));
		} finally {
			assertTrue(off.renameTo(dir));
		}
		// a new engine without graph file does not load, and the next request tries again
		assertTrue(new File(dir, "graph.bin").delete());
		iti.clear();
		request = iti.requestItinerary(A, E, listener, false);
		assertEquals("EMBINIERR ", failure(request));
		TestHost.writeGraph();
		assertEquals(SHORTEST, sections(success(iti.requestItinerary(A, E, listener, false))));
	}

	@Test
	public void routeFromTheCurrentLocationWaitsForTheNextLocation() throws Exception {
		TestHost.Events events = new TestHost.Events();
		// Starts the location service with Wi-Fi, so the locations below come from the scans.
		TestHost.start(events, LocationProvider.WIFI);
		ItineraryRequest request = iti.requestItineraryFromCurrentLocation(E, false, listener, false);
		// There is no location yet, so 700 ms pass without a result.
		assertNull(done.poll(700, TimeUnit.MILLISECONDS));
		// a scan hearing access point 1 only: the location at it, map 1 (10, 10)
		TestHost.wifiScan("00:11:22:33:44:01", -50);
		events.location(10, 10);
		assertEquals(SHORTEST, sections(success(request)));
		assertEquals("1 10.0 10.0", str(request.getDeparture()));
		// to the current location: the same wait
		request = iti.requestItineraryToCurrentLocation(E, false, listener, false);
		assertNull(done.poll(700, TimeUnit.MILLISECONDS));
		TestHost.wifiScan("00:11:22:33:44:02", -50);
		events.location(30, 10);
		// The route is reversed: from E on map 2 down to a on map 1, ending at the current
		// location (30, 10).
		assertEquals("0 [e6@2, e5@2] 1 [e2@1, e1@1, a@1]", sections(success(request)));
		assertEquals("1 30.0 10.0", str(request.getDestination()));
	}

	@Test
	public void onlyALocationAfterTheRequestFillsTheMissingEndUntilTheTimeout() throws Exception {
		locate(1, 10, 0);
		// isDynamic takes the last known location at once
		ItineraryRequest request = iti.requestItineraryFromCurrentLocation(E, true, listener, false);
		assertEquals(SHORTEST, sections(success(request)));
		assertEquals("1 10.0 0.0", str(request.getDeparture()));
		long timeout = LocationConstants.ITINERARY_WAITFORLOC_TIMEOUT;
		// The timeout is a static field, so it is shortened to 1 s here and restored in finally
		// for the other tests.
		LocationConstants.ITINERARY_WAITFORLOC_TIMEOUT = 1000;
		try {
			request = iti.requestItineraryFromCurrentLocation(E, false, listener, false);
			// The location from before the request is not used, so the request still waits.
			assertNull(done.poll(700, TimeUnit.MILLISECONDS));
			// Moving the shadow clock by the full timeout ends the wait with ITINODEPART.
			ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
			assertEquals("ITINODEPART ", failure(request));
		} finally {
			LocationConstants.ITINERARY_WAITFORLOC_TIMEOUT = timeout;
		}
	}

	@Test
	public void optimizedItineraryVisitsTheNearestWaypointFirst() throws Exception {
		// From A, (100, 0) is nearer than E on map 2, so the visiting order is 0, 2, 1.
		OptimizeRequest request = iti.requestOptimizedItinerary(list(A, E, new Position(1, 100.0, 0.0)),
				ItineraryProvider.EOptimizationMode.EOptimizationModeNearestNeighbourShortestPath, false, true,
				listener, false);
		Object[] call = next(request);
		assertEquals(true, call[0]);
		// The call succeeds and still carries an error object, with code XMLLNO.
		assertEquals("XMLLNO", ((RalnonoError) call[2]).getCode());
		assertArrayEquals(new int[] {0, 2, 1}, request.getSortedWaypointIndexes());
		assertEquals("1 100.0 0.0", str(request.getSortedWaypoints()[1]));
		List<String> path = new ArrayList<String>();
		for (Section section : request.getRoute().getInstructions().get(0).steps) {
			path.add(section.mapID + " " + section.x + " " + section.y);
		}
		// The map change shows as (200, 0) twice, once on each map.
		assertEquals(Arrays.asList("1 0.0 0.0", "1 100.0 0.0", "1 200.0 0.0", "2 200.0 0.0", "2 200.0 100.0"), path);

		request = iti.requestOptimizedItinerary(list(A, OFF_GRAPH),
				ItineraryProvider.EOptimizationMode.EOptimizationModeNearestNeighbourShortestPath, false, true,
				listener, false);
		// An off-graph waypoint gives EMBOPTIMERR with an empty message.
		assertEquals("EMBOPTIMERR ", failure(request));
	}

	@Test
	public void dynamicModeRefreshesTheCurrentInstructionAndSection() throws Exception {
		ItineraryRequest request = iti.requestItinerary(A, E, listener, false);
		Itinerary route = success(request);
		locate(1, 150, 3);
		// A location before dynamic mode is on brings no onItineraryChanged.
		assertNull(changed.poll(300, TimeUnit.MILLISECONDS));
		iti.setDynamicMode(true);
		// on b - c: instruction 0, its second section
		locate(1, 150, 3);
		// (150, 3) is 3 units from b–c, which lies along y = 0, and that is the reported distance.
		assertEquals(3f, changed(request), 1e-4f);
		assertEquals("0 1 200 170 Go to level 2", progress(route));
		// a request that fails leaves the followed route as it was
		assertEquals("EMBITIERR 3", failure(iti.requestItinerary(A, OFF_GRAPH, listener, false)));
		// on d - e: instruction 1, its first section
		locate(2, 201, 60);
		// (201, 60) is 1 unit from d–e, which lies along x = 200 on map 2. The followed route is
		// still the first request's.
		assertEquals(1f, changed(request), 1e-4f);
		assertEquals("1 0 100 70 Go to the destination", progress(route));
	}
}
