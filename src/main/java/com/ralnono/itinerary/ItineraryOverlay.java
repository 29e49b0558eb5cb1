/*
 * Each draw takes one snapshot of the volatile route and rebuilds the list of remaining section
 * starts from the route's current instruction and section. It draws only the parts on mapId and
 * stores the frame's scale and offset, which the touch methods use to map screen points back. A
 * touch is a small state machine. Touch down remembers what it hit and on which route, and a move
 * cancels it on a second finger or on a drift past the tap zone. Touch up notifies this overlay's
 * own listener only when the same route is still shown. The provider is consulted only when a path
 * segment is tapped.
 */
package com.ralnono.itinerary;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.SystemClock;

import com.ralnono.common.CommonConstants;
import com.ralnono.common.IMapData;
import com.ralnono.common.rendertouch.ERenderMode;
import com.ralnono.common.rendertouch.ETouchObjectResult;
import com.ralnono.common.rendertouch.IRTO;
import com.ralnono.common.rendertouch.ISObject3D;
import com.ralnono.common.rendertouch.Touch;
import com.ralnono.common.utils.geom.Position;
import com.ralnono.itinerary.entities.Instruction;
import com.ralnono.itinerary.entities.Itinerary;
import com.ralnono.itinerary.entities.Section;
import com.ralnono.location.R;
import com.threed.jpct.World;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the route of the last itinerary request on the 2D map: the sections that lie on the current
 * map as a path, the waypoints (instruction starts), the map switchers (where the route changes
 * map), the links to departure and destination when asked, the selected instruction, and a dot
 * running along the path when animated. A tap on one of them is told to the renderer's listener.
 */
public class ItineraryOverlay implements IRTO {

	/** Time in ms the animation dot takes to run along the path of the current map */
	private static final int ANIM_PERIOD_MS = 3000;

	/** What a touch can hit */
	private static final int HIT_SWITCHER = 1;
	/**
	 * findHit checks the kinds in this order, so a switcher beats a waypoint, which beats the
	 * path.
	 */
	private static final int HIT_WAYPOINT = 2;
	private static final int HIT_INSTRUCTION = 3;

	private int rtoId = -1;
	private ItineraryProvider provider = null;
	/** Set from the request threads, read when drawing */
	private volatile Itinerary route = null;
	private IItineraryRendererListener listener = null;
	/**
	 * Both default to off, and each link is drawn only when its end and the nearest stop are on
	 * the current map.
	 */
	private boolean linkToStart = false;
	private boolean linkToEnd = false;
	private boolean animated = false;
	/**
	 * An index into the route's instructions; -1 matches no stop, so no segment gets the selected
	 * paint.
	 */
	private int selectedInstructionIndex = -1;
	/**
	 * The map whose part of the route is drawn and touched; stops on other maps only appear as
	 * switcher targets.
	 */
	private int mapId = -1;

	private Paint routePaint = null;
	private Paint selectedPaint = null;
	private Paint linkPaint = null;
	private Paint waypointPaint = null;
	private Paint switcherPaint = null;
	private Paint animPaint = null;
	private float waypointRadius;
	private float switcherRadius;
	private float animRadius;

	/** Scale and offset of the last frame, with which a touch is turned into map coordinates */
	private double lastScale = 1;
	/**
	 * Before the first draw, a scale of 1 and an offset of (0, 0) make screen and map coordinates
	 * equal.
	 */
	private Point lastOffset = new Point();

	/** What the touch down hit ({kind, stop index, other stop index}), null if nothing */
	private int[] pressed = null;
	/** The route the touch down was on */
	private Itinerary pressedRoute = null;
	/**
	 * Where the pressed touch went down; a tap must end within CLICKABLE_ZONE_SIZE pixels of it on
	 * each axis.
	 */
	private Point touchStartPoint = new Point();

