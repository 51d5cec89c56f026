/*
 * Stand-in for Google Play services' InstanceID (the real client needs the Google Play
 * services app on the device, and play-services-iid is not served): the app's instance id
 * is a random UUID made once and kept in the app's SharedPreferences; a token is made once
 * per (authorized entity, scope) and kept there too, until the app's data is cleared.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public final class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid.standin";
    private static final String KEY_ID = "id";
    private static final String KEY_TOKEN_PREFIX = "token|";

    /** Guards the id and tokens of every InstanceID object (they share the app's store). */
    private static final Object LOCK = new Object();

    private final SharedPreferences mPrefs;

    private InstanceID(Context appContext) {
        mPrefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The app's InstanceID (a view on the app's store; not cached across applications). */
    public static InstanceID getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        Context app = context.getApplicationContext();
        return new InstanceID(app != null ? app : context);
    }

    /** The app's instance id; the same on every call. */
    public String getId() {
        synchronized (LOCK) {
            String id = mPrefs.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                mPrefs.edit().putString(KEY_ID, id).commit();
            }
            return id;
        }
    }

    /**
     * A token that lets {@code authorizedEntity} (e.g. a sender id) address this instance for
     * {@code scope}; the same token is returned until the app's data is cleared.
     *
     * @throws IOException if the entity or scope is empty
     */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.length() == 0) {
            throw new IOException("INVALID_PARAMETERS: no authorized entity");
        }
        if (scope == null || scope.length() == 0) {
            throw new IOException("INVALID_PARAMETERS: no scope");
        }
        String key = KEY_TOKEN_PREFIX + authorizedEntity + "|" + scope;
        synchronized (LOCK) {
            String token = mPrefs.getString(key, null);
            if (token == null) {
                token = getId() + ":" + UUID.randomUUID().toString().replace("-", "");
                mPrefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }
}
