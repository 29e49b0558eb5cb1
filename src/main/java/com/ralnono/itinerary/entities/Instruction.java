package com.ralnono.itinerary.entities;

import android.graphics.RectF;

import java.util.ArrayList;

/**
 * Represent an instruction composed of several steps
 */
public class Instruction {
	final public int timeToDestInSeconde;
	final public int distanceToDestInMeter;
	final public int timeInSeconde;
	final public int lengthInMeter;
	final public int mapID;
	final public String id;
	final public RectF boundingRect;
	final public ArrayList<Section> steps;
	final public String pictureUrl;
	final public String overlayUrl;
	/**
	 * information is the only mutable field; everything else is fixed at construction.
	 */
	public String information;

	/**
	 * This object represent an instruction 
	 * @param id The id of this instruction.
	 * @param information The information of the instruction (example : "turn right at ...");
	 * @param lengthInMeter Length between the beginning and the end of the instruction.
	 * @param distanceToDestInMeter The distance left to the destination.
	 * @param timeInSeconde Time to walk between the beginning and the end.
	 * @param timeToDestInSeconde Time left to walk to the destination.
	 * @param steps Array of section.
	 */
	public Instruction(String id, String information, int lengthInMeter, int distanceToDestInMeter, int timeInSeconde, int timeToDestInSeconde, RectF boundingRect, int mapId, Section[] steps, String pictureUrl, String overlayUrl)
	{
		this.id =  id;
		this.information = information;
		this.lengthInMeter = lengthInMeter;
		this.distanceToDestInMeter = distanceToDestInMeter;
		this.timeInSeconde = timeInSeconde;
		this.timeToDestInSeconde = timeToDestInSeconde;
		this.boundingRect = boundingRect;
		this.mapID = mapId;
		this.pictureUrl = pictureUrl;
		this.overlayUrl = overlayUrl;

		// The sections are copied into a new list, so later changes to the caller's array do not
		// show here. A null array throws NullPointerException.
		this.steps = new ArrayList<Section>(steps.length);
		for (Section stepI : steps)
		{
			this.steps.add(stepI);
		}
	}

	public boolean hasPicture()
	{
		// A null URL and an empty URL both mean no picture; the overlay check below uses the same
		// rule.
		if (pictureUrl!=null && pictureUrl.length()>0) return true;
		else return false;
	}

	public boolean hasOverlay()
	{
		if (overlayUrl!=null && overlayUrl.length()>0) return true;
		else return false;
	}

	public String toString()
	{
		String result = "Instruction: "+id;

		if (steps!=null)
		{
			for (int i=0; i<steps.size(); i++)
				result +="\n "+steps.get(i).toString();
		}

		return result;
	}
}