	/**
	 * A section start still to walk, with the index of its instruction.
	 */
	private static class Stop {
		/**
		 * The index in the route's instructions of the instruction this section belongs to, used
		 * for selection and for the listener calls.
		 */
		final int instruction;
		final Section section;
		/** Whether the section starts its instruction (a waypoint) */
		final boolean start;

		Stop(int instruction, Section section, boolean start) {
			this.instruction = instruction;
			this.section = section;
			this.start = start;
		}
	}

	public ItineraryOverlay(int rtoId, ItineraryProvider provider) {
		this.rtoId = rtoId;
		this.provider = provider;
	}

	public int getRtoID() {
		return rtoId;
	}

	/**
	 * Show a new route (null shows none); the selected instruction is cleared.
	 */
	public void setRoute(Itinerary route) {
		// The selection is cleared before the volatile route is published, so a draw that sees the
		// new route does not use the old selection.
		this.selectedInstructionIndex = -1;
		this.route = route;
	}

	/**
	 * Show the refreshed route: drawing starts at its current instruction and section.
	 */
	public void updateRoute(Itinerary route) {
		// Unlike setRoute, this keeps the selection, so a refreshed route keeps its highlighted
		// instruction.
		this.route = route;
	}

	public void setListener(IItineraryRendererListener listener) {
		this.listener = listener;
	}

	public void setLinkToEnds(boolean linkToStart, boolean linkToEnd) {
		this.linkToStart = linkToStart;
		this.linkToEnd = linkToEnd;
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	public void setSelectedInstructionIndex(int index) {
		this.selectedInstructionIndex = index;
	}

	public void setMapId(int mapId) {
		this.mapId = mapId;
	}

	/**
	 * The section starts from the route's current instruction and section to the end.
	 */
	private static List<Stop> getStops(Itinerary route) {
		List<Stop> stops = new ArrayList<Stop>();
		ArrayList<Instruction> instructions = route.getInstructions();
		int current = route.getCurentInstructionIndex();
		for (int i = current; i < instructions.size(); i++) {
			ArrayList<Section> steps = instructions.get(i).steps;
			// With current instruction 1 and section 2, an instruction 1 of 4 sections gives stops
			// for sections 2 and 3, neither of them a waypoint. Then come all sections of later
			// instructions, with only each first one a waypoint; an instruction without sections
			// adds nothing.
			for (int j = (i == current ? route.getCurrentSectionIndex() : 0); j < steps.size(); j++) {
				stops.add(new Stop(i, steps.get(j), j == 0));
			}
		}
		return stops;
	}

	private float screenX(double x) {
		// Maps to screen without rotation: with scale 2 and offset x 100, x = 10 gives 120.
		return (float)(x * lastScale + lastOffset.x);
	}

	private float screenY(double y) {
		return (float)(y * lastScale + lastOffset.y);
	}

	private Paint newPaint(int color, Paint.Style style, float width) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStyle(style);
		paint.setStrokeWidth(width);
		// Round caps let the separate lines of the path meet without gaps at the stops.
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setAntiAlias(true);
		return paint;
	}

	@Override
	public void setResources(Resources res) {
		// Strokes take their widths from resources, while the fill paints use width 0 because only
		// circles are drawn with them.
		routePaint = newPaint(res.getColor(R.color.ralnono_itinerary_route_color), Paint.Style.STROKE,
				res.getDimension(R.dimen.ralnono_itinerary_route_width));
		selectedPaint = newPaint(res.getColor(R.color.ralnono_itinerary_selected_color), Paint.Style.STROKE,
				res.getDimension(R.dimen.ralnono_itinerary_selected_width));
		linkPaint = newPaint(res.getColor(R.color.ralnono_itinerary_link_color), Paint.Style.STROKE,
				res.getDimension(R.dimen.ralnono_itinerary_link_width));
		waypointPaint = newPaint(res.getColor(R.color.ralnono_itinerary_waypoint_color), Paint.Style.FILL, 0);
		switcherPaint = newPaint(res.getColor(R.color.ralnono_itinerary_mapswitcher_color), Paint.Style.FILL, 0);
		animPaint = newPaint(res.getColor(R.color.ralnono_itinerary_animation_color), Paint.Style.FILL, 0);
		waypointRadius = res.getDimension(R.dimen.ralnono_itinerary_waypoint_radius);
		switcherRadius = res.getDimension(R.dimen.ralnono_itinerary_mapswitcher_radius);
		animRadius = res.getDimension(R.dimen.ralnono_itinerary_animation_radius);
	}

