/*
 * Stand-in for the jPCT 3D engine (com.threed.jpct, not served by Maven Central): only the members
 * the SDK calls, keeping plain state. It renders nothing.
 */
package com.threed.jpct;

public class Texture {

	private final int width;
	private final int height;
	private final RGBColor color;

	/** A texture of one colour */
	public Texture(int width, int height, RGBColor color) {
		this.width = width;
		this.height = height;
		this.color = color;
	}
}
