/*
 * Contract for showing a dialog on an activity while holding its AlertDialog for dismissal.
 */
package com.ixvirio.hotspot.service;

import android.app.Activity;
import android.app.AlertDialog;

public interface HotspotAlertDialog {
	 public void display(Activity activity);
	 public void dismissAlert();
	 public AlertDialog setAlert(AlertDialog alert);
	 public AlertDialog getAlert();
}
