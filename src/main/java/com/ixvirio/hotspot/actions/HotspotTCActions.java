/*
 * Backs the terms-and-conditions screen for one network. doStart records the SSID, BSSID, context
 * and response object and creates an EasyWiFiManager whose connect callback runs
 * onCreateContinued. That step cancels an old notification, asks HotspotService to connect when
 * the device is on a different SSID, and calls onConnect on the main thread. doAccept hands the
 * terms to EasyWiFiManager and starts a login on success, doDecline asks the service to disable
 * the network, and both finish the activity; doStop closes the manager.
 */
package com.ixvirio.hotspot.actions;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.responses.HotspotTCResponses;
import com.ixvirio.hotspot.service.EasyWiFiManager;
import com.ixvirio.hotspot.service.EasyWiFiManagerCallbacks;

public final class HotspotTCActions {

	private static final String TAG = "HotspotTCActions";

	private static HotspotTCActions mInstance = new HotspotTCActions();

	// Can only be null if we haven't created first
	private EasyWiFiManager mEasyWiFi = null;
	Context mContext = null;
	private String mSsid = null;
	private String mBssid = null;
	HotspotTCResponses mResponse;

	public static HotspotTCActions getInstance() {
		if (mInstance == null) {
			mInstance = new HotspotTCActions();
		}
		return mInstance;
	}

	private HotspotTCActions() {
	}

	public void doStart(Context c, final HotspotTCResponses response, String ssid, String bssid) {
		mSsid = ssid;
		mBssid = bssid;
		mContext = c;
		mResponse = response;
		// onCreateContinued runs only once the manager reports its service connected. The
		// disconnect callback does nothing.
		mEasyWiFi = new EasyWiFiManager(c, new EasyWiFiManagerCallbacks() {
			public void serviceConnected() {
				onCreateContinued();
			}

			public void serviceDisconnected() {
			}
		});
	}

	/**
	 * Continues start-up once the EasyWiFi service is connected
	 */
	public void onCreateContinued() {

		// remove old notification
		Object notificationManagerObject = mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// If the notification manager is unavailable, the connect step is skipped too, but
		// onConnect is still posted below.
		if (notificationManagerObject != null) {
			((NotificationManager) notificationManagerObject).cancel(102);

			// connect to ssid
			try {
				Object wifiManagerObject = mContext.getSystemService(Context.WIFI_SERVICE);
				if (wifiManagerObject != null) {
					WifiManager wm = (WifiManager) wifiManagerObject;
					SSID current = new SSID(wm.getConnectionInfo());
					// SSIDs are compared ignoring case. When the device is already on mSsid, no
					// connect is requested.
					if (!current.getString().equalsIgnoreCase(mSsid)) {
						connectTo(mSsid, mBssid);
					}
				}
			} catch (Exception e) {
				// Any exception while reading the connection info falls back to requesting the
				// connection anyway.
				connectTo(mSsid, mBssid);
			}
		}
		// Posting to the main looper runs the response's onConnect on the main thread, whatever
		// thread the service callback arrived on.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Log.d("UI thread", "I am the UI thread");
				mResponse.onConnect(); // this will run in the main thread
			}
		});
	}

	/** connect to SSID */
	private void connectTo(String ssid, String bssid) {
		Hotspot.hotspotLog(TAG, "Connecting to " + ssid);

		Intent i = new Intent("com.ixvirio.hotspot.HotspotService.ConnectTo");
		i.setPackage(mContext.getPackageName());
		i.putExtra("ssid", ssid);
		i.putExtra("bssid", bssid);
		// The connect request is sent with blacklist set to false.
		i.putExtra("blacklist", false);
		mContext.startService(i);
	}

	public boolean doDecline() {
		// Before doStart this returns false with no side effects.
		if (mContext == null) {
			return false;
		}

		// disable network
		Intent i = new Intent("com.ixvirio.hotspot.HotspotService.DisableNetwork");
		i.setPackage(mContext.getPackageName());
		i.putExtra("ssid", mSsid);
		i.putExtra("bssid", mBssid);
		mContext.startService(i);

		mResponse.onFinishActivity();
		return true;
	}

	public boolean doAccept() {
		Hotspot.hotspotLog(TAG, "TC acceptance in progress");

		if (mContext == null) {
			Hotspot.hotspotLog(TAG, "TC acceptance failed - have you called doStart");
			return false;
		}

		// accept TC with SSID and BSSID
		if (mEasyWiFi.acceptTC(mSsid, mBssid)) {
			Hotspot.hotspotLog(TAG, "TC acceptance success - trigger a new login");
			// TC accepted successfully -> schedule login
			Intent i = new Intent("com.ixvirio.hotspot.HotspotService.Login");
			i.setPackage(mContext.getPackageName());
			mContext.startService(i); // attempt to log in immediately
		} else {
			Hotspot.hotspotLog(TAG, "TC acceptance failure");
		}

		mResponse.onFinishActivity();
		return true;
	}

	public void doStop() {
		// shutdown the EWM
		if (mEasyWiFi != null) {
			mEasyWiFi.close();
		}
	}
}