	@Override
	public void freeResources() {
		// draw does nothing until setResources runs again
		routePaint = null;
	}

	public void draw(Canvas canvas, double scale, Point offset, float rotation) {
		Itinerary r = route;
		// Scale and offset are stored before the emptiness checks, so touches use the latest frame
		// even when nothing is drawn.
		lastScale = scale;
		lastOffset.set(offset.x, offset.y);
		if (r == null || routePaint == null) {
			return;
		}
		List<Stop> stops = getStops(r);
		// The list is empty when the current instruction is past the last one or when the
		// remaining instructions have no sections.
		if (stops.isEmpty()) {
			return;
		}

		// Links to the ends, under the path
		Section first = stops.get(0).section;
		Section last = stops.get(stops.size() - 1).section;
		Position departure = r.getDeparture();
		Position destination = r.getDestination();
		// Each link needs both its end and the nearest stop on the current map, so a route ending
		// on another map gets no link.
		if (linkToStart && departure != null && departure.getMapID() == mapId && first.mapID == mapId) {
			canvas.drawLine(screenX(departure.getX()), screenY(departure.getY()), screenX(first.x), screenY(first.y), linkPaint);
		}
		if (linkToEnd && destination != null && destination.getMapID() == mapId && last.mapID == mapId) {
			canvas.drawLine(screenX(last.x), screenY(last.y), screenX(destination.getX()), screenY(destination.getY()), linkPaint);
		}

		// Path of the current map, the selected instruction in its own paint
		double pathLength = 0;
		// Only pairs of consecutive stops that are both on the current map form a segment;
		// pathLength sums exactly these, so the animation runs over what is drawn.
		for (int k = 0; k + 1 < stops.size(); k++) {
			Section a = stops.get(k).section;
			Section b = stops.get(k + 1).section;
			if (a.mapID == mapId && b.mapID == mapId) {
				// A segment takes the paint of the instruction of its first stop.
				Paint paint = stops.get(k).instruction == selectedInstructionIndex ? selectedPaint : routePaint;
				canvas.drawLine(screenX(a.x), screenY(a.y), screenX(b.x), screenY(b.y), paint);
				pathLength += Math.hypot(b.x - a.x, b.y - a.y);
			}
		}

		// Waypoints, then map switchers over them
		for (Stop stop : stops) {
			if (stop.start && stop.section.mapID == mapId) {
				canvas.drawCircle(screenX(stop.section.x), screenY(stop.section.y), waypointRadius, waypointPaint);
			}
		}
		// Switchers are drawn after the waypoints, so a switcher circle covers a waypoint at the
		// same stop.
		for (int k = 0; k < stops.size(); k++) {
			if (getSwitcherTarget(stops, k) >= 0) {
				canvas.drawCircle(screenX(stops.get(k).section.x), screenY(stops.get(k).section.y), switcherRadius, switcherPaint);
			}
		}

		// Animation: a dot running along the path of the current map
		if (animated && pathLength > 0) {
			// The dot's distance along the path comes from the clock: a pathLength of 30 at 1500
			// ms into the period gives 15. With segments of 10 and 20, the walk below leaves 5 on
			// the second segment, so t = 0.25. The dot only moves when the map view draws again.
			double distance = pathLength * (SystemClock.uptimeMillis() % ANIM_PERIOD_MS) / ANIM_PERIOD_MS;
			for (int k = 0; k + 1 < stops.size(); k++) {
				Section a = stops.get(k).section;
				Section b = stops.get(k + 1).section;
				if (a.mapID == mapId && b.mapID == mapId) {
					double length = Math.hypot(b.x - a.x, b.y - a.y);
					if (distance <= length) {
						// A zero-length segment puts the dot on its start instead of dividing by
						// zero.
						double t = length > 0 ? distance / length : 0;
						canvas.drawCircle(screenX(a.x + t * (b.x - a.x)), screenY(a.y + t * (b.y - a.y)), animRadius, animPaint);
						break;
					}
					distance -= length;
				}
			}
		}
	}

