/*
 * Shows a one-shot dialog for the SSID passed in the "ssid" extra and collects the user's choice
 * as NOTIFICATION_RESULT bit flags. The flags build up in mResultFlags: the remember checkbox
 * toggles one bit, and the later and forget buttons each OR in another. finishUp dismisses the
 * dialog, sends the flags in a local NOTIFICATION_RESULT broadcast and finishes the activity. The
 * buttons, the back key, onPause, onUserLeaveHint and a failure to show the dialog all lead to
 * finishUp. The static mAlert and thisActivity let clearBlackholeDialog close the dialog from
 * outside, as Blackhole.disableEventProcessing does.
 */
package com.ixvirio.hotspot.bha;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.HotspotService;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

public class BlackholeActivity extends Activity {

    private static final String TAG = BlackholeActivity.class.getCanonicalName();
    /**
     * Static so clearBlackholeDialog can reach it without an instance; each showBHMessage call
     * overwrites it.
     */
    private static AlertDialog mAlert = null;
    /**
     * Set once the dialog is shown; clearBlackholeDialog uses it to finish the activity from
     * outside.
     */
    public static Activity thisActivity = null;

    /**
     * Bit flags collected from the dialog and sent by finishUp; stays NONE (0) if the user picks
     * nothing.
     */
    private int mResultFlags = Blackhole.NOTIFICATION_RESULT_NONE;
    private boolean mCheckBoxChecked = false;
    private SSID mCurrentSSID = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String ssidHex = intent.getStringExtra("ssid");

        mCurrentSSID = new SSID(ssidHex);
        if (mCurrentSSID != null) {
            Hotspot.hotspotLog(
                TAG, "onCreate - mCurrentSSID = " + mCurrentSSID.toString());
            showBHMessage();
            thisActivity = this;
        } else {
            Hotspot.hotspotLog(
                TAG, "WARNING: no SSID passed to BHA dialogue ");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // finishUp calls finish, and finish leads to onPause, so the isFinishing check stops the
        // result from being broadcast twice; any other pause ends the dialog with the flags
        // gathered so far.
        if (!this.isFinishing()) {
            finishUp();
        }
    }

    @Override
    public void onUserLeaveHint() {
        // Leaving the activity, e.g. with the home key, ends the dialog the same way as a pause.
        if (!this.isFinishing()) {
            finishUp();
        }
    }

    private void showBHMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String title = ResourceHelper.getString(this, "blackhole_message_title");
        // Title on the first line and the SSID on the second.
        String sBlackHoleHeader = title + "\n" + mCurrentSSID.toString();

        TextView myView = new TextView(this);
        myView.setText(sBlackHoleHeader);
        myView.setTextSize(20);
        myView.setTypeface(null, Typeface.BOLD);
        myView.setPadding(10, 10, 5, 10);
        
        /* Adjust the image size of the dialog box title */
        Bitmap b = ((BitmapDrawable)getResources().getDrawable(
            ResourceHelper.getId(getApplicationContext(), "easywifi"))).getBitmap();
        final double DIALOG_IMAGE_REDUCTION_FACTOR = 0.80;
        // Shrinks the title icon to 80%, e.g. a 100x50 bitmap becomes 80x40.
        int height = (int)(DIALOG_IMAGE_REDUCTION_FACTOR * b.getHeight());
        int width = (int)(DIALOG_IMAGE_REDUCTION_FACTOR * b.getWidth());
        Drawable d = new BitmapDrawable(getResources(),
            Bitmap.createScaledBitmap(b, width, height, true));

        myView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        // Adds back the width the shrink removed, so the text keeps its place: 10 + (100 - 80) =
        // 30 px for the example above.
        myView.setCompoundDrawablePadding(10 + (b.getWidth() - width));
        builder.setCustomTitle(myView);
        builder.setCancelable(true);

        /* Define the layout with components */
        LayoutInflater inflater = this.getLayoutInflater();
        // The layout id is looked up with the HotspotService instance as context, while the view
        // ids below use the application context.
        int dialog = ResourceHelper.getId(HotspotService.getInstance(), "hotspot_black_hole_dialog");
        View dialogView = inflater.inflate(dialog, null);
        builder.setView(dialogView);

