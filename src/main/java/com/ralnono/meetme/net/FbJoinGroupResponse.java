/*
 * Parses the join reply into the joined group's ID, its user count and a list of Person members.
 * Each member has an optional location and a color parsed from a string. The getters return -1, 0
 * and null until a parse gets that far.
 */
package com.ralnono.meetme.net;

import android.graphics.Color;
import android.util.Log;

import com.ralnono.common.net.protocol.LbsResponseHandler;
import com.ralnono.common.utils.geom.Position;
import com.ralnono.meetme.Person;
import com.ralnono.proto.lbs.response.meetme.ProtoMmFbJoinGroupRep.PBMmFbJoinGroupRep;
import com.ralnono.proto.lbs.response.meetme.ProtoMmPersonLoc.PBMmPersonLoc;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link PBMmFbJoinGroupRep} implementation of {@link LbsResponseHandler}
 */
public class FbJoinGroupResponse implements LbsResponseHandler {
	
	/**
	 * Starts at -1 and keeps that value if parsing fails before the group ID is read.
	 */
	private int groupID = -1;
	
	private int userCount = 0;
	/** List of members, associated with their position */
	private List<Person> members = null;

	public boolean parse(InputStream stream) {
		boolean success = false;
		try {
			PBMmFbJoinGroupRep rep =  PBMmFbJoinGroupRep.parseFrom(stream);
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
			
			Position location = null;
			// A location is made only when all three coordinates are present. A member missing any
			// one of them gets a null location, so Person.hasLocation returns false for it.
			if (personLoc.hasY() == true && personLoc.hasZ() == true && personLoc.hasX() == true){
				location = new Position(personLoc.getX(), personLoc.getY(), personLoc.getZ());
			}
			
			// Color.parseColor throws IllegalArgumentException on an unrecognized color string.
			// parse catches it, so one bad member makes parse return false, with members holding
			// only the people added before it.
			final Person person = new Person(location, personLoc.getUserId(), personLoc.getExternalUserId(), personLoc.getName(), Color.parseColor(personLoc.getColor()));
			this.members.add(person);
		}
		
	}
	
	public int getGroupID(){
		return this.groupID;
	}

	public List<Person> getMembers() {
		return this.members;
	}

	public int getUserCount(){
		return this.userCount;
	}
}
