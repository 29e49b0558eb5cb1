/*
 * Draws one person on a 2D map canvas as a tinted location icon, an optional pulsing circle and a
 * name label with a portrait, and handles taps on that icon. setResources must run first: it
 * decodes the bitmaps, builds the paints and computes the label size from the person's current
 * name, then marks the object initialized, and freeResources clears that state again. draw places
 * the icon and label at the person's map coordinate times scale plus mapOffset. drawIcon stores
 * the icon rectangle in iconBounds, and the touch handlers hit-test against it. A down, then an up
 * inside the icon toggles the pulse, and the name label is drawn only while the pulse is on.
 */
package com.ralnono.meetme;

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
import android.graphics.drawable.NinePatchDrawable;
import android.os.SystemClock;
import android.text.DynamicLayout;
import android.text.TextPaint;

import com.ralnono.common.CommonConstants;
import com.ralnono.common.IMapData;
import com.ralnono.common.rendertouch.ERenderMode;
import com.ralnono.common.rendertouch.ETouchObjectResult;
import com.ralnono.common.rendertouch.IRTO;
import com.ralnono.common.rendertouch.ISObject3D;
import com.ralnono.common.rendertouch.Touch;
import com.ralnono.common.utils.geom.Position;
import com.ralnono.location.R;
import com.threed.jpct.World;

public class GfxPerson implements IRTO
{

	
	/** the render object identifier */
	private int rtoID;
	/** the number of created GfxPerson objects */
	private static int  instanceCount = 0;
	/** the render object initialization status */
	private boolean initialized = false;
	/** the person object related to the graphical representation */
	private Person person = null;
	
	/** the animation going on for  the  highlighted person marker */
	private boolean	animating			= true;
	
	// name
	
	/** the text paint used to draw the name of the person */
	private TextPaint namePaint = null; 
	/** the name background */
	private NinePatchDrawable nameBackground = null;
	/** the name background position and size */
	private Rect nameBackgroundBounds = null;
	/** the name background width */
	private int nameBackgroundWidth;
	/** the name background height */
	private int nameBackgroundHeight;
	/** the horizontal offset between the map position and the name background */
	private int nameBackgroundHOffset;
	/** the name content position and size, inside the name background */
	private Rect nameContentRect = null;
	/** the picture size (picture is a square) */
	private int pictureSize;
	/** the name text size */
	private int nameTextSize;
	/** the vertical offset between the bottom of the name content and the name text baseline */
	private int nameTextYOffset;
	/** the space between the picture and the name text */
	private int nameTextSpace;
	/**
	 * Screen rectangle of the location icon, rewritten on each drawIcon call and used for
	 * hit-testing taps, so touches are matched against the last drawn position.
	 */
	private Rect iconBounds = null;
	private Bitmap locationIcon = null;
	private int iconWidth;
	private int iconHeight;
	private Paint iconPaint = null;
	/** the person portrait default value */
	private static Bitmap defaultPortrait = null;
	
	/** the person marker alpha value */
	private final static int MARKER_ALPHA		= 140;
	/** the stroke width (for the circle drawn around the person marker) */
	private final static float STROKE_WIDTH	= 3;
	/** the marker animation period (in ms) */
	private final static int PULSE_PERIOD_MS	= 1200;
	/** the person location animation paints */
	private Paint fillPaint = null;
	/**
	 * Outline paint for the pulse circle; unlike fillPaint its alpha is not changed per frame.
	 */
	private Paint strokePaint = null;
	/**
	 * Maximum pulse radius in pixels, reached just before each period restarts.
	 */
	private int animRadius;
	
	
	/**
	 * pressed is set by a touch down inside the icon and cleared by multi-touch, by moving beyond
	 * the clickable zone, or by the touch up.
	 */
	private boolean pressed = false;
	private boolean touchTracking = false;
	private Point touchStartPoint = new Point();
	
	public GfxPerson(Person p)
	{
		// Pre-increment makes the first identifier 1; the static counter gives each instance
		// created in the process a distinct value.
		rtoID = ++instanceCount;
		this.person = p;
	}
	
	/**
	 * Updates the shared Person in place; the label width and text offset computed in setResources
	 * stay as they are until it runs again.
	 */
	public void update(Person p)
	{
		person.update(p);
	}
	
	/**
	 * Get the initialization status of the GfX element
	 * @return the initialization status
	 */
	public boolean isInit() 
	{
		return initialized;
	}
	
	/**
	 * Get the RTO identifier
	 * @return the RTO identifier
	 */
	public int getRtoID() 
	{
		return rtoID;
	}
	
