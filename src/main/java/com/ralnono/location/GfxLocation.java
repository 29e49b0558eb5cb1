package com.ralnono.location;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import com.ralnono.common.CommonConstants;
import com.ralnono.common.IMapData;
import com.ralnono.common.rendertouch.ERenderMode;
import com.ralnono.common.rendertouch.ETouchObjectResult;
import com.ralnono.common.rendertouch.IRTO;
import com.ralnono.common.rendertouch.ISObject3D;
import com.ralnono.common.rendertouch.Touch;
import com.ralnono.common.utils.Log;
import com.ralnono.common.utils.ColorUtils;
import com.ralnono.common.utils.geom.PointD;
import com.threed.jpct.Object3D;
import com.threed.jpct.Primitives;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;

import java.util.Enumeration;

/**
 * Draws the user location on a 2D canvas and as a sphere in a jPCT world. Every touch callback
 * returns RESULT_NOTHING, so this object never handles a touch.
 */
public class GfxLocation implements IRTO {
	
	private static final String LOG_TAG = "SDK_GFX_LOCATION";
	
	/**
	 * Maximum alpha of the accuracy circle animation
	 */
	protected static final int ANIM_MAX_ALPHA = 0x8c;
	/**
	 * Minimum alpha of the accuracy circle animation
	 */
	private static final int ANIM_MIN_ALPHA = 0x28;
	/**
	 * Accuracy circle stroke width
	 */
	private static final float STROKE_WIDTH = 4.0f;
	/**
	 * Maximum radius of the accuracy circle animation
	 */
	@SuppressWarnings("unused")
	private static final int ANIM_MAX_RADIUS = 0xc8;
	/**
	 * Duration of the accuracy circle animation
	 */
	protected static final int ANIM_DURATION = 1700;
	
	/**
	 * RTO Id
	 */
	private int rtoId = -1;
	/**
	 * User location 
	 */
	protected InsLocation mLocation = null;
	/**
	 * User azimuth (in degree)
	 */
	protected Float mAzimuth = null;
	/**
	 * User map azimuth (in degree)
	 */
	protected Float mMapAzimuth = null;
	/**
	 * User display angle (in degree)
	 */
	protected int mDisplayAngle = 0;
	/**
	 * User location paint 
	 */
	protected Paint mPaint = null;
	/**
	 * User location animation paint 
	 */
	protected Paint mAccAnimPaint = null;
	/**
	 * User location accuracy fill paint 
	 */
	protected Paint mAccFillPaint = null;
	/**
	 * User location accuracy stroke paint 
	 */
	protected Paint mAccBorderPaint = null;
	/**
	 * User location image
	 */
	protected Bitmap mImage = null;
	/**
	 * User field of view image
	 */
	protected Bitmap mFovImage = null;
	/**
	 * User location image X offset for center
	 */
	protected int mImageHalfWidth = 0;
	/**
	 * User location image Y offset for center
	 */
	protected int mImageHalfHeight = 0;
	/**
	 * User field of view image X offset for center
	 */
	protected int mFovHalfWidth = 0;
	/**
	 * User field of view image Y offset for center
	 */
	protected int mFovHalfHeight = 0;
	
	/**
	 * User location color.
	 */
	private int locationColor;
	/**
	 * User location color when lost.
	 */
	private int locationLostColor;
	/**
	 * User location accuracy fill color.
	 */
	private int accuracyColor;
	/**
	 * User location accuracy stroke color.
	 */
	private int accuracyStrokeColor;
	/**
	 * Whether user location is lost
	 */
	private boolean mLost = false;
	
	/**
	 * Whether the 3D object was added to the world
	 */
	private boolean mAddedToWorld;
	
	/**
	 * 3D object representing the location
	 */
	private Object3D mObject3D;
	
	private static final String TEXTURE_NAME = "GFX_LOCATION_TEXTURE";
	
	/**
	 * Whether the 3D object must be moved to the new location
	 */
	private volatile boolean mNeedsUpdate = false;
	
