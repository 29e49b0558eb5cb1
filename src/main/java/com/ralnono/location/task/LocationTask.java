package com.ralnono.location.task;

import com.ralnono.common.RalnonoError;
import com.ralnono.location.InsLocation;

import java.util.Timer;

/**
 * Describe the treatment currently made to try find a location
 *
 */
public class LocationTask {

    /**
     * any listener that can handle success or failure
     * from the runnable
     */
    private LocationTaskListener listener = null;

    /**
     * If written, a new location has been found.
     * It should be written after the runnable is done.
     */
    private InsLocation location = null;

    /**
     * Timer attached to this task
     */
    private Timer timer = null;


    /**
     * Constructor
     *
     * @param listener  any listener that can handle success or failure
     */
    public LocationTask(LocationTaskListener listener) {
        super();
        this.listener = listener;
        this.location = null;
        // Each task owns its own Timer, created here, so a caller can cancel just this task
        // through getTimer.
        this.timer = new Timer();
    }

    /**
     * Set the location for this task and set the runnable as "done".
     * It is used only when the location has been updated
     *
     * @param location  a new location
     */
    public void onLocationUpdated (InsLocation location) {
        // Stored before the listener is called, so onTaskSuccess can already read it with
        // getLocation.
        this.location = location;
        listener.onTaskSuccess(this);
    }

    /**
     * Fire the error for this task to whom listens to it
     *
     * @param error  the error to send
     */
    public void onError (RalnonoError error) {
        // The stored location is left as it was; the listener receives only the error.
        listener.onTaskFailure(this, error);
    }

    /**
     * Get the timer (if the task has to be stopped)
     *
     * @return timer
     */
    public Timer getTimer() {
        return timer;
    }

    /**
     * Get the location written by this task
     *
     * @return  location
     */
    public InsLocation getLocation() {
        return location;
    }
}