	/**
	 * Returns -1 when the person has no location.
	 */
	public int getMapID() 
	{
		if(person.getLocation()!=null)
			return person.getLocation().getMapID();
		else
			return -1;
	}

	/**
	 * Initialize resources for Android
	 * @param res the resources context
	 */
	@Override
	public void setResources(Resources res)
	{
		int color = person.getColor();
		String personName = person.getName();
		
		// The default portrait is static, decoded once and shared by every instance, and
		// freeResources does not clear it.
		if(defaultPortrait == null)
			defaultPortrait = BitmapFactory.decodeResource(res, R.drawable.ralnono_meetme_person_default_portrait);
		
		locationIcon = BitmapFactory.decodeResource(res, R.drawable.ralnono_meetme_position);
		iconWidth = res.getDimensionPixelSize(R.dimen.ralnono_meetme_person_loc_width);
		iconHeight = res.getDimensionPixelSize(R.dimen.ralnono_meetme_person_loc_height);
		
		iconBounds = new Rect();
		
		iconPaint = new Paint();
		// Forces full opacity so the MULTIPLY filter tints the icon bitmap with the person's color
		// without making it translucent.
		int marker_color = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
	    iconPaint.setColorFilter(new PorterDuffColorFilter(marker_color, PorterDuff.Mode.MULTIPLY));
		
		animRadius = res.getDimensionPixelSize(R.dimen.ralnono_meetme_person_loc_anim_radius);
		
		fillPaint = new Paint();
		fillPaint.setColor(color);
		fillPaint.setAlpha(MARKER_ALPHA);
		fillPaint.setStyle(Paint.Style.FILL);
		
		strokePaint = new Paint();
		strokePaint.setColor(color);
		strokePaint.setAlpha(MARKER_ALPHA);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(STROKE_WIDTH);
		strokePaint.setAntiAlias(true);
		
		
		pictureSize = res.getDimensionPixelSize(R.dimen.ralnono_meetme_person_picture);
		nameTextSize = res.getDimensionPixelSize(R.dimen.ralnono_meetme_person_name_text);
		nameTextSpace = res.getDimensionPixelSize(R.dimen.ralnono_meetme_person_name_text_space);
		nameBackgroundHOffset = res.getDimensionPixelSize(R.dimen.ralnono_meetme_person_name_background_h_offset);
		final float nameShadowRadius = res.getDimension(R.dimen.ralnono_meetme_person_name_text_shadow_radius);
		
		// text paint
		namePaint = new TextPaint();
		namePaint.setColor(color);
		namePaint.setAntiAlias(true);
		namePaint.setAlpha(255);
		namePaint.setTextSize(nameTextSize);
		
		// text shadow
		namePaint.setShadowLayer(nameShadowRadius, 0, 0, Color.WHITE);
		
		// name background bounds (width is computed with name text width)
		int nameTextWidth = (int) DynamicLayout.getDesiredWidth(personName, namePaint);
		
		// name content bounds
		nameBackground = (NinePatchDrawable) res.getDrawable(R.drawable.ralnono_meetme_person_name_background);
		// Filled with the nine-patch padding, which becomes the margin between the label edge and
		// its content area.
		Rect backPadding = new Rect(); 
		nameBackground.getPadding(backPadding);
		
		// The content is as tall as the larger of the square picture and the text size, because
		// the picture's side equals the content height.
		int contentHeight = pictureSize > nameTextSize ? pictureSize : nameTextSize;
		
		int bgBackgroundHeight = backPadding.top + contentHeight + backPadding.bottom;
		int bgMinHeight = nameBackground.getMinimumHeight();
		
		// Grows the content so the background reaches its minimum height, e.g. padding 8+8,
		// content 40 gives 56; with minimum 60 the content becomes 44.
		if(bgBackgroundHeight < bgMinHeight)
			contentHeight += bgMinHeight - bgBackgroundHeight;
		
		// Width is the square picture (side contentHeight), the gap, then the text, e.g. 44 + 6 +
		// 100 = 150, so 170 with 10+10 padding.
		int bgContentWidth = contentHeight + nameTextSpace + nameTextWidth;
		int bgBackgroundWidth = backPadding.left + bgContentWidth + backPadding.right;
		int bgMinWidth = nameBackground.getMinimumWidth();
		
		if(bgBackgroundWidth < bgMinWidth)
			bgContentWidth += bgMinWidth - bgBackgroundWidth;
		
		// Content rectangle relative to the background's top-left corner; drawName adds the
		// background position to it.
		nameContentRect = new Rect(backPadding.left,
									backPadding.top,
									backPadding.left + bgContentWidth,
									backPadding.top + contentHeight);
		
		// name background bounds
		nameBackgroundBounds = new Rect();
		nameBackgroundWidth = backPadding.left + nameContentRect.width() + backPadding.right;
		nameBackgroundHeight = backPadding.top + nameContentRect.height() + backPadding.bottom;
		
		Rect nameTextRect = new Rect();
		namePaint.getTextBounds(personName, 0, personName.length(), nameTextRect);
		// Centers the measured text height in the content, e.g. (44 - 22) / 2 = 11 pixels above
		// the content bottom for the baseline.
		nameTextYOffset = (nameContentRect.height() - nameTextRect.height()) / 2;
		
		// Set last so the draw methods, which check this flag, never see partly built paints or
		// rectangles.
		initialized = true;
	}
	
