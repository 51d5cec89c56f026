package com.ixvirio.hotspot.service;

/**
 * Callback hooks for the {@link EasyWiFiManager} class.
 */
public interface EasyWiFiManagerCallbacks {
	/**
	 * Called when the service is connected.
	 */
	void serviceConnected();
	
	/**
	 * Called when the service is disconnected.
	 */
	void serviceDisconnected();
}
