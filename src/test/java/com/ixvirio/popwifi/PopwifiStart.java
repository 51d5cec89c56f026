/*
 * Plays Android's part around the app under Robolectric. Host sets WiFi, location and permission
 * answers, builds the activities and services the app starts, and runs the main looper until it
 * goes quiet. One Host per test keeps the list of shown activities and the main activity, which
 * webViewUrl and the tests read. The start test wires in a local PopwifiBackend through a system
 * property and runs WiFi, launch, permissions, settle, fix and settle in that order. It then
 * prints the app's log lines, the loaded page and the posted notifications.
 */
package com.ixvirio.popwifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.WebView;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.service.HotspotService;
import com.ixvirio.popwifi.backend.PopwifiBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Starts the app under Robolectric and prints what happens, doing the host's part and no more:
 * mvn -B -q test -Dtest=PopwifiStart (left out of the default test run).
 */
@RunWith(RobolectricTestRunner.class)
public class PopwifiStart {
    /** The host's part: what Android does around the app. */
    static class Host {
        final Application app = RuntimeEnvironment.getApplication();
        /**
         * Holds every activity built by start, in order, and tests read the last one as the screen
         * now shown.
         */
        final List<Activity> shown = new ArrayList<Activity>();
        Activity main;

        void say(String line) {
            System.out.println("[host] " + line);
        }

        /** Launches the activity of the MAIN/LAUNCHER intent. */
        Activity launch() throws Exception {
            // The package manager resolves this intent from the manifest, and the intent it
            // returns names a component, which start relies on.
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            main = start(launcher);
            return main;
        }

        @SuppressWarnings("unchecked")
        Activity start(Intent intent) throws Exception {
            // Only explicit intents work here, because the class is loaded by name from the
            // component and an intent without one throws.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup runs create, start, postCreate, resume and visible, so the activity is fully
            // shown before it is recorded.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            shown.add(controller.get());
            say("activity shown: " + cls.getName());
            return controller.get();
        }

        /** Answers the last permission request as a user who allows. */
        void allowPermissions(Activity activity) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // When no request is pending the call does nothing, so tests may call it even when the
            // app asked for nothing.
            if (request == null) {
                return;
            }
            // Permissions are granted on the application first, so later permission checks agree
            // with the answer given below.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // A new int array is all zero, and zero is PERMISSION_GRANTED, so every permission
            // reads as allowed.
            int[] results = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            say("permissions allowed: " + request.requestedPermissions.length);
        }

        /** Puts the device on a WiFi network (or on none) and tells the app as Android would. */
        void wifi(String ssid, String bssid) {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = ShadowWifiInfo.newInstance();
            if (ssid != null) {
                shadowOf(info).setSSID(ssid);
                shadowOf(info).setBSSID(bssid);
                shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            } else {
                shadowOf(cm).setActiveNetworkInfo(null);
            }
            shadowOf(wm).setConnectionInfo(info);
            // Broadcast so the app's connectivity receivers learn of the change, as they would on
            // a device.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            say(ssid != null ? "device on WiFi " + ssid + " " + bssid : "device without network");
        }

        /** Gives the device a location fix. */
        void location(double lat, double lon) {
            LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(lon);
            fix.setAccuracy(10);
            fix.setTime(System.currentTimeMillis());
            // The GPS provider is enabled first so the simulated fix reaches listeners registered
            // on it.
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(lm).simulateLocation(fix);
            say("location fix " + lat + ", " + lon);
        }

        /**
         * Runs the main looper on, creating and starting the services the app asks for and showing the
         * activities it starts, until nothing more happens.
         */
        void settle() throws Exception {
            // settle returns only after 20 rounds in a row in which no service or activity was
            // started. Each round advances the looper 500 ms of clock and sleeps 50 ms of real
            // time, so a quiet run takes at least 10 s of looper time and 1 s of real time.
            int quiet = 0;
            while (quiet < 20) {
                boolean busy = false;
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                Intent service;
                // Services are started before activities in each round, and starting either kind
                // resets the quiet count.
                while ((service = shadowOf(app).getNextStartedService()) != null) {
                    startService(service);
                    busy = true;
                }
                Intent activity;
                while ((activity = shadowOf(app).getNextStartedActivity()) != null) {
                    // Only intents naming a component of this package are built. Implicit intents
                    // and other apps' activities, such as system settings, are only logged.
                    if (activity.getComponent() != null && app.getPackageName().equals(activity.getComponent().getPackageName())) {
                        start(activity);
                    } else {
                        say("activity started outside the app: " + activity);
                    }
                    busy = true;
                }
                quiet = busy ? 0 : quiet + 1;
                Thread.sleep(50);
            }
        }

