/*
 * Stand-in for the jPCT 3D engine (com.threed.jpct, not served by Maven Central): only the members
 * the SDK calls, keeping plain state. It renders nothing.
 */
package com.threed.jpct;

public class SimpleVector {

	public float x;
	public float y;
	public float z;

	public SimpleVector(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
