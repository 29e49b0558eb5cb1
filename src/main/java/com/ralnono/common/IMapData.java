package com.ralnono.common;

/**
 * The map shown by the caller's map view, handed to the renderers.
 */
public interface IMapData {

	/** @return the map id, as in the locations */
	int getId();

	/** @return the map's scale: map units per world unit */
	double getMapScale();

	/** @return true if the map is turned by the user's azimuth */
	boolean isOriented();

	/** @return the map's current azimuth in degrees */
	float getAzimuth();
}