	/**
	 * Clear initialized variables 
	 */
	@Override
	public void freeResources()
	{
		// Both draw methods skip drawing once this is false, and the touch handlers check
		// iconBounds for null.
		initialized = false;
		
		nameBackground = null;
		namePaint = null;
		nameContentRect = null;
		nameBackgroundBounds = null;
		
		iconBounds = null;
		locationIcon = null;
		iconPaint = null;
		fillPaint = null;
		strokePaint = null;
		
	}
	
	/**
	 * Cloning is not supported for this render object.
	 * @return always null
	 */
	@Override
	public GfxPerson cloneRTO()
	{
		return null;

	}

	public void draw(Canvas canvas, double scale, Point mapOffset, float rotation) 
	{		
		// Nothing is drawn for a person without a location; the icon goes first so the label is
		// painted over it.
		if(person.hasLocation())
		{
			drawIcon(canvas, mapOffset, scale, rotation);
			drawName(canvas, mapOffset, scale, rotation);
		}
	}

	public void drawIcon(Canvas canvas, Point mapOffset, double scale, float rotation)
	{
		// location
		final Position loc = person.getLocation();
		
		if(loc != null && this.initialized)
		{
			// Map coordinates are scaled and then shifted by the map offset to get canvas pixels,
			// with the fraction dropped by the int cast.
			Point locPoint = new Point((int)(loc.getCoord().x * scale + mapOffset.x), (int)(loc.getCoord().y * scale + mapOffset.y));
			
			//animation
			if(animating)
			{
				// Position within the current pulse period from 0 to just under 1, e.g. 1500 ms
				// elapsed gives 300 / 1200 = 0.25.
				float fraction = (SystemClock.elapsedRealtime() % PULSE_PERIOD_MS) / (float) PULSE_PERIOD_MS;
				
				// The fill fades as the circle grows, e.g. at 0.25 alpha is 140 * 0.75 = 105 and
				// the radius is a quarter of animRadius.
				fillPaint.setAlpha((int) (MARKER_ALPHA * (1 - fraction)) );
				canvas.drawCircle(locPoint.x, locPoint.y, animRadius * fraction, fillPaint);
				canvas.drawCircle(locPoint.x, locPoint.y, animRadius * fraction, strokePaint);
			}
			
			// Centers the icon on the location point.
			iconBounds.left = locPoint.x - iconWidth / 2;
			iconBounds.top = locPoint.y - iconHeight / 2;
			iconBounds.right = iconBounds.left + iconWidth;
			iconBounds.bottom = iconBounds.top + iconHeight;
			
			canvas.drawBitmap(locationIcon, null, iconBounds, iconPaint);
		}
	}
	
