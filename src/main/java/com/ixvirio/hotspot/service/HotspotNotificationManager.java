/*
 * Turns hotspot events into notification requests for a single shared instance. Most display paths
 * end in the widest sendDisplayIntent overload, which packs the fields into an intent broadcast to
 * this app's own package. Clears either broadcast a clear request or cancel directly through the
 * system NotificationManager. The status notification runs postNotification, then
 * setNotificationInfo (persisted to shared preferences), then displayNotification, which picks a
 * tap action and keeps the built bundle in the static mLastDisplayedNotification for
 * showNotification to replay. Terms, home-network, VPN-progress, update and usage-summary
 * notifications each build their own PendingIntent under a fixed id, and most paths return quietly
 * when HotspotService.getInstance() is null.
 */
package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Timer;
import java.util.TimerTask;

public class HotspotNotificationManager {

	static {
		// Fallback format for the usage summaries when the "usage_summary_message" resource is
		// missing; its single %.1f takes the megabyte count, so a value of 5 is shown as 5.0.
		defaultMessage1 = "Curator gave you %.1f MB of free data";
	}

	static String defaultMessage1;

	/**
	 * Keys under which setNotificationInfo persists the current status message, icon and action,
	 * read back by restoreNotificationInfo.
	 */
	static final String NOTIFICATION_MESSAGE = "notification-message";
	static final String NOTIFICATION_ICON = "notification-icon";
	static final String NOTIFICATION_ACTION = "notification-action";

	/**
	 * Id of the main status notification; its bundle is the one kept in mLastDisplayedNotification
	 * and cleared by hideNotification(boolean).
	 */
	public static final int NOTIFICATION_ID = 100;

	/**
	 * Distinct ids let each kind of notification be shown and cancelled on its own; the delete id
	 * also serves as the request code of the EULA delete PendingIntent.
	 */
	public static final int POST_LOGIN_NOTIFICATION_ID = 101;
	public static final int TC_NOTIFICATION_ID = 102;
	public static final int GLOBAL_TC_NOTIFICATION_ID = 103;
	public static final int UPDATE_NOTIFICATION_ID = 104;
	public static final int GLOBAL_TC_DELETE_NOTIFICATION_ID = 105;
	public static final int HND_NOTIFICATION_ID = 106;
	/**
	 * Returned by sendDisplayIntent(Bundle) when the bundle has no "notificationId".
	 */
	public static final int INVALID_NOTIFICATION_ID = -1;
	public static final int BLACKHOLE_NOTIFICATION_ID = 107;
	public static final int VPN_PROGRESS_NOTIFICATION_ID = 108;
	public static final int USAGE_SUMMARY_DAILY_UPDATE_NOTIFICATION_ID = 109;
	public static final int USAGE_SUMMARY_WEEKLY_UPDATE_NOTIFICATION_ID = 110;
	public static final int USAGE_SUMMARY_MONTHLY_UPDATE_NOTIFICATION_ID= 111;
	
	/**
	 * Created eagerly; with the constructor private, getInstance is the only way to reach it.
	 */
	private static final HotspotNotificationManager _instance = new HotspotNotificationManager();
	private static final String TAG = "HotspotNotificationManager";

	/**
	 * In-memory copy of the status fields, kept in step with shared preferences by
	 * setNotificationInfo and restoreNotificationInfo.
	 */
	private String mNotificationMsg = null;
	private int mNotificationIcon = 0;
	private int mNotificationAction = 0;

	/**
	 * Static bundle of the last status notification built by displayNotification, replayed by
	 * showNotification and dropped by hideNotification(true); it is stored even when display is
	 * suppressed.
	 */
	private static Bundle mLastDisplayedNotification = null;
	/**
	 * Holds only the Timer from the most recent cancelNotificationAfterTimeout call; each call
	 * replaces it.
	 */
	private Timer mVpnProgressCancelTimer = null;

	
	/**
	 * Tap actions for the status notification: displayNotification maps 1, 2 and 3 to login,
	 * logout and manual-login handling and anything else to the 'nothing' handling.
	 */
	public static final int NOTICE_ACTION_NOTHING = 0;
	public static final int NOTICE_ACTION_LOGIN = 1;
	public static final int NOTICE_ACTION_LOGOUT = 2;
	public static final int NOTICE_ACTION_MANUAL_LOGIN = 3;

	/**
	 * Source-only marker for parameters that hold one of the id constants; it has no members and
	 * adds no checks at run time.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface NotificationId {}

	private HotspotNotificationManager() {
	}

	public static final HotspotNotificationManager getInstance() {
		return _instance;
	}

	/**
	 * Reads the policy flag with no null check on the service, unlike most methods here.
	 */
	public boolean notificationsEnabled() {
		return HotspotService.getInstance().getHotspotPolicy().getValueBoolean("notifications-enabled");
	}

	/**
	 * True once the current time reaches the stored next-eula-notification-time; with nothing
	 * stored, the default 0 makes it true on first use.
	 */
	boolean eulaNotifyNeeded() {
		return System.currentTimeMillis() >= HotspotService.getInstance().getShared(
				"next-eula-notification-time", 0L);
	}

