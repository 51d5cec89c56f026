/*
 * Exposes the running HotspotService's connectivity preference, quality figures, throughput,
 * signal bars and a scan list through one shared instance. Each getter looks up
 * HotspotService.getInstance() on every call, and when no service is running it returns a fixed
 * fallback instead: 0.5 for preference, 0.0 for Wi-Fi QoS, -1.0 for the other rates, "Unknown", a
 * null threshold, 0 bars or false. The scan list is held here: setScanList stores a copy,
 * getCurrentScanList hands it back, and scanlistTriggered broadcasts SCANLIST_UPDATE within the
 * service's own package so listeners can re-read it.
 */
package com.ixvirio.hotspot.actions;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.HotspotQoE;
import com.ixvirio.hotspot.service.HotspotService;
import com.ixvirio.hotspot.service.IntelligentNetworkManager;
import com.ixvirio.hotspot.service.ScanEntry;

import java.util.ArrayList;
import java.util.Collection;

public class HotspotConnectivityActions {

	private final static String TAG = "HotspotConnectivityPreference";

	/** Broadcast sent when the list of scanned APs is updated */
	public static final String SCANLIST_UPDATE = "com.ixvirio.curator.Action.SCANLIST_UPDATED";

	/** Broadcast action for network evaluation */
	public static final String NETWORK_EVALUATION = "com.ixvirio.curator.Action.NETWORK_EVALUATION";

	/**
	 * Created when the class loads, so the lazy branch in getInstance only runs if this field has
	 * been cleared.
	 */
	private static HotspotConnectivityActions mInstance = new HotspotConnectivityActions();
	/**
	 * Starts empty, so getCurrentScanList returns an empty list rather than null before the first
	 * setScanList.
	 */
	private ArrayList<ScanEntry> mScanList = new ArrayList<ScanEntry>();

	static public HotspotConnectivityActions getInstance() {
		if (mInstance == null) {
			mInstance = new HotspotConnectivityActions();
		}
		return mInstance;
	}

	private HotspotConnectivityActions() {
	}

	public void doStop() {
	}

	public void doStart() {
	}

	/**
	 * Stores the preference and then runs the scheduler at once, so the new value takes effect
	 * without waiting for a scheduled pass. Does nothing when no service is running.
	 */
	public void doSetPreference(Double preference) {
		HotspotService service = HotspotService.getInstance();
		if (service != null) {
			IntelligentNetworkManager inmgr = service
					.getIntelligentNetworkManager();
			inmgr.setConnectivityPreference(preference);
			service.runSchedulerNow();
		}
	}

	public Double doGetPreference() {
		Double d = 0.5;
		HotspotService service = HotspotService.getInstance();
		if (service != null) {
			IntelligentNetworkManager inmgr = service
					.getIntelligentNetworkManager();
			d = inmgr.connectivityPreference();
		}
		return d;
	}

	public double getWifiQoS() {
		// Falls back to 0.0 without a service, unlike the cellular and throughput getters, which
		// fall back to -1.0.
		double d = 0.0;
		HotspotService service = HotspotService.getInstance();
		if (service != null) {
			IntelligentNetworkManager inmgr = service
					.getIntelligentNetworkManager();
			d = inmgr.currentWifiQoS();
		}
		return d;
	}

	public double getCellularQoS() {
		double d = -1.0;
		HotspotService service = HotspotService.getInstance();
		if (service != null) {
			IntelligentNetworkManager inmgr = service
					.getIntelligentNetworkManager();
			d = inmgr.currentMobileQoS();
		}
		return d;
	}

	/**
	 * Reads the "wifi" figure from HotspotQoE rather than from IntelligentNetworkManager as the
	 * QoS getters do.
	 */
	public double getWifiThroughput() {
		HotspotService service = HotspotService.getInstance();
		if (service != null) {
			return service.getHotspotQoE().getQoSCalcDataTraffic("wifi");
		}
		return -1.0;
	}

	public double getWifiSuppressedThroughput() {
		double d = -1.0;
		HotspotService service = HotspotService.getInstance();
		if (service != null) {
			IntelligentNetworkManager inmgr = service
					.getIntelligentNetworkManager();
			d = inmgr.getLastSuppressedWifiDataRate();
		}
		return d;
	}

	public double getMobileSuppressedThroughput() {
		double d = -1.0;
		HotspotService service = HotspotService.getInstance();
		if (service != null) {
			IntelligentNetworkManager inmgr = service
					.getIntelligentNetworkManager();
			d = inmgr.getLastSuppressedMobileDataRate();
		}
		return d;
	}

	public String getCellularNetworkDescription() {
		String value = "Unknown";
		HotspotService service = HotspotService.getInstance();
		if (service != null) {
			IntelligentNetworkManager inmgr = service
					.getIntelligentNetworkManager();
			value = inmgr.getMobileNetworkDescription();
		}
		return value;
	}

	public double getCellularThroughput() {
		HotspotService service = HotspotService.getInstance();
		if (service != null) {
			return service.getHotspotQoE().getQoSCalcDataTraffic("mobile");
		}
		return -1.0;
	}
	
	/**
	 * Returns a boxed null when no service is running, so callers that unbox it must check for
	 * null first.
	 */
	public Integer getThroughputThreshold(){
		HotspotService service = HotspotService.getInstance();
		if (service == null) {
			return null;
		}
		return service.getHotspotPolicy().getValueInteger("qos-low-data-traffic-threshold");
	}

	public int getCellularBars() {
		int bars = 0;
		HotspotService service = HotspotService.getInstance();
		if(service != null) {
			HotspotQoE qoe = service.getHotspotQoE();
			bars = qoe.getMobileSignalBars();
		}
		return bars;
	}

	/**
	 * level is a Wi-Fi RSSI handed to the QoE converter. The result is 0 bars without a service.
	 */
	public int getWifiBars(int level) {
		int bars = 0;
		HotspotService service = HotspotService.getInstance();
		if(service != null) {
			HotspotQoE qoe = service.getHotspotQoE();
			bars = qoe.convertWifiRssiToSignalBars(level);
		}
		return bars;
	}

	/**
	 * The 4G check is given the service's application context.
	 */
	public boolean getMobile4G() {
		HotspotService hs = HotspotService.getInstance();
		if (hs != null) {
			Context con = hs.getApplicationContext();
			return hs.isMobile4G(con);
		} else {
			return false;
		}
	}

	/**
	 * Call only while HotspotService is running, because its instance supplies the package name
	 * and sends the broadcast directly.
	 */
	public void scanlistTriggered() {
		Hotspot.hotspotLog(TAG, Log.INFO, "ScanlistTriggered");
		Intent i = new Intent(SCANLIST_UPDATE);
		i.setPackage(HotspotService.getInstance().getPackageName());
		HotspotService.getInstance().sendBroadcast(i);
	}
	
	/**
	 * Returns the stored list itself, so a caller's changes are seen by later callers until the
	 * next setScanList.
	 */
	public ArrayList<ScanEntry> getCurrentScanList(){
		return mScanList;
	}
	public void setScanList(Collection<ScanEntry> scanList){
		// Copies into a new list, so later changes to the caller's collection don't reach the
		// stored one. Each call replaces the whole list rather than merging.
		mScanList = new ArrayList<ScanEntry>(scanList);
	}
}
