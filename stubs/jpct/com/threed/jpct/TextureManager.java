/*
 * Stand-in for the jPCT 3D engine (com.threed.jpct, not served by Maven Central): only the members
 * the SDK calls, keeping plain state. It renders nothing.
 */
package com.threed.jpct;

import java.util.HashMap;
import java.util.Map;

public class TextureManager {

	private static TextureManager instance = null;

	private final Map<String, Texture> textures = new HashMap<String, Texture>();

	public static synchronized TextureManager getInstance() {
		if (instance == null) {
			instance = new TextureManager();
		}
		return instance;
	}

	public synchronized boolean containsTexture(String name) {
		return textures.containsKey(name);
	}

	public synchronized void addTexture(String name, Texture texture) {
		if (textures.containsKey(name)) {
			throw new RuntimeException("A texture named " + name + " is already there");
		}
		textures.put(name, texture);
	}

	public synchronized void removeTexture(String name) {
		textures.remove(name);
	}
}
