package com.ralnono.location.scan;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;

import com.ralnono.common.utils.Log;

import java.util.concurrent.Semaphore;

/**
 * Controls the events received from the GPS sensor.
 * <br/>Sends the raw {@link Location} data to the listener, along with a list of visible satellites for the last notification.
 *
 */
public class GpsController implements GpsStatus.Listener, LocationListener
{
    /**
     * The semaphore for satellite information
     */
    private Semaphore satelliteLock = new Semaphore(1);
    /**
     * The sensor listener
     */
    private SensorListener listener = null;
    /**
     * The system location service
     */
    private LocationManager locationManager;
    /**
     * The last satellites list
     */
    private Iterable<GpsSatellite> satellites = null;
    /**
     * Timestamp offset, used to recalculate fix time if there is a difference with system time
     */
    private long timeOffset;
    /**
     * The thread to handle location update events
     */
    private GpsThread gpsThread;
    /**
     * True is the GPS controller is started, false otherwise
     */
    private volatile boolean running = false;

    /**
     * Starts listening to the GPS sensor.
     * @param ctx The application context
     * @param l The listener used for the sensor events
     * @return True if running, false otherwise
     */
    public synchronized boolean start(Context ctx, SensorListener l)
    {
        // The return value only says whether the GPS provider is enabled, even when already
        // running.
        boolean providerEnabled = false;
        // Reset so that the first fix after start recomputes the offset.
        this.timeOffset = 0;
        
        this.listener = l;
        this.locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            Log.d("Position", "provider enabled ...");
            providerEnabled = true;
            // A repeated start replaces the listener but never starts a second thread.
            if (!this.running)
            {
                this.running = true;
                // Registration happens on the thread, so callbacks are delivered on its looper and
                // not on the caller's.
                this.gpsThread = new GpsThread(LocationManager.GPS_PROVIDER);
            	this.gpsThread.start();
                Log.d("Position", "Gps listener added");
            }
        }
        return providerEnabled;
    }
    
    /**
     * Stops listening to sensor value
     */
    public synchronized void stop()
    {
        this.listener = null;
        if (!this.running) return;

        this.running = false;
        this.locationManager.removeUpdates(this);
        this.locationManager.removeGpsStatusListener(this);
        Log.d("Position", "Gps listener removed");
        this.satellites = null;
        if (this.gpsThread != null) this.gpsThread.quitLooper();
    }

    /**
     * Whether the GPS controller is currently running
     * @return True if running, false otherwise
     */
    public boolean isStarted()
    {
        return this.running;
    }
    
    /**
     * Gets and empties the {@link #satellites} list
     * @return The satellites list
     */
    private Iterable<GpsSatellite> takeSatellites()
    {
        Iterable<GpsSatellite> result = null;
        // tryAcquire never blocks. While a status update holds the lock, the fix is delivered with
        // null satellites. Taking the list clears it, so each list goes out with at most one fix.
        if (this.satelliteLock.tryAcquire())
        {
            result = satellites;
            satellites = null;
            this.satelliteLock.release();
        }
        return result;
    }

    /**
     * New geographical location found
     * @param location The location provided
     */
    public void onLocationChanged(Location location)
    {
        // The offset comes from the first fix. For example, fix 1000500 against system 1000000
        // gives 500, and every later fix time is shifted back by 500. A difference of exactly 0 is
        // computed again on the next fix.
        if (this.timeOffset == 0)
            this.timeOffset = location.getTime()-System.currentTimeMillis();
        location.setTime(location.getTime()-this.timeOffset);
        SensorListener l = this.listener;
        if (l!=null) l.onGpsLocation(location, takeSatellites());
    }
    
    /**
     * New GPS status has been found
     * @param event The status event
     */
    public void onGpsStatusChanged(int event)
    {
        switch (event)
        {
        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
        	try {
        		// acquireUninterruptibly (not tryAcquire) so that a satellite update is never skipped.
        		this.satelliteLock.acquireUninterruptibly();
        		GpsStatus status = this.locationManager.getGpsStatus(null);
        		this.satellites = status.getSatellites();
        	}finally {
        			this.satelliteLock.release();
        	}
        }
    }
    
    /*
     * Empty methods for unused events
     */
    public void onProviderDisabled(String provider) {};
    public void onProviderEnabled(String provider) {};
    public void onStatusChanged(String provider, int status, Bundle extras) {};
    
    /**
     * Used to receive information on a separate thread
     *
     */
	public class GpsThread extends HandlerThread {
		
		private String provider = null;
		private Looper looper = null;
		
		public GpsThread(String provider) {
			super("GpsControllerNotif", android.os.Process.THREAD_PRIORITY_BACKGROUND);
			this.provider = provider;
		}
	   
	    public void run() {
	    	// This run replaces HandlerThread's own, so the looper is prepared here. Updates
	    	// requested below use this thread's looper.
	    	Looper.prepare();

		    this.looper = Looper.myLooper();
		    synchronized (GpsController.this) {
			    // After a stop, or a restart on a new thread, this thread registers nothing and ends.
			    if (!running || gpsThread != this) return;
			    locationManager.addGpsStatusListener(GpsController.this);
			    // At most one update every 20 ms, with no minimum distance.
			    locationManager.requestLocationUpdates(this.provider, 20, 0, GpsController.this); 
		    }
		    Looper.loop();
	    }
	    
	    /**
	     * Quits the looper of this thread, if any
	     */
	    public void quitLooper() {
	    	// looper is set only once run has begun; before that there is nothing to quit, and run
	    	// then sees the stop.
	    	if (this.looper != null) {
	    		this.looper.quit();
	    	}
	    }
	}
	
	
}
