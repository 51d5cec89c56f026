package com.ixvirio.hotspot.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {
	private static MobileAnalyticsManager mAwsAnalytics;
	private HotspotSessionReporter mSessionReporter; // Handles Usage Summary reporting

	private Hotspot mHotspot = null;
	private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
	private boolean stopFlag = false;
	HotspotMQueue mMq = null;

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (mAwsAnalytics != null) {
			Hotspot.hotspotLog("HotspotService", "Resuming AWS Analytics");
			mAwsAnalytics.getSessionClient().resumeSession();
		}

		try {
			if (mHotspot == null) {
				Hotspot.hotspotLog("HotspotService", "onStart: service not initialized");
				return;
			}
			if (stopFlag) {
				Hotspot.hotspotLog("HotspotService", "onStart: stopFlag set");
				return;
			}
			if (intent == null) {
				Hotspot.hotspotLog("HotspotService", "onStart: null intent");
				return;
			}
			final String pkgName = intent.getPackage();
			if (pkgName == null || !pkgName.equals(getPackageName())) {
				Hotspot.hotspotLog("HotspotService", "onStart: foreign intent received");
				return;
			}

			String action = intent.getAction();

			if (action != null && !action.equals("com.ixvirio.hotspot.HotspotService.EulaScreenState") &&
					!HotspotRadioControl.isCarrierAllowed(this)) {
		        HotspotNotificationManager.getInstance().hideNotification(true);
		        HotspotNotificationManager.getInstance().hideTCNotification();
		        HotspotNotificationManager.getInstance().hidePostLoginNotification();
				return;
			}

			mOutstandingThreads.incrementAndGet();

			HotspotMQueue.HotspotMQueueMsg msg = new HotspotMQueue.HotspotMQueueMsg();
			msg.arg1 = startId;
			msg.obj = intent;
			msg.what = 0;
			mMq.enqueue(msg);

		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "onStart: " + e.toString());
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		} finally {
			mOutstandingThreads.decrementAndGet();
		} // try/catch
	}

	private void doAlarmTask(Intent intent) {
		String task = intent.getStringExtra("task");

		Hotspot.hotspotLog("HotspotService", Log.INFO, "doAlarmTask: " + task + " called");

        boolean enabled = UsageSummary.isFeatureEnabled(this);
        if (enabled == false) {
        	// Old alarms may have fired after disabling the feature.
 			Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Old Alarm fired but now feature disabled");
			return;
        }
        
        SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        boolean none = prefs.getBoolean("usage_summary_none", false);
        if (none == true) {
			Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: None started");
			return;
        }
        
        if (task.equals("usageSummary.Day")) {
            boolean dailyNotifications = UsageSummary.getDailyEnabled();
            if (dailyNotifications == true) {
            	Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Show Daily");
            	HotspotNotificationManager.getInstance().
            		sendUsageSummaryDailyUpdateNotification(mSessionReporter);
            	scheduleDailyAlarm();
            } else {
    			Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Daily suppressed");
            }
        } else if (task.equals("usageSummary.Week")) {
            boolean weeklyNotifications = UsageSummary.getWeeklyEnabled();
            if (weeklyNotifications == true) {
            	Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Show Weekly");
            	HotspotNotificationManager.getInstance().
            		sendUsageSummaryWeeklyUpdateNotification(mSessionReporter);
    	       	scheduleWeeklyAlarm();
            } else {
    			Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Weekly suppressed");
            }
        } else if (task.equals("usageSummary.Month")) {
            boolean monthlyNotifications = UsageSummary.getMonthlyEnabled();
            if (monthlyNotifications == true) {
            	Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Show Monthly");
            	HotspotNotificationManager.getInstance().
            		sendUsageSummaryMonthlyUpdateNotification(mSessionReporter);
    			scheduleMonthlyAlarm();
            } else {
    			Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Monthly suppressed");
            }
        } else {
			Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: All false?");
		}
	}

}
