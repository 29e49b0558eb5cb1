/*
 * Each status carries a fixed int code, which getValue returns for building requests and for
 * matching codes read from replies.
 */
package com.ralnono.meetme;

/**
 * The user's status in a MeetMe group; the value is the one the LBS web service uses.
 */
public enum UserStatus {
	DISCONNECTED(0),
	VISIBLE(1),
	HIDDEN(2);

	private final int value;

	UserStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
