/*
 * Stand-in for the jPCT 3D engine (com.threed.jpct, not served by Maven Central): only the members
 * the SDK calls, keeping plain state. It renders nothing.
 */
package com.threed.jpct;

import java.util.Enumeration;
import java.util.Vector;

public class World {

	private final Vector<Object3D> objects = new Vector<Object3D>();

	public void addObject(Object3D object) {
		objects.add(object);
	}

	public Enumeration<Object3D> getObjects() {
		return objects.elements();
	}
}
