package com.ixvirio.hotspot.service;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {
	private static Context mContext=null;
	private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

	private Thread mAutoSignupThread = null;
	boolean mLoginSuccess;

	private boolean mRegistrationResultPending = false;

	/**
	 * Checks whether the phone number differs from the one saved last time.
	 * A newly seen number is saved as its hash.
	 *
	 * @return true if the number changed, or if no number is known at all and
	 *         signup is not complete yet
	 */
	private boolean hasNumberChanged() {
		boolean changed = false;
		if (!HotspotRadioControl.isAirplaneMode(mContext)) {
			handleNumberUpgrade();
			SharedPreferences sp = getSharedPreferences("hotspotservice", 0);
			String savedpn = sp.getString("pnhash", null);
			String currentpn = CoreUtils.md5(getPhoneNumber());
			if (savedpn == null && currentpn == null) {
				changed = !isSignupComplete(mContext);
			} else if (savedpn == null) {
				SharedPreferences.Editor spe = sp.edit();
				spe.putString("pnhash", currentpn);
				spe.commit();
				changed = true;
			} else if (currentpn != null && !savedpn.equals(currentpn)) {
				SharedPreferences.Editor spe = sp.edit();
				spe.putString("pnhash", currentpn);
				spe.commit();
				changed = true;
			}
		}
		return changed;
	}

	private synchronized void checkAutoSignup() {
		if (!HotspotRadioControl.isAirplaneMode(mContext)) {
			/*
			 * Check to see if we are supposed to do auto-signup.
			 */
			Boolean autoSignUp = ResourceHelper.getBoolean(mContext,
					"auto_signup");
	
			if (!isSignupComplete(mContext)
					&& (autoSignUp != null && autoSignUp)
					&& mAutoSignupThread == null && !mRegistrationResultPending) {
				/*
				 * Set up thread to do auto-signup in the background and start
				 * it.
				 *
				 * The number of outstanding threads is incremented before the
				 * thread starts and decremented when it finishes.
				 */
				mAutoSignupThread = new Thread() {
					public void run() {
						try {
							Hotspot.hotspotLog("HotspotService", "Auto-signup started");
							doAutoSignup();
							Hotspot.hotspotLog("HotspotService", "Auto-signup completed");
						} catch (Throwable t) {
							Hotspot.hotspotLog("HotspotService",
									"Throwable in auto-signup thread: "
											+ t.toString());
							Hotspot.hotspotLogStackTrace("HotspotService", t);
						} finally {
							mAutoSignupThread = null;
							mOutstandingThreads.decrementAndGet();
							signalWaitObject();
						}
					}
				};
				mOutstandingThreads.incrementAndGet();
				mAutoSignupThread.start();
			} else if (cpidChanged()) {
				handleCpidChange();
			}
		}
	}

	/**
	 * After a portal login, reports the default network as bad so that the
	 * system re-evaluates it and clears the sign-in notification, then clears
	 * the process default network.
	 * 
	 * @param isPortalConnection currently unused
	 */
	private void reportPortalConnected(boolean isPortalConnection) {
		if (Build.VERSION.SDK_INT > 21) {
			Network net = getDefaultBearer();
			if (net != null) {
				Hotspot.hotspotLog("HotspotService",
						"Post-login attempt to clear sign in notification");
				Hotspot.hotspotLog("HotspotService", "Reporting " + net.toString()
						+ " as bad (to trigger re-evaluation)");
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				cm.reportBadNetwork(net);
				setDefaultBearer(cm, null);
			}
		}
	}

	/**
	 * Returns whether we're still logged in to the Wi-Fi connection.
	 *
	 * @return true if the Wi-Fi login succeeded, false otherwise
	 */
	public boolean isLoggedInToWifi() {
		return mLoginSuccess;
	}


	private void setLoggedInToWifi(boolean loginSuccess) {
		mLoginSuccess = loginSuccess;
	}
}
