/*
 * Joins an external event's group with a GET whose URL carries the user ID, the event ID, the
 * context ID as the event name, both dates and the exclusive flag. The code and reply go to the
 * provider's external join method, and the getters keep the event and flag readable.
 */
package com.ralnono.meetme.requests;

import com.ralnono.common.RalnonoError;
import com.ralnono.location.LocationConstants;
import com.ralnono.meetme.IMeetMeRequestListener;
import com.ralnono.meetme.MeetMeProvider;
import com.ralnono.meetme.net.FbJoinGroupResponse;

/**
 * Join the group of an external event: the event's ID, and the context as its name.
 */
public class ExtJoinGroupRequest extends AbstractMeetMeRequest {

	private final String userId;
	private final String eventName;
	private final String eventId;
	private final long dateBegin;
	private final long dateEnd;
	private final boolean exclusive;

	public ExtJoinGroupRequest(MeetMeProvider provider, IMeetMeRequestListener listener, String userId, String contextId, String eventId, long dateBegin, long dateEnd, boolean exclusive) {
		super(provider, listener);
		this.userId = userId;
		// The context ID is stored as the event name, sent under the event-name key and returned
		// by getEventName.
		this.eventName = contextId;
		this.eventId = eventId;
		this.dateBegin = dateBegin;
		this.dateEnd = dateEnd;
		this.exclusive = exclusive;
	}

	public String getEventName() {
		return this.eventName;
	}

	public String getEventID() {
		return this.eventId;
	}

	public boolean isExclusive() {
		return this.exclusive;
	}

	@Override
	protected void execute() {
		FbJoinGroupResponse response = new FbJoinGroupResponse();
		// encode writes the two long dates as plain decimal digits through String.valueOf and the
		// boolean as true or false.
		RalnonoError error = send(LocationConstants.MM_EXT_JOINGROUP_SERVICE, null, response,
				LocationConstants.URLKEY_GUID, this.userId, LocationConstants.URLKEY_EVENT_EXT_ID, this.eventId,
				LocationConstants.URLKEY_EVENT_NAME, this.eventName, LocationConstants.URLKEY_DATE_BEGIN, this.dateBegin,
				LocationConstants.URLKEY_DATE_END, this.dateEnd, LocationConstants.URLKEY_EXCLUSIVE, this.exclusive);
		this.provider.onExternalJoinGroupResult(this, error, response);
	}
}