	/*
	 * CONSTRUCTOR
	 */
	public GfxLocation(int rtoId) {
		this.rtoId = rtoId;
		// This runs before setResources, so the texture is built while locationColor still holds
		// its default int. setResources later replaces it with the resource colour.
		initTexture();
	}

	/*
	 * PRIVATE METHODS
	 */
	
	protected float computeDrawingAzimuth() {
		// Unboxing throws NullPointerException when mAzimuth is null. draw calls this only after
		// checking mAzimuth for null; subclasses may override it.
		return mAzimuth;
	}
	
	/**
	 * Update paints with good colors.
	 */
	private void updatePaints() {
		// mPaint and mAccAnimPaint must already exist, which happens in setResources. Calling a
		// colour setter before setResources, or after freeResources clears mPaint, throws
		// NullPointerException.
		int color = mLost ? locationLostColor:locationColor;
		// MULTIPLY tints the bitmap's own pixels rather than painting over them with a flat
		// colour.
		mPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
		
		//Animation paint 
		mAccAnimPaint.setColor(accuracyColor);
        mAccAnimPaint.setStyle(Paint.Style.FILL);
        mAccAnimPaint.setAntiAlias(true);
        
        // Accuracy fill paint
        mAccFillPaint = new Paint();
        mAccFillPaint.setColor(accuracyColor);
        mAccFillPaint.setAlpha(Color.alpha(accuracyColor));
        mAccFillPaint.setStyle(Paint.Style.FILL);
		
        // Accuracy border paint
        mAccBorderPaint = new Paint();
        mAccBorderPaint.setColor(accuracyStrokeColor);
        mAccBorderPaint.setAlpha(Color.alpha(accuracyStrokeColor));
        mAccBorderPaint.setStyle(Paint.Style.STROKE);
        mAccBorderPaint.setStrokeWidth(STROKE_WIDTH);
        mAccBorderPaint.setAntiAlias(true);
	}

    /*
     * RTO
     */
    @Override
    public IRTO cloneRTO() {
        return null;
    }

    public int getRtoID() {
        return rtoId;
    }

    public void setRenderMode(ERenderMode renderMode) {
    }
    
    public ERenderMode getRenderMode() {
        return null;
    }
    
    public ISObject3D get3DObject() {
        return null;
    }
    
    public ETouchObjectResult onTouchDown(Touch touch) {
        return ETouchObjectResult.RESULT_NOTHING;
    }
    
    public ETouchObjectResult onTouchPointerDown(Touch touch) {
        return ETouchObjectResult.RESULT_NOTHING;
    }
    
    public ETouchObjectResult onTouchUp(Touch touch) {
        return ETouchObjectResult.RESULT_NOTHING;
    }
    
    public ETouchObjectResult onTouchPointerUp(Touch touch) {
        return ETouchObjectResult.RESULT_NOTHING;
    }
    
    public ETouchObjectResult onTouchMove(Touch touch) {
        return ETouchObjectResult.RESULT_NOTHING;
    }
    
    /**
     * Get current map Id
     * @return Map Id or InsLocation.UNKNOWN_MAP
     */
    public int getMapID() {
    	int id = InsLocation.UNKNOWN_MAP;
    	if(mLocation != null) {
    		id = mLocation.getMapID();
    	}
    	return id;
    }

    /**
     * Get current azimuth
     * @return Current azimuth (null if not available)
     */
    public Float getAzimuth() {
    	return mAzimuth;
    }
    
    /**
     * Set current azimuth (map azimuth)
     * @param azimuth Current azimuth (null if not available)
     */
    public void setMapAzimuth(Float azimuth) {
    	mMapAzimuth = azimuth;
    }
    
    /**
     * Set display orientation (in degree)
     * @param angle Angle in degree
     */
    public void setDisplayOrientation(int angle) {
    	mDisplayAngle = angle;
    }
    