        @SuppressWarnings("unchecked")
        void startService(Intent intent) throws Exception {
            // An implicit intent is resolved through the package manager with MATCH_DEFAULT_ONLY
            // to find the class to build.
            ComponentName name = intent.getComponent() != null ? intent.getComponent()
                    : new ComponentName(app, app.getPackageManager().resolveService(intent, PackageManager.MATCH_DEFAULT_ONLY).serviceInfo.name);
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name.getClassName());
            ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent);
            say("service start asked: " + name.getShortClassName() + " " + intent.getAction() + " package=" + intent.getPackage());
            try {
                // onStartCommand gets flags 0 and start id 1, as for a first start.
                controller.create().startCommand(0, 1);
                say("service running: " + name.getShortClassName());
            } catch (RuntimeException e) {
                // As Android ends a service whose creation fails.
                say("service stopped: " + e.getMessage());
                controller.destroy();
            }
        }

        /**
         * Lets the app's pending work end: PopwifiMain's WiFi key fetch waits on its own thread for a fix and
         * holds a lock shared by all PopwifiMains until its answer.
         */
        void finish() throws Exception {
            location(48.8566, 2.3522);
            shadowOf(Looper.getMainLooper()).idle();
            // The lock is a private static field of PopwifiMain, read by reflection with a null
            // receiver.
            Field field = PopwifiMain.class.getDeclaredField("mFetchEncKeysLock");
            field.setAccessible(true);
            Semaphore lock = (Semaphore) field.get(null);
            // Waits while no permit is free, polling every 100 ms for at most 300 tries (some 30
            // s), then returns whether or not the fetch ended.
            for (int i = 0; (i < 300) && (lock.availablePermits() == 0); i++) {
                Thread.sleep(100);
            }
        }

        String webViewUrl() {
            WebView web = (WebView) main.findViewById(R.id.popwifi_webview);
            return shadowOf(web).getLastLoadedUrl();
        }

        /** The app's own lines of the engine log, from its set-up on. */
        List<String> appLog() throws Exception {
            List<String> lines = new ArrayList<String>();
            // The log file is HotspotService.appLogFileName plus .txt in the app's external files
            // directory, and a missing file gives an empty list.
            File file = new File(app.getExternalFilesDir(null), HotspotService.appLogFileName + ".txt");
            if (file.exists()) {
                for (String line : Files.readAllLines(file.toPath())) {
                    if (line.startsWith("Popwifi/")) {
                        lines.add(line);
                    }
                }
            }
            return lines;
        }

        List<Notification> notifications() {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            return shadowOf(nm).getAllNotifications();
        }
    }

    @Test
    public void start() throws Exception {
        PopwifiBackend backend = new PopwifiBackend();
        // The number backend.start returns becomes the port of the URL set as the API property.
        System.setProperty(BienvenuAPI.API_URL_PROPERTY, "http://localhost:" + backend.start(0));
        backend.addVenue("506f7043616665", "001122334455", true, 48.8570, 2.3525, CoreUtils.hexString("popcafe-key"));
        Host host = new Host();
        host.say("backend replacement at " + System.getProperty(BienvenuAPI.API_URL_PROPERTY) + ", with venue PopCafe");
        host.say("application: " + host.app.getClass().getName());
        // WiFi is set before launch, with the SSID in the double-quoted form Android reports.
        host.wifi("\"PopCafe\"", "00:11:22:33:44:55");
        host.launch();
        host.allowPermissions(host.main);
        host.settle();
        // The fix comes only after the first settle, so the app has started its work before the
        // location arrives.
        host.location(48.8566, 2.3522);
        host.settle();
        for (String line : host.appLog()) {
            System.out.println("[app] " + line);
        }
        host.say("WebView loaded: " + host.webViewUrl());
        for (Notification n : host.notifications()) {
            host.say("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        host.say("notifications posted: " + host.notifications().size());
        backend.stop();
    }
}
