/*
 * Names the data packages and maps each one to its folder under the data folder, which
 * InitProvider.hasPackage checks.
 */
package com.ralnono.init;

/**
 * The data packages of the SDK, each in its own folder under the data folder.
 */
public enum EPackageType {
	LOCATION("location"),
	ITINERARY("itinerary"),
	GEOFENCING("geofencing");

	private final String dirName;

	EPackageType(String dirName) {
		this.dirName = dirName;
	}

	/** @return the package's folder name under the data folder */
	public String getDirName() {
		return dirName;
	}
}
