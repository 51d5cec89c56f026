/*
 * Exercises the SDK's system-facing parts under Robolectric: settings screens opened through
 * HotspotSettings and the preferences they store, and alarms. It also covers the manifest
 * receivers that turn system broadcasts into HotspotService intents, the resource content
 * provider, EasyWiFiManager binding, keys carried in a PNG, and how the service handles intents
 * before its licence check. Helpers drain the main looper, build the activity that was last
 * requested, tap a preference through its list view and read the engine's log file. Tests that
 * create the service through HotspotServiceStartTest.createUntilLicenceCheck destroy it in a
 * finally block, so a failure does not leave a live service for the next test.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.ixvirio.hotspot.bha.BlackholeSettingsActivity;
import com.ixvirio.popwifi.HotspotResources;
import com.ixvirio.popwifi.R;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import com.ixvirio.security.DSPrivateKey;
import com.ixvirio.security.DSPublicKey;
import com.ixvirio.security.Imagery;
import com.ixvirio.security.KeyGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.imageio.ImageIO;

/** Settings, system events, resources, binding, config keys, the engine's side. */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {
    /**
     * JUnit makes a new test instance for each test, so every test reads the application
     * Robolectric set up for that run.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        // Runs every task queued on the main looper, so broadcasts, posted work and dialog clicks
        // have finished before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity from the intent HotspotSettings sent, as Android would. */
    private <T extends PreferenceActivity> T startSettings(Class<T> cls) {
        // Takes the oldest recorded activity start off Robolectric's queue; it must name cls, or
        // the settings call opened something else.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), sent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume with the intent that was
        // sent, so its extras reach the screen.
        T screen = Robolectric.buildActivity(cls, sent).setup().get();
        idle();
        // A non-empty preference screen shows that the screen's XML was inflated.
        assertTrue(screen.getPreferenceScreen().getPreferenceCount() > 0);
        return screen;
    }

    /** What the app has written to the engine's log file. */
    private String engineLog() throws Exception {
        // The log is the file named HotspotService.appLogFileName plus ".txt" in the external
        // files directory. Reading it fails with an IOException if nothing has written it yet.
        File log = new File(app.getExternalFilesDir(null), HotspotService.appLogFileName + ".txt");
        return new String(Files.readAllBytes(log.toPath()));
    }

    /** Taps a preference in the screen's list. */
    private static void tap(PreferenceActivity screen, String key) {
        ListView list = screen.getListView();
        // Finds the list row whose adapter item is the very Preference object with this key,
        // compared by identity.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == screen.findPreference(key)) {
                // An item click takes the same path as a user tap, so the preference's own click
                // handling and persistence run.
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        // Reached only when the key is not among the list's rows.
        fail("no preference " + key);
    }

    @Test
    public void settingsScreensShowAndKeepAChangedSetting() throws Exception {
        // HotspotSettings is the SDK's part of a host settings screen (PopWiFi has none): an activity hosts it
        HotspotSettings settings = new HotspotSettings(Robolectric.buildActivity(Activity.class).setup().get());
        ServiceController<HotspotService> service = HotspotServiceStartTest.createUntilLicenceCheck();
        try {
            // HotspotSettings only starts the activity; startSettings then picks the intent up and
            // builds the screen from it.
            settings.showUsageSummaryPrefActivity();
            UsageSummarySettingsActivity usage = startSettings(UsageSummarySettingsActivity.class);
            assertTrue(((CheckBoxPreference) usage.findPreference("usage_summary_monthly")).isChecked());
            // Tapping "none" must also clear "monthly" in the "usagesummarysettings" file, so the
            // boxes behave as one choice.
            tap(usage, "usage_summary_none");
            assertTrue(app.getSharedPreferences("usagesummarysettings", 0).getBoolean("usage_summary_none", false));
            assertFalse(app.getSharedPreferences("usagesummarysettings", 0).getBoolean("usage_summary_monthly", true));
            // the usage-summary alarm, as the service's thread runs it, keeps to the choice
            service.get().onHandleIntent(new Intent("com.ixvirio.hotspot.HotspotService.AlarmTask")
                    .setPackage(app.getPackageName()).putExtra("task", "usageSummary.Month"), 1);
            // The usage-summary task was run by calling onHandleIntent directly with start id 1,
            // and the log line shows it followed the stored "None" choice.
            assertTrue(engineLog().contains("Usage Summary notifications: None started"));
            // Reopening the screen shows the stored choice and not the default.
            settings.showUsageSummaryPrefActivity();
            usage = startSettings(UsageSummarySettingsActivity.class);
            assertTrue(((CheckBoxPreference) usage.findPreference("usage_summary_none")).isChecked());
            assertFalse(((CheckBoxPreference) usage.findPreference("usage_summary_monthly")).isChecked());

            settings.showVenueMessagePrefActivity();
            // The box starts checked, so one tap stores false.
            tap(startSettings(VenueMessageSettingsActivity.class), "venue_message_enabled");
            assertFalse(app.getSharedPreferences("venuemessagesettings", 0).getBoolean("venue_message_enabled", true));

            settings.showBhaActivity();
            BlackholeSettingsActivity bha = startSettings(BlackholeSettingsActivity.class);
            // Blackhole notifications start checked.
            assertTrue(((CheckBoxPreference) bha.findPreference("blackhole_notification_enabled")).isChecked());
            try {
                tap(bha, "blackhole_notification_enabled");
            } catch (NullPointerException blackholeNotInitialised) {
                // Blackhole.init runs after the licence check, so its update stops there
            }
            // The NullPointerException is thrown after the policy change, so "blackhole-avoidance"
            // is already false here.
            assertFalse(new HotspotPolicy(app).getValueBoolean("blackhole-avoidance"));
            settings.showBhaActivity();
            // A fresh screen shows the box unchecked, read back from the stored setting.
            assertFalse(((CheckBoxPreference) startSettings(BlackholeSettingsActivity.class)
                    .findPreference("blackhole_notification_enabled")).isChecked());
        } finally {
            service.destroy();
        }
    }

    /** The usage-summary alarms of each period are set apart: setting one leaves the others. */
    @Test
    public void usageSummaryAlarmsOfEachPeriodAreSetApart() {
        // Alarms already scheduled are counted first, so the check below depends only on the two
        // added here.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        int set = shadowOf(alarms).getScheduledAlarms().size();
        new Alarm(app, "usageSummary.Day").oneshotAlarm(86400L);
        new Alarm(app, "usageSummary.Month").oneshotAlarm(2419200L);
        // Two more alarms means the Day and Month alarms did not replace each other, as they would
        // if their pending intents matched.
        assertEquals(set + 2, shadowOf(alarms).getScheduledAlarms().size());
    }

    /** Sends a broadcast to the manifest receivers and returns the one service intent they started. */
    private Intent serviceIntentFor(Intent broadcast) {
        // Sends the broadcast, then drains the looper so the manifest receiver runs and starts the
        // service.
        app.sendBroadcast(broadcast);
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("no service started for " + broadcast.getAction(), started);
        // Exactly one service start is allowed for each broadcast.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getPackageName(), started.getPackage());
        // Resolving through the package manager checks that the manifest's intent filter sends the
        // explicit-package intent to HotspotService.
        assertEquals(HotspotService.class.getName(),
                app.getPackageManager().resolveService(started, 0).serviceInfo.name);
        return started;
    }

    @Test
    public void agentsTurnSystemEventsIntoServiceIntents() throws Exception {
        // Each row pairs a broadcast action with the suffix of the service action it must become,
        // with svc as the prefix.
        String svc = "com.ixvirio.hotspot.HotspotService.";
        String[][] agent = {
                {"com.ixvirio.hotspot.SchedulerAlarmEvent", "SchedulerAlarmFired"},
                {WifiManager.WIFI_STATE_CHANGED_ACTION, "WiFiState"},
                {"com.ixvirio.hotspot.DO_LOGIN", "Login"},
                {"com.ixvirio.hotspot.DO_LOGOUT", "Logout"},
                {Intent.ACTION_USER_PRESENT, "UserActivity"},
                {Intent.ACTION_BOOT_COMPLETED, "BootCompleted"},
                {"android.net.wifi.WIFI_AP_STATE_CHANGED", "APState"},
                {"com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED", "OftSeenHotspotNoticeCleared"},
                {Intent.ACTION_SHUTDOWN, "SystemShutdown"},
                {Intent.ACTION_POWER_CONNECTED, "PowerConnected"},
                {Intent.ACTION_POWER_DISCONNECTED, "PowerDisconnected"},
                {"com.ixvirio.hotspot.DO_EULA_NOTICE_CLEARED", "EULANoticeCleared"},
                {"com.ixvirio.hotspot.DO_ENABLE_WIFI_CONNECTION_ALARM", "EnableWifiConnectionAlarm"},
                {"com.ixvirio.hotspot.RADIO_CONTROL_POOR_SIGNAL_ALARM", "RadioControlPoorSignalAlarmFired"},
                {"com.ixvirio.hotspot.qa.TRIGGER_DISABLE_WIFI", "TriggerDisableWifi"},
                {Intent.ACTION_AIRPLANE_MODE_CHANGED, "AirplaneModeChange"},
        };
        for (String[] event : agent) {
            assertEquals(svc + event[1], serviceIntentFor(new Intent(event[0])).getAction());
        }
        // An AlarmTaskAction broadcast passes its "task" extra through to the service intent
        // unchanged.
        assertEquals("wifi", serviceIntentFor(new Intent("com.ixvirio.hotspot.AlarmTaskAction")
                .putExtra("task", "wifi")).getStringExtra("task"));
        // Robolectric registers manifest receivers by action only, so the package data of PACKAGE_REPLACED is
        // matched as Android does it: the receiver the package manager resolves gets the broadcast
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()));
        // Takes the first receiver the package manager resolves for the package-scheme intent,
        // then creates it by reflection and delivers the broadcast to it directly.
        ResolveInfo upgraded = app.getPackageManager().queryBroadcastReceivers(replaced, 0).get(0);
        ((BroadcastReceiver) Class.forName(upgraded.activityInfo.name).newInstance()).onReceive(app, replaced);
        Intent login = shadowOf(app).getNextStartedService();
        assertEquals(svc + "Login", login.getAction());
        // The replaced-package path reuses the Login action and marks it with the "upgrade" extra
        // set to true.
        assertTrue(login.getBooleanExtra("upgrade", false));
        // A connectivity change for a mobile network maps to NetworkState.
        assertEquals(svc + "NetworkState", serviceIntentFor(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra("networkType", ConnectivityManager.TYPE_MOBILE)).getAction());
        // A connected Wi-Fi NetworkInfo in the extra makes the Wi-Fi network-state broadcast map
        // to WifiNetworkState.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        assertEquals(svc + "WifiNetworkState", serviceIntentFor(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi)).getAction());

        // AnalyticsAgent: boot sets its alarm; the alarm's broadcast asks the service for the analytics run
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Relies on the BOOT_COMPLETED broadcast sent earlier in this test having scheduled the
        // analytics alarm, so this test's order of steps matters.
        PendingIntent alarm = shadowOf(alarms).getNextScheduledAlarm().operation;
        assertEquals(svc + "AnalyticsAlarmEvent", shadowOf(alarm).getSavedIntent().getAction());
        // Firing the pending intent delivers its broadcast; draining the looper lets the agent
        // turn it into a service start.
        alarm.send();
        idle();
        Intent analytics = shadowOf(app).getNextStartedService();
        assertEquals(svc + "AnalyticsAlarmFired", analytics.getAction());
        assertEquals(app.getPackageName(), analytics.getPackage());
    }

    @Test
    public void resourceProviderAnswersByNameSavesAndReloads() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with its storage mounted
        // Initialising the resources must write resources.txt into the app's files directory.
        HotspotResources.init(app);
        assertTrue(new File(app.getFilesDir(), "resources.txt").exists());
        // Deletes every row through the provider's "/all" URI; the lookups below are still
        // expected to answer by resource name.
        app.getContentResolver().delete(Uri.parse("content://com.ixvirio.provider.ResourceProv/all"), null, null);

        assertEquals(app.getString(R.string.app_name), ResourceHelper.getString(app, "app_name"));
        // Ids are answered as well as strings: the XML resource's id comes back for its name.
        assertEquals(R.xml.usage_summary_menu, ResourceHelper.getId(app, "usage_summary_menu"));
        assertEquals("localhost", ResourceHelper.getString(app, "DEVAPI"));
        // The provider has no value for "LICENSE", so the lookup returns null.
        assertNull(ResourceHelper.getString(app, "LICENSE"));
    }

    @Test
    public void easyWiFiManagerGetsNoServiceWithoutTheEngine() {
        HotspotResources.init(app);
        System.setProperty("robolectric.bindRealServices", "true"); // Robolectric creates and binds the manifest service
        try {
            // A one-element array lets the anonymous callback record the connection.
            final boolean[] connected = {false};
            EasyWiFiManager manager = new EasyWiFiManager(app, new EasyWiFiManagerCallbacks() {
                @Override
                public void serviceConnected() {
                    connected[0] = true;
                }

                @Override
                public void serviceDisconnected() {
                }
            });
            try {
                // The first drain creates the bound service, whose creation throws the licence
                // message because no config file is present in assets.
                idle();
                fail("HotspotService passed its licence check");
            } catch (RuntimeException e) {
                assertEquals("license or server domain absent. Have you placed the config file in assets/config?", e.getMessage());
            }
            idle(); // onBind: no engine, no binder
            // serviceConnected never ran because the bind produced no binder.
            assertFalse(connected[0]);
            try {
                // With no service bound, login throws instead of sending anything.
                manager.login();
                fail("login reached a service");
            } catch (EasyWiFiManager.HotspotServiceUnavailableException expected) {
            }
            // Closing unbinds; after the drain the service has been destroyed, so no instance is
            // left.
            manager.close();
            idle();
            assertNull(HotspotService.getInstance());
        } finally {
            // Clearing the property restores Robolectric's default binding for later tests.
            System.clearProperty("robolectric.bindRealServices");
        }
    }

    private static byte[] serialized(Object o) throws Exception {
        // Java serialisation turns an object into bytes, so two objects can be compared field by
        // field; it throws if the object is not serialisable.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(o);
        return bytes.toByteArray();
    }

    @Test
    public void imageryCarriesBothKeysOfThePair() throws Exception {
        // A fresh RSA pair from KeyGenerator; both halves go into the image and are read back.
        KeyPair pair = KeyGenerator.createPair();
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        RSAPrivateKey priv = (RSAPrivateKey) pair.getPrivate();
        File png = new File(app.getCacheDir(), "plain.png");
        // A 1x1 ARGB PNG serves as the carrier that the keys are written into.
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", png);
        Imagery imagery = new Imagery();
        imagery.open(png.getPath());
        imagery.insertKey(new DSPublicKey(pub.getModulus(), pub.getPublicExponent()));
        imagery.insertKey(new DSPrivateKey(priv.getModulus(), priv.getPrivateExponent()));
        File keys = new File(app.getCacheDir(), "keys.png");
        imagery.write(keys.getPath());

        Imagery read = new Imagery();
        read.open(keys.getPath());
        // Raw RSA with the private exponent, m^d mod n, with the text read as a positive integer
        // through BigInteger(1, ...). The public key taken out of the image must reverse it to the
        // same text.
        byte[] block = new BigInteger(1, "LOGGING=true".getBytes()).modPow(priv.getPrivateExponent(), priv.getModulus()).toByteArray();
        assertEquals("LOGGING=true", new String(read.extractPublicKey().decryptDataAsByteArray(block)));
        // The private key read back must serialise to exactly the same bytes as one built from the
        // original modulus and exponent.
        assertArrayEquals(serialized(new DSPrivateKey(priv.getModulus(), priv.getPrivateExponent())),
                serialized(read.extractPrivateKey()));
    }

    @Test
    public void serviceIntentsStopAtTheLicence() throws Exception {
        ServiceController<HotspotService> service = HotspotServiceStartTest.createUntilLicenceCheck();
        try {
            // A Login command delivered before the licence check has passed.
            service.withIntent(new Intent("com.ixvirio.hotspot.HotspotService.Login")
                    .setPackage(app.getPackageName())).startCommand(0, 1);
            // No hotspot object exists, and the log records that the service refused the command.
            assertNull(service.get().getHotspot());
            assertNull(service.get().mMq); // the queue the service thread would work from is made after the check
            assertTrue(engineLog().contains("onStart: service not initialized"));
        } finally {
            service.destroy();
        }
    }
}
