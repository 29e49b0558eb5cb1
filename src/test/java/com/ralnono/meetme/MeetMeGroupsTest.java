/*
 * Runs the group lifecycle of MeetMeProvider against the LBS server of MeetMeTestBase: one
 * temporary user creates a group, and a second one lists, joins, hides and leaves it. The group ID
 * taken at creation links all later steps, and each request's result is read from the provider's
 * local group state.
 */
package com.ralnono.meetme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;

/**
 * MeetMe groups on the LBS server stand-in: create, get groups, join, active groups, change
 * status, leave.
 */
public class MeetMeGroupsTest extends MeetMeTestBase {

	@Test
	public void createGetJoinChangeStatusAndLeave() throws Exception {
		// The group ends one hour from now: 3600_000 ms.
		long end = System.currentTimeMillis() + 3600_000L;
		ok(meetMe.requestTempConnection(requests, "Alice"));
		ok(meetMe.requestGroupCreation(requests, "ctx", "Hiking club", 0, end, false));
		Group created = meetMe.getGroupByName("Hiking club");
		assertEquals(UserStatus.VISIBLE, created.getUserStatus());
		int id = created.getID();

		meetMe.disconnect();
		ok(meetMe.requestTempConnection(requests, "Bob"));
		ok(meetMe.requestGroups(requests));
		Group listed = meetMe.getGroup(id);
		assertEquals("Hiking club", listed.getName());
		assertEquals(1, listed.getUsersCount());
		// The second user sees the group with its creator only and is not a member yet, so the
		// status is DISCONNECTED.
		assertEquals(UserStatus.DISCONNECTED, listed.getUserStatus());

		ok(meetMe.requestJoinGroup(requests, id, "", "ctx", false));
		Group joined = meetMe.getGroup(id);
		assertEquals("Hiking club", joined.getName());
		assertEquals(2, joined.getUsersCount());

		ok(meetMe.requestActiveGroups(requests));
		assertEquals(Collections.singletonList(id), meetMe.getConnectedGroups());
		assertEquals("Hiking club", meetMe.getGroup(id).getName());

		ok(meetMe.requestStatusChange(requests, new int[] {id}, UserStatus.HIDDEN));
		assertEquals(UserStatus.HIDDEN, meetMe.getGroup(id).getUserStatus());

		ok(meetMe.requestLeaveGroups(requests, new int[] {id}));
		assertEquals(UserStatus.DISCONNECTED, meetMe.getGroup(id).getUserStatus());
		assertTrue(meetMe.getConnectedGroups().isEmpty());
		// Asking the server again confirms that no active group is left after leaving.
		ok(meetMe.requestActiveGroups(requests));
		assertTrue(meetMe.getConnectedGroups().isEmpty());
	}
}
