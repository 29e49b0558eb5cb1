/*
 * Runs the external flow of MeetMeProvider, where the user is known by an outside ID and contact
 * list and groups by an outside event ID, against the LBS server of MeetMeTestBase. One test
 * connects, joins an event's group, pushes a location, hides, refreshes, reconnects and leaves,
 * with each step relying on the group ID taken after the join. Groups are looked up both by
 * numeric ID and by external ID, and the test checks that both lookups keep finding the same
 * group.
 */
package com.ralnono.meetme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * MeetMe external flows on the LBS server stand-in: connect, join an event's group, refresh
 * groups, change status, leave.
 */
public class MeetMeExternalTest extends MeetMeTestBase {

	@Test
	public void connectJoinRefreshChangeStatusAndLeave() throws Exception {
		List<String> contacts = Arrays.asList("fb-2", "fb-3");
		ok(meetMe.requestExternalConnection(requests, "fb-1", "Carol", contacts));
		assertTrue(meetMe.isConnected());
		assertEquals("Carol", meetMe.getUserName());
		String token = meetMe.getUserID();
		assertFalse(token.isEmpty());

		long now = System.currentTimeMillis();
		// The group is valid from now until one hour later: 3600_000 ms.
		ok(meetMe.requestExternalJoinGroup(requests, "Concert", "evt-9", now, now + 3600_000L, false));
		Group event = meetMe.getGroup("evt-9");
		assertEquals("Concert", event.getName());
		assertEquals(UserStatus.VISIBLE, event.getUserStatus());
		int id = event.getID();
		// a location push while connected keeps the group's external ID, by which the app finds it
		LiveListener live = new LiveListener();
		meetMe.setListener(live);
		push(1, 10, 20);
		live.next();
		// After the push's reply, both lookups must still return the same Group object.
		assertSame(meetMe.getGroup(id), meetMe.getGroup("evt-9"));
		assertEquals("evt-9", meetMe.getGroup(id).getExternalId());

		ok(meetMe.requestExternalStatusChange(requests, new int[] {id}, UserStatus.HIDDEN));
		assertEquals(UserStatus.HIDDEN, meetMe.getGroup(id).getUserStatus());
		ok(meetMe.requestExternalGroups(requests, Collections.singletonList("evt-9")));
		// Refreshing by external ID keeps the hidden status and counts one user.
		assertEquals(UserStatus.HIDDEN, meetMe.getGroup(id).getUserStatus());
		assertEquals(1, meetMe.getGroup(id).getUsersCount());

		// connecting again gives the same user and the event's group back
		meetMe.disconnect();
		ok(meetMe.requestExternalConnection(requests, "fb-1", "Carol", contacts));
		// Reconnecting with the same outside ID gives the same token back.
		assertEquals(token, meetMe.getUserID());
		assertEquals("evt-9", meetMe.getGroup(id).getExternalId());

		ok(meetMe.requestExternalLeaveGroups(requests, new int[] {id}, Collections.singletonList("evt-9")));
		assertEquals(UserStatus.DISCONNECTED, meetMe.getGroup(id).getUserStatus());
		assertTrue(meetMe.getConnectedGroups().isEmpty());
	}
}
