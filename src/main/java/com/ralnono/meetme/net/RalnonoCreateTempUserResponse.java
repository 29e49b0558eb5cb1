/*
 * Parses the reply to creating a temporary user and keeps the returned temporary user ID for
 * getTempUserID.
 */
package com.ralnono.meetme.net;

import android.util.Log;

import com.ralnono.common.net.protocol.LbsResponseHandler;
import com.ralnono.proto.lbs.response.meetme.ProtoMmCreateRalnonoTempUserRep.PBMmCreateRalnonoTempUserRep;

import java.io.InputStream;

/**
 * {@link PBMmCreateRalnonoTempUserRep} implementation of {@link LbsResponseHandler}
 */
public class RalnonoCreateTempUserResponse implements LbsResponseHandler {
	
	/**
	 * Null until a parse succeeds. A failed parse leaves the previous value in place, so only the
	 * boolean from parse tells a fresh ID from a stale one.
	 */
	private String tempUserID;
	
	public boolean parse(InputStream stream) {
		boolean success = false;
		try {
			PBMmCreateRalnonoTempUserRep rep = PBMmCreateRalnonoTempUserRep.parseFrom(stream);
			this.tempUserID = rep.getContent().getTempUserId();
			
			success = true;
		} catch(Exception e) {
			Log.d("ProtoBuf", "Exception while parsing protobuf data ", e);
		}
		return success;
	}
	
	public String getTempUserID() {
		return this.tempUserID;
	}
}
