/*
 * Runs a worker thread that repeatedly flushes place events through the dispatcher, then sleeps
 * for a jittered interval unless motion or a new fix wakes it. addLocation queues fixes that the
 * loop passes to the dispatcher one at a time. With nothing queued, the loop flushes the general
 * event set instead. Each pass cancels a short timer on the sensor controller and arms it again.
 * The synchronized start and stop methods flip the stopped flag, and start waits for any earlier
 * worker to exit before creating a new one.
 */
package com.zalsavo.faar.service.location;

import android.content.Context;

import com.ralrelix.android.util.TimeProvider;
import com.ralrelix.internal.LogFactory;
import com.ralrelix.logging.Logger;
import com.zalsavo.faar.service.LocationHolder;
import com.zalsavo.faar.service.Scheduler;
import com.zalsavo.faar.service.coordination.ServiceCoordinator;
import com.zalsavo.faar.service.location.sensors.MotionListener;
import com.zalsavo.faar.service.location.sensors.SensorController;
import com.zalsavo.faar.service.location.settings.LocationSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class LocationMonitor
    implements LocationMonitorControl, MotionListener
{

    private static final Logger LOG = LogFactory.getLogger(LocationMonitor.class.getName());
    private static int instanceCount = 0;
    private final ServiceCoordinator coordinator;
    private final LocationHolder lastLocation;
    private long nextCheckTime;
    private List<LocationFix> pendingLocations;
    private final PlaceEventDispatcher placeDispatcher;
    private final Scheduler scheduler;
    private final LocationSettings settings;
    private final SensorController sensorController;
    private final MonitorType monitorType;
    /**
     * onMotionDetected sets this flag and the top of each pass clears it. If it is set when the
     * pass ends, the loop skips the sleep and runs again at once.
     */
    private boolean movementDetected;
    private boolean checkPending;
    private final String threadName;
    private Thread worker;
    private boolean stopped;
	private final Random random;
	private final TimeProvider timer;
    private long interval;

    public LocationMonitor(PlaceEventDispatcher placeeventdispatcher, SensorController sensorcontroller, ServiceCoordinator servicecoordinator, Context context, Scheduler scheduler, TimeProvider timeprovider, LocationSettings locationsettings)
    {
        pendingLocations = new ArrayList<>();
        movementDetected = false;
        checkPending = false;
        stopped = true;
        coordinator = servicecoordinator;
        settings = locationsettings;
        interval = locationsettings.getInterval();
        monitorType = MonitorType.LOCATION;
        int i = ++instanceCount;
        threadName = (new StringBuilder("LocationMonitor-")).append(i).toString();
        this.scheduler = scheduler;
        lastLocation = new LocationHolder(context, threadName);
        placeDispatcher = placeeventdispatcher;
        sensorController = sensorcontroller;
        timer = timeprovider;
        sensorcontroller.addListener(this);
        random = new Random(System.currentTimeMillis());
    }

    private void cancelTimer()
    {
        sensorController.cancel();
    }

    private boolean isStationary()
    {
        return !movementDetected;
    }

    private void scheduleTimer()
    {
        // Arms the sensor controller five seconds past the time provider's current time.
        // cancelTimer withdraws it at the start of the next pass.
        long deadline = timer.now() + 5000L;
        sensorController.schedule(deadline);
    }

    @Override
    public final void addLocation(LocationFix locationfix)
    {
        // The fix is queued under the list's own lock, and onMotionDetected then wakes the worker
        // so the fix is handled without waiting out the interval.
        synchronized (pendingLocations) {
            pendingLocations.add(locationfix);
        }
        onMotionDetected();
    }

    @Override
    public final void onMotionDetected()
    {
        synchronized (this) {
            movementDetected = true;
            notifyAll();
        }
    }

    public final void suspend()
    {
        stop();
    }

    @Override
    public void run()
    {
        try
        {
            coordinator.register(this);
            while (!stopped)  {
	            movementDetected = false;
	            interval = settings.getInterval();
	            lastLocation.addLocation();
	            cancelTimer();
	            try
	            {
		            // Fixes are removed oldest first, one per lock hold, so new fixes can be
		            // queued while the dispatcher runs. Fixes added during the drain are handled
		            // in the same pass.
		            if (pendingLocations.size() > 0)
		            {
		                while (true)
		                {
		                    LocationFix locationfix;
		                    synchronized (pendingLocations) {
		                        if (pendingLocations.size() == 0)
		                            break;
		                        locationfix = pendingLocations.remove(0);
		                    }
		                    placeDispatcher.flushEventsForLocation(locationfix);
		                }
		            } else
		            {
		                cancelTimer();
		                placeDispatcher.flushEvents();
		            }
	            }
	            finally
	            {
	                // This runs in finally, so the timer is armed again even when dispatching
	                // throws. The exception then ends the loop, and the outer finally marks the
	                // monitor stopped.
	                scheduleTimer();
	            }
	            lastLocation.getLastLocation();
	            long currentInterval = interval;
	            // jitter the next check by -15 s to +15 s
	            int slot = random.nextInt(7);
	            // slot runs from 0 to 6, so slot*30000/6 steps through 0, 5000 … 30000. With a
	            // 60000 ms interval and slot 1, the next check is 60000 - 10000 = 50000 ms. The
	            // 1500 ms floor only applies when interval plus jitter drops below it.
	            long jitter = (long)(slot * 30000 / 6) - 15000L;
	            nextCheckTime = Math.max(1500L, currentInterval + jitter);
	            checkPending = false;
	            if (isStationary())
	            {
	                scheduler.scheduleAlarm(nextCheckTime, monitorType);
	                try
	                {
						// stopped and movementDetected are checked again under the lock, so a stop
						// or motion that arrived after the first check is not lost. The wait lasts
						// 2000 ms past the alarm delay, and notifyAll from stop, onMotionDetected
						// or wakeUp ends it early.
						synchronized (this) {
							if (!stopped && isStationary())
								wait(nextCheckTime + 2000L);
						}
	                }
	                catch (InterruptedException interruptedexception)
	                {
	                    Thread.currentThread().interrupt();
	                }
	            }
            }
        }
        finally
        {
            // Clearing worker and notifying lets a start call that is waiting for this thread to
            // exit go ahead.
            synchronized (this) {
	            stopped = true;
	            worker = null;
	            notifyAll();
			}
        }
    }

    @Override
    public final void scaleInterval(double factor)
    {
        // This goes through updateInterval, so scaling can only raise the interval. A factor of
        // 0.5 leaves it unchanged, while a factor of 2 doubles it up to the maximum.
        updateInterval((long)(factor * (double)interval));
    }

    public final synchronized void start()
    {
        if (stopped)
        {
            try
            {
                while (worker != null)
                    wait();
            }
            catch (InterruptedException interruptedexception)
            {
                Thread.currentThread().interrupt();
            }
            stopped = false;
            worker = new Thread(this, threadName);
            worker.start();
        }
    }

    public final synchronized void stop()
    {
        if (!stopped)
        {
            stopped = true;
            notifyAll();
        }
    }

    @Override
    public final void updateInterval(long requested)
    {
        // The interval only ever grows, capped at the settings maximum. For example, with a
        // current interval of 60000 and a maximum of 300000, a request of 500000 gives 300000 and
        // a request of 30000 keeps 60000. The top of each pass reloads the interval from settings,
        // so a raise lasts only until the next pass starts.
        long capped = Math.min(requested, settings.getMaxInterval());
        if (interval < capped)
            interval = capped;
    }

    @Override
    public final void wakeUp()
    {
        synchronized (this) {
            notifyAll();
        }
    }

}
