package com.ralnono.itinerary.entities;

import com.ralnono.common.utils.geom.Position;

import java.util.ArrayList;

/***
 * Itinerary is the representation of a list of Instruction.
*/
public class Itinerary
{
	/**
	 * Stays -1 until setID is called.
	 */
	private int id =  -1;
	private ArrayList<Instruction> instructions;
	private int totalTime;
	private int totalDistance;
	private int remainingTime;
	private int remainingDistance;
	private Position destination;
	private Position departure;
	
	/**
	 * Counts sections over all instructions. For example, two instructions with 3 and 2 sections
	 * give 5.
	 */
	private int stepsCount = 0;
	private int currentInstructionIndex = 0;
	private int currentSectionIndex = 0;
	private String currentInstructionInfo = "";

	/**
	 * Array form: times, distances and endpoints stay zero or null, and currentInstructionInfo is
	 * null rather than "".
	 */
	public Itinerary(Instruction[] instructions)
	{
		this.instructions = new ArrayList<Instruction>(instructions.length);
		for (Instruction instruction : instructions)
		{
			this.instructions.add(instruction);
			this.stepsCount+= instruction.steps.size();
		}

		this.currentInstructionIndex = 0;
		this.currentSectionIndex = 0;
		totalTime = 0;

		totalDistance = 0;
		remainingTime = 0;
		remainingDistance = 0;

		destination = null;
		departure = null;
		currentInstructionInfo = null;
	}
	
	/**
	 * The list is kept, not copied. Remaining time and distance start equal to the totals. With an
	 * empty list, currentInstructionInfo keeps its initial "".
	 */
	public Itinerary(ArrayList<Instruction> instructions, int totalTime, int totalDistance, Position departure, Position dest)
	{
		this.instructions = instructions;
		this.totalTime = totalTime;
		this.totalDistance = totalDistance;
		this.remainingTime = totalTime;
		this.remainingDistance = totalDistance;
		this.departure = departure;
		this.destination = dest;

		for (Instruction instruction : instructions)
			this.stepsCount+= instruction.steps.size();

		this.currentInstructionIndex = 0;
		this.currentSectionIndex = 0;
		if (this.instructions.size()>0)
			this.currentInstructionInfo = instructions.get(0).information;
	}

	public void setID(int value)
	{
		this.id = value;
	}

	public int getID()
	{
		return id;
	}

	public boolean hasInstruction()
	{
		// False both for a null list and for an empty one.
		if (instructions!=null && instructions.size()>0)
			return true;
		return false;
	}
	
	/**
	 * Return the instruction
	 * 
	 * @return the instruction
	 */
	public ArrayList<Instruction> getInstructions()
	{
		return instructions;
	}
	
	/**
	 * Return the total time of this itinerary
	 * 
	 * @return the total time
	 */
	public int getTotalTime()
	{
		return totalTime;
	}
	
	/**
	 * Return the total distance of this itinerary
	 * 
	 * @return the total distance
	 */
	public int getTotalDistance()
	{
		return totalDistance;
	}
	
	/**
	 * Set the remaining time of this itinerary
	 * 
	 * @param value the remaining time
	 */
	public void setRemainingTime(int value)
	{
		remainingTime = value;
	}
	
	/**
	 * Return the remaining time
	 * 
	 * @return the remaining time
	 */
	public int getRemainingTime()
	{
		return remainingTime;
	}
	
	/**
	 * Set the remaining distance of this itinerary
	 * 
	 * @param value the remaining distance
	 */
	public void setRemainingDistance(int value)
	{
		remainingDistance = value;
	}
	
	/**
	 * Return the remaining distance
	 * 
	 * @return the remaining distance
	 */
	public int getRemainingDistance()
	{
		return remainingDistance;
	}
	
	/**
	 * Return the destination
	 * 
	 * @return the destination
	 */
	public Position getDestination()
	{
		return this.destination;
	}

	/**
	 * Return the departure
	 *
	 * @return the departure
	 */
	public Position getDeparture()
	{
		return this.departure;
	}
	
	/**
	 * Get the steps count
	 * 
	 * @return the steps count
	 */
	public int getStepsCount()
	{
		return this.stepsCount;
	}

	public void setCurrentInstructionIndex(int value)
	{
		this.currentInstructionIndex = value;
	}

	public int getCurentInstructionIndex()
	{
		return this.currentInstructionIndex;
	}

	public void setCurrentSectionIndex(int value)
	{
		this.currentSectionIndex = value;
	}

	public int getCurrentSectionIndex()
	{
		return this.currentSectionIndex;
	}

	public void setCurrentInstructionInfo(String value)
	{
		this.currentInstructionInfo = value;
	}
	
	public String getCurrentInstructionInfo()
	{
		return this.currentInstructionInfo;
	}

	public String toString()
	{
		String result = "Itinerary = ";

		if (instructions!=null)
		{
			for (int i=0; i<instructions.size(); i++)
				result +="\n "+instructions.get(i).toString();
		}
		
		return result;
	}
}
