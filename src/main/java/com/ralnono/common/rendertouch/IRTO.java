/*
 * Contract each render object fulfils: a copy of itself, loading and freeing its resources, a zone
 * offset, its render mode and 3D form, and a result for each touch phase that its renderer turns
 * into taken or not.
 */
package com.ralnono.common.rendertouch;

import android.content.res.Resources;
import android.graphics.PointF;

import com.ralnono.common.IMapData;
import com.threed.jpct.World;

/**
 * A render object: something drawn and touched through a renderer.
 */
public interface IRTO {

	IRTO cloneRTO();

	/** Loads what drawing needs (bitmaps, sizes, colours) */
	void setResources(Resources resources);

	/** Frees what {@link #setResources} loaded */
	void freeResources();

	void setZoneOffset(PointF offset);

	PointF getZoneOffset();

	void setRenderMode(ERenderMode mode);

	ERenderMode getRenderMode();

	ISObject3D get3DObject();

	void draw3D(World world, IMapData map, double scale, float rotation);

	ETouchObjectResult onTouchDown(Touch touch);

	ETouchObjectResult onTouchMove(Touch touch);

	ETouchObjectResult onTouchUp(Touch touch);
}
