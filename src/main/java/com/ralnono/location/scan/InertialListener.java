package com.ralnono.location.scan;

/**
 * Listener for {@link InertialController}
 */
public interface InertialListener
{
    /**
     * User acceleration has changed
     * @param values The values x,y,z
     * @param accuracy The sensor accuracy
     */
    public void onAccelerationChanged(float[] values, int accuracy);

    /**
     * The gyroscope values have changed.
     * @param values The values x,y,z
     * @param accuracy The sensor accuracy
     */
    public void onGyroscopeChanged(float[] values, int accuracy);

    /**
     * The pressure has changed.
     * @param pressure The raw pressure sensor value
     * @param accuracy The sensor accuracy
     */
    public void onPressureChanged(float pressure, int accuracy);
}
