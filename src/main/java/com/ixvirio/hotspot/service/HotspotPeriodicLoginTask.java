/*
 * Runs a periodic login for a registered client as a scheduler task, timed from the policy value
 * keepalive-period. The scheduler places the task with getNextScheduleTime and then calls execute.
 * execute marks the task as running, asks the service to log in, has the service schedule the next
 * periodic login, and signals the service's wait object. The time each run of execute takes is
 * added to a total kept in the service's shared preferences, which the static accessors read and
 * write.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulableTask;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulerItem;

import java.util.Date;

public class HotspotPeriodicLoginTask extends HotspotSchedulableTask {
	private static final String TAG = "HotspotPeriodicLoginTask";

	public static final String TYPE = HotspotPeriodicLoginTask.class.getName();
	/**
	 * Preference key for the total milliseconds spent in execute; it differs from the QoS task's
	 * key, so the two totals are stored apart.
	 */
	public static final String ACCUMULATED_TIME = "hotspot-periodiclogin-task-acc-time";
	public static final String SKIP_QOS_PARAM = "skip-qos";

	static final int QOS_MODE_CVN_ONLY = 0;
	static final int QOS_MODE_LONG_PERIOD = 1;
	static final int QOS_MODE_SHORT_PERIOD = 2;

	public HotspotPeriodicLoginTask(HotspotService hotspotService) {
		super(hotspotService);
		// getNextScheduleTime reads mHotspotService, so super must set it before this call; with
		// no context, no policy or a non-positive interval the item gets INVALID_SCHEDULE_TIME.
		mSchedulerItem = new HotspotSchedulerItem(getType(),
				getNextScheduleTime());
	}

	public HotspotPeriodicLoginTask(HotspotSchedulerItem item,
			HotspotService hotspotService) {
		super(item, hotspotService);
	}

	public String getType() {
		return TYPE;
	}
	
	/**
	 * Does nothing when no service instance exists; otherwise writes the total to the private
	 * "hotspotservice" preferences with a blocking commit.
	 */
	public static void setAccumulatedTime(long ts) {
		HotspotService hse = HotspotService.getInstance();
		if(hse!=null){
			SharedPreferences prefs = hse.getContext().getSharedPreferences(
					"hotspotservice", 0);
			SharedPreferences.Editor prefedit = prefs.edit();
			prefedit.putLong(ACCUMULATED_TIME, ts);
			prefedit.commit();
		}
	}

	/**
	 * Returns 0 when no service instance exists or the key has never been written.
	 */
	public static long getAccumulatedTime() {
		long ts = 0;
		HotspotService hse = HotspotService.getInstance();
		if(hse!=null){
			SharedPreferences prefs = hse.getContext().getSharedPreferences(
					"hotspotservice", 0);
			ts = prefs.getLong(ACCUMULATED_TIME, 0);
		}
		return ts;
	}

	/**
	 * Returns null, so the scheduler gets no follow-up item from this task; execute instead calls
	 * schedulePeriodicLogin on the service.
	 */
	@Override
	public HotspotSchedulerItem getNextSchedulerItem() {
		return null;
	}

	@Override
	public long getNextScheduleTime() {
		Context context = mHotspotService.getContext();

		HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();

		long ts = INVALID_SCHEDULE_TIME;

		if (context == null) {
			Hotspot.hotspotLog(TAG, "null context");
			ts = INVALID_SCHEDULE_TIME;
		} else if (hotspotPolicy == null) {
			Hotspot.hotspotLog(TAG, "null policy");
			ts = INVALID_SCHEDULE_TIME;
		} else {
			// Policy value is in seconds: keepalive-period 300 gives 300000 ms, so ts becomes the
			// base time plus 300000. The product is an int, so values above 2147483 seconds wrap.
			int millisec = hotspotPolicy.getValueInteger("keepalive-period")*1000;

			if(millisec<=0) {
				Hotspot.hotspotLog(TAG, "invalid interval");
				ts = INVALID_SCHEDULE_TIME;
			} else {
				ts = getBaseScheduleTime() + millisec;
				Hotspot.hotspotLog(TAG, "next scheduled time: " + ts);
			}
		}

		return ts;
	}

	@Override
	public int priority() {
		return HIGH_PRIORITY;
	}

	@Override
	public void execute() {
		// Start time for the accumulated total, taken before any work so the logging and
		// running-task bookkeeping are counted too.
		Date currts = new Date();
		Hotspot.hotspotLog(TAG, "called execute for " + TYPE);
		// Registered before the try, so the finally block runs removeRunningTask after any outcome
		// of the try.
		mHotspotService.getHotspotScheduler().addRunningTask(TYPE);
		try {
			Hotspot.hotspotLog(TAG, "Periodic Login");
			Context context = mHotspotService.getContext();
			// An unregistered client skips the login but still reaches finally, so the time total
			// and running-task entry are still updated.
			if (HotspotService.isSignupComplete(context)) {
				mHotspotService.mDoingPeriodicAliveCheck=true;
				// Both service flags are set before setHotspotLogin runs; the QoS flag takes the
				// boolean SKIP_QOS_PARAM from this task's scheduler item.
				mHotspotService.mDoQoSCheckAtLoginComplete = mSchedulerItem.getParameterAsBoolean(SKIP_QOS_PARAM);
				mHotspotService.setHotspotLogin("Periodic Login");
				mHotspotService.schedulePeriodicLogin();
				HotspotService.signalWaitObject();
			} else {
				Hotspot.hotspotLog(TAG, "client is not registered skipping periodic login");
			}
		} catch (Throwable t) {
			Hotspot.hotspotLog(TAG, "Throwable in scan list thread: " + t.toString());
			Hotspot.hotspotLogStackTrace(TAG,t);
		} finally {
			Date now = new Date();			
			// Example: a stored total of 1500 ms and a 200 ms run leave 1700 ms.
			long timeused = getAccumulatedTime();
			timeused = timeused + (now.getTime() - currts.getTime());
			setAccumulatedTime(timeused);
                        mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
		}
	}
}
