package com.ralnono.common.rendertouch;

/**
 * The 3D counterpart of a render object.
 */
public interface ISObject3D {
}