	public final void sendDisplayIntent(Bundle b) {
		// A missing id reads as -1, the INVALID_NOTIFICATION_ID value.
		@NotificationId int notificationId = b.getInt("notificationId", -1);
		sendDisplayIntent(notificationId, b);
	}

	
	/**
	 * Unpacks a bundle in the layout written by createDisplayBundle and re-sends it. A missing
	 * icon reads as -1, which the final overload then leaves out. largeIconOption is boxed here,
	 * so it is always forwarded, as -1 when absent. The "text" array is not read, so a replayed
	 * bundle carries only the single msg.
	 */
	public final void sendDisplayIntent(@NotificationId int notificationId, Bundle b) {
		boolean onGoing = b.getBoolean("onGoing", false);
		boolean autoCancel = b.getBoolean("autoCancel", false);
		int icon = b.getInt("icon", -1);
		int largeIconOption = b.getInt("largeIconOption", -1);
		long when = b.getLong("when", 0);

		String title = b.getString("title");
		String largeIconPath = b.getString("largeIconPath");
		String tickerText = b.getString("tickerText");
		String msg = b.getString("msg");
		String soundUrl = b.getString("soundUrl");
		String url = b.getString("url");

		PendingIntent pi = null;
		PendingIntent di = null;

		// The parcelables are read only when present, so absent keys stay null and are left out of
		// the broadcast.
		if (b.containsKey("pendingIntent"))
			pi = b.getParcelable("pendingIntent");

		if (b.containsKey("deletingIntent"))
			di = b.getParcelable("deletingIntent");

		sendDisplayIntent(notificationId, title, icon, msg, url, when, pi, di,
				Boolean.valueOf(onGoing), Boolean.valueOf(autoCancel),
				tickerText, soundUrl, largeIconOption, largeIconPath);
	}

	/**
	 * Short form for plain notifications: no timestamp, no delete intent, not ongoing and not
	 * auto-cancelled.
	 */
	public final void sendDisplayIntent(@NotificationId int notificationId, String title, int icon,
			String msg, String url, PendingIntent pi) {
		sendDisplayIntent(notificationId, title, icon, msg, url, 0L, pi, null,
				Boolean.valueOf(false), Boolean.valueOf(false), null);
	}

	/**
	 * Multi-line form: the first entry doubles as msg, so text needs at least one element or
	 * text[0] throws; the whole array goes out under "text".
	 */
	public final void sendDisplayIntent(@NotificationId int notificationId, String title, int icon,
			String[] text, String url, PendingIntent pi) {
		sendDisplayIntent(notificationId, title, icon, text[0], url, 0L, pi, null,
				Boolean.valueOf(false), Boolean.valueOf(false), null, null,
				null, null, text);
	}

	public final void sendDisplayIntent(@NotificationId int notificationId, String title, int icon,
			String msg, String url, long when, PendingIntent pi,
			PendingIntent di, Boolean onGoing, Boolean autoCancel) {
		sendDisplayIntent(notificationId, title, icon, msg, url, when, pi, di,
				onGoing, autoCancel, null);
	}

	/**
	 * Overload without sound, large icon or text fields, which then stay absent from the bundle.
	 */
	protected Bundle createDisplayBundle(@NotificationId int notificationId,
			String title, int icon, String msg, String url, long when,
			PendingIntent pi, PendingIntent di, Boolean onGoing,
			Boolean autoCancel, String tickerText) {
		return createDisplayBundle(notificationId, title, icon, msg, url, when,
				pi, di, onGoing, autoCancel, tickerText, null, null, null, null);
	}

	/**
	 * Builds the same key layout the broadcast uses, but as a Bundle that can be stored and later
	 * passed to sendDisplayIntent(Bundle). Null strings and parcelables and an icon of -1 are left
	 * out, while when, onGoing and autoCancel are always written. onGoing and autoCancel are
	 * unboxed, so a null for either throws.
	 */
	protected Bundle createDisplayBundle(@NotificationId int notificationId,
			String title, int icon, String msg, String url, long when,
			PendingIntent pi, PendingIntent di, Boolean onGoing,
			Boolean autoCancel, String tickerText, String soundUrl,
			Integer largeIconOption, String largeIconPath, String[] text) {
		Bundle b = new Bundle();
		b.putInt("notificationId", notificationId);

		if (title != null)
			b.putString("title", title);
		if (msg != null)
			b.putString("msg", msg);
		if (url != null)
			b.putString("url", url);
		if (soundUrl != null)
			b.putString("soundUrl", soundUrl);
		if (largeIconOption != null)
			b.putInt("largeIconOption", largeIconOption.intValue());
		if (largeIconPath != null)
			b.putString("largeIconPath", largeIconPath);

		if (tickerText != null)
			b.putString("tickerText", tickerText);
		if (pi != null)
			b.putParcelable("pendingIntent", pi);
		if (di != null)
			b.putParcelable("deletingIntent", di);
		if (icon != -1) {
			b.putInt("icon", icon);
		}
		b.putLong("when", when);
		b.putBoolean("onGoing", onGoing.booleanValue());
		b.putBoolean("autoCancel", autoCancel.booleanValue());
		Hotspot.hotspotLog(TAG, 4, "creating display notification bundle - "
				+ title + " : " + msg);
		return b;
	}

