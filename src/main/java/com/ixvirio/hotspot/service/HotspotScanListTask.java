/*
 * Periodic scheduler task that refreshes Wi-Fi scan results and hands them to HotspotService for
 * processing. getNextScheduleTime reads the policy interval in seconds and adds it to the base
 * schedule time, and getNextSchedulerItem wraps that time in a new scheduler item. execute first
 * registers the task as running with the scheduler. It skips all work during a profile update or
 * when cvnDisabled reports true. Otherwise it may start a scan, then trims and cleans lists before
 * processing the results, and it unregisters itself in finally. Time spent in each run that
 * reaches the try block is summed in shared preferences under ACCUMULATED_TIME.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulableTask;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulerItem;

import java.util.Date;

public class HotspotScanListTask extends HotspotSchedulableTask
{
    public final static String TYPE = HotspotScanListTask.class.getName();
    public final static String ACCUMULATED_TIME = "hotspot-scanlist-task-acc-time";
	/**
	 * Cap passed to trimPreferredList before each round of scan processing.
	 */
	private final static int MAX_PREFERRED_LIST_SIZE = 100;    
    private static final String TAG = "HotspotScanListTask";
    
    public HotspotScanListTask(HotspotService hs) {
    	super(hs);
        // A new task computes its first run time right away; if the service has no context or
        // policy, the item carries INVALID_SCHEDULE_TIME.
        mSchedulerItem = new HotspotSchedulerItem(getType(), getNextScheduleTime());
    }
    
    /**
     * Rebuilds a task around an existing scheduler item, keeping that item's stored schedule time.
     */
    public HotspotScanListTask(HotspotSchedulerItem item, HotspotService hs) {
    	super(item, hs);
    }
    
    public String getType() {
    	return TYPE;
    }
    
    /**
     * Does nothing when no HotspotService instance exists; commit writes synchronously to the
     * private "hotspotservice" preferences.
     */
    public static void setAccumulatedTime(long ts) {
    	HotspotService hs = HotspotService.getInstance();
    	if (hs != null) {
    		Context ctx = hs.getContext();
    		SharedPreferences prefs = ctx.getSharedPreferences("hotspotservice", 0);
    		SharedPreferences.Editor prefedit = prefs.edit();
    		prefedit.putLong(ACCUMULATED_TIME,  ts);
    		prefedit.commit();
    	}    	
    }
    
    /**
     * Returns 0 both when nothing is stored yet and when the service instance is null.
     */
    public static long getAccumulatedTime() {
    	HotspotService hs = HotspotService.getInstance();
    	if (hs != null) {
    		Context ctx = hs.getContext();
    		SharedPreferences prefs = ctx.getSharedPreferences("hotspotservice", 0);
    		return prefs.getLong(ACCUMULATED_TIME,  0);
    	}
    	return 0;
    }
   
    public HotspotSchedulerItem getNextSchedulerItem() {
    	// Built fresh on each call, so its time reflects the base time and policy at the moment of
    	// the call.
    	HotspotSchedulerItem item = new HotspotSchedulerItem(getType(), getNextScheduleTime());
    	return item;
    }
    
    public long getNextScheduleTime() {
        long retVal;
        long millisec;
        Context ctx = mHotspotService.getContext();
        HotspotPolicy policy = mHotspotService.getHotspotPolicy();

        if (ctx == null) {
            Hotspot.hotspotLog(TAG,"null context");
            retVal = INVALID_SCHEDULE_TIME;
        } else if (policy == null) {
            Hotspot.hotspotLog(TAG,"null policy");
            retVal = INVALID_SCHEDULE_TIME;
        } else {
            // The policy value is in seconds; for example an interval of 300 gives 300000 ms added
            // to the base time. An interval of zero or less yields INVALID_SCHEDULE_TIME.
            millisec = policy.getValueInteger("scan-list-schedule-interval")*1000;
            
            if (millisec <= 0) {
                Hotspot.hotspotLog(TAG,"invalid schedule interval");
                retVal =  INVALID_SCHEDULE_TIME;
            } else {
                retVal = getBaseScheduleTime() + millisec;
                Hotspot.hotspotLog(TAG,"next scheduled time: " + retVal);
            }
        }
        return retVal;
    }
    
    public int priority() {
        return HIGHEST_PRIORITY;
    }
    
    public void execute() {
		Date currts = new Date();
        Hotspot.hotspotLog(TAG,"called execute for " + TYPE);
        // Registered before any early exit, and every exit path below removes it again.
        mHotspotService.getHotspotScheduler().addRunningTask(TYPE);
        
        // We will pause the scan list if we are in profile update
        boolean inProfileUpdate = mHotspotService.isProfileUpdateRunning();
        // This return is outside the try block, so skipped runs add nothing to the accumulated
        // time.
        if (inProfileUpdate || (mHotspotService.cvnDisabled())) {
            if (inProfileUpdate) {
            	Hotspot.hotspotLog(TAG,6,
                        ">>>>>>>>> Scan list not run because profile is being updated <<<<<<<<");
            }
            mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
            return;
        }
        
        try {
            Context ctx = mHotspotService.getContext();
            HotspotPolicy policy = mHotspotService.getHotspotPolicy();
            long scanTime;
           
            if (ctx == null) {
                Hotspot.hotspotLog(TAG,"null context");
                // Returning inside try still runs the finally block, which records elapsed time
                // and unregisters the task.
                return;
            } else if (policy == null) {
                Hotspot.hotspotLog(TAG,"null policy");
                return;
            }

            SharedPreferences prefs = ctx.getSharedPreferences("hotspotservice", 0);
            scanTime = prefs.getLong("next-scan-time", -1);
            
            // A scan is requested when no next-scan-time has been stored (-1) or the stored time
            // is still in the future. Once that time has passed, processing uses whatever results
            // are already available without requesting a new scan.
            if (scanTime == -1 || scanTime > System.currentTimeMillis()) {
                /* First scan or a scan was started, get latest list. */
                WiFiManager wm = HotspotRadioControl.selectWiFiManager(ctx);
                if (wm != null) {
                    wm.startScan();
                }
            }
            
            // Set before processing list
            mHotspotService.setScanResultsAvail();
            
            // The EULA is shown at most once this way: setFirstScanProcessed(true) runs before
            // showing it, so later runs fail the last condition.
            if (!mHotspotService.getGlobalTCAccepted() && !mHotspotService.mEulaNoticeDisplayed
            		&& policy.getValueBoolean("show-eula-on-first-scan") && !mHotspotService.isFirstScanProcessed()) {
            	mHotspotService.setFirstScanProcessed(true);
            	HotspotNotificationManager.getInstance().showGlobalEULA();
            }
            
            // Cleanup the preferred list to get below the limit
            mHotspotService.trimPreferredList(MAX_PREFERRED_LIST_SIZE, false);
            
            // Must clean before processing list
            mHotspotService.clearExpiredBlacklistEntries();
            // In the normal path this runs between setScanResultsAvail and setScanResultsUnavail,
            // after the preferred list is trimmed and expired blacklist entries are cleared.
            mHotspotService.doProcessScanResults();
            
            mHotspotService.setScanResultsUnavail();

        } catch (Throwable t) {
        	// Any Throwable, including errors, is logged with its stack trace and not propagated
        	// to the caller.
        	Hotspot.hotspotLog(TAG, "Throwable in scan list thread: " + t.toString());
        	Hotspot.hotspotLogStackTrace(TAG, t);
        } finally {
            Date tryts = new Date();
        	long timeUsed = getAccumulatedTime();
        	// Adds this run's wall-clock time to the stored total; for example a stored 5000 ms
        	// plus a run of 1200 ms stores 6200 ms. If no service instance exists, the addition is
        	// dropped.
        	setAccumulatedTime(timeUsed + (tryts.getTime() - currts.getTime()));
            mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
        }

    }

}
