/*
 * Wraps the app's user-facing settings: each setter reports the toggle to the analytics reporter,
 * then writes the value to the hotspot policy, the private "hotspotservice" shared preferences,
 * the radio control or the EasyWiFi manager, and the getters read the same stores back. Everything
 * reaches the running HotspotService through its static instance, so when no service exists most
 * calls end in a logged message and a false or placeholder result. Methods that need the EasyWiFi
 * manager first check the connection flag and, if it is unset, retry connectService before going
 * on. The show and about methods start activities, mostly by class names looked up as string
 * resources.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.ixvirio.hotspot.bha.BlackholeSettingsActivity;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

public class HotspotSettings {
    private static final String TAG = "HotspotSettings";
    
    /**
     * Built by connectService only when a service instance exists and null until then, which is
     * why isCvnEnabled and emptyPreferredList test it.
     */
    private EasyWiFiManager mEasyWiFi;
    private Context mContext;
    /**
     * Backed by the private "hotspotservice" preferences file, the same file
     * HotspotStatsUpdateTask uses for its accumulated time.
     */
    private final SharedPreferences mSP;
    /**
     * One editor shared by every write in this class; a put becomes persistent only when a later
     * commit on this editor runs.
     */
    private final SharedPreferences.Editor mSPE;
    /**
     * Raised and lowered only by the manager's callbacks, not by connectService returning, so it
     * can still be false right after a successful connect until serviceConnected fires.
     */
    private boolean mServiceConnected;
     
    
    /* GUI preference names */
    public final static String KEY_EASYWIFI_ENABLE = "wifi_hotspot_enable_easywifi";
    public final static String KEY_HOME_NETWORK = "home_network_wizard";
    public final static String KEY_REPORT_LOCATION_ENABLE = 
        "wifi_hotspot_report_locations";
    public final static String KEY_AUTO_CONNECT = "auto_connect";
    public final static String KEY_NOTIFICATIONS_ENABLED = "notifications_enabled";
    public final static String KEY_HND_ENABLED = "hnd_enabled";
    public final static String KEY_EVAL_LEARNING_MODE = "eval_learning_mode";
    public final static String KEY_IXVIRIO_TNCS = "terms_of_service";
    public final static String KEY_IXVIRIO_VERSION = "ixvirio_version";
    public final static String KEY_IXVIRIO_UUID = "ixvirio_uuid";
    public final static String KEY_RADIO_CONTROL = "radio_control";
    public final static String KEY_BLACKHOLE_AVOIDANCE = "blackhole_avoidance";
    public final static String KEY_BLACKHOLE_NOTIFICATION_ENABLED = "blackhole_notification_enabled";
    public final static String KEY_BLACKHOLE_CLEAR_SIGNIN = "blackhole_clear_signin";
    public final static String KEY_PERSONAL_ACCOUNTS = "wifi_hotspot_personal_accounts";
    public final static String KEY_HELP = "ixvirio_help";
    public final static String KEY_ABOUT = "ixvirio_about";
    public final static String KEY_HYSTERESIS = "hysteresis";
    public final static String DISABLED_BY_PEER = "disabled-by-peer";
    /**
     * Preference key for the space-separated timestamp list built by addAutoConnectShutdown.
     */
    public final static String AUTO_CONNECT_SHUTDOWNS = "auto_connect_shutdowns";
    public static final String KEY_VENUE_MESSAGE = "venue_message_pref"; 
    public static final String KEY_USAGE_SUMMARY = "usage_summary_pref"; 
    public final static String SETTINGS_BUNDLE = "settings-bundle";
    
    /**
     * Tries to connect at once; if no service is running the object is still usable and later
     * calls retry the connection.
     */
    public HotspotSettings(Context context) {
        mContext = context;
        mSP = mContext.getSharedPreferences("hotspotservice",
                Context.MODE_PRIVATE);
        mSPE = mSP.edit();
        connectService();
    }
    
    /**
     * Returns true as soon as a service instance exists and a new EasyWiFiManager has been built,
     * even before its connected callback runs; each call replaces any earlier manager. The
     * connected callback raises the flag and then calls settingsChanged.
     */
    private boolean connectService() {
        HotspotService service = HotspotService.getInstance();
        if (service != null) {
            mEasyWiFi = new EasyWiFiManager(service, new EasyWiFiManagerCallbacks() {
                    @Override
                    public void serviceConnected() {
                        mServiceConnected = true;
                        settingsChanged();
                    }
                    @Override
                    public void serviceDisconnected() {
                        mServiceConnected = false;
                    }
                });
            return true;
        }
        Hotspot.hotspotLog(TAG, "No service running in HotspotSettings.<init>");
        return false;
    }

    /** Get an instance of the analytics reporter via the service.  If anything goes wrong, 
     * return null.
     * 
     * @return the analytics reporter instance
     */
    private AnalyticsReporter getAnalyticsReporter()
    {
        try {
            // With no service getInstance() is null, the dereference throws, and the catch turns
            // that into a null result.
            return HotspotService.getInstance().getAnalyticsReporter();
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Unable to get analytics reporter instance");
        }
        
        return null;
    }
    
    /** Get an instance of the policy via the service.  If anything goes wrong, 
     * return null.
     * 
     * @return the policy instance
     */
    private HotspotPolicy getPolicy()
    {
        try {
            // Same failure path as getAnalyticsReporter: a missing service or policy lookup error
            // ends in null.
            return HotspotService.getInstance().getHotspotPolicy();
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Unable to get policy instance");
        }
        
        return null;
    }
    
    /**
     * Empty hook called from the manager's connected callback; a subclass can override it to
     * refresh once the service link is up.
     */
    public void settingsChanged() 
    {
    }
    
    /**
     * Turns off six settings through their own setters, so each change is also reported to
     * analytics; auto-connect is left as it is. Nothing changes when no service can be reached.
     */
    public void disableAllSettings() {
        if (!mServiceConnected) {
            if (!connectService()) {
                Hotspot.hotspotLog(TAG, "No service available in HotspotSettings.disableAllSettings()");
                return;
            }
        }
        
        Hotspot.hotspotLog(TAG, "disabled all settings");
        setCvnEnabled(false);
        setLocationReportingEnabled(false);
        setNotificationsEnabled(false);
        setHndEnabled(false);
        setRadioControlEnabled(false);
        setEvalLearningModeEnabled(false);
        // Location reporting was already committed as false by setLocationReportingEnabled above;
        // this put only stages the same value on the shared editor.
        mSPE.putBoolean("report-locations", false);
    }
    
    public boolean serviceConnected() {
        return mServiceConnected;
    }
    
    /**
     * Order is analytics, then the policy flag "cvn-disabled" stored as the inverse of enabled,
     * then the manager change, which also receives whether signup has completed; disabling further
     * empties the preferred list. Any exception, including a null reporter or policy, is logged
     * and yields false, otherwise the manager's result is returned.
     */
    public boolean setCvnEnabled(boolean enabled) {
        if (!mServiceConnected) {
            if (!connectService()) {
                Hotspot.hotspotLog(TAG, "No service available in HotspotSettings.setCvnEnabled()");
                return false;
            }
        }
        
        try {
            getAnalyticsReporter().settingPressed(KEY_EASYWIFI_ENABLE, enabled); 
            Hotspot.hotspotLog(TAG, "cvn enabled :" + enabled);
            //Write the value into policy
            getPolicy().setValueBoolean("cvn-disabled", enabled ? false : true);
            
            boolean retval = mEasyWiFi.setEasyWiFiNetworkEnabled(enabled, isSignupComplete());

            if (enabled) {
                Hotspot.hotspotLog(TAG, "enabling the cvn");
            }
            else {
                Hotspot.hotspotLog(TAG, "disabling the cvn");
                mEasyWiFi.emptyPreferredList(-1, true);
            }
            
            return retval;
        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in setCvnEnabled(): " + e.toString());
        }
        
        return false;
    }
    
    /**
     * Reads the manager's own state rather than the policy flag setCvnEnabled writes; false when
     * no manager was ever built.
     */
    public boolean isCvnEnabled() {
        return mEasyWiFi != null ? mEasyWiFi.getEasyWiFiNetworkEnabled() : false;
    }
    
    public void emptyPreferredList() {
        if (mEasyWiFi != null) {
            mEasyWiFi.emptyPreferredList(-1, true);
        }
        else {
            Hotspot.hotspotLog(TAG, "No service available in emptyPreferredList()");
        }
    }
    
    /**
     * Passes straight to HysteresisHelper with the context; needs no service.
     */
    public void setHysteresisType(boolean enable) {
        HysteresisHelper.overrideHysteresis(mContext, enable);
    }
    
    public boolean isAutoConnectEnabled() {
        // Any failure, including no service instance, falls through to the log line and false.
        try {
            return HotspotService.getInstance().autoConnectEnabled();
        }
        catch (Exception e) {
        }
        
        Hotspot.hotspotLog(TAG, "No service available in isAutoConnectEnabled()");
        return false;
    }
    
    public void setAutoConnectEnabled(boolean enabled) {
        // Analytics is reported even if the service call below then fails.
        AnalyticsReporter ar = getAnalyticsReporter();
        if (ar != null) {
            ar.settingPressed(KEY_AUTO_CONNECT, enabled);
        }
        
        try {
            HotspotService.getInstance().setAutoConnectEnabled(enabled);
        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in setAutoConnectEnabled(): " + e.toString());
        }
    }
    
    /**
     * Kept only in the local preferences, not the policy, and committed at once.
     */
    public void setLocationReportingEnabled(boolean enabled) {
        AnalyticsReporter ar = getAnalyticsReporter();
        if (ar != null) {
            ar.settingPressed(KEY_REPORT_LOCATION_ENABLE, enabled);
        }
        
        if (mSPE != null) {
            mSPE.putBoolean("report-locations", enabled);
            mSPE.commit();
        }
        else {
            Hotspot.hotspotLog(TAG, "mSPE NULL in setLocationReportingEnabled()");
        }
    }

    public boolean isLocationReportingEnabled() {
        try {
            // An absent key reads as true, so location reporting counts as on until it is first
            // set.
            return mSP.getBoolean("report-locations", true);
        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in isLocationReportingEnabled: " + e.toString());
        }
        
        return false;
    }
    
    /**
     * Prepends the current millisecond time, newest first and space-separated: at time 2500 a
     * stored "1000" becomes "2500 1000", and an absent key becomes just "2500". The string grows
     * by one entry on each call.
     */
    public void addAutoConnectShutdown() {
        try {
            String alreadyThere = mSP.getString(AUTO_CONNECT_SHUTDOWNS, null);

            if (alreadyThere != null) {
                mSPE.putString(AUTO_CONNECT_SHUTDOWNS, System.currentTimeMillis() + 
                        " " + alreadyThere);
            }
            else {
                mSPE.putString(AUTO_CONNECT_SHUTDOWNS, System.currentTimeMillis() + "");
            }
            
            mSPE.commit();
        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in addAutoConnectShutdown(): " + e.toString());
        }
    }
    
    /**
     * Reads the local "signup-complete" flag, false if absent or unreadable; setCvnEnabled passes
     * it to the manager.
     */
    private boolean isSignupComplete() {
        try {
           return mSP.getBoolean("signup-complete", false);
        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in isSignupComplete(): " + e.toString());
        }
        
        return false;
    }
    
    /**
     * The activity class name comes from a string resource and is resolved in the service's
     * package; a null name skips the launch, and any exception, such as no service, is only
     * logged.
     */
    public void showHelpActivity() {
        try {
            String classStr = ResourceHelper.getString(mContext, "help_activity_class");
            if (classStr != null) {
                Intent myIntent = new Intent();
                myIntent.setClassName(HotspotService.getInstance().getPackageName(), classStr);
                mContext.startActivity(myIntent);
            }
        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in showHelpActivity(): " + e.toString());
        }
    }
    
    /**
     * Same launch pattern as showHelpActivity, with the personal accounts class name.
     */
    public void showPersonalAccounts() {
        try {
            String classStr = ResourceHelper.getString(mContext, 
                    "personal_accounts_activity_class");
            if (classStr != null) {
                Intent i = new Intent();
                i.setClassName(HotspotService.getInstance().getPackageName(), classStr);
                mContext.startActivity(i);
            }
        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in showPersonalAccounts(): " + e.toString());
        }
    }
    
    /**
     * Uses the android.text ClipboardManager setText call; any failure, including no manager, is
     * only logged and no toast appears.
     */
    public void copyUuidToClipboard() {
        try {
            ClipboardManager cm = (ClipboardManager)mContext.getSystemService(
                Context.CLIPBOARD_SERVICE);
            cm.setText(mEasyWiFi.uuid());
            Toast.makeText(mContext, ResourceHelper.getString(mContext, 
                    "uuid_copied_to_clipboard"), Toast.LENGTH_SHORT).show();
        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in copyUuidToClipboard(): " + e.toString());
        }
    }
    
   
    /**
     * Policy-backed; an unreadable policy reads as false.
     */
    public boolean isNotificationsEnabled() {
        try {
            return getPolicy().getValueBoolean("notifications-enabled");
        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in isNotificationsEnabled(): " + e.toString());
        }
        
        return false;
    }
    
    /**
     * Stores the flag in the policy, then shows or hides the service notification through the
     * manager to match it.
     */
    public void setNotificationsEnabled(boolean enabled) {
        AnalyticsReporter ar = getAnalyticsReporter();
        
        if (ar != null) {
            ar.settingPressed(KEY_NOTIFICATIONS_ENABLED, enabled);
        }
        
        try {
            getPolicy().setValueBoolean("notifications-enabled", enabled);
            if (!enabled) {
                mEasyWiFi.hideServiceNotification();
            }
            else {
                mEasyWiFi.showServiceNotification();
            }
        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in setNotificationsEnabled(): " + e.toString());
        }
    }
    
    public void setHndEnabled(boolean enabled) {
        AnalyticsReporter ar = getAnalyticsReporter();
        
        if (ar != null) {
            ar.settingPressed(KEY_HND_ENABLED, enabled);
        }
        
        try {
            // The hnd setting lives in the policy under "net-detect-enabled", the key isHndEnabled
            // reads back.
            getPolicy().setValueBoolean("net-detect-enabled", enabled);
        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in setHndEnabled(): " + e.toString());
        }
    }
    
    public void setEvalLearningModeEnabled(boolean enabled) {
        AnalyticsReporter ar = getAnalyticsReporter();
        
        if (ar != null) {
            ar.settingPressed(KEY_EVAL_LEARNING_MODE, enabled);
        }
        
        try {
            getPolicy().setValueBoolean("eval-learning-mode", enabled);
        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in setEvalLearningModeEnabled(): " + e.toString());
        }
    }
    
    public boolean isHndEnabled() {
        try {
            // Same "net-detect-enabled" policy key that setHndEnabled writes; false when the
            // policy is unavailable.
            return getPolicy().getValueBoolean("net-detect-enabled");
        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in isHndEnabled(): " + e.toString());
        }
        
        return false;
    }
    
    public boolean isEvalLearningModeEnabled() {
        
        try {
            return getPolicy().getValueBoolean("eval-learning-mode");
        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in isEvalLearningModeEnabled(): " + e.toString());
        }
        
        return false;
    }
    
    /**
     * Unlike the help launch, this resolves the class in the context's own package and has no
     * exception handling.
     */
    public void showHomeNetworkActivity() {
        String classStr = ResourceHelper.getString(mContext, "home_network_activity_class");
        if (classStr != null) {
            Intent myIntent = new Intent();
            myIntent.setClassName(mContext.getPackageName(), classStr);
            mContext.startActivity(myIntent);
        }
    }
    
    public void showEulaActivity() {
        String classStr = ResourceHelper.getString(mContext, "global_eula_class");
        if (classStr != null) {
            Intent myIntent = new Intent();
            myIntent.setClassName(mContext.getPackageName(), classStr);
            mContext.startActivity(myIntent);
        }
    }
    
    /**
     * Starts the intro sequence activity carrying boolean extra "fromAbout" set to true.
     */
    public void about() {
        Intent myIntent = new Intent();
        String className = ResourceHelper.getString(mContext, "intro_sequence_activity_class");
        
        myIntent.putExtra("fromAbout", true);
        myIntent.setClassName(mContext.getPackageName(), className);
        mContext.startActivity(myIntent);
    }
    
    /**
     * Radio control state, read from the service's radio control.
     *
     */
    public boolean isRadioControlEnabled(){
      try{
           // Any failure along the chain, including no service, reads as radio control off.
           return HotspotService.getInstance().getHotspotRadioControl().isRadioControlOn();
      } catch (Exception e) {
           Hotspot.hotspotLog(TAG, "Exception in isRadioControlEnabled(): " + e.toString());
      }
      return false;
    }
    
    /**
     * Reports analytics, then switches the service's radio control through turnRadioControl.
     */
    public void setRadioControlEnabled(boolean enabled) {
        AnalyticsReporter ar = getAnalyticsReporter();
        
        if (ar != null) {
            ar.settingPressed(KEY_RADIO_CONTROL, enabled);
        }
        
        try {
            HotspotService.getInstance().getHotspotRadioControl().turnRadioControl(enabled);
        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in setRadioControlEnabled(): " + e.toString());
        }
    }

    /**
     * These three launches name their activity classes directly instead of through resources.
     */
    public void showVenueMessagePrefActivity() {
        Intent launchPreferencesIntent = new Intent().setClass(mContext,
                VenueMessageSettingsActivity.class);
        mContext.startActivity(launchPreferencesIntent);
    }
    
    public void showUsageSummaryPrefActivity() {
        Intent launchPreferencesIntent = new Intent().setClass(mContext,
                UsageSummarySettingsActivity.class);
        mContext.startActivity(launchPreferencesIntent);
    }
    
    public void showBhaActivity() {
        Intent launchPreferencesIntent = new Intent().setClass(mContext,
              BlackholeSettingsActivity.class);
        mContext.startActivity(launchPreferencesIntent);
    }
    
    /**
     * Returns the manager's uuid, or "<uuid unavailable>" when no service can be reached. The
     * passive suffix is used only when the uuid is empty: with "passive" true (defaulting to the
     * "passive_mode_default" resource), an empty uuid yields the "status_unavailable" string plus
     * " passive".
     */
    public String getUuidPrefString() {
        String retval = "";
        String passive = "";
        
        if (!mServiceConnected) {
            if (!connectService()) {
                retval = "<uuid unavailable>";
                return retval;
            }
        }

        retval = mEasyWiFi.uuid();
        
        Boolean passiveMode = ResourceHelper.getBoolean(mContext, "passive_mode_default");
        boolean mPassive = mSP.getBoolean("passive", passiveMode);
        if (mPassive) {
            passive = " passive";
        }
        
        if (retval.length() == 0) {
            retval = ResourceHelper.getString(mContext, "status_unavailable") + passive;
        }

        return retval;
    }
    
    /**
     * Returns "<unavailable>" when no service can be reached, otherwise the manager's version
     * string.
     */
    public String getVersion() {
        if (!mServiceConnected) {
            if (!connectService()) {
                return "<unavailable>";
            }
        }
        
        return mEasyWiFi.version();
    }
    
    /**
     * Asks the manager to log in, provided a service can be reached.
     */
    public void forceLogin() {
        if (!mServiceConnected) {
            if (!connectService()) {
                Hotspot.hotspotLog(TAG, "No service connection available in forceLogin()");
                return;
            }
        }
        mEasyWiFi.login();
    }
    
    /**
     * Whether the policy lets the user change the given key; false when the policy cannot be read.
     */
    public boolean isUserSettable(String key) {
        try {
            return getPolicy().isUserSettable(key);
        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in isUserSettable(): " + e.toString());
        }
        
        return false;
    }
    
    
    /**
     * Logs the current value of each setting getter, after making sure a service connection
     * exists.
     */
    public void print() {
        if (!mServiceConnected) {
            if (!connectService()) {
                Hotspot.hotspotLog(TAG, "No service in print()");
                return;
            }
        }
        
        Hotspot.hotspotLog(TAG, "isCvnEnabled: " + isCvnEnabled());
        Hotspot.hotspotLog(TAG, "isAutoConnectEnabled: " + isAutoConnectEnabled());
        Hotspot.hotspotLog(TAG, "isLocationReportingEnabled: " + isLocationReportingEnabled());
        Hotspot.hotspotLog(TAG, "isNotificationsEnabled: " + isNotificationsEnabled());
        Hotspot.hotspotLog(TAG, "isHndEnabled: " + isHndEnabled());
        Hotspot.hotspotLog(TAG, "isEvalLearningModeEnabled: " + isEvalLearningModeEnabled());
        Hotspot.hotspotLog(TAG, "isRadioControlEnabled: " + isRadioControlEnabled());
    }
}
