/*
 * Checks that each location LocationProvider dispatches is pushed to the LBS server, and that the
 * reply is handed to every module in the provider's shared module list, using a probe module added
 * next to meetMe. The probe queues everything it is handed, and nextReply reads those items back
 * in pairs, location first and reply second. The steps share one group created at the start and
 * one listener, so they must run in the written order.
 */
package com.ralnono.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.ralnono.location.lbs.LbsModulesRequest;
import com.ralnono.location.lbs.LbsModulesResponse;
import com.ralnono.meetme.MeetMeProvider;
import com.ralnono.meetme.MeetMeTestBase;
import com.ralnono.meetme.Person;

import org.junit.After;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * LocationService pushes each location to the LBS server stand-in and hands the reply to every
 * module.
 */
public class LocationPushTest extends MeetMeTestBase {

	/** A module of its own beside MeetMe: queues the locations and replies it is handed */
	private final BlockingQueue<Object> handed = new LinkedBlockingQueue<Object>();
	/**
	 * Returns a null type and adds no request, so every request in a push comes from meetMe; the
	 * probe only records the location and the reply it is handed.
	 */
	private final ILbsModule probe = new ILbsModule() {
		public ELocationModule getType() {
			return null;
		}

		public boolean addLbsModuleRequest(LbsModulesRequest request) {
			return false;
		}

		public void setLbsResponse(LbsModulesResponse response) {
			handed.add(response);
		}

		public void setLocation(InsLocation location) {
			handed.add(location);
		}

		public void clear() {
		}
	};

	/**
	 * The module list belongs to the LocationProvider singleton, so the probe must be removed here
	 * or it would keep being handed pushes in later tests.
	 */
	@After
	public void removeProbe() {
		LocationProvider.getInstance().getAllModules().remove(probe);
	}

	private LbsModulesResponse nextReply() throws InterruptedException {
		// Waits up to 5 s for each item; a missing location gives null, which fails the instanceof
		// check, while a missing reply makes this return null.
		Object location = handed.poll(5, TimeUnit.SECONDS);
		assertTrue(location instanceof InsLocation);
		return (LbsModulesResponse) handed.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void eachLocationIsPushedAndTheReplyReachesEveryModule() throws Exception {
		LiveListener live = new LiveListener();
		meetMe.setListener(live);
		ok(meetMe.requestTempConnection(requests, "Alice"));
		ok(meetMe.requestGroupCreation(requests, "ctx", "Team", 0, 0, false));
		int team = meetMe.getGroupByName("Team").getID();
		LocationProvider.getInstance().getAllModules().add(probe);

		push(3, 12.5, 7.5);
		LbsModulesResponse first = nextReply();
		assertEquals("Team", first.getResponse().getMmRep().getGroups(0).getName());
		// Consumes the listener call caused by this push so that the next wait does not pick it
		// up.
		live.next();
		// the server keeps the pushed position: another member sees it on joining
		MeetMeProvider bob = new MeetMeProvider();
		ok(bob.requestTempConnection(requests, "Bob"));
		ok(bob.requestJoinGroup(requests, team, "", "ctx", false));
		List<Person> members = bob.getPersonsFromGroup(team);
		// bob's list holds one person, and that entry carries the first pushed position: map 3 at
		// (12.5, 7.5).
		assertEquals(1, members.size());
		assertEquals(3, members.get(0).getLocation().getMapID());
		assertEquals(12.5, members.get(0).getLocation().getX(), 1e-6);
		assertEquals(7.5, members.get(0).getLocation().getY(), 1e-6);

		push(3, 14, 9);
		LbsModulesResponse second = nextReply();
		assertNotNull(second);
		// Each push yields a reply object of its own, not the earlier one handed on again.
		assertNotSame(first, second);
		live.next();

		// with no module asking anything the push still goes, and its reply has no MeetMe part
		meetMe.disconnect();
		push(3, 15, 9);
		assertFalse(nextReply().getResponse().hasMmRep());
	}
}
