/*
 * Parses the groups reply into a list of Group objects carrying ID, name and user count, in reply
 * order. No status is set here, unlike the active-groups and leave replies. getGroups returns null
 * until a parse reaches setGroups.
 */
package com.ralnono.meetme.net;

import android.util.Log;

import com.ralnono.meetme.Group;
import com.ralnono.common.net.protocol.LbsResponseHandler;
import com.ralnono.proto.lbs.response.meetme.ProtoMmGetRalnonoGroupsRep.PBMmGetRalnonoGroupsRep;
import com.ralnono.proto.lbs.response.meetme.ProtoMmRalnonoGroup.PBMmRalnonoGroup;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link PBMmGetRalnonoGroupsRep} implementation of {@link LbsResponseHandler}
 */
public class RalnonoGetGroupsResponse implements LbsResponseHandler {

	/** Retrieved groups list */
	private List<Group> groups = null;
	
	public boolean parse(InputStream stream) {
		boolean success = false;
		try {
			PBMmGetRalnonoGroupsRep rep = PBMmGetRalnonoGroupsRep.parseFrom(stream);
			setGroups(rep.getContent().getGroupsList());
			success = true;
		} catch (Exception ex){
			Log.d("ProtoBuf", "Exception while parsing protobuf data ", ex);
		}
		
		return success;
	}
	
	private void setGroups(List<PBMmRalnonoGroup> ralnonoGroupList) {
		// An empty reply gives an empty list rather than null, so a null from getGroups means no
		// parse got this far.
		this.groups = new ArrayList<Group>(ralnonoGroupList.size());
		
		for (PBMmRalnonoGroup ralnonoGroup : ralnonoGroupList) {
			// Each entry becomes a new Group, so the list shares no objects with earlier parses.
			Group group = new Group();
			group.setId(ralnonoGroup.getId());
			group.setName(ralnonoGroup.getName());
			group.setUsersCount(ralnonoGroup.getUsersCount());
			
			this.groups.add(group);
		}
	}
	
	/**
	 * Get the groups list
	 * @return Retrieved groups
	 */
	public List<Group> getGroups(){
		return this.groups;
	}
}
