/*
 * Draws a MeetMe renderer's persons into a fresh 200 by 200 white bitmap and checks single pixels.
 * Only persons on the current map (id 1) are drawn. A touch down and up on a marker hides its
 * label, and a second tap shows it again. clear and updatePersons still take effect while the
 * calling thread's interrupt flag is set. Because draw builds a new bitmap each time, every check
 * sees only the renderer's current state.
 */
package com.ralnono.meetme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;

import com.ralnono.common.IMapData;
import com.ralnono.common.rendertouch.Touch;
import com.ralnono.common.utils.geom.Position;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The MeetMe renderer draws the persons of the current map, and a tap on a marker
 * toggles its name label.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetMeRendererTest {

	/** The light grey (238) marker tinted red by MULTIPLY */
	private static final int MARKER = 0xFFEE0000;
	/** Fill of ralnono_meetme_person_name_background.9.png */
	private static final int LABEL = 0xFFFFE082;
	/** ralnono_meetme_person_default_portrait.png */
	private static final int PORTRAIT = 0xFF2196F3;

	@Test
	public void drawsThePersonsOfTheMapAndATapTogglesTheLabel() {
		// a provider of its own, so no LBS reply of another test replaces these persons
		MeetMeRenderer renderer = new MeetMeProvider().getRenderer(RuntimeEnvironment.getApplication().getResources());
		// Alice's Position has map 1 and Bob's has map 2, so only Alice matches this map's id and
		// is drawn.
		renderer.setCurrentMap(new IMapData() {
			public int getId() { return 1; }
			// Scale 1 and no orientation, together with the 1, (0, 0) and 0 passed to draw, let
			// the pixel checks treat map coordinates as pixel coordinates.
			public double getMapScale() { return 1; }
			public boolean isOriented() { return false; }
			public float getAzimuth() { return 0; }
		});
		renderer.updatePersons(new ArrayList<Person>(Arrays.asList(
				new Person(new Position(1, 100.0, 100.0), "u1", "e1", "Alice", Color.RED),
				new Person(new Position(2, 60.0, 160.0), "u2", "e2", "Bob", Color.BLUE))));

		// marker 20x20 centred on (100, 100); label (32 high, its left 12 px left of the point)
		// above it, with the portrait in its 4 px padding
		Bitmap bitmap = draw(renderer);
		// (100, 105) is in the lower half of the 20x20 marker (rows 90 to 110), clear of the
		// label, so it shows the marker whether the label is open or not.
		assertEquals(MARKER, bitmap.getPixel(100, 105));
		// The label starts at x 88, 12 px left of 100, so x 90 lies inside it but still in its 4
		// px padding, left of the portrait.
		assertEquals(LABEL, bitmap.getPixel(90, 84));
		// The portrait starts 4 px into the label, at x 92, so (104, 84) falls on it.
		assertEquals(PORTRAIT, bitmap.getPixel(104, 84));
		// Bob is on map 2
		assertEquals(Color.WHITE, bitmap.getPixel(60, 160));

		// The touch point is the marker pixel checked above; both the down and the up must report
		// it as handled.
		Touch touch = new Touch(new Point(100, 105), false);
		assertTrue(renderer.onTouchDown(touch));
		assertTrue(renderer.onTouchUp(touch));
		bitmap = draw(renderer);
		assertEquals(MARKER, bitmap.getPixel(100, 105));
		// With the label closed the white background shows at (90, 84), while the marker is still
		// drawn.
		assertEquals(Color.WHITE, bitmap.getPixel(90, 84));

		assertTrue(renderer.onTouchDown(touch));
		assertTrue(renderer.onTouchUp(touch));
		assertEquals(LABEL, draw(renderer).getPixel(90, 84));

		// a caller interrupted while it waits for the renderer still clears or updates it
		Thread.currentThread().interrupt();
		// clear runs with the interrupt flag set; Thread.interrupted then resets the flag so it
		// does not reach draw or later tests.
		renderer.clear();
		Thread.interrupted();
		assertEquals(Color.WHITE, draw(renderer).getPixel(100, 105));
		Thread.currentThread().interrupt();
		// The same holds for updatePersons: Alice's marker must come back even though the flag was
		// set during the call.
		renderer.updatePersons(new ArrayList<Person>(Arrays.asList(
				new Person(new Position(1, 100.0, 100.0), "u1", "e1", "Alice", Color.RED))));
		Thread.interrupted();
		assertEquals(MARKER, draw(renderer).getPixel(100, 105));
	}

	private static Bitmap draw(MeetMeRenderer renderer) {
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		renderer.draw(new Canvas(bitmap), 1, new Point(0, 0), 0);
		return bitmap;
	}
}
