/*
 * Asks the refresh service for the groups the user is in, with the user id as the only URL
 * parameter. It hands this request, the error from send and the active-groups response to the
 * provider's onActiveGroupsResult. The request has no getter, so the handler learns everything
 * from the response.
 */
package com.ralnono.meetme.requests;

import com.ralnono.common.RalnonoError;
import com.ralnono.location.LocationConstants;
import com.ralnono.meetme.IMeetMeRequestListener;
import com.ralnono.meetme.MeetMeProvider;
import com.ralnono.meetme.net.RalnonoGetActiveGroupsResponse;

/**
 * Get the groups the user is in, with the user's status in each.
 */
public class InsRefreshGroupsRequest extends AbstractMeetMeRequest {

	private final String userId;

	public InsRefreshGroupsRequest(MeetMeProvider provider, IMeetMeRequestListener listener, String userId) {
		super(provider, listener);
		this.userId = userId;
	}

	@Override
	protected void execute() {
		RalnonoGetActiveGroupsResponse response = new RalnonoGetActiveGroupsResponse();
		RalnonoError error = send(LocationConstants.MM_INS_REFRESHGROUPS_SERVICE, null, response,
				LocationConstants.URLKEY_GUID, this.userId);
		this.provider.onActiveGroupsResult(this, error, response);
	}
}
