/*
 * Shows the prompt raised when a home-network notification is tapped, asking whether the user has
 * the password for a network whose hex SSID and BSSID arrive as intent extras. onCreate registers
 * the activity with the HotspotHNDActions singleton through doStart. If the screen is off it hands
 * straight back through finishUp. Otherwise it builds an initial dialog, and its Yes button opens
 * a password dialog whose entry is checked here before addNetwork is called. Each user choice is
 * reported to the singleton, which calls back into closeAllDialogs and finishActivity; onDestroy
 * ends the session with doStop.
 */
package com.ixvirio.popwifi.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ixvirio.hotspot.actions.HotspotHNDActions;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.responses.HotspotHNDResponses;
import com.ixvirio.hotspot.service.HND;
import com.ixvirio.hotspot.service.HotspotHNDReport;
import com.ixvirio.hotspot.service.HotspotService;
import com.ixvirio.hotspot.service.HotspotUtil;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * HND Dialog. Handles a notification being popped in the class
 * 
 */
public class HNDDialog extends Activity implements HotspotHNDResponses {
	private static final String TAG = HNDDialog.class.getSimpleName();
	// Used for clearing
	private static AlertDialog passwordDialog = null;
	private static AlertDialog alert = null;
	private String bssid;
	private SSID ssid = null;
	private Context mContext = null;
	/**
	 * The activity itself, passed to doStart as the response callback that receives
	 * closeAllDialogs and finishActivity.
	 */
	private final HotspotHNDResponses mDisplayable = this;

	/**
	 * Get the intent and launch the dialog activity
	 * 
	 * @param context
	 * @param intent
	 */
	public static void createDialog(Context context, Intent intent) {
		Intent myIntent = new Intent(context, HNDDialog.class);
		// Copies every extra of the incoming intent, which is how ssid and bssid reach onCreate.
		myIntent.putExtras(intent);
		// NEW_TASK is needed when context is not an Activity; with MULTIPLE_TASK each call starts
		// a separate task, and EXCLUDE_FROM_RECENTS keeps these tasks out of the recent-apps list.
		myIntent
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
						| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(myIntent);
	}

	/** 
	 * Create the dialog out of the information in the intent
	 * 
	 * @param savedInstanceState - saved instance state
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// For use in anon listeners
		mContext = this;
		HotspotHNDReport.incCounter(mContext, "notification-tapped");
		Intent intent = getIntent();
		String hexSsid = intent.getStringExtra("ssid");
		bssid = intent.getStringExtra("bssid");
		// The SSID text from toString is used both as the password dialog title and inside the
		// initial question.
		ssid = new SSID(hexSsid, bssid);
		// Registers this activity with the actions singleton before any of the doX or finishUp
		// calls below can reach it.
		HotspotHNDActions.getInstance().doStart(mContext, mDisplayable);
		// If the screen isn't on, don't pop it up, wait until the screen is
		// unlocked to pop it up
		if (!HotspotUtil.isScreenOn(mContext)) {
			HotspotHNDActions.getInstance().finishUp(true, true, ssid, bssid);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setIcon(ResourceHelper.getId(this, "easywifi"));
			// Initial message differs depending on the setting.
			if ((HotspotService.getInstance() != null)
					&& HotspotService.getInstance().getHotspotPolicy()
							.getValueInteger("net-detect-direct-popup") == 1) {
				// drawHNDDialog may set the title again when HND.popupMode() is 1; the builder
				// keeps the last title set.
				builder.setTitle((Build.VERSION.SDK_INT > 9) ? ResourceHelper.getString(
								mContext, "home_wifi_found") : ResourceHelper
								.getString(mContext, "old_home_wifi_found"));
			}
			// Draw the dialog
			drawHNDDialog(builder);
			// Yes reports doAccept first, then builds and shows a second dialog for password entry
			// on top of the initial one.
			builder.setPositiveButton(ResourceHelper.getString(mContext, "yes"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							HotspotHNDActions.getInstance().doAccept(ssid,
									bssid);
							AlertDialog.Builder builder = new AlertDialog.Builder(
									HNDDialog.this);

							builder.setIcon(ResourceHelper.getId(mContext,
									"easywifi"));
							builder.setTitle(ssid.toString());
							builder.setMessage(ResourceHelper.getString(
									mContext, "please_enter_password"));
							LayoutInflater li = (LayoutInflater) HNDDialog.this
									.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View v = li
									.inflate(
											ResourceHelper
													.getId(mContext,
															"hotspot_showpassword_dialog"),
											null);
							final EditText input = (EditText) v
									.findViewById(ResourceHelper.getId(
											mContext, "hotspot_etEnterPassword"));
							CheckBox showPasswdCB = (CheckBox) v
									.findViewById(ResourceHelper.getId(
											mContext, "hotspot_cbShowPwd"));

							// Flags are ORed into the existing input type, and the transformation
							// method masks the typed characters.
							input.setInputType(input.getInputType()
									| InputType.TYPE_TEXT_VARIATION_PASSWORD
									| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
							input.setTransformationMethod(new PasswordTransformationMethod());

							showPasswdCB
									.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											CheckBox cb = ((CheckBox) v);
											// Only the transformation method changes what is
											// visible here, because the flags are only ORed in and
											// the password variation set earlier is never cleared;
											// setSelection moves the cursor back to the end after
											// each switch.
											if (cb.isChecked()) {
												input.setInputType(input
														.getInputType()
														| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
												input.setTransformationMethod(null);
												input.setSelection(input
														.getText().length());
											} else {
												input.setInputType(input
														.getInputType()
														| InputType.TYPE_TEXT_VARIATION_PASSWORD
														| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
												input.setTransformationMethod(new PasswordTransformationMethod());
												input.setSelection(input
														.getText().length());
											}
										}
									});

							builder.setView(v);

							// The Connect button gets no listener here; the connect logic is
							// attached after show() to the view found by
							// hotspot_password_entry_button.
							builder.setPositiveButton(ResourceHelper.getString(
									mContext, "connect"), null);

							builder.setNegativeButton(ResourceHelper.getString(
									mContext, "cancel"),
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// An explicit Cancel press is reported as doCancel,
											// while Back on this dialog goes to doBackOnPassword
											// below.
											HotspotHNDActions.getInstance()
													.doCancel(ssid, bssid);
										}
									});
							/*
							 * We say cancel on back for this dialog.
							 */
							builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

