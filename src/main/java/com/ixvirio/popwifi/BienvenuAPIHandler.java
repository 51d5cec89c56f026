package com.ixvirio.popwifi;

import org.json.JSONObject;

/**
 * Receives the one answer to a BienvenuAPI call, on the Looper of the thread that made the call
 * (on the request's own thread when the caller has no Looper).
 */
public abstract class BienvenuAPIHandler {

    public abstract void onStringResponse(String result);

    public void onJsonResponse(JSONObject result) {
    }

    /**
     * @param message the backend's error text, or "blackhole" when the backend could not be reached
     * @param error the backend's error answer ({"error":"..."}), or null when there is none
     */
    public abstract void onError(String message, JSONObject error);
}
