/*
 * Feeds the MeetMe module push replies built as protobuf messages and checks the groups, persons
 * and errors that reach its listener. It also checks what exclusive group creation or joining, and
 * leaving, do to the groups. Each test starts from a temporary connection as Alice and a created,
 * non-exclusive group One, whose id is kept in one. Replies go in through setLbsResponse, and each
 * listener call they cause is taken with LiveListener.next, one push at a time.
 */
package com.ralnono.meetme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.ralnono.common.RalnonoError;
import com.ralnono.location.lbs.LbsModulesResponse;
import com.ralnono.proto.lbs.response.getloc.ProtoGetLocModulesRep.PBGetLocModulesRep;
import com.ralnono.proto.lbs.response.getloc.ProtoGetLocMmRep.PBGetLocMmRep;
import com.ralnono.proto.lbs.response.getloc.ProtoGetLocMmRep.PBMmGroupLoc;
import com.ralnono.proto.lbs.response.meetme.ProtoMmPersonLoc.PBMmPersonLoc;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

/**
 * MeetMe rules: how the push replies merge groups and hand persons on, where their errors go, and
 * how exclusive joins and leaving change the groups.
 */
public class MeetMeRulesTest extends MeetMeTestBase {

	/**
	 * Queues every listener call with its thread, so tests take the calls in the order the pushes
	 * made them.
	 */
	private final LiveListener live = new LiveListener();
	/**
	 * Both persons have z 5, which becomes their map id; their colours are hex strings that the
	 * module parses.
	 */
	private final PBMmPersonLoc bob = person("bob", "#FF0000");
	private final PBMmPersonLoc carol = person("carol", "#0000FF");
	private int one;

	@Before
	public void connect() throws Exception {
		meetMe.setListener(live);
		// ok waits for each request to end, so group One exists by the time getGroupByName looks
		// it up.
		ok(meetMe.requestTempConnection(requests, "Alice"));
		ok(meetMe.requestGroupCreation(requests, "ctx", "One", 0, 0, false));
		one = meetMe.getGroupByName("One").getID();
	}

	private static PBMmPersonLoc person(String id, String color) {
		return PBMmPersonLoc.newBuilder().setUserId(id).setName(id).setColor(color).setX(1).setY(2).setZ(5).build();
	}

	/**
	 * Every group built here reports 3 users, whatever persons it carries; the merge test reads
	 * that count back.
	 */
	private static PBMmGroupLoc group(int id, String name, int status, PBMmPersonLoc... persons) {
		return PBMmGroupLoc.newBuilder().setId(id).setName(name).setUsersCount(3).setUserStatus(status)
				.addAllPersons(Arrays.asList(persons)).build();
	}

	/** Hand the module a push reply whose MeetMe part has these groups */
	private void reply(boolean merge, PBMmGroupLoc... groups) {
		// XMLLNO is the success code; merge decides whether the groups are merged into the known
		// ones or replace their state.
		reply(PBGetLocMmRep.newBuilder().setErrorCode("XMLLNO").setMerge(merge).addAllGroups(Arrays.asList(groups)));
	}

	private void reply(PBGetLocMmRep.Builder mm) {
		// The MeetMe part is wrapped in a modules reply, the form in which setLbsResponse receives
		// LBS replies.
		meetMe.setLbsResponse(new LbsModulesResponse(PBGetLocModulesRep.newBuilder().setMmRep(mm).build()));
	}

