/*
 * Polls the radio-control logic at the interval set by radio-control-policy-poll-period. execute
 * tests conditions in a fixed order. Airplane mode, access point mode or WiFi already on cancel
 * the scheduled item. A user or app WiFi-disabled backoff moves the item to the end of that
 * backoff. Otherwise the task may clear the external-trigger scanning flags, then runs the
 * periodic check and schedules the next one. Unlike the other periodic tasks it keeps no
 * accumulated time.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulableTask;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulerItem;

import java.util.Date;

public class HotspotPeriodicRadioControlTask extends HotspotSchedulableTask {
	private static final String TAG = "HotspotPeriodicRadioControlTask";

	public static final String TYPE = HotspotPeriodicRadioControlTask.class.getName();
	
	public HotspotPeriodicRadioControlTask(HotspotService hotspotService) {
		super(hotspotService);
		mSchedulerItem = new HotspotSchedulerItem(getType(),
				getNextScheduleTime());
	}

	public HotspotPeriodicRadioControlTask(HotspotSchedulerItem item,
			HotspotService hotspotService) {
		super(item, hotspotService);
	}
	
	public String getType() {
		return TYPE;
	}
	
	@Override
	public HotspotSchedulerItem getNextSchedulerItem() {
		// Returns null; the next poll comes from schedulePeriodicRadioControlCheck at the end of a
		// full run of execute.
		return null;
	}

	@Override
	public long getNextScheduleTime() {
		Context context = mHotspotService.getContext();

		HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();

		long ts = INVALID_SCHEDULE_TIME;

		if (context == null) {
			Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: null context");
			ts = INVALID_SCHEDULE_TIME;
		} else if (hotspotPolicy == null) {
			Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: null policy");
			ts = INVALID_SCHEDULE_TIME;
		} else {
			
			// Seconds to milliseconds: a poll period of 30 gives the base time plus 30000 ms; zero
			// or less gives INVALID_SCHEDULE_TIME.
			int millisec = hotspotPolicy.getValueInteger("radio-control-policy-poll-period")*1000;

			if(millisec<=0) {
				Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: invalid interval");
				ts = INVALID_SCHEDULE_TIME;
			} else {
				ts = getBaseScheduleTime() + millisec;
				Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: next scheduled time: " + ts);
			}
		}

		return ts;
	}

	@Override
	public void execute() {
		Hotspot.hotspotLog(TAG, "called execute for " + TYPE);
		mHotspotService.getHotspotScheduler().addRunningTask(TYPE);
		try {
			Context context = mHotspotService.getContext();
			HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
			HotspotRadioControl hotspotRadioControl = mHotspotService.getHotspotRadioControl();
			WiFiManager wifiManager = mHotspotService.getWiFiManager();
			
			if (context == null) {
				Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: null context");
				return;
			} else if (hotspotPolicy == null) {
				Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: null policy");
				return;
			}

			// Each early return skips doPeriodicCheck and the rescheduling call below, but finally
			// still removes the running-task entry. Airplane mode is tested first, so it cancels
			// the item even when WiFi or the access point is also on.
			if(HotspotRadioControl.isAirplaneMode(context)){
				mHotspotService.getHotspotScheduler().cancelScheduleItem(TYPE);
				Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: Airplane Mode, returning");
				return;
			} else if(wifiManager.isWifiApEnabled()) {
				mHotspotService.getHotspotScheduler().cancelScheduleItem(TYPE);
				Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: Access Point Mode enabled, returning");
				return;
			} else if (wifiManager.isWifiEnabled()) {
				mHotspotService.getHotspotScheduler().cancelScheduleItem(TYPE);
				Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: WiFi already enabled, returning");
				return;
			} else if(hotspotRadioControl.isWithinWifiDisabledTimeoutPeriod()) {
				// The backoff value is used as an absolute time: it is logged as a Date and passed
				// to rescheduleItem as the new run time.
				long backoff = hotspotRadioControl.getWifiDisabledTimeoutPeriod();
				Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: Within user disabled wifi backoff period, backing off until: "+new Date(backoff));
				mHotspotService.getHotspotScheduler().rescheduleItem(TYPE, backoff);
				return;
			} else if(hotspotRadioControl.isWithinWifiAppDisabledTimeoutPeriod()) {
				long backoff = hotspotRadioControl.getWifiAppDisabledTimeoutPeriod();
				Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: Within application disabled wifi backoff period, backing off until: "+new Date(backoff));
				mHotspotService.getHotspotScheduler().rescheduleItem(TYPE, backoff);
				return;
			} else if(HotspotRadioControl.getExternalTriggerNeedsScanningResponse()) {
				// initial minus remaining is the number of scans already used; the flags are
				// cleared only once that count exceeds the policy limit. Example: initial 5,
				// remaining 1, limit 3 gives 3 + 1 = 4 < 5, so the branch runs, since 4 scans
				// exceed 3.
				int remaining = hotspotRadioControl.remainingExternalTriggerScans();
				int policy = hotspotPolicy.getValueInteger("scan-list-hysteresis-valid-limit");
				int initial = hotspotRadioControl.initialExternalTriggerScans();

				if((policy + remaining) < initial) {
					// A new scan list with no active entries also clears the connecting-response
					// flag, so an empty scan past the limit clears both flags.
					ScanList sl = new ScanList(mHotspotService);
					if(sl.getActive().size() == 0) {
						Hotspot.hotspotLog(TAG, "X-Radio No AP found");
						HotspotRadioControl.setExternalTriggerNeedsConnectingResponse(false);
					}
					HotspotRadioControl.setExternalTriggerNeedsScanningResponse(false);		
				}
			}
			
			// Reached when no branch above returned, including when the scanning flag is unset or
			// the scan count is still within the limit.
			hotspotRadioControl.doPeriodicCheck();
			hotspotRadioControl.schedulePeriodicRadioControlCheck();
		} catch (Throwable t) {
			Hotspot.hotspotLog(TAG, "Throwable in scan list thread: " + t.toString());
			Hotspot.hotspotLogStackTrace(TAG,t);
		} finally {
                        mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
		}
	}

}