	/**
	 * Fills the remaining optional fields with null, so they are omitted from the broadcast.
	 */
	protected void sendDisplayIntent(@NotificationId int notificationId, String title,
			int icon, String msg, String url, long when, PendingIntent pi,
			PendingIntent di, Boolean onGoing, Boolean autoCancel,
			String tickerText) {
		sendDisplayIntent(notificationId, title, icon, msg, url, when, pi, di,
				onGoing, autoCancel, tickerText, null, null, null, null);
	}

	protected void sendDisplayIntent(@NotificationId int notificationId, String title,
			int icon, String msg, String url, long when, PendingIntent pi,
			PendingIntent di, Boolean onGoing, Boolean autoCancel,
			String tickerText, String soundUrl, Integer largeIconOption,
			String largeIconPath) {
		sendDisplayIntent(notificationId, title, icon, msg, url, when, pi, di,
				onGoing, autoCancel, tickerText, soundUrl, largeIconOption,
				largeIconPath, null);
	}

	// Broadcasts the notification data to the in-app receiver that builds and shows it
	protected void sendDisplayIntent(@NotificationId int notificationId, String title,
			int icon, String msg, String url, long when, PendingIntent pi,
			PendingIntent di, Boolean onGoing, Boolean autoCancel,
			String tickerText, String soundUrl, Integer largeIconOption,
			String largeIconPath, String[] text) {
		// The service doubles as the Context; without it nothing is sent and only an error is
		// logged.
		Context context = HotspotService.getInstance();
		if (context != null) {
			Intent intent = new Intent("com.ixvirio.hotspot.ACTION.DISPLAY_NOTIFICATION");
			// setPackage limits delivery to receivers in this app, so the data, including the
			// PendingIntents, goes only to this app's receiver.
			intent.setPackage(context.getPackageName());

			intent.putExtra("notificationId", notificationId);

			if (title != null)
				intent.putExtra("title", title);
			if (msg != null)
				intent.putExtra("msg", msg);
			if (url != null)
				intent.putExtra("url", url);
			if (soundUrl != null)
				intent.putExtra("soundUrl", soundUrl);
			if (largeIconOption != null)
				intent.putExtra("largeIconOption", largeIconOption.intValue());
			if (largeIconPath != null)
				intent.putExtra("largeIconPath", largeIconPath);
			if (tickerText != null)
				intent.putExtra("tickerText", tickerText);
			if (pi != null) {
				intent.putExtra("pendingIntent", pi);
			}
			if (di != null) {
				intent.putExtra("deletingIntent", di);
			}
			if (text != null) {
				intent.putExtra("text", text);
			}
			if (icon != -1) {
				intent.putExtra("icon", icon);
			}
			intent.putExtra("when", when);
			intent.putExtra("onGoing", onGoing);
			intent.putExtra("autoCancel", autoCancel);

			Hotspot.hotspotLog(TAG,4, "sending display notification intent -  "
					+ notificationId + " : " + title + " : " + msg);

			context.sendBroadcast(intent);
		} else {
			Hotspot.hotspotLog(TAG,
					Log.ERROR, "Not sending intent - no context");
		}

		return;
	}

	/**
	 * Counterpart of the display broadcast: sends only the id under the clear action to this
	 * package.
	 */
	void sendClearNotification(@NotificationId int notificationId) {
		Context context = HotspotService.getInstance();
		if (context != null) {
			Intent intent = new Intent("com.ixvirio.hotspot.ACTION.CLEAR_NOTIFICATION");
			intent.setPackage(context.getPackageName());

			intent.putExtra("notificationId", notificationId);

			Hotspot.hotspotLog(TAG, 4, "sending display notification intent - "
					+ notificationId);

			context.sendBroadcast(intent);
		} else {
			Hotspot.hotspotLog(TAG,
					Log.ERROR, "Not sending intent - no context");
		}

		return;
	}

	@SuppressLint("NewApi")
	void displayPostLoginNotification(String msg, String title, String msgPage,
			int icon) {
		// Records the texts on the service's mPostLoginInfo, then hands them to a new VenueMessage
		// to show with the given icon.
		HotspotService svc = HotspotService.getInstance();
		if (svc != null) {
			svc.mPostLoginInfo.setAll(msg, title, msgPage);
			VenueMessage vmsg = new VenueMessage();
			vmsg.showNotificationIcon(svc, msg, title, msgPage, icon);
		}
	}
	
	void displayUpdateNotification(int icon, Intent notificationI) {
		HotspotService svc = HotspotService.getInstance();
		if (svc != null) {
			NotificationManager nm = (NotificationManager) svc.getSystemService("notification");

			// The DO_UPDATE broadcast carries every extra of the caller's intent, so its receiver
			// sees the same data.
			Intent dui = new Intent("com.ixvirio.hotspot.DO_UPDATE");
			dui.setPackage(svc.getPackageName());
			dui.putExtras(notificationI);
			PendingIntent pi = PendingIntent.getBroadcast(svc, 0, dui, 0);
			String title = ResourceHelper.getString(svc, "app_name");
			String msg = ResourceHelper.getString(svc, "update_notify_text");
			// Auto-cancelled and not ongoing, so a tap removes it.
			sendDisplayIntent(UPDATE_NOTIFICATION_ID,title, icon, msg, null, 0L, pi, null,
					Boolean.valueOf(false), Boolean.valueOf(true));
		}
	}

