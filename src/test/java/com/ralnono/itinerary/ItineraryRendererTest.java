/*
 * Drives ItineraryRenderer end to end: a route is requested from the itinerary module on the graph
 * TestHost writes. Once the request thread has finished, the renderer draws into white bitmaps,
 * and pixels are checked against the route, switcher, link, selection and animation colours. Taps
 * go through onTouchDown then onTouchUp and are recorded as strings, so their order and arguments
 * are compared in one list. Every draw also sets the current map, which decides both what is drawn
 * and what a later tap can hit.
 */
package com.ralnono.itinerary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;

import com.ralnono.common.IMapData;
import com.ralnono.common.RalnonoError;
import com.ralnono.common.rendertouch.Touch;
import com.ralnono.common.utils.geom.Position;
import com.ralnono.itinerary.entities.Itinerary;
import com.ralnono.itinerary.entities.Section;
import com.ralnono.location.ELocationModule;
import com.ralnono.location.LocationProvider;
import com.ralnono.testing.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The itinerary renderer draws the route a request hands to its overlay, and tells taps.
 */
@RunWith(RobolectricTestRunner.class)
public class ItineraryRendererTest {

	/** Colours of res/values/itinerary.xml */
	private static final int ROUTE = 0xFF1E88E5;
	private static final int SELECTED = 0xFFE53935;
	private static final int WAYPOINT = 0xFF43A047;
	private static final int SWITCHER = 0xFF8E24AA;
	private static final int LINK = 0xFF757575;
	private static final int ANIMATION = 0xFFFFB300;

	@Test
	public void drawsTheRouteOnItsMapAndTellsTaps() throws Exception {
		TestHost.setUp();
		TestHost.writeGraph();
		ItineraryProvider provider = (ItineraryProvider) LocationProvider.getInstance().getModule(ELocationModule.ITINERARY);
		// the native graph is shared: have this module's engine load ours
		provider.clear();
		ItineraryRenderer renderer = provider.getRenderer(RuntimeEnvironment.getApplication().getResources());
		final List<String> taps = new ArrayList<String>();
		renderer.setListener(new IItineraryRendererListener() {
			public void onWaypointClicked(Itinerary route, int index, Section section) {
				taps.add("waypoint " + index + " " + section.id);
			}
			public void onInstructionClicked(Itinerary route, int index) {
				taps.add("instruction " + index);
			}
			public void onMapSwitcherClicked(Position point) {
				taps.add("switcher " + point.getMapID() + " " + point.getX() + " " + point.getY());
			}
		});
		// With this setting a link is drawn from the departure at (100, 130) to the route's first
		// vertex a, checked below at (100, 120). The second flag is off.
		renderer.setLinkToEnds(true, false);

		// the request hands its route to the overlay as it ends, after telling its listener
		final Thread[] requestThread = new Thread[1];
		final CountDownLatch done = new CountDownLatch(1);
		provider.requestItinerary(new Position(1, 0.0, 30.0), new Position(2, 200.0, 100.0), new IItineraryRequestListener() {
			public void onItineraryRequestDone(boolean success, ItineraryProvider.BaseRequest request, RalnonoError error) {
				requestThread[0] = Thread.currentThread();
				done.countDown();
			}
			public void onItineraryChanged(ItineraryProvider.BaseRequest request, float distanceToRoute) {
			}
		}, false);
		// The listener runs before the route reaches the overlay, so the test also joins the
		// thread that called it. Drawing earlier could find no route.
		assertTrue(done.await(5, TimeUnit.SECONDS));
		requestThread[0].join(5000);

		// offset (100, 100): map 1 a (100,100) -> b (200,100) -> c (300,100), departure (100,130);
		// then map 2 d (300,100) -> e (300,200)
		Bitmap bitmap = draw(renderer, 1);
		// Pixels are map coordinates plus the (100, 100) offset at scale 1. Departure (0, 30)
		// becomes (100, 130), and map 2's destination (200, 100) becomes (300, 200).
		assertEquals(WAYPOINT, bitmap.getPixel(100, 100));
		assertEquals(ROUTE, bitmap.getPixel(150, 100));
		assertEquals(ROUTE, bitmap.getPixel(250, 100));
		// c is where the route changes to map 2, so the switcher colour covers it.
		assertEquals(SWITCHER, bitmap.getPixel(300, 100));
		assertEquals(LINK, bitmap.getPixel(100, 120));
		// map 2's path only on map 2
		assertEquals(Color.WHITE, bitmap.getPixel(300, 150));

		// Taps use the map of the last draw. a hits waypoint 0, a point 4 px off a–b still counts
		// as instruction 0, and a tap 2 px off c reaches the switcher. (150, 200) hits nothing, so
		// onTouchDown returns false.
		assertTrue(tap(renderer, 100, 100));
		assertTrue(tap(renderer, 150, 104));
		assertTrue(tap(renderer, 302, 98));
		assertFalse(tap(renderer, 150, 200));
		// map 2: the path runs up to the route's last vertex
		assertEquals(ROUTE, draw(renderer, 2).getPixel(300, 190));
		assertTrue(tap(renderer, 300, 150));
		// The switcher reports the point on map 2 where the route continues, (200, 0) in map
		// coordinates. Instruction 1 is only tappable after map 2 was drawn.
		assertEquals(Arrays.asList("waypoint 0 e1", "instruction 0", "switcher 2 200.0 0.0", "instruction 1"), taps);

		renderer.setSelectedInstructionIndex(1);
		assertEquals(SELECTED, draw(renderer, 2).getPixel(300, 150));
		renderer.setAnimated(true);
		bitmap = draw(renderer, 2);
		// the dot runs along the 100 map units of map 2's path once every 3 s
		double d = 100.0 * (SystemClock.uptimeMillis() % 3000) / 3000;
		assertEquals(ANIMATION, bitmap.getPixel(300, (int) Math.round(100 + d)));
	}

	@After
	public void tearDown() {
		TestHost.tearDown();
	}

	/**
	 * Sets the current map at scale 1, unoriented, then draws into a white 400 × 400 bitmap with
	 * the (100, 100) offset, so any pixel still white was left untouched.
	 */
	private static Bitmap draw(ItineraryRenderer renderer, final int mapId) {
		renderer.setCurrentMap(new IMapData() {
			public int getId() { return mapId; }
			public double getMapScale() { return 1; }
			public boolean isOriented() { return false; }
			public float getAzimuth() { return 0; }
		});
		Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		renderer.draw(new Canvas(bitmap), 1, new Point(100, 100), 0);
		return bitmap;
	}

	private static boolean tap(ItineraryRenderer renderer, int x, int y) {
		Touch touch = new Touch(new Point(x, y), false);
		// With &&, onTouchUp is sent only when onTouchDown took the touch.
		return renderer.onTouchDown(touch) && renderer.onTouchUp(touch);
	}
}
