/*
 * Stand-in for the jPCT 3D engine (com.threed.jpct, not served by Maven Central): only the members
 * the SDK calls, keeping plain state. It renders nothing.
 */
package com.threed.jpct;

public class Primitives {

	/** A sphere of the given radius, at the origin */
	public static Object3D getSphere(float radius) {
		return new Object3D(radius);
	}
}
