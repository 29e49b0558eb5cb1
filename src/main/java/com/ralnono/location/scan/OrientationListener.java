package com.ralnono.location.scan;

/**
 * Listener for orientation sensors.
 */
public interface OrientationListener
{
    /**
     * Orientation has changed.
     * @param azimuth The current azimuth in degrees
     * @param orientation The orientation values
     * @param accuracy The calibration accuracy
     */
    public void onOrientationChanged(float azimuth, float[] orientation, int accuracy);
    /**
     * Raw sensor data has been received.
     * @param values The new sensor values
     * @param accuracy The calibration accuracy
     */
    public void onSensorDataChanged(float[] values, int accuracy);

    /**
     * Sensor calibration has lost an accuracy level.
     */
    public void onCalibrationLost();
}
