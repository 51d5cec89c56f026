/*
 * Shows a terms-and-conditions prompt for a portal network. onCreate reads a nested "bundle" extra
 * holding url, msg, ssid and bssid, then starts HotspotTCActions with this activity as its
 * callback. The dialog appears only when the actions call onConnect. Accept and Decline report to
 * the actions, and the read-terms text opens HotspotTCTextActivity with the url. The readingTerms
 * and choiceMade flags, reset in onResume, decide whether onPause hands control back to the
 * service through the DisplayTC action and finishes.
 */
package com.ixvirio.popwifi.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvirio.hotspot.actions.HotspotTCActions;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.responses.HotspotTCResponses;
import com.ixvirio.popwifi.R;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * The implementation of the class which displays the Terms and Conditions to the user
 * when accessing a portal
 */

public class HotspotDisplayTCActivity  extends Activity implements HotspotTCResponses {
	private static final String TAG = "HotspotDisplayTCActivity";
	private Bundle mBundle = null;
	private AlertDialog mAlert = null;

	/**
	 * Set when the read-terms text is tapped, so the onPause that follows does not finish the
	 * activity.
	 */
	private boolean readingTerms = false;
	/**
	 * Set by Accept or Decline, so onPause leaves further handling to the actions singleton.
	 */
	private boolean choiceMade = false;

	private String mUrl = null;
	private String mMsg = null;
	private String mSsid = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Hotspot.hotspotLog(TAG, Log.INFO, "On Create called for TC Activity");
		
		mBundle = getIntent().getBundleExtra("bundle");

		// Without the bundle, the activity finishes before doStart, so no actions session is
		// started.
		if (mBundle == null) {
			Hotspot.hotspotLog(TAG, "Empty bundle...");
			finish();
		} else {

			mUrl = mBundle.getString("url");
			mMsg = mBundle.getString("msg");
			mSsid = mBundle.getString("ssid");

			Hotspot.hotspotLog(TAG, Log.INFO, "Instantiating actions for " 
			                                     +  mSsid);
			// The bssid goes only to the actions and is not kept in a field.
			HotspotTCActions.getInstance().doStart(this, this,
					mSsid, mBundle.getString("bssid"));

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling fires the cancel listener, which calls onFinishActivity; its isFinishing
		// check keeps finish from being called again.
		if (mAlert != null) {
			mAlert.cancel();
		}
	}

	@Override
	public void onConnect() {
		// The service is ready for us, so lets bring up the dialog.
		Hotspot.hotspotLog(TAG, "On connect called from the service");
		// The dialog is built only here, not in onCreate, so nothing shows until the service side
		// is ready.
		showTCMessage();
	}

	@Override
	public void onFinishActivity() {
		if (!this.isFinishing()) {
			finish();
		}
	}

	@Override
	public void onDisconnect() {
		// Nothing to do
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reset this so we can check if the return is due to
		// reading the terms or for some other reason.
		readingTerms = false;
		// Returning from the terms text activity clears readingTerms, so a later pause is judged
		// again.
		choiceMade = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// A pause caused by neither reading terms nor a button choice, such as switching apps,
		// sends the DisplayTC action to this package's service and finishes.
		if (!readingTerms) {
			if (!choiceMade) {
				Intent i = new Intent("com.ixvirio.hotspot.HotspotService.DisplayTC");
				i.setPackage(getPackageName());
				startService(i);
				finish();
			}

		}
	}

	/**
	 * Walks the view tree depth-first and only logs child counts and hex ids; it has no other
	 * effect.
	 */
	private void recurseGroup(View vg) {
		if (vg instanceof ViewGroup) {
			int c = ((ViewGroup) vg).getChildCount();
			Hotspot.hotspotLog(TAG, "child count = " + c);
			for (int i = 0; i < c; i++) {
				View cv = ((ViewGroup) vg).getChildAt(i);
				Hotspot.hotspotLog(TAG, "found (" + i + ") = "
						+ Integer.toHexString(cv.getId()));
				recurseGroup(cv);
			}
		} else {
			Hotspot.hotspotLog(TAG, "No children for "
					+ Integer.toHexString(vg.getId()) + " in dialog "
					+ Integer.toHexString(R.layout.hotspot_tc_dialog));
		}
	}