    /**
     * Update location
     * @param location Location
     */
    public void setLocation(final InsLocation location) {
    	
    	// Check if same map
    	if (mLocation != null && location != null && mLocation.getMapID() == location.getMapID()) {
    		// Restore color if lost
    		if (mLost) {
    			mLost = false;
    			updatePaints();
    		}
    		
    		//Simple animation
    		final double dx = (location.getCoord().x - mLocation.getCoord().x) / CommonConstants.COS_SQUARE_THETA_SUM;
    		final double dy = (location.getCoord().y - mLocation.getCoord().y) / CommonConstants.COS_SQUARE_THETA_SUM;
    		// The new location starts at a copy of the old coordinates, so the glide runs from the
    		// old point toward the new one and an earlier glide still running moves only the old.
    		location.setCoord(new PointD(mLocation.getCoord()));
    		
    		mLocation = location;
    		//Launch a thread to handle an animation effect 
    		final PointD coord = mLocation.getCoord();
    		// A new thread is started for every update. Threads from earlier updates are not
    		// stopped.
    		new Thread(new Runnable() {
    			
				//ANIMATION
				@Override
				public void run() {
					for(double weight:CommonConstants.COS_SQUARE_THETA) {
						coord.x = coord.x + weight * dx;
						coord.y = coord.y + weight * dy;
						//Sleep a few milliseconds before next "image" to display properly our animation
						try {
							// There is a 10 ms pause per weight, so the glide lasts about 10 ms
							// times the number of weights.
							Thread.sleep(10);
						} catch (InterruptedException e) {
							// An interrupt is only logged, and the remaining steps still run.
							e.printStackTrace();
						}
					}
					// draw3D then moves the sphere to where the glide ended
					mNeedsUpdate = true;
				}
    		}).start();
    	}
    	else {
    		// A different map, or a null on either side, makes the marker jump with no animation
    		// and leaves the lost state as it was. A null location is stored as is.
    		mLocation = location;
    	}
    	// This tells draw3D to move the sphere. setLocationLost does not set this flag.
    	mNeedsUpdate = true;
    }
    