	/**
	 * @return the index of the stop on the other map if stop k, on the current map, is a map
	 * switcher, else -1
	 */
	private int getSwitcherTarget(List<Stop> stops, int k) {
		if (stops.get(k).section.mapID != mapId) {
			return -1;
		}
		// The next stop is checked before the previous one. With stops on maps 1, 1, 2 and current
		// map 1, stop 1 points to stop 2; with current map 2, stop 2 points back to stop 1.
		if (k + 1 < stops.size() && stops.get(k + 1).section.mapID != mapId) {
			return k + 1;
		}
		if (k > 0 && stops.get(k - 1).section.mapID != mapId) {
			return k - 1;
		}
		return -1;
	}

	/**
	 * What lies under a screen point: map switchers first, then waypoints, then the path.
	 * @return {kind, stop index, other stop index}, or null if nothing
	 */
	private int[] findHit(Itinerary r, Point p) {
		if (r == null || routePaint == null) {
			return null;
		}
		List<Stop> stops = getStops(r);
		// Integer division gives 10 pixels of slack around each target.
		float margin = CommonConstants.CLICKABLE_ZONE_SIZE / 2;
		for (int k = 0; k < stops.size(); k++) {
			int target = getSwitcherTarget(stops, k);
			Section s = stops.get(k).section;
			// Uses the scale and offset of the last draw, so a hit matches what was on screen at
			// that time.
			if (target >= 0 && Math.hypot(p.x - screenX(s.x), p.y - screenY(s.y)) <= switcherRadius + margin) {
				return new int[] {HIT_SWITCHER, k, target};
			}
		}
		for (int k = 0; k < stops.size(); k++) {
			Section s = stops.get(k).section;
			if (stops.get(k).start && s.mapID == mapId
					&& Math.hypot(p.x - screenX(s.x), p.y - screenY(s.y)) <= waypointRadius + margin) {
				return new int[] {HIT_WAYPOINT, k, -1};
			}
		}
		for (int k = 0; k + 1 < stops.size(); k++) {
			Section a = stops.get(k).section;
			Section b = stops.get(k + 1).section;
			if (a.mapID == mapId && b.mapID == mapId
					&& distanceToSegment(p, screenX(a.x), screenY(a.y), screenX(b.x), screenY(b.y)) <= routePaint.getStrokeWidth() / 2 + margin) {
				return new int[] {HIT_INSTRUCTION, k, -1};
			}
		}
		return null;
	}

	private static double distanceToSegment(Point p, float ax, float ay, float bx, float by) {
		double dx = bx - ax;
		double dy = by - ay;
		double lengthSquare = dx * dx + dy * dy;
		// Projects the point onto the segment and clamps the result to its ends. With a = (0,0), b
		// = (10,0) and p = (15,3), t = 1.5 is clamped to 1, giving a distance of about 5.83. A
		// zero-length segment measures the distance to a.
		double t = lengthSquare > 0 ? ((p.x - ax) * dx + (p.y - ay) * dy) / lengthSquare : 0;
		t = Math.max(0, Math.min(1, t));
		return Math.hypot(p.x - (ax + t * dx), p.y - (ay + t * dy));
	}

