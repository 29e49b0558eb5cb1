/*
 * Holds a group's identifier, name, member count, external identifier, the user's status and a
 * list of person identifier strings. The list is never null after construction, because
 * setPersonIDs replaces null with a new empty list, so addPersonID can always append. setPersonIDs
 * and update keep the given list object, so a group updated from another shares that group's list.
 * update copies every field except the numeric identifier.
 */
package com.ralnono.meetme;

import java.util.ArrayList;
import java.util.List;

public class Group 
{
	private int groupId = -1;
	private String name = "";
	private int usersCount = 0;
	private String externalId = "";
	private UserStatus userStatus = UserStatus.DISCONNECTED;
	private List<String>personIDs = null;
	
	public Group()
	{
		// The null list becomes an empty list through setPersonIDs.
		this(-1, "", 0, "", UserStatus.DISCONNECTED, null);
	}

	public Group(int groupId, String name, int usersCount, String extId, com.ralnono.meetme.UserStatus userStatus, List<String> personIDs) 
	{
		this.groupId = groupId;
		this.name = name;
		this.usersCount = usersCount;
		this.externalId = extId;
		this.userStatus = userStatus;
		setPersonIDs(personIDs);
	}
	
	public void update(Group g) 
	{
		usersCount = g.usersCount;
		name = g.name;
		externalId = g.externalId;
		userStatus = g.userStatus;
		setPersonIDs(g.getPersonIDs());
	}
	
	public int getID() {
		return groupId;
	}

	public String getName() {
		return name;
	}

	public int getUsersCount() {
		return usersCount;
	}
	
	public String getExternalId() {
		return externalId;
	}

	public UserStatus getUserStatus() {
		return userStatus;
	}
	
	public List<String> getPersonIDs() {
		return personIDs;
	}
	
	public void setId(int id) 
	{
		this.groupId =id;
	}

	public void setName(String name) 
	{
		this.name =name;
	}

	public void setUsersCount(int usersCount) 
	{
		this.usersCount = usersCount;
	}
	
	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public void setUserStatus(UserStatus userStatus) {
		this.userStatus = userStatus;
	}

	public void setPersonIDs(List<String> personIDs) 
	{
		if(personIDs == null)
			this.personIDs = new ArrayList<String>();
		else
			this.personIDs = personIDs;
	}
	
	public void addPersonID(String personId) 
	{
		// Appends without checking for duplicates.
		this.personIDs.add(personId);
	}
}
