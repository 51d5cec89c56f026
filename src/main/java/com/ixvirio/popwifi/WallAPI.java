package com.ixvirio.popwifi;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the PopWiFi backend's Wall API: venues and the access points around a place.
 * Same backend, threading and error reporting as BienvenuAPI; a 2xx answer that is a JSON object
 * goes to onJsonResponse, any other to onStringResponse.
 */
public class WallAPI {

    public void getAccessPoint(String deviceId, String uuid, double lat, double lon, int radius, String venueId,
                               WallAPIHandler h) {
        String path = "/access_points?lat=" + lat + "&lon=" + lon + "&radius=" + radius;
        if (venueId != null) {
            path += "&venue_id=" + Uri.encode(venueId);
        }
        if (deviceId != null) {
            path += "&device_id=" + Uri.encode(deviceId);
        }
        if (uuid != null) {
            path += "&uuid=" + Uri.encode(uuid);
        }
        BienvenuAPI.send("GET", path, null, json(h));
    }

    public void getVenue(String venueId, WallAPIHandler h) {
        BienvenuAPI.send("GET", "/venues/" + Uri.encode(venueId), null, json(h));
    }

    private static BienvenuAPIHandler json(final WallAPIHandler h) {
        return new BienvenuAPIHandler() {
            @Override
            public void onStringResponse(String result) {
                JSONObject json;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    h.onStringResponse(result);
                    return;
                }
                h.onJsonResponse(json);
            }

            @Override
            public void onError(String message, JSONObject error) {
                h.onError(message, error);
            }
        };
    }
}
