/*
 * Drives the EULA screen. It records acceptance in the "hotspotservice" shared preferences and
 * tells HotspotService, through EulaScreenState service intents carrying a "displayed" flag,
 * whether the screen is showing. doStart must come first, because it stores the context and
 * response object the other actions use, and it reports the screen as displayed through
 * hideEulaNotif. Accepting or reloading then starts an activity named by a resource string and
 * finishes the current one through the response object.
 */
package com.ixvirio.hotspot.actions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.responses.HotspotEulaResponses;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * Backend for showing EULA
 */
public class HotspotEulaActions {
	/** Logging tag */
	private static final String TAG = "HotspotEulaActions";

	private static HotspotEulaActions mInstance = new HotspotEulaActions();

	/**
	 * Set only by doStart. doStop, doAcceptTerms and doReloadInitialPage use it directly, and
	 * haveTermsBeenAccepted returns false while it is null.
	 */
	private Context mContext; // app context
	private HotspotEulaResponses mDisplay = null;

	public static HotspotEulaActions getInstance() {
		if (mInstance == null) {
			mInstance = new HotspotEulaActions();
		}
		return mInstance;
	}

	private HotspotEulaActions() {
	}

	/**
	 * Uses mContext, so doStart must have run before this is called.
	 */
	public void doStop() {
		// mark the EULA screen as no longer displayed
		Intent i = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
		i.setPackage(mContext.getPackageName());
		i.putExtra("displayed", false);
		mContext.startService(i);
	}

	public void doStart(Context c, HotspotEulaResponses display) {
		mContext = c;
		mDisplay = display;

		hideEulaNotif(c);

	}

	/** hides the EULA notification in notification bar */
	public void hideEulaNotif(Context c) {
		// Takes its own context instead of mContext, so it works before doStart has stored one.
		Intent i = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
		i.setPackage(c.getPackageName());
		i.putExtra("displayed", true);
		c.startService(i);
	}

	public void doAcceptTerms() {
		Hotspot.hotspotLog(TAG, "Global TC accept");

		// Acceptance can't be stored without a context, so calling this before doStart fails
		// loudly instead of silently.
		if (mContext == null) {
			// possibly coded badly, we should have been given the context
			throw new RuntimeException("doStart() has not been called first.");
		}
		// Stores 1 under "global-tc-accepted"; haveTermsBeenAccepted treats any value above 0 as
		// accepted. commit writes synchronously, so the flag is saved before the next activity
		// starts.
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("global-tc-accepted", 1);
		spe.commit();

		Intent i = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
		i.setPackage(mContext.getPackageName());
		i.putExtra("displayed", false);
		mContext.startService(i);

		// go to next step of EULA
		String iClassName = ResourceHelper.getString(mContext, "eula_accept_activity_class");
		// With a null or empty class name no next activity is started, but the EULA display is
		// still finished below.
		if (iClassName != null && iClassName.length() != 0) {
			Intent i1 = new Intent();
			i1.setClassName(mContext.getPackageName(), iClassName);
			i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			mContext.startActivity(i1);
		}

		if (mDisplay != null) {
			mDisplay.finishActivity();
		}
	}

	/**
	 * Restarts the intro sequence activity and finishes this screen, then reports the EULA screen
	 * as displayed again.
	 */
	public void doReloadInitialPage() {
		Intent i = new Intent();
		i.setClassName(mContext.getPackageName(), ResourceHelper.getString(mContext, "intro_sequence_activity_class"));
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		mContext.startActivity(i);
		Hotspot.hotspotLog(TAG, "Intent sent for intro_sequence_activity_class ");
		if (mDisplay != null) {
			mDisplay.finishActivity();
		}
		// mark the EULA screen as displayed
		Intent intent2 = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
		intent2.setPackage(mContext.getPackageName());
		intent2.putExtra("displayed", true);
		mContext.startService(intent2);
	}

	/**
	 * The no-argument form counts as an implicit decline, as the log message shows.
	 */
	public void doDeclineTerms() {
		doDeclineTerms(false);
	}

	public boolean haveTermsBeenAccepted() {
		boolean rval = false;
		if (mContext != null) {
			SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
			// A missing key reads as 0, which means not accepted.
			int wasAccepted = sp.getInt("global-tc-accepted", 0);
			rval = (wasAccepted > 0);
		}
		return rval;
	}

	/**
	 * Only logs the decline. It changes no preference and sends nothing to the service.
	 */
	public void doDeclineTerms(boolean backButton) {
		Hotspot.hotspotLog(TAG, "Global TC decline (" + (backButton ? "Explicit" : "Implicit") + ") - Going to TC confirm screen...");
	}
}
