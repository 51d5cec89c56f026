package com.ixvirio.hotspot.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

public class VenueMessage {

    private static final String TAG = "VenueMessage";

    public static final String SETTINGS_BUNDLE = "venuemessagesettings";

    public static final String KEY_VENUE_FEATURE_ENABLED = "venue_feature_enabled";
    public static final String KEY_VENUE_MESSAGE_ENABLED = "venue_message_enabled";
    public static final String KEY_VENUE_MESSAGE_SOUND = "venue_message_sound";

    private static final String KEY_VENUE_LAST_SSID = "venue_last_ssid";
    private static final String KEY_VENUE_LAST_BSSID = "venue_last_bssid";

    private static final Context appCtx = HotspotService.getInstance().getContext();

    private static String getLastSsid() {
        SharedPreferences prefs = 
            appCtx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        return prefs.getString(KEY_VENUE_LAST_SSID, "");
    }

    private static String getLastBssid() {
        SharedPreferences prefs =
            appCtx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        return prefs.getString(KEY_VENUE_LAST_BSSID, "");
    }

    public static boolean lastSsidMatchesCurrent() {
        return getLastSsid().equals(
            HotspotService.getInstance().getCurrentSsid());
    }

    public static boolean lastBssidMatchesCurrent() {
        return getLastBssid().equals(
            HotspotService.getInstance().getCurrentBssid());
    }

    private static void setLastSsid(String ssid) {
        SharedPreferences prefs = 
            appCtx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(KEY_VENUE_LAST_SSID, ssid);
        ed.commit();
    }

    private static void setLastBssid(String bssid) {
        SharedPreferences prefs = 
            appCtx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(KEY_VENUE_LAST_BSSID, bssid);
        ed.commit();
    }

    private static void setLastSsid() {
        setLastSsid(HotspotService.getInstance().getCurrentSsid());
    }

    private static void setLastBssid() {
        setLastBssid(HotspotService.getInstance().getCurrentBssid());
    }

    public static boolean featureEnabled(Context appCtx) {
        // check policy enforcement
        boolean enabled = true;
        HotspotPolicy p = HotspotService.getInstance().getHotspotPolicy();
        if (p.isUserSettable("venue-feature-enabled")) {
            SharedPreferences prefs = 
                appCtx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
            enabled = prefs.getBoolean(KEY_VENUE_MESSAGE_ENABLED, 
                true);
        } else {
            enabled = p.getValueBoolean("venue-feature-enabled");
        }
        return enabled;
    }

