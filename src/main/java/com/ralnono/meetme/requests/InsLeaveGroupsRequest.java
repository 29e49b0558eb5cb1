/*
 * Leaves several groups in one call. execute sends the user id and the whole array of group ids
 * under the single group-id URL key to the leave service. It then hands the error and response to
 * the provider's onLeaveGroupsResult.
 */
package com.ralnono.meetme.requests;

import com.ralnono.common.RalnonoError;
import com.ralnono.location.LocationConstants;
import com.ralnono.meetme.IMeetMeRequestListener;
import com.ralnono.meetme.MeetMeProvider;
import com.ralnono.meetme.net.RalnonoLeaveGroupResponse;

/**
 * Leave groups.
 */
public class InsLeaveGroupsRequest extends AbstractMeetMeRequest {

	private final String userId;
	private final int[] groupIds;

	public InsLeaveGroupsRequest(MeetMeProvider provider, IMeetMeRequestListener listener, String userId, int[] groupIds) {
		super(provider, listener);
		this.userId = userId;
		this.groupIds = groupIds;
	}

	/**
	 * Returns the same array the constructor received, not a copy, so a caller's later edits to it
	 * show here and in what execute sends.
	 */
	public int[] getLeftGroupIDs() {
		return this.groupIds;
	}

	@Override
	protected void execute() {
		RalnonoLeaveGroupResponse response = new RalnonoLeaveGroupResponse();
		RalnonoError error = send(LocationConstants.MM_INS_LEAVEGROUPS_SERVICE, null, response,
				LocationConstants.URLKEY_GUID, this.userId, LocationConstants.URLKEY_GROUP_ID, this.groupIds);
		this.provider.onLeaveGroupsResult(this, error, response);
	}
}