	@Test
	public void pushRepliesMergeTheGroupsAndHandTheirMembersOn() throws Exception {
		// The id after one names a second group the module has not seen; only the reply brings it
		// in.
		int two = one + 1;
		// merged: the known group keeps its status and, sent without one, its name
		reply(true, group(one, "", 2, bob, carol), group(two, "Two", 1, bob));
		HashMap<String, Person> persons = live.nextPersons();
		// bob is in both groups of the reply, so his single Person collects both ids.
		assertEquals(new HashSet<Integer>(Arrays.asList(one, two)), persons.get("bob").getGroupIDs());
		// "#0000FF" is parsed to Color.BLUE, and carol's z of 5 becomes the map id of her
		// location.
		assertEquals(Color.BLUE, persons.get("carol").getColor());
		assertEquals(5, persons.get("carol").getLocation().getMapID());
		// After the merge, group one keeps its own VISIBLE status and its name, but takes the
		// reply's user count of 3.
		assertEquals(UserStatus.VISIBLE, meetMe.getGroup(one).getUserStatus());
		assertEquals("One", meetMe.getGroup(one).getName());
		assertEquals(3, meetMe.getGroup(one).getUsersCount());
		assertEquals(2, meetMe.getPersonsFromGroup(one).size());
		// Both groups are connected, listed one first, then two.
		assertEquals(Arrays.asList(one, two), meetMe.getConnectedGroups());

		// not merged: the reply's statuses, and a group left out is disconnected
		reply(false, group(two, "Two", 2, carol));
		assertEquals(Collections.singleton("carol"), live.nextPersons().keySet());
		assertEquals(UserStatus.DISCONNECTED, meetMe.getGroup(one).getUserStatus());
		assertEquals(UserStatus.HIDDEN, meetMe.getGroup(two).getUserStatus());
	}

	@Test
	public void pushReplyErrorsGoToTheListenerUnlessTheModuleIsAbsentOrDisconnected() throws Exception {
		// A reply carrying an error code and no groups ends in onMeetMeError, whose error sits at
		// index 1 of the event.
		reply(PBGetLocMmRep.newBuilder().setErrorCode("MMUNKNOWNUSER").setErrorMessage("Unknown user"));
		assertEquals("MMUNKNOWNUSER", ((RalnonoError) live.next()[1]).getCode());
		// A colour that cannot be parsed gives a PARSEERR error instead of persons.
		reply(false, group(one, "One", 1, person("dan", "not a colour")));
		assertEquals("PARSEERR", ((RalnonoError) live.next()[1]).getCode());

		// A modules reply without a MeetMe part, then a disconnect: neither that reply nor the
		// next one may reach the listener, so nothing arrives within 200 ms.
		meetMe.setLbsResponse(new LbsModulesResponse(PBGetLocModulesRep.getDefaultInstance()));
		meetMe.disconnect();
		reply(false, group(one, "One", 1, bob));
		assertNull(live.events.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void anExclusiveCreationOrJoinDisconnectsTheOtherGroups() throws Exception {
		// Created as exclusive, Two leaves One: only Two stays connected and One's user count
		// drops to 0.
		ok(meetMe.requestGroupCreation(requests, "ctx", "Two", 0, 0, true));
		int two = meetMe.getGroupByName("Two").getID();
		assertEquals(Collections.singletonList(two), meetMe.getConnectedGroups());
		assertEquals(0, meetMe.getGroup(one).getUsersCount());
		// requestActiveGroups does not bring One back.
		ok(meetMe.requestActiveGroups(requests));
		assertEquals(Collections.singletonList(two), meetMe.getConnectedGroups());

		// Joining One exclusively with an empty name swaps back to One only, and One keeps its
		// known name.
		ok(meetMe.requestJoinGroup(requests, one, "", "ctx", true));
		assertEquals(Collections.singletonList(one), meetMe.getConnectedGroups());
		assertEquals("One", meetMe.getGroup(one).getName());
	}

	@Test
	public void leavingAGroupDropsItsMembers() throws Exception {
		// live.next waits for this push to be over, so bob is a member of one before the leave
		// request.
		reply(false, group(one, "One", 1, bob));
		live.next();
		ok(meetMe.requestLeaveGroups(requests, new int[] {one}));
		assertEquals(UserStatus.DISCONNECTED, meetMe.getGroup(one).getUserStatus());
		// Leaving empties the group's persons as well as disconnecting it.
		assertTrue(meetMe.getPersonsFromGroup(one).isEmpty());
	}
}
