/*
 * Shows the blackhole settings screen from the "blackhole_menu" preference resource and links two
 * entries to the running hotspot service. onCreate loads the preferences and removes those the
 * HotspotSettingsVisibility hides. It then runs refreshSettings, which runs again on every resume,
 * to set the checkbox from the service policy and register this activity as click listener. A
 * click either toggles the "blackhole-avoidance" policy value and makes Blackhole re-read it, or
 * opens a confirmation dialog whose OK button clears sign-in entries and closes the activity. A
 * derived class that sets mSettingsVisibility before this onCreate runs keeps its own rules.
 */
package com.ixvirio.hotspot.bha;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Window;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.HotspotPolicy;
import com.ixvirio.hotspot.service.HotspotService;
import com.ixvirio.hotspot.service.HotspotSettingsVisibility;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * A Preference activity that displays blackhole detection settings.
 */
public class BlackholeSettingsActivity extends PreferenceActivity 
implements Preference.OnPreferenceClickListener {

    private static final String TAG = "BlackholeSettingsActivity";
    
    /**
     * Bundle associated with blackhole settings
     */
    public static final String SETTINGS_BUNDLE = "blackhole_settings";
    

    /**
     * Every layout and refresh method reads this, so it must be set before adjustLayout runs.
     */
    protected HotspotSettingsVisibility mSettingsVisibility; //!< Indicates whether settings should be visible
    
    
    /**
     * Called when the activity is first created.
     * 
     * @returns Nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	
    	// The left-icon feature is requested only below API level 11, and requestWindowFeature has
    	// to precede super.onCreate, which sets up the window content.
    	Boolean displayLogo =  
    			ResourceHelper.getBoolean(this, "hotspot_display_app_logo_in_title_all_platforms");
    	
    	if(displayLogo) {
    		if (Build.VERSION.SDK_INT < 11)
    			requestWindowFeature(Window.FEATURE_LEFT_ICON);		
    	}
        super.onCreate(savedInstanceState);

        
        // The preference XML is looked up by resource name through ResourceHelper rather than a
        // generated constant.
        addPreferencesFromResource(ResourceHelper.getId(getApplicationContext(), "blackhole_menu"));

        //Build settings visibility if not supplied by derived class
        if (mSettingsVisibility == null) {
            setSettingsVisibility(new HotspotSettingsVisibility());
        }
        // Runs before refreshSettings; the refresh methods return early for the same hidden keys,
        // so a removed preference is never looked up again.
        adjustLayout();
       
        refreshSettings();
    }    

    public void setSettingsVisibility(HotspotSettingsVisibility settingsVisibility) {
        mSettingsVisibility = settingsVisibility;
    }


    /**
     * Removes unwanted user interface elements based on global settings flags
     */
    private void adjustLayout() {
    	
        if (!mSettingsVisibility.get("blackhole_notification_enabled")) {
            Preference p = findPreference("blackhole_notification_enabled");
            getPreferenceScreen().removePreference(p);
        }
        if (!mSettingsVisibility.get("blackhole_clear_signin")) {
            Preference p = findPreference("blackhole_clear_signin");
            getPreferenceScreen().removePreference(p);
        }    
    }

    /**
     * Refreshes all settings
     */
    private void refreshSettings() {
        refreshBlackholeNotificationEnabled();
        refreshBlackholeClearSignin();
    }

    /**
     * Called when the activity resumes.
     * 
     * @returns Nothing.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Refreshing on resume picks up policy changes made while the screen was in the
        // background.
        refreshSettings();
    }


    /**
     * Called when the activity pauses.
     * 
     * @returns Nothing.
     */
    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Called when one of the (summary) choices of the user is clicked.
     * @param preference Contains the preference choice that was clicked.
     * @returns Nothing.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();

        SharedPreferences sharedPreferences = getSharedPreferences(SETTINGS_BUNDLE, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        HotspotPolicy p = null;
        
        // Without a running service p stays null and a checkbox click changes nothing.
        if (HotspotService.getInstance() != null)
            p = HotspotService.getInstance().getHotspotPolicy();
        else
            Hotspot.hotspotLog(TAG, "Warning:  hotspot service not running");

        if (key.equals("blackhole_notification_enabled")) {
            if (p != null) {
                boolean val = p.getValueBoolean("blackhole-avoidance");
                CheckBoxPreference cbPref = (CheckBoxPreference)preference;
                // Example: with avoidance currently true, the box is unchecked, the policy is set
                // to false, and Blackhole re-reads the policy.
                cbPref.setChecked(!val);
                p.setValueBoolean("blackhole-avoidance", !val);
                Blackhole.getInstance().updatePolicy();
            }
        } else if (key.equals("blackhole_clear_signin")) {
            showClearSigninEntriesConfirmDialog();
        }

        // Returning true marks the click as handled.
        return (true);
    }

    /**
     * Refresh the Blackhole advance settings
     * 
     * @returns Nothing.
     */
    private void refreshBlackholeNotificationEnabled() {
        if (!mSettingsVisibility.get("blackhole_notification_enabled")) {
            return;
        }

        if (HotspotService.getInstance() != null) {
            HotspotPolicy p = HotspotService.getInstance().getHotspotPolicy();
           // The listener is attached only when the service exists and the policy lets the user
           // set the key; otherwise clicks on the checkbox never reach onPreferenceClick.
           if (p.isUserSettable("blackhole-avoidance")) {
                CheckBoxPreference p2 = (CheckBoxPreference) findPreference("blackhole_notification_enabled");
                p2.setOnPreferenceClickListener(this);
                p2.setChecked(p.getValueBoolean("blackhole-avoidance"));
            }
        }
    }


    /**
     * Registers the click listener for clearing blackhole sign-in entries
     * 
     * @returns Nothing.
     */
    private void refreshBlackholeClearSignin() {
    	if (!mSettingsVisibility.get("blackhole_clear_signin")) {
            return;
        }
	Preference p = findPreference("blackhole_clear_signin");
	// Registering the listener is all this refresh does; the clearing itself happens in the
	// confirmation dialog.
	p.setOnPreferenceClickListener(this);
    }


    private void showClearSigninEntriesConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = ResourceHelper.getString(getApplicationContext(), "blackhole_clear_signin_title");
        builder.setTitle(title);
        title = ResourceHelper.getString(getApplicationContext(), "blackhole_clear_signin_confirmation");
        builder.setTitle(title);
	String okButton = ResourceHelper.getString(getBaseContext(), "ok");
	String cancelButton = ResourceHelper.getString(getBaseContext(), "cancel");
        // OK clears the stored sign-in entries through Blackhole and then closes this activity;
        // Cancel only dismisses the dialog.
        builder.setPositiveButton(okButton,
				  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int id) {
					  Hotspot.hotspotLog(TAG, "Clearing the sign-in options for blackholes...");
					  Blackhole.getInstance().clearSigninEntries();
					  finish();
                                      }
                                  });

        builder.setNegativeButton(cancelButton,
				  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int id) {
					  dialog.cancel();
                                      }
                                  });
	
        AlertDialog alert = builder.create();
        alert.show();
    }
}
