/*
 * Settings screen for venue post-login messages, with an on/off checkbox and a notification sound
 * picker. Both values are stored in VenueMessage.SETTINGS_BUNDLE, where
 * VenueMessage.featureEnabled and showNotificationIcon read them. onCreate inflates the screen and
 * removes settings the hotspot policy does not let the user change. It then attaches listeners and
 * writes current-or-default values. onPreferenceChange stores each change and, for the on/off
 * switch, hides the post-login notification or replays the last one right away.
 */
package com.ixvirio.hotspot.service;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.RingtonePreference;
import android.view.Window;

import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

public class VenueMessageSettingsActivity extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener {

    private static final String TAG = "VenueMessageSettingsActivity";

    private AnalyticsReporter mAnalyticsReporter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Boolean displayLogo = ResourceHelper.getBoolean(this, "hotspot_display_app_logo_in_title_all_platforms");
        if (displayLogo && Build.VERSION.SDK_INT < 11) {
            requestWindowFeature(Window.FEATURE_LEFT_ICON);
        }
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        int menu = ResourceHelper.getId(this, "venue_message_menu");
        addPreferencesFromResource(menu);

        // Runs before the lookups below, so a removed preference is found as null and gets no
        // listener, while its stored value is still written.
        adjustLayout();

        SharedPreferences prefs = 
            getSharedPreferences(VenueMessage.SETTINGS_BUNDLE, MODE_PRIVATE);
        SharedPreferences.Editor spe = prefs.edit();

        CheckBoxPreference cbpref;
        cbpref = (CheckBoxPreference) findPreference(VenueMessage.KEY_VENUE_MESSAGE_ENABLED);
        if (cbpref != null)
            cbpref.setOnPreferenceChangeListener(this);
        spe.putBoolean(VenueMessage.KEY_VENUE_MESSAGE_ENABLED,
            // default
            prefs.getBoolean(VenueMessage.KEY_VENUE_MESSAGE_ENABLED, 
                true));
        spe.commit();

        RingtonePreference lstpref;
        lstpref = (RingtonePreference) findPreference(VenueMessage.KEY_VENUE_MESSAGE_SOUND);
        if (lstpref != null)
            lstpref.setOnPreferenceChangeListener(this);
        // A stored sound is kept if present; otherwise the system notification sound URI becomes
        // the default.
        spe.putString(VenueMessage.KEY_VENUE_MESSAGE_SOUND, 
            prefs.getString(VenueMessage.KEY_VENUE_MESSAGE_SOUND,
                prefs.getString(VenueMessage.KEY_VENUE_MESSAGE_SOUND,
                                "content://settings/system/notification_sound")));
        spe.commit();

        mAnalyticsReporter = new AnalyticsReporter(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void showSetting(String name, boolean isVis) {
        Preference pref = findPreference(name);
    }

    /**
     * Each setting stays on screen only if the policy marks its key as user settable. The enabled
     * checkbox follows "venue-feature-enabled" and the sound picker follows "venue-message-quiet",
     * the same keys VenueMessage checks before using these values.
     */
    private void adjustLayout() {
        HotspotPolicy p = HotspotService.getInstance().getHotspotPolicy();
        boolean enableSettingVisible = p.isUserSettable("venue-feature-enabled");
        boolean soundSettingVisible = p.isUserSettable("venue-message-quiet");

        if (!enableSettingVisible) {
            Preference pref = findPreference(VenueMessage.KEY_VENUE_MESSAGE_ENABLED);
            getPreferenceScreen().removePreference(pref);
        }

        if (!soundSettingVisible) {
            Preference pref = findPreference(VenueMessage.KEY_VENUE_MESSAGE_SOUND);
            getPreferenceScreen().removePreference(pref);
        }
    }

    /**
     * Always returns true, so the framework keeps the new value as well as the copy written here.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        SharedPreferences prefs = 
            getSharedPreferences(VenueMessage.SETTINGS_BUNDLE, MODE_PRIVATE);
        SharedPreferences.Editor spe = prefs.edit();

        String key = preference.getKey();

        Hotspot.hotspotLog(TAG, "onPreferenceChange: "+key+",value="+newValue.toString());

        if (key.equals(VenueMessage.KEY_VENUE_MESSAGE_ENABLED)) {
            boolean bNewValue = ((Boolean)newValue).booleanValue();
            mAnalyticsReporter.settingPressed(key, bNewValue);
            spe.putBoolean(VenueMessage.KEY_VENUE_MESSAGE_ENABLED, bNewValue);
            spe.commit();

            // Turning messages off hides the post-login notification at once. Turning them on
            // redisplays the last post-login info only when the stored SSID and BSSID, saved when
            // that message was shown, both equal the current network's.
            if (!bNewValue) {
                VenueMessage.hideNotificationIcon();
            } else {
                if (VenueMessage.lastSsidMatchesCurrent() && 
                    VenueMessage.lastBssidMatchesCurrent()) {
                    VenueMessage.replayLastPostLoginInfo();
                }
            }
        } else if (key.equals(VenueMessage.KEY_VENUE_MESSAGE_SOUND)) {
            // The ringtone picker's value is stored in string form, which VenueMessage later uses
            // as the notification sound URI.
            String uri = newValue.toString();
            spe.putString(VenueMessage.KEY_VENUE_MESSAGE_SOUND, uri);
            spe.commit();
        }
        return true;
    }
}
