package com.ixvirio.hotspot.responses;

/**
 * Defines the responses you should create for the use of the Hotspot Network Detected Activity.
 *
 */
public interface HotspotHNDResponses {
	
	
	/**
	 * You should use this to kill the activity.
	 * Call the startActivity with the caller as being your Hotspot Activity. 
	 */
	public void finishActivity();
    
    
    /**
     * You should use this to close all dialogs on the activity if you've displayed any dialogs.
     */
    public void closeAllDialogs();   
    
}