    public static void playNotification(Context appCtx) {
        try {
            boolean enabled = VenueMessage.featureEnabled(appCtx);
            if (enabled) {
                SharedPreferences prefs =
                    appCtx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
                String name = prefs.getString(KEY_VENUE_MESSAGE_SOUND, "");
                Hotspot.hotspotLog(TAG, "playing: "+name);
                if (name.length() > 0) {
                    Uri notification = Uri.parse(name);
                    Ringtone r = RingtoneManager.getRingtone(appCtx,
                        notification);
                    r.play();
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, e.toString());
        }
    }

    public static void refreshPostLoginMessage(boolean assertDifferent) {
        String ssid = HotspotService.getInstance().getCurrentSsid();
        String bssid = HotspotService.getInstance().getCurrentBssid();
        if (ssid != null && bssid != null && 
            !ssid.equals("") && !bssid.equals("")) {
            refreshPostLoginMessage(new SSID(ssid), bssid, assertDifferent);
        }
    }

    public static void replayLastPostLoginInfo() {
        HotspotPostLoginInfo lastPostLoginInfo = 
            HotspotService.getInstance().mPostLoginInfo;
        HotspotNotificationManager.getInstance().displayPostLoginNotification(
            lastPostLoginInfo.getMessage(), lastPostLoginInfo.getTitle(),
            lastPostLoginInfo.getURL(), ResourceHelper.getId(appCtx, "post_login_icon"));
    }

    public static void refreshPostLoginMessage(SSID ssidObj, String bssid, boolean assertDifferent) {
        String rawmsg = HotspotService.getInstance().getHotspot().hotspotGetPostLoginMessage(
                ssidObj.getBytes(), bssid);
        HotspotPostLoginInfo lastPostLoginInfo = 
            HotspotService.getInstance().mPostLoginInfo;
        if (rawmsg != null && rawmsg.length() > 0) {

            String msg = null;
            String title = null;
            String url = null;

            try {
                // message and URL are separated by a \u0001 character
                String[] elements = rawmsg
                        .split("\u0001");

                if (elements != null) {
                    if (elements.length > 0)
                        msg = elements[0];
                    if (elements.length > 1)
                        url = elements[1];
                }

                if (msg != null) {
                    int idx = msg.indexOf(": ");

                    if (idx >= 0) {
                        title = msg.substring(0, idx);
                        msg = msg.substring(idx + 2);
                    } else {
                        title = ssidObj.toString();
                    }

                    HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();
                    if ((lastPostLoginInfo.getMessage() == null &&
                         lastPostLoginInfo.getTitle() == null &&
                         lastPostLoginInfo.getURL() == null)) {
                        hnm.displayPostLoginNotification(msg, title,
                            url, ResourceHelper.getId(appCtx, "post_login_icon"));
                    } else if (assertDifferent) {
                        if ((lastPostLoginInfo.getMessage() != null &&
                             !lastPostLoginInfo.getMessage().equals(msg)) ||
                            (lastPostLoginInfo.getTitle() != null &&
                             !lastPostLoginInfo.getTitle().equals(title)) ||
                            (lastPostLoginInfo.getURL() != null && 
                             !lastPostLoginInfo.getURL().equals(url))) {

                            hnm.displayPostLoginNotification(msg, title, url , 
                                ResourceHelper.getId(appCtx, "post_login_icon"));
                        }
                    } else {
                        hnm.displayPostLoginNotification(msg, title, url, 
                            ResourceHelper.getId(appCtx, "post_login_icon"));
                    }
                    setLastSsid();
                    setLastBssid();
                }
            } catch (Exception e) {
                Hotspot.hotspotLog(TAG, "Exception processing DNS message: "+
                    rawmsg+" => "+e.toString());
            }
        } else {
            Hotspot.hotspotLog(TAG, "Null/zero length venue message from server");
        }
    }

    public void showNotificationIcon(Context appCtx, String msg, String title, String url, int icon) {
        Hotspot.hotspotLog(TAG, "feature enabled: "+VenueMessage.featureEnabled(appCtx));
        String soundUri = null;

        boolean enabled = VenueMessage.featureEnabled(appCtx);
        if (enabled) {
            SharedPreferences prefs =
                appCtx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
            try {
                HotspotPolicy policy = HotspotService.getInstance().getHotspotPolicy();
                boolean playSound = false;
                if (policy.isUserSettable("venue-message-quiet")) {
                    playSound = true;
                } else {
                    if (policy.getValueBoolean("venue-message-quiet") == false) {
                        playSound = true;
                    } else {
                        playSound = false;
                    }
                }

                if (playSound) {
                    soundUri = prefs.getString(KEY_VENUE_MESSAGE_SOUND, null);
                }
            } catch (Exception e) {
                Hotspot.hotspotLog(TAG, "Exception checking sound for venue message: "+e.toString());
            }
        }

        PendingIntent pi;
        if (url != null) {
            Intent ni = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            ni.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pi = PendingIntent.getActivity(appCtx, 0, ni, 0);
        } else {
            Intent ni = new Intent("com.ixvirio.hotspot.DO_NOTHING");
            ni.setPackage(appCtx.getPackageName());
            pi = PendingIntent.getBroadcast(appCtx, 0, ni, 0);
        }

        String s = (title==null)?
            ResourceHelper.getString(appCtx, "app_name"):title;

        HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();
        hnm.sendDisplayIntent(HotspotNotificationManager.POST_LOGIN_NOTIFICATION_ID, // int notificationId,
            s, // String contentTitle, 
            icon, // int iconId,
            msg, // String contentText, 
            url, // String urlText, 
            0L, // long when,
            pi, // PendingIntent contentIntent, 
            null, // PendingIntent clearIntent, 
            Boolean.valueOf(false), // boolean autocancel, 
            Boolean.valueOf(false), // boolean onGoing, 
            null, // Long additionalFlags, 
            soundUri, // String soundUri,
            Integer.valueOf(-1), // Integer ledOnMilliSeconds, 
            null // String tickerText
            );
    }

    public static void hideNotificationIcon() {
        HotspotNotificationManager.getInstance().hideNotification(
            HotspotNotificationManager.POST_LOGIN_NOTIFICATION_ID);
    }
}
