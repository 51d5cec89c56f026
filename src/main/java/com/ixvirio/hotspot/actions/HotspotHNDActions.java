/*
 * Handles the user's choices in the HND dialog. Each choice sends analytics events tagged with the
 * SSID string and stripped BSSID joined by a comma, may bump a HotspotHNDReport counter, and
 * updates that network's record in HotspotOftSeenStore before finishUp closes the dialogs. doStart
 * must run first, because it sets the context, the response object and the analytics instance that
 * the actions use; doStop ends the analytics session. Each store access opens the database,
 * returns early if opening fails, and closes it in a finally block. finishUp is the common exit:
 * it clears or keeps the pending notification, records the last-sent time when asked, and closes
 * the dialogs and activity in its finally block.
 */
package com.ixvirio.hotspot.actions;

import android.content.Context;
import android.content.Intent;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.responses.HotspotHNDResponses;
import com.ixvirio.hotspot.service.HND;
import com.ixvirio.hotspot.service.HotspotAnalytics;
import com.ixvirio.hotspot.service.HotspotHNDReport;
import com.ixvirio.hotspot.service.HotspotOftSeenStore;
import com.ixvirio.hotspot.service.HotspotProfile;
import com.ixvirio.hotspot.service.HotspotRadioControl;
import com.ixvirio.hotspot.service.HotspotService;
import com.ixvirio.hotspot.service.HotspotUtil;

import java.util.HashMap;

/**
 * Backend for the HND dialog
 */
public class HotspotHNDActions {
	/** Logging tag */
	private static final String TAG = "HotspotHNDActions";

	private static HotspotHNDActions mInstance = new HotspotHNDActions();

	private Context mContext; // app context
	private HotspotHNDResponses mDisplay = null;

	/**
	 * Chosen by doStart through HotspotUtil.selectHotspotAnalytics. doStop skips ending a session
	 * while it is still null.
	 */
	private HotspotAnalytics mAnalytics = null;

	static public HotspotHNDActions getInstance() {
		if (mInstance == null) {
			mInstance = new HotspotHNDActions();
		}
		return mInstance;
	}

	private HotspotHNDActions() {
	}

	// ends the analytics session (if one was started)
	public void doStop() {
		if (null != mAnalytics) {
			mAnalytics.endSession();
		}
	}

	/**
	 * Unlike the other choices, this only reports and counts. It doesn't call finishUp, so the
	 * dialog stays open.
	 */
	public void doAccept(SSID hotspotSsid, String bssid) {
		mAnalytics.sendEvent("hnd accept");
		HashMap<String, String> m = new HashMap<String, String>();
		m.put("ap", hotspotSsid.getString() + "," + CoreUtils.stripBssid(bssid));
		mAnalytics.sendEvent("HND-ACCEPT", m);
		Hotspot.hotspotLog(TAG, "X-HND-Reporting Hit Yes on HND-Notification sent dialog");
		HotspotHNDReport.incCounter(mContext, "yes-tapped");
	}

	public void doStart(Context c, HotspotHNDResponses display) {
		mContext = c;
		mDisplay = display;

		// initialize analytics
		mAnalytics = HotspotUtil.selectHotspotAnalytics(c);
		mAnalytics.sendEvent("hnd dialog");
	}

	public void doCancel(SSID hotspotSsid, String bssid) {
		mAnalytics.sendEvent("hnd cancel");
		HashMap<String, String> m = new HashMap<String, String>();
		m.put("ap", hotspotSsid.getString() + "," + CoreUtils.stripBssid(bssid));
		mAnalytics.sendEvent("HND-CANCEL", m);
		Hotspot.hotspotLog(TAG, "Hit Cancel on the password entry dialog");
		// keepNotification is true, so the pending notification is kept, and in popup mode 1 the
		// network moves to the missed-dialog state.
		finishUp(true, true, hotspotSsid, bssid);
	}

	public void doBackOnInitial(SSID hotspotSsid, String bssid) {
		mAnalytics.sendEvent("hnd cancel");
		// Counted as "no-tapped" like doIgnore, but the network's stored state is left unchanged.
		HotspotHNDReport.incCounter(mContext, "no-tapped");
		Hotspot.hotspotLog(TAG, "Hit Back on the initial dialog");
		HashMap<String, String> m = new HashMap<String, String>();
		m.put("ap", hotspotSsid.getString() + "," + CoreUtils.stripBssid(bssid));
		mAnalytics.sendEvent("HND-BACK-INITIAL", m);
		finishUp(true, false, hotspotSsid, bssid);
	}