	/**
	 * These three clear through the broadcast receiver, whereas hideNotification(int) cancels
	 * directly with the system manager.
	 */
	protected void hideTCNotification() {
		sendClearNotification(TC_NOTIFICATION_ID);
		Hotspot.hotspotLog(TAG, "Hiding TC notification");
	}

	protected void hidePostLoginNotification() {
		sendClearNotification(POST_LOGIN_NOTIFICATION_ID);
		Hotspot.hotspotLog(TAG, "Hiding Post Login Notification");
	}

	protected void hideHNDNotification() {
		Hotspot.hotspotLog(TAG, "hideHNDNotification called");
		sendClearNotification(HND_NOTIFICATION_ID);
	}

	/**
	 * With isLoginState true, the remembered bundle and the persisted status fields are wiped, so
	 * neither showNotification nor restoreNotificationInfo can bring the old message back; with
	 * false, only the visible notification goes.
	 */
	public void hideNotification(boolean isLoginState) {
		if (isLoginState) {
			mLastDisplayedNotification = null;
			setNotificationInfo(null, 0, 0);
		}
		Hotspot.hotspotLog(TAG, "hideNotification called");
		sendClearNotification(NOTIFICATION_ID);
	}

	
	/**
	 * Replays the stored bundle only while the service exists; with nothing stored it does
	 * nothing.
	 */
	public void showNotification() {
		if (mLastDisplayedNotification != null) {
			HotspotService hotspotService = HotspotService.getInstance();
			if (hotspotService != null) {
				sendDisplayIntent(NOTIFICATION_ID, mLastDisplayedNotification);
			}
		}
	}

	/**
	 * Builds the tap PendingIntent for the status notification from the action and the
	 * "notification_activity_override" resource, then stores the result and possibly shows it.
	 * Example: action 2 with an empty override gives a DO_LOGOUT broadcast; with an override set,
	 * the switch still builds an intent, but the activity launch after the switch replaces it.
	 */
	private void displayNotification(String msg, int icon, int action) {
		Intent notificationI = null;
		PendingIntent pi = null;
		HotspotService svc = HotspotService.getInstance();
		if (svc != null) {
			String activityClass = ResourceHelper.getString(svc,
					"notification_activity_override");
			switch (action) {
			case NOTICE_ACTION_LOGIN:
				// Unless the scanner_behavior resource is on, a login tap first removes the TC
				// SSID from the blacklist and resets the TC network.
				if (!ResourceHelper.getBoolean(svc, "scanner_behavior")) {
					SSID tcSsid = svc.getTCSsid();
					if ((tcSsid != null) && (tcSsid != null)
							&& (tcSsid != null)) {
						svc.deleteFromBlacklist(tcSsid);
					}

					svc.setTCNetwork(null, null, null, 0);
				}
				notificationI = new Intent("com.ixvirio.hotspot.DO_LOGIN");
				// Clearing the override here means a login tap always goes to the DO_LOGIN
				// broadcast and never to the override activity.
				activityClass = null;
				break;
			case NOTICE_ACTION_LOGOUT:
				if ((activityClass == null) || (activityClass.length() <= 0)) {
					notificationI = new Intent(
							"com.ixvirio.hotspot.DO_LOGOUT");
				} else {
					notificationI = new Intent(activityClass);
				}
				break;
			case NOTICE_ACTION_MANUAL_LOGIN:
				if ((activityClass == null) || (activityClass.length() <= 0)) {
					notificationI = new Intent(
							"com.ixvirio.hotspot.DO_MANUAL_LOGIN");
				} else {
					notificationI = new Intent(activityClass);
				}
				break;
			case NOTICE_ACTION_NOTHING:
			default:
				// With an override set, the shared override handling after the switch supplies the
				// PendingIntent.
				if ((activityClass != null) && (activityClass.length() != 0)) {
					break;
				}

				String activityToStart = ResourceHelper.getString(svc,
						"notification_activity_nothing");
				// A configured activity in this package is preferred; only when that resource is
				// empty does the tap fall back to the DO_NOTHING broadcast.
				if ((activityToStart != null) && (activityToStart.length() > 0)) {
					Hotspot.hotspotLog(TAG, "Setting pending intent to " + svc.getPackageName()
							+ "/" + activityToStart);
					notificationI = new Intent();
					notificationI.setClassName(svc.getPackageName(),
							activityToStart);
					notificationI.addFlags(268435456);
					// Setting pi here stops the broadcast branch after the switch from replacing
					// it.
					pi = PendingIntent.getActivity(svc, 0, notificationI, 0);
				} else {
					Hotspot.hotspotLog(TAG, "Setting pending intent to DO_NOTHING");
					notificationI = new Intent(
							"com.ixvirio.hotspot.DO_NOTHING");
				}
				break;
			}
			// An override always wins; otherwise any intent built above becomes a broadcast
			// PendingIntent limited to this package.
			if ((activityClass != null) && (activityClass.length() > 0)) {
				Hotspot.hotspotLog(TAG, "Using override method: " + svc.getPackageName() + "/"
						+ activityClass);
				Intent activityI = new Intent();
				activityI.setClassName(svc.getPackageName(), activityClass);
				activityI.addFlags(268435456);
				pi = PendingIntent.getActivity(svc, 0, activityI, 0);
			} else if ((notificationI != null) && (pi == null)) {
				notificationI.setPackage(svc.getPackageName());
				pi = PendingIntent.getBroadcast(svc, 0, notificationI, 0);
			}

			String title = ResourceHelper.getString(svc, "app_name");
			// Ongoing and not auto-cancelled. The bundle is saved before the checks below, so
			// showNotification can replay it later once display is allowed.
			mLastDisplayedNotification = createDisplayBundle(
					NOTIFICATION_ID,
					title,
					icon, msg, null, // url
					0L, // when
					pi, null, // deletingIntent
					Boolean.valueOf(true), Boolean.valueOf(false), null);

			 // Hidden when the policy turns notifications off or the global TC is not accepted;
			 // hideNotification(false) keeps the saved bundle and the persisted fields.
			 if (!notificationsEnabled() || !svc.getGlobalTCAccepted()) {
			 Hotspot.hotspotLog(TAG, "displayNotification, hiding notification"+msg);
			 hideNotification(false);
			 } else {
				 Hotspot.hotspotLog(TAG,"displayNotification: " + msg);
				 sendDisplayIntent(mLastDisplayedNotification);
			 }
		}
	}

	
	public void showGlobalEULA() {

		// A state of -1 is treated as the user having declined, as the log says, and no notice is
		// shown.
		if(HotspotService.getInstance().getGlobalTCState() != -1){

			String title = ResourceHelper.getString(HotspotService.getInstance(), "global_tc_app_name");
			String msg = ResourceHelper.getString(HotspotService.getInstance(), "global_tc_notify_text");
			int icon = ResourceHelper.getId(HotspotService.getInstance(), "terms_icon");

			displayGlobalTCNotification(msg, title, icon, null);
		}else{
			Hotspot.hotspotLog(TAG, "The user has declined the EULA, so not displaying the notification CC-451");
		}
	}


