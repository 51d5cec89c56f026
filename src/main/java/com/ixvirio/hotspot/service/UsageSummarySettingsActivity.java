/*
 * Shows four checkboxes that pick how often a usage summary is produced (none, daily, weekly,
 * monthly) and makes them behave as one radio group. onCreate inflates the preference screen,
 * hooks each checkbox it finds to onPreferenceChange, and writes the current or default value of
 * every key back into the "usagesummarysettings" file. In that file monthly defaults to true and
 * the others to false. Each click goes through onPreferenceChange. It first forces the on-screen
 * boxes into a one-checked state via setPreferenceRadioButton. Then, for a check, it stores the
 * same one-of-four pattern and asks HotspotService to reinitialize the usage summary.
 */
package com.ixvirio.hotspot.service;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Window;

import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

public class UsageSummarySettingsActivity extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener {

    private static final String TAG = "UsageSummarySettingsActivity";

    /**
     * Set at the end of onCreate and used by onPreferenceChange to report which frequency the user
     * checked.
     */
    private AnalyticsReporter mAnalyticsReporter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Boolean displayLogo = ResourceHelper.getBoolean(this, "hotspot_display_app_logo_in_title_all_platforms");
        // The left-icon title feature is requested only on API levels below 11 and only when the
        // resource flag enables it; it must be requested before super.onCreate, because window
        // features cannot be added once the content view exists.
        if (displayLogo && Build.VERSION.SDK_INT < 11) {
            requestWindowFeature(Window.FEATURE_LEFT_ICON);
        }
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        int menu = ResourceHelper.getId(this, "usage_summary_menu");
        addPreferencesFromResource(menu);

        // Rewriting each key with its own stored value leaves existing choices untouched but fills
        // in defaults on first launch: with an empty file, none, daily and weekly are stored as
        // false and monthly as true, so monthly is the initial frequency.
        SharedPreferences prefs = getSharedPreferences("usagesummarysettings",
                MODE_PRIVATE);
        SharedPreferences.Editor spe = prefs.edit();

        // set up display based off of previous behavior, based on preference
        CheckBoxPreference cbpref;
        cbpref = (CheckBoxPreference) findPreference(
                "usage_summary_none");
        // A checkbox missing from the screen gets no listener, but its key is still written below.
        if (cbpref != null)
            cbpref
                    .setOnPreferenceChangeListener(this);
        spe.putBoolean("usage_summary_none",
                prefs.getBoolean("usage_summary_none", false));

        cbpref = (CheckBoxPreference) findPreference(
                "usage_summary_daily");
        if (cbpref != null)
            cbpref.setOnPreferenceChangeListener(this);
        spe.putBoolean("usage_summary_daily",
                prefs.getBoolean("usage_summary_daily", false));

        cbpref = (CheckBoxPreference) findPreference(
                "usage_summary_weekly");
        if (cbpref != null)
            cbpref.setOnPreferenceChangeListener(this);
        spe.putBoolean("usage_summary_weekly",
                prefs.getBoolean("usage_summary_weekly", false));

        cbpref = (CheckBoxPreference) findPreference(
                "usage_summary_monthly");
        if (cbpref != null)
            cbpref.setOnPreferenceChangeListener(this);
        spe.putBoolean(
                "usage_summary_monthly",
                prefs.getBoolean(
                        "usage_summary_monthly",
                        true));

