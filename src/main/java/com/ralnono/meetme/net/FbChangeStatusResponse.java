/*
 * Handles the reply to a status change by parsing it only to check that it is well formed; no
 * content is kept, so the boolean from parse is the whole result.
 */
package com.ralnono.meetme.net;

import android.util.Log;

import com.ralnono.common.net.protocol.LbsResponseHandler;
import com.ralnono.proto.lbs.response.meetme.ProtoMmFbChangeStatusRep.PBMmFbChangeStatusRep;

import java.io.InputStream;

public class FbChangeStatusResponse implements LbsResponseHandler {

	public boolean parse(InputStream stream) {
		boolean success = false;
		try {
			// Only checks that the response can be parsed
			PBMmFbChangeStatusRep.parseFrom(stream);
			success = true;
		} catch (Exception ex){
			Log.d("ProtoBuf", "Exception while parsing protobuf data ", ex);
		}
		
		return success;
	}
}
