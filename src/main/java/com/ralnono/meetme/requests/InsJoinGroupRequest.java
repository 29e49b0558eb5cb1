/*
 * Joins a group. execute sends the user id, group id, group key and exclusive flag to the join
 * service and passes the outcome to the provider's onJoinGroupResult. There the getters let the
 * handler tell which group and mode were asked for. The group's name is looked up once, at
 * construction, so it stays what the provider knew then.
 */
package com.ralnono.meetme.requests;

import com.ralnono.common.RalnonoError;
import com.ralnono.location.LocationConstants;
import com.ralnono.meetme.Group;
import com.ralnono.meetme.IMeetMeRequestListener;
import com.ralnono.meetme.MeetMeProvider;
import com.ralnono.meetme.net.RalnonoJoinGroupResponse;

/**
 * Join a group with its key. The service's path has no key for the context.
 */
public class InsJoinGroupRequest extends AbstractMeetMeRequest {

	private final String userId;
	private final int groupId;
	private final String groupKey;
	/** Name of the group as the provider knows it, empty if unknown */
	private final String groupName;
	private final boolean exclusive;

	public InsJoinGroupRequest(MeetMeProvider provider, IMeetMeRequestListener listener, String userId, int groupId, String groupKey, String contextId, boolean exclusive) {
		super(provider, listener);
		this.userId = userId;
		this.groupId = groupId;
		this.groupKey = groupKey;
		// getGroup gives null for a group the provider does not know, and the name then becomes
		// the empty string, never null.
		Group known = provider.getGroup(groupId);
		this.groupName = known != null ? known.getName() : "";
		this.exclusive = exclusive;
	}

	public int getGroupID() {
		return this.groupId;
	}

	public String getGroupName() {
		return this.groupName;
	}

	public boolean isExclusive() {
		return this.exclusive;
	}

	@Override
	protected void execute() {
		RalnonoJoinGroupResponse response = new RalnonoJoinGroupResponse();
		// The group key goes out under the same password URL key that user registration uses for
		// the password.
		RalnonoError error = send(LocationConstants.MM_INS_JOINGROUP_SERVICE, null, response,
				LocationConstants.URLKEY_GUID, this.userId, LocationConstants.URLKEY_GROUP_ID, this.groupId,
				LocationConstants.URLKEY_PASS, this.groupKey, LocationConstants.URLKEY_EXCLUSIVE, this.exclusive);
		this.provider.onJoinGroupResult(this, error, response);
	}
}
