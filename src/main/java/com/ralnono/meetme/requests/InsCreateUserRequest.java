/*
 * Registers a full user. execute calls the user-creation service with the login, password and name
 * as key/value URL parameters. It always ends in the provider's onUserRegistrationResult, with the
 * error from send and the response object it was given. The constructor only stores the three
 * strings, and of these only the name can be read back from the request when the provider handles
 * the result.
 */
package com.ralnono.meetme.requests;

import com.ralnono.common.RalnonoError;
import com.ralnono.location.LocationConstants;
import com.ralnono.meetme.IMeetMeRequestListener;
import com.ralnono.meetme.MeetMeProvider;
import com.ralnono.meetme.net.RalnonoCreateUserResponse;

/**
 * Register a user: full name, login and password.
 */
public class InsCreateUserRequest extends AbstractMeetMeRequest {

	private final String name;
	private final String login;
	private final String password;

	public InsCreateUserRequest(MeetMeProvider provider, IMeetMeRequestListener listener, String name, String login, String password) {
		super(provider, listener);
		this.name = name;
		this.login = login;
		this.password = password;
	}

	public String getName() {
		return this.name;
	}

	@Override
	protected void execute() {
		RalnonoCreateUserResponse response = new RalnonoCreateUserResponse();
		RalnonoError error = send(LocationConstants.MM_INS_CREATEUSER_SERVICE, null, response,
				LocationConstants.URLKEY_LOGIN, this.login, LocationConstants.URLKEY_PASS, this.password,
				LocationConstants.URLKEY_NAME, this.name);
		this.provider.onUserRegistrationResult(this, error, response);
	}
}
