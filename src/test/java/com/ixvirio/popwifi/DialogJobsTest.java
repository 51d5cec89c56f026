/*
 * Drives four user-facing dialogs from the broadcast or static call that starts each: home network
 * detection, hotspot terms, the black-hole warning and the rating prompt. Each step drains the
 * main looper, takes the started activity intent off Robolectric's queue and builds the activity
 * from it. It then clicks dialog buttons and checks the resulting service intents, Wi-Fi
 * configuration or black-hole state. Setup registers the app's resources. Teardown destroys any
 * service a test created and restores the static HND.popupMode and rating flag, which would
 * otherwise carry into later tests.
 */
package com.ixvirio.popwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.bha.BlackholeActivity;
import com.ixvirio.hotspot.bha.state.State;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.service.EasyWiFiManager.HotspotServiceUnavailableException;
import com.ixvirio.hotspot.service.HND;
import com.ixvirio.hotspot.service.HotspotOftSeenStore;
import com.ixvirio.hotspot.service.HotspotPolicy;
import com.ixvirio.hotspot.service.HotspotRatingActivity;
import com.ixvirio.hotspot.service.HotspotService;
import com.ixvirio.popwifi.dialogs.HNDDialog;
import com.ixvirio.popwifi.dialogs.HotspotDisplayTCActivity;
import com.ixvirio.popwifi.dialogs.HotspotTCTextActivity;

