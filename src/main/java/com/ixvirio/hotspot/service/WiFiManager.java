/*
 * Declares the Wi-Fi operations the hotspot service calls, named after the platform WifiManager
 * methods, so the service depends on this interface instead of on WifiManager itself.
 */
package com.ixvirio.hotspot.service;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The WiFi operations the hotspot service uses. AndroidWiFiManager implements them on the native WifiManager.
 */
public interface WiFiManager {

	void terminate();
	/**
	 * The returned id is the one that enableNetwork and removeNetwork take.
	 */
	int addNetwork(WifiConfiguration cfg);
	int enableNetwork(int networkId, boolean disableOthers);
	int removeNetwork(int networkId);
	void startScan();
	List<ScanResult> getScanResults();
	List<WifiConfiguration> getConfiguredNetworks();
	void disconnect();
	void reassociate();
	void reconnect();
	WifiInfo getConnectionInfo();
	WifiManager.WifiLock createWifiLock(int lockType, String tag);
	boolean setWifiEnabled(boolean enabled);
	boolean isWifiEnabled();
	boolean isWifiApEnabled();
}
