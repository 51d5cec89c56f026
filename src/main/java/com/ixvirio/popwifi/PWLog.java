/*
 * Each method forwards the tag and message to the Hotspot library's logger with the matching
 * android.util.Log priority, so app and library logs share one sink.
 */
package com.ixvirio.popwifi;

import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;

public class PWLog {

	public static void d(String tag, String entry) {
		Hotspot.hotspotLog(tag, Log.DEBUG, entry);
	}
	
	public static void e(String tag, String entry) {
		Hotspot.hotspotLog(tag, Log.ERROR, entry);
	}
	
	/**
	 * Logs the exception's stack trace instead of a message; no priority is passed.
	 */
	public static void e(String tag, Exception ex) {
		Hotspot.hotspotLogStackTrace(tag, ex);
	}	
	
	public static void i(String tag, String entry) {
		Hotspot.hotspotLog(tag, Log.INFO, entry);
	}
	
	public static void v(String tag, String entry) {
		Hotspot.hotspotLog(tag, Log.VERBOSE, entry);
	}
	
	public static void w(String tag, String entry) {
		Hotspot.hotspotLog(tag, Log.WARN, entry);
	}	
	
}
