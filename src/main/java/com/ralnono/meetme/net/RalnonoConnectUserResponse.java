/*
 * Parses the connect reply into a user ID, user name, session token and the groups the user is in.
 * Each group has its ID, user count and a status mapped from a numeric code. Groups are set first,
 * then the three strings, so a failed parse leaves null in whatever it did not reach.
 */
package com.ralnono.meetme.net;

import android.util.Log;

import com.ralnono.common.net.protocol.LbsResponseHandler;
import com.ralnono.meetme.Group;
import com.ralnono.meetme.UserStatus;
import com.ralnono.proto.lbs.response.meetme.ProtoMmConnectRalnonoUserRep.PBMmConnectRalnonoUserRep;
import com.ralnono.proto.lbs.response.meetme.ProtoMmGroupRalnonoUserOn.PBMmGroupRalnonoUserOn;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link PBMmConnectRalnonoUserRep} implementation of {@link LbsResponseHandler}
 */
public class RalnonoConnectUserResponse implements LbsResponseHandler {

	/** User ID, given by server when connected */
	private String ralnonoUserID = null;
	/** User name */
	private String userName = null;
	/** User session token */
	private String sessionToken = null;
	/** Joined groups */
	private List<Group> groups = null;

	public boolean parse(InputStream stream) {
		boolean success = false;
		try {
			PBMmConnectRalnonoUserRep rep = PBMmConnectRalnonoUserRep.parseFrom(stream);
			setGroups(rep.getContent().getGroupsList());
			this.ralnonoUserID = rep.getContent().getUserId();
			this.sessionToken = rep.getContent().getSessionToken();
			this.userName = rep.getContent().getUserName();
			success = true;
		} catch (Exception ex){
			Log.d("ProtoBuf", "Exception while parsing protobuf data ", ex);
		}
		
		return success;
	}
	
	private void setGroups(List<PBMmGroupRalnonoUserOn> groupsList) {
		// The list is presized to the entry count, and an empty reply gives an empty list rather
		// than null.
		this.groups = new ArrayList<Group>(groupsList.size());
		
		for (PBMmGroupRalnonoUserOn groupUser : groupsList) {
			Group group = new Group();
			
			// No external ID is read from these entries, so each Group gets only its ID, user
			// count and status.
			group.setId(groupUser.getId());
			group.setUsersCount(groupUser.getUsersCount());
			
			// DISCONNECTED is kept when the status is absent or neither 1 nor 2; an entry with
			// code 1, for example, becomes VISIBLE.
			UserStatus status = UserStatus.DISCONNECTED;
			if (groupUser.hasUserStatus() == true){
				switch (groupUser.getUserStatus()) {
				case 2:
					status = UserStatus.HIDDEN;
					break;
				case 1:
					status = UserStatus.VISIBLE;
					break;
				default:
					break;
				}
			}
			group.setUserStatus(status);
			
			this.groups.add(group);
		}
	}

	public String getRalnonoUserID() {
		return this.ralnonoUserID;
	}

	public String getUserName() {
		return this.userName;
	}
	
	public String getSessionToken() {
		return this.sessionToken;
	}
	
	public List<Group> getGroups(){
		return this.groups;
	}
}
