/*
 * Checks live positions between two MeetMeProvider instances in one group: each location push goes
 * through the module in the shared LocationProvider list and returns the other members' positions
 * to that module's listener. To make the second user push, the test swaps it into meetMe's slot in
 * that list for one push and then puts meetMe back. A new, empty server then shows a refused push
 * reaching the error callback.
 */
package com.ralnono.meetme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.ralnono.common.RalnonoError;
import com.ralnono.location.ILbsModule;
import com.ralnono.location.LocationProvider;
import com.ralnono.stubs.lbs.LbsServer;
import com.ralnono.testing.TestHost;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;

/**
 * Two users connected and joined to one group each get, after their location pushes, the
 * other's position in onPersonsReceived; a push the service refuses goes to onMeetMeError.
 */
public class MeetMeLivePositionsTest extends MeetMeTestBase {

	@Test
	public void eachUserGetsTheOthersPositionFromThePushes() throws Exception {
		// Alice is the app's module, Bob the module of another device
		MeetMeProvider bob = new MeetMeProvider();
		LiveListener aliceLive = new LiveListener();
		LiveListener bobLive = new LiveListener();
		meetMe.setListener(aliceLive);
		bob.setListener(bobLive);
		ok(meetMe.requestTempConnection(requests, "Alice"));
		ok(meetMe.requestGroupCreation(requests, "ctx", "Team", 0, 0, false));
		int team = meetMe.getGroupByName("Team").getID();
		ok(bob.requestTempConnection(requests, "Bob"));
		ok(bob.requestJoinGroup(requests, team, "", "ctx", false));

		push(1, 10, 20);
		// The second user has not pushed yet, so the first push returns no persons.
		assertTrue(aliceLive.nextPersons().isEmpty());

		// Bob's device pushes through its own module
		List<ILbsModule> modules = LocationProvider.getInstance().getAllModules();
		// The push goes through whichever module holds this slot; the finally block restores
		// meetMe so the later pushes and the base class find it there.
		modules.set(modules.indexOf(meetMe), bob);
		try {
			push(1, 30, 40);
			assertPerson(bobLive.next(), meetMe.getUserID(), "Alice", 10, 20, team);
		} finally {
			modules.set(modules.indexOf(bob), meetMe);
		}

		push(2, 11, 21);
		// The first user gets the second user's position as pushed on map 1 at (30, 40).
		assertPerson(aliceLive.next(), bob.getUserID(), "Bob", 30, 40, team);
		assertEquals(1, meetMe.getPersonsFromGroup(team).size());

		// a service that no longer knows the user
		server.stop();
		// A new server on a free port holds no users, so after pointing TestHost at it the push is
		// refused with MMUNKNOWNUSER.
		server = new LbsServer(0);
		TestHost.setUp(server.getUrl());
		push(2, 12, 22);
		assertEquals("MMUNKNOWNUSER", ((RalnonoError) aliceLive.next()[1]).getCode());
	}

	@SuppressWarnings("unchecked")
	private static void assertPerson(Object[] call, String userId, String name, double x, double y, int groupId) {
		HashMap<String, Person> persons = (HashMap<String, Person>) call[2];
		assertEquals(1, persons.size());
		Person person = persons.get(userId);
		assertEquals(name, person.getName());
		assertEquals(1, person.getLocation().getMapID());
		assertEquals(x, person.getLocation().getX(), 1e-6);
		assertEquals(y, person.getLocation().getY(), 1e-6);
		assertTrue(person.getGroupIDs().contains(groupId));
		assertTrue(((SparseArray<Group>) call[1]).get(groupId).getPersonIDs().contains(userId));
	}
}
