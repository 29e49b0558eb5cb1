/*
 * Stand-in for the jPCT 3D engine (com.threed.jpct, not served by Maven Central): only the members
 * the SDK calls, keeping plain state. It renders nothing.
 */
package com.threed.jpct;

public class RGBColor {

	private final int red;
	private final int green;
	private final int blue;

	public RGBColor(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}
}
