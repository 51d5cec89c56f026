/*
 * Runs a periodic login on a single-thread scheduled executor. reset cancels any scheduled run and
 * schedules execute at a fixed rate. execute asks HotspotService to log in unless cvnDisabled or
 * passiveMode reports true.
 */
package com.ixvirio.hotspot.service;

import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SchedulerForPeriodicLogin {
	private final String TAG = "SchedulerForPeriodicLogin";			
	
	int mFrequency;
	
	private ScheduledExecutorService scheduler;
	ScheduledFuture mFutureTask;
	
	/**
	 * With active false no executor is made; reset creates it on first use.
	 */
	public SchedulerForPeriodicLogin(boolean active) {
		if(!active) 
			stop();
		else
			start();
	}
	private static final int MAX_PREFERRED_LIST_SIZE = 100;
	
	public void start() {
		scheduler = Executors.newScheduledThreadPool(1);
	}
	
	public void execute() {
		Hotspot.hotspotLog(TAG, "called execute for SchedulerForPeriodicLogin");
		if(!HotspotService.getInstance().cvnDisabled() && !HotspotService.getInstance().passiveMode()){
			try {
				Hotspot.hotspotLog(TAG, "Periodic Login");
				
				HotspotService.getInstance().mDoingPeriodicAliveCheck = true;
				HotspotService.getInstance().setHotspotLogin("Periodic Login");
			} catch (Throwable t) {
				Hotspot.hotspotLog(TAG, "Throwable in scan list thread: " + t.toString());
				Hotspot.hotspotLogStackTrace(TAG, t);
			}
		}
	}

	public void reset(int frequency, boolean runNow) {
		mFrequency = frequency;
		Log.d("SchedulerForPeriodicLogin", "reset(frequency=" + frequency);
		stop();
		Runnable updateRunnable = new Runnable() {

			public void run() {
				execute();
			}
		};

		if (scheduler == null)
			start();
		// The first run comes after 1000 ms if runNow is set, else after one period; a frequency
		// of zero or less makes scheduleAtFixedRate throw.
		mFutureTask = scheduler.scheduleAtFixedRate(updateRunnable, runNow ? 1000
				: frequency, frequency, TimeUnit.MILLISECONDS);
	}

	public void stop() {
		if (mFutureTask != null)
			mFutureTask.cancel(true);
	}
}
