/*
 * Parses the create-user reply and keeps the user ID it carries, which getUserID returns.
 */
package com.ralnono.meetme.net;

import android.util.Log;

import com.ralnono.common.net.protocol.LbsResponseHandler;
import com.ralnono.proto.lbs.response.meetme.ProtoMmCreateRalnonoUserRep.PBMmCreateRalnonoUserRep;

import java.io.InputStream;

/**
 * {@link PBMmCreateRalnonoUserRep} implementation of {@link LbsResponseHandler}
 */
public class RalnonoCreateUserResponse implements LbsResponseHandler {
	
	private String userID;
	
	/**
	 * Returns false and logs when the stream does not parse. userID is written only after the
	 * whole message has parsed.
	 */
	public boolean parse(InputStream stream) {
		boolean success = false;
		try {
			PBMmCreateRalnonoUserRep rep = PBMmCreateRalnonoUserRep.parseFrom(stream);
			this.userID = rep.getContent().getUserId();
			
			success = true;
		} catch (Exception ex){
			Log.d("ProtoBuf", "Exception while parsing protobuf data ", ex);
		}
		
		return success;
	}
	
	public String getUserID() {
		return this.userID;
	}
}
