/*
 * Runs periodic scan-list passes on a single-thread scheduler, using state held by the
 * HotspotService singleton. reset() cancels any pending task and schedules execute() at a fixed
 * rate, and stop() cancels it. Each pass may request a Wi-Fi scan, marks scan results available,
 * processes them, then marks them unavailable before auto-connect evaluation and Wi-Fi traffic
 * recording. reset() uses the executor that start() creates, so start() must run first.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.TrafficStats;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SchedulerForScanList {
	private final String TAG = "SchedulerForScanList";
	private ScheduledExecutorService scheduler;
	ScheduledFuture mFutureTask;
	int mFrequency;

	/**
	 * When start is false, no executor is created, so start() must be called before reset().
	 */
	public SchedulerForScanList(boolean start) {
		if(!start) {
			stop();			
		} else {
			start();
		}
	}

	public void start() {
		scheduler = Executors.newScheduledThreadPool(1);
	}	
	
	public void execute() {
		Hotspot.hotspotLog(TAG, "called execute for ScanListScheduler");
		if(HotspotService.getInstance().cvnDisabled() || HotspotService.getInstance().passiveMode()) {
			Hotspot.hotspotLog(TAG, "execute(): CVN is disabled or in passive mode");
			return;
		}
		
		try {
			Context ctx = HotspotService.getInstance().getContext();
			HotspotPolicy hotspotPolicy = HotspotService.getInstance().getHotspotPolicy();
			
			if (ctx == null) {
				Hotspot.hotspotLog(TAG, "null context");
				return;
			} else if (hotspotPolicy == null) {
				Hotspot.hotspotLog(TAG, "null policy");
				return;
			}
			
			SharedPreferences prefs = ctx.getSharedPreferences("hotspotservice", 0);
			
			long nextscantime = 0;
			nextscantime = prefs.getLong("next-scan-time", -1);
			// A scan is requested when no next-scan-time is stored (-1) or the stored time is
			// still ahead; with a stored 5000 and a current time of 6000, no scan is requested
			// here.
			if (nextscantime == -1 || nextscantime > System.currentTimeMillis()) {
				

			//////////////////////////////////////////////////
			// Request a manual scan
			//////////////////////////////////////////////////
			
				WiFiManager wm = HotspotRadioControl.selectWiFiManager(ctx);
				if (wm != null) {
					Hotspot.hotspotLog(TAG, "Requesting a scan now");
					wm.startScan();
				}
			}

			//////////////////////////////////////////////////
			// Update our availability of scan results
			//////////////////////////////////////////////////
			HotspotService.getInstance().setScanResultsAvail();

			//////////////////////////////////////////////////
			// EULA dialog needs to show up on first scan result
			//////////////////////////////////////////////////
			if (!HotspotService.getInstance().getGlobalTCAccepted() && !HotspotService.getInstance().mEulaNoticeDisplayed) {
				// The first-scan flag is set before the EULA is shown, so later passes skip it and
				// the notice appears at most once.
				if (hotspotPolicy.getValueBoolean("show-eula-on-first-scan")) {
					if (!HotspotService.getInstance().isFirstScanProcessed()) {
						HotspotService.getInstance().setFirstScanProcessed(true);
						HotspotNotificationManager.getInstance().showGlobalEULA();
					} 
				}
			}
			
			//////////////////////////////////////////////////
			// Trim the preferred list
			//////////////////////////////////////////////////
			
			HotspotService.getInstance().trimPreferredList(100, false);
			
			//////////////////////////////////////////////////
			// Remove expired blacklist entries
			//////////////////////////////////////////////////
			HotspotService.getInstance().clearExpiredBlacklistEntries();
			
			// Process the scan results
			HotspotService.getInstance().doProcessScanResults();
			
			// Make sure that the scan results don't get processed again
			HotspotService.getInstance().setScanResultsUnavail();
			
			//////////////////////////////////////////////////
			// Do our AutoConnect evaluation of network list
			//////////////////////////////////////////////////
			
			
			if (!HotspotService.getInstance().cvnDisabled() &&
					HotspotService.getInstance().autoConnectEnabled()) {
				// CVN is checked again here, since it may have been disabled while the scan
				// results were processed.
				HotspotService.getInstance().getIntelligentNetworkManager().evaluateNetwork();
			} else {
				Hotspot.hotspotLog(TAG, "evaluateNetwork(): CVN is disabled or AutoConnect is disabled");
			}

			HotspotService.getInstance().printCommaSeparatedLTEStats();
			
			// Record the Wi-Fi traffic on this scan list trigger.
			HotspotStatistics hs = HotspotService.getInstance().getHotspotStatistics();
			// The values read here are recorded on every pass.
			TrafficStats ts = new TrafficStats();
			long txbytes = ts.getWifiTxBytes();
			long rxbytes = ts.getWifiRxBytes();
			hs.recordWiFiTx(txbytes);
			hs.recordWiFiRx(rxbytes);
			
		} catch (Throwable t) {
			// Any Throwable is logged and swallowed; an exception escaping a scheduleAtFixedRate
			// task would suppress all later runs.
			Hotspot.hotspotLog(TAG, "Throwable in scan list thread: " + t.toString());
			Hotspot.hotspotLogStackTrace(TAG, t);
			return;
		}
	}
	
	public void reset(final int frequency, boolean now) {
		mFrequency = frequency;
		Log.d(TAG, "reset(frequency=" + frequency);
		
		// Cancelling first keeps at most one repeating task from this object active.
		stop();
		Runnable updateRunnable = new Runnable() {
			public void run() {
				execute();
			}
		};
		
		// The frequency is in milliseconds; with 60000 and now false, the first pass runs after 60
		// s and then every 60 s.
		mFutureTask = scheduler.scheduleAtFixedRate(updateRunnable, now ? 0L : frequency, frequency, TimeUnit.MILLISECONDS);
	}
	
	public void stop() {
		// cancel(true) also interrupts a pass that is currently running.
		if (mFutureTask != null) mFutureTask.cancel(true);
	}
	
}
