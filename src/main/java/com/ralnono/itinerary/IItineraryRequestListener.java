package com.ralnono.itinerary;

import com.ralnono.common.RalnonoError;

/**
 * Listener for itinerary request events
 *
 */
public interface IItineraryRequestListener {
    /**
     * Event raised when an itinerary request is completed
     * @param success True if the request was successfully completed
     * @param request Original request
     * @param error Error
     *
     * @see com.ralnono.itinerary.ItineraryError
     */
    void onItineraryRequestDone(boolean success, ItineraryProvider.BaseRequest request, RalnonoError error);

    /**
     * Event raised when an itinerary is automatically refreshed
     * @param request Original request
     * @param distanceToRoute Distance to the updated route
     */
    void onItineraryChanged(ItineraryProvider.BaseRequest request, float distanceToRoute);
}
