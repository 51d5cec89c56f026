package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.ixvirio.hotspot.core.Hotspot;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps service credentials in step with the policy list "auto-add-credentials". It records in the
 * "hotspot" preferences which credentials it added, so that it removes only those.
 */
public class HotspotAutoCredentialHandler {
    private static final String TAG = "HotspotAutoCredentialHandler";

    private static final String SETTINGS_AUTO_ADDED_CREDENTIALS = "auto-added-credentials-string";

    /**
     * Only policy entries whose capability is in this set are auto-added; entries with any other
     * capability are ignored.
     */
    private static final Set<String> CAPABILITIES = new HashSet<String>(Arrays.asList("LoginScriptsV2"));

    private static HotspotAutoCredentialHandler instance = null;
    private HotspotService mService = null;
    private Context mContext = null;
    private boolean ranOnce = false;

    /**
     * HotspotService.getInstance() must already return a live service when the first instance is
     * created; its context is captured once.
     */
    private HotspotAutoCredentialHandler() {
        mService = HotspotService.getInstance();
        mContext = mService.getContext();
    }

    public static synchronized HotspotAutoCredentialHandler getInstance() {
        if (instance == null) {
            instance = new HotspotAutoCredentialHandler();
        }
        return instance;
    }

    public synchronized void handleInitialSetup() {
        Hotspot.hotspotLog(TAG, "Handling intial setup up event.");
        try {
            Set<Integer> autoAddCredentials = getAutoAddCredentials(mService.getHotspotPolicy());
            setupAutoAddedCredentials(autoAddCredentials);
            // ranOnce is set only after a setup that throws nothing, so handleNetworkUp keeps
            // retrying after a failure.
            ranOnce = true;
        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Failed to handle network event: " + e.toString());
            e.printStackTrace();
        }
    }

