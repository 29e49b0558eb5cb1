package com.ralnono.itinerary;

import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Pair;

import com.ralnono.analytics.AnalyticsManager;
import com.ralnono.analytics.entities.AnalyticsGenericEvent;
import com.ralnono.common.RalnonoError;
import com.ralnono.common.utils.Log;
import com.ralnono.common.utils.geom.Position;
import com.ralnono.init.EPackageType;
import com.ralnono.init.InitProvider;
import com.ralnono.itinerary.embedded.EmbeddedItinerary;
import com.ralnono.itinerary.entities.Instruction;
import com.ralnono.itinerary.entities.Itinerary;
import com.ralnono.itinerary.entities.Section;
import com.ralnono.location.ELocationModule;
import com.ralnono.location.ILbsModule;
import com.ralnono.location.InsLocation;
import com.ralnono.location.LocationConstants;
import com.ralnono.location.lbs.LbsModulesRequest;
import com.ralnono.location.lbs.LbsModulesResponse;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * Itinerary provider
 */
public class ItineraryProvider implements ILbsModule {

    private static final String tag = ItineraryProvider.class.getSimpleName();

    private static final ELocationModule moduleType = ELocationModule.ITINERARY;

    private static final int defaultId = 1;

    /**
     * Shared by every provider. Each ItineraryRequest takes the current value as its ID and then
     * increments it, so the first ID is 0. OptimizeRequest never draws from it.
     */
    private static int requestCounter = 0;

    private ItineraryRenderer renderer = null;
    private ItineraryOverlay overlay = null;
    private ItineraryRequest currentRequest = null;
    private InsLocation location = null;
    /**
     * Counts every non-null location received. Each request snapshots this value so its thread can
     * tell a fresh location from one that was already known.
     */
    private int locationUpdateCount = 0;
    /**
     * Single permit that serializes route computation, the overlay swap and the dynamic refresh
     * across request threads.
     * setLocation only uses tryAcquire, so a location update never blocks on a running
     * computation.
     */
    private Semaphore routeLock = new Semaphore(1);

    /**
     * Created on the first computeRoute and shared by all requests. It goes back to null through
     * clear() or when the graph fails to load.
     */
    private EmbeddedItinerary embeddedEngine = null;

    /**
     * Written by callers and read on the thread that delivers locations.
     */
    private volatile boolean dynamicMode = false;

    /**
     * Lets you activate or desactivate the dynamic behavior of the itinerary : desactivated by default
     * @param dynamic True to refresh the current itinerary on each new location
     */
    public void setDynamicMode(boolean dynamic){
        dynamicMode = dynamic;
    }

    /**
     * Gets the renderer object
     *
     * @return Renderer object
     */
    public ItineraryRenderer getRenderer(Resources res) {
        // The overlay and renderer are created together, and res is used only on the first call.
        // Until this is called, requests never add or remove an overlay.
        if (renderer == null) {
            overlay = new ItineraryOverlay(defaultId, this);
            renderer = new ItineraryRenderer(res);
        }
        return renderer;
    }

    /**
     * Request an itinerary to a given destination point from the current location
     *
     * @param wayTo       Destination point
     * @param isDynamic   If the last known location is used at once as departure, instead of waiting for the next one
     * @param listener    Listener for the request events
     * @param pmr If the PMR graph is used in itinerary computing
     * @return Request token
     */
    public ItineraryRequest requestItineraryFromCurrentLocation(Position wayTo, boolean isDynamic, IItineraryRequestListener listener, boolean pmr) {
        // Without isDynamic, or before any location has arrived, the departure stays null and the
        // request thread waits for the next location until the timeout.
        Position currentPos = null;
        if (isDynamic && location != null) {
            currentPos = new Position(location.getMapID(), (float) location.getCoord().x, (float) location.getCoord().y);
        }

        return requestItinerary(currentPos, wayTo, listener, pmr);
    }