        // One commit covers all four puts, so the file is updated in a single write.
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
     * Compares by identity against the four looked-up checkboxes, checks the one that matches and
     * clears the other three; a preference that matches none of them leaves all four as they were.
     * For example, clicking weekly sets weekly to checked and none, daily and monthly to
     * unchecked.
     */
    private void setPreferenceRadioButton(Preference preference) {
        CheckBoxPreference prefNone, prefDaily, prefWeekly, prefMonthly;

        prefNone = (CheckBoxPreference) findPreference("usage_summary_none");
        prefDaily = (CheckBoxPreference) findPreference("usage_summary_daily");
        prefWeekly = (CheckBoxPreference) findPreference("usage_summary_weekly");
        prefMonthly = (CheckBoxPreference) findPreference("usage_summary_monthly");

        if (preference == prefNone) {
            prefNone.setChecked(true);
            prefDaily.setChecked(false);
            prefWeekly.setChecked(false);
            prefMonthly.setChecked(false);
        }

        if (preference == prefDaily) {
            prefNone.setChecked(false);
            prefDaily.setChecked(true);
            prefWeekly.setChecked(false);
            prefMonthly.setChecked(false);
        }

        if (preference == prefWeekly) {
            prefNone.setChecked(false);
            prefDaily.setChecked(false);
            prefWeekly.setChecked(true);
            prefMonthly.setChecked(false);
        }

        if (preference == prefMonthly) {
            prefNone.setChecked(false);
            prefDaily.setChecked(false);
            prefWeekly.setChecked(false);
            prefMonthly.setChecked(true);
        }
    }

    /**
     * Returns true only when the clicked box is being checked, so the framework applies that
     * change; an uncheck returns false and is rejected. Because setPreferenceRadioButton runs
     * before that test, unchecking the selected box re-checks it, so the group never ends up with
     * nothing selected.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean result = false;
        SharedPreferences prefs = getSharedPreferences("usagesummarysettings",
                MODE_PRIVATE);
        SharedPreferences.Editor spe = prefs.edit();

        String key = preference.getKey();
        boolean bNewValue = ((Boolean) newValue).booleanValue();

        setPreferenceRadioButton(preference);

        // Each branch writes the full one-of-four pattern rather than just the clicked key, so the
        // stored file mirrors the radio group even if it held several true values before.
        if (bNewValue) {
            if (key.equals("usage_summary_none")) {
                mAnalyticsReporter.settingPressed(key, true);
                spe.putBoolean("usage_summary_none", true);
                spe.putBoolean("usage_summary_daily", false);
                spe.putBoolean("usage_summary_weekly", false);
                spe.putBoolean("usage_summary_monthly", false);
                spe.commit();
                Hotspot
                        .hotspotLog(
                                TAG,
                                "onPreferenceChange: Summary Notifications - None Selected");
            }
            else if (key.equals("usage_summary_daily")) {
                mAnalyticsReporter.settingPressed(key, true);
                spe.putBoolean("usage_summary_none", false);
                spe.putBoolean("usage_summary_daily", true);
                spe.putBoolean("usage_summary_weekly", false);
                spe.putBoolean("usage_summary_monthly", false);
                spe.commit();
                Hotspot
                        .hotspotLog(
                                TAG,
                                "onPreferenceChange: Summary Notifications - Daily Selected");
            }
            else if (key.equals("usage_summary_weekly")) {
                mAnalyticsReporter.settingPressed(key, true);
                spe.putBoolean("usage_summary_none", false);
                spe.putBoolean("usage_summary_daily", false);
                spe.putBoolean("usage_summary_weekly", true);
                spe.putBoolean("usage_summary_monthly", false);
                spe.commit();
                Hotspot
                        .hotspotLog(
                                TAG,
                                "onPreferenceChange: Summary Notifications - Weekly Selected");
            }
            else if (key.equals("usage_summary_monthly")) {
                mAnalyticsReporter.settingPressed(key, true);
                spe.putBoolean("usage_summary_none", false);
                spe.putBoolean("usage_summary_daily", false);
                spe.putBoolean("usage_summary_weekly", false);
                spe.putBoolean("usage_summary_monthly", true);
                spe.commit();
                Hotspot
                        .hotspotLog(
                                TAG,
                                "onPreferenceChange: Summary Notifications - Monthly Selected");
            }
            // Called after the commit for any newly checked box, including a key that matched no
            // branch above, so the service is reinitialized once per selection.
            HotspotService.getInstance().initUsageSummary();
            result = true;
        }

        return result;
    }
}
