package com.ralnono.itinerary;

import com.ralnono.common.utils.geom.Position;
import com.ralnono.itinerary.entities.Itinerary;
import com.ralnono.itinerary.entities.Section;

/**
 * Listener for itinerary renderer events
 *
 */
public interface IItineraryRendererListener {
    /**
     * Event raised when a waypoint is clicked
     * @param route Corresponding route
     * @param instructionIndex The clicked waypoint index
     * @param section Associated section for the given instruction
     */
    void onWaypointClicked(Itinerary route, int instructionIndex, Section section);

    /**
     * Event raised when an instruction is clicked
     * @param route Corresponding route
     * @param instructionIndex The clicked instruction index
     */
    void onInstructionClicked(Itinerary route, int instructionIndex);

    /**
     * Event raised when a map switcher is clicked
     * @param point Destination point to change map
     */
    void onMapSwitcherClicked(Position point);
}