								public void onCancel(DialogInterface dialog) {
									HotspotHNDActions.getInstance()
											.doBackOnPassword(ssid, bssid);
								}
							});
							// A null security level means the password dialog is never built or
							// shown. Level 2 adds the 8-character minimum checked below.
							final Integer secureLevel = HotspotHNDActions
									.getInstance().getSecurityLevel(ssid, bssid);
							if (secureLevel != null) {
								passwordDialog = builder.create();
								passwordDialog.setCanceledOnTouchOutside(false);

								// show() must come before findViewById, because an AlertDialog's
								// content views exist only once it has been shown.
								passwordDialog.show();

								// assertion: secureLevel != null
								passwordDialog.findViewById(
										ResourceHelper
												.getId(mContext,
														"hotspot_password_entry_button"))
										.setOnClickListener(
												new View.OnClickListener() {
													public void onClick(
															View v) {
														Hotspot.hotspotLog(TAG,
																"Hit Connect on the password entry dialog");
														// The value is trimmed before it is checked, so "
														// abc  " counts as 3 characters.
														String pwd = input
																.getText()
																.toString()
																.trim();
														String tooShort = ResourceHelper
																.getString(
																		mContext,
																		"hotspot_too_short");
														String pleaseTryAgain = ResourceHelper
																.getString(
																		mContext,
																		"hotspot_please_try_again");
														String pleaseMakeEntry = ResourceHelper
																.getString(
																		mContext,
																		"hotspot_please_make_entry");
														String password8chars = ResourceHelper
																.getString(
																		mContext,
																		"hotspot_password_must_be_8_chars");

														// Here is where we make
														// the password checks
														if (pwd.length() == 0) {
															Hotspot.hotspotLog(
																	TAG,
																	"Password too short: 0 length");
															showError(
																	tooShort,
																	pleaseMakeEntry);
														} else if ((secureLevel == 2)
																&& (pwd.length() < 8)) {
															// password length
															// is less than 8
															Hotspot.hotspotLog(
																	TAG,
																	"Password too short: < 8");
															showError(
																	tooShort,
																	password8chars);
														} else {
															WifiManager wm = (WifiManager) HNDDialog.this
																	.getSystemService(WIFI_SERVICE);
															// When no WifiManager is returned, the radio check
															// is skipped and the password goes straight to
															// addNetwork.
															if (wm != null && !wm.isWifiEnabled()) {
																// Radio is off
																// -> WiFi is
																// disabled
																Hotspot.hotspotLog(
																		TAG,
																		"WiFi disabled");
																// Each error opens its own dialog on top of the
																// password dialog, which stays open so the user can
																// retry.
																showError(
																		(Build.VERSION.SDK_INT > 9) ? ResourceHelper
																				.getString(
																						mContext,
																						"wifi_disabled")
																				: ResourceHelper
																						.getString(
																								mContext,
																								"old_wifi_disabled"),
										        						(Build.VERSION.SDK_INT > 9) ? ResourceHelper
																				.getString(
																						mContext,
																						"cant_add_wifi_radio_disabled")
																				: ResourceHelper
																						.getString(
																								mContext,
																								"old_cant_add_wifi_radio_disabled"));
															} else {
																// A false return shows the incorrect-password error.
																// A true return dismisses the password dialog and
																// reports doSetupComplete.
																if (!HotspotHNDActions
																.getInstance()
																.addNetwork(
																		ssid,
																		bssid,
																		pwd)) {
																	// network
																	// could not
																	// be added
																	Hotspot.hotspotLog(
																			TAG,
																			"Incorrect password");
																	showError(
																			ResourceHelper
																					.getString(
																							mContext,
																							"incorrect_password"),
																			pleaseTryAgain);
																} else {
																	// correct
																	passwordDialog
																			.dismiss();
																	// connect
																	// worked
																	// fine
																	HotspotHNDActions
																			.getInstance()
																			.doSetupComplete(
																					ssid,
																					bssid);
																}
															}
														}
													}
												});
							} // if (secureLevel != null)

						}

					});

			// The negative slot holds No (doIgnore) when hnd_no_response_available is set.
			// Otherwise it holds Help if help_setting_visible is set, or nothing at all.
			if (ResourceHelper.getBoolean(getBaseContext(),
					"hnd_no_response_available")) {
				builder.setNegativeButton(ResourceHelper.getString(mContext,
						"no"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						HotspotHNDActions.getInstance().doIgnore(ssid, bssid);
					}
				});
			} else {
				if (ResourceHelper.getBoolean(mContext,
						"help_setting_visible")) {
					builder.setNegativeButton(ResourceHelper.getString(mContext,
							"help"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Hotspot.hotspotLog(TAG,
									"Hit help on the initial dialog");
							// The help screen class name comes from a string resource and is
							// resolved within this package. finishUp runs after the activity is
							// started.
							Intent myIntent = new Intent();
							myIntent.setClassName(getPackageName(),
									ResourceHelper.getString(mContext,
											"hnd_help_screen_class"));
							startActivity(myIntent);
							HotspotHNDActions.getInstance().finishUp(true,
									true, ssid, bssid);
						}
					});
				}
			}
			builder.setNeutralButton(ResourceHelper.getString(mContext, "later"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							HotspotHNDActions.getInstance().doLater(ssid, bssid);
						}
					});

			// Back on the initial dialog is reported separately as doBackOnInitial.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					HotspotHNDActions.getInstance().doBackOnInitial(ssid, bssid);
				}
			});
			alert = builder.create();
			// Touches outside the dialog are ignored, so only the buttons or Back close it, and
			// each of these reports to the actions singleton.
			alert.setCanceledOnTouchOutside(false);
			alert.show();
		}
	}

	/**
	 * Draw the first message as a prompt for the user to enter their password
	 * 
	 * @param builder
	 *            The {@link AlertDialog.Builder} object from the caller
	 */
	protected void drawHNDDialog(AlertDialog.Builder builder) {
		// The message is the localized question, a space, the SSID text and "?". For SSID Home it
		// reads "<question> Home?".
		builder.setIcon(ResourceHelper.getId(mContext, "easywifi"));
		if (HND.popupMode() == 1) {
			builder.setTitle((Build.VERSION.SDK_INT > 9) ? ResourceHelper
					.getString(mContext, "home_wifi_found") : ResourceHelper
					.getString(mContext, "old_home_wifi_found"));
		}

		builder.setMessage((Build.VERSION.SDK_INT > 9) ? ResourceHelper
				.getString(mContext, "do_you_have_wifi_password") + " "
				+ this.ssid.toString() + "?"
				: ResourceHelper.getString(mContext,
						"old_do_you_have_wifi_password")
						+ " " + this.ssid.toString() + "?");
	}

	@Override
	public void onDestroy() {
		// Ends the actions session before the activity is torn down.
		HotspotHNDActions.getInstance().doStop();
		super.onDestroy();
	}
	/**
	 * On user leave hint - the user has proceeded away from this dialog
	 */
	@Override
	public void onUserLeaveHint() {
		Hotspot.hotspotLog(TAG, "onUserLeaveHint");
		// Passes false as the second flag, where onPause passes true; a Home press runs this
		// before onPause, so both can call finishUp.
		HotspotHNDActions.getInstance().finishUp(true, false, ssid, bssid);
	}

	@Override
	public void onPause() {
		// If the activity is already finishing, for example through finishActivity, the finishUp
		// call is skipped.
		super.onPause();
		Hotspot.hotspotLog(TAG, "onPause");

		// Do work only when not finishing.
		if (!isFinishing()) {
			// Finish up.
			HotspotHNDActions.getInstance().finishUp(true, true, ssid, bssid);
		}
	}

	/**
	 * Show that there is an error in the entered password
	 * 
	 * @param title
	 *            The {@link String} dialog title
	 * @param message
	 *            The {@link String} to be used as an error message
	 */
	private void showError(String title, String message) {
		// The local alert shadows the static field, so error dialogs are not tracked and
		// closeAllDialogs does not dismiss them.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setIcon(ResourceHelper.getId(this, "easywifi"));
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(ResourceHelper.getString(mContext, "ok"), null);

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void closeAllDialogs() {
		{
			// Either reference can still be null, for example when the screen was off or Yes was
			// never pressed. Dismissed references are not cleared.
			if (passwordDialog != null) {
				passwordDialog.dismiss();
			}
			if (alert != null) {
				alert.dismiss();
			}
		}
	}

	@Override
	public void finishActivity() {
		// Called by the actions singleton to close the activity.
		finish();
	}
}
