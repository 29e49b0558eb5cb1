/*
 * Parses the active-groups reply into a list of Group objects, one per entry in reply order. Each
 * has its ID, user count and a status mapped from a numeric code. getGroups returns null until a
 * parse reaches setGroups.
 */
package com.ralnono.meetme.net;

import android.util.Log;

import com.ralnono.common.net.protocol.LbsResponseHandler;
import com.ralnono.meetme.Group;
import com.ralnono.meetme.UserStatus;
import com.ralnono.proto.lbs.response.meetme.ProtoMmGetActiveRalnonoGroupsRep.PBMmGetActiveRalnonoGroupsRep;
import com.ralnono.proto.lbs.response.meetme.ProtoMmGroupRalnonoUserOn.PBMmGroupRalnonoUserOn;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link PBMmGetActiveRalnonoGroupsRep} implementation of {@link LbsResponseHandler}
 */
public class RalnonoGetActiveGroupsResponse implements LbsResponseHandler {

	/** Active groups */
	private List<Group> groups = null;

	public boolean parse(InputStream stream) {
		boolean success = false;
		try {
			PBMmGetActiveRalnonoGroupsRep rep = PBMmGetActiveRalnonoGroupsRep.parseFrom(stream);
			setGroups(rep.getContent().getGroupsList());
			success = true;
		} catch (Exception ex){
			Log.d("ProtoBuf", "Exception while parsing protobuf data ", ex);
		}
		
		return success;
	}
	
	private void setGroups(List<PBMmGroupRalnonoUserOn> groupsList) {
		// The list is presized to the entry count; an empty reply gives an empty list, not null.
		this.groups = new ArrayList<Group>(groupsList.size());
		
		for (PBMmGroupRalnonoUserOn userOnline : groupsList) {
			Group group = new Group();
			
			group.setId(userOnline.getId());
			group.setUsersCount(userOnline.getUsersCount());
			
			UserStatus status = UserStatus.DISCONNECTED;
			// There is no hasUserStatus check here, unlike the other group replies, so an absent
			// status is mapped from whatever the getter returns for it. Only 1 and 2 change the
			// DISCONNECTED default.
			switch (userOnline.getUserStatus()) {
			case 2:
				status = UserStatus.HIDDEN;
				break;
			case 1:
				status = UserStatus.VISIBLE;
				break;
			default:
				break;
			}
			group.setUserStatus(status);
			
			this.groups.add(group);
		}
	}
	
	/**
	 * Get retrieved groups
	 * @return Groups
	 */
	public List<Group> getGroups(){
		return this.groups;
	}
}
