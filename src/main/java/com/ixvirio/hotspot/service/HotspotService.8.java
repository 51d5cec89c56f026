package com.ixvirio.hotspot.service;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotHttp;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {
	private static Context mContext = null;
	private Hotspot mHotspot = null;

	private HotspotRadioControl mHotspotRadioControl = null;
	private Handler mHandler = null;

	private static int mCurrentStatus = -1;

	private VpnControllerPwf mVpnControllerPwf = null;

	private HotspotSessionReporter mSessionReporter;

	public boolean mDoQoSCheckAtLoginComplete = false;

	private WiFiManager mWm = null;

	private boolean mDisconnectOccurred = false;

	private HotspotStatistics mHotspotStatistics = null;

	private IntelligentNetworkManager mIntelligentNetworkManager = null;

	private HotspotQoE mHotspotQoE = null;

	private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

	private HotspotOftSeenStore mOftSeenStore = null;

	private String mCurrentSsid = null;
	private String mCurrentBssid = null;

	private String mTCSsid = null;
	private String mTCBssid = null;

	private long mAliveCheckStart = 0;

	public boolean mDoingPeriodicAliveCheck = false;

	private boolean mDoingPassiveModeReport = false;

	private boolean mLoginRunning = false;

	private Timer mAliveCheckTimer = null;

	private Thread mAliveCheckThread = null;

	private HotspotAnalytics mAnalytics = null;

	private HotspotPolicy mHotspotPolicy = null;

	private HashMap<String, String> mAliveCheckHeaders = null;

	private void handleHotspotState(final int state,
	                                final Intent hotspotIntent) {

		try {
			HotspotService.this.cancelConnectionTimer();

			String newSsid = hotspotIntent.getStringExtra("ssid");
			String newBssid = hotspotIntent.getStringExtra("bssid");

			HotspotNotificationManager nm = HotspotNotificationManager.getInstance();
			SSID ssidObj = null;
			String ssid = "null";
			if(newSsid != null && newBssid != null) {
				ssidObj = new SSID(newSsid);
				try {
					ssidObj.setSecurity(isSecure(newSsid, newBssid));
				} catch (Exception sxe) {
					ssidObj.setSecurity(false);
				}
				ssid = ssidObj.toString();
			}

			Hotspot.hotspotLog("HotspotService", "handleHotspotState: ssid=" + newSsid + "; bssid="
					+ newBssid);
			long latency = -1;

			if (!autoConnectEnabled()) {
				Hotspot.hotspotLog("HotspotService", "handleHotspotState: curator is disabled ignoring: ssid="
					+ ssid + "; bssid=" + newBssid + "; state=" + state);
				return;
			}

			final ScanList sl = getScanList();

			int notificationIcon;
			int status;
			String notificationMessage;
			switch (state) {
				case 0:
					setLoggedInToWifi(false);
					if (isEvalModeEnabled()) {
						EvalModeManager.processHotspotAction("LOGIN_STARTED",
								ssidObj, mContext);
					}
					status = 0;
					this.setCurrentNetwork(newSsid, newBssid);
					notificationIcon = ResourceHelper.getId(mContext, "status_anim_updating");
					notificationMessage = ResourceHelper.getString(mContext, "wifi_logging_in");
					if (ssidObj != null && !isInPermanentBlacklist(ssidObj)
							&& !mDoingPeriodicAliveCheck && !passiveMode()) {
						postServiceNotification(notificationMessage,
								notificationIcon, 0);
						mHotspotQoE.resetQosScore();
					}
					mDisconnectOccurred = false;
					break;
				case 1:
					setLoggedInToWifi(false);
					if (isEvalModeEnabled()) {
						EvalModeManager.processHotspotAction("LOGIN_FAILED",
								ssidObj, mContext);
					}

					if (Build.VERSION.SDK_INT >= 21) {
						reportPortalConnected(true);
					}

					int requireServerCheck = mHotspotPolicy.getValueInteger("upload-logs-server-mode", 0);
					if (requireServerCheck == 1 || requireServerCheck == 2) {
						Hotspot.setRequireUploadLogToServer(mContext, true);
					} else {
						Hotspot.setRequireUploadLogToServer(mContext, false);
					}

					if (ssidObj != null)
						mHotspotStatistics.addFailedNetwork(ssidObj, newBssid, 1);

					mLoginRunning = false;
					mDoQoSCheckAtLoginComplete = false;
					status = 3;
					if (!mDisconnectOccurred) {
						String authFailMsg = ssid;
						if (ssidObj == null)
							authFailMsg = ResourceHelper.getString(mContext,
									"wifi_login_failed_suffix_no_ssid");
						notificationMessage = String.format(ResourceHelper.getString(mContext,
								"wifi_login_failed"), authFailMsg);
						notificationIcon = ResourceHelper.getId(mContext, "status_broken_target");
						postServiceNotification(notificationMessage,
								notificationIcon, 1);
					}

					boolean loginFailedIsInProfile = false;
					if (ssidObj != null) {
						try {
							ScanEntry se = sl.entry(ssidObj, newBssid);
							if (se != null)
								loginFailedIsInProfile = se.isManaged();
							else
								loginFailedIsInProfile = isInProfileDb(newSsid, newBssid);
						} catch (SecurityUnknownException sxe) {
							Hotspot.hotspotLog("HotspotService", "Failed to get security info for " + ssid);
						}
					}

					if ((loginFailedIsInProfile && !passiveMode())) {
						Hotspot.hotspotLog("HotspotService", "LOGIN_FAILED: Canceling periodic login" );
						HotspotService.this.cancelPeriodicLogin();
					} else {
						Hotspot.hotspotLog("HotspotService", "LOGIN_FAILED: Scheduling periodic login");
						HotspotService.this.schedulePeriodicLogin();
					}

					Hotspot.hotspotLog("HotspotService", "LOGIN FAILED - mDisconnectOccurred "
							+ mDisconnectOccurred
							+ " bypassBlacklist "
							+ HotspotService.this.bypassBlacklist());
					if ((!mDisconnectOccurred) || (mDisconnectOccurred && isConfigDisabled(mCurrentSsid, false))) {
						if (hotspotIntent.getBooleanExtra(
								"blacklisted", false)) {

							if (!isInPermanentBlacklist(newSsid, newBssid))
								_disableNetwork(newSsid, newBssid,
										false);
						} else if (!HotspotService.this
								.bypassBlacklist()
								&& (loginFailedIsInProfile || isCarrierPreferred(newSsid))) {
							Hotspot.hotspotLog("HotspotService", "Adding to blacklist as disconnect occured (LOGIN FAILED)");
							HotspotService.this.addToBlacklist(
										newSsid, newBssid);
						}

						if (mDoingPeriodicAliveCheck) {
							mIntelligentNetworkManager
									.switchReporter()
									.recordEvent(
											SwitchReporter.Switch.TO_MOBILE,
											SwitchReporter.Reason.LOGIN_FAILURE);
						}
					}

					this.setBypassBlacklist(false);

					mHotspotQoE.resetQos();

					if (mCurrentStatus == 1) {
						mHotspot.hotspotDisconnect(false);
						mSessionReporter.sessionEnded();
					}

					if (mCurrentStatus == 7 || mCurrentStatus == 6) {
						mDoingPeriodicAliveCheck = false;
						return;
					}

					break;
				case 2:
					setLoggedInToWifi(false);
					if (isEvalModeEnabled()) {
						EvalModeManager.processHotspotAction("LOGIN_NO_ACCOUNT",
								ssidObj, mContext);
					}

					if (Build.VERSION.SDK_INT >= 21) {
						reportPortalConnected(true);
					}

					requireServerCheck = mHotspotPolicy.getValueInteger("upload-logs-server-mode", 0);
					if (requireServerCheck == 1 || requireServerCheck == 2) {
						Hotspot.setRequireUploadLogToServer(mContext, true);
					} else {
						Hotspot.setRequireUploadLogToServer(mContext, false);
					}
					if (ssidObj != null)
						mHotspotStatistics.addFailedNetwork(ssidObj, newBssid, 2);

					mLoginRunning = false;
					mDoQoSCheckAtLoginComplete = false;
					status = 2;
					boolean networkAccountIsInProfile = false;
					if (ssidObj != null) {
						try {
							ScanEntry se = sl.entry(ssidObj, newBssid);
							if (se != null)
								networkAccountIsInProfile = se.isManaged();
							else
								networkAccountIsInProfile = isInProfileDb(newSsid, newBssid);
						} catch (SecurityUnknownException sxe) {
							Hotspot.hotspotLog("HotspotService", "Failed to get security info for " + ssid);
						}
					}

					if (!mDisconnectOccurred) {
						if ((networkAccountIsInProfile && !passiveMode())) {
							Hotspot.hotspotLog("HotspotService", "LOGIN_NO_ACCOUNT: Canceling periodic login" );
							HotspotService.this.cancelPeriodicLogin();
						} else {
							Hotspot.hotspotLog("HotspotService", "LOGIN_NO_ACCOUNT: Scheduling periodic login");
							HotspotService.this.schedulePeriodicLogin();
						}
					}

					notificationIcon = ResourceHelper.getId(mContext, "status_broken_target");
					notificationMessage = String.format(
							ResourceHelper.getString(mContext, "wifi_no_account"),
							ssid);
					postServiceNotification(notificationMessage,
							notificationIcon,
							1);

					if (!HotspotService.this.bypassBlacklist()) {
						Hotspot.hotspotLog("HotspotService", "Black listing because login no account");
						HotspotService.this.addToBlacklist(newSsid,
								newBssid);
					}

					this.setBypassBlacklist(false);

					this.setCurrentNetwork(null, null);

					mHotspotQoE.resetQos();

					if (mCurrentStatus == 1) {
						mHotspot.hotspotDisconnect(false);
						mSessionReporter.sessionEnded();
					}

					break;
				case 4:
					if (isEvalModeEnabled()) {
						EvalModeManager.processHotspotAction("LOGIN_SUCCESSFUL",
								ssidObj, mContext);
					}
					if (CoreUtils.isWifiConnected(mContext, null) && ssidObj != null) {
						sl.setPortal(ssidObj, newBssid);
					}
					// fall through: a successful portal login is handled like a network without login
				case 3:
					setLoggedInToWifi(true);
					if (isEvalModeEnabled() && state == 3) {
						EvalModeManager.processHotspotAction("LOGIN_NONE_REQUIRED",
								ssidObj, mContext);
					}
					try {
						HotspotAutoCredentialHandler.getInstance()
								.handleNetworkUp();
					} catch (Exception e) {
						Hotspot.hotspotLogStackTrace("HotspotService", e);
					}
					mLoginRunning = false;
					mAliveCheckHeaders = null;
					HotspotHttp.clearAliveCheckHeaders();

					if (Build.VERSION.SDK_INT >= 21) {
						reportPortalConnected(true);
					}

					if (!CoreUtils.isWifiConnected(mContext, null)) {
						Hotspot.hotspotLog("HotspotService", "No longer connected - ignoring");
						Hotspot.hotspotLog("HotspotService", "LOGIN: Canceling periodic login (wifi not connected)");
						HotspotService.this.cancelPeriodicLogin();
						passiveQosTest();
						mDoingPeriodicAliveCheck = false;
						if (mCurrentSsid != null || mCurrentBssid != null) {
							Hotspot.hotspotLog("HotspotService", "Missed a disconnect: current SSID/BSSID still set to: "
									+ CoreUtils.unhexString(mCurrentSsid) + "/" + mCurrentBssid);
							this.setCurrentNetwork(null, null);
						}
						if (mCurrentStatus == 7 || mCurrentStatus == 6) {
							return;
						}
						status = 6;
					} else {
						mHotspot.hotspotSaveState();
						this.setCurrentNetwork(newSsid, newBssid);
						ScanEntry loginEntry = sl.entry(ssidObj, newBssid);
						if (ssidObj != null) {
							sl.setLastConnect(ssidObj, newBssid);
							Hotspot.hotspotLog("HotspotService", "getting network entry - Login required ssid not null - from scanlist");
							if (loginEntry == null) {
								Hotspot.hotspotLog("HotspotService", "Connected to a network that is not in scan list?");
								mHotspotStatistics.addLoginNetwork(ssidObj, false);
							} else {
								mHotspotStatistics.addLoginNetwork(ssidObj, loginEntry.isManaged());
							}
						}

						if (!HotspotService.this.bypassBlacklist() && !mDoingPeriodicAliveCheck && !passiveMode()) {
							mHotspotQoE.resetQosReportTime();
							mHotspotQoE.resetWiFiStats();

							if (HotspotRadioControl.isWifiAppEnabled(mContext)) {
								SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", 0);
								SharedPreferences.Editor prefedit = prefs.edit();
								prefedit.putInt("wifi-connection-count",
										prefs.getInt("wifi-connection-count", 0) + 1);
								prefedit.commit();
							}

							Hotspot.hotspotLog("HotspotService", "LOGIN: Scheduling periodic login");
							this.schedulePeriodicLogin();
						} else {
							Hotspot.hotspotLog("HotspotService", "LOGIN: Not scheduling periodic login");
						}

						if (mTCSsid != null && mTCBssid != null) {
							Hotspot.hotspotLog("HotspotService", "Removing " + mTCSsid
									+ "/" + mTCBssid
									+ " from blacklist");
							deleteFromBlacklist(mTCSsid, mTCBssid);
						}
						HotspotService.this.setTCNetwork(null, null, null, 0);

						if (!mDoingPeriodicAliveCheck) {
							new HotspotLoginGPSTask(newBssid, this).executeWithThread();
						}
						nm.hideTCNotification();
						status = 1;

						if (!cvnDisabled()) {
							handleConnectionHistoryConnectionStateChange(null);
						}

						if (!passiveMode()) {
							String loggedInMessage = ResourceHelper.getString(mContext, "wifi_logged_in");
							String loggedInSuffix;
							int loggedInIcon;
							if (loginEntry != null && loginEntry.isManaged()) {
								loggedInSuffix = ResourceHelper.getString(mContext, "wifi_logged_in_cvn_suffix");
								loggedInIcon = ResourceHelper.getId(mContext, "status_full_moon");
							} else {
								if (ssid == null || ssid.isEmpty())
									loggedInSuffix = ResourceHelper.getString(mContext, "wifi_logged_in_non_cvn_suffix");
								else
									loggedInSuffix = ssid;

								loggedInIcon = ResourceHelper.getId(mContext, "status_online");
							}
							postServiceNotification(String.format(loggedInMessage, loggedInSuffix),
									loggedInIcon, 2);
						}

						if (ssidObj != null) {
							deleteFromBlacklist(ssidObj, newBssid);
							VenueMessage.refreshPostLoginMessage(ssidObj, newBssid, true);
							HashMap<String, String> haparms = new HashMap<>();
							haparms.put("ssid", newSsid);
							try {
								mAnalytics.sendEvent("wifi connected", haparms);
							} catch (NullPointerException npe) {
								Hotspot.hotspotLogStackTrace("HotspotService", npe);
							}
						}

						try {
							mAnalytics.eventsSent();
							mAliveCheckHeaders = null;
							HotspotHttp.clearAliveCheckHeaders();
						} catch (NullPointerException npe) {
							Hotspot.hotspotLogStackTrace("HotspotService", npe);
						}

						if (isVpnPolicyEnabled() && mVpnControllerPwf != null) {
							if (getVpnRegistered()) {
								if (isVpnNetworkAllowed(new SSID(newSsid), newBssid)) {
									Hotspot.hotspotLog("HotspotService", "Vpn: calling vpnInitialiseAndConnect() for network "
											+ CoreUtils.unhexString(newSsid));
									mVpnControllerPwf.vpnInitialiseAndConnect();
								} else {
									mVpnControllerPwf.vpnDisconnect();
								}
							} else {
								Hotspot.hotspotLog("HotspotService", "Vpn: WARNING: Attemting to connect to VPN without being registered");
							}
						}

						if (HotspotDB.databaseFileExists(this)) {
							setProfileUpdate();
						} else {
							HotspotDB.setupDatabase(this);
						}
					}
					break;
				case 5:
					status = 3;
					notificationIcon = ResourceHelper.getId(mContext, "status_online");
					notificationMessage = ResourceHelper.getString(mContext, "wifi_logout_failed") + " " + ssid;
					postServiceNotification(notificationMessage,
							notificationIcon, 2);
					break;
				case 6:
					setLoggedInToWifi(false);
					status = 4;
					notificationIcon = ResourceHelper.getId(mContext, "status_anim_updating");
					notificationMessage = ResourceHelper.getString(mContext, "wifi_logged_out") + " " + ssid;
					postServiceNotification(notificationMessage,
							notificationIcon, 1);
					this.setCurrentNetwork(null, null);
					mHotspotQoE.resetQos();
					break;
				case 7:
					setLoggedInToWifi(false);
					status = 5;
					notificationIcon = ResourceHelper.getId(mContext, "status_anim_updating");
					notificationMessage = ResourceHelper.getString(mContext, "wifi_logged_out") + " " + ssid;
					postServiceNotification(notificationMessage,
							notificationIcon, 1);
					break;
				case 8:
					if (Build.VERSION.SDK_INT >= 21) {
						reportPortalConnected(true);
					}

					mAliveCheckThread = null;
					mAliveCheckHeaders = null;
					HotspotHttp.clearAliveCheckHeaders();
					if (mAliveCheckTimer != null) {
						mAliveCheckTimer.cancel();
						mOutstandingThreads.decrementAndGet();
						mAliveCheckTimer = null;
					}

					String suffix;

					WifiInfo wi = mWm.getConnectionInfo();
					if (CoreUtils.isWifiConnected(mContext, wi)) {
						status = 1;
						latency = (System.currentTimeMillis() - mAliveCheckStart);
					} else {
						status = 7;
					}

					if (HotspotService.this.isCurrentConnectionBlacklisted()) {
						Hotspot.hotspotLog("HotspotService", "Network is alive - clear its blacklist");
						deleteFromBlacklist(new SSID(wi), null);
					}

					if (newSsid != null && status == 1
							&& HotspotService.this.getGlobalTCAccepted()
							&& !passiveMode()
							&& mHotspot.hotspotEasywifiNetworkIsEnabled() && autoConnectEnabled()) {
						boolean _inProfile = false;

						if (ssidObj != null) {
							try {
								ScanEntry _se = sl.entry(ssidObj, newBssid);
								if (_se != null)
									_inProfile = _se.isManaged();
								else
									_inProfile = isInProfileDb(newSsid, newBssid);
							} catch (SecurityUnknownException sxe) {
								Hotspot.hotspotLog("HotspotService", "Failed to get security info for " + ssid);
							}
						}

						String wflMessage = ResourceHelper.getString(mContext, "wifi_logged_in");
						int iconAndroidId;
						if (_inProfile) {
							suffix = ResourceHelper.getString(mContext, "wifi_logged_in_cvn_suffix");
							iconAndroidId = ResourceHelper.getId(mContext, "status_full_moon");
						} else {
							if (ssid == null || ssid.isEmpty())
								suffix = ResourceHelper.getString(mContext, "wifi_logged_in_non_cvn_suffix");
							else
								suffix = ssid;

							iconAndroidId = ResourceHelper.getId(mContext, "status_online");
						}
						String notificationMessage2 = String
								.format(wflMessage, suffix);

						postServiceNotification(notificationMessage2,
								iconAndroidId,
								2);
					}

					try {
						mAnalytics.eventsSent();
					} catch (Exception e) {
						Hotspot.hotspotLog("HotspotService", Log.ERROR,
								"Reflection failed for analytics ");
					}
					break;
				case 9:
					setLoggedInToWifi(false);
					if (Build.VERSION.SDK_INT >= 21) {
						reportPortalConnected(true);
					}

					mAliveCheckThread = null;
					if (mAliveCheckTimer != null) {
						mAliveCheckTimer.cancel();
						mOutstandingThreads.decrementAndGet();
						mAliveCheckTimer = null;
					}

					status = 3;
					if (!mDisconnectOccurred && CoreUtils.isWifiConnected(mContext, null)
							&& !HotspotService.this.bypassBlacklist()) {
						HotspotService.this.addToBlacklist(newSsid, newBssid);
						Hotspot.hotspotLog("HotspotService", "Adding to blacklist as disconnect occured (TEST_FAILED)");
					}
					break;
				case 10:
					status = 8;
					break;
				case 11:
					setLoggedInToWifi(false);
					if (isEvalModeEnabled()) {
						EvalModeManager.processHotspotAction("LOGIN_NEED_TC_ACCEPT",
								ssidObj, mContext);
					}

					if (Build.VERSION.SDK_INT >= 21) {
						reportPortalConnected(true);
					}

					Hotspot.hotspotLog("HotspotService", "LOGIN_NEED_TC_ACCEPT");
					status = 3;
					mLoginRunning = false;

					if (!isSignupComplete(mContext)) {
						Hotspot.hotspotLog("HotspotService", "Blacklist T&C network before signup is complete");
						HotspotService.this.addToBlacklist(newSsid, newBssid);
						break;
					}

					Bundle extra = new Bundle();
					extra.putString("ssid", newSsid);
					extra.putString("bssid", newBssid);

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								String toastMessage = selectMessage(
										"old_wifi_available_check_notice",
										"wifi_available_check_notice");
								Toast.makeText(mContext, toastMessage,
										Toast.LENGTH_LONG).show();
							} catch (Throwable tx) {
								Hotspot.hotspotLogStackTrace("HotspotService", tx);
							}
						}
					});

					String rawtcmsg = this._getTC(ssid, newBssid);

					String tc_msg = null;
					String tc_url = null;

					if (rawtcmsg != null) {
						StringTokenizer st = new StringTokenizer(rawtcmsg,
								"\u0001");
						try {
							tc_msg = st.nextToken();
							if (st.hasMoreTokens())
								tc_url = st.nextToken();

							if (tc_msg != null)
								extra.putString("msg", tc_msg);
							if (tc_url != null)
								extra.putString("url", tc_url);
						} catch (NoSuchElementException nsex) {
							Hotspot.hotspotLog("HotspotService", "invalid message from DNS: "
									+ rawtcmsg);
						} catch (Exception e) {
							Hotspot.hotspotLog("HotspotService",
									"Exception processing DNS message: "
											+ rawtcmsg + " => "
											+ e.toString());
						}
					}

					HotspotService.this.setTCNetwork(newSsid, newBssid,
							extra, 0);

					Hotspot.hotspotLog("HotspotService", "Calling postServiceNotification with bundle " + extra);
					notificationIcon = ResourceHelper.getId(mContext, "terms_icon");
					notificationMessage = this.selectMessage(
							"old_hotspot_tc_notification",
							"hotspot_tc_notification");
					nm.displayTCNotification(notificationMessage,
							ssidObj.toString(), notificationIcon, extra);

					if (!isInBlacklist(ssidObj))
						_disableNetwork(newSsid, newBssid, true);
					else {
						notificationIcon = ResourceHelper.getId(mContext, "status_offline");

						notificationMessage = ResourceHelper.getString(mContext, "wifi_not_connected");
						postServiceNotification(notificationMessage,
								notificationIcon, 0);

						this.setCurrentNetwork(null, null);
					}
					break;
				default:
					setLoggedInToWifi(false);
					status = -1;
					break;
			}

			Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
			i.putExtra("periodic", mDoingPeriodicAliveCheck);

			if (status == 1) {
				mOftSeenStore.setLastConnected(newSsid, newBssid);

				if (mHotspotRadioControl.isRadioControlScreenLockingEnabled() && mHotspotRadioControl.remainingScreenUnlockScans() != -1) {
					Hotspot.hotspotLog("HotspotService",	"X-Radio Cancelling screen unlock timeout scan sequence");
					mHotspotRadioControl.setRemainingScreenUnlockScans(-1);
				}

				boolean externalTrigger = mHotspotRadioControl.remainingExternalTriggerScans() != -1;

				if (externalTrigger) {
					Hotspot.hotspotLog("HotspotService",	"X-Radio Cancelling external trigger timeout scan sequence");
					mHotspotRadioControl.setRemainingExternalTriggerScans(-1);

					if (HotspotRadioControl.getExternalTriggerNeedsConnectingResponse()) {
						HotspotRadioControl.setExternalTriggerNeedsScanningResponse(false);
						HotspotRadioControl.setExternalTriggerNeedsConnectingResponse(false);
					}
				}

				if (!mDoingPeriodicAliveCheck) {
					i.putExtra("doWiFiCallingSequence", true);
					i.putExtra("external", externalTrigger);
				}

				if (mHotspotPolicy.getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect") && mHotspotRadioControl.remainingPowerDisconnectScans() != -1) {
					Hotspot.hotspotLog("HotspotService",	"X-Radio Cancelling power disconnected timeout scan sequence");
					mHotspotRadioControl.setRemainingPowerDisconnectScans(-1);
				}

				if (mHotspotRadioControl.remainingRadioControlScans() != -1) {
					Hotspot.hotspotLog("HotspotService",	"X-Radio Cancelling timeout scan sequence");
					mHotspotRadioControl.cancelRadioControlScans();
				}
			}

			if (state == 8
					|| state == 9) {
				mDoingPassiveModeReport = false;
			}

			this.setCurrentStatus(status);

			boolean analyticsInProfile1 = false;

			if (mCurrentSsid != null && mCurrentBssid != null) {
				try {
					ScanEntry _se = sl.entry(new SSID(mCurrentSsid, mCurrentBssid));
					if (_se != null)
						analyticsInProfile1 = _se.isManaged();
					else
						analyticsInProfile1 = isInProfileDb(mCurrentSsid, mCurrentBssid);
				} catch (SecurityUnknownException sxe) {}
			}

			if (!mDoingPeriodicAliveCheck && analyticsInProfile1 && (state == 4 || state == 3)) {
				Hotspot.hotspotLog("HotspotService", "scheduling periodic (active) QoS");
				this.activeQosTest();
			}

			i.putExtra("status", status);
			i.putExtra("manualconnect", this.manualConnect());
			i.putExtra("passive", this.passiveMode());

			if (mCurrentSsid != null)
				i.putExtra("ssid", mCurrentSsid);
			if (mCurrentBssid != null)
				i.putExtra("bssid", mCurrentBssid);

			if (mCurrentSsid != null && mCurrentBssid != null && (state == 4 || state == 3)) {
				i.putExtra("cvn", analyticsInProfile1);
			}

			if (latency > -1) {
				i.putExtra("alivelatency", latency);
			}

			if (status == 1) {
				mOftSeenStore.setLastConnected(newSsid, newBssid);
			}

			mContext.sendStickyBroadcast(i);

			Hotspot.hotspotLog("HotspotService", "Hotspot Status: " + i);

			if (state == 4
					|| state == 3
					|| state == 11
					|| state == 1)
				mDoingPeriodicAliveCheck = false;

			this.verifyProfileDb();
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "Exception in handleHotspotState: "
					+ e.toString());
			Hotspot.hotspotLogStackTrace("HotspotService", e);
			if (state != 0
					&& mCurrentStatus == 0) {
				HotspotService.this
						.setCurrentStatus(-1);
			}
		} finally {
			// states 0, 6 and 10 do not release an outstanding thread
			if (state != 0 && state != 6 && state != 10) {
				try {
					mOutstandingThreads.decrementAndGet();
					checkServiceThread();
					signalWaitObject();
				} catch (Exception e) {
					Hotspot.hotspotLogStackTrace("HotspotService", e);
				}
			}
		}
    }

}
