/*
 * Drives LocationRenderer through LocationProvider's dispatch methods and checks both pixels drawn
 * on a 200 by 200 bitmap and which jPCT spheres the 3D marker reaches. draw paints the 2D view at
 * scale 1 with offset (20, 30) onto a white bitmap. zone places a radius-5 sphere named "zone" at
 * height 35, and a sphere the marker meets gets Boolean.TRUE as its user object. Each test stops
 * the provider first and uses a map ID of its own, so fixes left by other tests do not move the
 * marker.
 */
package com.ralnono.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;

import com.ralnono.common.IMapData;
import com.ralnono.testing.TestHost;
import com.threed.jpct.Object3D;
import com.threed.jpct.Primitives;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.World;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * The location renderer draws what LocationProvider dispatches, as LocationService hands it on.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationRendererTest {

	/** A map no other test uses, so the marker jumps there instead of gliding from an older fix */
	private static final int MAP = 9091;
	/** Orange of ralnono_location_fov.png */
	private static final int FOV = 0xFFFF9800;

	@Test
	public void drawsPositionAccuracyAndFieldOfViewInTheSetColours() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		LocationProvider provider = LocationProvider.getInstance();
		// unbinds a service that another test may have left, whose stop would clear the fix
		provider.stop();
		LocationRenderer renderer = (LocationRenderer) provider.getRenderer(res);
		renderer.setLocationColor(Color.RED);
		renderer.setLocationLostColor(Color.BLUE);
		renderer.setLocationAccuracyColor(Color.GREEN);
		renderer.setLocationAccuracyStrokeColor(Color.MAGENTA);
		renderer.setCurrentMap(new IMapData() {
			public int getId() { return MAP; }
			public double getMapScale() { return 2; }
			public boolean isOriented() { return true; }
			public float getAzimuth() { return 0; }
		});
		// A fix at map (80, 70) with accuracy 60, the radius that the stroke-colour check further
		// down relies on.
		InsLocation fix = new InsLocation(MAP, 80, 70, 60);
		provider.dispatchLocations(Collections.singletonList(fix));
		// a second fix on the same map gives back the location colour if a lost state was left
		provider.dispatchLocations(Collections.singletonList(fix));
		// Azimuth 90 turns the field-of-view image to point right on the drawn map.
		provider.dispatchAzimuth(90f);

		// map (80, 70) at scale 1 and offset (20, 30) is pixel (100, 100)
		Bitmap bitmap = draw(renderer);
		assertEquals(Color.RED, bitmap.getPixel(100, 100));
		// the field of view points up in its image: azimuth 90 on a map at 0 turns it right
		assertEquals(FOV, bitmap.getPixel(122, 100));
		assertEquals(Color.GREEN, bitmap.getPixel(100, 78));
		// the accuracy circle's border (radius 60) takes the stroke colour
		assertEquals(Color.MAGENTA, bitmap.getPixel(40, 100));
		// 70 px right of the marker lies beyond the radius of 60, so the background stays white.
		assertEquals(Color.WHITE, bitmap.getPixel(170, 100));

		provider.dispatchLocationLost(new InsLocation(fix));
		// After a lost location the same position is drawn in the lost colour.
		assertEquals(Color.BLUE, draw(renderer).getPixel(100, 100));

		// 3D: the sphere (radius 10) goes to map (80, 70) / map scale 2 = (40, 35) and marks the
		// zones it meets
		World world = new World();
		Object3D near = zone(world, 52);
		Object3D far = zone(world, 140);
		// near's centre at x 52 is 12 from the marker at x 40, less than the radii 10 + 5; far at
		// x 140 is 100 away and stays unmarked.
		renderer.draw3D(world, 1, 0);
		assertEquals(Boolean.TRUE, near.getUserObject());
		assertNull(far.getUserObject());
	}

	@Test
	public void draw3DFollowsTheMarkerToItsNewPosition() {
		LocationProvider provider = LocationProvider.getInstance();
		provider.stop();
		LocationRenderer renderer = (LocationRenderer) provider.getRenderer(RuntimeEnvironment.getApplication().getResources());
		IMapData map = new IMapData() {
			public int getId() { return MAP + 1; }
			public double getMapScale() { return 2; }
			public boolean isOriented() { return false; }
			public float getAzimuth() { return 0; }
		};
		renderer.setCurrentMap(map);
		World world = new World();
		Object3D end = zone(world, 140);
		provider.dispatchLocations(Collections.singletonList(new InsLocation(MAP + 1, 80, 70)));
		renderer.draw3D(world, 1, 0);
		// the marker glides to map (280, 70), world (140, 35), and the sphere ends there
		provider.dispatchLocations(Collections.singletonList(new InsLocation(MAP + 1, 280, 70)));
		renderer.draw3D(world, 1, 0);
		// The marker glides rather than jumping, so this redraws up to 100 times with 20 ms
		// sleeps, about 2 s, until the sphere reaches the zone at x 140.
		for (int i = 0; i < 100 && end.getUserObject() == null; i++) {
			TestHost.sleep(20);
			renderer.draw3D(world, 1, 0);
		}
		assertEquals(Boolean.TRUE, end.getUserObject());

		// a location no longer known draws nothing
		GfxLocation gone = new GfxLocation(2);
		gone.setLocation(null);
		// With a null location, draw3D must return without drawing or throwing.
		gone.draw3D(world, map, 1, 0);
	}

	private static Bitmap draw(LocationRenderer renderer) {
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		renderer.draw(new Canvas(bitmap), 1, new Point(20, 30), 0);
		return bitmap;
	}

	private static Object3D zone(World world, float x) {
		Object3D zone = Primitives.getSphere(5);
		zone.setName("zone");
		zone.setOrigin(new SimpleVector(x, 35, 0));
		world.addObject(zone);
		return zone;
	}
}
