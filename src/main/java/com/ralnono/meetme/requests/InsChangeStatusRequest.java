/*
 * Sends the user's new status for several groups as a GET on the account status path: the user ID,
 * comma-joined group IDs and the status's int code go in the URL. The code and reply go to the
 * provider's status change method, and the getters keep the IDs and status readable.
 */
package com.ralnono.meetme.requests;

import com.ralnono.common.RalnonoError;
import com.ralnono.location.LocationConstants;
import com.ralnono.meetme.IMeetMeRequestListener;
import com.ralnono.meetme.MeetMeProvider;
import com.ralnono.meetme.UserStatus;
import com.ralnono.meetme.net.RalnonoChangeStatusResponse;

/**
 * Change the user's status in groups.
 */
public class InsChangeStatusRequest extends AbstractMeetMeRequest {

	private final String userId;
	private final int[] groupIds;
	private final UserStatus status;

	public InsChangeStatusRequest(MeetMeProvider provider, IMeetMeRequestListener listener, String userId, int[] groupIds, UserStatus status) {
		super(provider, listener);
		this.userId = userId;
		this.groupIds = groupIds;
		this.status = status;
	}

	/**
	 * Returns the constructor's array itself, not a copy.
	 */
	public int[] getGroupIDs() {
		return this.groupIds;
	}

	public UserStatus getStatus() {
		return this.status;
	}

	@Override
	protected void execute() {
		RalnonoChangeStatusResponse response = new RalnonoChangeStatusResponse();
		RalnonoError error = send(LocationConstants.MM_INS_CHANGESTATUS_SERVICE, null, response,
				LocationConstants.URLKEY_GUID, this.userId, LocationConstants.URLKEY_GROUP_ID, this.groupIds,
				LocationConstants.URLKEY_STATUS, this.status);
		this.provider.onStatusChangeResult(this, error, response);
	}
}
