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
import com.ralnono.itinerary.entities.Instruction;
import com.ralnono.itinerary.entities.Itinerary;
import com.ralnono.itinerary.entities.Section;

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
 * J16: the itinerary renderer draws the route a request hands to its overlay, and tells taps.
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
		// a provider of its own: no routing engine, so a tap on the path gives the tapped instruction
		ItineraryProvider provider = new ItineraryProvider();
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
		renderer.setLinkToEnds(true, false);

		// a request puts the overlay into the renderer as it ends, even one that fails (no departure)
		final Thread[] requestThread = new Thread[1];
		final CountDownLatch done = new CountDownLatch(1);
		provider.requestItinerary(new ArrayList<Position>(), new ArrayList<Position>(), new IItineraryRequestListener() {
			public void onItineraryRequestDone(boolean success, ItineraryProvider.BaseRequest request, RalnonoError error) {
				requestThread[0] = Thread.currentThread();
				done.countDown();
			}
			public void onItineraryChanged(ItineraryProvider.BaseRequest request, float distanceToRoute) {
			}
		}, false);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		requestThread[0].join(5000);

		// map 1: s0 (50,50) -> s1 (150,50) -> s2 (150,150), then map 2: s3 (10,10) -> s4 (100,10)
		Itinerary route = new Itinerary(new ArrayList<Instruction>(Arrays.asList(
				instruction(new Section("s0", 1, 50, 50, 100, 70)),
				instruction(new Section("s1", 1, 150, 50, 100, 70), new Section("s2", 1, 150, 150, 10, 7)),
				instruction(new Section("s3", 2, 10, 10, 90, 60), new Section("s4", 2, 100, 10, 0, 0)))),
				207, 300, new Position(1, 20.0, 50.0), new Position(2, 120.0, 10.0));
		ItineraryProvider.BaseRequest request = provider.new BaseRequest(0, null, false);
		request.setRoute(route);
		request.notifyRequestDone(true, null);

		// scale 2, offset (10, 10): s0 (110,110), s1 (310,110), s2 (310,310), departure (50,110)
		Bitmap bitmap = draw(renderer, 1);
		assertEquals(WAYPOINT, bitmap.getPixel(110, 110));
		assertEquals(ROUTE, bitmap.getPixel(210, 110));
		assertEquals(ROUTE, bitmap.getPixel(310, 210));
		assertEquals(SWITCHER, bitmap.getPixel(310, 310));
		assertEquals(LINK, bitmap.getPixel(80, 110));
		// map 2's path (30,30) -> (210,30) only on map 2
		assertEquals(Color.WHITE, bitmap.getPixel(120, 30));

		assertTrue(tap(renderer, 310, 110));
		assertTrue(tap(renderer, 210, 114));
		assertTrue(tap(renderer, 312, 308));
		assertFalse(tap(renderer, 210, 210));
		assertEquals(Arrays.asList("waypoint 1 s1", "instruction 0", "switcher 2 10.0 10.0"), taps);

		renderer.setSelectedInstructionIndex(1);
		assertEquals(SELECTED, draw(renderer, 1).getPixel(310, 210));
		renderer.setAnimated(true);
		bitmap = draw(renderer, 1);
		// the dot runs along the 200 map units of map 1's path once every 3 s
		double d = 200.0 * (SystemClock.uptimeMillis() % 3000) / 3000;
		double x = d <= 100 ? 50 + d : 150;
		double y = d <= 100 ? 50 : d - 50;
		assertEquals(ANIMATION, bitmap.getPixel((int) Math.round(x * 2 + 10), (int) Math.round(y * 2 + 10)));

		assertEquals(ROUTE, draw(renderer, 2).getPixel(120, 30));
	}

	private static Instruction instruction(Section... sections) {
		return new Instruction(sections[0].id, "", 0, 0, 0, 0, null, sections[0].mapID, sections, "", "");
	}

	private static Bitmap draw(ItineraryRenderer renderer, final int mapId) {
		renderer.setCurrentMap(new IMapData() {
			public int getId() { return mapId; }
			public double getMapScale() { return 1; }
			public boolean isOriented() { return false; }
			public float getAzimuth() { return 0; }
		});
		Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		renderer.draw(new Canvas(bitmap), 2, new Point(10, 10), 0);
		return bitmap;
	}

	private static boolean tap(ItineraryRenderer renderer, int x, int y) {
		Touch touch = new Touch(new Point(x, y), false);
		return renderer.onTouchDown(touch) && renderer.onTouchUp(touch);
	}
}
