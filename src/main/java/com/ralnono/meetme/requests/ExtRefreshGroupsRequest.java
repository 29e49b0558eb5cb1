/*
 * Posts the user ID and contact IDs to fetch the external user's groups, and hands the code and
 * reply to the provider's external groups method. No key pairs are passed, so the URL gets only
 * the common placeholders.
 */
package com.ralnono.meetme.requests;

import com.ralnono.common.RalnonoError;
import com.ralnono.location.LocationConstants;
import com.ralnono.meetme.IMeetMeRequestListener;
import com.ralnono.meetme.MeetMeProvider;
import com.ralnono.meetme.net.FbGetActiveGroupsRequest;
import com.ralnono.meetme.net.FbGetActiveGroupsResponse;

import java.util.List;

/**
 * Get the groups of an external user, with the user's status in each.
 */
public class ExtRefreshGroupsRequest extends AbstractMeetMeRequest {

	private final String userId;
	private final List<String> facebookIds;

	public ExtRefreshGroupsRequest(MeetMeProvider provider, IMeetMeRequestListener listener, String userId, List<String> facebookIds) {
		super(provider, listener);
		this.userId = userId;
		this.facebookIds = facebookIds;
	}

	@Override
	protected void execute() {
		FbGetActiveGroupsResponse response = new FbGetActiveGroupsResponse();
		RalnonoError error = send(LocationConstants.MM_EXT_REFRESHGROUPS_SERVICE,
				new FbGetActiveGroupsRequest(this.userId, this.facebookIds), response);
		this.provider.onExternalGroupsResult(this, error, response);
	}
}
