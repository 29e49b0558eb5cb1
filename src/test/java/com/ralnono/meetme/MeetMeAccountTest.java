/*
 * Runs MeetMeProvider account requests against the LBS server set up by MeetMeTestBase and checks
 * the connection state after each one: ok expects success, and await gives the error code of a
 * failed request. The first test covers registration, logout, a bad and a good login, a temporary
 * user and an unreachable server. The second checks that running InitProvider.init again
 * disconnects the MEETME module but keeps the same instance.
 */
package com.ralnono.meetme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralnono.init.InitProvider;
import com.ralnono.location.ELocationModule;
import com.ralnono.location.LocationProvider;

import org.junit.Test;

/**
 * MeetMe accounts on the LBS server stand-in: registration, disconnection, connection with a
 * wrong then the right password, temporary user; an unreachable service.
 */
public class MeetMeAccountTest extends MeetMeTestBase {

	@Test
	public void registerConnectAndDisconnect() throws Exception {
		// The password holds &, = and ?, which have a meaning in URL query strings; the later
		// login with the same string shows they come through unchanged.
		ok(meetMe.requestUserRegistration(requests, "Alice Martin", "alice@site", "s3cret&=?"));
		assertTrue(meetMe.isConnected());
		assertEquals("Alice Martin", meetMe.getUserName());
		String alice = meetMe.getUserID();
		assertFalse(alice.isEmpty());

		meetMe.disconnect();
		assertFalse(meetMe.isConnected());
		// Disconnecting leaves the ID and the name as empty strings, not null.
		assertEquals("", meetMe.getUserID());
		assertEquals("", meetMe.getUserName());

		assertEquals("MMBADLOGIN", await(meetMe.requestConnection(requests, "alice@site", "secret")));
		assertFalse(meetMe.isConnected());
		ok(meetMe.requestConnection(requests, "alice@site", "s3cret&=?"));
		assertTrue(meetMe.isConnected());
		assertEquals(alice, meetMe.getUserID());
		assertEquals("Alice Martin", meetMe.getUserName());

		ok(meetMe.requestTempConnection(requests, "Guest 1"));
		assertTrue(meetMe.isConnected());
		assertEquals("Guest 1", meetMe.getUserName());
		String guest = meetMe.getUserID();
		// A temporary connection replaces the registered user with a new ID.
		assertNotEquals(alice, guest);

		// an unreachable service leaves the connection as it was
		server.stop();
		assertEquals("NOCONNECTION", await(meetMe.requestTempConnection(requests, "Guest 2")));
		assertEquals(guest, meetMe.getUserID());
	}

	@Test
	public void aDataUpdateClearsTheModulesOnce() throws Exception {
		ok(meetMe.requestTempConnection(requests, "Guest 1"));
		InitProvider init = InitProvider.getInstance();
		// Re-initialises with every current value unchanged, which is enough to clear the modules.
		init.init(init.getContext(), init.getSiteId(), init.getAppVersion(), init.getLang(), init.getLbsUrl(), init.getDataDirPath());
		assertSame(meetMe, LocationProvider.getInstance().getModule(ELocationModule.MEETME));
		assertFalse(meetMe.isConnected());

		ok(meetMe.requestTempConnection(requests, "Guest 1"));
		// A second lookup after reconnecting must not clear the module again.
		LocationProvider.getInstance().getModule(ELocationModule.MEETME);
		assertTrue(meetMe.isConnected());
	}
}
