/*
 * Declares the static native entry points of the route library, which the static initializer loads
 * when the class is first initialized. Graph and route state stay on the native side between
 * calls: init followed by addVertex and addEdge builds the graph, the compute and optimize calls
 * route over it, and the getters read the latest result. The class is package-private, so only
 * code in this package can call it.
 */
package com.ralnono.itinerary.embedded;

import android.graphics.PointF;
import android.graphics.RectF;

import com.ralnono.itinerary.entities.Itinerary;

class EmbeddedItineraryJNI {
    public static native int init(String dataPath, boolean debug_enabled, String lang, boolean pmr_activated);
    public static native int addVertex(String vertex_id, int level_id, int loc_x, int loc_y, int vertex_category);
    public static native int addEdge(String edge_id, String vertex_src_id, String vertex_dest_id, String edge_comment,
    		int cost_f, int cost_d, int cost_category, int time_s, String cost_info_src, String cost_info_dest,
    		String shape, String pos_src, String pos_middle, String pos_dest, boolean edge_blocking);
    public static native boolean computeShortestPath(int src_level_id, double src_x, double src_y, int dest_level_id, double dest_x,
    		double dest_y);
    /**
     * Each array must hold as many entries as the count before it; the caller sizes them from its
     * list sizes, and the returned array indexes into the first and second point sets.
     */
    public static native int[] computeShortestPathMultiPoints(int points_count, int[] points_level_id, double[] points_x,
    		double[] points_y,	int landmark_count, int[] landmark_level_id, double[] landmark_x, double[] landmark_y);
    public static native Itinerary getItinerary();
    public static native double setCurrentLocation(int level_id, double x, double y);
    public static native PointF getInstructionIndexForPosition(int level_id, double x, double y);
    public static native double getRemainingDistance();
    public static native double getRemainingTime();
    public static native String getFirstStepID();
    public static native String getVersion();
    public static native Object optimizeRoute(int points_count, int[] points_level_id, double[] points_x,
    		double[] points_y, int optimization_method, boolean a2pIndoorDistance, boolean withVirtual);
    public static native RectF getBoundingRect(int currentLevelID);
    public static native boolean isPMRActivated();
    public static native int getLastError();
    
    static {
        // If the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError and the
        // class fails to initialize, so no native method here can be called.
        System.loadLibrary("embeditinerary");
    }
}
