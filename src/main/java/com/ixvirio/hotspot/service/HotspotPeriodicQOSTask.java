/*
 * Runs a periodic QoS test on the current network as a scheduler task. getNextScheduleTime picks
 * its interval from the policy: keepalive-period or qos-test-interval, depending on
 * periodic-qos-mode. getNextSchedulerItem hands the scheduler a new item each time, so the task
 * keeps re-arming itself. execute marks the task as running and checks for a context and a policy.
 * It then has the QoE object compute traffic stats and run a QoS check for the current ssid and
 * bssid. Run time goes into a total in the service's shared preferences.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulableTask;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulerItem;

import java.util.Date;

public class HotspotPeriodicQOSTask extends HotspotSchedulableTask {
	private static final String TAG = "HotspotPeriodicQOSTask";

	public static final String TYPE = HotspotPeriodicQOSTask.class.getName();
	public static final String ACCUMULATED_TIME = "hotspot-periodicqos-task-acc-time";

	static final int QOS_MODE_CVN_ONLY = 0;
	static final int QOS_MODE_LONG_PERIOD = 1;
	static final int QOS_MODE_SHORT_PERIOD = 2;
	
	static final long QOS_MIN_INTERVAL_GRANULARITY = 60000; /*millisecs*/
	static final long QOS_MIN_INTERVAL_DELTA = 1000; /*millisecs*/

	public HotspotPeriodicQOSTask(HotspotService hotspotService) {
		super(hotspotService);
		mSchedulerItem = new HotspotSchedulerItem(getType(),
				getNextScheduleTime());
	}

	public HotspotPeriodicQOSTask(HotspotSchedulerItem item,
			HotspotService hotspotService) {
		super(item, hotspotService);
	}

	public String getType() {
		return TYPE;
	}
	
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

	@Override
	public HotspotSchedulerItem getNextSchedulerItem() {
		// Unlike the login and radio-control tasks, returns a fresh item timed by
		// getNextScheduleTime, so the scheduler can re-arm this task after each run. That time may
		// be INVALID_SCHEDULE_TIME.
		HotspotSchedulerItem hsi = new HotspotSchedulerItem(getType(), getNextScheduleTime());
		return hsi;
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
			// Mode 1 (QOS_MODE_LONG_PERIOD) reuses the login keepalive-period, and every other
			// mode value, 0 and 2 included, uses qos-test-interval. Example: mode 2 with
			// qos-test-interval 60 gives the base time plus 60000 ms.
			int mode = hotspotPolicy.getValueInteger(
					"periodic-qos-mode");
			int millisec = 0;
			if (mode == QOS_MODE_LONG_PERIOD) {
				millisec = hotspotPolicy.getValueInteger(
						"keepalive-period") * 1000;
			} else {
				millisec = hotspotPolicy.getValueInteger(
						"qos-test-interval")*1000;
			}

			// A zero or negative interval yields INVALID_SCHEDULE_TIME instead of a time at or
			// before the base.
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
		Date currts = new Date();
		Hotspot.hotspotLog(TAG, "called execute for " + TYPE);
		mHotspotService.getHotspotScheduler().addRunningTask(TYPE);
		try {
			Hotspot.hotspotLog(TAG, "Qos Test");
			Context context = mHotspotService.getContext();
			HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
			mHotspotService.getHotspotRadioControl();
			mHotspotService.getHotspotSessionReporter();
			HotspotQoE hotspotQoe = mHotspotService.getHotspotQoE();

			// These early returns still run the finally block, so the running-task entry is
			// removed and the elapsed time is added.
			if (context == null) {
				Hotspot.hotspotLog(TAG, "null context");
				return;
			} else if (hotspotPolicy == null) {
				Hotspot.hotspotLog(TAG, "null policy");
				return;
			}
			
			// The same ssid and bssid go to both QoE calls, traffic stats first and then the QoS
			// check.
			String ssid = mHotspotService.getCurrentSsid();
			String bssid = mHotspotService.getCurrentBssid();
			
			hotspotQoe.calcQoSTrafficStats(ssid, bssid);
			hotspotQoe.doQoSCheck(ssid, bssid);
		} catch (Throwable t) {
			Hotspot.hotspotLog(TAG, "Throwable in QoS test thread: " + t.toString());
			Hotspot.hotspotLogStackTrace(TAG,t);
		} finally {
			Date now = new Date();			
			// Example: a stored total of 4000 ms and a 350 ms test leave 4350 ms.
			long timeused = getAccumulatedTime();
			timeused = timeused + (now.getTime() - currts.getTime());
			setAccumulatedTime(timeused);
                        mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
		}
	}	
}
