package com.ixvirio.popwifi;

import org.json.JSONObject;

/**
 * Receives the one answer to a WallAPI call, on the Looper of the thread that made the call
 * (on the request's own thread when the caller has no Looper).
 */
public abstract class WallAPIHandler {

    public abstract void onJsonResponse(JSONObject result);

    public abstract void onStringResponse(String result);

    /**
     * @param message the backend's error text, or "blackhole" when the backend could not be reached
     * @param error the backend's error answer ({"error":"..."}), or null when there is none
     */
    public abstract void onError(String message, JSONObject error);
}
