/*
 * Stand-in for the jPCT 3D engine (com.threed.jpct, not served by Maven Central): only the members
 * the SDK calls, keeping plain state. It renders nothing.
 */
package com.threed.jpct;

public class Object3D {

	private String name = "";
	private String texture = null;
	private float scale = 1;
	private SimpleVector origin = new SimpleVector(0, 0, 0);
	private Object userObject = null;
	/** Half size of the object's box at scale 1 */
	private final float halfSize;

	public Object3D(float halfSize) {
		this.halfSize = halfSize;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTexture(String texture) {
		this.texture = texture;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public SimpleVector getOrigin() {
		return origin;
	}

	public void setOrigin(SimpleVector origin) {
		this.origin = origin;
	}

	public Object getUserObject() {
		return userObject;
	}

	public void setUserObject(Object userObject) {
		this.userObject = userObject;
	}

	/**
	 * @return true if the sphere meets this object's axis-aligned bounding box
	 */
	public boolean sphereIntersectsAABB(SimpleVector center, float radius) {
		float h = halfSize * scale;
		float dx = Math.max(Math.abs(center.x - origin.x) - h, 0);
		float dy = Math.max(Math.abs(center.y - origin.y) - h, 0);
		float dz = Math.max(Math.abs(center.z - origin.z) - h, 0);
		return dx * dx + dy * dy + dz * dz <= radius * radius;
	}
}
