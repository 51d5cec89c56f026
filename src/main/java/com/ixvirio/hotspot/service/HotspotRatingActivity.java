/*
 * Prompts the user to rate the app in the market. showNotification posts a notification whose tap
 * opens the app's market page. Its PendingIntent, keyed by RATING_NOTIFICATION_ID, also serves as
 * the marker that isNotificationVisible looks for. When the static flag set through
 * setDialogToBeShown is on and that marker exists, showDialogIfNeeded starts this activity. The
 * activity shows a yes/no dialog and finishes after either answer.
 */
package com.ixvirio.hotspot.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.ixvirio.resourcecontentprovider.ResourceHelper;

public class HotspotRatingActivity extends Activity {

	private final static String TAG = HotspotRatingActivity.class.getSimpleName();
	/**
	 * Process-wide flag shared by every caller; being static and not persisted, it starts as false
	 * again whenever the process restarts.
	 */
	private static boolean mDialogSetToBeShown = false;
	private static AlertDialog mRatingDialog = null;
	/**
	 * Used both as the notification id and as the PendingIntent request code, so
	 * isNotificationVisible can match the intent built in showNotification.
	 */
	public final static int RATING_NOTIFICATION_ID = 12473;
	
	private static void showDialog(Context context)
	{
		Intent myIntent = new Intent(context, HotspotRatingActivity.class);
		// NEW_TASK is required when the caller's context is not an activity, such as a service;
		// EXCLUDE_FROM_RECENTS keeps this dialog-only activity out of the recent apps list.
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(myIntent);
	}
	 
	public static void showDialogIfNeeded(Context context)
	{
		// Both conditions must hold: the flag alone does not launch the dialog unless the rating
		// PendingIntent created by showNotification still exists.
		if (mDialogSetToBeShown && isNotificationVisible(context))
		{
			showDialog(context);
		}
	}
	 
	public static void setDialogToBeShown(boolean enable)
	{
		mDialogSetToBeShown = enable;
	}
	 
	public static boolean isDialogSetToBeShown()
	{
		return mDialogSetToBeShown;
	}
	
	private static boolean isNotificationVisible(Context context) {
	    Uri marketUri = Uri.parse("market://details?id=" + context.getPackageName());
	    Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
	    // FLAG_NO_CREATE returns the existing PendingIntent that matches this request code and an
	    // equal intent, or null if there is none, without creating one.
	    PendingIntent pendingIntent = PendingIntent.getActivity(context,
	            RATING_NOTIFICATION_ID, marketIntent,
	            PendingIntent.FLAG_NO_CREATE);
	    return (pendingIntent != null);
	}
	 
	public static void showNotification(Context context) {
		NotificationManager notificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	 
	    // we build the pending intent for the notification manually
	    String url = "market://details?id=" + context.getPackageName();
	    Intent marketIntent = new Intent( Intent.ACTION_VIEW, Uri.parse(url));
	    // Flags 0 creates or reuses the PendingIntent, and this is the one isNotificationVisible
	    // later detects.
	    PendingIntent pending = PendingIntent.getActivity(context,
	            RATING_NOTIFICATION_ID, marketIntent, 0);
	 
	    String title = ResourceHelper.getString(context, "rating_notification_title");
	    String text = ResourceHelper.getString(context, "rating_notification_message");
	    
	    HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();
	    hnm.sendDisplayIntent(RATING_NOTIFICATION_ID, title, android.R.drawable.star_big_on, text,
	    		url, System.currentTimeMillis(), pending, null,
	    		false, true);
	}
	
	@Override
	public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    String title = ResourceHelper.getString(this, "rating_dialog_title");
	    String msg = ResourceHelper.getString(this, "rating_dialog_message");
	
	    int icon_id = ResourceHelper.getId(this, "easywifi");
	    
	    // Either button finishes the activity, so it lives only as long as the dialog is answered.
	    new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setIcon(icon_id)
	            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                    launchMarket();
	                    finish();
	                }
	            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                    finish();
	                }
	            }).create().show();
	}
	
	private void launchMarket() {
		Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
	    Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
	    // ActivityNotFoundException is thrown when no installed app handles the market scheme; the
	    // user then gets a toast instead of a crash.
	    try {
	            startActivity(marketIntent);
	    } catch (ActivityNotFoundException e) {
	            Toast.makeText(this, "Could not launch market", Toast.LENGTH_LONG).show();
	    }
	}

}
