package com.ralnono.itinerary;

/**
 * Error codes for an itinerary request
 *
 */
public class ItineraryError {

    /** No error */
    public static final int NO_ERROR_CODE = 0;

    /** No route to destination point */
    public static final int ERROR_UNREACHABLE_DESTINATION_POINT_CODE = 1;

    /** Not possible to attach start point */
    public static final int ERROR_UNABLE_TO_ATTACH_START_POINT_CODE = 2;

    /** Not possible to attach destination point */
    public static final int ERROR_UNABLE_TO_ATTACH_DESTINATION_POINT_CODE = 3;

    /** Impossible to get instructions between the route's point */
    public static final int ERROR_TO_GENERATE_PATH_CODE = 4;

    /** Impossible to compose final instructions list */
    public static final int ERROR_TO_GENERATE_INSTRUCTION_CODE = 5;

    /** Not possible to compute the route for a given point */
    public static final int ERROR_UNABLE_TO_ATTACH_POINT_TO_GRAPH_CODE = 6;

    /** Undefined error */
    public static final int ERROR_UNDEFINED_CODE = 255;

    /**
     * Message constants paired one-to-one with the *_CODE constants above. getError returns the
     * entry whose name matches the code's name without the _CODE suffix.
     */
    public static final String NO_ERROR = "";
    public static final String ERROR_UNREACHABLE_DESTINATION_POINT = "";
    public static final String ERROR_UNABLE_TO_ATTACH_START_POINT = "";
    public static final String ERROR_UNABLE_TO_ATTACH_DESTINATION_POINT = "";
    public static final String ERROR_TO_GENERATE_PATH = "";
    public static final String ERROR_TO_GENERATE_INSTRUCTION = "";
    public static final String ERROR_UNABLE_TO_ATTACH_POINT_TO_GRAPH = "";
    public static final String ERROR_UNDEFINED = "";

    /**
     * Return the error string from error code
     * @param errorCode Error integer
     * @return Error string
     */
    public static String getError(int errorCode) {
        // Any code without a case below keeps this initial value, so unknown codes never throw.
        String ret = "";
        // The cases use the int constants, so a new code needs a code constant, a message constant
        // and a case here.
        switch (errorCode) {
            case NO_ERROR_CODE:
                ret = NO_ERROR;
                break;
            case ERROR_UNREACHABLE_DESTINATION_POINT_CODE:
                ret = ERROR_UNREACHABLE_DESTINATION_POINT;
                break;
            case ERROR_UNABLE_TO_ATTACH_START_POINT_CODE:
                ret = ERROR_UNABLE_TO_ATTACH_START_POINT;
                break;
            case ERROR_UNABLE_TO_ATTACH_DESTINATION_POINT_CODE:
                ret = ERROR_UNABLE_TO_ATTACH_DESTINATION_POINT;
                break;
            case ERROR_TO_GENERATE_PATH_CODE:
                ret = ERROR_TO_GENERATE_PATH;
                break;
            case ERROR_TO_GENERATE_INSTRUCTION_CODE:
                ret = ERROR_TO_GENERATE_INSTRUCTION;
                break;
            case ERROR_UNABLE_TO_ATTACH_POINT_TO_GRAPH_CODE:
                ret = ERROR_UNABLE_TO_ATTACH_POINT_TO_GRAPH;
                break;
        }
        return ret;
    }
}
