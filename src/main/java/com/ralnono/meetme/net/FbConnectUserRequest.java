/*
 * Holds a token, a user ID and optional contact IDs, and buildRequest serializes them into connect
 * request bytes. Each call starts a fresh builder, so the object can be serialized more than once.
 */
package com.ralnono.meetme.net;

import com.ralnono.common.net.protocol.LbsRequestSource;
import com.ralnono.proto.lbs.request.meetme.ProtoMmConnectFbUserReq.PBMmConnectFbUserReq;
import com.ralnono.proto.lbs.request.meetme.ProtoMmEvtElement.PBMmEvtElement;

import java.util.List;

/**
 *  {@link PBMmConnectFbUserReq} implementation of {@link LbsRequestSource}
 *
 */
public class FbConnectUserRequest implements LbsRequestSource {
	
	private String fbUserID;
	private String fbToken;
	private List<String> contactIDs;

	/**
	 * Construct request
	 * @param fbToken
	 * @param userID
	 * @param contactIDs
	 */
	public FbConnectUserRequest(String fbToken, String userID, List<String> contactIDs){
		// The userID argument is stored as the fbUserID field, and the token comes first in the
		// parameter list.
		this.fbUserID = userID;
		this.fbToken = fbToken;
		this.contactIDs = contactIDs;
	}

	public byte[] buildRequest() {
		PBMmConnectFbUserReq.Builder pbBuilder = PBMmConnectFbUserReq.newBuilder();
		
		pbBuilder.setFbToken(this.fbToken);
		pbBuilder.setFbUserId(this.fbUserID);
		
		if (this.contactIDs != null){// contacts
			// One element builder is reused: setValue overwrites the previous contact and build()
			// takes a snapshot. Each contact therefore becomes its own element, in list order, and
			// a null list adds none.
			PBMmEvtElement.Builder pbContactBuilder = PBMmEvtElement.newBuilder();
			for (String contactID : this.contactIDs) {				
				pbContactBuilder.setValue(contactID);
				pbBuilder.addContact(pbContactBuilder.build());
			}
		}
		
		return pbBuilder.build().toByteArray();
	}
}
