/*
 * Keeps a list of itinerary overlays and passes renderer-wide settings (listener, end links,
 * animation, resources) to each one, both when a setting changes and when an overlay is added, so
 * overlays added later match earlier ones. A one-permit semaphore guards the list: the setters,
 * add, remove and clear wait for it, while draw only tries for it and skips the frame if it is
 * busy. Drawing gives each overlay the current map's id first and draws nothing until a map is
 * set. Touch events go to the overlays in insertion order and stop at the first one that consumes;
 * zone-based calls only log.
 */
package com.ralnono.itinerary;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;

import com.ralnono.common.IMapData;
import com.ralnono.common.rendertouch.ERenderMode;
import com.ralnono.common.rendertouch.ETouchObjectResult;
import com.ralnono.common.rendertouch.IRTO;
import com.ralnono.common.rendertouch.IRTOListener;
import com.ralnono.common.rendertouch.IRenderer;
import com.ralnono.common.rendertouch.Touch;
import com.ralnono.common.utils.Log;
import com.threed.jpct.World;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class ItineraryRenderer implements IRenderer {

	private int priority = 0;
	private IMapData currentMap = null;
	private boolean displayEnabled = true;
	private boolean touchEnabled = true;
	/**
	 * With a single permit this acts as a lock over rtoList; acquireUninterruptibly makes the
	 * setters wait through thread interrupts instead of giving up.
	 */
	private Semaphore renderSemaphore = new Semaphore(1);
	private Resources resources = null;
	/**
	 * Insertion order is the order used for both drawing and touch dispatch.
	 */
	private List<ItineraryOverlay> rtoList = new LinkedList<ItineraryOverlay>();

	private IItineraryRendererListener listener= null;
	private boolean linkToStart = false;
	private boolean linkToEnd = false;
	private boolean animated = false;

	public ItineraryRenderer(Resources resources) {
		this.resources = resources;
	}

	public void setListener(IItineraryRendererListener listener){
		// Stored before the loop so that addRTO hands the same listener to overlays added later.
		this.listener = listener;
		try {
			renderSemaphore.acquireUninterruptibly();
			for(ItineraryOverlay overlay : rtoList){
				overlay.setListener(listener);
			}
		} finally{
			renderSemaphore.release();
		}
	}

	public void setLinkToEnds(final boolean linkToStart, final boolean linkToEnd){
		// Kept on the renderer as well as pushed to the overlays, so addRTO can apply the current
		// pair to new ones.
		this.linkToStart = linkToStart;
		this.linkToEnd = linkToEnd;
		try {
			renderSemaphore.acquireUninterruptibly();
			for(ItineraryOverlay overlay : rtoList){
				overlay.setLinkToEnds(this.linkToStart, this.linkToEnd);
			}
		} finally{
			renderSemaphore.release();
		}
	}

	public void setAnimated(final boolean animated){
		this.animated = animated;
		try {
			renderSemaphore.acquireUninterruptibly();
			for(ItineraryOverlay overlay : rtoList){
				overlay.setAnimated(this.animated);
			}
		} finally{
			renderSemaphore.release();
		}
	}

	public void setSelectedInstructionIndex(final int index){
		// Only the first overlay receives the index; on an empty list get(0) throws
		// IndexOutOfBoundsException.
		rtoList.get(0).setSelectedInstructionIndex(index);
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
	public void setDisplayOrientation(int displayOrientation) {
	}

	@Override
	public void setCurrentMap(IMapData map) {
		currentMap = map;
	}

	@Override
	public Class<? extends IRTO> getRTOClass() {
		return ItineraryOverlay.class;
	}

	@Override
	public void clear() {
		try{
			renderSemaphore.acquireUninterruptibly();
			rtoList.clear();
		} finally{
			renderSemaphore.release();
		}
	}

	@Override
	public void clearZone(int zone) {
		// this should never be called since the use of this renderer is only for itinerary
		// and not the general RTO
		Log.d("ItineraryRenderer", "CLEAR ZONE : THIS SHOULD NEVER BE CALLED");
	}

	@Override
	public boolean addRTO(IRTO rto) {
		boolean bAdded = false;
		// Exact class comparison, so a subclass of ItineraryOverlay is not added and false is
		// returned.
		if(rto.getClass() == ItineraryOverlay.class) {
			try {
				renderSemaphore.acquireUninterruptibly();
				ItineraryOverlay overlay = (ItineraryOverlay) rto;
				// Copies the renderer's current settings onto the overlay before it joins the
				// list, so it draws and reacts like the existing ones.
				overlay.setResources(this.resources);
				overlay.setListener(this.listener);
				overlay.setLinkToEnds(this.linkToStart, this.linkToEnd);
				overlay.setAnimated(this.animated);
				bAdded = rtoList.add(overlay);
			} finally{
				renderSemaphore.release();
			}
		}
		return bAdded;
	}

	@Override
	public void removeRTO(IRTO rto) {
		if(rto.getClass() == ItineraryOverlay.class) {
			try{
				renderSemaphore.acquireUninterruptibly();
				// freeResources runs whether or not the overlay was in the list.
				rtoList.remove(rto);
				rto.freeResources();
			} finally{
				renderSemaphore.release();
			}
		}
	}

	@Override
	public boolean addRTOInZone(int zone, IRTO rto) {
		// this should never be called since the use of this renderer is only for itinerary
		// and not the general RTO
		Log.d("ItineraryRenderer", "ADD OBJECT IN ZONE THIS SHOULD NEVER BE CALLED");
		return false;
	}

	@Override
	public void removeRTOFromZone(int zone, IRTO rto) {
		// this should never be called since the use of this renderer is only for itinerary
		// and not the general RTO
		Log.d("ItineraryRenderer", "DEL OBJECT FROM ZONE THIS SHOULD NEVER BE CALLED");
	}

	@Override
	public void setDisplayEnabled(boolean enabled) {
		displayEnabled = enabled;
	}

	@Override
	public boolean isDisplayEnabled() {
		return displayEnabled;
	}

	private ERenderMode renderMode;

	@Override
	public void setRenderMode(final ERenderMode rm) {
		renderMode = rm;
	}

	@Override
	public ERenderMode getRenderMode() {
		return renderMode;
	}

	@Override
	public void draw(Canvas canvas, double scale, Point offset, float rotation) {
		if (displayEnabled) {
			boolean bAcquired = false;
			try {
				// skip this frame if the overlays are being modified
				bAcquired = renderSemaphore.tryAcquire();
				if (bAcquired && currentMap != null) {
					int mapId = currentMap.getId();
					for(ItineraryOverlay overlay : rtoList) {
						// Set every frame so the overlays follow any map passed to setCurrentMap
						// since the last draw.
						overlay.setMapId(mapId);
						overlay.draw(canvas, scale, offset, rotation);
					}
				}
			} finally {
				// Released only when acquired, because releasing a permit that was never taken
				// would raise the count to two and let two holders in at once.
				if (bAcquired) {
					renderSemaphore.release();
				}
			}
		}
	}

	@Override
	public void draw3D(World world, double scale, float rotation) {
	}

	@Override
	public void setRTOListener(IRTOListener listener) {}

	@Override
	public void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}

	@Override
	public boolean isTouchEnabled() {
		return touchEnabled;
	}

	@Override
	public boolean onTouchDown(Touch touch) {
		boolean consume = false;
		// Without a listener every touch is reported as not consumed. With overlays A then B, if A
		// returns RESULT_NOTIFY_CONSUME the loop stops, B never sees the touch and true is
		// returned; any other result moves on to B.
		if (touchEnabled && listener !=null) {
			for(ItineraryOverlay overlay : rtoList) {
				ETouchObjectResult result = overlay.onTouchDown(touch);
				if ((result== ETouchObjectResult.RESULT_CONSUME )
						|| (result == ETouchObjectResult.RESULT_NOTIFY_CONSUME)) {
					consume = true;
					break;
				}
			}
		}
		return consume;
	}

	@Override
	public boolean onTouchPointerDown(Touch touch) {
		// Secondary-pointer events are never consumed here.
		return false;
	}

	@Override
	public boolean onTouchMove(Touch touch) {
		boolean consume = false;
		// Same first-consumer-wins dispatch as onTouchDown, applied to moves.
		if (touchEnabled && listener !=null) {
			for(ItineraryOverlay overlay : rtoList) {
				ETouchObjectResult result = overlay.onTouchMove(touch);
				if ((result== ETouchObjectResult.RESULT_CONSUME )
						|| (result == ETouchObjectResult.RESULT_NOTIFY_CONSUME)) {
					consume = true;
					break;
				}
			}
		}
		return consume;
	}

	@Override
	public boolean onTouchPointerUp(Touch touch) {
		return false;
	}

	@Override
	public boolean onTouchUp(Touch touch) {
		boolean consume = false;
		// Same first-consumer-wins dispatch, applied to the end of a touch.
		if (touchEnabled && listener !=null) {
			for(ItineraryOverlay overlay : rtoList) {
				ETouchObjectResult result = overlay.onTouchUp(touch);
				if ((result== ETouchObjectResult.RESULT_CONSUME )
						|| (result == ETouchObjectResult.RESULT_NOTIFY_CONSUME)) {
					consume = true;
					break;
				}
			}
		}
		return consume;
	}

	@Override
	public boolean onTouch3D(Object data3D) {
		return false;
	}

}
