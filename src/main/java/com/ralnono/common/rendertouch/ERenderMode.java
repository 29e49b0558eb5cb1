/*
 * Chooses whether a renderer or render object draws in 2D or in 3D.
 */
package com.ralnono.common.rendertouch;

/**
 * How a renderer draws: on the 2D map canvas or into the 3D world.
 */
public enum ERenderMode {
	MODE_2D,
	MODE_3D
}
