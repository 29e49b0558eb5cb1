/*
 * Immutable record of one touch event holding a screen point in pixels and a multi-finger flag;
 * the point is kept as given, so changing it afterwards changes the touch.
 */
package com.ralnono.common.rendertouch;

import android.graphics.Point;

/**
 * A touch on the map view, as the caller's map view builds it: screen position in pixels, and
 * whether more than one finger is down.
 */
public class Touch {

	private final Point position;
	private final boolean multiTouch;

	public Touch(Point position, boolean multiTouch) {
		this.position = position;
		this.multiTouch = multiTouch;
	}

	public Point getPosition() {
		return position;
	}

	public boolean isMultiTouch() {
		return multiTouch;
	}
}
