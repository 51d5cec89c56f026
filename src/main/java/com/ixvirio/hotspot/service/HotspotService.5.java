package com.ixvirio.hotspot.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.EventClient;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The HotspotService receives events from the outside and calls the
 * appropriate function in the hotspot core.
 *
 * @see Hotspot
 */
public class HotspotService extends Service {

    private static MobileAnalyticsManager mAwsAnalytics = null;

    // start of member variables
    private static Context mContext = null;

    private static AtomicBoolean mNetworkStateChange = new AtomicBoolean(false);

    private static AtomicBoolean mMobileStateChange = new AtomicBoolean(false);

    private NetworkInfo mNetworkStateChangeInfo;

    private HotspotSessionReporter mSessionReporter;

    private Hotspot mHotspot = null;


    private HotspotConnectionHistory mHotspotConnectionHistory = null;

    private HotspotRadioControl mHotspotRadioControl = null;

    private boolean mIntentDisabledWifi = false;

    private WiFiManager mWm = null;


    public boolean mEulaNoticeDisplayed = false;

    private HotspotOftSeenStore mOftSeenStore = null;

    private String mTCSsid = null;
    private String mTCBssid = null;
    private Bundle mTCBundle = null;

    private boolean mDoingPassiveModeReport = false;

    private AtomicInteger mStartId = new AtomicInteger(0);


    private int numAPStateChangeReceived = 1;

    private HotspotPolicy mHotspotPolicy = null;