	public void doBackOnPassword(SSID hotspotSsid, String bssid) {
		mAnalytics.sendEvent("hnd cancel");
		HashMap<String, String> m = new HashMap<String, String>();
		m.put("ap", hotspotSsid.getString() + "," + CoreUtils.stripBssid(bssid));
		mAnalytics.sendEvent("HND-BACK-PASSWORD", m);
		Hotspot.hotspotLog(TAG, "Hit Back on the password entry dialog");
		finishUp(true, false, hotspotSsid, bssid);
	}

	public void doIgnore(SSID ssid, String bssid) {
		HotspotHNDReport.incCounter(mContext, "no-tapped");
		Hotspot.hotspotLog(TAG, "X-HND-Reporting Hit No on HND-Notification sent dialog");
		HashMap<String, String> m = new HashMap<String, String>();
		m.put("ap", ssid.getString() + "," + CoreUtils.stripBssid(bssid));
		mAnalytics.sendEvent("HND-IGNORE", m);
		// The network is first put in the ignore state with its counters reset, then learning
		// entries are removed across the whole store, then finishUp clears the notification.
		moveToIgnoreState(ssid, bssid);
		resetLearningHotspots(mContext);
		finishUp(true, false, ssid, bssid);
	}

	public void doLater(SSID ssid, String bssid) {
		mAnalytics.sendEvent("hnd later");
		HotspotHNDReport.incCounter(mContext, "later-tapped");
		HashMap<String, String> m = new HashMap<String, String>();
		m.put("ap", ssid.getString() + "," + CoreUtils.stripBssid(bssid));
		mAnalytics.sendEvent("HND-LATER", m);
		Hotspot.hotspotLog(TAG, "X-HND-Reporting Hit Later on HND-Notification sent dialog");

		// Leaves the stored state alone but still records the last-sent time through finishUp.
		finishUp(true, false, ssid, bssid);
	}

	/** remove all dialogs, mostly used when the user selects an HND entry */
	public void doClear() {
		if (mDisplay != null) {
			mDisplay.closeAllDialogs();
		}
	}

	/**
	 * Returns null after closing the dialogs when the store can't be opened. Otherwise it returns
	 * the stored security value, which addNetwork reads as WEP when it is 1.
	 */
	public Integer getSecurityLevel(SSID hotspotSsid, String bssid) {
		HotspotOftSeenStore oftSeenStore = new HotspotOftSeenStore(mContext);
		try {
			if (!oftSeenStore.dbOpen()) {
				finishUp(true, false, hotspotSsid, bssid);
				return null;
			}
			int security = oftSeenStore.getSecurity(hotspotSsid.getString(), bssid);
			return (Integer) security;
		} finally {
			oftSeenStore.dbClose();
		}
	}

	/** successfully completing HND setup */
	public void doSetupComplete(SSID ssid, String bssid) {
		// Counters are reset before finishing. finishUp(false, false) clears the notification but
		// doesn't record a last-sent time.
		mAnalytics.sendEvent("hnd complete");

		HotspotOftSeenStore oftSeenStore = new HotspotOftSeenStore(mContext);
		try {
			if (oftSeenStore.dbOpen()) {
				oftSeenStore.resetReportingCounters(ssid.getString(), bssid);
			}
		} finally {
			oftSeenStore.dbClose();
		}
		finishUp(false, false, ssid, bssid);
	}

	public void moveToIgnoreState(SSID ssid, String bssid) {
		HotspotOftSeenStore oftSeenStore = new HotspotOftSeenStore(mContext);
		try {
			// If the store can't be opened, the dialogs are closed and the state is left
			// unchanged.
			if (!oftSeenStore.dbOpen()) {
				finishUp(true, false, ssid, bssid);
				return;
			}
			oftSeenStore.resetReportingCounters(ssid.getString(), bssid);
			// ignore state
			oftSeenStore.setState(ssid.getString(), bssid, 3);
		} finally {
			oftSeenStore.dbClose();
		}
	}

	/**
	 * finishUp passes ssid.getString() as the first argument. CoreUtils.unhexString is applied
	 * only for the log message.
	 */
	public void moveToMissedDialogState(String hexSsid, String bssid) {
		HotspotOftSeenStore oftSeenStore = new HotspotOftSeenStore(mContext);
		try {
			if (!oftSeenStore.dbOpen()) {
				return;
			}
			Hotspot.hotspotLog(TAG, "Moving to STATE_MISSED_DIALOG for " + CoreUtils.unhexString(hexSsid));
			// missed dialog state
			oftSeenStore.setState(hexSsid, bssid, 4);
		} finally {
			oftSeenStore.dbClose();
		}
	}

