/*
 * Draws the persons that have a location on the current map and passes touch events to them,
 * keeping its own map of graphic persons keyed by user ID. updatePersons builds a fresh map
 * outside the lock, reusing existing GfxPerson objects for known IDs, then swaps it in while
 * holding mRTOSema. draw, clear and the three touch handlers read or clear that map under the same
 * semaphore. The zone and object add/remove methods only log and leave the map unchanged.
 */
package com.ralnono.meetme;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;

import com.ralnono.common.rendertouch.GenericRenderer;
import com.ralnono.common.rendertouch.IRTO;
import com.ralnono.common.rendertouch.Touch;
import com.ralnono.common.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Graphic handler for MeetMe feature.
 */
public class MeetMeRenderer extends GenericRenderer {

	/**
	 * Holds only persons whose hasLocation() was true at the last updatePersons call.
	 */
	private HashMap<String, GfxPerson> gfxPersons = new HashMap<String, GfxPerson>(0);
	private Resources res = null;

	/**
	 * @param resources Application resources.
	 */
	public MeetMeRenderer(Resources resources) {
		super(GfxPerson.class);
		this.res = resources;
		// The inherited object list stays null; every drawable object lives in gfxPersons instead.
		this.mRTOs = null; // No need
	}

	public void draw(Canvas canvas, double scale, Point translation, float angle) {
		if(!this.mIsDisplayed) {
			return;
		}

		boolean canDraw = false;

		try {
			// tryAcquire rather than blocking: if an update or touch handler holds the semaphore,
			// this frame is skipped instead of waiting.
			canDraw = this.mRTOSema.tryAcquire();

			if(canDraw) {
				// Draw icons first
				for(GfxPerson person : this.gfxPersons.values()) {
					// Check map ID
					if(person.getMapID() == this.mCurrentMapID) {
						// Resources are handed over at first draw, so GfxPerson objects built in
						// updatePersons need none.
						if(!person.isInit()) {
							person.setResources(this.res);
						}
						person.drawIcon(canvas, translation, scale, angle);
					}
				}
				// Draw names in front
				for(GfxPerson person : this.gfxPersons.values()) {
					// Check map ID
					if(person.getMapID() == this.mCurrentMapID) {
						person.drawName(canvas, translation, scale, angle);
					}
				}
			}
		} finally {
			// Release only when the permit was obtained; releasing after a failed tryAcquire would
			// add an extra permit.
			if(canDraw) {
				this.mRTOSema.release();
			}
		}
	}

	public void clear() {
		try {
			this.mRTOSema.acquireUninterruptibly();
			this.gfxPersons.clear();
		} finally {
			this.mRTOSema.release();
		}
	}

	public void clearZone(int areaId) {
		// Should never be called
		Log.d("MeetMeRenderer", "CLEAR ZONE, THIS SHOULD NEVER BE CALLED");
	}

	/**
	 * Update persons to display.
	 * @param persons New persons to display.
	 */
	public void updatePersons(ArrayList<Person> persons) {
		// The new map is built before locking, so the semaphore is held only for the reference
		// swap; a person missing from the list, or without a location, loses its GfxPerson.
		HashMap<String, GfxPerson> newGfxPersons = new HashMap<String, GfxPerson>(persons.size());
		// Add everything to a map
		for(Person person : persons) {
			if(person.hasLocation()) {
				// Reusing the existing object keeps its state from earlier frames, including the
				// resources set during draw.
				GfxPerson gfx = this.gfxPersons.get(person.getUserID());
				if(gfx != null) {
					gfx.update(person);
				} else {
					gfx = new GfxPerson(person);
				}
				newGfxPersons.put(person.getUserID(), gfx);
			}
		}

		try {
			this.mRTOSema.acquireUninterruptibly();
			this.gfxPersons = newGfxPersons;
		} finally {
			this.mRTOSema.release();
		}
	}

	public boolean addRTO(IRTO object) {
		// Should never be called
		Log.d("MeetMeRenderer", "ADD OBJECT, THIS SHOULD NEVER BE CALLED");
		return false;
	}

	public void removeRTO(IRTO object) {
		// Should never be called
		Log.d("MeetMeRenderer", "DEL OBJECT, THIS SHOULD NEVER BE CALLED");
	}

	public boolean addRTOInZone(int areaId, IRTO object) {
		// Should never be called
		Log.d("MeetMeRenderer", "ADD OBJECT IN ZONE, THIS SHOULD NEVER BE CALLED");
		return false;
	}

	public void removeRTOFromZone(int areaId, IRTO object) {
		// Should never be called
		Log.d("MeetMeRenderer", "DEL OBJECT FROM ZONE, THIS SHOULD NEVER BE CALLED");
	}

	public boolean onTouchDown(Touch t) {
		if(this.mIsTouchable) {
			try {
				this.mRTOSema.acquireUninterruptibly();
				// Process higher depth object first
				boolean consumed = false;
				Object[] rtos = this.gfxPersons.values().toArray();
				// Walks the HashMap's value order backwards and stops at the first handler that
				// consumes the touch; the finally block still releases the semaphore on that early
				// return.
				for(int i = rtos.length - 1 ; i >= 0 ; i--) {
					consumed = dispatchTouchDown((IRTO)rtos[i], t, null);
					if(consumed) {
						return consumed;
					}
				}
			} finally {
				this.mRTOSema.release();
			}
		}
		return false;
	}

	public boolean onTouchMove(Touch t) {
		if(this.mIsTouchable) {
			try {
				this.mRTOSema.acquireUninterruptibly();
				// Process higher depth object first
				boolean consumed = false;
				Object[] rtos = this.gfxPersons.values().toArray();
				for(int i = rtos.length - 1 ; i >= 0 ; i--) {
					consumed = dispatchTouchMove((IRTO)rtos[i], t, null);
					if(consumed) {
						return consumed;
					}
				}
			} finally {
				this.mRTOSema.release();
			}
		}
		return false;
	}

	public boolean onTouchUp(Touch t) {
		if(this.mIsTouchable) {
			try {
				this.mRTOSema.acquireUninterruptibly();
				// Process higher depth object first
				boolean consumed = false;
				Object[] rtos = this.gfxPersons.values().toArray();
				for(int i = rtos.length - 1 ; i >= 0 ; i--) {
					consumed = dispatchTouchUp((IRTO)rtos[i], t, null);
					if(consumed) {
						return consumed;
					}
				}
			} finally {
				this.mRTOSema.release();
			}
		}
		return false;
	}

}