    /**
     * Request an itinerary from a given departure point to the current location
     *
     * @param wayFrom     Departure point
     * @param isDynamic   If the last known location is used at once as destination, instead of waiting for the next one
     * @param listener    Listener for the request events
     * @param pmr If the PMR graph is used in itinerary computing
     * @return Request token
     */
    public ItineraryRequest requestItineraryToCurrentLocation(Position wayFrom, boolean isDynamic, IItineraryRequestListener listener, boolean pmr) {
        // Without isDynamic, or before any location has arrived, the destination stays null and
        // the request thread waits for the next location until the timeout.
        Position currentPos = null;
        if (isDynamic && location != null) {
            currentPos = new Position(location.getMapID(), (float) location.getCoord().x, (float) location.getCoord().y);
        }

        return requestItinerary(wayFrom, currentPos, listener, pmr);
    }

    /**
     * Request an itinerary to a given point
     *
     * @param wayFrom     Departure point
     * @param wayTo       Destination point
     * @param listener    Listener for the request events
     * @param pmr If the PMR graph is used in itinerary computing
     * @return Request token
     */
    public ItineraryRequest requestItinerary(Position wayFrom, Position wayTo, IItineraryRequestListener listener, boolean pmr) {
        // startRequest returns at once and the work runs on its own thread. The positions logged
        // below may still be null when an endpoint is waiting for a location.
        ItineraryRequest request = new ItineraryRequest(wayFrom, wayTo, listener, pmr);
        request.startRequest();

        //analytics: log as generic event
        AnalyticsGenericEvent ev = new AnalyticsGenericEvent("IS_ITI");
        ev.setInt1(pmr ? 1 : 0);
        ev.setPos1(request.departure);
        ev.setPos2(request.destination);
        AnalyticsManager.getInstance().addGenericEvent(ev);

        return request;
    }

    /**
     * Request an itinerary to a given point
     *
     * @param wayFrom     Departure point list
     * @param wayTo       Destination point list
     * @param listener    Listener for the request events
     * @param pmr If the PMR graph is used in itinerary computing
     * @return Request token
     */
    public ItineraryRequest requestItinerary(ArrayList<Position> wayFrom, ArrayList<Position> wayTo, IItineraryRequestListener listener, boolean pmr) {
        // The list constructor leaves departure and destination unset until computeRoute succeeds.
        // The analytics event is usually built before that happens, so it may carry null
        // positions.
        ItineraryRequest request = new ItineraryRequest(wayFrom, wayTo, listener, pmr);
        request.startRequest();

        //analytics: log as generic event
        AnalyticsGenericEvent ev = new AnalyticsGenericEvent("IS_ITI");
        ev.setInt1(pmr ? 1 : 0);
        ev.setPos1(request.departure);
        ev.setPos2(request.destination);
        AnalyticsManager.getInstance().addGenericEvent(ev);

        return request;
    }

    public OptimizeRequest requestOptimizedItinerary(ArrayList<Position> waypoints,
                                                     EOptimizationMode mode, boolean fullRoute,
                                                     boolean keepStartPoint,
                                                     IItineraryRequestListener listener,
                                                     boolean pmr) {
        // Unlike requestItinerary, this logs no analytics event, and the request ID is always -1.
        OptimizeRequest request = new OptimizeRequest(waypoints, mode, fullRoute, keepStartPoint,
                listener, pmr);
        request.startRequest();
        return request;
    }

    /**
     * Base itinerary request
     */
    public class BaseRequest {
        private IItineraryRequestListener listener = null;
        private int requestId = -1;
        private Itinerary route = null;
        private boolean pmr = false;

        /**
         * Constructor
         *
         * @param id          Request ID
         * @param listener    Listener for the request events
         * @param pmr If the PMR graph is used in itinerary computing
         */
        public BaseRequest(int id, IItineraryRequestListener listener, boolean pmr) {
            this.requestId = id;
            this.listener = listener;
            this.pmr = pmr;
        }

        public Itinerary getRoute() {
            return route;
        }

        public void setRoute(Itinerary route) {
            this.route = route;
        }

        public IItineraryRequestListener getListener() {
            return listener;
        }

        public boolean isPmr() {
            return this.pmr;
        }

        /**
         * Request done
         *
         * @param success True if the request ended successfully
         * @param error   Error if there is one
         */
        public void notifyRequestDone(boolean success, RalnonoError error) {
            // The listener runs before the overlay receives the route. On failure the overlay's
            // route is cleared.
            if (listener != null) {
                listener.onItineraryRequestDone(success, this, error);
            }

            if (overlay != null) {
                overlay.setRoute(success ? route : null);
            }
        }

        /**
         * Gets request ID
         *
         * @return The request ID
         */
        public int getID() {
            return requestId;
        }
    }

