/*
 * Common base of the MeetMe tests. Before each test it starts a new LbsServer, points the SDK at
 * it through TestHost and takes the MeetMe module; after each test it undoes all of that. Every
 * request reports to one shared listener, which queues (success, request, error) triples for await
 * and ok to take in turn. push creates a LocationService on first use and feeds it engine
 * locations. LiveListener records module calls together with the thread that made them, so a test
 * can wait for that thread.
 */
package com.ralnono.meetme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.util.SparseArray;

import com.ralnono.common.RalnonoError;
import com.ralnono.location.ELocationModule;
import com.ralnono.location.LocationProvider;
import com.ralnono.location.LocationService;
import com.ralnono.location.SessionState;
import com.ralnono.location.embedded.EmbeddedLocation;
import com.ralnono.meetme.requests.AbstractMeetMeRequest;
import com.ralnono.stubs.lbs.LbsServer;
import com.ralnono.testing.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sets the SDK up on an LBS server stand-in of its own and takes the MeetMe module as an app does;
 * requests are awaited through their listener, and locations are pushed by LocationService.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MeetMeTestBase {

	protected LbsServer server;
	protected MeetMeProvider meetMe;
	private ServiceController<LocationService> service;
	/** Results of the requests: success, request, error */
	private final BlockingQueue<Object[]> done = new LinkedBlockingQueue<Object[]>();
	protected final IMeetMeRequestListener requests = new IMeetMeRequestListener() {
		@Override
		public void onMeetMeRequestDone(boolean isSuccess, AbstractMeetMeRequest request, RalnonoError error) {
			done.add(new Object[] {isSuccess, request, error});
		}
	};

	@Before
	public void setUpSdk() throws Exception {
		// The server is given port 0 and its reported URL goes to TestHost, which initialises the
		// SDK again whenever that URL differs from the current one.
		server = new LbsServer(0);
		TestHost.setUp(server.getUrl());
		// getModule clears every module once init was called again: take it once
		meetMe = (MeetMeProvider) LocationProvider.getInstance().getModule(ELocationModule.MEETME);
	}

	@After
	public void tearDownSdk() {
		// The service and the session floor exist only if the test pushed a location, so only then
		// are they destroyed and reset.
		if (service != null) {
			service.destroy();
			SessionState.getInstance().reset();
		}
		meetMe.setListener(null);
		meetMe.disconnect();
		server.stop();
		TestHost.tearDown();
	}

	/**
	 * @return the code the request ended with; its listener was told of this request, and of a
	 * success exactly on XMLLNO
	 */
	protected String await(AbstractMeetMeRequest request) throws InterruptedException {
		// Results are taken in arrival order, so requests must be awaited in the order they end;
		// after 5 s with none, the test fails.
		Object[] result = done.poll(5, TimeUnit.SECONDS);
		assertNotNull("no answer", result);
		assertSame(request, result[1]);
		// Every result must carry an error, also on success, where its code is XMLLNO. The
		// assertion checks that the success flag is true exactly for that code, and uses the code
		// as its message so a failure shows it.
		String code = ((RalnonoError) result[2]).getCode();
		assertEquals(code, "XMLLNO".equals(code), result[0]);
		return code;
	}

	/** Awaits a request that must succeed */
	protected void ok(AbstractMeetMeRequest request) throws InterruptedException {
		assertEquals("XMLLNO", await(request));
	}

	/** Push a location as LocationService does with each location of the engine */
	protected void push(int mapId, double x, double y) {
		// The first push builds and creates the service, wires it to the SDK's LocationProvider
		// and sets the session floor to that push's map. Later pushes on other maps leave the
		// floor unchanged.
		if (service == null) {
			service = Robolectric.buildService(LocationService.class).create();
			service.get().setLocationProvider(LocationProvider.getInstance());
			SessionState.getInstance().setFloor(mapId);
		}
		// Each push is a Wi-Fi location delivered straight to the service's handler, as the
		// engine's locations are.
		service.get().onLocationReceived(new EmbeddedLocation(mapId, x, y, 3, EmbeddedLocation.WIFI, false));
	}

	/** An IMeetMeListener that queues what it is told */
	public static class LiveListener implements IMeetMeListener {
		/**
		 * Each entry holds the calling thread first, then the call's arguments: the error at index
		 * 1, or the groups at 1 and the persons at 2.
		 */
		final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

		@Override
		public void onPersonsReceived(SparseArray<Group> newGroups, HashMap<String, Person> persons) {
			events.add(new Object[] {Thread.currentThread(), newGroups, persons});
		}

		@Override
		public void onMeetMeError(RalnonoError error) {
			events.add(new Object[] {Thread.currentThread(), error});
		}

		/**
		 * @return the next call's thread and arguments, once the push that made it is over (one push
		 * at a time)
		 */
		public Object[] next() throws InterruptedException {
			Object[] event = events.poll(5, TimeUnit.SECONDS);
			assertNotNull("no call", event);
			// Joining the calling thread, for at most 5 s, makes next return only after the push
			// that made the call has finished, so its other effects on the module are in place. A
			// call made on the test's own thread needs no wait.
			if (event[0] != Thread.currentThread()) {
				((Thread) event[0]).join(5000);
			}
			return event;
		}

		@SuppressWarnings("unchecked")
		public HashMap<String, Person> nextPersons() throws InterruptedException {
			return (HashMap<String, Person>) next()[2];
		}
	}
}
