package com.ralnono.meetme.net;

import android.util.Log;

import com.ralnono.common.net.protocol.LbsResponseHandler;
import com.ralnono.proto.lbs.response.meetme.ProtoMmChangeRalnonoStatusRep.PBMmChangeRalnonoStatusRep;

import java.io.InputStream;

/**
 * {@link PBMmChangeRalnonoStatusRep} implementation of {@link LbsResponseHandler}
 */
public class RalnonoChangeStatusResponse implements LbsResponseHandler {
	
	/**
	 * Returns true only if the reply parses. Its content is discarded, and any parsing exception
	 * is logged and gives false.
	 */
	public boolean parse(InputStream stream) {
		boolean success = false;
		try {
			// Only checks that the response can be parsed
			PBMmChangeRalnonoStatusRep.parseFrom(stream);
			success = true;
		} catch (Exception ex){
			Log.d("ProtoBuf", "Exception while parsing protobuf data ", ex);
		}
		return success;
	}
}
