/*
 * Posts the user ID, contact IDs and group IDs in a body to leave those groups, then hands the
 * code and reply to the provider's external leave method. getLeftGroupIDs returns the same array
 * the constructor got.
 */
package com.ralnono.meetme.requests;

import com.ralnono.common.RalnonoError;
import com.ralnono.location.LocationConstants;
import com.ralnono.meetme.IMeetMeRequestListener;
import com.ralnono.meetme.MeetMeProvider;
import com.ralnono.meetme.net.FbLeaveGroupResponse;
import com.ralnono.meetme.net.FbLeaveGroupsRequest;

import java.util.List;

/**
 * Leave groups as an external user.
 */
public class ExtLeaveGroupsRequest extends AbstractMeetMeRequest {

	private final String userId;
	private final int[] groupIds;
	private final List<String> facebookIds;

	public ExtLeaveGroupsRequest(MeetMeProvider provider, IMeetMeRequestListener listener, String userId, int[] groupIds, List<String> facebookIds) {
		super(provider, listener);
		this.userId = userId;
		this.groupIds = groupIds;
		this.facebookIds = facebookIds;
	}

	public int[] getLeftGroupIDs() {
		return this.groupIds;
	}

	@Override
	protected void execute() {
		FbLeaveGroupResponse response = new FbLeaveGroupResponse();
		RalnonoError error = send(LocationConstants.MM_EXT_LEAVEGROUPS_SERVICE,
				new FbLeaveGroupsRequest(this.userId, this.facebookIds, this.groupIds), response);
		this.provider.onExternalLeaveGroupsResult(this, error, response);
	}
}
