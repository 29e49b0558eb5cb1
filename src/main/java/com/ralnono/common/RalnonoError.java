/*
 * Immutable error value passed to listeners. It holds a code plus a message that is either fixed
 * text or a string resource, and a resource is resolved lazily through the SDK setup's context, so
 * an error built before init can still read its message later.
 */
package com.ralnono.common;

import android.content.Context;

import com.ralnono.init.InitProvider;

/**
 * Error given to the SDK's listeners: a code (such as "XMLLNO" for no error, or "EMBINIERR") and a
 * message, given as text or as a string resource of the SDK.
 */
public class RalnonoError {

	private final String code;
	private final String message;
	private final int messageResId;

	public RalnonoError(String code, String message) {
		this.code = code;
		this.message = message;
		this.messageResId = 0;
	}

	/**
	 * The message is read from the string resource when asked for, with the context given to
	 * {@link InitProvider}.
	 */
	public RalnonoError(String code, int messageResId) {
		this.code = code;
		this.message = null;
		this.messageResId = messageResId;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		// Resolved on every call and never cached; before init there is no context, and the
		// message is then empty.
		if (message == null) {
			Context context = InitProvider.getInstance().getContext();
			return context != null ? context.getString(messageResId) : "";
		}
		return message;
	}

	@Override
	public String toString() {
		return code + ": " + getMessage();
	}
}
