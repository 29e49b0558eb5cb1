/*
 * Mutable telemetry record with a fixed type plus optional positions, one integer and two strings,
 * all filled through setters and rendered as one log line by toString.
 */
package com.ralnono.analytics.entities;

import com.ralnono.common.utils.geom.Position;

/**
 * A telemetry event of a given type, with optional values.
 */
public class AnalyticsGenericEvent {

	private final String type;
	private Position pos1;
	private Position pos2;
	private int int1;
	private String string1;
	private String string2;

	public AnalyticsGenericEvent(String type) {
		this.type = type;
	}

	public void setPos1(Position pos1) {
		this.pos1 = pos1;
	}

	public void setPos2(Position pos2) {
		this.pos2 = pos2;
	}

	public void setInt1(int int1) {
		this.int1 = int1;
	}

	public void setString1(String string1) {
		this.string1 = string1;
	}

	public void setString2(String string2) {
		this.string2 = string2;
	}

	@Override
	public String toString() {
		// Unset fields print as null and an unset int1 prints as 0, so the line cannot tell an
		// unset int1 from a 0.
		return type + " pos1=" + pos1 + " pos2=" + pos2 + " int1=" + int1 + " string1=" + string1 + " string2=" + string2;
	}
}
