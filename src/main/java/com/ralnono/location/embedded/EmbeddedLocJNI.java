/*
 * Declares the native entry points of the "embedloc" library, which the static initializer loads
 * when the class is first used. EmbeddedLocProvider drives them: it calls init first, then
 * repeated set* calls push timestamped radio and sensor samples, and stop or destroy end the
 * session.
 */
package com.ralnono.location.embedded;

public class EmbeddedLocJNI {
    static {
        // If the library cannot be found, loading throws UnsatisfiedLinkError and the class fails
        // to initialize.
        System.loadLibrary("embedloc"); //$NON-NLS-1$
    }

    public static native String getVersion();

    /**
     * The provider treats a return of -1 as failure and any other value as the starting floor.
     */
    public static native int init(long timeStamp, IEmbeddedLocListener callback, String dataDirectory,
            boolean debug, int defaultTerminalIndex, boolean[] availableSensors,
            int scanCount, int motionType);

    public static native void stop();

    public static native boolean isStarted();

    public static native void destroy();

    public static native int[] getLocationTechnoPriorities(String workspacePath,
            String os, String manufacturer, String model, int apiVersion);

    public static native int changeLocConfig(long timeStamp, boolean[] availableSensors, int motionType);


    public static native void setDefaultMap(int mapID, boolean isDefault);

    /**
     * The type argument is 0 for Wi-Fi or 1 for BLE records, and the four arrays are read in
     * parallel over length entries.
     */
    public static native void setRssi(long timeStamp, int length, int type,
            Object[] ids, int[] frequencys, long[] timeStamps, int[] rssis);

    public static native void setGps(long timeStamp,
    double[] data,
    int svCount,
    double[] azimuths,
    double[] elevations,
    int[] cn0s,
    int[] usedInFix);

    public static native void setAccelerometer(long timeStamp, float[] values, int accuracy);

    public static native void setBarometer(long timeStamp, float value, int accuracy);

    public static native void setGyroscope(long timeStamp, float[] values, int accuracy);

    public static native void setOrientation(long timeStamp, float[] values, int accuracy);

    /**
     * Unlike the other sensor setters, this one takes no timestamp.
     */
    public static native void setMagnetism(float[] values, int accuracy);
}
