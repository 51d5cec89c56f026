package com.ixvirio.popwifi;

import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the PopWiFi backend's Bienvenu API: device ids and venues.
 * Each call runs on its own thread and answers its handler exactly once, on the Looper of the
 * calling thread (on the request's thread when the caller has no Looper). A backend that cannot
 * be reached is reported as the error "blackhole".
 */
public class BienvenuAPI {

    private static final String TAG = "Popwifi/BienvenuAPI";

    /** System property with the base address of the PopWiFi backend (Bienvenu API and Wall API). */
    public static final String API_URL_PROPERTY = "popwifi.api";
    public static final String API_URL_DEFAULT  = "http://localhost:8080";

    private static final String BLACKHOLE = "blackhole";
    private static final int    TIMEOUT   = 15000; // ms

    public void findDeviceId(String uuid, BienvenuAPIHandler h) {
        send("GET", "/devices?uuid=" + Uri.encode(uuid), null, h);
    }

    public void findWallBySsidBssid(String hexSsid, String bssid, BienvenuAPIHandler h) {
        send("GET", "/venues?ssid=" + Uri.encode(hexSsid) + "&bssid=" + Uri.encode(bssid), null, h);
    }

    public void createVenue(String hexSsid, String bssid, Location location, Boolean isSecure, BienvenuAPIHandler h) {
        String form = "ssid=" + Uri.encode(hexSsid) + "&bssid=" + Uri.encode(bssid) + "&secure=" + isSecure;
        if (location != null) {
            form += "&latitude=" + location.getLatitude() + "&longitude=" + location.getLongitude();
        }
        send("POST", "/venues", form, h);
    }

    public void updateVenueGeocode(String venueId, Location location, BienvenuAPIHandler h) {
        send("PUT", "/venues/" + Uri.encode(venueId) + "/geocode",
                "latitude=" + location.getLatitude() + "&longitude=" + location.getLongitude(), h);
    }

    /**
     * Sends a request (form: url-encoded body or null) to the backend on a new thread; a 2xx answer goes to
     * onStringResponse, any other to onError with the answer's {"error":"..."} text.
     */
    static void send(final String method, final String path, final String form, final BienvenuAPIHandler h) {
        final Looper looper = Looper.myLooper();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = System.getProperty(API_URL_PROPERTY, API_URL_DEFAULT) + path;
                int status;
                String body = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        conn.setConnectTimeout(TIMEOUT);
                        conn.setReadTimeout(TIMEOUT);
                        conn.setRequestMethod(method);
                        if (form != null) {
                            conn.setDoOutput(true);
                            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            OutputStream out = conn.getOutputStream();
                            out.write(form.getBytes("UTF-8"));
                            out.close();
                        }
                        status = conn.getResponseCode();
                        body = read(status < 400 ? conn.getInputStream() : conn.getErrorStream());
                    } finally {
                        conn.disconnect();
                    }
                } catch (IOException e) {
                    PWLog.e(TAG, method + " " + url + " failed: " + e);
                    status = -1;
                }
                PWLog.i(TAG, method + " " + url + " -> " + status);

                final int code = status;
                final String text = body;
                Runnable answer = new Runnable() {
                    @Override
                    public void run() {
                        if (code / 100 == 2) {
                            h.onStringResponse(text);
                        } else if (code == -1) {
                            h.onError(BLACKHOLE, null);
                        } else {
                            JSONObject error = null;
                            try {
                                error = new JSONObject(text);
                            } catch (JSONException e) {
                                // Not a backend error answer
                            }
                            h.onError(error != null ? error.optString("error", "HTTP " + code) : "HTTP " + code, error);
                        }
                    }
                };
                if (looper != null) {
                    new Handler(looper).post(answer);
                } else {
                    answer.run();
                }
            }
        }, "BienvenuAPI").start();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            return buf.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
