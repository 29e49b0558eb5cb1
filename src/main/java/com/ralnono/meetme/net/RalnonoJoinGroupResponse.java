/*
 * Parses the join reply into the group ID, the user count and a list of Person members. Each
 * member has an optional external ID, an optional location and a color parsed from a string. The
 * numbers start at 0 and members at null until a parse reaches them.
 */
package com.ralnono.meetme.net;

import android.graphics.Color;
import android.util.Log;

import com.ralnono.common.net.protocol.LbsResponseHandler;
import com.ralnono.common.utils.geom.Position;
import com.ralnono.meetme.Person;
import com.ralnono.proto.lbs.response.meetme.ProtoMmJoinRalnonoGroupRep.PBMmJoinRalnonoGroupRep;
import com.ralnono.proto.lbs.response.meetme.ProtoMmPersonLoc.PBMmPersonLoc;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link PBMmJoinRalnonoGroupRep} implementation of {@link LbsResponseHandler}
 */
public class RalnonoJoinGroupResponse implements LbsResponseHandler {
	
	private int groupID = 0;
	private int userCount = 0;
	
	/** List of members, associated with their position */
	private List<Person> members = null;

	public boolean parse(InputStream stream) {
		boolean success = false;
		try {
			PBMmJoinRalnonoGroupRep rep =  PBMmJoinRalnonoGroupRep.parseFrom(stream);
			this.groupID = rep.getContent().getGroupId();
			this.userCount = rep.getContent().getUserCount();
			setMembers(rep.getContent().getPersonsList());
			success = true;
		} catch (Exception ex){
			Log.d("ProtoBuf", "Exception while parsing protobuf data ", ex);
		}
		return success;
	}

	private void setMembers(List<PBMmPersonLoc> personLocs) {
		this.members = new ArrayList<Person>(personLocs.size());
		for (PBMmPersonLoc personLoc : personLocs) {

			String externalUserID = null;
			// The external ID is read only when present, so a member without one gets null rather
			// than the getter's default value.
			if (personLoc.hasExternalUserId() == true){
				externalUserID = personLoc.getExternalUserId();
			}
			
			Position location = null;
			// All three coordinates must be present; a missing X, Y or Z gives a null location,
			// which Person treats as no location.
			if (personLoc.hasY() == true && personLoc.hasZ() == true && personLoc.hasX() == true){
				location = new Position(personLoc.getX(), personLoc.getY(), personLoc.getZ());
			}
			
			// Color.parseColor throws IllegalArgumentException on an unrecognized string. parse
			// catches it and returns false, leaving members holding only the people added before
			// the bad one.
			final Person person = new Person(location, personLoc.getUserId(), externalUserID, personLoc.getName(), Color.parseColor(personLoc.getColor()));
			this.members.add(person);
		}
		
	}
	
	public List<Person> getMembers() {
		return this.members;
	}

	public int getUserCount(){
		return this.userCount;
	}
	
	public int getGroupID(){
		return this.groupID;
	}
}
