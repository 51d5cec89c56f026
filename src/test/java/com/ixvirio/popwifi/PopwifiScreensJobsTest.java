/*
 * Drives PopwifiMain to each screen it shows when the network, the location fix or the location
 * permission is missing, then checks that screen's buttons through the intents they start. Two
 * more tests open PopwifiMain from a venue message notification and from a pushed-page intent, and
 * the last runs the page's file chooser through to a picked picture. Helpers set cellular data,
 * deny permissions, install stub camera and gallery apps and return the last shown screen. After
 * each test the key fetch is allowed to end, and the app must hold no pending request and no
 * service.
 */
package com.ixvirio.popwifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.ixvirio.hotspot.service.HotspotNotificationManager;
import com.ixvirio.hotspot.service.HotspotService;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import com.ixvirio.hotspot.service.HotspotServiceStartTest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;

/** The screens PopwifiMain sends the user to, a pushed page and a photo for the page. */
@RunWith(RobolectricTestRunner.class)
public class PopwifiScreensJobsTest {
    private static final String PAGE = "https://walls.wallhost.example/venue-message/42";
    private final PopwifiStart.Host host = new PopwifiStart.Host();

    /** The device leaves WiFi and is on the cellular network, and Android says so. */
    private void cellular() {
        // wifi(null, null) first clears the WiFi connection info. The active network is then
        // replaced by a connected mobile one, and the broadcast plus an idle looper let receivers
        // see the change at once.
        host.wifi(null, null);
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        host.say("device on the cellular network");
    }

    /** Answers the last permission request as a user who denies. */
    private static void denyPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A fresh int array is all zero, which is PERMISSION_GRANTED, so Arrays.fill is needed to
        // mark every requested permission as denied.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The activity of the app the host showed last. */
    private Activity shown(Class<? extends Activity> cls) {
        // Asserts the exact class, not a subclass, so a wrong last screen fails here rather than
        // at a later findViewById or click.
        Activity last = host.shown.get(host.shown.size() - 1);
        assertEquals(cls, last.getClass());
        return last;
    }

    /** Installs an app whose activity answers the filter, as on a device with camera and gallery apps. */
    private void installApp(String pkg, String label, IntentFilter filter) {
        ShadowPackageManager pm = shadowOf(host.app.getPackageManager());
        ComponentName name = new ComponentName(pkg, pkg + ".Main");
        // Registers the component and its filter with the shadow package manager, so queries for
        // the filter's action resolve to it under the given label.
        ActivityInfo info = pm.addActivityIfNotPresent(name);
        info.nonLocalizedLabel = label;
        pm.addIntentFilterForActivity(name, filter);
    }

    @After
    public void keyFetchEnds() throws Exception {
        host.finish();
        // Both must be back at rest after finish: the static Requesting flag is cleared and no
        // HotspotService instance is left, so no test carries state into the next.
        assertFalse(PopwifiMain.Requesting.get());
        assertNull(HotspotService.getInstance());
    }

    /** 5. No network: PopwifiMain shows NoConnectivityActivity, which goes back to PopwifiMain when the network is back. */
    @Test
    public void noConnectivityUntilTheNetworkComesBack() throws Exception {
        // With no active network at launch, settling must end on NoConnectivityActivity before any
        // permission is answered.
        host.wifi(null, null);
        host.launch();
        host.settle();
        Activity screen = shown(NoConnectivityActivity.class);

        cellular();
        // The cellular broadcast alone must make the screen start PopwifiMain, and that intent
        // must resolve to this app's own PopwifiMain.
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(PopwifiMain.class.getName(), back.getComponent().getClassName());
        assertEquals(PopwifiMain.class.getName(),
                host.app.getPackageManager().resolveActivity(back, 0).activityInfo.name);
    }