	public void drawName(Canvas canvas, Point mapOffset, double scale, float rotation)
	{
		final Position loc = person.getLocation();
		final Bitmap portrait = person.getPortrait();
		
		// The label depends on animating as well as the location, so the tap that stops the pulse
		// also hides the name.
		if(animating && this.initialized && loc != null)
		{
			Point drawPoint = new Point((int)(loc.getCoord().x * scale + mapOffset.x), (int)(loc.getCoord().y * scale + mapOffset.y));
			
			// Counter-rotates around the anchor by the map rotation; save and restore are paired
			// under the same condition so the canvas state stays balanced.
			if(rotation != 0) 
			{
				canvas.save();
				canvas.rotate(-rotation, drawPoint.x, drawPoint.y);
			}
			
			// The label sits just above the location point, with its left edge
			// nameBackgroundHOffset pixels to the left of it.
			nameBackgroundBounds.left = drawPoint.x - nameBackgroundHOffset;
			nameBackgroundBounds.top = drawPoint.y - nameBackgroundHeight;
			nameBackgroundBounds.right = nameBackgroundBounds.left + nameBackgroundWidth;
			nameBackgroundBounds.bottom = nameBackgroundBounds.top + nameBackgroundHeight;
			nameBackground.setBounds(nameBackgroundBounds);
			nameBackground.draw(canvas);
			
			Rect content = new Rect();
			content.left = nameBackgroundBounds.left + nameContentRect.left;
			content.top = nameBackgroundBounds.top + nameContentRect.top;
			content.right = nameBackgroundBounds.left + nameContentRect.left + nameContentRect.width();
			content.bottom = nameBackgroundBounds.top + nameContentRect.top + nameContentRect.height();
			
			// The text starts after the square picture, whose side is the content height, plus the
			// gap; its baseline is nameTextYOffset above the content bottom.
			canvas.drawText(person.getName(), content.left + nameContentRect.height() + nameTextSpace, content.bottom - nameTextYOffset, namePaint);
			
			Rect picture = new Rect(content.left, content.top, content.left + content.height(), content.bottom);
			
			// Uses the person's portrait when set, otherwise the shared default, and draws nothing
			// if neither is available.
			if(portrait != null)
				canvas.drawBitmap(portrait, null, picture, null);
			else if(defaultPortrait != null)
				canvas.drawBitmap(defaultPortrait, null, picture, null);			
			
			if(rotation != 0) 
			{
				canvas.restore();
			}
		}
	}
	
	public ETouchObjectResult onTouchDown(Touch touch)
	{
		ETouchObjectResult result = ETouchObjectResult.RESULT_NOTHING;
		
		if(person.hasLocation())
		{
			// The empty rectangle before the first draw and the null after freeResources both mean
			// no hit.
			if(iconBounds != null && iconBounds.contains(touch.getPosition().x, touch.getPosition().y))
			{
				pressed = true;
				touchStartPoint.set(touch.getPosition().x, touch.getPosition().y);
				return ETouchObjectResult.RESULT_CONSUME;
			}
		}	
		
		return result;
	}

	public ETouchObjectResult onTouchPointerDown(Touch touch) 
	{
		return ETouchObjectResult.RESULT_NOTHING;
	}
	 
	/**
	 * Cancels a press on multi-touch or when the finger moves more than CLICKABLE_ZONE_SIZE on
	 * either axis from the down point.
	 */
	public ETouchObjectResult onTouchMove(Touch touch) 
	{
		ETouchObjectResult result = ETouchObjectResult.RESULT_NOTHING;

		if (pressed || touchTracking)
		{
			// Cancel the press in case of multi touch
			if(touch.isMultiTouch())
			{
				pressed = false;
				touchTracking = false;
			}
			else
			{
				Point touchPoint = touch.getPosition(); 

				final int offsetX = Math.abs(touchPoint.x - touchStartPoint.x);
				final int offsetY = Math.abs(touchPoint.y - touchStartPoint.y);
				if((offsetX > CommonConstants.CLICKABLE_ZONE_SIZE) || (offsetY > CommonConstants.CLICKABLE_ZONE_SIZE))
				{
					pressed = false;
					touchTracking = false;
				}
				
				// A single-finger move is consumed while a press is being tracked, including the
				// move that cancels it.
				result = ETouchObjectResult.RESULT_CONSUME;
			}
		}
		
		return result;
	}

	public ETouchObjectResult onTouchPointerUp(Touch touch) 
	{
		return ETouchObjectResult.RESULT_NOTHING;
	}

	public ETouchObjectResult onTouchUp(Touch touch) 
	{
		ETouchObjectResult result = ETouchObjectResult.RESULT_NOTHING;
		
		if(pressed)
		{
			// A toggle needs both the down and the up inside the icon, with no cancelling move in
			// between.
			if(iconBounds != null && iconBounds.contains(touch.getPosition().x, touch.getPosition().y))
			{
				animating = !animating;
				result = ETouchObjectResult.RESULT_CONSUME;
			}
		}
		
		// Cleared on every up, so a press never carries over to the next gesture.
		pressed = false;
		touchTracking = false;
		
		return result;
	}

	@Override
	public void setZoneOffset(PointF offset) 
	{	
	}

	@Override
	public PointF getZoneOffset() 
	{
		return null;
	}

	@Override
	public void setRenderMode(ERenderMode mode) 
	{		
	}

	@Override
	public ERenderMode getRenderMode() 
	{
		return null;
	}

	@Override
	public ISObject3D get3DObject() 
	{
		return null;
	}

	@Override
	public void draw3D(World world, IMapData data, double scale, float rotation) 
	{
	}
}
