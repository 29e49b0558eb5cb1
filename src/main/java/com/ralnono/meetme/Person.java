package com.ralnono.meetme;

import android.graphics.Bitmap;

import com.ralnono.common.utils.geom.Position;

import java.util.HashSet;
import java.util.Set;

 /**
  * MeetMe person class
 */
public class Person {
	
	/** Location */
	private Position location = null;
	/** Ralnono User ID */
	private String userID = null;
	/** External User ID */
	private String externalUserID = null;
	/** Name */
	private String name = null;
	/** Portrait */
	private Bitmap portrait = null;
	/** Groups where the owner of person is in */
	private Set<Integer> groupIDs = new HashSet<Integer>(4);
	/** Person color */
	private int color = 0;
	
	/**
	 * Constructor
	 * @param location
	 * @param userID
	 * @param externalUserID
	 * @param name
	 * @param color
	 */
	public Person(Position location, String userID, String externalUserID, String name, int color){
		// Unlike setLocation, the constructor keeps the caller's Position object itself.
		this.location = location;
		this.userID = userID;
		this.externalUserID = externalUserID;
		this.name = name;
		this.color = color;
	}
	
	/**
	 * <p>Update person location, info, received from server</p>
	 * @param person
	 */
	public void update(Person person){
		// The user ID, portrait and color are left unchanged. After this call both persons share
		// the same group set instance.
		this.externalUserID = person.externalUserID;
		this.name = person.name;
		this.setLocation(person.location);
		this.setGroupIDs(person.groupIDs);
	}
	
	/**
	 * Get Location or null if no location exists
	 * @return Location
	 */
	public Position getLocation() {
		if (this.location == null){
			return null;
		} else {
			// A new Position instance is returned on every call, never the stored one.
			return new Position(this.location);
		}
	}
	
	/**
	 * Set Location 
	 * @param location 
	 */
	public void setLocation(Position location) {
		if (location == null){
			this.location = null;
		} else if (this.location == null){
			this.location = new Position(location);
		} else {
			// The existing Position is updated in place, so the stored object is never the
			// caller's.
			this.location.setPosition(location);
		}
	}
	
	/**
	 * @return True if Person has a location
	 */
	public boolean hasLocation(){
		if (this.location != null){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Get Ralnono User ID
	 * @return Ralnono user ID
	 */
	public String getUserID() {
		return this.userID;
	}
	
	/**
	 * Get External User ID
	 * @return External user ID
	 */
	public String getExternalUserID() {
		return this.externalUserID;
	}

	/**
	 * Get Name
	 * @return Name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Get portrait or null if no portrait
	 * @return Portrait
	 */
	public Bitmap getPortrait() {
		return this.portrait;
	}
	
	/**
	 * Set person portrait
	 * @param portrait Portrait
	 */
	public void setPortrait(Bitmap portrait) {
		this.portrait = portrait;
	}

	/**
	 * Get the IDs of the groups where the owner of person is
	 * @return Set of group IDs
	 */
	public Set<Integer> getGroupIDs() {
		return this.groupIDs;
	}
	
	/**
	 * Set the group IDs which person is, ignored if null
	 * @param groupIDs
	 */
	public void setGroupIDs(Set<Integer> groupIDs) {
		if (groupIDs != null){
			// The given set is kept, not copied. A null argument keeps the current set, so
			// groupIDs is never null.
			this.groupIDs = groupIDs;
		}
	}
	
	/**
	 * Add new group ID in groups which person is 
	 * @param groupID
	 * @return size of new groups
	 */
	public int addGroupID(int groupID){
		// Adding a duplicate ID leaves the size unchanged.
		this.groupIDs.add(groupID);
		return this.groupIDs.size();
	}
	
	/**
	 * Remove group ID in groups which person is
	 * @param groupID
	 * @return size of new groups
	 */
	public int removeGroupID(int groupID){
		// The int is boxed for Set.remove. An absent ID leaves the size unchanged.
		this.groupIDs.remove(groupID);
		return this.groupIDs.size();
	}
	
	/**
	 * Get person color
	 * @return Color
	 */
	public int getColor() {
		return this.color;
	}

	@Override
	public String toString() {
		if (this.location != null){
			// "(*)" marks a person with a known location. A null name prints as "null".
			return this.name + "(*)";
		} else {
			return this.name;
		}
	}
}
