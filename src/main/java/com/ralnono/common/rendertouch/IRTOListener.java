package com.ralnono.common.rendertouch;

/**
 * Given by the caller's map view: told when a touch taken by a render object asks for it.
 */
public interface IRTOListener {

	/**
	 * @param rto the render object that took the touch
	 * @param touch the touch
	 */
	void onRTOTouched(IRTO rto, Touch touch);
}
