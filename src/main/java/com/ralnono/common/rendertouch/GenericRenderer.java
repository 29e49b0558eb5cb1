/*
 * Shared base that keeps a renderer's settings: priority, map id, display, touch, render mode and
 * listener. It turns a render object's touch result into a yes or no answer plus an optional
 * listener call. Subclasses implement drawing, the object lists and the touch loop, calling the
 * dispatch methods for each object; a true return tells them that object took the touch. The 2D
 * and 3D hooks it does not need return false or do nothing, so those touches pass on.
 */
package com.ralnono.common.rendertouch;

import com.ralnono.common.IMapData;
import com.threed.jpct.World;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Base of a renderer: the state every renderer keeps, and the dispatch of touches to its render
 * objects. Subclasses draw and hold their objects.
 */
public abstract class GenericRenderer implements IRenderer {

	/** The render objects; a subclass may keep its own instead */
	protected List<IRTO> mRTOs = new LinkedList<IRTO>();
	/** Guards the render objects */
	protected Semaphore mRTOSema = new Semaphore(1);
	/** Id of the map shown, -1 before one is set */
	protected int mCurrentMapID = -1;
	protected boolean mIsDisplayed = true;
	protected boolean mIsTouchable = true;

	/**
	 * The kind of render object this renderer holds; it is fixed at construction and reported by
	 * getRTOClass.
	 */
	private final Class<? extends IRTO> rtoClass;
	private int priority = 0;
	private ERenderMode renderMode = ERenderMode.MODE_2D;
	private IRTOListener rtoListener = null;

	protected GenericRenderer(Class<? extends IRTO> rtoClass) {
		this.rtoClass = rtoClass;
	}

	/**
	 * Hands a touch down to a render object.
	 * @param listener told when the object asks for it; the renderer's listener when null
	 * @return true if the object took the touch
	 */
	protected boolean dispatchTouchDown(IRTO rto, Touch touch, IRTOListener listener) {
		return handle(rto, rto.onTouchDown(touch), touch, listener);
	}

	protected boolean dispatchTouchMove(IRTO rto, Touch touch, IRTOListener listener) {
		return handle(rto, rto.onTouchMove(touch), touch, listener);
	}

	protected boolean dispatchTouchUp(IRTO rto, Touch touch, IRTOListener listener) {
		return handle(rto, rto.onTouchUp(touch), touch, listener);
	}

	private boolean handle(IRTO rto, ETouchObjectResult result, Touch touch, IRTOListener listener) {
		// A listener passed to the dispatch call overrides the renderer's own, and with neither, a
		// notify result is still reported as taken.
		IRTOListener l = listener != null ? listener : rtoListener;
		if (result == ETouchObjectResult.RESULT_NOTIFY_CONSUME && l != null) {
			l.onRTOTouched(rto, touch);
		}
		// CONSUME and NOTIFY_CONSUME both count as taken, and only NOTHING lets the touch go on to
		// other objects.
		return result != ETouchObjectResult.RESULT_NOTHING;
	}

	@Override
	public void setPriority(int priority) {
		this.priority = priority;
	}

	@Override
	public int getPriority() {
		return priority;
	}

	@Override
	public void setDisplayOrientation(int orientation) {
	}

	@Override
	public void setCurrentMap(IMapData map) {
		// A null map resets the id to -1, the same value as before any map was set.
		mCurrentMapID = map != null ? map.getId() : -1;
	}

	@Override
	public Class<? extends IRTO> getRTOClass() {
		return rtoClass;
	}

	@Override
	public void setDisplayEnabled(boolean enabled) {
		mIsDisplayed = enabled;
	}

	@Override
	public boolean isDisplayEnabled() {
		return mIsDisplayed;
	}

	@Override
	public void setRenderMode(ERenderMode mode) {
		renderMode = mode;
	}

	@Override
	public ERenderMode getRenderMode() {
		return renderMode;
	}

	@Override
	public void draw3D(World world, double scale, float rotation) {
	}

	@Override
	public void setRTOListener(IRTOListener listener) {
		rtoListener = listener;
	}

	@Override
	public void setTouchEnabled(boolean enabled) {
		mIsTouchable = enabled;
	}

	@Override
	public boolean isTouchEnabled() {
		return mIsTouchable;
	}

	@Override
	public boolean onTouchPointerDown(Touch touch) {
		return false;
	}

	@Override
	public boolean onTouchPointerUp(Touch touch) {
		return false;
	}

	@Override
	public boolean onTouch3D(Object data3D) {
		return false;
	}
}
