package com.ralnono.location;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;

import com.ralnono.common.IMapData;
import com.ralnono.common.rendertouch.ERenderMode;
import com.ralnono.common.rendertouch.IRTO;
import com.ralnono.common.rendertouch.IRTOListener;
import com.ralnono.common.rendertouch.IRenderer;
import com.ralnono.common.rendertouch.Touch;
import com.ralnono.common.utils.Log;
import com.threed.jpct.World;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Simple renderer that can display GfxLocation objects
 */
public class LocationRenderer implements IRenderer
{
	/** Priority of the renderer in the drawing process */
	private int priority = 0;
	/** Current display orientation (platform valid values) */
	private int displayOrientation = 0;
	
	/** Current displayed map used to filter the RTO list */
	protected IMapData mCurrentMap = null;
	/** Is the renderer displayed? */
	protected boolean mIsDisplayed = true;
	/** Is the renderer can block the touch event*/
	private boolean touchEnabled = false;
	
	/** Synchronisation object for RTO add/remove/modifications */
	protected Semaphore mRTOSema = new Semaphore(1);
	
	/** App resources */
	private Resources resources = null;
	/** Location color */
	private int locationColor = -1;
	/** LocationLost color */
	private int locationLostColor = -1;
	/** Location Accuracy color */
	private int locationAccuracyColor = -1;
	/** Location accuracy stroke color */
	private int locationAccuracyStrokeColor = -1;

	/** List of location Rtos */
	protected List<GfxLocation> mLocations = new LinkedList<GfxLocation>();
	
	/** Render mode */
	private ERenderMode renderMode;
	
	/**
	 * Default constructor
	 * @param resources The App resources instance 
	 */
	public LocationRenderer(Resources resources)
	{
		// These resources are given to every location object added through addRTO.
		this.resources = resources;
	}
	
	@Override
	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	@Override
	public int getPriority()
	{
		return this.priority;
	}
	
	@Override
	public void setDisplayOrientation(int orientation)
	{
		this.displayOrientation = orientation;
	}

	@Override
	public void setCurrentMap(IMapData map)
	{
		mCurrentMap = map;
	}

	/**
	 * addRTO and removeRTO compare classes exactly, so only GfxLocation itself is accepted, not
	 * subclasses.
	 */
	@Override
	public Class<? extends IRTO> getRTOClass()
	{
		return GfxLocation.class;
	}

	@Override
	public void clear()
	{
		try
		{
			mRTOSema.acquireUninterruptibly();
			mLocations.clear();
		}
		finally
		{
			mRTOSema.release();
		}
	}
	
	/**
	 * Set a new location color
	 * @param color The new color to set
	 */
	public void setLocationColor(int color)
	{
		this.locationColor = color;
		// Locations already present are recoloured here. Locations added later get the stored
		// color in addRTO.
		mRTOSema.acquireUninterruptibly();
		for(GfxLocation loc : this.mLocations)
		{
			loc.setLocationColor(this.locationColor);
		}
		mRTOSema.release();
	}
	/**
	 * Set a new locationLost color
	 * @param color The new color to set
	 */
	public void setLocationLostColor(int color) 
	{
		this.locationLostColor = color;
		mRTOSema.acquireUninterruptibly();
		for(GfxLocation loc : this.mLocations)
		{
			loc.setLocationLostColor(this.locationLostColor);
		}
		mRTOSema.release();
	}
	/**
	 * Set a new location accuracy color
	 * @param color The new color to set
	 */
	public void setLocationAccuracyColor(int color)
	{
		this.locationAccuracyColor = color;
		mRTOSema.acquireUninterruptibly();
		for(GfxLocation loc : this.mLocations)
		{
			loc.setLocationAccuracyColor(this.locationAccuracyColor);
		}
		mRTOSema.release();
	}
	/**
	 * Set a new location accuracy stroke color
	 * @param color The new color to set
 	 */
	public void setLocationAccuracyStrokeColor(int color)
	{
		this.locationAccuracyStrokeColor = color;
		mRTOSema.acquireUninterruptibly();
		for(GfxLocation loc : this.mLocations)
		{
			loc.setLocationAccuracyStrokeColor(this.locationAccuracyStrokeColor);
		}
		mRTOSema.release();
	}
	
	/**
	 * Zones are not supported. These zone calls only log.
	 */
	@Override
	public void clearZone(int zone)
	{
		Log.d("LocationRenderer", "CLEAR ZONE : THIS SHOULD NEVER BE CALLED");
	}
	
	@Override
	public boolean addRTO(IRTO rto)
	{
		boolean res = false;
		
		// Objects of any other class are ignored, and false is returned.
		if(rto.getClass() == this.getRTOClass()) {
			try
			{
				mRTOSema.acquireUninterruptibly();
				// Resources are attached before the object becomes visible to draw.
				rto.setResources(this.resources);
				res = mLocations.add((GfxLocation) rto);
				// A color of -1 means not set. -1 is also 0xFFFFFFFF (opaque white), so white
				// cannot be applied through this check.
				if(this.locationColor != -1)
				{
					((GfxLocation) rto).setLocationColor(this.locationColor);
				}
				if(this.locationLostColor != -1)
				{
					((GfxLocation) rto).setLocationLostColor(this.locationLostColor);
				}
				if(this.locationAccuracyColor != -1)
				{
					((GfxLocation) rto).setLocationAccuracyColor(this.locationAccuracyColor);
				}
				if(this.locationAccuracyStrokeColor != -1)
				{
					((GfxLocation) rto).setLocationAccuracyStrokeColor(this.locationAccuracyStrokeColor);
				}
			}
			finally
			{
				mRTOSema.release();
			}
		}
		
		return res;
	}
	
