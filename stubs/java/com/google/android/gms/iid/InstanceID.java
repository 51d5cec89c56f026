/*
 * Stand-in for Google Play services' InstanceID (the real client needs the Google Play
 * services app on the device, and play-services-iid is not served): the app's instance id
 * and its token are random UUIDs made once and kept in the app's SharedPreferences, until
 * the app's data is cleared.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid.standin";

    private final SharedPreferences mPrefs;

    private InstanceID(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getId() {
        return get("id");
    }

    /** The same token for any entity and scope. */
    public String getToken(String authorizedEntity, String scope) {
        return get("token");
    }

    private String get(String key) {
        String value = mPrefs.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            mPrefs.edit().putString(key, value).commit();
        }
        return value;
    }
}