    /**
     * Set location lost (to update color)
     * @param location Last known location before lost.
     */
    public void setLocationLost(final InsLocation location) {
    	// Check if same map
    	if (mLocation != null && location != null && mLocation.getMapID() == location.getMapID()) {
    		// Switch to lost color
    		if (!mLost) {
    			mLost = true;
    			updatePaints();
    		}
    		
    		//Simple animation
    		final double dx = (location.getCoord().x - mLocation.getCoord().x) / CommonConstants.COS_SQUARE_THETA_SUM;
    		final double dy = (location.getCoord().y - mLocation.getCoord().y) / CommonConstants.COS_SQUARE_THETA_SUM;
    		// Same glide as in setLocation, but here it moves toward the last known location.
    		location.setCoord(new PointD(mLocation.getCoord()));
    		
    		mLocation = location;
    		//Launch a thread to handle an animation effect 
    		final PointD coord = mLocation.getCoord();
    		new Thread(new Runnable() {
    			
				//ANIMATION
				@Override
				public void run() {
					for(double weight:CommonConstants.COS_SQUARE_THETA) {
						coord.x = coord.x + weight * dx;
						coord.y = coord.y + weight * dy;
						//Sleep a few milliseconds before next "image" to display properly our animation
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
				}
    		}).start();
    	}
    	else {
    		mLocation = location;
    	}
    }
    
    /**
     * Set current azimuth
     * @param azimuth Current azimuth (null if not available)
     */
    public void setAzimuth(Float azimuth) {
    	mAzimuth = azimuth;
    }
    
    /**
     * Set offset to apply to location
     * THIS FUNCTION MUST BE OVERRIDDEN TO WORK
     * @param offset Offset.
     */
    public void setZoneOffset(PointF offset) {
    }
    
    /**
     * Get offset applied to location
     * THIS FUNCTION MUST BE OVERRIDDEN TO WORK
     * @return Offset.
     */
    public PointF getZoneOffset() {
    	return null;
    }
    
    /**
     * Set location color, update only image color. 
     * Location accuracy has his own colors.
     * @param color Color to use (see Color class)
     */
    public void setLocationColor(int color) {
		locationColor = color;
		// Update immediately in paint
		updatePaints();
    }
    
    /**
     * Set location lost color, update only image color. 
     * Location accuracy has his own colors.
     * @param lostColor Lost color to use (see Color class)
     */
    public void setLocationLostColor(int lostColor) {
		locationLostColor = lostColor;
		// Update immediately in paint
		updatePaints();
    }

    /**
     * Set location accuracy color, update only circle color. 
     * Location image color has his own color.
     * @param accuracyColor Color to use (see Color class)
     */
    public void setLocationAccuracyColor(int accuracyColor) {
    	this.accuracyColor = accuracyColor;
		updatePaints();
    }
    
    /**
     * Set location accuracy stroke color, update only circle color. 
     * Location image color has his own color.
     * @param strokeColor Color to use (see Color class)
     */
    public void setLocationAccuracyStrokeColor(int strokeColor) {
    	this.accuracyStrokeColor = strokeColor;
		updatePaints();
    }
    
    @Override
    public void setResources(Resources resources) {
    	// Bitmaps, sizes, colours and paints must all be loaded before draw or any colour setter
    	// runs.
    	mImage = BitmapFactory.decodeResource(resources, R.drawable.ralnono_location_position);
		mFovImage = BitmapFactory.decodeResource(resources, R.drawable.ralnono_location_fov);
		// Halves are used as extents on each side of the point. An odd size loses a pixel: 45 px
		// becomes 22, so the drawn width is 44.
		mImageHalfWidth = resources.getDimensionPixelSize(R.dimen.ralnono_location_position_width) / 2;
		mImageHalfHeight = resources.getDimensionPixelSize(R.dimen.ralnono_location_position_height) / 2;
		mFovHalfWidth = resources.getDimensionPixelSize(R.dimen.ralnono_location_fov_width) / 2;
		mFovHalfHeight = resources.getDimensionPixelSize(R.dimen.ralnono_location_fov_height) / 2;
		
		// Init colors
		locationColor = resources.getColor(R.color.ralnono_location_userlocation);
		locationLostColor = resources.getColor(R.color.ralnono_location_userlocationlost);
		accuracyColor = resources.getColor(R.color.ralnono_location_accuracy_color);
		accuracyStrokeColor = resources.getColor(R.color.ralnono_location_accuracy_stroke_color);
		
		// Create paint
		mPaint = new Paint();
		mAccAnimPaint = new Paint();
		updatePaints();
		
		// FOR 3D
		Texture texture = new Texture(1, 1, ColorUtils.toRGBColor(locationColor));
		// TextureManager is a process-wide singleton, and every instance shares TEXTURE_NAME. The
		// old entry is removed so the texture with the current colour takes its place.
		if (!TextureManager.getInstance().containsTexture(TEXTURE_NAME)) {
			TextureManager.getInstance().addTexture(TEXTURE_NAME, texture);
		}
		else {
			TextureManager.getInstance().removeTexture(TEXTURE_NAME);
			TextureManager.getInstance().addTexture(TEXTURE_NAME, texture);
			
		}
		// The sphere is created in the constructor, so it is re-pointed at the replaced texture.
		if (mObject3D != null) {
			mObject3D.setTexture(TEXTURE_NAME);
			
		}
	}
	
	@Override
	public void freeResources() {
		// Only the bitmaps and mPaint are cleared. draw then does nothing until setResources runs
		// again.
		mImage = null;
		mFovImage = null;
		mPaint = null;
		
	}
	
	public void draw(Canvas canvas, double scale, Point offset, float rotation) {
		if (mLocation != null && mImage != null && mFovImage != null) {
			// Map coordinates are multiplied by scale, shifted by offset and truncated to whole
			// pixels.
			int x = (int)(mLocation.getCoord().x * scale) + offset.x;
			int y = (int)(mLocation.getCoord().y * scale) + offset.y;
			
			// Draw accuracy
			float radius = (float)(mLocation.getAccuracy() * scale);
			// Saving before the field-of-view rotation lets restore undo it, so the location image
			// is drawn upright.
			canvas.save();
			canvas.drawCircle(x, y, radius, mAccFillPaint);
			canvas.drawCircle(x, y, radius, mAccBorderPaint);

			// Draw field of view
			if (mAzimuth != null && mMapAzimuth != null) {
				float azimuthToDraw = computeDrawingAzimuth();
				Rect dst = new Rect(x - mFovHalfWidth, y - mFovHalfHeight, x + mFovHalfWidth, y + mFovHalfHeight);
				// The angle is heading minus map rotation plus display angle, clockwise on screen.
				// For example, 90 - 30 + 0 rotates 60 degrees.
				canvas.rotate(azimuthToDraw - mMapAzimuth + mDisplayAngle, x, y);
				canvas.drawBitmap(mFovImage, null, dst, null);
			}
			canvas.restore();
			// Draw location
			Rect dst = new Rect(x - mImageHalfWidth, y - mImageHalfHeight, x + mImageHalfWidth, y + mImageHalfHeight);
			canvas.drawBitmap(mImage, null, dst, mPaint);
		}
	}
	
	/*
	 * 3D
	 */
	private void initTexture() {
		// The texture is added only when the name is absent; an existing texture under that name
		// is kept.
		Texture texture = new Texture(1, 1, ColorUtils.toRGBColor(locationColor));
		if (!TextureManager.getInstance().containsTexture(TEXTURE_NAME)) {
			TextureManager.getInstance().addTexture(TEXTURE_NAME, texture);
		}
    	// The radius of 10 matches the factor of 10 in the zone intersection test in draw3D.
    	mObject3D = Primitives.getSphere(10f);
    	mObject3D.setTexture(TEXTURE_NAME);
    }

    public void draw3D(World world, IMapData mapData, double scale, float rotation) {
    	// The sphere is added to the first world passed in and never added again.
    	if (!mAddedToWorld) {
    		mAddedToWorld = true;
    		world.addObject(mObject3D);
    	}
    		// Recompute object size and position
    		// A location no longer known leaves the sphere where it was.
    		if (mNeedsUpdate && mLocation != null) {
    			mNeedsUpdate = false;
    			// Coordinates are divided by the map scale to get world units.
    			int x = (int)(mLocation.getCoord().x / mapData.getMapScale());
    			int y = (int)(mLocation.getCoord().y / mapData.getMapScale());
    			// The shrink factor is scale truncated, with a minimum of 1. For example, 0.5
    			// gives 1 and 2.7 gives 2, so the sphere scale becomes 0.5.
    			float shrinkFactor = scale < 1 ? 1 : (int)scale;
    			Log.d(LOG_TAG, "value = " + shrinkFactor + " | " + scale + " ---> " + 1/shrinkFactor);
    			mObject3D.setScale(1.0f / shrinkFactor);
    			mObject3D.setOrigin(new SimpleVector(x, y, 0));
    			
    			
    			// Objects named "zone" whose bounding box meets the sphere (radius 10 times the
    			// sphere scale) get their user object set to true. The flag is never cleared here.
    			Enumeration<Object3D> zones = world.getObjects();
    			while (zones.hasMoreElements()) {
    			    Object3D zone = zones.nextElement();
    			    String zoneName = zone.getName();
    			    if (zoneName.equals("zone") && zone.sphereIntersectsAABB(mObject3D.getOrigin(), mObject3D.getScale() * 10)) {
    			        // Mark which zone is touched
        			    zone.setUserObject(true);
    			    }
    			}
    		}
    }

}
