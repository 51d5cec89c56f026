package com.ixvirio.hotspot.responses;

/**
 * Defines the responses you should create for the use of Hotspot Terms and Conditions windows.
 *
 */
public interface HotspotTCResponses {
	
	/**
	 * Used to tell the service that you're closing the window
	 * and no further responses will be executed.
	 */
	public void onFinishActivity();
	
	/**
	 * Used to tell the service that you've accepted the 
	 * Terms and Conditions and that it should
	 * continue with connecting as the Hotspot Connect interface.
	 */
	public void onConnect();
	
	/**
	 * Used to tell the service that you've cancelled out
	 * of the Terms and Conditions and that it should
	 * disconnect the hotspot.
	 */
	public void onDisconnect();
}