        int bhcbid = ResourceHelper.getId(getApplicationContext(),"hotspot_blackHoleCheckBox");
        Hotspot.hotspotLog(TAG, 
            Log.INFO, "hotspot_blackHoleCheckBox=" + bhcbid);
        final CheckBox userChoice = (CheckBox)dialogView.findViewById(bhcbid);
        
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        double scale = 1.0d;
        if (metrics != null) {
            scale = (double)metrics.density;
        }
        Hotspot.hotspotLog(TAG, 
            Log.INFO, "scale=" + scale);
        // Converts 17 dp to pixels with rounding, e.g. density 1.5 gives (int)(25.5 + 0.5) = 26
        // extra left pixels.
        userChoice.setPadding(userChoice.getPaddingLeft() + (int)(17 * scale + 0.5f), 
                userChoice.getPaddingTop(), userChoice.getPaddingRight(),
                userChoice.getPaddingBottom());
        mCheckBoxChecked = false;
        userChoice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on clicks, depending on whether it's now checked
                if ((mCheckBoxChecked = userChoice.isChecked()) == true) {
                    mResultFlags |= Blackhole.NOTIFICATION_RESULT_REMEMBER;
                } else {
                    // XOR removes the remember bit that the earlier checking click set.
                    mResultFlags ^= Blackhole.NOTIFICATION_RESULT_REMEMBER;
                }
                Hotspot.hotspotLog(TAG, 
                    String.format("User Tapped Remember Choice, Enabled = %b", mCheckBoxChecked));
            }
        });

        int blid = 
        ResourceHelper.getId(getApplicationContext(),"hotspot_buttonLater");
        Button laterOpt = (Button)dialogView.findViewById(blid);
        
        // Devices below API 11 get black button text explicitly.
        if (Build.VERSION.SDK_INT < 11) {
            laterOpt.setTextColor(Color.BLACK);
        }
        laterOpt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Hotspot.hotspotLog(
                    TAG, "User option in black hole dialog - Ignore");

                // OR keeps any remember bit, e.g. remember then later sends 1 | 2 = 3.
                mResultFlags |= Blackhole.NOTIFICATION_RESULT_IGNORE;

                if (!isFinishing()) {
                    finishUp();
                }
            }
        });

        int bfhid = 
        ResourceHelper.getId(getApplicationContext(),"hotspot_buttonForgetHotspot");
        Button forgetHotspot = (Button)dialogView.findViewById(bfhid);
        if (Build.VERSION.SDK_INT < 11) {
            forgetHotspot.setTextColor(Color.BLACK);
        }
        forgetHotspot.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Hotspot.hotspotLog(
                    TAG, "User option in black hole dialog - Forget Hotspot");

                // e.g. remember then forget sends 1 | 4 = 5.
                mResultFlags |= Blackhole.NOTIFICATION_RESULT_DISCONNECT;

                if (!isFinishing()) {
                    finishUp();
                }
            }
        });


        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;

                // Black Hole dialogue treats the back key like ignore
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Returning true consumes the back key; finishUp sends whatever flags are
                    // already set, adding none.
                    handled = true;
                    if (!isFinishing()) {
                        finishUp();
                    }
                }
                return handled;
            }
        });

        try {
            mAlert = builder.create();
            mAlert.setCanceledOnTouchOutside(false); /* Stop cancel on touch outside */
            Hotspot.hotspotLog(TAG, String.format("Displaying BHA dialog"));
            mAlert.show();
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, 
                "Exception displaying dialog: "+e.toString());
            if (!isFinishing()) {
                finishUp();
            }
        }
    }

    /**
     * Every path that closes the dialog goes through here. LocalBroadcastManager delivers only to
     * receivers registered with it in this process.
     */
    private void finishUp() {
        if (mAlert != null) {
            mAlert.dismiss(); /* Ensure the dialogue is dismissed */
        }
        Intent i = new Intent(Blackhole.NOTIFICATION_RESULT);
        i.setPackage(getPackageName());
        i.putExtra(Blackhole.NOTIFICATION_EXTRA, mResultFlags);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        finish(); /* One Shot - Finish Activity */
    }
    
    private void showNotification() {
        if (mCurrentSSID != null) {
            Intent i = 
                new Intent(Blackhole.SERVICE_BLACK_HOLE_NOTIFY_STATE);
            i.setPackage(getPackageName());
            i.putExtra("displayed", false);
            i.putExtra("ssid", mCurrentSSID.getString());
            startService(i);
        }
    }

    /**
     * NEW_TASK allows starting from a non-activity context; with CLEAR_TASK any existing task for
     * the activity is cleared first, and EXCLUDE_FROM_RECENTS keeps it out of the recents list.
     * onCreate builds the SSID from the hex string.
     */
    public static void showBlackholeDialog(Context context, String hexSsid) {
        Intent myIntent = new Intent(context, BlackholeActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | 
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        myIntent.putExtra("ssid", hexSsid);
        context.startActivity(myIntent); 
    }

    public static void clearBlackholeDialog() {
        // Acts only when a dialog instance was recorded and is not already finishing; the static
        // dialog is dismissed as well as the activity finished.
        if (thisActivity != null && !thisActivity.isFinishing()) {
            thisActivity.finish();
            if (mAlert != null) {
                mAlert.dismiss();
                Hotspot.hotspotLog(TAG, "clearBlackHoleDialog: dismissing alert ");
            }
        }
    }
    
}
