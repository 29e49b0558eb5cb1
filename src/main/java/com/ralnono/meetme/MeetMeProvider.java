package com.ralnono.meetme;

import android.content.res.Resources;
import android.util.SparseArray;

import com.ralnono.common.RalnonoError;
import com.ralnono.common.net.protocol.LbsResponseHandler;
import com.ralnono.location.ELocationModule;
import com.ralnono.location.ILbsModule;
import com.ralnono.location.InsLocation;
import com.ralnono.location.lbs.LbsModulesRequest;
import com.ralnono.location.lbs.LbsModulesResponse;
import com.ralnono.meetme.net.FbConnectUserResponse;
import com.ralnono.meetme.net.FbJoinGroupResponse;
import com.ralnono.meetme.net.FbLeaveGroupResponse;
import com.ralnono.meetme.net.FbGetActiveGroupsResponse;
import com.ralnono.meetme.net.RalnonoConnectUserResponse;
import com.ralnono.meetme.net.RalnonoCreateGroupResponse;
import com.ralnono.meetme.net.RalnonoCreateTempUserResponse;
import com.ralnono.meetme.net.RalnonoCreateUserResponse;
import com.ralnono.meetme.net.RalnonoGetGroupsResponse;
import com.ralnono.meetme.net.RalnonoJoinGroupResponse;
import com.ralnono.meetme.net.RalnonoLeaveGroupResponse;
import com.ralnono.meetme.net.RalnonoGetActiveGroupsResponse;
import com.ralnono.meetme.net.MeetMeLbsResponseParser;
import com.ralnono.meetme.requests.AbstractMeetMeRequest;
import com.ralnono.meetme.requests.ExtChangeStatusRequest;
import com.ralnono.meetme.requests.ExtConnectRequest;
import com.ralnono.meetme.requests.ExtJoinGroupRequest;
import com.ralnono.meetme.requests.ExtLeaveGroupsRequest;
import com.ralnono.meetme.requests.ExtRefreshGroupsRequest;
import com.ralnono.meetme.requests.InsChangeStatusRequest;
import com.ralnono.meetme.requests.InsConnectRequest;
import com.ralnono.meetme.requests.InsCreateGroupRequest;
import com.ralnono.meetme.requests.InsCreateTmpUserRequest;
import com.ralnono.meetme.requests.InsCreateUserRequest;
import com.ralnono.meetme.requests.InsGetGroupsRequest;
import com.ralnono.meetme.requests.InsJoinGroupRequest;
import com.ralnono.meetme.requests.InsLeaveGroupsRequest;
import com.ralnono.meetme.requests.InsRefreshGroupsRequest;
import com.ralnono.proto.lbs.request.getloc.ProtoGetLocMmContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Provide all methods to manage SDK MeetMe.
 */
public final class MeetMeProvider implements ILbsModule {

	/**
	 * Volatile so that a change made by a connect result or by disconnect is seen on other
	 * threads. It decides whether addLbsModuleRequest and setLbsResponse do anything at all.
	 */
	private volatile boolean connected = false;
	private MeetMeRenderer renderer = null;
	private IMeetMeListener listener = null;

	/**
	 * Groups are keyed by group ID and persons by user ID. A person lists the group IDs it belongs
	 * to and is removed from persons when removeGroupID returns 0 or less.
	 */
	private SparseArray<Group> groups = new SparseArray<Group>();
	private HashMap<String, Person> persons = new HashMap<String, Person>();
	/**
	 * Empty until a connect, temp connect, registration or external connect succeeds. disconnect
	 * resets both to empty.
	 */
	private String userId = "";
	private String userName = "";

	/**
	 * Set the listener.
	 * @param listener Combined listener.
	 */
	public void setListener(IMeetMeListener listener) {
		// May be null. Every notification checks for null before calling it.
		this.listener = listener;
	}

	/**
	 * Get the renderer, creating it if needed.
	 * @param resources Application resources.
	 * @return The renderer.
	 */
	public MeetMeRenderer getRenderer(Resources resources) {
		// Created once. Later calls ignore the resources argument and return the same instance.
		// Until this is called, notifyRenderer does nothing.
		if(this.renderer == null) {
			this.renderer = new MeetMeRenderer(resources);
		}
		return this.renderer;
	}

