package com.ralnono.location.scan;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Controls the orientation sensors.
 * <br/>It uses the rotation vector, with an accelerometer-magnetometer approach as fallback.
 * <br/>If both are unavailable, no orientation will be provided.
 *
 */
public class OrientationController implements SensorEventListener {
    /**
     * The minimum heading change (in degrees) for a new heading to be taken into account
     */
    public static final float HEADING_THRESHOLD = 1.75f;
    /**
     * Alpha stage in low-pass filter, used with magnetometer approach only. Decreasing will add more inertia to the filter.
     */
    protected final static float LOW_PASS_ALPHA = 0.15f;
    /**
     * Used to get sensor managers
     */
    private Context context;
    /**
     * Sensor Manager used for tracking orientation sensors
     */
    protected SensorManager sensorManager;
    /**
     * The matrix used to get azimuth, pitch, roll data (fused from different sensors).
     */
    protected float[] rotationMatrix = new float[9];

    /**
     * The orientation listener.
     */
    protected OrientationListener listener = null;
    /**
     * The sensor accuracy.
     */
    protected int accuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
    /**
     * The last filtered heading (in degrees), magnetometer approach only.
     */
    protected float heading = 0.f;
    /**
     * Service status.
     */
    protected volatile boolean started = false;
    /**
     * Is rotation vector enabled.
     */
    private boolean rotationVectorEnabled = false;
    /**
     * Is the magnetometer sensor enabled (registered for both approaches).
     */
    private boolean magnetEnabled = false;
    /**
     * Is the accelerometer sensor enabled (fallback approach only).
     */
    private boolean accelEnabled = false;
    /**
     * Last azimuth value.
     */
    float azimuth = 0.0f;
    /**
     * Last accel values.
     */
    private float[] accelValues = new float[3];
    /**
     * Last magnet values.
     */
    private float[] magnetValues = new float[3];

