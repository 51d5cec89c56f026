package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulableTask;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulerItem;
import com.ixvirio.hotspot.service.ServiceHealthCheck.FileDescriptorCounter;

import java.util.Date;

/**
 * Task for generating and logging various service and device statistics.
 */
public class ServiceHealthCheckTask extends  HotspotSchedulableTask {
    /* Logging identifier*/
    private static final String TAG = "ServiceHealthCheckTask";

    /** The full path to the task of type ServiceHealthCheckTask. */
    public static final String TYPE = ServiceHealthCheckTask.class.getName();

    /** The shared preference key for tracking the accumulated time. */
    public static final String ACCUMULATED_TIME = "service-healthcheck-task-acc-time";

    /* Constructor to pass hotspot service instance */
    public ServiceHealthCheckTask(HotspotService hotspotService) {
        super(hotspotService);
        // The first schedule time is computed here. It is INVALID_SCHEDULE_TIME when context,
        // policy or interval is unavailable.
        mSchedulerItem = new HotspotSchedulerItem(getType(), getNextScheduleTime());
    }

    /* Constructor to pass schedulerItem and hotspotService instance */
    public ServiceHealthCheckTask(HotspotSchedulerItem schedulerItem, HotspotService hotspotService) {
        super(schedulerItem, hotspotService);
    }

    /* Return the type of the schedule item */
    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Set the tally of accumulated time for this task.
     *
     * @param ts This is only a SET mechanism.  No Arithmetic fun for you.
     */
    public static void setAccumulatedTime(long ts) {
        HotspotService hs = HotspotService.getInstance();
        if (hs != null) {
            SharedPreferences sharedprefs = hs.getContext().getSharedPreferences("hotspotservice", 0);
            SharedPreferences.Editor prefedit = sharedprefs.edit();
            prefedit.putLong(ACCUMULATED_TIME, ts);
            prefedit.commit();
        }
    }

    /**
     * Retrieve the tally of accumulated time for this task.
     */
    public static long getAccumulatedTime() {
        long ts = 0L;
        HotspotService hs = HotspotService.getInstance();

        if (hs != null) {
            SharedPreferences sharedprefs = hs.getContext()
                    .getSharedPreferences("hotspotservice", 0);

            // Returns 0 when nothing is stored yet or there is no service instance.
            ts = sharedprefs.getLong(ACCUMULATED_TIME, ts);
        }

        return ts;
    }

    /** Get the next scheduler item */
    @Override
    public HotspotSchedulerItem getNextSchedulerItem() {
        HotspotSchedulerItem sr = new HotspotSchedulerItem(getType(), getNextScheduleTime());

        return sr;
    }

    /** Get the next schedule time */
    @Override
    public long getNextScheduleTime() {
        long ts = INVALID_SCHEDULE_TIME;

        Context ctx = mHotspotService.getContext();
        HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();

        if (ctx == null) {
            Hotspot.hotspotLog(TAG, "null context");
        } else if (hotspotPolicy == null) {
            Hotspot.hotspotLog(TAG, "null policy");
        } else {
            // The policy value is in seconds: 3600 gives 3,600,000 ms. Values above about
            // 2,147,483 seconds overflow the int product.
            int millisec = hotspotPolicy.getValueInteger("service-healthcheck-interval") * 1000;

            if (millisec <= 0) {
                Hotspot.hotspotLog(TAG, "invalid schedule interval");
            } else {
                // Offset from getBaseScheduleTime(), not from the current time.
                ts = getBaseScheduleTime() + millisec;
                Hotspot.hotspotLog(TAG, "next scheduled time: " + ts);
            }
        }

        return ts;
    }

    /** Get the scheduler's priority */
    @Override
    public int priority() {
        return NORMAL_PRIORITY;
    }

    /** Execute the scheduled service health check. */
    @Override
    public void execute() {
        Date currts = new Date();
        Context ctx;
        HotspotPolicy hotspotPolicy;

        // Mark this task as running
        Hotspot.hotspotLog(TAG, "called execute for " + getType());
        // Marked running before the try, so the finally block always removes it, including on the
        // early null returns.
        mHotspotService.getHotspotScheduler().addRunningTask(getType());

        try {
            ctx = mHotspotService.getContext();
            hotspotPolicy = mHotspotService.getHotspotPolicy();

            if (ctx == null) {
                Hotspot.hotspotLog(TAG, "null context");
                return;
            } else if (hotspotPolicy == null) {
                Hotspot.hotspotLog(TAG, "null policy");
                return;
            }

            StringBuilder sb;
            Integer icallRejectFdThreshold = hotspotPolicy.getValueInteger(
                    "service-healthcheck-fdcounter-high-threshold");
            FileDescriptorCounter fdcounter = null;

            // An absent threshold falls back to the default of 700.
            if (icallRejectFdThreshold == null) {
                fdcounter = FileDescriptorCounter.countFiles();
            } else {
                fdcounter = FileDescriptorCounter.countFiles(icallRejectFdThreshold.intValue());
            }

            if (fdcounter == null) {
                Hotspot.hotspotLog(TAG, "Unable to generate fd count!");
            } else {
                Hotspot.hotspotLog(TAG, "FD count - " +
                                          fdcounter.getCount());

                // If the number of file descriptors has reached a threshold, dump them to the log
                if (fdcounter.isCountHigh()) {
                    // The capacity is only a starting size; the builder grows past it.
                    sb = new StringBuilder(50*1024);	// approximately 50KB of log space
                    sb.append("FD count high!  Dumping FDs:\n");
                    fdcounter.printWeightedCount(sb);
                    Hotspot.hotspotLog(TAG, sb.toString());
                }
            }
        } catch (Throwable t) {
            Hotspot.hotspotLog(TAG, "Throwable in scan list thread: " + t.toString());
            Hotspot.hotspotLogStackTrace(TAG, t);
        } finally {
            // Elapsed wall time is added on every run, including early returns and failures.
            // Example: 1200 ms stored plus a 35 ms run stores 1235.
            Date now = new Date();
            long timeused = getAccumulatedTime();
            setAccumulatedTime(timeused + (now.getTime() - currts.getTime()));
            // TYPE equals getType(), the same key added before the try.
            mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
        }
    }
}