    /** 6. No location fix: PopwifiMain shows NoLocationActivity; Retry and Settings. */
    @Test
    public void noLocationRetriesAndOpensSettings() throws Exception {
        // The device has cellular data but is never given a location fix, so the screen reached is
        // NoLocationActivity.
        cellular();
        host.launch();
        host.allowPermissions(host.main);
        host.settle();
        host.settle();
        Activity screen = shown(NoLocationActivity.class);

        screen.findViewById(R.id.no_location_retry_button).performClick();
        assertEquals(PopwifiMain.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // While the permission is still granted, Settings opens the device's location source
        // settings.
        screen.findViewById(R.id.no_location_settings_button).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        // Once fine location is revoked, the same button opens this app's details page instead,
        // with a package URI for the app.
        shadowOf(host.app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        screen.findViewById(R.id.no_location_settings_button).performClick();
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.fromParts("package", host.app.getPackageName(), null), details.getData());
    }

    /** 7. Location permission denied: PopwifiMain shows NoPermissionActivity, whose Settings opens the app's details. */
    @Test
    public void noPermissionOpensTheAppDetails() throws Exception {
        cellular();
        host.launch();
        // Denying every requested permission, rather than lacking a fix, leads to
        // NoPermissionActivity.
        denyPermissions(host.main);
        host.settle();
        Activity screen = shown(NoPermissionActivity.class);

        screen.findViewById(R.id.no_permission_settings_button).performClick();
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.fromParts("package", host.app.getPackageName(), null), details.getData());
    }

    /** 8. A venue message notification, sent by the SDK's notification manager, opens PopwifiMain on its page. */
    @Test
    public void venueMessageNotificationOpensItsPage() throws Exception {
        cellular();
        // The service is created only up to its licence check, and HotspotNotificationManager can
        // then post. Destroying the service in finally keeps the After check that no instance is
        // left.
        ServiceController<HotspotService> service = HotspotServiceStartTest.createUntilLicenceCheck();
        try {
            // As VenueMessage.showNotificationIcon sends it (the engine that gives the message is behind the licence)
            HotspotNotificationManager.getInstance().sendDisplayIntent(HotspotNotificationManager.POST_LOGIN_NOTIFICATION_ID,
                    "PopCafe", ResourceHelper.getId(host.app, "post_login_icon"), "Welcome", PAGE,
                    PendingIntent.getActivity(host.app, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE)), 0));
            // Idling the main looper lets the posting finish before the service is destroyed.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            service.destroy();
        }

        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(nm).getNotification(HotspotNotificationManager.POST_LOGIN_NOTIFICATION_ID);
        assertEquals("Welcome", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        // The tap opens PopwifiMain with ACTION_SHOW_NOTIFICATION, not the ACTION_VIEW intent
        // handed in. It also names its component, which host.start needs to find the class.
        assertEquals(PopwifiMain.ACTION_SHOW_NOTIFICATION, tap.getAction());

        Activity main = host.start(tap);
        host.allowPermissions(main);
        host.settle();
        assertEquals(PAGE, shadowOf((WebView) main.findViewById(R.id.popwifi_webview)).getLastLoadedUrl());
    }

    /** 9. The page's file chooser offers the camera and gallery apps and hands the chosen picture to the page. */
    @Test
    public void fileChooserHandsThePictureToThePage() throws Exception {
        cellular();
        // One app answers image capture and the other answers getting image content, so the
        // chooser should list two entries.
        installApp("com.example.camera", "Camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        IntentFilter pick = new IntentFilter(Intent.ACTION_GET_CONTENT);
        pick.addDataType("image/*");
        installApp("com.example.gallery", "Gallery", pick);
        Activity main = host.start(new Intent(PopwifiMain.ACTION_SHOW_NOTIFICATION, null, host.app, PopwifiMain.class)
                .putExtra("url", PAGE));
        host.allowPermissions(main);
        host.settle();
        WebView web = (WebView) main.findViewById(R.id.popwifi_webview);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

        // A one-slot array lets the anonymous callback store the result, since captured locals
        // must be effectively final.
        final Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> page = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                received[0] = value;
            }
        };
        // Returning true tells the WebView that the app now owns the callback and will call it
        // with a result.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, null));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Camera must be item 0 and gallery item 1, so the click on item 1 below picks the
        // gallery.
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        assertEquals("com.example.camera", ((ResolveInfo) chooser.getListView().getAdapter().getItem(0)).activityInfo.packageName);
        assertEquals("com.example.gallery", ((ResolveInfo) chooser.getListView().getAdapter().getItem(1)).activityInfo.packageName);

        shadowOf(chooser).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        Uri picture = Uri.parse("content://com.example.gallery/images/7");
        // RESULT_OK with the picture URI as data goes back through onActivityResult and must reach
        // the page's callback as a one-element array.
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picture));
        assertArrayEquals(new Uri[] {picture}, received[0]);
    }
}
