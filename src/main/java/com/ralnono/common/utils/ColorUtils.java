/*
 * Converts an Android ARGB colour to the 3D engine's RGB colour.
 */
package com.ralnono.common.utils;

import android.graphics.Color;

import com.threed.jpct.RGBColor;

/**
 * Colour conversions between Android and the 3D engine.
 */
public final class ColorUtils {

	private ColorUtils() {
	}

	/**
	 * @param color an Android colour (ARGB)
	 * @return the same colour for the 3D engine; alpha is dropped
	 */
	public static RGBColor toRGBColor(int color) {
		// For example, 0x80FF8000 becomes (255, 128, 0) and its alpha is lost.
		return new RGBColor(Color.red(color), Color.green(color), Color.blue(color));
	}
}
