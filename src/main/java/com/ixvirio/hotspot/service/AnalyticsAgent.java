/*
 * A broadcast receiver that keeps a daily inexact repeating alarm registered and turns each firing
 * into a service start. After boot it always registers the alarm. After the user unlocks the
 * device it registers the alarm only if no matching PendingIntent exists. When the alarm fires, it
 * starts the service with an intent limited to this package.
 */
package com.ixvirio.hotspot.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class AnalyticsAgent extends BroadcastReceiver {

	/**
	 * alarmSet and setAlarm must use this same code and the same intent action, or the
	 * FLAG_NO_CREATE lookup will not find the alarm that setAlarm registered.
	 */
	private final int ALARM_REQUEST_CODE = 333;
	/**
	 * In milliseconds: the first firing comes one minute after boot or unlock.
	 */
	private final int INITIAL_DELAY = 60 * 1000;
    
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (action.equals("com.ixvirio.hotspot.HotspotService.AnalyticsAlarmEvent")) {
			// ensuring there is an instance of the service running
			Intent startServiceIntent = new Intent("com.ixvirio.hotspot.HotspotService.AnalyticsAlarmFired");
			startServiceIntent.setPackage(context.getPackageName());
			context.startService(startServiceIntent);
		} else if (action.equals("android.intent.action.BOOT_COMPLETED")) {
			setAlarm(context);
		} else if (action.equals(Intent.ACTION_USER_PRESENT)) {
			if (!alarmSet(context))
				setAlarm(context);
		}
	}
	
    protected boolean alarmSet(Context context) {
        // FLAG_NO_CREATE returns null instead of creating an intent. This tests only whether a
        // matching PendingIntent exists; it does not ask AlarmManager whether an alarm is
        // scheduled.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, getIntent(context), PendingIntent.FLAG_NO_CREATE);              
        return (pendingIntent != null);
    }
    
    private Intent getIntent(Context context) {
        Intent i = new Intent("com.ixvirio.hotspot.HotspotService.AnalyticsAlarmEvent");
        i.setPackage(context.getPackageName());
        return i;
    }    
	
	protected void setAlarm(Context context) {
		// Example: at an elapsed time of 5,000 ms, the first firing is at 65,000 ms, then about
		// once a day.
		long triggerAt = SystemClock.elapsedRealtime() + INITIAL_DELAY;
		
		AlarmManager mAlarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// FLAG_UPDATE_CURRENT reuses any matching PendingIntent, so a second setAlarm replaces the
		// earlier alarm instead of adding another.
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, getIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
		
        mAlarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, AlarmManager.INTERVAL_DAY, pendingIntent);
	}
}
