/*
 * Schedulable task that periodically hands a fresh scan list to the HND singleton so it can
 * process notifications. Its next run time is the scheduler's base time plus an interval taken
 * from the service policy, falling back to ten minutes. Each execute registers itself as running
 * with the scheduler and unregisters in finally. It also adds its elapsed time to a running total
 * kept in the service's "hotspotservice" preferences.
 */
package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.Date;

///////////////////////////////////////////////////////////////
// HotspotHNDTask
///////////////////////////////////////////////////////////////
public class HotspotHNDTask extends HotspotScheduler.HotspotSchedulableTask {
	public static final String TYPE = HotspotHNDTask.class.getName();
	private static final String TAG = "HotspotHNDTask";
	private Context mContext = null;

	// This is used to store the accumulated HND task time in the
	//hotspot service bundle
	public static final String ACCUMULATED_TIME = "hotspot-statsupdate-task-acc-time";
	
       	// default to 10 min
        // Default interval when you can't get an interval from the policy
        private static final int HND_EVALUATION_INTERVAL = 10 * 60;

	// ctor
	public HotspotHNDTask(HotspotScheduler.HotspotSchedulerItem hsi, HotspotService hs) {
		super(hsi, hs);
		mContext = hs.getContext();
	}

	// ctor
	public HotspotHNDTask(HotspotService hs)
	{
		super(hs);

		// getNextScheduleTime takes its context from the service, so it works here even though
		// mContext is assigned only afterwards.
		mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
		mContext = hs.getContext();
	}
	
	@SuppressLint("CommitPrefEdits")
	public static void setAccumulatedTime(long value) {
		HotspotService hs = HotspotService.getInstance();
		// With no running service the value is silently dropped, and getAccumulatedTime likewise
		// returns 0.
		if (hs != null) {
		    SharedPreferences settings = hs.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		    Editor prefedit = settings.edit();
		    prefedit.putLong(ACCUMULATED_TIME, value);
		    prefedit.commit();
		}
	}

	public static long getAccumulatedTime() {
	    HotspotService hs = HotspotService.getInstance();
	    long acctime = 0;
	    if (hs != null) {
		SharedPreferences settings = hs.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		acctime = settings.getLong(ACCUMULATED_TIME, 0);
	    }
	    return acctime;
	}

	// Return the type of task
	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem()
	{
		HotspotScheduler.HotspotSchedulerItem ti = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());

		return (ti);
	}

	@Override
	public long getNextScheduleTime() {
	        long nexttime = INVALID_SCHEDULE_TIME;
		Context ctx = mHotspotService.getContext();

		// A missing context yields INVALID_SCHEDULE_TIME instead of a time.
		if (ctx == null) {
		        Hotspot.hotspotLog(TAG, "null context");
		        return (INVALID_SCHEDULE_TIME);
		}

                // default value in msec
                int reporting_int_msec = HND_EVALUATION_INTERVAL*1000;

		// interval is in seconds; convert to msec
        	int interval = mHotspotService.getHotspotPolicy().getValueInteger("net-detect-evaluation-interval") * 1000;
        	// The policy value is in seconds, so 300 gives 300000 ms; 0 or a negative value keeps
        	// the 600000 ms default.
        	if (interval > 0) {
                       reporting_int_msec = interval;
                } else {
                       // interval is invalid/or unknown
                       // restore default
                       Hotspot.hotspotLog(TAG, "using default interval");
 		}

		// The interval is added to the base time; with a base of 1000000 ms and the default
		// interval, the next run is at 1600000 ms.
		nexttime = getBaseScheduleTime()+ reporting_int_msec;
		Hotspot.hotspotLog(TAG, "next scheduled time: " + nexttime);

		return (nexttime);
	}

	@Override
	public void execute() {
	        Date ts_start = new Date(); // Time before
	        Hotspot.hotspotLog(TAG, "called execute for " + TYPE);
		// Registered before the try so that the removeRunningTask in finally always pairs with it,
		// including the early return on a null context.
		mHotspotService.getHotspotScheduler().addRunningTask(TYPE);
		try {
	    		Context ctx = mHotspotService.getContext();

	    		if (ctx == null) {
		    		Hotspot.hotspotLog(TAG, "null context");
		    		return;
	    		}
			HND hnd = HND.getInstance();
			// get the list of scanned networks
			ScanList sl = new ScanList(mHotspotService);
			// Any Throwable from building the ScanList or from HND is logged with its stack trace
			// and not rethrown, so the scheduler sees a normal return.
			hnd.processHndNotifications(sl);
		} catch (Throwable t) {
	    		Hotspot.hotspotLog(TAG, "Throwable in scan list thread: " + t.toString());
	    		Hotspot.hotspotLogStackTrace(TAG, t);
		} finally
		{
		    Date ts_end = new Date();
		    // Elapsed time in ms is added even when the run failed or returned early, so the total
		    // counts every execute.
		    long timeused = getAccumulatedTime();
                    setAccumulatedTime(timeused + (ts_end.getTime()-ts_start.getTime() ));

		    mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
		}
	}
}
