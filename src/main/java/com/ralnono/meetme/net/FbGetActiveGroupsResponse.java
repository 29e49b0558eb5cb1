/*
 * Parses the active-groups reply into a list of Group objects, one per entry in reply order. Each
 * carries its ID, external ID, user count and a status derived from the reply's numeric code.
 * getGroups stays null until a parse reaches setGroups.
 */
package com.ralnono.meetme.net;

import android.util.Log;

import com.ralnono.common.net.protocol.LbsResponseHandler;
import com.ralnono.meetme.Group;
import com.ralnono.meetme.UserStatus;
import com.ralnono.proto.lbs.response.meetme.ProtoMmFbGetActiveGroupsRep.PBMmFbGetActiveGroupsRep;
import com.ralnono.proto.lbs.response.meetme.ProtoMmGroupFbUser.PBMmGroupFbUser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link PBMmFbGetActiveGroupsRep} implementation of {@link LbsResponseHandler}.
 */
public class FbGetActiveGroupsResponse implements LbsResponseHandler {

	private List<Group> groups = null;

	public boolean parse(InputStream stream) {
		boolean success = false;
		try {
			PBMmFbGetActiveGroupsRep rep =  PBMmFbGetActiveGroupsRep.parseFrom(stream);
			setGroups(rep.getContent().getGroupsList());
			success = true;
		} catch (Exception ex){
			Log.d("ProtoBuf", "Exception while parsing protobuf data ", ex);
		}
		
		return success;
	}
	
	private void setGroups(List<PBMmGroupFbUser> groupsList) {
		// The list is presized to the entry count, and an empty reply gives an empty list rather
		// than null. Duplicate IDs are kept because this is a list, not a map keyed by ID.
		this.groups = new ArrayList<Group>(groupsList.size());
		
		for (PBMmGroupFbUser groupUser : groupsList) {
			Group group = new Group();
			group.setId(groupUser.getId());
			group.setExternalId(groupUser.getExternalId());
			group.setUsersCount(groupUser.getUsersCount());
			
			// A missing status, or a code other than 1 or 2, leaves DISCONNECTED; code 1 gives
			// VISIBLE and code 2 gives HIDDEN.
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

	public List<Group> getGroups(){
		return this.groups;
	}
}
