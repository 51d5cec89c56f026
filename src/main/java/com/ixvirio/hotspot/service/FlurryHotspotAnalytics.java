/*
 * Sends events and timed events to FlurryAgent and logs each sent event through
 * Hotspot.hotspotLog. The constructor initialises the agent with an API key from the string
 * resource flurry_api_key, opens a session and sets low-power location criteria. mSession gates
 * every send: events and endTimedEvent calls are dropped silently between endSession and the next
 * startSession.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.location.Criteria;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import com.flurry.android.FlurryAgent;

import java.util.Map;

/*
 * Hotspot implementation of Analytics which uses Flurry
 * 
 */
public class FlurryHotspotAnalytics implements HotspotAnalytics {
	
	private final static String TAG = "FlurryHotspotAnalytics"; 

	private Context mContext = null;
	/**
	 * True from startSession until endSession; the constructor calls startSession, so a new
	 * instance can send at once.
	 */
	private boolean mSession = false;
	
	public FlurryHotspotAnalytics(Context context) {
		mContext = context;
        FlurryAgent.init(context, ResourceHelper.getString(context, "flurry_api_key"));
        
        // start a new session
        startSession(); 
        
        Criteria c = new Criteria();
        c.setPowerRequirement(Criteria.POWER_LOW);
        c.setAccuracy(Criteria.ACCURACY_MEDIUM);
        c.setSpeedRequired(false);
        c.setBearingRequired(false);
        c.setAltitudeRequired(false);
        c.setCostAllowed(false);
        FlurryAgent.setLocationCriteria(c);
	}

	@Override
	public void sendEvent(String event) {
		if (mSession) {
			FlurryAgent.logEvent(event);
			Hotspot.hotspotLog(TAG, "sendEvent " + event);
		}
	}
	
	@Override
	public void sendEvent(String event, Map<String, String> params) {
		// Delegates with timed false, so the event is logged untimed.
		sendEvent(event, params, false);		
	}

	@Override
	public void sendEvent(String event, Map<String, String> params, boolean timed) {
		if (mSession) {
			FlurryAgent.logEvent(event, params, timed);
	    	String log = "sendEvent " + event;
	    	// Appends each parameter as key=value to the log line; a null params map throws
	    	// NullPointerException at entrySet.
	    	for (Map.Entry<String, String> entry : params.entrySet())
				log += " " + entry.getKey() + "=" + entry.getValue();
			Hotspot.hotspotLog(TAG, log);
		}
	}
	
	public void endTimedEvent(String event) {
		if (mSession) {
			FlurryAgent.endTimedEvent(event);
		}
	}
	
	// MISC Event
	public void sendEvent(Map<String, String> params) {
		if (mSession) {
			// Logs under the fixed event name MISC, with params as its parameters.
			FlurryAgent.logEvent("MISC", params);
	    	String log = "sendEvent MISC";
	    	for (Map.Entry<String, String> entry : params.entrySet())
				log += " " + entry.getKey() + "=" + entry.getValue();
			Hotspot.hotspotLog(TAG, log);
		}
	}

	@Override
	public void eventsSent() {
	}

	@Override
	public void startSession() {
		// Turns off the agent's own logging before opening the session; sent events are still
		// logged through Hotspot.hotspotLog.
		FlurryAgent.setLogEnabled(false);
        FlurryAgent.onStartSession(mContext);
        mSession = true;
	}

	@Override
	public void endSession() {
		Hotspot.hotspotLog(TAG, "endSession");
		FlurryAgent.onEndSession(mContext);
        mSession = false;
	}
}
