/*
 * Thin wrapper that forwards debug messages to Android's log; String.valueOf turns a null message
 * into the text "null" instead of passing null on.
 */
package com.ralnono.common.utils;

/**
 * The SDK's log, written to Android's log.
 */
public final class Log {

	private Log() {
	}

	public static void d(String tag, String message) {
		android.util.Log.d(tag, String.valueOf(message));
	}

	public static void d(String tag, String message, Throwable error) {
		android.util.Log.d(tag, String.valueOf(message), error);
	}
}
