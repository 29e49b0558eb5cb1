/*
 * Creates a temporary user known only by a name. The constructor just stores the name, so nothing
 * is sent before execute runs. execute passes the name as the only URL parameter of the
 * temporary-user service, with a new response object. It then always hands this request, the error
 * from send and that response to the provider's onTempConnectResult.
 */
package com.ralnono.meetme.requests;

import com.ralnono.common.RalnonoError;
import com.ralnono.location.LocationConstants;
import com.ralnono.meetme.IMeetMeRequestListener;
import com.ralnono.meetme.MeetMeProvider;
import com.ralnono.meetme.net.RalnonoCreateTempUserResponse;

/**
 * Create a temporary user with only a name.
 */
public class InsCreateTmpUserRequest extends AbstractMeetMeRequest {

	private final String name;

	public InsCreateTmpUserRequest(MeetMeProvider provider, IMeetMeRequestListener listener, String name) {
		super(provider, listener);
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	@Override
	protected void execute() {
		RalnonoCreateTempUserResponse response = new RalnonoCreateTempUserResponse();
		RalnonoError error = send(LocationConstants.MM_INS_CREATETMPUSER_SERVICE, null, response,
				LocationConstants.URLKEY_NAME, this.name);
		this.provider.onTempConnectResult(this, error, response);
	}
}