    protected void onHandleIntent(Intent intent, int startId) {
    	try{
            // Show the EULA notice whenever terms are not accepted and the notice has not been shown yet,
            // whoever sent the intent.

			SharedPreferences preferences = getSharedPreferences("hotspotservice", MODE_PRIVATE);
			mEulaNoticeDisplayed = preferences.getBoolean("eula-notice-displayed", false);

			String action   = intent.getAction();
			if(!getGlobalTCAccepted() && (!mEulaNoticeDisplayed)) {
				HotspotNotificationManager.getInstance().showGlobalEULA();

			}

			// check for non-existent action (for aggregate report)
			if (action == null) {
				Hotspot.hotspotLog("HotspotService", "null action");
				action = "com.ixvirio.hotspot.HotspotService.Login";
			}



			if(handleAggregateReport())
				hotspotAggregateReport();

			Hotspot.hotspotLog("HotspotService", "onStart: " + action);

			// do some work per request
			if (action.equals("com.ixvirio.hotspot.HotspotService.SchedulerAlarmFired")) {
				runSchedulerNow(false);

			} else if (action.equals("com.ixvirio.hotspot.HotspotService.Login")) {
				// force a disconnect if we perform an upgrade
				if (intent.getBooleanExtra("upgrade", false)) {
					mHotspot.hotspotDisconnect(true);
				}

				boolean bypassBlacklist;

				bypassBlacklist = intent.getBooleanExtra("manual_login", false);

				setBypassBlacklist(bypassBlacklist);
				Hotspot.hotspotLog("HotspotService",
						"external login set bypassBlacklist to "+bypassBlacklist);

				setHotspotLogin("Service Login");
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.AlarmTask")) {
				String task_type =
					intent.getStringExtra("task");
				Hotspot.hotspotLog("HotspotService",4,"SERVICE ALARM TASK : " + task_type);
				doAlarmTask(intent);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.Logout")) {
				setHotspotLogout();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.DisconnectOccurred")) {
				setDisconnectOccurred();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.StartProfileUpdate")) {
				setProfileUpdate();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.LocationAvail")) {
				setLocationAvail();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.NetworkState")) {
				mNetworkStateChange.set(true);
				mMobileStateChange.set(true);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.WifiNetworkState")) {
				mNetworkStateChangeInfo =
				  intent.getParcelableExtra("networkInfo");
				Hotspot.hotspotLog("HotspotService", "Setting mNetworkStateChange to true");
				mNetworkStateChange.set(true);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.WiFiState")) {
				int new_wifi_state = intent.getIntExtra("wifi_state",
						WifiManager.WIFI_STATE_UNKNOWN);
				HotspotConnectivityManager.getInstance().setWiFiState(new_wifi_state);
				runSchedulerNow(true);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.ClearBlacklist")) {
				clearBlacklist();
			}
			else if (action.equals("com.ixvirio.hotspot.HotspotService.BlacklistCurrent")) {
				boolean permanent = intent.getBooleanExtra("permanent", false);
				blacklistCurrentConnection(permanent);
			}
			else if (action.equals("com.ixvirio.hotspot.HotspotService.AddBlacklist")) {
				String ssid = intent.getStringExtra("ssid");
				String bssid = intent.getStringExtra("bssid");
				boolean permanent = intent.getBooleanExtra("permanent", false);

				Hotspot.hotspotLog("HotspotService",
						"Processing intent SERVICE_ADD_BLACKLIST");

				if ((ssid == null) && (bssid == null)) {
					blacklistCurrentConnection(permanent);
				} else {
					if (permanent) {
						doDisableNetwork(ssid, bssid);
					} else {
						Hotspot.hotspotLog("HotspotService",
								"Black listing because requested to do so by an intent");
						addToBlacklist(ssid, bssid);
					}
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.ConnectTo")) {
				String ssid = intent.getStringExtra("ssid");
				String bssid = intent.getStringExtra("bssid");
				boolean bypassBlacklist = intent.getBooleanExtra("blacklist", false);
				doConnectTo(ssid, bssid, bypassBlacklist);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.DisableNetwork")) {
				String ssid = intent.getStringExtra("ssid");
				String bssid = intent.getStringExtra("bssid");
				doDisableNetwork(ssid, bssid);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.DeleteBlacklist")) {
				String ssid = intent.getStringExtra("ssid");
				String bssid = intent.getStringExtra("bssid");
				deleteFromBlacklist(ssid, bssid);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.DisplayTC")) {
				if ((mTCSsid != null) && (mTCBssid != null) && (mTCBundle != null)) {
					Hotspot.hotspotLog("HotspotService", "Black listing because displaying T&C");
					addToBlacklist(mTCSsid, mTCBssid);
					HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();
					int icon = ResourceHelper.getId(mContext, "status_alert");
					String msg = selectMessage("old_hotspot_tc_notification",
										  "R.string.hotspot_tc_notification");
					hnm.displayTCNotification(msg,
							   CoreUtils.unhexString(mTCSsid),
							   icon, mTCBundle);
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.UserActivity")) {
				// signup registration number changed check here
				if(intent.getBooleanExtra("wake_service", false)) {
					mHotspot.hotspotEasywifiNetworkEnableLocally();
				}
				if(hasNumberChanged()) {
					// change in Sign-Up Registration
					doHotspotRegister(153);
					setSignupComplete(false);
				}

				/*
				 * The following code is for X-Radio
				 * check whether we triggered radio
				 * control wifi disable check
				 * trigger, and need to postpone
				 * the check.
				 */
				checkRCWifiTiggers();
				if ((mWm == null || !mWm.isWifiEnabled()) && mHotspotRadioControl.isRadioControlPeriodicCheckEnabled()) {
					mHotspotRadioControl.schedulePeriodicRadioControlCheck();
				}


				/* If the supplicant reports a disconnected state, ask it to reconnect. */
				WifiInfo wInfo=mWm.getConnectionInfo();
				if(null!=wInfo) {
					if(SupplicantState.DISCONNECTED == wInfo.getSupplicantState()) {
						reconnect();
					}
				}
				runSchedulerNow(true);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.EulaScreenState")) {
				onEulaChange(intent);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.ReportAlarmFired")) {
				Hotspot.hotspotLog("HotspotService", "Passive mode: need to send a report");
				mDoingPassiveModeReport = true;
				setTestNetwork();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.SystemShutdown")) {
				// The system is shutting down, write out the current
				// information of the session reporter
				mSessionReporter.onShutDown();

				mHotspotRadioControl.onShutDown();
				
				resetState();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.BootCompleted")) {
				// reset the state left over from before the reboot

				resetState();
				setFirstScanProcessed(false);
				setReportFailures(1);
				ScanList sl = getScanList();
				sl.clear();

				trimPreferredList(-1, true);

				if (getGlobalTCAccepted() && (getRegState() != 150)) {
					SharedPreferences sp =
						mContext.getSharedPreferences("hotspot",
									      Context.MODE_PRIVATE);
					SharedPreferences.Editor spe= sp.edit();
					saveString(spe, "registration-status",null);
					spe.commit();
				}
				if(getGlobalTCAccepted() && mOftSeenStore.isNotificationPending()) {
					HND.getInstance().cancelHNDNotificationAndDialog();
				}


				if(ResourceHelper.getBoolean(mContext, "use_adaptive_auto_connect_setting"))
				{
					SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
					SharedPreferences.Editor spe= sp.edit();
					spe.putBoolean("auto-connect",true);
					spe.commit();
				}

				Hotspot.hotspotLog("HotspotService","Boot complete: clearing blacklist");
				clearBlacklist();

				if (getGlobalTCAccepted()) {
					mHotspotRadioControl.rebootRadioMonitorAlarm();
				}
				mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
				if (mHotspotConnectionHistory != null) {
					mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();
				}
				if (((getGlobalTCAccepted() &&
						mHotspotPolicy.getValueBoolean("wifi-control-manual-disabling-filters-all")) ||
						mHotspotPolicy.getValueBoolean("wifi-control-trigger-disable-battery-low") ||
						mHotspotRadioControl.isRadioControlUserDisablingEnabled())
				  && ((mWm == null || !mWm.isWifiEnabled())
						&& mHotspotRadioControl.isRadioControlPeriodicCheckEnabled())) {
					if (!mHotspotRadioControl.triggerEnableWifi(2, false)) {
						mHotspotRadioControl.schedulePeriodicRadioControlCheck();
					}
				}

				if (getGlobalTCAccepted() &&
					(mHotspotPolicy.getValueBoolean("wifi-control-enable-at-reboot")) &&
						(mHotspotRadioControl.isRadioControlOn())) {
					mHotspotRadioControl.triggerEnableWifi(8, false);
				}

				if (getGlobalTCAccepted() && (mWm == null || !mWm.isWifiEnabled()) &&
					mHotspotRadioControl.isRadioControlPeriodicCheckEnabled()) {
					mHotspotRadioControl.schedulePeriodicRadioControlCheck();
				}
				/* 
				 * Reset the persisted EULA notice state after boot.
				 */
					setEulaScreenDisplayedState(false);
					mEulaNoticeDisplayed =false;
					SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
					SharedPreferences.Editor spe= sp.edit();
					spe.putBoolean("eula-notice-displayed",mEulaNoticeDisplayed);
					spe.commit();

				/*
				 * restart the EULA notice alarm
				 */
				rebootEULANoticeAlarm();
			}
			else if(action.equals("com.ixvirio.hotspot.HotspotService.OftSeenHotspotNoticeCleared")){
				Hotspot.hotspotLog("HotspotService","SERVICE_OFT_SEEN_HOTSPOT_NOTICE_CLEARED: resetting notification " );
				//reset notifications pending
				mOftSeenStore.setNotificationPending(null,null,false);
				mOftSeenStore.setLastSentIntent(mOftSeenStore.getPendingNotificationSSID(),mOftSeenStore.getPendingNotificationBSSID(),System.currentTimeMillis());
			}
			else if(action.equals("com.ixvirio.hotspot.HotspotService.EULANoticeCleared")){
				//restart eulaAlarm
				scheduleEULANoticeAlarm();
			}
			/*
			 * X-Radio
			 */
			else if (action.equals("com.ixvirio.hotspot.HotspotService.PowerConnected")) {
				if ((mWm == null || !mWm.isWifiEnabled()) &&
					mHotspotRadioControl.isRadioControlOn()) {
					Hotspot.hotspotLog("HotspotService","X-Radio: Power connected, "+
						"attempting to enable WiFi");
					if (mHotspotRadioControl.triggerEnableWifi(2, false)) {
						if (mHotspotPolicy.getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect")) {
							mHotspotRadioControl.initializeRadioControlPowerDisconnectedScans();
						}
						//store if wifi was enabled, so when power is disconnected
						//we can disable it
						mHotspotRadioControl.setWifiEnabledAtPowerEvent(true);
						if (mHotspotRadioControl.isRadioControlUSBChargerEnabled()) {
							mHotspotRadioControl.initializeRadioControlScans();
						}
					}
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.PowerDisconnected")) {
				if ((mWm == null || mWm.isWifiEnabled()) &&
					mHotspotRadioControl.isRadioControlOn()) {
					if (HotspotRadioControl.isWifiAppEnabled(mContext) 
													&& mHotspotRadioControl.wifiEnabledAtPowerEvent()
													&& ! CoreUtils.isWifiConnected(mContext, null)) {
						Hotspot.hotspotLog("HotspotService","X-Radio: Power disconnected: Wifi was enabled by app and power event"); 
							if (mHotspotPolicy.getValueBoolean("wifi-control-check-battery-level-on-power-disconnect")) {
								final Intent bstate = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

								int level = bstate.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
								int scale = bstate.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

								double batteryLevel;

								boolean disable = false;
								if (level >= 0 && scale > 0) {
									batteryLevel = ((double)level / (double)scale) * 100.0;
									if (batteryLevel <= mHotspotPolicy.getValueInteger("radio-control-battery-level-threshold")) {
										Hotspot.hotspotLog("HotspotService","X-Radio: Power disconnected, disabling WiFi, battery level below threshold"); 
										disable = true;
									} else {
										Hotspot.hotspotLog("HotspotService","X-Radio: Power disconnected, not disabling WiFi, battery level above threshold"); 
									}
								}
								if (disable) {
									mHotspotRadioControl.setWifiDisabledAtPowerEvent(true);
									mHotspotRadioControl.triggerDisableWifi(2);
									mHotspotRadioControl.setWifiEnabledAtPowerEvent(false);

									if (mHotspotPolicy.getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect")) {
										mHotspotRadioControl.cancelRadioControlPowerDisconnectedScans();
									}
									mHotspotRadioControl.cancelRadioControlScans();

								}
							} else {
								Hotspot.hotspotLog("HotspotService","X-Radio: Power disconnected");
								Hotspot.hotspotLog("HotspotService",String.format("X-Radio: %s is false, not disabling wifi", "wifi-control-check-battery-level-on-power-disconnect")); 
								mHotspotRadioControl.setWifiEnabledAtPowerEvent(false);
								//disable scans if power was connected and decided to enable wifi
								if (mHotspotPolicy.getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect")) {
									mHotspotRadioControl.cancelRadioControlPowerDisconnectedScans();
								}
								mHotspotRadioControl.cancelRadioControlScans();
							}
						} else {
						Hotspot.hotspotLog("HotspotService","X-Radio: Power disconnected: "+
										"Wifi was connected or was not enabled by app or was not enabled at power connected"); 
						}
				}

			/* The optional "external" extra tells triggers from other apps apart from internal ones. */
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.TriggerEnableWifi")) {
				if (mHotspotRadioControl.isRadioControlOn()) {
					if (mHotspotRadioControl.triggerEnableWifi(intent.getIntExtra("type", -1), intent.getBooleanExtra("external", false))) {
						if ((mHotspotRadioControl.isRadioControlStateOutServiceEnabled()) ||
							mHotspotRadioControl.isRadioControlSignalStrengthEnabled()) {
							mHotspotRadioControl.initializeRadioControlScans();
						}
					}
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.TriggerDisableWifi")) {
				if (mHotspotRadioControl.isRadioControlOn()) {
					mIntentDisabledWifi = true;
					mHotspotRadioControl.triggerDisableWifi(11);
				}
			}  else if (action.equals("com.ixvirio.hotspot.HotspotService.StartExternalTriggerTimer")) {
					int time_limit = mHotspotPolicy.getValueInteger("scan-list-hysteresis-valid-limit") +
							mHotspotPolicy.getValueInteger("scan-list-hysteresis-missed-limit") - 1;

					mHotspotRadioControl.setRemainingExternalTriggerScans(time_limit);
					mHotspotRadioControl.setInitialExternalTriggerScans(time_limit);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.SignalStrength")) {
				if (mHotspotRadioControl.isRadioControlOn()) {
					/** Here for cellular monitoring */
					ConnectivityManager cm = (ConnectivityManager)
		    			getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
						if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
							// nothing to do on a WiMAX connection
							checkServiceThread();
							signalWaitObject();
							return;
						}
					TelephonyManager m_telephonyManager = null;
					boolean m_isGsm = false;
					boolean m_isLte = false;
					try {
						m_telephonyManager = new TelephonyManager(mContext);
						m_isGsm  = m_telephonyManager.isNetworkTypeGSM();
						m_isLte = m_telephonyManager.isNetworkTypeLTE();
					} catch (ClassNotFoundException e) {
						checkServiceThread();
						signalWaitObject();
						return;
					} catch (TelephonyManager.NetworkTypeUnknownException e) {
						try {
							m_isGsm = m_telephonyManager.isPhoneTypeGSM();
						} catch (TelephonyManager.PhoneTypeUnknownException f) {
							checkServiceThread();
							signalWaitObject();
							return;
						}
					} catch (Throwable e) {
						// fall back to the platform TelephonyManager
						Object tObj=getSystemService("phone");
						if(tObj!=null) {
							android.telephony.TelephonyManager realTm = (android.telephony.TelephonyManager)tObj;

							switch (realTm.getNetworkType()) {
							case 7: // 1xRTT
							case 4: // CDMA
								m_isGsm = false;
								break;
							case 8: // HSDPA
							case 3: // UMTS
							case 9: // HSUPA
							case 10: // HSPA
							case 15: // HSPA+
								m_isGsm = true;
								break;
							case 1: // GPRS
							case 2: // EDGE
								m_isGsm = true;
								break;
							case 13 : //LTE
								m_isGsm = true;
								m_isLte = true;
								break;
							default:
								m_isGsm = false;
								break;
							}
						}
					}
					int raw_signal;
					if (m_isLte) {
						Hotspot.hotspotLog("HotspotService", "X-Radio Received signal strength for LTE device");
						raw_signal = intent.getIntExtra("LteRsrp", -1);
					} else if (m_isGsm) {
						Hotspot.hotspotLog("HotspotService", "X-Radio Received signal strength for GSM device");
						raw_signal = intent.getIntExtra("GsmSignalStrength", -1);
					} else {
						Hotspot.hotspotLog("HotspotService", "X-Radio Received signal strength for CDMA device");
						raw_signal = intent.getIntExtra("CdmaDbm", -1);
					}
					if (!mHotspotRadioControl.isCellService(mContext, mHotspotPolicy)) {
						if (mHotspotRadioControl.triggerEnableWifi(3, false)) {
							if ((mHotspotRadioControl.isRadioControlStateOutServiceEnabled()) ||
					        	mHotspotRadioControl.isRadioControlSignalStrengthEnabled()) {
								mHotspotRadioControl.initializeRadioControlScans();
							}
						}
					} else if (m_isLte) {
						if (raw_signal < mHotspotPolicy.getValueInteger("radio-control-lte-rsrp-signal-threshold"))
						{
							Hotspot.hotspotLog("HotspotService","X-Radio Signal is less than threshold");
							mHotspotRadioControl.doPeriodicCheck();
						}
					} else if (raw_signal < mHotspotPolicy.getValueInteger("radio-control-signal-strength-threshold")) {
						Hotspot.hotspotLog("HotspotService","X-Radio Signal is less than threshold");
						mHotspotRadioControl.doPeriodicCheck();
					}
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.RadioControlPoorSignalAlarmFired")) {
				if (mHotspotRadioControl.isRadioControlOn()) {
					int alarm_type = intent.getIntExtra("type", -1);
					if (alarm_type == 3) {
						mHotspotRadioControl.triggerWifiIfNoCellService(mContext);
					} else if (alarm_type == 4 ||
									alarm_type == 5) {
						if (mHotspotRadioControl.checkTelephonySignal()) {
							if (mHotspotRadioControl.triggerEnableWifi(alarm_type, false)) {
								if ((mHotspotRadioControl.isRadioControlStateOutServiceEnabled()) ||
				            		mHotspotRadioControl.isRadioControlSignalStrengthEnabled()) {
									mHotspotRadioControl.initializeRadioControlScans();
								}
							}
						} else {
							//treat as if we cannot get cell signal
							mHotspotRadioControl.triggerWifiIfNoCellService(mContext);
						}
					} else {
						Hotspot.hotspotLog("HotspotService", "X-Radio Poor Signal Alarm Fired, unknown type");
					}
					mHotspotRadioControl.signalLowAlarmTriggered();
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.APState")) {
				if (numAPStateChangeReceived != 0) {
					numAPStateChangeReceived = 0;
					return;
				} else {
					numAPStateChangeReceived = 1;
				}

				boolean enable = intent.getBooleanExtra("enabled", false);
				if (enable) {
					if (mHotspotRadioControl.isRadioControlOn()) {
						mHotspotRadioControl.setRadioControl(false);
					}
				} else {
					if (!(HotspotRadioControl.isAirplaneMode(mContext)) && (mHotspotRadioControl.isRadioControlOn())) {
						mHotspotRadioControl.setRadioControl(true);
					}
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.AirplaneModeChange")) {
				boolean state = intent.getBooleanExtra("state", false);
				if (state) {
					//turn off radio monitoring and scan alarms:
					if (mHotspotRadioControl.isRadioControlOn()) {
						mHotspotRadioControl.setRadioControl(false);
					}
				} else {
					if (mHotspotRadioControl.isRadioControlOn()) {
						mHotspotRadioControl.setRadioControl(true);
					}
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.AnalyticsAlarmFired")) {

				if(mAwsAnalytics != null) {

					AnalyticsEvent event = mAwsAnalytics.getEventClient().createEvent("DailyStatus")
							.withAttribute("uuid", mHotspot.hotspotUuid())
							.withAttribute("eula",getGlobalTCStateString())
							// android Info
							.withAttribute("android_version",  Build.VERSION.RELEASE) //android version
							.withAttribute("lib_version",  Hotspot.hotspotVersion()) // library version
							// package Info
							.withAttribute("pkg_name", this.getPackageName())
							.withAttribute("pkg_version", packageVersion())
							.withAttribute("installer", appInstaller());

					if(Build.VERSION.SDK_INT > 22) {
						addPermissionsInfo(event);
					}
					Hotspot.hotspotLog("HotspotService", "Analytics Event: " + event.toString());
					EventClient eventClient = mAwsAnalytics.getEventClient();
					eventClient.recordEvent(event);
					eventClient.submitEvents();
				}
			}

			mStartId.set(startId);
			checkServiceThread();

			signalWaitObject();
    	}
    	catch(Exception e){
    		Hotspot.hotspotLogStackTrace("HotspotService", e);
    	}
	}


}