	/**
	 * Tell the listener about the tapped object.
	 */
	private void notifyHit(Itinerary r, int[] hit, Point p) {
		if (listener == null) {
			return;
		}
		List<Stop> stops = getStops(r);
		Stop stop = stops.get(hit[1]);
		switch (hit[0]) {
		case HIT_SWITCHER:
			// hit[2] is the neighbouring stop on the other map, so the listener is sent to where
			// the route continues or came from.
			Section target = stops.get(hit[2]).section;
			listener.onMapSwitcherClicked(new Position(target.mapID, target.x, target.y));
			break;
		case HIT_WAYPOINT:
			listener.onWaypointClicked(r, stop.instruction, stop.section);
			break;
		default:
			// The routing engine gives the instruction at the tapped map point (x = its index); the
			// tapped segment's own instruction is used when the engine has none.
			PointF index = provider.getInstructionIndex(mapId, (p.x - lastOffset.x) / lastScale, (p.y - lastOffset.y) / lastScale);
			listener.onInstructionClicked(r, index != null && index.x >= 0 ? (int) index.x : stop.instruction);
			break;
		}
	}

	@Override
	public ETouchObjectResult onTouchDown(Touch touch) {
		// A snapshot of the volatile route; findHit and the later notification both work on it.
		pressedRoute = route;
		pressed = findHit(pressedRoute, touch.getPosition());
		if (pressed == null) {
			return ETouchObjectResult.RESULT_NOTHING;
		}
		touchStartPoint.set(touch.getPosition().x, touch.getPosition().y);
		// CONSUME rather than NOTIFY_CONSUME, so the renderer's listener is not told; this overlay
		// reports the tap itself on touch up.
		return ETouchObjectResult.RESULT_CONSUME;
	}

	@Override
	public ETouchObjectResult onTouchMove(Touch touch) {
		if (pressed == null) {
			return ETouchObjectResult.RESULT_NOTHING;
		}
		// A second finger or a move out of the clickable zone cancels the tap; the move is still
		// consumed so the map does not react to it
		Point p = touch.getPosition();
		if (touch.isMultiTouch() || Math.abs(p.x - touchStartPoint.x) > CommonConstants.CLICKABLE_ZONE_SIZE
				|| Math.abs(p.y - touchStartPoint.y) > CommonConstants.CLICKABLE_ZONE_SIZE) {
			// Once cancelled, later moves return NOTHING and the touch up reports nothing.
			pressed = null;
		}
		return ETouchObjectResult.RESULT_CONSUME;
	}

	@Override
	public ETouchObjectResult onTouchUp(Touch touch) {
		int[] hit = pressed;
		// Cleared before any check, so the next gesture starts fresh however this one ends.
		pressed = null;
		Itinerary r = pressedRoute;
		Point p = touch.getPosition();
		// The tap counts only if the route was not replaced in between
		if (hit == null || r != route || Math.abs(p.x - touchStartPoint.x) > CommonConstants.CLICKABLE_ZONE_SIZE
				|| Math.abs(p.y - touchStartPoint.y) > CommonConstants.CLICKABLE_ZONE_SIZE) {
			return ETouchObjectResult.RESULT_NOTHING;
		}
		// The start point, not the lift point, is passed on, so the tap is located where it went
		// down. For example, down at (100, 100) and up at (115, 105) is a tap, while up at (125,
		// 100) is not.
		notifyHit(r, hit, touchStartPoint);
		return ETouchObjectResult.RESULT_CONSUME;
	}

	@Override
	public IRTO cloneRTO() {
		return null;
	}

	@Override
	public void setZoneOffset(PointF offset) {
	}

	@Override
	public PointF getZoneOffset() {
		return null;
	}

	@Override
	public void setRenderMode(ERenderMode mode) {
	}

	@Override
	public ERenderMode getRenderMode() {
		return null;
	}

	@Override
	public ISObject3D get3DObject() {
		return null;
	}

	@Override
	public void draw3D(World world, IMapData map, double scale, float rotation) {
	}
}
