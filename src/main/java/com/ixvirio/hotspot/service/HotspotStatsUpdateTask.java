/*
 * Repeating scheduler task that asks the session reporter for refreshed counter values and keeps a
 * running total of how long those runs took. Each next run time is the base schedule time plus an
 * interval from the policy, and getNextSchedulerItem wraps that time in a new scheduler item.
 * execute registers itself as a running task with the service's scheduler and always unregisters
 * in its finally block, where it also adds its elapsed time to a total kept in the
 * "hotspotservice" preferences.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;

import java.util.Date;

public class HotspotStatsUpdateTask extends HotspotScheduler.HotspotSchedulableTask {
    /**
     * Fallback interval in seconds, used when the policy gives zero or less.
     */
    private static final int STATS_UPDATE_INTERVAL = 30;
    
    public static final String TYPE = HotspotStatsUpdateTask.class.getName();
    private static final String TAG = "HotspotStatsUpdateTask";
    public static final String ACCUMULATED_TIME = "hotspot-statsupdate-task-acc-time"; 

    /**
     * Overwrites the stored total with a commit; does nothing when no service instance exists.
     */
    public static void setAccumulatedTime(long ts) {
        HotspotService service = HotspotService.getInstance();

        if (service != null) {
            SharedPreferences prefs =
                service.getContext().getSharedPreferences("hotspotservice",
                        Context.MODE_PRIVATE);
            SharedPreferences.Editor prefedit = prefs.edit();
            
            prefedit.putLong(ACCUMULATED_TIME, ts);
            prefedit.commit();
        }
    }

    /**
     * 0 when no service exists or nothing has been stored yet.
     */
    public static long getAccumulatedTime() {
        HotspotService service = HotspotService.getInstance();
        
        if (service != null) {
            SharedPreferences prefs =
                service.getContext().getSharedPreferences("hotspotservice",
                        Context.MODE_PRIVATE);
            
            return prefs.getLong(ACCUMULATED_TIME, 0);
        }
        
        return 0;
    }
    
    
    /**
     * Builds a new scheduler item timed by getNextScheduleTime, whereas the other constructor
     * takes an existing item as given.
     */
    public HotspotStatsUpdateTask(HotspotService hotspotService) {
        super(hotspotService);
        mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(this.getType(), 
                this.getNextScheduleTime());
    }
    
    public HotspotStatsUpdateTask(HotspotScheduler.HotspotSchedulerItem item, HotspotService hotspotService) {
        super(item, hotspotService);
    }
    
    @Override
    public String getType() {
        return TYPE;
    }
    
    @Override
    public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
        HotspotScheduler.HotspotSchedulerItem item = new HotspotScheduler.HotspotSchedulerItem(this.getType(), 
                this.getNextScheduleTime());
        return item;
    }
    
    /**
     * Returns INVALID_SCHEDULE_TIME when the context or policy is missing. The policy value is in
     * seconds: 60 gives base time plus 60000 ms, while 0 or a negative value falls back to 30000
     * ms.
     */
    @Override
    public long getNextScheduleTime() {
        long nextscheduletime;
        Context ctx = mHotspotService.getContext();
        HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
        
        /* Make sure all pointers are fine. */
        if (ctx == null) {
            Hotspot.hotspotLog(TAG, "null context");
            return INVALID_SCHEDULE_TIME;
        }
        
        if (hotspotPolicy == null) {
            Hotspot.hotspotLog(TAG, "null policy");
            return INVALID_SCHEDULE_TIME;
        }
        
        int millisec = 1000 * hotspotPolicy.getValueInteger("stats-update-interval");
       
        if (millisec <= 0) {
            Hotspot.hotspotLog(TAG, "using default interval");
            millisec = STATS_UPDATE_INTERVAL * 1000;
        }
        nextscheduletime = this.getBaseScheduleTime() + millisec;
        
        Hotspot.hotspotLog(TAG, "next scheduled time: " + nextscheduletime);
        return nextscheduletime;
    }
    
    @Override
    public void execute() {
        // Taken before the try so the finally block can measure every run, including early
        // returns.
        Date currts = new Date();
        Hotspot.hotspotLog(TAG, "called execute for " + TYPE);
        mHotspotService.getHotspotScheduler().addRunningTask(TYPE);
        
        try {
            Context ctx = mHotspotService.getContext();
            HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
            mHotspotService.getHotspotRadioControl();
            HotspotSessionReporter hotspotSessionReport = 
                mHotspotService.getHotspotSessionReporter();

            /* Make sure all pointers are fine. */
            if (ctx == null) {
                Hotspot.hotspotLog(TAG, "null context");
                return;
            }
            
            if (hotspotPolicy == null) {
                Hotspot.hotspotLog(TAG, "null policy");
                return;
            }

            /* do a stats update */
            hotspotSessionReport.getUpdatedCounterValues(false);
        }
        catch (Throwable t) {
            Hotspot.hotspotLog(TAG, "Throwable in scan list thread: " + t.toString());
            Hotspot.hotspotLogStackTrace(TAG, t);
        } 
        finally {
            // Runs on every exit, including the null-check returns: a stored total of 5000 ms and
            // a 120 ms run leave 5120.
            Date now = new Date();
            long timeused = getAccumulatedTime();
            setAccumulatedTime(timeused + (now.getTime()-currts.getTime()));
            // Done last, so the task stays registered as running until its time has been added to
            // the total.
            mHotspotService.getHotspotScheduler().removeRunningTask(TYPE); 
        }
    }
    
    
}
