/*
 * Immutable value for one section: the start point as map ID and x/y, the length in metres and the
 * walking time in seconds. All fields are public final and set once by the constructor, and
 * toString prints them all on one line.
 */
package com.ralnono.itinerary.entities;

/**
 * One section of an instruction: the point where it starts on its map, its length to the next
 * section and the time to walk it.
 */
public class Section
{
	/** Id of the section, unique in the routing graph */
	final public String id;
	final public int mapID;
	final public double x;
	final public double y;
	final public double lengthInMeter;
	final public int timeInSeconde;

	public Section(String id, int mapID, double x, double y, double lengthInMeter, int timeInSeconde)
	{
		this.id = id;
		this.mapID = mapID;
		this.x = x;
		this.y = y;
		this.lengthInMeter = lengthInMeter;
		this.timeInSeconde = timeInSeconde;
	}

	public String toString()
	{
		return "Section: " + id + " map " + mapID + " (" + x + ", " + y + ") " + lengthInMeter + " m " + timeInSeconde + " s";
	}
}
