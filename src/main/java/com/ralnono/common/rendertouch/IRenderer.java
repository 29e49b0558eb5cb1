/*
 * Contract of a map layer: its priority and the map it shows, render objects added and removed
 * directly or within numbered zones, switches for display and touch, 2D and 3D drawing, and the
 * touch events of each phase. Each touch method answers whether it took the touch.
 */
package com.ralnono.common.rendertouch;

import android.graphics.Canvas;
import android.graphics.Point;

import com.ralnono.common.IMapData;
import com.threed.jpct.World;

/**
 * A layer of the caller's map view: it holds render objects, draws those of the current map and
 * takes touches.
 */
public interface IRenderer {

	void setPriority(int priority);

	int getPriority();

	void setDisplayOrientation(int orientation);

	void setCurrentMap(IMapData map);

	/**
	 * The class of render object this layer accepts, as given to GenericRenderer's constructor.
	 */
	Class<? extends IRTO> getRTOClass();

	void clear();

	void clearZone(int zone);

	boolean addRTO(IRTO rto);

	void removeRTO(IRTO rto);

	boolean addRTOInZone(int zone, IRTO rto);

	void removeRTOFromZone(int zone, IRTO rto);

	void setDisplayEnabled(boolean enabled);

	boolean isDisplayEnabled();

	void setRenderMode(ERenderMode mode);

	ERenderMode getRenderMode();

	/**
	 * @param canvas the map view's canvas
	 * @param scale pixels per map unit
	 * @param offset screen position of the map's origin
	 * @param rotation the map's rotation in degrees
	 */
	void draw(Canvas canvas, double scale, Point offset, float rotation);

	void draw3D(World world, double scale, float rotation);

	void setRTOListener(IRTOListener listener);

	void setTouchEnabled(boolean enabled);

	boolean isTouchEnabled();

	/** @return true if the touch was taken */
	boolean onTouchDown(Touch touch);

	boolean onTouchPointerDown(Touch touch);

	boolean onTouchMove(Touch touch);

	boolean onTouchPointerUp(Touch touch);

	boolean onTouchUp(Touch touch);

	/**
	 * Takes a 3D pick result as an untyped object; GenericRenderer ignores it and returns false.
	 */
	boolean onTouch3D(Object data3D);
}