	/**
	 * Uses the given context rather than mContext, and removes every learning entry, not just this
	 * network's.
	 */
	public void resetLearningHotspots(Context context) {
		HotspotOftSeenStore oftSeenStore = new HotspotOftSeenStore(context);
		try {
			if (!oftSeenStore.dbOpen()) {
				return;
			}
			oftSeenStore.removeAllLearning();
		} finally {
			oftSeenStore.dbClose();
		}
	}

	/** Adds a network for the OFT dialog. Returns true on success, false on failure */
	public boolean addNetwork(SSID hotspotSsid, String bssid, String password) {
		Hotspot.hotspotLog(TAG, "HND: addNetwork ssid: " + hotspotSsid.toString() + " bssid: " + bssid);
		// Reported before the store is opened, so the attempt is counted even when adding fails.
		HotspotHNDReport.addNetwork(mContext, hotspotSsid.getString(), bssid);

		HotspotOftSeenStore oftSeenStore = new HotspotOftSeenStore(mContext);
		try {
			if (!oftSeenStore.dbOpen()) {
				return false;
			}
			// create new profile
			HotspotProfile prof = new HotspotProfile();

			prof.setSsid(hotspotSsid.getString());

			// security level 1 is WEP, anything else is treated as WPA (hex PSK)
			int secureLevel = oftSeenStore.getSecurity(hotspotSsid.getString(), bssid);
			if (secureLevel == 1) {
				Hotspot.hotspotLog(TAG, "HND: addNetwork: wep");
				prof.setWepkey(password);
			} else {
				Hotspot.hotspotLog(TAG, "HND: addNetwork: wpa");
				// The password is stored as its hexString form, while a WEP key is stored as
				// typed.
				prof.setPsk(CoreUtils.hexString(password));
			}

			// add this as a new network entry
			int netid = HotspotRadioControl.addNetworkEntry(mContext, prof, true);
			// A negative network id means the entry wasn't added. false is returned and the stored
			// state stays as it was.
			if (netid < 0) {
				return false;
			}

			// move into the monitoring state
			Hotspot.hotspotLog(TAG, "HND: addNetwork success, moving to MONITORING state");
			// The monitoring state is set only after the network entry has been added.
			oftSeenStore.setState(hotspotSsid.getString(), bssid, 2);
			return true;
		} finally {
			oftSeenStore.dbClose();
		}
	}

	/**
	 * Clears the pending notification, records the last sent time and closes the dialog
	 */
	public void finishUp(boolean setLastSentIntent, boolean keepNotification, SSID ssid, String bssid) {
		HotspotOftSeenStore oftSeenStore = new HotspotOftSeenStore(mContext);
		try {
			if (!oftSeenStore.dbOpen()) {
				// On open failure only the activity is finished here; the finally block below
				// still closes the dialogs, finishes again and closes the store.
				mDisplay.finishActivity();

				return;
			}

			// cancel notification for the given SSID/bssid
			if (HotspotService.getInstance() != null) {
				if (!keepNotification) {
					// The cancel broadcast goes out only in popup mode 0 with a notification
					// pending, while the pending flag is cleared in any mode.
					if ((HND.popupMode() == 0) && oftSeenStore.isNotificationPending()) {
						Hotspot.hotspotLog(TAG, "finishUp: Removing notification for ssid=" + ssid.toString() + " bssid=" + bssid);
						Intent intent = new Intent("com.ixvirio.hotspot.OFT_SEEN_HOTSPOT");
						intent.putExtra("cancelled", true);
						mContext.sendBroadcast(intent);
					}
					// reset notification pending -- have cancelled notification
					oftSeenStore.setNotificationPending(null, null, false);
				} else {
					// set state to missed notification
					if (HND.popupMode() == 1) {
						moveToMissedDialogState(ssid.getString(), bssid);
					}
				}
			}

			// disregard setting last sent intent if connecting
			if (setLastSentIntent) {
				// Timestamp is taken from HotspotUtil.timeNow for this SSID and BSSID.
				oftSeenStore.setLastSentIntent(ssid.getString(), bssid, HotspotUtil.timeNow());
			}

		} catch (Throwable e) {
			// errors are not propagated; the dialogs are still closed below
		} finally {
			// clear out linked notifications (if set)
			mDisplay.closeAllDialogs();
			mDisplay.finishActivity();

			oftSeenStore.dbClose();
		}
	}

}
