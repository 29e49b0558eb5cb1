/*
 * Builds a GET with the user ID, group name, an empty password, the end date under both the end
 * and close keys, and the exclusive flag. The code and reply go to the provider's group creation
 * method, and the getters keep the name and flag readable.
 */
package com.ralnono.meetme.requests;

import com.ralnono.common.RalnonoError;
import com.ralnono.location.LocationConstants;
import com.ralnono.meetme.IMeetMeRequestListener;
import com.ralnono.meetme.MeetMeProvider;
import com.ralnono.meetme.net.RalnonoCreateGroupResponse;

/**
 * Create a group, open to all (no key), that closes to new members and ends at dateEnd. The
 * service's path has no key for the context and the begin date.
 */
public class InsCreateGroupRequest extends AbstractMeetMeRequest {

	private final String userId;
	private final String groupName;
	private final long dateEnd;
	private final boolean exclusive;

	public InsCreateGroupRequest(MeetMeProvider provider, IMeetMeRequestListener listener, String userId, String contextId, String groupName, long dateBegin, long dateEnd, boolean exclusive) {
		super(provider, listener);
		this.userId = userId;
		this.groupName = groupName;
		this.dateEnd = dateEnd;
		this.exclusive = exclusive;
	}

	public String getGroupName() {
		return this.groupName;
	}

	public boolean isExclusive() {
		return this.exclusive;
	}

	@Override
	protected void execute() {
		RalnonoCreateGroupResponse response = new RalnonoCreateGroupResponse();
		RalnonoError error = send(LocationConstants.MM_INS_CREATEGROUP_SERVICE, null, response,
				LocationConstants.URLKEY_GUID, this.userId, LocationConstants.URLKEY_GROUP_NAME, this.groupName,
				LocationConstants.URLKEY_PASS, "", LocationConstants.URLKEY_DATE_END, this.dateEnd,
				LocationConstants.URLKEY_DATE_CLOSE, this.dateEnd, LocationConstants.URLKEY_EXCLUSIVE, this.exclusive);
		this.provider.onGroupCreationResult(this, error, response);
	}
}