	/**
	 * Cancels directly through the system NotificationManager instead of the clear broadcast.
	 * Returns true only when both the service and the manager were available, not whether anything
	 * was showing.
	 */
	public boolean hideNotification(@NotificationId int id) {
		boolean ret = false;
		HotspotService svc = HotspotService.getInstance();
		if (svc != null) {
			NotificationManager nm = (NotificationManager) svc.getSystemService("notification");
			if (nm != null) {
				nm.cancel(id);
				ret = true;
			}
		}

		return ret;
	}

	void hideGlobalTCNotification() {

		// The displayed flag is reset and persisted only when the cancel could be issued.
		if (hideNotification(GLOBAL_TC_NOTIFICATION_ID)) {
			HotspotService svc = HotspotService.getInstance();
			if (svc != null) {
				svc.setEulaNoticeDisplayed(false);
				svc.putShared("eula-notice-displayed",
						svc.isEulaNoticeDisplayed());

			}
		}
	}

	/**
	 * Updates memory and shared preferences together; one editor is threaded through the three
	 * writes, with the final flag true only on the last.
	 */
	void setNotificationInfo(String message, int icon, int action) {
		mNotificationMsg = message;
		mNotificationIcon = icon;
		mNotificationAction = action;

		SharedPreferences.Editor e = null;
		HotspotService hs = HotspotService.getInstance();
		if (hs != null) {
			e = hs.saveString(NOTIFICATION_MESSAGE, message, e, false);
			e = hs.putShared(NOTIFICATION_ICON, icon, e, false);
			hs.putShared(NOTIFICATION_ACTION, action, e, true);
		}
	}

