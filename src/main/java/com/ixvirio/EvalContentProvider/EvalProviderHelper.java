/*
 * Turns each kind of eval mode event into a ContentValues row and inserts it through the content
 * resolver at EvalProvider.CONTENT_URI. newEvent fills type, time, ssid and connection preference
 * for every event. Each add method then adds the columns of its own kind. Decisions and system
 * changes share the title and description columns, and the two stats kinds share signal and
 * throughput.
 */
package com.ixvirio.EvalContentProvider;

import android.content.ContentValues;
import android.content.Context;

/**
 * Stores eval mode events through the EvalProvider.
 */
public class EvalProviderHelper {

	/**
	 * Builds the columns common to every event. The type column gets the enum's explicit int
	 * value, not its ordinal.
	 */
	private static ContentValues newEvent(EvalMsgType type, long time, String ssid, double connPref) {
		ContentValues cv = new ContentValues();
		cv.put(EvalProvider.TYPE, type.getValue());
		cv.put(EvalProvider.TIME, time);
		cv.put(EvalProvider.SSID, ssid);
		cv.put(EvalProvider.CONN_PREF, connPref);
		return cv;
	}

	private static void insert(Context ctx, ContentValues cv) {
		ctx.getContentResolver().insert(EvalProvider.CONTENT_URI, cv);
	}

	public static void addDecisionEvent(Context ctx, long time, String decision, String reason,
			String ssid, double connPref, boolean inCvn) {
		ContentValues cv = newEvent(EvalMsgType.EVAL_TYPE_DECISION, time, ssid, connPref);
		cv.put(EvalProvider.TITLE, decision);
		cv.put(EvalProvider.DESCRIPTION, reason);
		// The boolean is stored by SQLite as 1 or 0 in the INTEGER column, which lets in_cvn be
		// compared as a number.
		cv.put(EvalProvider.IN_CVN, inCvn);
		insert(ctx, cv);
	}

	public static void addWifiStatsEvent(Context ctx, long time, String ssid, double signal,
			double throughput, double connPref, boolean inCvn, boolean wifiActive) {
		ContentValues cv = newEvent(EvalMsgType.EVAL_TYPE_WIFI_STATS, time, ssid, connPref);
		cv.put(EvalProvider.SIGNAL, signal);
		cv.put(EvalProvider.THROUGHPUT, throughput);
		cv.put(EvalProvider.IN_CVN, inCvn);
		cv.put(EvalProvider.ACTIVE, wifiActive);
		insert(ctx, cv);
	}

	/**
	 * Mobile stats rows set no in_cvn, so that column stays NULL for them, while active holds the
	 * cellular flag instead of the WiFi flag.
	 */
	public static void addMobileStatsEvent(Context ctx, long time, String ssid, String operator,
			String networkType, double signal, double throughput, double connPref, boolean cellularActive) {
		ContentValues cv = newEvent(EvalMsgType.EVAL_TYPE_MOBILE_STATS, time, ssid, connPref);
		cv.put(EvalProvider.OPERATOR, operator);
		cv.put(EvalProvider.NETWORK_TYPE, networkType);
		cv.put(EvalProvider.SIGNAL, signal);
		cv.put(EvalProvider.THROUGHPUT, throughput);
		cv.put(EvalProvider.ACTIVE, cellularActive);
		insert(ctx, cv);
	}

	public static void addSystemEvent(Context ctx, long time, String eventType, String description,
			String ssid, double connPref, boolean inCvn) {
		ContentValues cv = newEvent(EvalMsgType.EVAL_TYPE_SYSTEM_CHANGE, time, ssid, connPref);
		cv.put(EvalProvider.TITLE, eventType);
		cv.put(EvalProvider.DESCRIPTION, description);
		cv.put(EvalProvider.IN_CVN, inCvn);
		insert(ctx, cv);
	}
}
