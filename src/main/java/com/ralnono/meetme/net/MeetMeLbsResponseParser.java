/*
 * Turns the MeetMe part of a location-push reply into three collections: a plain list of groups, a
 * second copy of each group that holds its member IDs, and one Person per user ID shared across
 * groups. parse must run first: it sets the merge flag and fills the collections, and the getters
 * return those same live objects. parse never clears them, so a second call appends to the list
 * and reuses persons already in the map.
 */
package com.ralnono.meetme.net;

import android.graphics.Color;
import android.util.SparseArray;

import com.ralnono.common.RalnonoError;
import com.ralnono.common.utils.geom.Position;
import com.ralnono.location.lbs.LbsModulesResponse;
import com.ralnono.meetme.Group;
import com.ralnono.meetme.Person;
import com.ralnono.meetme.UserStatus;
import com.ralnono.proto.lbs.response.getloc.ProtoGetLocMmRep.PBGetLocMmRep;
import com.ralnono.proto.lbs.response.getloc.ProtoGetLocMmRep.PBMmGroupLoc;
import com.ralnono.proto.lbs.response.meetme.ProtoMmPersonLoc.PBMmPersonLoc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the MeetMe part of the reply to a location push: the user's groups and the members of
 * those groups with their last positions.
 */
public class MeetMeLbsResponseParser {

	/**
	 * Set from the reply by parse; it stays false when parse returns before reading the reply's
	 * flag.
	 */
	private boolean merge = false;
	/** The groups, without their members */
	private List<Group> groups = new ArrayList<Group>();
	/** The same groups as other instances, with the IDs of their members */
	private SparseArray<Group> groupsWithPersons = new SparseArray<Group>();
	/** The members of all groups, keyed by user ID */
	private HashMap<String, Person> persons = new HashMap<String, Person>();

	/**
	 * @param lbsModulesResponse The modules reply.
	 * @return "XMLLNO" when the groups were read, "MODABSERR" when the reply has no MeetMe part,
	 * otherwise the error the MeetMe part carries.
	 */
	public RalnonoError parse(LbsModulesResponse lbsModulesResponse) {
		// A null reply, a missing inner response and a reply without a MeetMe part all give the
		// same module-absent code.
		if (lbsModulesResponse == null || lbsModulesResponse.getResponse() == null || !lbsModulesResponse.getResponse().hasMmRep()) {
			return new RalnonoError("MODABSERR", "No MeetMe reply");
		}
		PBGetLocMmRep rep = lbsModulesResponse.getResponse().getMmRep();
		// XMLLNO is the success code, so only a different code is passed back, together with the
		// service's message.
		if (rep.hasErrorCode() && !"XMLLNO".equals(rep.getErrorCode())) {
			return new RalnonoError(rep.getErrorCode(), rep.getErrorMessage());
		}
		// Set before the groups are read, so a PARSEERR result still leaves merge set and the
		// collections partly filled.
		this.merge = rep.getMerge();
		try {
			readGroups(rep.getGroupsList());
		} catch (RuntimeException e) {
			// Color.parseColor refuses a missing or unknown colour
			return new RalnonoError("PARSEERR", String.valueOf(e.getMessage()));
		}
		// Success is reported with the XMLLNO code and an empty message.
		return new RalnonoError("XMLLNO", "");
	}

	/**
	 * Each reply group is added twice, once to groups with no members and once to
	 * groupsWithPersons with member IDs. A user listed in two groups becomes one Person holding
	 * both group IDs.
	 */
	private void readGroups(List<PBMmGroupLoc> groupLocs) {
		for (PBMmGroupLoc groupLoc : groupLocs) {
			// Any code other than VISIBLE's or HIDDEN's, e.g. 0 or an unknown 5, gives
			// DISCONNECTED.
			UserStatus status = UserStatus.DISCONNECTED;
			if (groupLoc.getUserStatus() == UserStatus.VISIBLE.getValue()) {
				status = UserStatus.VISIBLE;
			} else if (groupLoc.getUserStatus() == UserStatus.HIDDEN.getValue()) {
				status = UserStatus.HIDDEN;
			}
			this.groups.add(new Group(groupLoc.getId(), groupLoc.getName(), groupLoc.getUsersCount(), groupLoc.getExternalId(), status, null));
			// A separate instance, so adding member IDs to it leaves the instance in groups
			// without members.
			Group group = new Group(groupLoc.getId(), groupLoc.getName(), groupLoc.getUsersCount(), groupLoc.getExternalId(), status, null);
			for (PBMmPersonLoc personLoc : groupLoc.getPersonsList()) {
				// Position, name and colour come from the first group that lists this user; later
				// groups only add the group link.
				Person person = this.persons.get(personLoc.getUserId());
				if (person == null) {
					Position location = null;
					// A position needs all three coordinates; if any one is missing the person
					// gets a null position.
					if (personLoc.hasX() && personLoc.hasY() && personLoc.hasZ()) {
						location = new Position(personLoc.getX(), personLoc.getY(), personLoc.getZ());
					}
					String externalUserID = personLoc.hasExternalUserId() ? personLoc.getExternalUserId() : null;
					// A colour string parseColor rejects throws here, before the put, and ends the
					// loop; groups already read stay in the collections.
					person = new Person(location, personLoc.getUserId(), externalUserID, personLoc.getName(), Color.parseColor(personLoc.getColor()));
					this.persons.put(person.getUserID(), person);
				}
				person.addGroupID(group.getID());
				group.addPersonID(person.getUserID());
			}
			// Keyed by group ID, so a repeated ID replaces the earlier entry while groups keeps
			// both.
			this.groupsWithPersons.put(group.getID(), group);
		}
	}

	/**
	 * @return Whether the user's current statuses are to be kept.
	 */
	public boolean isMerge() {
		return this.merge;
	}

	/**
	 * @return The groups, with the user's status in each and no members.
	 */
	public List<Group> getGroups() {
		return this.groups;
	}

	/**
	 * @return Other instances of the same groups, keyed by ID, with the IDs of their members.
	 */
	public SparseArray<Group> getGroupsWithPersons() {
		return this.groupsWithPersons;
	}

	/**
	 * @return The members of the groups, keyed by user ID.
	 */
	public HashMap<String, Person> getPersons() {
		return this.persons;
	}
}