    /**
     * Starts the controller.
     * <br/>Either rotation vector or magnetometer+accelerometer are necessary, along with the magnetometer.
     * @param ctx The application context
     * @param l The listener to be notified of sensor events
     * @return True if the controller is started, false otherwise
     */
    public boolean start(Context ctx, OrientationListener l)
    {
        this.context = ctx;
        this.listener = l;

        this.sensorManager = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
        // registerListener returns false when the sensor is missing.
        this.rotationVectorEnabled = this.sensorManager.registerListener(this,this.sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),SensorManager.SENSOR_DELAY_GAME);
        // The magnetometer is registered in both approaches, and started requires it.
        this.magnetEnabled = this.sensorManager.registerListener(this,this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),SensorManager.SENSOR_DELAY_GAME);
        // The accelerometer is added only as the fallback when there is no rotation vector.
        if (!this.rotationVectorEnabled && this.magnetEnabled) {
            this.accelEnabled = this.sensorManager.registerListener(this,this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_GAME);
            // This removes every registration of this listener, the magnetometer included, so
            // started ends up false.
            if (!this.accelEnabled) this.sensorManager.unregisterListener(this);
        }
        this.started = (this.accelEnabled && this.magnetEnabled) || (this.rotationVectorEnabled && this.magnetEnabled);
        if (!this.started) this.sensorManager.unregisterListener(this);
        return this.started;
    }

    /**
     * Stops the controller
     */
    public void stop()
    {
        // The listener is cleared even if the controller never started.
        this.listener = null;
        if (!this.started) return;

        this.started = false;
        this.rotationVectorEnabled = false;
        this.magnetEnabled = false;
        this.accelEnabled = false;
        this.sensorManager.unregisterListener(this);
    }

    /**
     * Checks whether the sensors has been started or not
     * @return True if the sensors has been started, false otherwise
     */
    public boolean isStarted()
    {
        return this.started;
    }

    /**
     * Sensor accuracy has changed.
     * <br/>If the accuracy decreases we trigger an event about sensors lost of calibration
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        // Fires only on a drop from HIGH. Further low readings do not fire again until accuracy
        // returns to HIGH, and one field is shared by all sensors.
        if (this.listener != null && this.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH && accuracy != SensorManager.SENSOR_STATUS_ACCURACY_HIGH) this.listener.onCalibrationLost();
        this.accuracy = accuracy;
    }

    /**
     * New Sensor value detected.
     * <br/>Computes the orientation either from the rotation vector or from the filtered accelerometer and magnetometer values,
     * adding the display rotation to the azimuth.
     * @param event The sensor event
     */
    public void onSensorChanged(SensorEvent event)
    {
        if (this.rotationVectorEnabled) {
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                float[] orientation = new float[3];
                float[] vec = new float[3];
                vec[0] = event.values[0];
                vec[1] = event.values[1];
                vec[2] = event.values[2];
                SensorManager.getRotationMatrixFromVector(this.rotationMatrix, vec);
                SensorManager.getOrientation(this.rotationMatrix, orientation);
                // getOrientation gives -180..180 degrees and the display adds 0..270, so the
                // result is not wrapped. For example, 170 + 270 = 440 and -170 + 270 = 100.
                float azimuth = (float) Math.toDegrees(orientation[0]);
                float currentRotation = getDisplayRotation();
                azimuth += currentRotation;
                // orientation[0] is rewritten so that it agrees with the display-adjusted azimuth.
                orientation[0] = (float) Math.toRadians(azimuth);

                if (this.listener != null)
                    this.listener.onOrientationChanged(azimuth, orientation, event.accuracy);
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && this.listener != null) {
                // The magnetometer is registered beside the rotation vector. The values are cloned
                // because the system reuses the event's array.
                this.listener.onSensorDataChanged(event.values.clone(), event.accuracy);
            }

        } else if (this.accelEnabled) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    // The filter moves 15% toward each sample: a value of 0 with input 10 becomes
                    // 1.5.
                    this.accelValues = this.lowPass(event.values.clone(), this.accelValues);
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    this.magnetValues = this.lowPass(event.values.clone(), this.magnetValues);
                    if (this.listener != null)
                        this.listener.onSensorDataChanged(event.values.clone(), event.accuracy);
                    break;
                default:
                    // Other sensor types return here, before any orientation is computed.
                    return;
            }

            // Get rotation matrix from sensor readings
            if (SensorManager.getRotationMatrix(this.rotationMatrix, null, this.accelValues, this.magnetValues)) {
                float[] orientation = new float[3];
                SensorManager.getOrientation(this.rotationMatrix, orientation);
                float azimuth = (float) Math.toDegrees(orientation[0]);
                float currentRotation = getDisplayRotation();
                azimuth += currentRotation;
                //Filter azimuth
                float delta = Math.abs(this.heading - azimuth) % 360.0f;
                if (delta > HEADING_THRESHOLD) {
                    // Below the threshold the listener gets the previous accepted heading again.
                    this.heading = azimuth;
                }
                if (this.listener != null)
                    this.listener.onOrientationChanged(this.heading, orientation, event.accuracy);
            }
        }
    }

    /**
     * Computes the display current orientation
     * @return The current display rotation
     */
    private int getDisplayRotation() {
        int currentRotation = 0;

        //Get the rotation from the display (will be calculated for all sensors and events)
        WindowManager w = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        // Needs context from start. Any other rotation value leaves 0.
        switch (w.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                currentRotation = 0;
                break;
            case Surface.ROTATION_90:
                currentRotation = 90;
                break;
            case Surface.ROTATION_180:
                currentRotation = 180;
                break;
            case Surface.ROTATION_270:
                currentRotation = 270;
                break;
        }

        return currentRotation;
    }

    /**
     * Low pass filter used to compute the Heading
     * @param input The input values
     * @param output The values to be filtered
     * @return The filtered values
     */
    protected float[] lowPass(float[] input, float[] output) {
        // Since the value arrays start at zero, the first filtered samples ramp up. A steady 9.81
        // gives 1.47 after one event.
        if (output == null) return input;
        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + LOW_PASS_ALPHA * (input[i] - output[i]);
        }
        return output;
    }
}