import com.ixvirio.hotspot.service.HotspotServiceStartTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The dialog jobs: home network detection, hotspot terms, black hole and rating, each from its start. */
@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest {
    private Application app;
    private ServiceController<HotspotService> service;
    /**
     * Saved when the test instance is built, so restore can put back whatever a test assigns to
     * the static field.
     */
    private final int popupMode = HND.popupMode;

    @Before
    public void registerResources() {
        app = RuntimeEnvironment.getApplication();
        // HotspotResources.init runs at the start of every test, before any dialog is shown.
        HotspotResources.init(app);
    }

    @After
    public void restore() {
        if (service != null) {
            service.destroy();
        }
        // Both values are static, so they are reset after each test whatever the outcome.
        HotspotRatingActivity.setDialogToBeShown(false);
        HND.popupMode = popupMode;
    }

    /** The oft-seen hotspot flow asks for the password and adds the network with the engine's WPA key. */
    @Test
    public void homeNetworkDetectionRefusesShortPasswordsAndAddsTheNetwork() {
        // The IEEE 802.11i test vector: passphrase "password" on SSID "IEEE".
        String hexSsid = CoreUtils.hexString("IEEE");
        // The hotspot is seeded as a secure WPA entry in the reporting state before the broadcast
        // that names it.
        String bssid = "00:11:22:33:44:55";
        seedOftSeenStore(hexSsid, bssid, HotspotOftSeenStore.ENTRY_SECURE_WPA);
        // HND takes the popup mode from the shipped policy, and its oft-seen broadcast goes to HotspotAgent
        HND.popupMode = new HotspotPolicy(app).getValueInteger(HotspotPolicy.KEY_NET_DETECT_DIRECT_POPUP);
        // The same explicit-package intent is sent twice: once with the screen off and once with
        // it on.
        Intent oftSeen = new Intent(HotspotService.OFT_SEEN_HOTSPOT).setPackage(app.getPackageName())
                .putExtra("ssid", hexSsid).putExtra("bssid", bssid);

        // With the screen off, the dialog finishes without asking
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // A non-interactive screen makes HNDDialog finish at creation without showing anything.
        shadowOf(power).setIsInteractive(false);
        app.sendBroadcast(oftSeen);
        idle();
        assertTrue(Robolectric.buildActivity(HNDDialog.class, nextActivity(HNDDialog.class)).setup().get()
                .isFinishing());

        shadowOf(power).setIsInteractive(true);
        app.sendBroadcast(oftSeen);
        idle();
        // With the screen on, the activity stays up and shows its question dialog.
        HNDDialog activity = Robolectric.buildActivity(HNDDialog.class, nextActivity(HNDDialog.class)).setup().get();
        AlertDialog question = latestDialog();
        assertEquals(app.getString(R.string.home_wifi_found), shadowOf(question).getTitle().toString());
        // The question ends with the readable SSID, turned back from hex, followed by "?".
        assertEquals(app.getString(R.string.do_you_have_wifi_password) + " IEEE?", shadowOf(question).getMessage());
        // Answering yes replaces the question with the password dialog.
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        AlertDialog password = latestDialog();
        EditText input = password.findViewById(R.id.etEnterPassword);
        // An empty entry and a seven-character entry are both refused, each with its own message.
        assertRefused(password, input, "", R.string.please_make_entry);
        assertRefused(password, input, "passwor", R.string.password_must_be_8_chars);
        // Eight characters is the shortest password accepted.
        input.setText("password");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(activity.isFinishing());
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Exactly one network is added, with its key stored as 64 hex digits (32 bytes) rather
        // than as the passphrase.
        assertEquals(1, wm.getConfiguredNetworks().size());
        WifiConfiguration added = wm.getConfiguredNetworks().get(0);
        assertEquals("IEEE", added.SSID);
        assertEquals("f42c6fc52df0ebef9ebb4b90b38a5f902e83fe1b135a70e23aed762e9710a12e", added.preSharedKey);
    }

    /** The terms dialog from the T&C intent; Read terms, Decline, leaving and Accept. */
    @Test
    public void hotspotTermsShowReadDeclineLeaveAndAccept() {
        // The terms arrive as a Bundle in the "bundle" extra, with the SSID in hex.
        Bundle terms = new Bundle();
        terms.putString("ssid", CoreUtils.hexString("CafeWiFi"));
        terms.putString("bssid", "00:11:22:33:44:66");
        terms.putString("msg", "Accept the cafe's terms");
        terms.putString("url", "http://localhost/terms.html");
        app.sendBroadcast(new Intent(HotspotService.DO_DISPLAY_TC).setPackage(app.getPackageName())
                .putExtra("bundle", terms));
        idle();
        // The same intent builds all three terms activities below, one for each path.
        Intent tc = nextActivity(HotspotDisplayTCActivity.class);

        // Read terms, come back, Decline
        ActivityController<HotspotDisplayTCActivity> first = showTerms(tc);
        AlertDialog dialog = latestDialog();
        // The dialog shows the readable SSID and the message from the bundle.
        assertEquals("CafeWiFi", ((TextView) dialog.findViewById(R.id.hotspot_tc_ssid_msg)).getText().toString());
        assertEquals("Accept the cafe's terms",
                ((TextView) dialog.findViewById(R.id.hotspot_tc_ssid_accept_msg)).getText().toString());
        // "Read terms" opens HotspotTCTextActivity, whose WebView loads the bundle's URL.
        dialog.findViewById(R.id.hotspot_tc_ssid_read_terms_msg).performClick();
        HotspotTCTextActivity text = Robolectric
                .buildActivity(HotspotTCTextActivity.class, nextActivity(HotspotTCTextActivity.class)).setup().get();
        assertEquals("http://localhost/terms.html",
                shadowOf((WebView) text.findViewById(R.id.tc_webview)).getLastLoadedUrl());
        // Coming back from the text screen pauses and resumes the activity, and that must not
        // count as leaving.
        first.pause().resume();
        assertNull(shadowOf(app).getNextStartedService());
        // Decline asks the service to disable the network by its hex SSID and finishes the
        // activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Intent disable = nextHotspotServiceIntent("com.ixvirio.hotspot.HotspotService.DisableNetwork");
        assertEquals(CoreUtils.hexString("CafeWiFi"), disable.getStringExtra("ssid"));
        assertTrue(first.get().isFinishing());
        first.pause();
        // A pause after a decision sends nothing more.
        assertNull(shadowOf(app).getNextStartedService());

        // Leaving without a choice asks the service to display the terms notice
        ActivityController<HotspotDisplayTCActivity> second = showTerms(tc);
        // Pausing with no choice made sends SERVICE_DISPLAY_TC and finishes the activity.
        second.pause();
        nextHotspotServiceIntent(HotspotService.SERVICE_DISPLAY_TC);
        assertTrue(second.get().isFinishing());

        // Accept asks the bound service, which has no binder without the engine
        ActivityController<HotspotDisplayTCActivity> third = showTerms(tc);
        // Accept goes through the bound service; with no binder, the exception is thrown while the
        // looper drains.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertThrows(HotspotServiceUnavailableException.class, this::idle);
        third.pause();
        // Accept still counts as a decision, so the pause sends no terms notice.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** The black-hole dialog for the warned ssid; Later and Forget hotspot reach the state machine. */
    @Test
    public void blackholeLaterAndForgetReachTheStateMachine() {
        // Only the service is created here; black-hole avoidance is not yet running.
        service = HotspotServiceStartTest.createUntilLicenceCheck();
        Blackhole bha = Blackhole.getInstance();
        assertFalse(bha.isBlackholeAvoidanceRunning());
        // HotspotService.onCreate starts blackhole avoidance after its licence check: start it as it would
        bha.init(service.get(), service.get().getHotspotPolicy());
        // Connects to CafeWiFi; the machine starts idle.
        connectWifi("CafeWiFi", "00:11:22:33:44:77");
        assertTrue(state().isIdle());

        // A failed login moves the machine to warning the user.
        loginFailed();
        assertTrue(state().isWarningUser());
        BlackholeActivity later = showBlackholeDialog(bha);
        // Later finishes the dialog and returns the machine to idle, so a second failure can warn
        // again.
        latestDialog().findViewById(R.id.buttonLater).performClick();
        idle();
        assertTrue(later.isFinishing());
        assertTrue(state().isIdle());

        loginFailed();
        assertTrue(state().isWarningUser());
        BlackholeActivity forget = showBlackholeDialog(bha);
        // Forget hotspot finishes the dialog and moves the machine to its active state instead.
        latestDialog().findViewById(R.id.buttonForgetHotspot).performClick();
        idle();
        assertTrue(forget.isFinishing());
        assertTrue(state().isActive());
    }

    /** The rating dialog asks; Yes opens the app's market page, No just closes. */
    @Test
    public void ratingAsksAndOpensTheMarketOnYes() {
        // The notification is shown first, then the flag is set that makes showDialogIfNeeded
        // start the activity.
        HotspotRatingActivity.showNotification(app);
        HotspotRatingActivity.setDialogToBeShown(true);

        HotspotRatingActivity.showDialogIfNeeded(app);
        HotspotRatingActivity yes = Robolectric
                .buildActivity(HotspotRatingActivity.class, nextActivity(HotspotRatingActivity.class)).setup().get();
        AlertDialog ask = latestDialog();
        assertEquals(app.getString(R.string.rating_dialog_title), shadowOf(ask).getTitle().toString());
        assertEquals(app.getString(R.string.rating_dialog_message), shadowOf(ask).getMessage().toString());
        // Yes starts a VIEW intent for the app's own market page and finishes the activity.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.ixvirio.popwifi", market.getDataString());
        assertTrue(yes.isFinishing());

        // The prompt is started a second time, showing that the flag set above still holds after
        // Yes.
        HotspotRatingActivity.showDialogIfNeeded(app);
        HotspotRatingActivity no = Robolectric
                .buildActivity(HotspotRatingActivity.class, nextActivity(HotspotRatingActivity.class)).setup().get();
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // No starts no activity and only closes.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(no.isFinishing());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        // The most recently created dialog is the one now on top, because each step shows a single
        // new dialog.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private Intent nextActivity(Class<? extends Activity> expected) {
        // Takes the oldest recorded activity start, which must be for the expected class.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    /** The next service intent: the action given, with the app's package, and the manifest's HotspotService takes it. */
    private Intent nextHotspotServiceIntent(String action) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(action, intent.getAction());
        assertEquals(app.getPackageName(), intent.getPackage());
        // Resolving through the package manager checks that the manifest routes the intent to
        // HotspotService.
        assertEquals(HotspotService.class.getName(),
                app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        return intent;
    }

    /** HNDDialog's Connect with this password: refused, with the message given. */
    private void assertRefused(AlertDialog password, EditText input, String text, int message) {
        input.setText(text);
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog error = latestDialog();
        // Both refusals share the too_short title; only the message differs, and the password
        // dialog stays open.
        assertEquals(app.getString(R.string.too_short), shadowOf(error).getTitle().toString());
        assertEquals(app.getString(message), shadowOf(error).getMessage().toString());
        assertTrue(password.isShowing());
    }

    /** The oft-seen store as HND leaves a hotspot it reports on. */
    private void seedOftSeenStore(String hexSsid, String bssid, int security) {
        // Opening and closing the store first lets HotspotOftSeenStore create the database and its
        // table.
        HotspotOftSeenStore store = new HotspotOftSeenStore(app);
        assertTrue(store.dbOpen());
        store.dbClose();
        // The row is then written directly into "maintable" of "oftseenstore.db", in the state HND
        // would leave it.
        SQLiteDatabase db = app.openOrCreateDatabase("oftseenstore.db", Context.MODE_PRIVATE, null);
        ContentValues row = new ContentValues();
        row.put("ssid", hexSsid);
        row.put("bssid", bssid);
        row.put("secure", security);
        row.put("state", HotspotOftSeenStore.STATE_REPORTING);
        db.insert("maintable", null, row);
        db.close();
    }

    /**
     * The terms activity binds HotspotService (action com.ixvirio.hotspot.HotspotService); once the binding answers,
     * it asks the service to connect to the hotspot and shows its dialog.
     */
    private ActivityController<HotspotDisplayTCActivity> showTerms(Intent tc) {
        ActivityController<HotspotDisplayTCActivity> controller =
                Robolectric.buildActivity(HotspotDisplayTCActivity.class, tc).setup();
        // Draining lets the binding answer. The first recorded intent carries the bind action and
        // the second is ConnectTo, always in that order.
        idle();
        nextHotspotServiceIntent("com.ixvirio.hotspot.HotspotService");
        Intent connect = nextHotspotServiceIntent("com.ixvirio.hotspot.HotspotService.ConnectTo");
        assertEquals(CoreUtils.hexString("CafeWiFi"), connect.getStringExtra("ssid"));
        // The dialog appears only after the connect request has been sent.
        assertTrue(latestDialog().isShowing());
        return controller;
    }

    private State state() {
        // Reads the state through the Blackhole singleton's context, the one bha.init set up.
        return Blackhole.getInstance().getContext().getBlackholeState();
    }

    private void connectWifi(String ssid, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        // The shadow WifiManager reports this SSID and BSSID as the current connection.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // A connected Wi-Fi state broadcast lets the black-hole machine see the connection.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        idle();
    }

    /** The service's login-failed event, as HotspotService sends it. */
    private void loginFailed() {
        // Sent through LocalBroadcastManager, so only receivers registered locally in the app get
        // it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.ixvirio.hotspot.LOGIN_FAILED").setPackage(app.getPackageName()));
        idle();
    }

    /** The black-hole notification's intent (Blackhole.showNotification) through HotspotAgent to the dialog. */
    private BlackholeActivity showBlackholeDialog(Blackhole bha) {
        // The notification's intent carries the SSID from the black-hole context, and HotspotAgent
        // turns it into the dialog activity.
        app.sendBroadcast(new Intent(Blackhole.DO_BLACKHOLE_NOTIFY).setPackage(app.getPackageName())
                .putExtra("ssid", bha.getContext().getSsid().getString()));
        idle();
        BlackholeActivity activity = Robolectric
                .buildActivity(BlackholeActivity.class, nextActivity(BlackholeActivity.class)).setup().get();
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        // The custom title is the title string, a newline and the SSID.
        assertEquals(app.getString(R.string.blackhole_message_title) + "\nCafeWiFi",
                ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
        return activity;
    }
}
