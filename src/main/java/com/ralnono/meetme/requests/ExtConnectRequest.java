/*
 * Posts a body built from the user name, external ID and contact IDs rather than passing URL keys,
 * so send fills only the common placeholders. The code and reply go to the provider's external
 * connect method, and getUserName keeps the name readable afterwards.
 */
package com.ralnono.meetme.requests;

import com.ralnono.common.RalnonoError;
import com.ralnono.location.LocationConstants;
import com.ralnono.meetme.IMeetMeRequestListener;
import com.ralnono.meetme.MeetMeProvider;
import com.ralnono.meetme.net.FbConnectUserRequest;
import com.ralnono.meetme.net.FbConnectUserResponse;

import java.util.List;

/**
 * Connect an external user, with the external IDs of the user's contacts. The user's name goes as
 * the request's token, the service's reply gives the user's token for the next requests.
 */
public class ExtConnectRequest extends AbstractMeetMeRequest {

	private final String externalUserId;
	private final String userName;
	private final List<String> facebookIds;

	public ExtConnectRequest(MeetMeProvider provider, IMeetMeRequestListener listener, String externalUserId, String userName, List<String> facebookIds) {
		super(provider, listener);
		this.externalUserId = externalUserId;
		this.userName = userName;
		this.facebookIds = facebookIds;
	}

	public String getUserName() {
		return this.userName;
	}

	@Override
	protected void execute() {
		FbConnectUserResponse response = new FbConnectUserResponse();
		// No key pairs follow, so the path must hold no keys other than the common site, version
		// and language placeholders.
		RalnonoError error = send(LocationConstants.MM_EXT_CONNECTUSER_SERVICE,
				new FbConnectUserRequest(this.userName, this.externalUserId, this.facebookIds), response);
		this.provider.onExternalConnectResult(this, error, response);
	}
}
