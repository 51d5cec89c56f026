package com.ixvirio.hotspot.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.ixvirio.hotspot.bha.BlackholeActivity;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * This class is an Android BroadcastReceiver instance that receives
 * key system event intents and performs some initial processing of the intent
 * before passing the intent down to the Hotspot Service.
 * 
 * The action of some intents are mapped to new intent actions and some
 * initial processing may be performed before the action is rebroadcast.
 * 
 */
public class HotspotAgent extends BroadcastReceiver {

	private static final String TAG = "HotspotAgent";
	
	/**
	 * Flag indicating boot has been processed
	 */
	private static final String BOOT_PROCESSED = "boot-processed";

	/**
	 * Next scan time (System.currentTimeMillis)
	 */
	@Deprecated
	private static final String NEXT_SCAN_TIME = "next-scan-time";

	/**
	 * Process an intent
	 * 
	 * @param context Application context
	 * @param intent Intent to process
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		// Do not launch the Hotspot Service if the Peer application is installed
		if (HotspotUtil.isPeerAppInstalled(context)) return;

		// Do not launch the Hotspot Service if the carrier is not allowed
		if (!HotspotRadioControl.isCarrierAllowed(context)) {
			// Clear the main, post-login and T&C notifications, then return without forwarding any
			// event to the service.
			HotspotNotificationManager.getInstance().hideNotification(false);

			// disable post-login notification
			HotspotNotificationManager.getInstance().hidePostLoginNotification();

			// disableTCNotification
			HotspotNotificationManager.getInstance().hideTCNotification();
			return;
		}
		
		// Set up the core log file
		Hotspot.hotspotSetLogFileName(context, HotspotService.appLogFileName);

		/*
         *  Assign an Intent if we have a message to send.
         *  
         *  Note:
         *  * If an intent is not assigned then the agent does not send
         *    the event to the HotspotService.
         */
		Intent emitIntent = null;

		// Every branch compares with action.equals, so the intent is expected to carry an action.
		String action = intent.getAction();

		/*
		 * Echo every action
		 */
		Hotspot.hotspotLog(TAG, "Received: " + action);

		/*
		 * Get current policy
		 */
		HotspotPolicy hotspotPolicy = new HotspotPolicy(context);

		// Each branch either sets emitIntent for the service, or acts itself and returns, or does
		// nothing. An unmatched action leaves emitIntent null and is dropped.
		if (action.equals("com.ixvirio.hotspot.SchedulerAlarmEvent")) {

			/*
			 * Process a scheduler alarm event (operational/busy time).
			 */
			
			emitIntent = new Intent("com.ixvirio.hotspot.HotspotService.SchedulerAlarmFired");

		} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {

			/*
			 * Wifi state change
			 */
			emitIntent = new Intent("com.ixvirio.hotspot.HotspotService.WiFiState");
			// WIFI_STATE_UNKNOWN is forwarded when the extra is absent.
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
					WifiManager.WIFI_STATE_UNKNOWN);
			emitIntent.putExtra(WifiManager.EXTRA_WIFI_STATE,wifiState);
			
