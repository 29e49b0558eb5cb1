package com.ralnono.common.rendertouch;

/**
 * What a render object did with a touch.
 */
public enum ETouchObjectResult {
	/** The touch is not for this object: it goes on to the others */
	RESULT_NOTHING,
	/** The object took the touch */
	RESULT_CONSUME,
	/** The object took the touch and the renderer's listener is told */
	RESULT_NOTIFY_CONSUME
}
