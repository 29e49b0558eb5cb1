/*
 * Mutable telemetry record of a position with its accuracy, azimuth and flags, filled through
 * setters and rendered as one log line.
 */
package com.ralnono.analytics.entities;

import com.ralnono.common.utils.geom.Position;

/**
 * A telemetry event for a location.
 */
public class AnalyticsLocationEvent {

	private Position position;
	private float accuracy;
	private float azimuth;
	private int flags;

	public void setPosition(Position position) {
		this.position = position;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public void setAzimuth(float azimuth) {
		this.azimuth = azimuth;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	@Override
	public String toString() {
		// Unset numbers print as 0 and an unset position as null.
		return "IS_LOCATION " + position + " accuracy=" + accuracy + " azimuth=" + azimuth + " flags=" + flags;
	}
}
