/*
 * Serializes a user ID, optional group names and optional numeric group IDs into a leave-groups
 * request. Names and IDs go into separate repeated fields, and either may be null to leave its
 * field empty.
 */
package com.ralnono.meetme.net;

import com.ralnono.common.net.protocol.LbsRequestSource;
import com.ralnono.proto.lbs.request.meetme.ProtoMmEvtElement.PBMmEvtElement;
import com.ralnono.proto.lbs.request.meetme.ProtoMmFbLeaveGroupsReq.PBMmFbLeaveGroupsReq;
import com.ralnono.proto.lbs.request.meetme.ProtoMmFbLeaveGroupsReq.PbMmGroupsToLeaveIds;

import java.util.List;

/**
 * {@link PBMmFbLeaveGroupsReq} implementation of {@link LbsRequestSource} 
 */
public class FbLeaveGroupsRequest implements LbsRequestSource {
	
	private String userID;
	private List<String> groupNames;
	private int[] groupIDsToLeave;

	/**
	 * Construct request
	 * @param userID
	 * @param groupNames
	 * @param groupIDsToLeave
	 */
	public FbLeaveGroupsRequest(String userID, List<String> groupNames, int[] groupIDsToLeave){
		this.userID = userID;
		this.groupNames = groupNames;
		this.groupIDsToLeave = groupIDsToLeave;
	}

	public byte[] buildRequest() {
		PBMmFbLeaveGroupsReq.Builder pbBuilder = PBMmFbLeaveGroupsReq.newBuilder();
				
		pbBuilder.setUserId(this.userID);
		if (this.groupNames != null){// groups names
			// The builder is reused: setValue overwrites the previous name and build() snapshots
			// it, so each name gets its own element in list order.
			PBMmEvtElement.Builder pbGroupNameBuilder = PBMmEvtElement.newBuilder();
			for (String groupName : this.groupNames) {				
				pbGroupNameBuilder.setValue(groupName);
				pbBuilder.addGroupName(pbGroupNameBuilder.build());
			}
		}
		
		if (this.groupIDsToLeave != null){// groups IDs to leave
			// IDs follow the same pattern. An array of {3, 7} adds two entries, 3 then 7, and an
			// empty array adds nothing.
			PbMmGroupsToLeaveIds.Builder pbIDsBuilder = PbMmGroupsToLeaveIds.newBuilder();
			for (int groupToLeaveID : this.groupIDsToLeave) {				
				pbIDsBuilder.setId(groupToLeaveID);
				pbBuilder.addGroupToLeave(pbIDsBuilder.build());
			}
		}
		
		return pbBuilder.build().toByteArray();
	}
}