	void restoreNotificationInfo() {
		HotspotService hs = HotspotService.getInstance();
		if (hs != null) {
			// Icon and action are read straight from the "hotspotservice" preferences with 0 as
			// the default, while the message goes through getShared.
			SharedPreferences p = hs.getSharedPreferences("hotspotservice", 0);
			mNotificationMsg = hs.getShared(NOTIFICATION_MESSAGE, (String) null);
			mNotificationIcon = p.getInt(NOTIFICATION_ICON, 0);
			mNotificationAction = p.getInt(NOTIFICATION_ACTION, 0);
			int loggingInIcon = ResourceHelper.getId(HotspotService.getInstance(), "status_anim_updating");
			// An icon equal to the logging-in animation means a login was under way when the app
			// stopped. The stored status is cleared and the service status set to -1, so a stale
			// progress icon is not restored.
			if (mNotificationIcon == loggingInIcon) {
				hideNotification(true);
				HotspotService.getInstance().setCurrentStatus(-1);
				Hotspot.hotspotLog(TAG, "restoreNotificationInfo: the app was in process of LOGIN when "
						+ "it was restarted - resetting icon and state");
			}
		}
	}

	
	/**
	 * Synchronized on the singleton, so concurrent posts update the stored fields and the shown
	 * notification one at a time. A null message is ignored with state untouched, a missing
	 * service returns, and disabled, passive or non-auto-connect modes clear everything.
	 */
	public synchronized void postNotification(String msg, int icon, int action) {
		HotspotService hs;

		if (msg == null) {
			return;
		}
		hs = HotspotService.getInstance();
		if (hs == null) {
			return;
		}

		if (hs.cvnDisabled() || hs.passiveMode() || !hs.autoConnectEnabled()) {
			hideNotification(true);
			return;
       }

		Hotspot.hotspotLog(TAG, "postNotification, message is " + msg);

		// Saved before the Wi-Fi and enablement checks, so the latest message is persisted even
		// when nothing is shown.
		setNotificationInfo(msg, icon, action);

		String wifiOn = Settings.Secure.getString(hs.getContentResolver(),
				"wifi_on");
		// Wi-Fi counts as off if the secure "wifi_on" setting reads "0" or the WifiManager reports
		// it disabled; a missing setting falls through to the WifiManager check.
		if (((wifiOn != null) && (wifiOn.equals("0")))
				|| (!hs.getWiFiManager().isWifiEnabled())) {
			Hotspot.hotspotLog(TAG, "hideNotification, for message " + msg);
			hideNotification(true);
		} else {
			if (!notificationsEnabled()) {
				Hotspot.hotspotLog(TAG, "notifications disabled, for message "
						+ msg);
				// With notifications disabled, the four known actions stop here; any other action
				// value still reaches displayNotification, which hides it again under the same
				// policy check.
				switch (action) {
				case NOTICE_ACTION_LOGIN:
				case NOTICE_ACTION_MANUAL_LOGIN:
				case NOTICE_ACTION_LOGOUT:
				case NOTICE_ACTION_NOTHING:
					return;
				}
			}

			displayNotification(msg, icon, action);
		}
	}

	void displayGlobalTCNotification(String text, String title, int icon,
			Bundle b) {
		HotspotService hs = HotspotService.getInstance();
		if (hs == null) {
			return;
		}
		// Once the EULA screen itself has been shown, no notice is posted.
		if (hs.getShared("eula-screen-displayed", false)) {
			return;
		}

		// Clearable notices are throttled. Example: a frequency of 3600 sets the next time to now
		// plus 3,600,000 ms, and eulaNotifyNeeded stays false until then. The product is computed
		// in int, so frequencies above 2,147,483 seconds wrap.
		if (ResourceHelper.getBoolean(hs, "eula_notification_clearable")) {
			if (!eulaNotifyNeeded()) {
				return;
			}

			long t = System.currentTimeMillis()
					+ (ResourceHelper.getInteger(hs, "eula_notify_frequency")
							.intValue() * 1000);

			hs.putShared("next-eula-notification-time", t);
		}

		String niClassName = ResourceHelper.getString(hs,
				"eula_display_activity_class");

		Intent ni = new Intent();
		// With no configured class, the default class is used with two launch flags; a configured
		// class gets a single, different flag.
		if ((niClassName == null) || (niClassName.length() == 0)) {
			niClassName = ResourceHelper.getString(hs, "DISPLAY_GLOBAL_TC_CLASS_DEFAULT");
			ni.addFlags(268435456);
			ni.addFlags(134217728);
		} else {
			ni.addFlags(67108864);

		}

		ni.setClassName(hs.getPackageName(), niClassName);

		// The extras mark the activity as opened from the notification and pass along the caller's
		// bundle, which may be null.
		ni.putExtra("bundle", b);
		ni.putExtra("started-by-notification", true);

		boolean clearable = ResourceHelper.getBoolean(hs, "eula_notification_clearable");

		// FLAG_UPDATE_CURRENT lets a repeated post refresh the extras of an existing matching
		// PendingIntent.
		PendingIntent pi = PendingIntent.getActivity(hs, 0, ni,
				PendingIntent.FLAG_UPDATE_CURRENT);

		PendingIntent di = null;
		// Only clearable notices get a delete intent, a DO_EULA_NOTICE_CLEARED broadcast with its
		// own request code.
		if (clearable) {
			ni = new Intent("com.ixvirio.hotspot.DO_EULA_NOTICE_CLEARED");

			di = PendingIntent.getBroadcast(hs,
					GLOBAL_TC_DELETE_NOTIFICATION_ID, ni, 0);
		}

		// Ongoing exactly when the notice is not clearable; auto-cancel is set either way.
		sendDisplayIntent(GLOBAL_TC_NOTIFICATION_ID, title, icon, text, null,
				0L, pi, di, Boolean.valueOf(!clearable), Boolean.valueOf(true));

		// Marks the notice as displayed and persists the flag; hideGlobalTCNotification undoes
		// both.
		hs.setEulaNoticeDisplayed(true);
		hs.putShared("eula-notice-displayed", hs.isEulaNoticeDisplayed());
	}