	/**
	 * Always returns false; the caller ignores the result.
	 */
	private boolean showTCMessage() {

		Hotspot.hotspotLog(TAG, "SHOW TC MESSAGE FROM ACTIVITY");
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setIcon(ResourceHelper.getId(getBaseContext(), "easywifi"));
		LayoutInflater li = LayoutInflater.from(getBaseContext());
		View v = li.inflate(R.layout.hotspot_tc_ssid_dialog, null);
		if (v == null) {
			Hotspot.hotspotLog(TAG, Log.INFO, "Bad view");
		}
		Hotspot.hotspotLog(TAG, "ssid "
				+ Integer.toHexString(R.id.hotspot_tc_ssid_msg));
		Hotspot.hotspotLog(TAG, "accept "
				+ Integer.toHexString(R.id.hotspot_tc_ssid_accept_msg));
		Hotspot.hotspotLog(TAG, "read "
				+ Integer.toHexString(R.id.hotspot_tc_ssid_read_terms_msg));
		recurseGroup(v);

		TextView tvSsid = (TextView) v.findViewById(R.id.hotspot_tc_ssid_msg);
		TextView tvAcceptMsg = (TextView) v
				.findViewById(R.id.hotspot_tc_ssid_accept_msg);
		TextView tvReadTerms = (TextView) v
				.findViewById(R.id.hotspot_tc_ssid_read_terms_msg);
		
		if (tvReadTerms == null) {
			Hotspot.hotspotLog(TAG, Log.INFO, "Bad view read terms");
		} else {
			tvReadTerms.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The flag is set before startActivity so the pause it triggers does not
					// finish this activity.
					readingTerms = true;
					Intent i = new Intent();
					i.setClassName(getPackageName(),
						"com.ixvirio.popwifi.dialogs.HotspotTCTextActivity");
					i.putExtra("url", mUrl);
					startActivity(i);
				}
			});
		}

		if (tvSsid == null) {
			Hotspot.hotspotLog(TAG, Log.INFO, "Bad view ssid");
		} else {
			// The ssid extra is hex-encoded and is converted to readable text for display.
			tvSsid.setText(CoreUtils.unhexString(mSsid));
		}

		if (tvAcceptMsg == null) {
			Hotspot.hotspotLog(TAG, Log.INFO, "Bad view AcceptMsg");
		} else {
			// With no msg, the layout's own text stays in place.
			if (mMsg != null) {
				tvAcceptMsg.setText(mMsg);
			}
		}

    // The dialog can be cancelled with Back, which finishes the activity through onFinishActivity
    // without setting choiceMade.
    builder.setTitle((Build.VERSION.SDK_INT > 9) ? 
                   ResourceHelper.getString(this, "wifi_available_here") : 
                   ResourceHelper.getString(this, "old_wifi_available_here"))
				.setView(v)
				.setCancelable(true)
				.setPositiveButton(ResourceHelper.getString(
						getApplicationContext(), "accept"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								choiceMade = true;
								HotspotTCActions.getInstance().doAccept();
							}
						})
				.setNegativeButton(ResourceHelper.getString(
						getApplicationContext(), "decline"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								choiceMade = true;
								HotspotTCActions.getInstance().doDecline();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						HotspotDisplayTCActivity.this.onFinishActivity();
					}
				});

		// If create or show throws, the error is logged and the activity finishes so it does not
		// stay open without a dialog.
		try {
			mAlert = builder.create();
			mAlert.show();
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception displaying dialog: " + e.toString());
			if (!this.isFinishing()) {
				finish();
			}
		}

		return false;
	}
}
