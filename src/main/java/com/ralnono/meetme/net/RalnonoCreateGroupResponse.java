/*
 * Parses the create-group reply and keeps the new group's numeric ID, which getGroupID returns
 * once parse has returned true.
 */
package com.ralnono.meetme.net;

import android.util.Log;

import com.ralnono.common.net.protocol.LbsResponseHandler;
import com.ralnono.proto.lbs.response.meetme.ProtoMmCreateRalnonoGroupRep.PBMmCreateRalnonoGroupRep;

import java.io.InputStream;

/**
 * {@link PBMmCreateRalnonoGroupRep} implementation of {@link LbsResponseHandler}
 */
public class RalnonoCreateGroupResponse implements LbsResponseHandler {
	
	/**
	 * This field has no initializer, so it reads 0 until a parse succeeds. It keeps its last value
	 * if a later parse fails.
	 */
	private int groupID;
	
	public boolean parse(InputStream stream) {
		boolean success = false;
		try {
			PBMmCreateRalnonoGroupRep rep = PBMmCreateRalnonoGroupRep.parseFrom(stream);
			this.groupID = rep.getContent().getGroupId();
			
			success = true;
		} catch (Exception ex){
			Log.d("ProtoBuf", "Exception while parsing protobuf data ", ex);
		}
		
		return success;
	}
	
	public int getGroupID() {
		return this.groupID;
	}
}