    public class OptimizeRequest extends BaseRequest {
        private EOptimizationMode mode;
        private boolean roundTrip;
        private boolean keepOrder;

        private ArrayList<Position> waypoints = null;
        private Position[] sortedWaypoints = null;
        private int[] sortedWaypointIndexes = null;
        private Position[] routePositions = null;

        /**
         * Constructor
         *
         * @param waypoints   Points to visit
         * @param listener    Listener for the request events
         * @param pmr If the PMR graph is used in itinerary computing
         */
        public OptimizeRequest(ArrayList<Position> waypoints, EOptimizationMode mode, boolean fullRoute, boolean keepStartPoint, IItineraryRequestListener listener, boolean pmr) {
            // Fixed ID -1. Optimized requests do not consume requestCounter.
            super(-1, listener, pmr);
            this.waypoints = waypoints;
            this.mode = mode;
            this.roundTrip = fullRoute;
            this.keepOrder = keepStartPoint;
        }

        /**
         * Start the itinerary request
         */
        private void startRequest() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        routeLock.acquireUninterruptibly();

                        RalnonoError error;
                        if (!InitProvider.getInstance().hasPackage(EPackageType.ITINERARY)) {
                            error = new RalnonoError("NOITINERARYPACKAGE", "");
                        } else {
                            error = computeRoute();
                        }

                        // Success means the error code is still "XMLLNO", the value computeRoute
                        // starts with and keeps when no step fails. The error object is passed to
                        // the listener even on success, and currentRequest is not changed, so
                        // setLocation never refreshes an optimized route.
                        boolean success = "XMLLNO".equals(error.getCode());

                        // The overlay is detached while its route is replaced and reattached
                        // afterwards, on both success and failure.
                        if (renderer != null && overlay != null) {
                            renderer.removeRTO(overlay);
                        }

                        notifyRequestDone(success, error);

