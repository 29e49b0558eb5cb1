package com.ralnono.location.scan;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Controls inertial sensors ({@link Sensor#TYPE_ACCELEROMETER}, {@link Sensor#TYPE_GYROSCOPE} and {@link Sensor#TYPE_PRESSURE}).
 *
 */
public class InertialController implements SensorEventListener
{
    public final static float GRAVITY = 9.81f;
    private InertialListener listener = null;
    private SensorManager sensorManager = null;
    private boolean gyroEnabled = false;
    private volatile boolean started = false;
    private boolean gyroRegistered = false;
    private boolean accelRegistered = false;
    private boolean pressureRegistered = false;

    /**
     * Starts listening to some or all sensors.
     * @param context The application context
     * @param listener The listener for handling sensor events
     * @param gyroscopeEnabled True to enable the gyroscope, false otherwise
     * @return True if the controller is started, false otherwise
     */
    public boolean start(Context context, final InertialListener listener, final boolean gyroscopeEnabled)
    {
        // The listener is replaced even when already started.
        this.listener = listener;

        // When already started, the existing registrations are kept and gyroscopeEnabled is
        // ignored.
        if (this.started) return this.started;

        this.sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        this.accelRegistered = this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_GAME);
        this.pressureRegistered = this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE),SensorManager.SENSOR_DELAY_GAME);
        // Started when at least one of the accelerometer or pressure sensor registered; a missing
        // sensor just delivers nothing.
        this.started = this.accelRegistered || this.pressureRegistered;

        this.gyroEnabled = gyroscopeEnabled;
        if(gyroscopeEnabled) {
            // The gyroscope alone is enough to count as started.
            this.gyroRegistered = this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),SensorManager.SENSOR_DELAY_GAME);
            this.started = this.started || this.gyroRegistered;
        }

        return this.started;
    }

    /**
     * Stop listening to sensor
     */
    public void stop()
    {
        this.listener = null;
        this.gyroEnabled = false;

        if (!this.started) return;
        this.sensorManager.unregisterListener(this);
        this.gyroRegistered = false;
        this.started = false;
    }

    /**
     * Gets the state of the inertial controller
     * @return True if started, false otherwise
     */
    public boolean isStarted()
    {
        return this.started;
    }

    /**
     * Changes the gyroscope state
     * @param mode The mode of this update (2 enables the gyroscope, any other value disables it)
     */
    public void setGyroscopeMode(int mode) {
        // Needs start first, since sensorManager is set there. Only the value 2 enables the
        // gyroscope.
        if(mode == 2) {
            this.gyroEnabled = true;
            if(!this.gyroRegistered) {
                this.gyroRegistered = this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),SensorManager.SENSOR_DELAY_GAME);
                this.started = this.started || this.gyroRegistered;
            }
        } else {
            this.gyroEnabled = false;
            if(this.gyroRegistered) {
                // Only the gyroscope is removed; the accelerometer and pressure sensor keep
                // delivering.
                this.sensorManager.unregisterListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
                this.gyroRegistered = false;
            }
        }
    }

    /**
     * Checks whether the gyroscope is enabled or not
     * @return True if enabled, false otherwise
     */
    public boolean isGyroscopeEnabled() {
        return this.gyroEnabled;
    }

    /**
     * Sensor accuracy has changed
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * New Sensor value detected
     * @param event The sensor event
     */
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // The three values are copied so the listener never holds the array the system
                // reuses.
                float[] values = new float[3];
                values[0] = event.values[0];
                values[1] = event.values[1];
                values[2] = event.values[2];
                if (this.listener != null)
                    this.listener.onAccelerationChanged(values, event.accuracy);
                break;
            case Sensor.TYPE_GYROSCOPE:
                float[] valuesGyro = new float[3];
                valuesGyro[0] = event.values[0];
                valuesGyro[1] = event.values[1];
                valuesGyro[2] = event.values[2];
                if (this.listener != null)
                    this.listener.onGyroscopeChanged(valuesGyro, event.accuracy);
                break;
            case Sensor.TYPE_PRESSURE:
                // values[0] is passed on as the raw pressure reading; it is not converted to an
                // altitude.
                float pressure = event.values[0];
                if (this.listener != null)
                    this.listener.onPressureChanged(pressure, event.accuracy);
                break;
            default:
                break;
        }
    }
}
