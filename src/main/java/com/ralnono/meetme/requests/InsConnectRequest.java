/*
 * Sends login and password as URL-encoded values in a GET with no body, and hands the code and
 * reply to the provider's connect method.
 */
package com.ralnono.meetme.requests;

import com.ralnono.common.RalnonoError;
import com.ralnono.location.LocationConstants;
import com.ralnono.meetme.IMeetMeRequestListener;
import com.ralnono.meetme.MeetMeProvider;
import com.ralnono.meetme.net.RalnonoConnectUserResponse;

/**
 * Connect a user with login and password.
 */
public class InsConnectRequest extends AbstractMeetMeRequest {

	private final String name;
	private final String password;

	public InsConnectRequest(MeetMeProvider provider, IMeetMeRequestListener listener, String name, String password) {
		super(provider, listener);
		this.name = name;
		this.password = password;
	}

	@Override
	protected void execute() {
		RalnonoConnectUserResponse response = new RalnonoConnectUserResponse();
		// A null name or password is sent as an empty value, since encode turns null into empty
		// text.
		RalnonoError error = send(LocationConstants.MM_INS_CONNECTUSER_SERVICE, null, response,
				LocationConstants.URLKEY_LOGIN, this.name, LocationConstants.URLKEY_PASS, this.password);
		this.provider.onConnectResult(this, error, response);
	}
}