    public synchronized void handleNetworkUp() {
        if (!ranOnce) {
            Hotspot.hotspotLog(TAG, "Handling network up event.");
            try {
                Set<Integer> autoAddCredentials = getAutoAddCredentials(mService.getHotspotPolicy());
                setupAutoAddedCredentials(autoAddCredentials);
                ranOnce = true;
            }
            catch (Exception e) {
                Hotspot.hotspotLog(TAG, "Failed to handle network event: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    public synchronized void handlePolicyChange(HotspotPolicy oldPolicy) {
        try {
            Set<Integer> currentAutoAddCredentials = getAutoAddCredentials(mService.getHotspotPolicy());
            // If the old policy cannot be read, the new list is applied unconditionally.
            try {
                Set<Integer> oldAutoAddCredentials = getAutoAddCredentials(oldPolicy);
                // An unchanged list means nothing is added or removed.
                if (currentAutoAddCredentials.equals(oldAutoAddCredentials)) {
                    return;
                }
            }
            catch (Exception e) {
                Hotspot.hotspotLog(TAG, "Failed to get policy delta, applying new policy unconditionally: " + e.toString());
                e.printStackTrace();
            }
            Hotspot.hotspotLog(TAG, "Handling policy change.");
            setupAutoAddedCredentials(currentAutoAddCredentials);
            ranOnce = true;
        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Failed to handle policy change: " + e.toString());
            e.printStackTrace();
        }
    }

    private Set<Integer> getCredentials() {
        Set<Integer> credentials = new HashSet<Integer>();
        List<Map<String, Object>> credentialList = mService.serviceCredentialList();
        if (credentialList != null) {
            for (Map<String, Object> map : credentialList) {
                Integer cpid = (Integer) map.get("provId");
                credentials.add(cpid);
            }
        }
        return credentials;
    }

    private Set<Integer> getAutoAddedCredentials() {
        // Stored as comma-separated cpids, for example "12,40". Null or an empty string means
        // none. A non-numeric part throws NumberFormatException.
        String autoAddedCredentialString = mContext.getSharedPreferences("hotspot", 0).getString(SETTINGS_AUTO_ADDED_CREDENTIALS, null);
        Set<Integer> autoAddedCredentials = new HashSet<Integer>();
        if (autoAddedCredentialString != null) {
            if (autoAddedCredentialString.length() > 0) {
                String[] autoAddedCredentialStrings = autoAddedCredentialString.split(",");
                if (autoAddedCredentialStrings != null) {
                    for (int i=0; i<autoAddedCredentialStrings.length; i++) {
                        autoAddedCredentials.add(new Integer(autoAddedCredentialStrings[i]));
                    }
                }
            }
        }
        return autoAddedCredentials;
    }

    private void setAutoAddedCredentials(Set<Integer> autoAddedCredentials) {
        SharedPreferences sp = mContext.getSharedPreferences("hotspot", 0);
        SharedPreferences.Editor editor = sp.edit();
        StringBuilder autoAddedCredentialString = new StringBuilder();
        for (Integer cred : autoAddedCredentials) {
            // Order follows HashSet iteration and carries no meaning.
            if (autoAddedCredentialString.length() > 0) {
                autoAddedCredentialString.append(",");
            }
            autoAddedCredentialString.append(cred.toString());
        }
        editor.putString(SETTINGS_AUTO_ADDED_CREDENTIALS, autoAddedCredentialString.toString());
        editor.commit();
    }

    public Set<Integer> getAutoAddCredentials(HotspotPolicy policy) {
    	NSObject[] array = policy.getValueArray("auto-add-credentials");
        Set<Integer> autoAddCredentials = new HashSet<Integer>();
        if (array != null) {
	        for (int i = 0; i < array.length; i++) {
	            // Each entry must be a dictionary with a string "capability" and a numeric "cpid".
	            // Otherwise a ClassCastException or NullPointerException reaches the caller's
	            // catch.
	            NSDictionary autoAddCredential = (NSDictionary) array[i];
	            String capability = ((NSString) autoAddCredential.objectForKey("capability")).toString();
	            Integer cpid = ((NSNumber) autoAddCredential.objectForKey("cpid")).intValue();
	            if (CAPABILITIES.contains(capability)) {
	                autoAddCredentials.add(new Integer(cpid));
	            }
	        }
        }
        return autoAddCredentials;
    }

    /**
     * Adds wanted credentials the service lacks. It removes only credentials this handler added
     * earlier that the policy no longer wants. Credentials present but never auto-added are left
     * alone.
     */
    private void setupAutoAddedCredentials(Set<Integer> autoAddCredentials) {
        Set<Integer> credentials = getCredentials();

        // Calculate credentials to add/remove
        Set<Integer> credentialsToAdd = new HashSet<Integer>(autoAddCredentials);
        // Example: policy {1,2}, service {2,3}, recorded {3,4}. Then add {1}, remove {3}, and
        // record {1}. 2 stays untracked, and 4 is dropped from the record because the service no
        // longer has it.
        credentialsToAdd.removeAll(credentials);
        Set<Integer> credentialsToRemove = getAutoAddedCredentials();
        credentialsToRemove.retainAll(credentials);
        Set<Integer> autoAddedCredentials = new HashSet<Integer>(credentialsToRemove);
        autoAddedCredentials.retainAll(autoAddCredentials);
        autoAddedCredentials.addAll(credentialsToAdd);
        credentialsToRemove.removeAll(autoAddCredentials);

        // Act on difference
        for (Integer cpid : credentialsToAdd) {
            Hotspot.hotspotLog(TAG, "Adding credential - " + cpid);
            mService.serviceCredentialAdd(cpid, null, null);
        }
        for (Integer cpid : credentialsToRemove) {
            Hotspot.hotspotLog(TAG, "Removing credential - " + cpid);
            mService.serviceCredentialDelete(cpid);
        }
        // The record is rewritten even when nothing changed.
        setAutoAddedCredentials(autoAddedCredentials);
    }
}