	/**
	 * Returns the name of the currently active user.
	 * @return The user name, empty if not connected.
	 */
	public String getUserName() {
		return this.userName;
	}

	/**
	 * Returns true if the module is connected to a remote server.
	 * @return true or false.
	 */
	public boolean isConnected() {
		return this.connected;
	}

	/**
	 * Returns all the groups of the active user.
	 * @return A copy of all the groups, sorted by ID.
	 */
	public SparseArray<Group> getGroups() {
		// Get a copy
		SparseArray<Group> copy = new SparseArray<Group>(this.groups.size());
		// Only the array is new. The Group objects are the same instances held here, so changing
		// one changes provider state.
		for(int i = 0 ; i < this.groups.size() ; i++) {
			copy.put(this.groups.keyAt(i), this.groups.valueAt(i));
		}
		return copy;
	}

	/**
	 * Returns a group.
	 * @param groupId Group ID.
	 * @return The group, null if not found.
	 */
	public Group getGroup(int groupId) {
		return this.groups.get(groupId);
	}

	/**
	 * Returns a group.
	 * @param groupName Group name.
	 * @return The group, null if not found.
	 */
	public Group getGroupByName(String groupName) {
		// Scans in ascending ID order, so if several groups share a name, the one with the lowest
		// ID is returned.
		if(groupName != null) {
			for(int i = 0 ; i < this.groups.size() ; i++) {
				if(groupName.equals(this.groups.valueAt(i).getName())) {
					return this.groups.valueAt(i);
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Returns a group.
	 * @param groupExternalId Group external ID.
	 * @return The group, null if not found.
	 */
	public Group getGroup(String groupExternalId) {
		// Scans in ascending ID order. Groups without an external ID never match.
		if(groupExternalId != null) {
			for(int i = 0 ; i < this.groups.size() ; i++) {
				if(groupExternalId.equals(this.groups.valueAt(i).getExternalId())) {
					return this.groups.valueAt(i);
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Returns the groups to which the user is currently connected.
	 * @return A list of the connected groups' IDs.
	 */
	public List<Integer> getConnectedGroups() {
		List<Integer> res = new ArrayList<Integer>();
		for(int i = 0 ; i < this.groups.size() ; i++) {
			Group g = this.groups.valueAt(i);
			// Every status except DISCONNECTED counts as connected.
			if(g.getUserStatus() != UserStatus.DISCONNECTED) {
				res.add(g.getID());
			}
		}
		return res;
	}

	/**
	 * Returns the persons that belongs to the group.
	 * @param groupId Group ID.
	 * @return A list of persons.
	 */
	public List<Person> getPersonsFromGroup(int groupId) {
		Group group = this.groups.get(groupId);
		if(group != null) {
			// IDs with no entry in persons are skipped, so the list can be shorter than the
			// group's ID list. An unknown group gives an empty list, never null.
			List<Person> res = new ArrayList<Person>(group.getPersonIDs().size());
			for(String personId : group.getPersonIDs()) {
				Person p = this.persons.get(personId);
				if(p != null) {
					res.add(p);
				}
			}
			return res;
		} else {
			return new ArrayList<Person>(0);
		}
	}

	/**
	 * Get the user ID.
	 * @return The user's ID.
	 */
	public String getUserID() {
		return this.userId;
	}

	@Override
	public ELocationModule getType() {
		return ELocationModule.MEETME;
	}

	@Override
	public boolean addLbsModuleRequest(LbsModulesRequest lbsModulesRequest) {
		// When not connected, the request is left untouched and false is returned.
		if(this.connected) {
			// Create the request
			ProtoGetLocMmContent.PBGetLocMmContent.Builder mmRequest = ProtoGetLocMmContent.PBGetLocMmContent.newBuilder();
			mmRequest.setUserId(this.userId);
			lbsModulesRequest.getBuilder().setMmContent(mmRequest);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void setLbsResponse(LbsModulesResponse lbsModulesResponse) {
		// Responses that arrive after disconnect are ignored. XMLLNO leads to a merge, the members'
		// positions to the listener and a renderer refresh. MODABSERR is dropped silently. Any
		// other code goes to the listener.
		if(this.connected) {
			MeetMeLbsResponseParser parser = new MeetMeLbsResponseParser();
			RalnonoError error = parser.parse(lbsModulesResponse);

			if("XMLLNO".equals(error.getCode())) {
				// Update groups
				mergeGroups(parser.getGroups(), parser.isMerge());
				updateGroupsAndPersons(parser.getGroupsWithPersons(), parser.getPersons());
				notifyRenderer();
			} else if(!"MODABSERR".equals(error.getCode())) {
				if(this.listener != null) {
					this.listener.onMeetMeError(error);
				}
			}
		}
	}

	@Override
	public void setLocation(InsLocation location) {
		// Useless
	}

	/**
	 * Clearing the module drops the connection state and all local data, and empties the renderer.
	 */
	@Override
	public void clear() {
		// Disconnect
		disconnect();
	}

	//***************************************
	// Methods to update data
	//***************************************

	/**
	 * Merges the new groups into the current ones.<br />
	 * Current groups missing from the new ones are marked as disconnected.
	 * @param newGroups The new groups.
	 * @param keepStatus Whether to keep the current user status of already known groups.
	 */
	private void mergeGroups(List<Group> newGroups, boolean keepStatus) {
		// Check extra groups
		List<Group> toDelete = new ArrayList<Group>(this.groups.size());
		// Every current group starts as a candidate. Each one matched by ID in newGroups is taken
		// out, and the rest are marked DISCONNECTED but stay in groups. Example: current {1, 2,
		// 3}, new {2, 4}. Group 4 is added, 2 is updated, and 1 and 3 become DISCONNECTED.
		for(int i = 0 ; i < this.groups.size() ; i++) {
			toDelete.add(this.groups.valueAt(i));
		}
		for(Group newGroup : newGroups) {
			Group oldGroup = this.groups.get(newGroup.getID());
			if(oldGroup == null) {
				// An unknown group is stored as the given instance, with no change to its status
				// or name.
				this.groups.put(newGroup.getID(), newGroup);
			} else {
				// Check status
				if(keepStatus) {
					newGroup.setUserStatus(oldGroup.getUserStatus());
				}
				// Fix names if necessary
				if(newGroup.getName().length() == 0) {
					newGroup.setName(oldGroup.getName());
				}
				// Check persons
				newGroup.setPersonIDs(oldGroup.getPersonIDs());
				oldGroup.update(newGroup);
				// Check status
				if(oldGroup.getUserStatus() == UserStatus.DISCONNECTED) {
					for(String personID : oldGroup.getPersonIDs()) {
						Person p = this.persons.get(personID);
						if(p != null) {
							// Update
							int res = p.removeGroupID(oldGroup.getID());
							if(res <= 0) {
								this.persons.remove(personID);
							}
						}
					}
					oldGroup.getPersonIDs().clear();
				}
				// Remove from list
				toDelete.remove(oldGroup);
			}
		}
		// Disconnect old groups
		for(Group group : toDelete) {
			group.setUserStatus(UserStatus.DISCONNECTED);
		}
	}

	/**
	 * Disconnect a group.
	 * @param group The group to disconnect.
	 */
	private void disconnectGroup(Group group) {
		// Null or already disconnected is a no-op, so the users count is decreased at most once
		// for each disconnect.
		if(group == null || group.getUserStatus() == UserStatus.DISCONNECTED) {
			return;
		}
		group.setUserStatus(UserStatus.DISCONNECTED);
		// Clamped at zero. A count of 0 stays 0 instead of becoming -1.
		int cur = group.getUsersCount() - 1;
		if(cur < 0) {
			cur = 0;
		}
		group.setUsersCount(cur);
		// Disconnect persons
		for(String personId : group.getPersonIDs()) {
			Person p = this.persons.get(personId);
			if(p != null) {
				int res = p.removeGroupID(group.getID());
				if(res <= 0) { // Remove
					this.persons.remove(personId);
				}
			}
		}
		// setPersonIDs stores a new empty list for null, so the group keeps no person IDs.
		group.setPersonIDs(null);
	}

	/**
	 * Disconnect all other groups than the one given.
	 * @param groupId The group to keep.
	 */
	private void disconnectOtherGroups(int groupId) {
		// Already disconnected groups are skipped by disconnectGroup, so their counts are not
		// decreased again.
		for(int i = 0 ; i < this.groups.size() ; i++) {
			Group g = this.groups.valueAt(i);
			if(g.getID() != groupId) {
				disconnectGroup(g);
			}
		}
	}

	/**
	 * Update groups and persons, then notify the listener.
	 * @param groups The new groups.
	 * @param persons The new persons.
	 */
	private void updateGroupsAndPersons(SparseArray<Group> groups, HashMap<String, Person> persons) {
		// Personal data
		this.persons = persons;
		// Keep old groups
		for(int i = 0 ; i < groups.size() ; i++) {
			Group newGroup = groups.valueAt(i);
			Group curGroup = this.groups.get(newGroup.getID());
			if(curGroup == null) {
				this.groups.put(newGroup.getID(), newGroup);
			} else {
				// Keep current name, status and external ID
				newGroup.setName(curGroup.getName());
				newGroup.setUserStatus(curGroup.getUserStatus());
				newGroup.setExternalId(curGroup.getExternalId());
				curGroup.update(newGroup);
				this.groups.put(curGroup.getID(), curGroup);
			}
		}
		// The listener gets new containers. Changing them does not affect the provider's maps, but
		// the Group and Person objects are shared.
		if(this.listener != null) {
			SparseArray<Group> groupsCpy = new SparseArray<Group>(this.groups.size());
			for(int i = 0 ; i < this.groups.size() ; i++) {
				groupsCpy.put(this.groups.keyAt(i), this.groups.valueAt(i));
			}
			HashMap<String, Person> personsCpy = new HashMap<String, Person>(this.persons);
			// Notify
			this.listener.onPersonsReceived(groupsCpy, personsCpy);
		}
	}

	/**
	 * Add new persons to a group.
	 * @param group The corresponding group.
	 * @param persons The new persons to add.
	 */
	private void linkGroupPersons(Group group, List<Person> persons) {
		// Known persons are updated in place and gain the group ID. Unknown ones are stored as
		// given. The group's ID list is replaced by exactly these IDs, and a user ID listed twice
		// appears twice.
		List<String> ids = new ArrayList<String>(persons.size());
		int groupID = group.getID();
		for(Person newPerson : persons) {
			Person oldPerson = this.persons.get(newPerson.getUserID());
			if(oldPerson != null) {
				oldPerson.update(newPerson);
				oldPerson.addGroupID(groupID);
			} else {
				newPerson.addGroupID(groupID);
				this.persons.put(newPerson.getUserID(), newPerson);
			}
			// Add to group
			ids.add(newPerson.getUserID());
		}
		// Update group
		group.setPersonIDs(ids);
	}

	/**
	 * Send the current persons to the renderer.
	 */
	private void notifyRenderer() {
		// The renderer receives a new list built from the current persons, so later changes to the
		// map do not reach it.
		if(this.renderer != null) {
			this.renderer.updatePersons(new ArrayList<Person>(this.persons.values()));
		}
	}

	/**
	 * Disconnect the user and clear local data.
	 */
	public void disconnect() {
		// New containers are assigned instead of clearing the old ones, so copies handed out
		// earlier keep their content. The renderer gets an empty list and stops drawing everyone.
		this.connected = false;
		// Clear
		this.groups = new SparseArray<Group>();
		this.persons = new HashMap<String, Person>();
		this.userId = "";
		this.userName = "";
		notifyRenderer();
	}

	//***************************************
	// Methods to handle requests (InsConnectRequests)
	//***************************************

	/**
	 * Get the connection request.
	 * @param listener Request listener.
	 * @param name The user name.
	 * @param password The password.
	 * @return The corresponding request.
	 */
	public AbstractMeetMeRequest requestConnection(IMeetMeRequestListener listener, String name, String password) {
		// Each request method builds a request, starts it and returns it. The matching result
		// method applies the outcome and always calls notifyListener, with true only on XMLLNO.
		AbstractMeetMeRequest request = new InsConnectRequest(this, listener, name, password);
		request.start();
		return request;
	}

	/**
	 * Triggered when the request has finished.
	 * @param request The initial request.
	 * @param error The request's code.
	 * @param response The report.
	 */
	public void onConnectResult(InsConnectRequest request, RalnonoError error, LbsResponseHandler response) {
		// On any code other than XMLLNO, local state is left unchanged.
		boolean res = false;
		if("XMLLNO".equals(error.getCode())) {
			RalnonoConnectUserResponse report = (RalnonoConnectUserResponse) response;
			// Set field
			this.userId = report.getRalnonoUserID();
			this.userName = report.getUserName();
			// Persons are reset before the merge. Groups from an earlier session are kept, but
			// those absent from the report end up DISCONNECTED. connected is set only after the
			// data is in place.
			this.persons = new HashMap<String, Person>(0);
			// Fill groups
			mergeGroups(report.getGroups(), false);
			res = true;
			this.connected = true;
			notifyRenderer();
		}
		// Notify
		request.notifyListener(res, error);
	}

	/**
	 * Get the temporary connection request.
	 * @param listener Request listener.
	 * @param name The user name.
	 * @return The corresponding request.
	 */
	public AbstractMeetMeRequest requestTempConnection(IMeetMeRequestListener listener, String name) {
		AbstractMeetMeRequest request = new InsCreateTmpUserRequest(this, listener, name);
		request.start();
		return request;
	}

	/**
	 * Triggered when the request has finished.
	 * @param request The initial request.
	 * @param error The request's code.
	 * @param response The report.
	 */
	public void onTempConnectResult(InsCreateTmpUserRequest request, RalnonoError error, LbsResponseHandler response) {
		boolean res = false;
		if("XMLLNO".equals(error.getCode())) {
			RalnonoCreateTempUserResponse report = (RalnonoCreateTempUserResponse) response;
			// Set field
			this.userId = report.getTempUserID();
			// The name comes from the request, not from the report. Groups are left unchanged.
			this.userName = request.getName();
			this.persons = new HashMap<String, Person>(0);
			res = true;
			this.connected = true;
			notifyRenderer();
		}
		// Notify
		request.notifyListener(res, error);
	}

	/**
	 * Get the user registration request.
	 * @param listener Request listener.
	 * @param name Full name.
	 * @param login User login.
	 * @param password The password.
	 * @return The corresponding request.
	 */
	public AbstractMeetMeRequest requestUserRegistration(IMeetMeRequestListener listener, String name, String login, String password) {
		AbstractMeetMeRequest request = new InsCreateUserRequest(this, listener, name, login, password);
		request.start();
		return request;
	}

	/**
	 * Triggered when the request has finished.
	 * @param request The initial request.
	 * @param error The request's code.
	 * @param response The report.
	 */
	public void onUserRegistrationResult(InsCreateUserRequest request, RalnonoError error, LbsResponseHandler response) {
		boolean res = false;
		if("XMLLNO".equals(error.getCode())) {
			RalnonoCreateUserResponse report = (RalnonoCreateUserResponse) response;
			// Set field
			this.userId = report.getUserID();
			// The name comes from the request, not from the report. Groups are left unchanged.
			this.userName = request.getName();
			this.persons = new HashMap<String, Person>(0);
			res = true;
			this.connected = true;
			notifyRenderer();
		}
		// Notify
		request.notifyListener(res, error);
	}


	/**
	 * Get the current groups.
	 * @param listener Request listener.
	 * @return The corresponding request.
	 */
	public AbstractMeetMeRequest requestGroups(IMeetMeRequestListener listener) {
		AbstractMeetMeRequest request = new InsGetGroupsRequest(this, listener);
		request.start();
		return request;
	}

	/**
	 * Triggered when the request has finished.
	 * @param request The initial request.
	 * @param error The request's code.
	 * @param response The report.
	 */
	public void onGroupsResult(InsGetGroupsRequest request, RalnonoError error, LbsResponseHandler response) {
		boolean res = false;
		if("XMLLNO".equals(error.getCode())) {
			RalnonoGetGroupsResponse report = (RalnonoGetGroupsResponse) response;
			// Fill groups
			mergeGroups(report.getGroups(), true);
			res = true;
		}
		// Notify
		request.notifyListener(res, error);
	}

	/**
	 * Get the active groups request.
	 * @param listener Request listener.
	 * @return The corresponding request.
	 */
	public AbstractMeetMeRequest requestActiveGroups(IMeetMeRequestListener listener) {
		// Uses the current user ID, which is empty before a successful connection.
		AbstractMeetMeRequest request = new InsRefreshGroupsRequest(this, listener, this.userId);
		request.start();
		return request;
	}

	/**
	 * Triggered when the request has finished.
	 * @param request The initial request.
	 * @param error The request's code.
	 * @param response The report.
	 */
	public void onActiveGroupsResult(InsRefreshGroupsRequest request, RalnonoError error, LbsResponseHandler response) {
		boolean res = false;
		if("XMLLNO".equals(error.getCode())) {
			RalnonoGetActiveGroupsResponse report = (RalnonoGetActiveGroupsResponse) response;
			// Fill groups
			mergeGroups(report.getGroups(), false);
			res = true;
			notifyRenderer();
		}
		// Notify
		request.notifyListener(res, error);
	}

	/**
	 * Get the group creation request.
	 * @param listener Request listener.
	 * @param contextId Context specifier.
	 * @param groupName Group's name.
	 * @param dateBegin When the group will be valid.
	 * @param dateEnd When the group should disappear.
	 * @param exclusive If true, the group creator will only be connected to the new group.
	 * @return The corresponding request.
	 */
	public AbstractMeetMeRequest requestGroupCreation(IMeetMeRequestListener listener, String contextId, String groupName, long dateBegin, long dateEnd, boolean exclusive) {
		AbstractMeetMeRequest request = new InsCreateGroupRequest(this, listener, this.userId, contextId, groupName, dateBegin, dateEnd, exclusive);
		request.start();
		return request;
	}

	/**
	 * Triggered when the request has finished.
	 * @param request The initial request.
	 * @param error The request's code.
	 * @param response The report.
	 */
	public void onGroupCreationResult(InsCreateGroupRequest request, RalnonoError error, LbsResponseHandler response) {
		boolean res = false;
		if("XMLLNO".equals(error.getCode())) {
			RalnonoCreateGroupResponse report = (RalnonoCreateGroupResponse) response;
			// Create the group
			Group group = new Group(report.getGroupID(), request.getGroupName(), 1, null, UserStatus.VISIBLE, null);
			// Add the group
			int groupId = group.getID();
			this.groups.put(groupId, group);
			// Disconnect others groups if necessary
			if(request.isExclusive()) {
				// Runs after the insertion, and the new group is kept out by its ID.
				disconnectOtherGroups(groupId);
			}
			res = true;
			notifyRenderer();
		}
		// Notify
		request.notifyListener(res, error);
	}

	/**
	 * Get the group join request.
	 * @param listener Request listener.
	 * @param groupId Group's ID.
	 * @param groupKey Group's key.
	 * @param contextId Context specifier.
	 * @param exclusive If true, the user will only be connected to the joined group.
	 * @return The corresponding request.
	 */
	public AbstractMeetMeRequest requestJoinGroup(IMeetMeRequestListener listener, int groupId, String groupKey, String contextId, boolean exclusive) {
		AbstractMeetMeRequest request = new InsJoinGroupRequest(this, listener, this.userId, groupId, groupKey, contextId, exclusive);
		request.start();
		return request;
	}

	/**
	 * Triggered when the request has finished.
	 * @param request The initial request.
	 * @param error The request's code.
	 * @param response The report.
	 */
	public void onJoinGroupResult(InsJoinGroupRequest request, RalnonoError error, LbsResponseHandler response) {
		boolean res = false;
		if("XMLLNO".equals(error.getCode())) {
			RalnonoJoinGroupResponse report = (RalnonoJoinGroupResponse) response;
			// The group ID comes from the request, not from the report. The group already stored
			// under this ID, if any, is replaced by the new instance.
			int groupId = request.getGroupID();
			// Create the group
			Group group = new Group(groupId, request.getGroupName(), report.getUserCount(), null, UserStatus.VISIBLE, null);
			// Fill persons
			linkGroupPersons(group, report.getMembers());
			// Add the group
			this.groups.put(group.getID(), group);
			// Disconnect others groups if necessary
			if(request.isExclusive()) {
				disconnectOtherGroups(groupId);
			}
			res = true;
			notifyRenderer();
		}
		// Notify
		request.notifyListener(res, error);
	}

	/**
	 * Get the groups leave request.
	 * @param listener Request listener.
	 * @param groupIds List of concerned groups.
	 * @return The corresponding request.
	 */
	public AbstractMeetMeRequest requestLeaveGroups(IMeetMeRequestListener listener, int[] groupIds) {
		AbstractMeetMeRequest request = new InsLeaveGroupsRequest(this, listener, this.userId, groupIds);
		request.start();
		return request;
	}

	/**
	 * Triggered when the request has finished.
	 * @param request The initial request.
	 * @param error The request's code.
	 * @param response The report.
	 */
	public void onLeaveGroupsResult(InsLeaveGroupsRequest request, RalnonoError error, LbsResponseHandler response) {
		boolean res = false;
		if("XMLLNO".equals(error.getCode())) {
			RalnonoLeaveGroupResponse report = (RalnonoLeaveGroupResponse) response;
			// Fill groups
			mergeGroups(report.getGroups(), false);
			// Disconnect groups locally
			for(int id : request.getLeftGroupIDs()) {
				Group group = this.groups.get(id);
				disconnectGroup(group);
			}
			res = true;
			notifyRenderer();
		}
		// Notify
		request.notifyListener(res, error);
	}

	/**
	 * Get the groups status change request.
	 * @param listener Request listener.
	 * @param groupIds List of concerned groups.
	 * @param status The new status.
	 * @return The corresponding request.
	 */
	public AbstractMeetMeRequest requestStatusChange(IMeetMeRequestListener listener, int[] groupIds, UserStatus status) {
		AbstractMeetMeRequest request = new InsChangeStatusRequest(this, listener, this.userId, groupIds, status);
		request.start();
		return request;
	}

	/**
	 * Triggered when the request has finished.
	 * @param request The initial request.
	 * @param error The request's code.
	 * @param response The report.
	 */
	public void onStatusChangeResult(InsChangeStatusRequest request, RalnonoError error, LbsResponseHandler response) {
		boolean res = false;
		if("XMLLNO".equals(error.getCode())) {
			// The status from the request is applied locally only after success, and only to
			// groups known locally.
			for(int id : request.getGroupIDs()) {
				Group group = this.groups.get(id);
				if(group != null) {
					group.setUserStatus(request.getStatus());
				}
			}
			res = true;
		}
		// Notify
		request.notifyListener(res, error);
	}


	//***************************************
	// Methods to handle requests (External stuff)
	//***************************************

	/**
	 * Get the external connection request.
	 * @param listener Request listener.
	 * @param externalUserId External user ID.
	 * @param userName The user name.
	 * @param facebookIds External IDs.
	 * @return The corresponding request.
	 */
	public AbstractMeetMeRequest requestExternalConnection(IMeetMeRequestListener listener, String externalUserId, String userName, List<String> facebookIds) {
		AbstractMeetMeRequest request = new ExtConnectRequest(this, listener, externalUserId, userName, facebookIds);
		request.start();
		return request;
	}

	/**
	 * Triggered when the request has finished.
	 * @param request The initial request.
	 * @param error The request's code.
	 * @param response The report.
	 */
	public void onExternalConnectResult(ExtConnectRequest request, RalnonoError error, LbsResponseHandler response) {
		boolean res = false;
		if("XMLLNO".equals(error.getCode())) {
			FbConnectUserResponse report = (FbConnectUserResponse) response;
			// Set fields
			this.userId = report.getFbToken();
			this.userName = request.getUserName();
			// The report's groups replace the local ones wholesale, with no merge and no
			// DISCONNECTED marking. The user ID is the token from the report.
			this.groups = report.getGroups();
			this.persons = new HashMap<String, Person>(0);
			res = true;
			this.connected = true;
			notifyRenderer();
		}
		// Notify
		request.notifyListener(res, error);
	}

	/**
	 * Get the external group join request.
	 * @param listener Request listener.
	 * @param contextId Context specifier.
	 * @param eventId Concerned event.
	 * @param dateBegin When the group will be valid.
	 * @param dateEnd When the group should disappear.
	 * @param exclusive If true, the user will only be connected to the joined group.
	 * @return The corresponding request.
	 */
	public AbstractMeetMeRequest requestExternalJoinGroup(IMeetMeRequestListener listener, String contextId, String eventId, long dateBegin, long dateEnd, boolean exclusive) {
		AbstractMeetMeRequest request = new ExtJoinGroupRequest(this, listener, this.userId, contextId, eventId, dateBegin, dateEnd, exclusive);
		request.start();
		return request;
	}

	/**
	 * Triggered when the request has finished.
	 * @param request The initial request.
	 * @param error The request's code.
	 * @param response The report.
	 */
	public void onExternalJoinGroupResult(ExtJoinGroupRequest request, RalnonoError error, LbsResponseHandler response) {
		boolean res = false;
		if("XMLLNO".equals(error.getCode())) {
			FbJoinGroupResponse report = (FbJoinGroupResponse) response;
			int groupId = report.getGroupID();
			// Create the group
			Group group = new Group(groupId, request.getEventName(), report.getUserCount(), request.getEventID(), UserStatus.VISIBLE, null);
			// Fill persons
			linkGroupPersons(group, report.getMembers());
			// Add the group
			this.groups.put(group.getID(), group);
			// Disconnect others groups if necessary
			if(request.isExclusive()) {
				// Same as disconnectOtherGroups, done inline.
				for(int i = 0 ; i < this.groups.size() ; i++) {
					Group g = this.groups.valueAt(i);
					if(g.getID() != groupId) {
						disconnectGroup(g);
					}
				}
			}
			res = true;
			notifyRenderer();
		}
		// Notify
		request.notifyListener(res, error);
	}

	/**
	 * Get the external groups leave request.
	 * @param listener Request listener.
	 * @param groupIds List of concerned groups.
	 * @param facebookIds External IDs.
	 * @return The corresponding request.
	 */
	public AbstractMeetMeRequest requestExternalLeaveGroups(IMeetMeRequestListener listener, int[] groupIds, List<String> facebookIds) {
		AbstractMeetMeRequest request = new ExtLeaveGroupsRequest(this, listener, this.userId, groupIds, facebookIds);
		request.start();
		return request;
	}

	/**
	 * Triggered when the request has finished.
	 * @param request The initial request.
	 * @param error The request's code.
	 * @param response The report.
	 */
	public void onExternalLeaveGroupsResult(ExtLeaveGroupsRequest request, RalnonoError error, LbsResponseHandler response) {
		boolean res = false;
		if("XMLLNO".equals(error.getCode())) {
			FbLeaveGroupResponse report = (FbLeaveGroupResponse) response;
			// Fill groups
			mergeGroups(report.getGroups(), false);
			// Disconnect groups locally
			for(int id : request.getLeftGroupIDs()) {
				Group group = this.groups.get(id);
				disconnectGroup(group);
			}
			res = true;
			notifyRenderer();
		}
		// Notify
		request.notifyListener(res, error);
	}

	/**
	 * Get the external groups request.
	 * @param listener Request listener.
	 * @param facebookIds External IDs.
	 * @return The corresponding request.
	 */
	public AbstractMeetMeRequest requestExternalGroups(IMeetMeRequestListener listener, List<String> facebookIds) {
		AbstractMeetMeRequest request = new ExtRefreshGroupsRequest(this, listener, this.userId, facebookIds);
		request.start();
		return request;
	}

	/**
	 * Triggered when the request has finished.
	 * @param request The initial request.
	 * @param error The request's code.
	 * @param response The report.
	 */
	public void onExternalGroupsResult(ExtRefreshGroupsRequest request, RalnonoError error, LbsResponseHandler response) {
		boolean res = false;
		if("XMLLNO".equals(error.getCode())) {
			FbGetActiveGroupsResponse report = (FbGetActiveGroupsResponse) response;
			// Fill groups
			mergeGroups(report.getGroups(), false);
			res = true;
			notifyRenderer();
		}
		// Notify
		request.notifyListener(res, error);
	}

	/**
	 * Get the external status change request.
	 * @param listener Request listener.
	 * @param groupIds List of concerned groups.
	 * @param status The new status.
	 * @return The corresponding request.
	 */
	public AbstractMeetMeRequest requestExternalStatusChange(IMeetMeRequestListener listener, int[] groupIds, UserStatus status) {
		AbstractMeetMeRequest request = new ExtChangeStatusRequest(this, listener, this.userId, groupIds, status);
		request.start();
		return request;
	}

	/**
	 * Triggered when the request has finished.
	 * @param request The initial request.
	 * @param error The request's code.
	 * @param response The report.
	 */
	public void onExternalStatusChangeResult(ExtChangeStatusRequest request, RalnonoError error, LbsResponseHandler response) {
		boolean res = false;
		if("XMLLNO".equals(error.getCode())) {
			// The status from the request is applied locally only after success, and only to
			// groups known locally.
			for(int id : request.getChangedGroupIDs()) {
				Group group = this.groups.get(id);
				if(group != null) {
					group.setUserStatus(request.getStatus());
				}
			}
			res = true;
		}
		// Notify
		request.notifyListener(res, error);
	}
}