	@SuppressLint("NewApi")
	protected void displayTCNotification(String msg, String title, int icon,
			Bundle b) {
		Hotspot.hotspotLog(TAG, "Setting up display TC notification");

		Context context = HotspotService.getInstance();
		if (context != null) {
			// Always opens the default TC activity class from resources and passes the caller's
			// bundle; FLAG_UPDATE_CURRENT refreshes the extras of a pending launch.
			String classname = ResourceHelper.getString(context, "DISPLAY_TC_CLASS_DEFAULT");

			Hotspot.hotspotLog(TAG, "Setting up TC activity to call:"+ context.getPackageName() + "." + classname);
			Intent intent = new Intent();
			intent.setClassName(context.getPackageName(), classname);

			Hotspot.hotspotLog(TAG, "adding bundle " + b);
			intent.putExtra("bundle", b);

			intent.addFlags(268435456);
			intent.addFlags(134217728);
			PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			sendDisplayIntent(TC_NOTIFICATION_ID, title, icon, msg, null, pi);
		}
	}

	public void displayHNDNotification(Intent intent, String ssidString) {
		HotspotService svc = HotspotService.getInstance();
		if (svc != null) {
			// A "cancelled" extra removes the HND notification directly. Otherwise it is posted
			// only for a non-empty SSID string, which is hex-encoded and decoded with unhexString
			// for display.
			if (intent.getBooleanExtra("cancelled", false)) {
				NotificationManager nm = (NotificationManager) svc.getSystemService("notification");
				if (nm != null) {
					nm.cancel(HND_NOTIFICATION_ID);
				}
				Hotspot.hotspotLog(TAG, "Cancelling HND notification");
			} else if ((ssidString != null) && (!ssidString.equals(""))) {
				String title = ResourceHelper.getString(svc, "home_wifi_found");

				String msg = ResourceHelper.getString(svc, "tap_to_connect_to")
						+ " " + CoreUtils.unhexString(ssidString);
				int icon = ResourceHelper.getId(svc, "status_alert");

				Hotspot.hotspotLog(TAG, "Posting HND notification for ssid "
						+ CoreUtils.unhexString(ssidString));

				Intent ni = new Intent("com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_FLOW");

				// Copying all incoming extras hands the original data to the
				// DO_OFT_SEEN_HOTSPOT_FLOW receiver. The fixed request code plus
				// FLAG_UPDATE_CURRENT keep one PendingIntent for this id, and each post replaces
				// its extras.
				ni.putExtras(intent);
				ni.setPackage(svc.getPackageName());

				PendingIntent pi = PendingIntent.getBroadcast(svc, HND_NOTIFICATION_ID,
						ni, PendingIntent.FLAG_UPDATE_CURRENT);

				// Ongoing and not auto-cancelled, so it stays until the cancelled path or another
				// cancel removes it.
				sendDisplayIntent(HND_NOTIFICATION_ID, title, icon, msg, null,
						0L, pi, null, Boolean.valueOf(true), Boolean.valueOf(false));
			}
		}
	}

	/**
	 * The message serves as title, body and ticker. A tap sends a DO_NOTHING broadcast, and the
	 * notification stays ongoing until cancelled, for example by cancelNotificationAfterTimeout.
	 */
	public void displayVPNProgressNotification(String message) {
		HotspotService svc = HotspotService.getInstance();
		if (svc != null) {
			int icon = ResourceHelper.getId(svc, "safetynet_notification");
			Intent	ni = new Intent("com.ixvirio.hotspot.DO_NOTHING");
			Hotspot.hotspotLog(TAG, "Posting VPN progress notification:  "+ message);
			PendingIntent pi = PendingIntent.getBroadcast(svc,
					VPN_PROGRESS_NOTIFICATION_ID, ni, PendingIntent.FLAG_UPDATE_CURRENT);

			sendDisplayIntent(VPN_PROGRESS_NOTIFICATION_ID, message, icon, message, null,
					0L, pi, null, Boolean.valueOf(true), Boolean.valueOf(false),message);
		}
	}

