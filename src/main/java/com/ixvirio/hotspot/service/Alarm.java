package com.ixvirio.hotspot.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.ixvirio.hotspot.core.Hotspot;

/**
 * The main responsibility class for starting timer/alarm tasks. Helps organize tasks
 * for easier manipulation of code.
 *
 */
public class Alarm {    
    
	private static final String TAG = "Alarm";
	
    private Context mContext = null;
    private String mTask = null;
    private PendingIntent mAlarmPendingIntent = null;
    private AlarmManager mAlarmMgr = null;

    /**
     * Constructor. Just saves the task name, so it can be identified. A start method needs to be called to actually
     * activate the alarm/timer.
     *
     * @param context The context.
     * @param task Used to differentiate from other alarm/timer events.
     */
    public Alarm(Context context, String task) {
        mContext = context;
        mTask = task;
        Hotspot.hotspotLog(TAG, "Alarm Created: " + task);
        mAlarmMgr = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Prepares the alarm task that is specific to each type of alarm event.
     * Called before the alarm is scheduled.
     *
     */
    protected synchronized void prepareAlarmTask() {
        // The broadcast action plus the "task" extra let the receiver tell which alarm fired.
        Intent intent = new Intent("com.ixvirio.hotspot.AlarmTaskAction");
        intent.putExtra("task", mTask);

        // Subclasses tag their own data here, before the PendingIntent captures the intent.
        addExtras(intent);

        // The request code comes from the task name's hash, so each task gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras on an existing one. A null task
        // hashes as "null".
        mAlarmPendingIntent = PendingIntent.getBroadcast(mContext, String.valueOf(mTask).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Hotspot.hotspotLog(TAG, "Alarm prepared for " + mTask);
    }

    /**
     * Schedules alarm after initialDelay (sec) has passed.
     * If alarmPeriod > 0, schedule alarm to repeat every alarmPeriod sec until stopAlarm is explicitly called.
     * Only prepared alarm can be scheduled so prepareAlarmTask must be called prior.
     *
     * @param alarmPeriod alarm repeating period in second, one-shot if <= 0
     * @param initialDelay the delay before first trigger
     */
    private void scheduleAlarm(long alarmPeriod, long initialDelay) {
        // Does nothing unless prepareAlarmTask has built the PendingIntent.
        if(mAlarmPendingIntent == null) return;

        // Seconds become milliseconds on the elapsed-realtime clock, e.g. initialDelay 30 fires at
        // now + 30000 ms. The alarm wakes the device.
        long triggerAt = SystemClock.elapsedRealtime() + initialDelay * 1000;
        if(alarmPeriod > 0) {
            long period = alarmPeriod * 1000;
            Hotspot.hotspotLog(TAG, "Alarm scheduling repeating: " + alarmPeriod + "s, after " + triggerAt);
            // Inexact repeating lets the system batch the firings, so the period is approximate.
            mAlarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, period, mAlarmPendingIntent);
        } else {
            Hotspot.hotspotLog(TAG, "Alarm scheduling single after: " + triggerAt);
            mAlarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, mAlarmPendingIntent);
        }
    }

    /**
     * Force scheduling alarm after alarmPeriod has passed.
     */
    private void scheduleAlarm(long alarmPeriod) {
        scheduleAlarm(0, alarmPeriod);
    }
    
    /**
     * Adds extra information to the broadcast message
     *
     * @param intent Derived classes will use intent.putExtra to tag custom data to their events
     */
    protected void addExtras(Intent intent) {
    }

    /**
     * Stops this alarm.
     *
     */
    public synchronized void stopAlarm() {
        if (mAlarmPendingIntent != null) {
            // Re-setting the same PendingIntent replaces its pending trigger with one at
            // Long.MAX_VALUE. The intent stays non-null, so a later startAlarm logs a restart.
            mAlarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, Long.MAX_VALUE, mAlarmPendingIntent);
        }
    }

    // Adds the policy's base scheduler alarm period (default 60 s) to the given increment
    private int applyBaseAlarmPeriod(int incrementalPeriodInSec, HotspotPolicy policy) {
        // For example, the default 60 plus an increment of 30 gives a 90 s period.
        int alarmPeriodInSec = policy.getValueInteger("scheduler-alarm-period", 60) +
                incrementalPeriodInSec;
        return alarmPeriodInSec;
    }

    /**
     * Same as startAlarm(int alarmPeriod) but plus applyBaseAlarmPeriod(incPeriod, policy).
     *
     * @param incrementalPeriodInSec the period added to the base scheduler alarm period
     * @param policy the policy object
     */
    public void startAlarmWithBasePeriod(int incrementalPeriodInSec, HotspotPolicy policy) {
        int alarmPeriodInSec = applyBaseAlarmPeriod(incrementalPeriodInSec, policy);
        startAlarm(alarmPeriodInSec);
    }

    /**
     * Starts the alarm with a timing of repeat alarmPeriod seconds after initialDelay seconds.
     * will stop the alarm first if alarm is already started
     *
     * @param alarmPeriod repeat alarm period in seconds
     * @param initalDelay initial delay before first fire given in seconds
     * @return implementors should return 'this' so chaining can be done.
     */
    public synchronized Alarm startAlarm(int alarmPeriod, int initalDelay) {
        if(mAlarmPendingIntent != null) {
            Hotspot.hotspotLog(TAG, "Restarting Alarm " + mTask);
            stopAlarm();
        } else {
            Hotspot.hotspotLog(TAG, "Starting Alarm " + mTask);
        }

        // The intent is rebuilt on every start so current extras are used. Scheduling would do
        // nothing without it.
        prepareAlarmTask();
        scheduleAlarm(alarmPeriod, initalDelay);

        return this;
    }

    /**
     * Same as startAlarm(int alarmPeriod, int initalDelay) with initalDelay is the same as alarmPeriod.
     */
    public Alarm startAlarm(int alarmPeriod) {
        // For example, startAlarm(300) first fires after 300 s, then repeats about every 300 s.
        return startAlarm(alarmPeriod, alarmPeriod);
    }

    /**
     * Similar to startAlarm(int alarmPeriod, int initalDelay) but act as one-shot countdown timer,
     * triggered once. Prepare the alarm first if it is not done so.
     * @param delay alarm trigger after delay seconds
     * @return implementors should return 'this' so chaining can be done.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public Alarm oneshotAlarm(long delay) {
        Hotspot.hotspotLog(TAG, "Alarm one shot after: " + delay + " secs");

        // If the PendingIntent already exists it is reused, and set() replaces any schedule
        // already held for it, including a repeating one.
        if(mAlarmPendingIntent == null) prepareAlarmTask(); // if it hasn't been done yet

        long triggerAt = SystemClock.elapsedRealtime() + delay * 1000;

        mAlarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, mAlarmPendingIntent);

        return this; // so that it can be stored in a reference if necessary
    }    
}
