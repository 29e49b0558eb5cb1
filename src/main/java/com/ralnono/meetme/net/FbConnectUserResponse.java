/*
 * Parses the connect reply. Each group entry becomes a Group keyed by its ID, and the returned
 * token is kept. Both getters return null until a parse gets that far.
 */
package com.ralnono.meetme.net;

import android.util.Log;
import android.util.SparseArray;

import com.ralnono.common.net.protocol.LbsResponseHandler;
import com.ralnono.meetme.Group;
import com.ralnono.meetme.UserStatus;
import com.ralnono.proto.lbs.response.meetme.ProtoMmFbConnectUserRep.PBMmFbConnectUserRep;
import com.ralnono.proto.lbs.response.meetme.ProtoMmGroupFbUser.PBMmGroupFbUser;

import java.io.InputStream;
import java.util.List;

/**
 * {@link PBMmFbConnectUserRep} implementation of {@link LbsResponseHandler}
 */
public class FbConnectUserResponse implements LbsResponseHandler {

	/** Fb token */
	private String fbToken = null;
	/** Joined groups */
	private SparseArray<Group> groups = null;

	public boolean parse(InputStream stream) {
		boolean success = false;
		try {
			PBMmFbConnectUserRep rep =  PBMmFbConnectUserRep.parseFrom(stream);
			// Groups are built before the token is read, so if a later step throws, groups may
			// already be filled while parse returns false.
			setGroups(rep.getContent().getGroupsList());
			this.fbToken = rep.getContent().getFbToken();
			success = true;
		} catch (Exception ex){
			Log.d("ProtoBuf", "Exception while parsing protobuf data ", ex);
		}
		
		return success;
	}
	
	private void setGroups(List<PBMmGroupFbUser> groupsList) {
		// A SparseArray maps int keys without boxing. A duplicate group ID in the reply overwrites
		// the earlier entry, so the map can end up smaller than the entry list.
		this.groups = new SparseArray<Group>(groupsList.size());
		
		for (PBMmGroupFbUser groupUser : groupsList) {
			Group group = new Group();
			
			group.setId(groupUser.getId());
			group.setExternalId(groupUser.getExternalId());
			group.setUsersCount(groupUser.getUsersCount());
			
			// The status stays DISCONNECTED when it is absent or is any code other than 1 or 2; a
			// code of 2, for example, gives HIDDEN.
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
			
			this.groups.put(group.getID(), group);
		}
	}

	public String getFbToken() {
		return this.fbToken;
	}
	
	public SparseArray<Group> getGroups(){
		return this.groups;
	}
}
