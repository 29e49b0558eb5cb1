package com.ralnono.location.task;

import com.ralnono.common.RalnonoError;

/**
 * Receives the outcome of a LocationTask; the task passes itself, so one listener can serve
 * several tasks.
 */
public interface LocationTaskListener {

    /**
     * Called when the task has found a location
     *
     * @param task  the task that has been done
     */
    public void onTaskSuccess (LocationTask task);

    /**
     * There is an error while executing the task
     *
     * @param task  the task that has been done
     * @param error  the error
     */
    public void onTaskFailure (LocationTask task, RalnonoError error);
}
