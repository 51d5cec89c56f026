/*
 * Periodically drives Wi-Fi radio control from a single-thread scheduled executor. reset schedules
 * execute at a fixed rate of at least 10 seconds. Unless cvnDisabled or passiveMode is true, each
 * run checks context, policy, airplane mode and access point mode, then the user and app backoff
 * periods. Only past all of them may it run a pending external-trigger scan and call
 * doPeriodicCheck on HotspotRadioControl.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SchedulerForRadioControl {
	private final String TAG = "SchedulerForRadioControl";			
	
	int mFrequency;
	
	private ScheduledExecutorService scheduler = null;
	ScheduledFuture mFutureTask = null;
	HotspotService mHotspotService = null;
	
	public SchedulerForRadioControl(boolean active) {
		if(!active) 
			stop();
		else
			start();
	}
	
	private static final int MAX_PREFERRED_LIST_SIZE = 100;
	
	public void start() {
		scheduler = Executors.newScheduledThreadPool(1);
	}
	
	private final void execute() {
		Hotspot.hotspotLog(TAG, "called execute for SchedulerForRadioControl");
		if(!HotspotService.getInstance().cvnDisabled() && !HotspotService.getInstance().passiveMode()){
			try {
				mHotspotService = HotspotService.getInstance();
				Context context = mHotspotService.getContext();
				HotspotPolicy policy = mHotspotService.getHotspotPolicy();
				HotspotRadioControl radioCtrl = mHotspotService.getHotspotRadioControl();
				WiFiManager wm = mHotspotService.getWiFiManager();

				if (context == null) {
					Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: null context");
				} else if (policy == null) {
					Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: null policy");
				} else if (HotspotRadioControl.isAirplaneMode(context)) {
					Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: Airplane Mode, returning");
				} else if (wm.isWifiApEnabled()) {
					Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: Access Point Mode enabled, returning");
				} else {
					// This branch only logs; control goes on to the backoff checks below.
					if (wm.isWifiEnabled() == true) {
						Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: WiFi already enabled, returning");
					}
					// The user backoff is checked before the app backoff; the logged value is
					// turned into a Date, so it is an epoch time in milliseconds.
					if (radioCtrl.isWithinWifiDisabledTimeoutPeriod()) {
						long backoff = radioCtrl.getWifiDisabledTimeoutPeriod();
						Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: Within user disabled wifi backoff period, backing off until: " + new Date(backoff));
					} else if (radioCtrl.isWithinWifiAppDisabledTimeoutPeriod()) {
						long backoff = radioCtrl.getWifiAppDisabledTimeoutPeriod();
						Hotspot.hotspotLog(TAG, "X-Radio PeriodicRadioControl Trigger: Within application disabled wifi backoff period, backing off until: " + new Date(backoff));
					} else {
						// Scans only when the trigger still wants a scan and more than the
						// hysteresis limit of scans are used up; e.g. initial 5, limit 3 and
						// remaining 1 give 4 < 5 and scan, while remaining 2 gives 5 < 5 and does
						// not.
						if ((HotspotRadioControl.getExternalTriggerNeedsScanningResponse() == true) &&
						   ((radioCtrl.remainingExternalTriggerScans()+policy.getValueInteger("scan-list-hysteresis-valid-limit"))  < radioCtrl.initialExternalTriggerScans()))
						{
							ScanList result = new ScanList (mHotspotService);
							if (result.getActive().size() == 0) {
								Hotspot.hotspotLog(TAG, "X-Radio No AP found");
								// An empty active list means no access point was found, so the
								// connecting response is cleared too.
								HotspotRadioControl.setExternalTriggerNeedsConnectingResponse(false);
							}
							HotspotRadioControl.setExternalTriggerNeedsScanningResponse(false);
						}
						// This runs whether or not the scan above happened.
						radioCtrl.doPeriodicCheck();
					}
				}
			} catch (Throwable t) {
				Hotspot.hotspotLog(TAG, "Throwable in scan list thread: " + t.toString());
				Hotspot.hotspotLogStackTrace(TAG, t);
			}
		}
	}
	public void reset(int frequency, boolean runNow) {
		if(scheduler == null ) 
			start();

		// never run more often than every 10 seconds
		mFrequency = frequency < 10000 ? 10000 : frequency;
		Hotspot.hotspotLog(TAG, Log.INFO, "reset(frequency=" + mFrequency);
		stop();
		Runnable updateRunnable = new Runnable() {

			public void run() {
				execute();
			}
		};

		// runNow starts the first run at once; otherwise it waits one period.
		mFutureTask = scheduler.scheduleAtFixedRate(updateRunnable, runNow ? 0
				: mFrequency, mFrequency, TimeUnit.MILLISECONDS);
	}

	public void stop() {
		if (mFutureTask != null)
			mFutureTask.cancel(true);
	}
	
}