	/**
	 * Schedules one cancel on a new Timer after the delay. The int id selects
	 * hideNotification(int), so the cancel goes directly to the system manager rather than through
	 * a broadcast. The finally block repeats the cancel, so it still runs when the first attempt
	 * throws.
	 */
	public void cancelNotificationAfterTimeout(@NotificationId final int notificationId,
			long delayInMilliseconds) {

		Hotspot.hotspotLog(TAG, "cancelNotificationAfterTimeout for :  "
				+ notificationId + " in "+delayInMilliseconds+" milliseconds ");

		mVpnProgressCancelTimer = new Timer();
		mVpnProgressCancelTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					hideNotification(notificationId);
					Hotspot.hotspotLog(TAG, "VPN: cancelNotificationAfterTimeout: hideNotification was called ");
				}catch (Throwable t) {
					Hotspot.hotspotLog(TAG,"Throwable in cancelNotificationAfterTimeout: "+ t.toString());
					Hotspot.hotspotLogStackTrace(TAG,t);
				} finally {
					hideNotification(notificationId);
				}
			}
		}, delayInMilliseconds);
	}


	// Usage summary reports
	public void sendUsageSummaryDailyUpdateNotification(HotspotSessionReporter mSessionReporter) {
		// The daily, weekly and monthly reports share this shape and differ only in counters,
		// title resource, fallback title and id.
		HotspotService svc = HotspotService.getInstance();
		if (svc != null) {
			
			String message = "";
			try {
				PendingIntent pIntent = null;
				// Adds the RX and TX counts and divides twice by 1024 to get megabytes. Example: a
				// total of 5,242,880 gives 5, shown as 5.0 by the fallback format.
				double wifiMegabytes = (mSessionReporter.getUsageSummaryDailyWifiRX()
						+ mSessionReporter.getUsageSummaryDailyWifiTX()) / 1024L / 1024L;
				// Zero usage posts nothing, but the counters are still reset below.
				if (wifiMegabytes > 0.0) {
					String title = ResourceHelper.getString(svc,
							"usage_summary_daily_title");
					String messageFormat = ResourceHelper.getString(svc,
							"usage_summary_message");
					if (messageFormat == null) {
						messageFormat = defaultMessage1;
					}
					// If formatting or sending throws, the catch logs it and the reset is skipped,
					// so the totals carry into the next report.
					message = String.format(messageFormat, Double.valueOf(wifiMegabytes));
					int icon = ResourceHelper.getId(svc, "usage_icon");
					// pIntent stays null, so no tap action is attached; a missing title resource
					// falls back to "Daily Update".
					sendDisplayIntent(USAGE_SUMMARY_DAILY_UPDATE_NOTIFICATION_ID,
							title == null ? "Daily Update" : title, icon,
							message, null, pIntent);
				}
				mSessionReporter.resetUsageSummaryDaily();
			} catch (Exception e) {
				Hotspot.hotspotLogStackTrace(TAG, e);
			}

			Hotspot.hotspotLog(TAG, "Posting UsageSummaryDailyUpdateNotification: " + message);
		}
	}

	public void sendUsageSummaryWeeklyUpdateNotification(HotspotSessionReporter mSessionReporter) {
		HotspotService svc = HotspotService.getInstance();
		if (svc != null) {
			
			String message = "";
			try {
				PendingIntent pIntent = null;
				// Weekly totals, converted to megabytes the same way as the daily report.
				double wifiMegabytes = (mSessionReporter.getUsageSummaryWeeklyWifiRX() + mSessionReporter.getUsageSummaryWeeklyWifiTX()) / 1024L / 1024L;
				if (wifiMegabytes > 0.0) {
					String title = ResourceHelper.getString(svc, "usage_summary_weekly_title");
					String messageFormat = ResourceHelper.getString(svc, "usage_summary_message");
					if (messageFormat == null) {
						messageFormat = defaultMessage1;
					}
					message = String.format(messageFormat, Double.valueOf(wifiMegabytes));
					int icon = ResourceHelper.getId(svc, "usage_icon");
					sendDisplayIntent(USAGE_SUMMARY_WEEKLY_UPDATE_NOTIFICATION_ID,
							title == null ? "Weekly Update" : title, icon,message, null, pIntent);
				}
				// Reached only when nothing above threw; otherwise the weekly totals are kept for
				// the next report.
				mSessionReporter.resetUsageSummaryWeekly();
			} catch (Exception e) {
				Hotspot.hotspotLogStackTrace(TAG, e);
			}

			Hotspot.hotspotLog(TAG, "Posting UsageSummaryWeeklyUpdateNotification: " + message);
		}
	}

	public void sendUsageSummaryMonthlyUpdateNotification(HotspotSessionReporter mSessionReporter) {
		HotspotService svc = HotspotService.getInstance();
		if (svc != null) {
			
			String message = "";
			try {
				PendingIntent pIntent = null;
				// Monthly totals, converted to megabytes the same way as the daily report.
				double wifiMegabytes = (mSessionReporter.getUsageSummaryMonthlyWifiRX()
						+ mSessionReporter.getUsageSummaryMonthlyWifiTX()) / 1024L / 1024L;
				if (wifiMegabytes > 0.0) {
					String title = ResourceHelper.getString(svc, "usage_summary_monthly_title");
					String messageFormat = ResourceHelper.getString(svc, "usage_summary_message");
					if (messageFormat == null) {
						messageFormat = defaultMessage1;
					}
					message = String.format(messageFormat, Double.valueOf(wifiMegabytes));
					int icon = ResourceHelper.getId(svc, "usage_icon");
					sendDisplayIntent(USAGE_SUMMARY_MONTHLY_UPDATE_NOTIFICATION_ID,
							title == null ? "Monthly Update" : title, icon,message, null, pIntent);
				}
				// Reached only when nothing above threw; otherwise the monthly totals are kept for
				// the next report.
				mSessionReporter.resetUsageSummaryMonthly();
			} catch (Exception e) {
				Hotspot.hotspotLogStackTrace(TAG, e);
			}

			Hotspot.hotspotLog(TAG, "Posting UsageSummaryMonthlyUpdateNotification: " + message);
		}
	}

}
