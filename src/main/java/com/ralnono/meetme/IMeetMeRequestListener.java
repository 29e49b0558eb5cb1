package com.ralnono.meetme;

import com.ralnono.common.RalnonoError;
import com.ralnono.meetme.requests.AbstractMeetMeRequest;

/**
 * IMeetMeRequestListener interface
 * Interface to be implemented to receive the result of MeetMe requests.
 */
public interface IMeetMeRequestListener 
{
	/**
	 * Called when a MeetMe request is done
	 * @param isSuccess the result status
	 * @param request the request that is done
	 * @param error an error Object when isSuccess is false 
	 */
	void onMeetMeRequestDone(boolean isSuccess, AbstractMeetMeRequest request, RalnonoError error);
}
