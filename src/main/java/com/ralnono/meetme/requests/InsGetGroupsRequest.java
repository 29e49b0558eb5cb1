/*
 * Fetches the site's group list. execute calls the groups service with no URL parameters. It
 * always forwards this request, the error from send and the response object to the provider's
 * onGroupsResult. Nothing is stored at construction beyond what goes to the base class.
 */
package com.ralnono.meetme.requests;

import com.ralnono.common.RalnonoError;
import com.ralnono.location.LocationConstants;
import com.ralnono.meetme.IMeetMeRequestListener;
import com.ralnono.meetme.MeetMeProvider;
import com.ralnono.meetme.net.RalnonoGetGroupsResponse;

/**
 * Get the groups of the site.
 */
public class InsGetGroupsRequest extends AbstractMeetMeRequest {

	public InsGetGroupsRequest(MeetMeProvider provider, IMeetMeRequestListener listener) {
		super(provider, listener);
	}

	@Override
	protected void execute() {
		RalnonoGetGroupsResponse response = new RalnonoGetGroupsResponse();
		RalnonoError error = send(LocationConstants.MM_INS_GETGROUPS_SERVICE, null, response);
		this.provider.onGroupsResult(this, error, response);
	}
}
