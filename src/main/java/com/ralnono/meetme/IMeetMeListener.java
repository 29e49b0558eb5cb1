package com.ralnono.meetme;

import android.util.SparseArray;

import com.ralnono.common.RalnonoError;

import java.util.HashMap;

/**
 * Ralnono MeetMe listener. One has to implement this interface to receive response
 * of a getPersons request on {@link MeetMe} component
 */
public interface IMeetMeListener 
{	
	/**
	 * Called after a getPersons request has succeed
	 * @param newGroups Having for key the group id and for value a Group object.
	 * @param persons Having for key the external id of a Person object.
	 */
	void onPersonsReceived(SparseArray<Group> newGroups, HashMap<String, Person> persons);
	
	/**
	 * Called after a getPersons request has failed
	 * @param error Error description.
	 */
	void onMeetMeError(RalnonoError error); 
}
