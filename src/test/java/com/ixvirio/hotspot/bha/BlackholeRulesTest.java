/*
 * Drives the black-hole avoidance state machine through its transitions under Robolectric. Each
 * test starts from the StateContext that the Blackhole singleton builds in setup, reaches Idle
 * with a WiFi connect to Cafe, then feeds login results, user answers, traffic timer ends or
 * receiver intents and checks the state that comes back. Answers flagged REMEMBER are read back
 * from BlackholeDB for Cafe. Traffic is faked through ShadowTrafficStats. Tests that reach the
 * Active state first create HotspotService, which teardown destroys before the Blackhole singleton
 * itself.
 */
package com.ixvirio.hotspot.bha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.ixvirio.hotspot.bha.state.MeasuringTraffic;
import com.ixvirio.hotspot.bha.state.State;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.HotspotPolicy;
import com.ixvirio.hotspot.service.HotspotService;

import com.ixvirio.hotspot.service.HotspotServiceStartTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

/** The black-hole avoidance state machine on traffic and user answers, its receiver and BlackholeDB. */
@RunWith(RobolectricTestRunner.class)
public class BlackholeRulesTest {
    /**
     * REMEMBER is ORed onto IGNORE or DISCONNECT below, so these answer codes combine as bit
     * flags.
     */
    private static final int REMEMBER = Blackhole.NOTIFICATION_RESULT_REMEMBER;
    private static final int IGNORE = Blackhole.NOTIFICATION_RESULT_IGNORE;
    private static final int DISCONNECT = Blackhole.NOTIFICATION_RESULT_DISCONNECT;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SSID cafe = SSID.fromSsidString("Cafe");
    /**
     * Fetched again in each setup, after init, so every test sees the context of a freshly
     * initialised singleton.
     */
    private StateContext ctx;
    /**
     * Stays null unless a test calls createService; teardown checks for that.
     */
    private ServiceController<HotspotService> service;

    @Before
    public void startBlackholeAvoidance() {
        Blackhole.getInstance().init(app, new HotspotPolicy(app));
        ctx = Blackhole.getInstance().getContext();
    }

    @After
    public void stop() {
        if (service != null) {
            service.destroy(); // destroys Blackhole avoidance too
        }
        // Runs after the service is destroyed, so the singleton is reset before the next test's
        // init.
        Blackhole.getInstance().destroy();
        // Undoes the counters set by setWifiBytes so they do not leak into other tests.
        ShadowTrafficStats.restoreDefaults();
    }

    /** The radio control behind the Active state lives in HotspotService; it is created up to its licence check. */
    private void createService() {
        service = HotspotServiceStartTest.createUntilLicenceCheck();
    }

    private State idleOnCafe() {
        // Applied to whatever state the context holds after init; the assertion pins that a
        // connect from there lands in Idle.
        State s = ctx.getBlackholeState().wifiConnect(cafe);
        assertTrue(s.isIdle());
        return s;
    }

    /** A login failure with the screen on warns the user. */
    private State warning() {
        // Relies on the PowerManager reporting interactive; the screen-off test sets it to false
        // to get MeasuringTraffic instead.
        State s = idleOnCafe().loginFailed();
        assertTrue(s.isWarningUser());
        return s;
    }

    private int remembered() {
        // A query returns Cafe's stored answer, and BLACKHOLE_NO_ACTION when nothing is stored, as
        // the ignore test shows.
        return ctx.getBlackholeDB().manipulateBlackholeDB(cafe, 0, BlackholeDB.BLACKHOLE_DBQUERY_ENTRY);
    }

    /**
     * With mobile and transmit counters at zero, the whole total-receive count is WiFi traffic.
     */
    private void setWifiBytes(int bytes) {
        ShadowTrafficStats.setTotalRxBytes(bytes);
        ShadowTrafficStats.setMobileRxBytes(0);
        ShadowTrafficStats.setTotalTxBytes(0);
        ShadowTrafficStats.setMobileTxBytes(0);
    }

