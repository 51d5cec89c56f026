/*
 * Turns analytics events into alive-check HTTP headers held by HotspotHttp. Each header name is
 * "X-DS-" plus the sanitized action, and each metric entry adds a "key=value" header under that
 * name. eventsSent clears the collected headers, and the session methods do nothing.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotHttp;

import java.util.Map;

public class AliveCheckAnalytics implements HotspotAnalytics {

	private static final String TAG = "AliveCheckAnalytics";
			
	private Context mContext = null;
	
    private boolean mSession = false;

	public AliveCheckAnalytics(Context context) {
		mContext  = context;
	}
	
	public void sendEvent(String action)
	{
		HotspotHttp.addAliveCheckHeader(String.format("X-DS-%s", sanitize(action)) , "null");
	}
	
	public void sendEvent(String action, Map<String, String> metric)
	{
		sendEvent(action, metric, false);
	}
	
	private String sanitize(String metricName)
	{
		// Example: the action "wifi connect!" becomes "wifi_connect_", because anything other than
		// a letter, a digit or a hyphen is replaced.
		return metricName.replaceAll("[^A-Za-z0-9-]", "_");
	}
	
	public void sendEvent(String action, Map<String, String> metric, boolean sampled)
	{
		if (sampled) Hotspot.hotspotLog(TAG, "Warning: timed events not supported");
		
		for (Map.Entry<String, String> item : metric.entrySet())
		{
			// Every entry reuses the same header name, so two entries add two headers under one
			// name. An empty map adds nothing, unlike the one-argument overload, which adds the
			// value "null".
			String key = String.format("X-DS-%s", sanitize(action));
			String value = String.format("%s=%s", item.getKey(), item.getValue());
			HotspotHttp.addAliveCheckHeader(key, value);
		}
	}
	
	public void startSession() {}
	
	public void endSession() {}
	
	public void eventsSent() { HotspotHttp.clearAliveCheckHeaders(); }

}