                        if (renderer != null && overlay != null) {
                            renderer.addRTO(overlay);
                        }
                    } finally {
                        routeLock.release();
                    }
                }
            }).start();
        }

        /**
         * Launch the route computing
         */
        private RalnonoError computeRoute() {
            RalnonoError retVal = new RalnonoError("XMLLNO", "");

            // The engine is created lazily. The graph is reloaded whenever its PMR state differs
            // from this request, so alternating PMR values reload it on each request.
            if (embeddedEngine == null) {
                embeddedEngine = new EmbeddedItinerary();
                embeddedEngine.loadGraph(isPmr());
            }

            if (embeddedEngine != null) {
                if (embeddedEngine.isPmrActivated() != isPmr()) {
                    embeddedEngine.loadGraph(isPmr());
                }
            }

            // A failed load discards the engine, so the next request tries to create it again.
            if (embeddedEngine == null || !embeddedEngine.isLoaded()) {
                embeddedEngine = null;
                retVal = new RalnonoError("EMBINIERR", "");
            } else {
                ArrayList ret = null;
                try {
                    // The result list is read positionally as sorted waypoints (Position[]), their
                    // indexes (int[]) and route positions (Position[]). Missing trailing entries
                    // leave the matching fields null.
                    ret = (ArrayList) embeddedEngine.optimizeRoute(waypoints,
                            mode, roundTrip, keepOrder);
                } catch (ClassCastException e) {
                    Log.d(tag, "Result from OptimizedRoute could not be cast");
                }
                if (ret != null) {
                    sortedWaypoints = ret.size() > 0 ? (Position[]) ret.get(0) : null;
                    sortedWaypointIndexes = ret.size() > 1 ? (int[]) ret.get(1) : null;
                    routePositions = ret.size() > 2 ? (Position[]) ret.get(2) : null;
                    // When routePositions is null this stores a null route, and the request still
                    // counts as successful.
                    setRoute(buildRoute());
                } else {
                    retVal = new RalnonoError("EMBOPTIMERR", "");
                }
            }

            return retVal;
        }

        /**
         * Build itinerary from the route positions resulting from the optimization
         */
        private Itinerary buildRoute() {
            // Builds one instruction with one section per route position, with zero distances and
            // times. It needs at least one position: the first and last entries become departure
            // and destination.
            Itinerary route = null;
            if (routePositions != null) {
                Section[] sections = new Section[routePositions.length];
                for (int i = 0; i < routePositions.length; i++) {
                    sections[i] = new Section(
                            "",
                            routePositions[i].getMapID(),
                            routePositions[i].getX(),
                            routePositions[i].getY(), 0.0,
                            0
                    );
                }
                Instruction inst = new Instruction(
                        "", "",
                        0, 0, 0, 0,
                        null,
                        routePositions[0].getMapID(),
                        sections,
                        "", ""

                );
                ArrayList<Instruction> instructions = new ArrayList<Instruction>();
                instructions.add(inst);
                route = new Itinerary(
                        instructions,
                        0, 0,
                        routePositions[0],
                        routePositions[routePositions.length - 1]);
            }

            return route;
        }

        public Position[] getSortedWaypoints() {
            return sortedWaypoints;
        }

        public int[] getSortedWaypointIndexes() {
            return sortedWaypointIndexes;
        }

        public ArrayList<Position> getWaypoints() {
            return waypoints;
        }
    }

    /**
     * Itinerary request between departure and destination points
     */
    public class ItineraryRequest extends BaseRequest {
        private Position destination = null;
        private Position departure = null;
        private ArrayList<Position> destinationList = null;
        private ArrayList<Position> departureList = null;

        /**
         * Shadows the provider's counter. It holds the snapshot taken at construction.
         */
        private int locationUpdateCount = 0;


        /**
         * Constructor
         *
         * @param wayFrom     Departure point
         * @param wayTo       Destination point
         * @param listener    Listener for the request events
         * @param pmr If the PMR graph is used in itinerary computing
         */
        public ItineraryRequest(Position wayFrom, Position wayTo, IItineraryRequestListener listener, boolean pmr) {
            super(requestCounter++, listener, pmr);

            // A null point leaves its list null, which marks that endpoint to be filled from the
            // next location.
            if (wayTo != null) {
                destinationList = new ArrayList<>(1);
                destinationList.add(wayTo);
                destination = wayTo;
            }

            if (wayFrom != null) {
                departureList = new ArrayList<>(1);
                departureList.add(wayFrom);
                departure = wayFrom;
            }

            locationUpdateCount = ItineraryProvider.this.locationUpdateCount;
        }

        /**
         * Constructor
         *
         * @param wayFrom     Departure point
         * @param wayTo       Destination point
         * @param listener    Listener for the request events
         * @param pmr If the PMR graph is used in itinerary computing
         */
        public ItineraryRequest(ArrayList<Position> wayFrom, ArrayList<Position> wayTo, IItineraryRequestListener listener, boolean pmr) {
            super(requestCounter++, listener, pmr);

            // The lists are copied, so later changes by the caller are not seen. A null list
            // throws NullPointerException here. An empty list is never filled from a location and
            // ends with ITINODEPART or ITINODESTINATION.
            departureList = new ArrayList<>(wayFrom);
            destinationList = new ArrayList<>(wayTo);

            locationUpdateCount = ItineraryProvider.this.locationUpdateCount;
        }

        public Position getDestination() {
            return destination;
        }

        public Position getDeparture() {
            return departure;
        }

        /**
         * Get the bouding rectangle for a given map
         * @param mapId The map ID
         * @return The corresponding rectangle
         */
        public RectF getBoundingRect(int mapId) {
            // Returns null until an engine exists and after clear().
            if (embeddedEngine != null) {
                return embeddedEngine.getBoundingRect(mapId);
            }
            return null;
        }

        /**
         * Refresh itinerary route
         * @param distFromRoute Distance between actual location and the route
         */
        private void refreshRoute(final float distFromRoute) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    routeLock.acquireUninterruptibly();
                    try {
                        // Only currentRequest is refreshed, and it is set after a successful
                        // computation, so getRoute() is expected to be non-null here.
                        EmbeddedItinerary engine = embeddedEngine;
                        Itinerary updatedRoute = engine != null ? engine.getRoute() : null;
                        if (updatedRoute != null) {
                            getRoute().setRemainingDistance(updatedRoute.getRemainingDistance());
                            getRoute().setRemainingTime(updatedRoute.getRemainingTime());

                            //find new current instructions
                            if (updatedRoute.getInstructions().size() > 0) {
                                Instruction updatedInstruction = updatedRoute.getInstructions().get(0);
                                String updatedInstructionId = updatedInstruction.id;
                                // Assumes the engine's first instruction has at least one section.
                                String updatedSectionId = updatedInstruction.steps.get(0).id;
                                int index = 0;
                                int i = 0;
                                boolean ok = false;
                                // index is the position of the instruction with the matching id, and i
                                // is the section offset within it. For example, a match at instruction
                                // 2 on its third step gives index 2 and i 2. i only has meaning when
                                // ok is true.
                                for (Instruction currentInstruction : getRoute().getInstructions()) {
                                    if (currentInstruction.id.equals(updatedInstructionId)) {
                                        for (Section currentSection : currentInstruction.steps) {
                                            if (currentSection.id.equals(updatedSectionId)) {
                                                ok = true;
                                                break;
                                            }
                                            i++;
                                        }
                                        break;
                                    }
                                    index++;
                                }
                                // The indexes change only when both ids are found. The instruction
                                // information is updated either way.
                                if (ok) {
                                    // new instruction && position; updating current instruction and section
                                    getRoute().setCurrentInstructionIndex(index);
                                    getRoute().setCurrentSectionIndex(i);
                                }
                                getRoute().setCurrentInstructionInfo(updatedInstruction.information);
                            }

                            if (overlay != null) {
                                overlay.updateRoute(getRoute());
                            }

                            if (getListener() != null) {
                                getListener().onItineraryChanged(ItineraryRequest.this, distFromRoute);
                            }
                        }
                    } finally {
                        routeLock.release();
                    }
                }
            }).start();
        }

        /**
         * Start the itinerary request
         */
        private void startRequest() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long startTime = SystemClock.elapsedRealtime();

                    boolean missingStart = departureList == null;
                    boolean missingEnd = destinationList == null;
                    // The thread waits only when exactly one endpoint is missing. With both
                    // missing, the loop is skipped and the request fails with ITINODEPART.
                    boolean toWait = (missingStart && !missingEnd) || (!missingStart && missingEnd);

                    // wait for a new location to fill the missing point
                    while (toWait && (SystemClock.elapsedRealtime() - startTime) < LocationConstants.ITINERARY_WAITFORLOC_TIMEOUT) {
                        // Only a location delivered after this request was created counts, meaning
                        // the provider's count must be strictly greater than the snapshot.
                        if ((location != null) && (ItineraryProvider.this.locationUpdateCount > ItineraryRequest.this.locationUpdateCount)) {
                            if (departureList == null) {
                                departure = new Position(
                                        location.getMapID(),
                                        (float) location.getCoord().x,
                                        (float) location.getCoord().y
                                );
                                departureList = new ArrayList<>(1);
                                departureList.add(departure);

                                missingStart = false;
                                toWait = (missingStart && !missingEnd) || (!missingStart && missingEnd);
                            }

                            if (destinationList == null) {
                                destination = new Position(
                                        location.getMapID(),
                                        (float) location.getCoord().x,
                                        (float) location.getCoord().y
                                );
                                destinationList = new ArrayList<>(1);
                                destinationList.add(destination);

                                missingEnd = false;
                                toWait = (missingStart && !missingEnd) || (!missingStart && missingEnd);
                            }
                        } else {
                            try {
                                // Polls every 500 ms. When the timeout passes, the endpoint stays
                                // null and is reported as an error below.
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    try {
                        routeLock.acquireUninterruptibly();

                        RalnonoError error;
                        // The checks run in a fixed order: departure, then destination, then the
                        // package, and only after that the computation.
                        if ((departureList == null) || (departureList.size() == 0)) {
                            error = new RalnonoError("ITINODEPART", "");
                        } else if ((destinationList == null) || (destinationList.size() == 0)) {
                            error = new RalnonoError("ITINODESTINATION", "");
                        } else if (!InitProvider.getInstance().hasPackage(EPackageType.ITINERARY)) {
                            error = new RalnonoError("NOITINERARYPACKAGE", "");
                        } else {
                            error = computeRoute();
                        }

                        if (renderer != null && overlay != null) {
                            Log.d(tag, "Removing previous itinerary RTO");
                            renderer.removeRTO(overlay);
                        }

                        // Only a successful request becomes currentRequest, which enables dynamic
                        // refresh. The listener receives a null error in this case.
                        if ("XMLLNO".equals(error.getCode())) {
                            currentRequest = ItineraryRequest.this;
                            notifyRequestDone(true, null);
                        } else {
                            notifyRequestDone(false, error);
                        }

                        if (renderer != null && overlay != null) {
                            Log.d(tag, "Adding new itinerary RTO");
                            renderer.addRTO(overlay);
                        }
                    } finally {
                        routeLock.release();
                    }
                }
            }).start();
        }

        /**
         * Launch the route computing
         */
        private RalnonoError computeRoute() {
            RalnonoError retVal = new RalnonoError("XMLLNO", "");

            if (embeddedEngine == null) {
                embeddedEngine = new EmbeddedItinerary();
                embeddedEngine.loadGraph(isPmr());
            }

            if (embeddedEngine != null) {
                if (embeddedEngine.isPmrActivated() != isPmr()) {
                    embeddedEngine.loadGraph(isPmr());
                }
            }

            if (embeddedEngine == null || !embeddedEngine.isLoaded()) {
                embeddedEngine = null;
                retVal = new RalnonoError("EMBINIERR", "");
            } else {
                Itinerary route = embeddedEngine.computeRoute(departureList, destinationList);
                if (route != null) {
                    // The endpoints are replaced with copies taken from the computed route. For
                    // list requests this records the points the engine used.
                    departure = new Position(route.getDeparture());
                    destination = new Position(route.getDestination());

                    // The route is tagged with this request's ID.
                    route.setID(getID());
                    setRoute(route);

                    Log.d(tag, route.toString());
                    Log.d(tag, "******************************************************************************");
                } else {
                    int errorCode = embeddedEngine.getLastError();
                    // The engine's last error code is carried as decimal text in the second field.
                    retVal = new RalnonoError("EMBITIERR", String.valueOf(errorCode));
                }
            }

            return retVal;
        }
    }

    @Override
    public ELocationModule getType() {
        return moduleType;
    }

    @Override
    public boolean addLbsModuleRequest(LbsModulesRequest request) {
        // nothing
        return false;
    }

    @Override
    public void setLbsResponse(LbsModulesResponse response) {
        // nothing
    }

    @Override
    public void setLocation(InsLocation loc) {
        if (loc != null) {
            location = loc;

            // Refresh runs only in dynamic mode, after a successful request, and only when no
            // computation holds the lock. Otherwise the location is still stored and counted.
            if (dynamicMode && (currentRequest != null) && routeLock.tryAcquire()) {
                EmbeddedItinerary engine = embeddedEngine;
                if (engine != null) {
                    Pair result = engine.setCurrentLocation(loc.getPosition());
                    Log.d(tag, loc.getPosition().toString());
                    Log.d(tag, "Distance to iti: " + result.first);
                    // The first element of the pair is read as a Float distance to the route.
                    currentRequest.refreshRoute((Float) result.first);
                }
                routeLock.release();
            }

            // The counter increments even when the refresh is skipped, and waiting request threads
            // depend on this increment.
            locationUpdateCount++;
        }
    }

    PointF getInstructionIndex(int mapId, double x, double y) {
        Log.d(tag, "call to getInstructionIndex : " + mapId + ", x = " + x + ", y = " + y);
        // Returns (-1, 0) when no engine exists. The engine's result is returned as is and may be
        // null.
        PointF ret = new PointF(-1, 0);
        if (embeddedEngine != null) {
            ret = embeddedEngine.findInstructionIndex(mapId, x, y);
        }
        Log.d(tag, "Embedded instruction index : " + (ret != null ? ret.x + ", " + ret.y : String.valueOf(ret)));
        return ret;
    }

    @Override
    public void clear() {
        // The next request creates a new engine and reloads the graph.
        embeddedEngine = null;
    }

    /**
     * The values are not contiguous, so use getValue() and not ordinal(). For example,
     * EOptimizationModeBestMethodPath has ordinal 4 but value 7.
     */
    public enum EOptimizationMode {
        EOptimizationModeFullRoute(1),
        EOptimizationModeEuclidianDistance(2),
        EOptimizationModeNearestNeighbourEuclidian(4),
        EOptimizationModeNearestNeighbourShortestPath(5),
        EOptimizationModeBestMethodPath(7);

        // define an attribute to contain the value
        private int value;

        EOptimizationMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