	@Override
	public void removeRTO(IRTO rto)
	{
		if(rto.getClass() == this.getRTOClass()) {
			try
			{
				mRTOSema.acquireUninterruptibly();
				// The object is removed from the list before its resources are freed, so draw
				// never uses a freed object.
				mLocations.remove(rto);
				rto.freeResources();
			}
			finally
			{
				mRTOSema.release();
			}
		}
	}
	
	@Override
	public boolean addRTOInZone(int zone, IRTO rto)
	{
		Log.d("LocationRenderer", "ADD OBJECT IN ZONE THIS SHOULD NEVER BE CALLED");
		// Adding to a zone always fails.
		return false;
	}
	
	@Override
	public void removeRTOFromZone(int zone, IRTO rto)
	{
		Log.d("LocationRenderer", "DEL OBJECT FROM ZONE THIS SHOULD NEVER BE CALLED");
	}
	
	@Override
	public void setDisplayEnabled(boolean en)
	{
		mIsDisplayed = en;
	}
	
	@Override
	public boolean isDisplayEnabled()
	{
		return mIsDisplayed;
	}
	
	@Override
	public void setRenderMode(ERenderMode mode)
	{
		renderMode = mode;
	}
	
	@Override
	public ERenderMode getRenderMode()
	{
		return renderMode;
	}

	@Override
	public void draw(Canvas mainCanvas, double mapScale, Point offset, float rotate)
	{
		if(mIsDisplayed)
		{
			boolean acquired = false;
			try
			{
				// tryAcquire lets draw skip this frame instead of blocking while the list is being
				// changed.
				acquired = mRTOSema.tryAcquire();
				if(acquired && mCurrentMap != null)
				{
					boolean isOriented = mCurrentMap.isOriented();
					float azimuth = mCurrentMap.getAzimuth();
					int currentMapId = mCurrentMap.getId();
					
					for (GfxLocation location : this.mLocations)
					{
						// Only locations whose map id equals the current map's id are drawn.
						if(location.getMapID() == currentMapId)
						{
							// Draw each location of the current map, with the map azimuth if the map is oriented
							location.setMapAzimuth(isOriented ? azimuth : null);
							location.setDisplayOrientation(displayOrientation);
							location.draw(mainCanvas, mapScale, offset, rotate);
						}
					}
				}
			}
			finally
			{
				// The permit is released only if it was taken, so a skipped frame leaves the count
				// unchanged.
				if (acquired)
				{
					mRTOSema.release();
				}
			}
		}
	}
	
	@Override
	public void draw3D(World world, double mapScale, float rotate)
	{
		if(mIsDisplayed)
		{
			boolean acquired = false;
			try
			{
				// Same non-blocking rule as draw: the 3D frame is skipped while the list is
				// locked.
				acquired = mRTOSema.tryAcquire();
				if(acquired && mCurrentMap != null)
				{
					boolean isOriented = mCurrentMap.isOriented();
					float azimuth = mCurrentMap.getAzimuth();
					int currentMapId = mCurrentMap.getId();
					
					for (GfxLocation location : this.mLocations)
					{
						if(location.getMapID() == currentMapId)
						{
							// Draw each location of the current map, with the map azimuth if the map is oriented
							location.setMapAzimuth(isOriented ? azimuth : null);
							location.setDisplayOrientation(displayOrientation);
							location.draw3D(world, mCurrentMap, mapScale, rotate);
						}
					}
				}
			}
			finally
			{
				if (acquired)
				{
					mRTOSema.release();
				}
			}
		}
	}
	
	@Override
	public void setRTOListener(IRTOListener listener)
	{
	}
	
	/**
	 * The request is ignored, so isTouchEnabled always reports false.
	 */
	@Override
	public void setTouchEnabled(boolean enable)
	{
	}
	
	@Override
	public boolean isTouchEnabled()
	{
		return this.touchEnabled;
	}
	
	/**
	 * Touch handlers never consume events, so touches always pass on to other renderers.
	 */
	@Override
	public boolean onTouchDown(Touch touch)
	{
		return false;
	}
	@Override
	public boolean onTouchPointerDown(Touch event)
	{
		return false;
	}
	@Override
	public boolean onTouchMove(Touch touch)
	{
		return false;
	}
	@Override
	public boolean onTouchPointerUp(Touch event)
	{
		return false;
	}
	@Override
	public boolean onTouchUp(Touch touch)
	{
		return false;
	}

	@Override
	public boolean onTouch3D(Object data3D)
	{
		return false;
	}
}