			/*
			 * Process Eval mode
			 */
			if (hotspotPolicy.getValueBoolean("eval-mode-on") && isEulaAccepted(context)) {
				// Eval mode sees Wi-Fi on/off only when the policy flag is set and the EULA is
				// accepted or not required.
				EvalModeManager.processWifiOnOff(wifiState,context);
			}

		} else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

			/*
			 * Scan results available
			 */
			
			// Set the next scan time based on the configured max scan interval

			SharedPreferences prefs = context.getSharedPreferences(
					"hotspotservice", 0);
			// No event goes to the service here; only the next scan time is stored. For example,
			// scan-interval-max 300 gives now + 300000 ms.
			SharedPreferences.Editor prefedit = prefs.edit();
			prefedit.putLong(NEXT_SCAN_TIME,
					System.currentTimeMillis() +
					hotspotPolicy.getValueInteger("scan-interval-max")*1000
					);
			// commit() writes synchronously, so the value is stored before onReceive returns.
			prefedit.commit();

		} else if (action.equals("com.ixvirio.hotspot.DO_LOGIN")) {

			/*
			 * Perform login
			 */
			emitIntent = new Intent("com.ixvirio.hotspot.HotspotService.Login");
			// manual_login marks a user-requested login, as opposed to the upgrade login below.
			emitIntent.putExtra("manual_login", true);

		} else if (action.equals("com.ixvirio.hotspot.DO_LOGOUT")) {

			/*
			 * Perform logout
			 */
			emitIntent = new Intent("com.ixvirio.hotspot.HotspotService.Logout");

		} else if (action.equals(Intent.ACTION_USER_PRESENT)) {

			/*
			 * User unlocks device
			 */
			emitIntent = new Intent("com.ixvirio.hotspot.HotspotService.UserActivity");

		} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {

			/*
			 * Boot processing complete
			 */
			emitIntent = new Intent("com.ixvirio.hotspot.HotspotService.BootCompleted");
			// The flag is stored before the BootCompleted event is started on the service.
			setBootProcessed(context, true);
			// Request loading of resources.
			context.sendBroadcast(new Intent("com.ixvirio.offloader.action.LOAD_RESOURCES"));
			
		} else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {

			/*
			 * Handle replaced packages
			 */
			
			Uri data = intent.getData();
			// The data URI has the form "package:<name>", so the scheme-specific part is the bare
			// package name.
			String pkgName = data.getSchemeSpecificPart();
			
			// Only a replacement of this application triggers a login; other packages are ignored.
			if (pkgName.equals(context.getPackageName())) {
			
				// Login after this application has been upgraded.
				emitIntent = new Intent("com.ixvirio.hotspot.HotspotService.Login");
				emitIntent.putExtra("upgrade", true);
			}
			
		} else if (action.equals("com.ixvirio.hotspot.DO_DISPLAY_TC")) {
			/*
			 * Display global TC
			 */
			
			// Use HotspotDisplayTCActivity to wrap the passed in intent.
			Intent cmd = new Intent();
			// The target activity class name comes from resources, in this application's package.
			cmd.setClassName(context.getPackageName(), ResourceHelper.getString(context, "DISPLAY_TC_CLASS_DEFAULT"));
			// NEW_TASK is required because the activity is started from a receiver context, not
			// from an Activity.
			cmd.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// All extras of the incoming intent are passed on to the activity.
			cmd.putExtras(intent);
			
			Hotspot.hotspotLog(TAG, "Starting activity: " + cmd.getAction());
			context.startActivity(cmd);
			
			return; // No need or reason to broadcast to the service in this case.

		} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

			/*
			 * Handle connectivity change - mobile net connect/disconnect
			 */

			int type = intent.getIntExtra("networkType", -1);
			Hotspot.hotspotLog(TAG, "CONNECTIVITY_ACTION: type = " + type);

			// Only mobile network changes reach the service; other types, or -1 when the extra is
			// missing, are only logged.
			if (type == ConnectivityManager.TYPE_MOBILE) {
				emitIntent = new Intent("com.ixvirio.hotspot.HotspotService.NetworkState");
				Hotspot.hotspotLog(TAG, "Sending connectivity event for mobile net");
			}

		} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

			/*
			 * A Wifi network connection state change (Wifi operational)
			 */

			// Get the NetworkInfo from the intent/extra
			NetworkInfo networkInfo = 
					(NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			NetworkInfo.DetailedState networkState = networkInfo.getDetailedState();

			// Only these three states are forwarded; every other detailed state is logged and
			// dropped. Eval mode below still sees every state.
			if (	 networkState.equals(NetworkInfo.DetailedState.CONNECTING) ||
					 networkState.equals(NetworkInfo.DetailedState.CONNECTED)  ||
					 networkState.equals(NetworkInfo.DetailedState.DISCONNECTED) ) {

				// Send the state change event
				emitIntent = new Intent("com.ixvirio.hotspot.HotspotService.WifiNetworkState");
				emitIntent.putExtra(WifiManager.EXTRA_NETWORK_INFO,networkInfo);
				Hotspot.hotspotLog(TAG, "Sending WiFi state change to: "
						+ networkState.toString()
						+ " with " + networkInfo.toString());
				
			} else {
				Hotspot.hotspotLog(TAG, "Not sending WiFi state change for: "
						+ networkState.toString());
			}
			
			/*
			 * Process Eval mode
			 */
			if (hotspotPolicy.getValueBoolean("eval-mode-on") && isEulaAccepted(context)) {
				EvalModeManager.processOsNetworkInfo(networkState,context);
			}
			
		} else if (action.equals("com.ixvirio.hotspot.DO_UPDATE")) {

			/*
			 * Update app
			 */
			String url = intent.getStringExtra("url");
			// Without a URL, nothing is launched and the notification stays visible.
			if (url == null) {
				Hotspot.hotspotLog(TAG, "No update URL found");
				return;
			}
			// Whitespace is trimmed before parsing.
			Intent cmd = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
			cmd = cmd.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(cmd);
			HotspotNotificationManager.getInstance().hideNotification(false);
			return; // No need or reason to broadcast to the service in this
					// case.

		} else if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {

			/*
			 * Wifi AP state change
			 */

			WiFiManager wm = HotspotRadioControl.selectWiFiManager(context);
			// No AP event is sent when no WiFiManager can be selected.
			if (wm != null) {
				emitIntent = new Intent("com.ixvirio.hotspot.HotspotService.APState");
				emitIntent.putExtra("enabled", wm.isWifiApEnabled());
			}

		} else if (action.equals("com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_FLOW")) {

			// This goes out as a broadcast limited to this package, not as a service start, so
			// emitIntent stays null.
			Intent broadcast = new Intent("com.ixvirio.hotspot.HotspotService.TriggerOftSeenHotspotFlow");
			broadcast.putExtras(intent);
			broadcast.setPackage(context.getPackageName());
			context.sendBroadcast(broadcast);

		} else if (action.equals("com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED")) {

			emitIntent = new Intent("com.ixvirio.hotspot.HotspotService.OftSeenHotspotNoticeCleared");

		} else if(action.equals(Intent.ACTION_SHUTDOWN)) {			
			emitIntent=new Intent("com.ixvirio.hotspot.HotspotService.SystemShutdown");
		} else if(action.equals(Intent.ACTION_POWER_CONNECTED)) {
			emitIntent = new Intent("com.ixvirio.hotspot.HotspotService.PowerConnected");
		} else if (action.equals("com.ixvirio.hotspot.DO_EULA_NOTICE_CLEARED")) {
			emitIntent = new Intent("com.ixvirio.hotspot.HotspotService.EULANoticeCleared");		 
		} else if(action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
			emitIntent = new Intent("com.ixvirio.hotspot.HotspotService.PowerDisconnected");
		} else if (action.equals("android.intent.action.SIG_STR")) {
			// Signal events reach the service only when the policy enables low-signal triggering;
			// all extras are forwarded.
			if (hotspotPolicy.getValueBoolean("wifi-control-trigger-low-signal")) {				
				emitIntent = new Intent("com.ixvirio.hotspot.HotspotService.SignalStrength");
				emitIntent.putExtras(intent);
			}
			
		} else if (action.equals("com.ixvirio.hotspot.DO_ENABLE_WIFI_CONNECTION_ALARM")) {
			
			emitIntent = new Intent("com.ixvirio.hotspot.HotspotService.EnableWifiConnectionAlarm");
		
		} else if (action.equals("com.ixvirio.hotspot.DO_MANUAL_LOGIN")) {

			String url = ResourceHelper.getString(context, "wifi_manual_login_url");
			Intent cmd = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			cmd = cmd.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(cmd);
			HotspotNotificationManager.getInstance().hideNotification(false);
			return; // No need or reason to broadcast to the service in this case.

		} else if (action.equals("com.ixvirio.hotspot.RADIO_CONTROL_POOR_SIGNAL_ALARM")) {
			// -1 is forwarded when the type extra is missing.
			int pollerType = intent.getIntExtra("type",-1);
			emitIntent = new Intent("com.ixvirio.hotspot.HotspotService.RadioControlPoorSignalAlarmFired");
			emitIntent.putExtra("type", pollerType);
			
		} else if (action.equals("com.ixvirio.hotspot.AlarmTaskAction")) {
			
			String task = intent.getStringExtra("task");
			// A task alarm without a task name is dropped.
			if ((task != null)) {			
				emitIntent = new Intent("com.ixvirio.hotspot.HotspotService.AlarmTask");
				emitIntent.putExtra("task", task);
			}
			
		} else if (action.equals("com.ixvirio.hotspot.qa.TRIGGER_DISABLE_WIFI")) {
			
			emitIntent = new Intent("com.ixvirio.hotspot.HotspotService.TriggerDisableWifi");

		} else if (action.equals("com.ixvirio.hotspot.DO_SCAN")) {
			// When no WiFiManager is available, control falls through with emitIntent null, so
			// nothing is sent.
			WiFiManager wm = HotspotRadioControl.selectWiFiManager(context);
			if (wm != null) {
				wm.startScan();
				return;
			}
			
		} else if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {

			emitIntent = new Intent("com.ixvirio.hotspot.HotspotService.AirplaneModeChange");
			emitIntent.putExtras(intent);
			
		} else if (action.equals("com.ixvirio.hotspot.HOTSPOT_STATUS")) {
			int status = intent.getIntExtra("status", -1);
			Hotspot.hotspotLog(TAG, "Got status event: " + status);
			boolean isPeriodic = intent.getBooleanExtra("periodic", false);
			
			// process rating model
			if (status == 1 && !isPeriodic) {
				SharedPreferences prefs = 
						context.getSharedPreferences("hotspotservice", 0);
				int wifiConnCount = prefs.getInt("wifi-connection-count", 0);
				wifiConnCount++;
				SharedPreferences.Editor prefedit = prefs.edit();
				prefedit.putInt("wifi-connection-count", wifiConnCount);
				prefedit.commit();

				if (wifiConnCount == -666) {
					HotspotRatingActivity.showNotification(context);
				}
			}

			// --------------
			// HotspotSessionReporter 
			// --------------
			HotspotService svc = HotspotService.getInstance();
			// Session counters are refreshed only while a service instance exists.
			if(svc != null){
				// update the session counter values
				HotspotSessionReporter s = svc.getHotspotSessionReporter();
				s.getUpdatedCounterValues(false);
				
			}else{
				Hotspot.hotspotLog(TAG, "HotspotSessionReporter: service was null.");
			}
			
		} else if (action.equals(Intent.ACTION_SHUTDOWN)) {
			
			// --------------
			// HotspotSessionReporter 
			// --------------
			HotspotService svc = HotspotService.getInstance();
			if(svc != null){
				// update the session counter values
				HotspotSessionReporter s = svc.getHotspotSessionReporter();
				s.getUpdatedCounterValues(false);
				
			}else{
				Hotspot.hotspotLog(TAG, "HotspotSessionReporter: service was null.");
			}
				
		} else if (action.equals("com.ixvirio.hotspot.OFT_SEEN_HOTSPOT")) {

			// Handled entirely in processHNDIntents; emitIntent stays null.
			processHNDIntents(context, intent);

		} else if (action.equals("com.ixvirio.hotspot.bha.DO_BLACKHOLE_NOTIFY")) {
			// The main notification is hidden before the dialog is shown.
			HotspotNotificationManager.getInstance().hideNotification(false);
			
			// Display the alert dialog
			BlackholeActivity.showBlackholeDialog(
					context,intent.getStringExtra("ssid"));
			return;
		}

		/*
		 * Send the intent to the service if needed
		 */
		if (emitIntent != null) {
			Hotspot.hotspotLog(TAG, "Sending action: " + emitIntent.getAction());
			// Restricting the intent to this package makes the service start resolve only within
			// this application.
			emitIntent.setPackage(context.getPackageName());			
			context.startService(emitIntent);
		}
	}

	/**
	 * Get boot processed flag.
	 * 
	 * @param context Application context
	 * 
	 * @return Return boot processed flag
	 */
	@Deprecated
	private static boolean isBootProcessed(Context context) {
		SharedPreferences prefs =
				context.getSharedPreferences("hotspotservice", 0);
		// Returns false when the flag was never stored.
		return prefs.getBoolean(BOOT_PROCESSED,false);
	}
	
	/**
	 * Set boot processed flag
	 * 
	 * @param context Application context
	 * @param value Flag value
	 */
	private static void setBootProcessed(Context context, boolean value) {
		SharedPreferences prefs =
				context.getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putBoolean(BOOT_PROCESSED,value);
		prefedit.commit();
	}
	
	/**
	 * Get next scan time
	 * @param context Application context
	 * @return Return next scan time in milliseconds from System.currentTimeMillis
	 */
	@Deprecated
	private static long nextScanTime(Context context) {
		SharedPreferences prefs =
				context.getSharedPreferences("hotspotservice", 0);
		// Returns 0 when the value was never set, which is always in the past.
		return prefs.getLong(NEXT_SCAN_TIME,0);
	}

	/**
	 * Set next scan time
	 * @param context Application context
	 * @param time Next scan time as a time in ms from System.currentTimeMillis
	 */
	@Deprecated
	private static void setNextScanTime(Context context, long time) {
		SharedPreferences prefs =
				context.getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong(NEXT_SCAN_TIME,time);
		prefedit.commit();
	}
	
	/**
	 * The user counts as having accepted when resources mark global T&C as not required, or when
	 * "global-tc-accepted" is stored as 1. A missing value reads as 0, which means not accepted.
	 */
	private static boolean isEulaAccepted(Context context) {
		// if Eula is not required then eula is accepted
		if (ResourceHelper.getBoolean(context, "global_tc_required") == false) {
			return true;
		}
		
		// check if user has accepted
		int userAccepted = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE)
				.getInt("global-tc-accepted",0);
		if (userAccepted == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Popup mode 0 shows a notification, and mode 1 broadcasts the flow trigger directly. Any
	 * other mode shows nothing, but the counter is still incremented.
	 */
	private void processHNDIntents(Context context, Intent intent) {
		String ssid = intent.getStringExtra("ssid");
		if(HND.popupMode()==0){
			HotspotNotificationManager.getInstance().displayHNDNotification(intent, ssid);
		}
		else if(HND.popupMode()==1){
			// The SSID is unhexed only for the log; the forwarded extras keep it as received.
			Hotspot.hotspotLog(TAG, "Direct HND popup for ssid " + CoreUtils.unhexString(ssid));
			// Broadcast the trigger for the HND flow.
			Intent flowIntent = new Intent("com.ixvirio.hotspot.HotspotService.TriggerOftSeenHotspotFlow");
			flowIntent.putExtras(intent);
			Hotspot.hotspotLog(TAG, "Sending action: " + flowIntent.getAction());
			context.sendBroadcast(flowIntent);
		}
		HotspotHNDReport.incCounter(context, "notification-shown");
	}
}
