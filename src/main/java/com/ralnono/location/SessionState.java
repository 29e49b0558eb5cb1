/*
 * Holds the current location session's state for the whole process; LocationService's loop reads
 * it to decide whether to initialize and how to pace, and resets it when a session ends. A floor
 * of -1 means not initialized, and reset returns both fields to their start values.
 */
package com.ralnono.location;

import android.util.Pair;

import java.util.LinkedList;
import java.util.List;

/**
 * Singleton holding the state of the current location session
 */
public class SessionState
{
	private static SessionState instance = null;
	
	private int		floor				= -1;
	private boolean	motionActive		= false;
	
	
	public static SessionState getInstance()
	{
		if(instance == null)
		{
			instance = new SessionState();
		}
		return instance;
	}
	
	
	private SessionState()
	{
	}
	
	public boolean isInitialized()
	{
		if(floor != -1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public void reset()
	{
		this.floor = -1;
		this.motionActive = false;
	}
	
	public boolean isMotionActive()
	{
		return motionActive;
	}
	
	public void setMotionActive(boolean motionActive)
	{
		this.motionActive = motionActive;
	}
	

	public int getFloor()
	{
		return floor;
	}
	
	public void setFloor(int floor)
	{
		this.floor = floor;
	}
	
	
	/**
	 * Each call builds a new one-entry list holding the pair (1, 40), so changes by a caller leave
	 * later results untouched.
	 */
	public static List<Pair<Integer, Integer>> getDefaultSteps()
	{
		List<Pair<Integer, Integer>> defaultStepper = new LinkedList<Pair<Integer,Integer>>();
		
		defaultStepper.add(new Pair<Integer, Integer>(1, 40));
		
		return defaultStepper;
	}
}