    /** MeasuringTraffic that began 60 s ago with {@code startBytes} of WiFi traffic. */
    private State measuringSince(int startBytes) {
        idleOnCafe();
        setWifiBytes(startBytes);
        // The counters must be set before this constructor runs, because it takes the starting
        // sample that the timer later compares against.
        State s = new MeasuringTraffic(ctx);
        // Shifted back after construction, so the rate comes out over 60 s without waiting.
        ctx.setTrafficStatsTs(ctx.getTrafficStatsTs() - 60000);
        return s;
    }

    @Test
    public void loginFailureWithTheScreenOffMeasuresTrafficUntilTheTimer() {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // Taken before the alarm is scheduled, so the measured wait can only overshoot by the
        // test's own run time.
        long before = System.currentTimeMillis();
        State s = idleOnCafe().loginFailed();
        assertTrue(s.isMeasuringTraffic());
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(Blackhole.TRAFFIC_TIMER, shadowOf(alarm.operation).getSavedIntent().getAction());
        long wait = alarm.getTriggerAtMs() - before; // stats-update-interval 60 s + 10 s
        // The one-second window covers the time between reading the clock and scheduling the
        // alarm.
        assertTrue(String.valueOf(wait), wait >= 70000 && wait < 71000);
    }

    @Test
    public void rememberedIgnoreAnswerIsStoredAndSilencesLaterLoginFailures() {
        State s = warning().notificationEngaged(IGNORE | REMEMBER);
        assertTrue(s.isIdle());
        assertEquals(BlackholeDB.BLACKHOLE_STAY, remembered());
        // assertSame shows that a remembered ignore makes Idle return itself on a later login
        // failure, with no warning.
        assertSame(s, s.loginFailed());
    }

    @Test
    public void ignoreAnswerWithoutRememberWarnsAgainNextTime() {
        State s = warning().notificationEngaged(IGNORE);
        assertTrue(s.isIdle());
        assertEquals(BlackholeDB.BLACKHOLE_NO_ACTION, remembered());
        // Without REMEMBER nothing is stored, so the same failure warns again.
        assertTrue(s.loginFailed().isWarningUser());
    }

    @Test
    public void disconnectAnswerGoesActiveAndUserPresenceEndsIt() {
        // Needed because Active drives the radio through HotspotService.
        createService();
        State s = warning().notificationEngaged(DISCONNECT);
        assertTrue(s.isActive());
        // Once the user comes back, Active ends in Inactive, not Idle.
        assertTrue(s.userPresent().isInactive());
    }

    @Test
    public void rememberedDisconnectAnswerIsStored() {
        createService();
        State s = warning().notificationEngaged(DISCONNECT | REMEMBER);
        assertTrue(s.isActive());
        // A remembered disconnect is stored as BLACKHOLE_FORGET, while a remembered ignore is
        // stored as BLACKHOLE_STAY.
        assertEquals(BlackholeDB.BLACKHOLE_FORGET, remembered());
    }

    @Test
    public void warningEndsOnLoginSuccessOrDisconnectButNotOnLoginFailure() {
        State warning = warning();
        // Both calls return the same instance: a repeated failure or the user's return leaves the
        // warning showing.
        assertSame(warning, warning.loginFailed());
        assertSame(warning, warning.userPresent());
        assertTrue(warning.loginSuccess().isIdle());
        assertTrue(warning.wifiDisconnect().isInactive());
    }

    @Test
    public void trafficAboveTheThresholdKeepsWifi() {
        // Measuring starts from 1000 bytes, so only the added amount counts as traffic.
        State s = measuringSince(1000);
        setWifiBytes(1000 + 800000); // 104 kbit/s over 60 s; the policy threshold is 100
        assertTrue(s.trafficTimerFinished().isIdle());
    }

    @Test
    public void trafficBelowTheThresholdTurnsAvoidanceActive() {
        createService();
        State s = measuringSince(1000);
        setWifiBytes(1000 + 700000); // 91 kbit/s
        // 700000 bytes × 8 / 60 s / 1024 ≈ 91 kbit/s, under 100, so avoidance turns Active; this
        // is why the service is created first.
        assertTrue(s.trafficTimerFinished().isActive());
    }

    @Test
    public void countersGoingBackwardsCountAsSufficientTraffic() {
        // The start of 5,000,000 bytes against a later 1000 gives a negative delta, which still
        // ends in Idle as if traffic were enough.
        State s = measuringSince(5000000);
        setWifiBytes(1000);
        assertTrue(s.trafficTimerFinished().isIdle());
    }

