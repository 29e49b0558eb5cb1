/*
 * Serializes an owner ID and an optional list of group names into an active-groups request. Each
 * buildRequest call starts a fresh builder, so the object can be reused.
 */
package com.ralnono.meetme.net;

import com.ralnono.common.net.protocol.LbsRequestSource;
import com.ralnono.proto.lbs.request.meetme.ProtoMmEvtElement.PBMmEvtElement;
import com.ralnono.proto.lbs.request.meetme.ProtoMmGetFbActivesGroupsReq.PBMmGetFbActivesGroupsReq;

import java.util.List;

/**
 * {@link PBMmGetFbActivesGroupsReq} implementation of {@link LbsRequestSource} 
 */
public class FbGetActiveGroupsRequest implements LbsRequestSource {
	
	private String userID;
	private List<String> groupNames;

	/**
	 * Construct request
	 * @param userID Owner ID
	 * @param groupNames Groups to get
	 */
	public FbGetActiveGroupsRequest(String userID, List<String> groupNames){
		this.userID = userID;
		this.groupNames = groupNames;
	}

	public byte[] buildRequest() {
		PBMmGetFbActivesGroupsReq.Builder pbBuilder = PBMmGetFbActivesGroupsReq.newBuilder();
		
		pbBuilder.setUserId(this.userID);
		if (this.groupNames != null){// groups names
			// The element builder is reused across names, and build() snapshots each value. One
			// element per name is added, in list order, and a null list leaves the repeated field
			// empty.
			PBMmEvtElement.Builder pbGroupNameBuilder = PBMmEvtElement.newBuilder();
			for (String groupName : this.groupNames) {				
				pbGroupNameBuilder.setValue(groupName);
				pbBuilder.addGroupName(pbGroupNameBuilder.build());
			}
		}
		
		return pbBuilder.build().toByteArray();
	}
	
}
