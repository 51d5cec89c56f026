/*
 * Declares an analytics sink whose implementations open and close a session and send events by
 * message string, with or without a map of string details. The constants hold short message
 * strings, grouped as HND, QOS and Wi-Fi labels.
 */
package com.ixvirio.hotspot.service;

import java.util.Map;

public interface HotspotAnalytics {
	
	void startSession();
	void endSession();
	void sendEvent(String eventMsg);
	void sendEvent(String eventMsg, Map<String, String> map);
	void sendEvent(String eventMsg, Map<String, String> map, boolean activateLegacy);
	void eventsSent();
	
    /**
     * Interface fields are implicitly public, static and final, so every implementing class shares
     * these values.
     */
    public static final String HND_DIALOG_DISPLAYED = ("hnd dialog"); 
    public static final String HND_DIALOG_ACCEPT = ("hnd accept"); 
    public static final String HND_DIALOG_CANCEL = ("hnd cancel"); 
    public static final String HND_DIALOG_LATER = ("hnd later");  
	public static final String HND_ENTERPRISE_FOUND = ("hnd enterprise");	
	public static final String HND_SETUP_COMPLETE = ("hnd complete");
	
	public static final String QOS_FAILED_INIT = ("qos failed init");
	public static final String QOS_FAILED_MID = ("qos failed mid");
	public static final String QOS_REPORT = ("qos report");
	 
    public static final String WIFI_TURNED_ON = ("wifi on");
    public static final String WIFI_TURNED_OFF = ("wifi off");
    public static final String WIFI_CONNECTED = ("wifi connected");
}