    @Test
    public void measuringEndsInAWarningWhenTheUserComesBackAndInIdleOnLogin() {
        State s = measuringSince(0);
        // Both transitions are taken from the same measuring instance, each checked on its own.
        assertTrue(s.userPresent().isWarningUser());
        assertTrue(s.loginSuccess().isIdle());
    }

    @Test
    public void receiverIgnoresForeignLoginIntentsAndPassesAnswersOnWhereNoAnswerIsADismissal() {
        ctx.setBlackholeState(warning());
        StateReceiver receiver = new StateReceiver(ctx);
        // This login intent carries no package, unlike the answer intent below, and the warning
        // stays.
        receiver.onReceive(app, new Intent("com.ixvirio.hotspot.LOGIN_SUCCESSFUL"));
        assertTrue(ctx.getBlackholeState().isWarningUser());
        // NOTIFICATION_RESULT_NONE is handled like a plain ignore: Idle, with nothing stored for
        // Cafe.
        receiver.onReceive(app, new Intent(Blackhole.NOTIFICATION_RESULT).setPackage(app.getPackageName())
                .putExtra(Blackhole.NOTIFICATION_EXTRA, Blackhole.NOTIFICATION_RESULT_NONE));
        assertTrue(ctx.getBlackholeState().isIdle());
        assertEquals(BlackholeDB.BLACKHOLE_NO_ACTION, remembered());
    }

    @Test
    public void receiverFollowsWifiConnectAndDisconnect() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Cafe");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        // The receiver reads the SSID from this connection info when the connect broadcast
        // arrives.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        StateReceiver receiver = new StateReceiver(ctx);
        assertTrue(ctx.getBlackholeState().isInactive()); // where event processing starts

        receiver.onReceive(app, networkStateChanged(NetworkInfo.DetailedState.CONNECTED));
        assertTrue(ctx.getBlackholeState().isIdle());
        assertEquals(cafe.getString(), ctx.getSsid().getString());
        receiver.onReceive(app, networkStateChanged(NetworkInfo.DetailedState.DISCONNECTED));
        assertTrue(ctx.getBlackholeState().isInactive());
    }

    private Intent networkStateChanged(NetworkInfo.DetailedState state) {
        // Any state other than CONNECTED maps to NetworkInfo.State.DISCONNECTED; the type is
        // always WiFi and the network is marked available.
        NetworkInfo ni = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, ni);
    }

    @Test
    public void blackholeDbUpdatesDeletesAndClears() {
        BlackholeDB db = ctx.getBlackholeDB();
        SSID bar = SSID.fromSsidString("Bar");
        db.manipulateBlackholeDB(cafe, BlackholeDB.BLACKHOLE_FORGET, BlackholeDB.BLACKHOLE_DBUPDATE_ENTRY);
        // A second update overwrites the first, so Cafe ends as BLACKHOLE_STAY, not FORGET.
        db.manipulateBlackholeDB(cafe, BlackholeDB.BLACKHOLE_STAY, BlackholeDB.BLACKHOLE_DBUPDATE_ENTRY);
        db.manipulateBlackholeDB(bar, BlackholeDB.BLACKHOLE_STAY, BlackholeDB.BLACKHOLE_DBADD_ENTRY);
        assertEquals(BlackholeDB.BLACKHOLE_STAY, remembered());

        // Deleting Cafe leaves Bar's entry in place, as the next assertion checks.
        db.manipulateBlackholeDB(cafe, 0, BlackholeDB.BLACKHOLE_DBDELETE_ENTRY);
        assertEquals(BlackholeDB.BLACKHOLE_NO_ACTION, remembered());
        assertEquals(BlackholeDB.BLACKHOLE_STAY, db.manipulateBlackholeDB(bar, 0, BlackholeDB.BLACKHOLE_DBQUERY_ENTRY));

        // Clearing empties the table, so Bar also reads as BLACKHOLE_NO_ACTION afterwards.
        Blackhole.getInstance().clearSigninEntries();
        assertEquals(BlackholeDB.BLACKHOLE_NO_ACTION, db.manipulateBlackholeDB(bar, 0, BlackholeDB.BLACKHOLE_DBQUERY_ENTRY));
    }
}
