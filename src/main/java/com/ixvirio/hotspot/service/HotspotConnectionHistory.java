/*
 * Keeps connection entries for hotspots in one table and drives two location flows from them.
 * Entries are added on connect and bumped or touched on later connects. requestLocationUpdate (run
 * by LocationTask) gives them a location, and trim and purgeExceededLifetime prune them.
 * enableWifiIfInsideBox and disableWifiIfOutsideBox share one box locator and three deadline
 * timestamps in the "hotspotservice" preferences, which pace WiFi enabling. Policy values come
 * from the running HotspotService, or else from a local HotspotPolicy. Every database access goes
 * through synchronized helpers that log and swallow exceptions and do nothing while mDB is null.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Looper;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulableTask;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulerItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * SQLite store of the hotspots (bssid/ssid/security) the device connected to and where they are.
 * The number of open and of secure entries is limited separately; entries not connected to within
 * their lifetime are purged. Hotspot locations are used to turn WiFi on near known hotspots
 * (WifiEnablerTask) and off outside their bounding boxes (disableWifiIfOutsideBox).
 *
 * Policy units: task intervals and location refresh rate in seconds, back off and attempt periods in
 * minutes, lifetimes in days, accuracies and radius in meters.
 */
public class HotspotConnectionHistory {
    private static final String TAG = "HotspotConnectionHistory";

    private static final String DATABASE_NAME = "connectionhistory.db";
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_TABLE = "connectionhistory";
    /**
     * The column order here fixes the cursor indexes read in query: bssid is index 0 and loctime
     * is index 7.
     */
    private static final String COLUMNS = "bssid,ssid,security,latitude,longitude,accuracy,provider,loctime";

    /**
     * These preferences hold epoch millisecond deadlines. A removed key means that no period of
     * that kind is running.
     */
    private static final String WIFI_ENABLE_ATTEMPT_UNTIL_TS_PREF = "connection-history-wifi-enable-attempt-until";
    private static final String WIFI_ENABLE_BACKOFF_UNTIL_TS_PREF = "connection-history-wifi-enable-backoff-until";
    private static final String UNACCEPTABLE_LOCATION_BACKOFF_UNTIL_TS_PREF = "connection-history-unacceptable-location-backoff-until";

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long DAY = 24 * 60 * MINUTE;

    private Context mContext = null;
    private SQLiteDatabase mDB = null;
    private DBHelper mDBHelper = null;
    private HotspotPolicy mPolicy = null;
    /**
     * Limits for rows with secure 0 and with secure 1. A negative value disables trimming for that
     * kind. After construction only the open limit can change, through setCapacity.
     */
    private int mCapacity;
    private int mSecureCapacity;
    private String mCurrentBssid = null;
    private boolean mDisabled = false;
    /**
     * Set by requestLocationUpdate and cleared by cancelLocationUpdates, which also runs from
     * location updates delivered on the main looper. volatile makes the latest value visible to
     * whichever thread reads it.
     */
    private volatile boolean mLocationUpdateInProgress = false;
    /**
     * mLocationLocator serves requestLocationUpdate, and mBoxLocator serves the WiFi enable and
     * disable checks. Each is cancelled before it is replaced.
     */
    private HotspotLocator mLocationLocator = null;
    private HotspotLocator mBoxLocator = null;

    /**
     * @param capacity       maximum number of open hotspot entries (negative: no limit)
     * @param secureCapacity maximum number of secure hotspot entries (negative: no limit)
     * @param clear          ignored (callers pass false)
     * @param purge          ignored (callers pass false)
     * @param deviceId       ignored
     */
    public HotspotConnectionHistory(Context c, int capacity, int secureCapacity, boolean clear, boolean purge, String deviceId) {
        mContext = c;
        mCapacity = capacity;
        mSecureCapacity = secureCapacity;
        // The database is opened right away. If that fails, mDB stays null: reads then return
        // empty results and writes are skipped.
        reopen(false);
    }

    /**
     * Where the device connected to a hotspot.
     */
    public static class HotspotLocation {
        public String mBssid;
        public String mSsid;
        public String mSecurity;
        public double mLatitude;
        public double mLongitude;
        public float mAccuracy;
        String mProvider;
        long mTime;

        public boolean isEmpty() {
            // An entry with a null bssid or an empty one counts as empty.
            return (mBssid == null || mBssid.length() == 0);
        }

        /**
         * @return the hotspot location, or null when none has been recorded.
         */
        public Location getLocation() {
            // loctime is 0 for new rows (the column default) and after touchHistoryEntry, so a
            // time of zero or less means no location has been recorded.
            if (mTime <= 0) {
                return null;
            }
            Location loc = new Location(mProvider);
            loc.setLatitude(mLatitude);
            loc.setLongitude(mLongitude);
            loc.setAccuracy(mAccuracy);
            loc.setTime(mTime);
            return loc;
        }
    }

    private static class DBHelper extends SQLiteOpenHelper {
        DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // secure holds isSecure(security) as 0 or 1 so that count and trim can filter on it.
            // The table has no key, and rows are matched by bssid and ssid.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE + " (bssid VARCHAR, ssid VARCHAR, security VARCHAR, secure INT, latitude DOUBLE DEFAULT 0, longitude DOUBLE DEFAULT 0, accuracy FLOAT DEFAULT 0, provider VARCHAR, loctime LONG DEFAULT 0, connections INT DEFAULT 0, lastconnect LONG);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Opens the database again (after close or removeDatabase).
     *
     * @param clear ignored (callers pass false)
     */
    public synchronized void reopen(boolean clear) {
        // Closing first lets reopen run on an instance that is still open without keeping the
        // previous connection.
        closeDatabase();
        try {
            mDBHelper = new DBHelper(mContext);
            // On a new file, getWritableDatabase runs DBHelper.onCreate, so after removeDatabase
            // this gives an empty table.
            mDB = mDBHelper.getWritableDatabase();
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in reopen: " + e);
        }
    }

    public void close() {
        // Both locators are stopped before the database closes. Any write attempted after closing
        // is skipped because mDB is null.
        cancelLocationUpdates();
        if (mBoxLocator != null) {
            mBoxLocator.cancelUpdates();
        }
        closeDatabase();
    }

    private synchronized void closeDatabase() {
        try {
            if (mDB != null) {
                mDB.close();
                // Fields are nulled so that the mDB checks in the helpers see the closed state.
                mDB = null;
            }
            if (mDBHelper != null) {
                mDBHelper.close();
                mDBHelper = null;
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in close: " + e);
        }
    }

    public void removeDatabase() {
        // The instance then stays closed until reopen, which starts over with an empty table.
        close();
        removeDatabase(mContext);
    }

    public static void removeDatabase(Context c) {
        Hotspot.hotspotLog(TAG, "removing database " + DATABASE_NAME);
        // Needs only a Context, so the file can be deleted without an open instance.
        // Context.deleteDatabase also removes its journal.
        c.deleteDatabase(DATABASE_NAME);
    }

    public boolean isDisabled() {
        return mDisabled;
    }

    public void setDisabled(boolean disabled) {
        mDisabled = disabled;
    }

    public void setCurrentBssid(String bssid) {
        mCurrentBssid = bssid;
    }

    public String getCurrentBssid() {
        return mCurrentBssid;
    }

    public int getCapacity() {
        return mCapacity;
    }

    public synchronized void setCapacity(int capacity) {
        Hotspot.hotspotLog(TAG, "setCapacity " + capacity);
        mCapacity = capacity;
        // Lowering the open limit deletes the surplus open rows at once. Secure rows are left
        // alone because they keep their own limit.
        trim(false);
    }

    /**
     * @return the number of open hotspot entries.
     */
    public int currentCapacity() {
        return count(0);
    }

    /**
     * @return the number of secure hotspot entries.
     */
    public int currentCapacityWithSecurity() {
        return count(1);
    }

    public boolean isEmpty() {
        // Runs two count queries. With the database closed both return 0, so a closed history
        // reports that it is empty.
        return (count(0) + count(1) == 0);
    }

    private synchronized int count(int secure) {
        if (mDB == null) return 0;
        Cursor c = null;
        try {
            c = mDB.rawQuery("SELECT count(*) FROM " + DATABASE_TABLE + " WHERE secure=" + secure + ";", null);
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in count: " + e);
        } finally {
            if (c != null) c.close();
        }
        return 0;
    }

    private static boolean isSecure(String security) {
        // Matches scan capability strings that list WPA, WEP or RSN. A null string, or one with
        // none of them such as "[ESS]", counts as open.
        return (security != null && (security.contains("WPA") || security.contains("WEP") || security.contains("RSN")));
    }

    /**
     * Removes the least recently connected entries beyond the capacity for open or secure hotspots.
     */
    private void trim(boolean secure) {
        int capacity = secure ? mSecureCapacity : mCapacity;
        // A negative capacity means no limit, so nothing is deleted.
        if (mDB == null || capacity < 0) return;
        try {
            // Keeps the capacity most recently connected rows of one kind: LIMIT -1 OFFSET n
            // selects every row after the first n in lastconnect order. Example: capacity 2 with
            // rows connected at 30, 20 and 10 deletes the row at 10. Capacity 0 deletes every row
            // of that kind.
            mDB.execSQL("DELETE FROM " + DATABASE_TABLE + " WHERE rowid IN (SELECT rowid FROM " + DATABASE_TABLE +
                    " WHERE secure=" + (secure ? 1 : 0) + " ORDER BY lastconnect DESC LIMIT -1 OFFSET " + capacity + ");");
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in trim: " + e);
        }
    }

    private synchronized List<HotspotLocation> query(String selection, String[] selectionArgs) {
        List<HotspotLocation> list = new ArrayList<HotspotLocation>();
        if (mDB == null) return list;
        Cursor c = null;
        try {
            // Rows come newest connection first, so list.get(0) in callers is the most recently
            // connected match.
            c = mDB.query(DATABASE_TABLE, COLUMNS.split(","), selection, selectionArgs, null, null, "lastconnect DESC");
            while (c.moveToNext()) {
                HotspotLocation hsl = new HotspotLocation();
                hsl.mBssid = c.getString(0);
                hsl.mSsid = c.getString(1);
                hsl.mSecurity = c.getString(2);
                hsl.mLatitude = c.getDouble(3);
                hsl.mLongitude = c.getDouble(4);
                hsl.mAccuracy = c.getFloat(5);
                hsl.mProvider = c.getString(6);
                hsl.mTime = c.getLong(7);
                list.add(hsl);
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in query: " + e);
        } finally {
            if (c != null) c.close();
        }
        return list;
    }

    /**
     * Errors are logged and dropped, so callers can't tell a failed write from one that matched no
     * rows.
     */
    private synchronized void execSQL(String cmd, Object[] args) {
        if (mDB == null) return;
        try {
            mDB.execSQL(cmd, args);
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in execSQL: " + e);
        }
    }

    /**
     * @return the entry for the hotspot, or null if there is none.
     */
    public HotspotLocation fetchHistoryEntry(String bssid, String ssid) {
        List<HotspotLocation> list = query("bssid=? and ssid=?", new String[] { bssid, ssid });
        // When several rows share the bssid and ssid, the most recently connected one is returned.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Adds an entry (without location) connected at time, then keeps the open or secure entries within capacity.
     *
     * @return the new entry, or null if it could not be kept.
     */
    public synchronized HotspotLocation addHistoryEntry(String bssid, String ssid, String security, long time) {
        Hotspot.hotspotLog(TAG, "addHistoryEntry " + ssid + " " + bssid + " " + security);
        boolean secure = isSecure(security);
        // The new row has no location (loctime defaults to 0) and a connection count of 0.
        execSQL("INSERT INTO " + DATABASE_TABLE + " (bssid,ssid,security,secure,lastconnect) VALUES (?,?,?,?,?);",
                new Object[] { bssid, ssid, security, secure ? 1 : 0, time });
        // Trimming right after the insert can delete the new row itself, when capacity is 0 or
        // when its time is older than the capacity newest rows of its kind. The fetch below then
        // finds no row, or an older one.
        trim(secure);
        return fetchHistoryEntry(bssid, ssid);
    }

    /**
     * Writes back the security and location of an entry.
     */
    public void updateHistoryEntry(HotspotLocation hsl) {
        Hotspot.hotspotLog(TAG, "updateHistoryEntry " + hsl.mSsid + " " + hsl.mBssid + " " + hsl.mSecurity);
        // secure is recomputed from the security string so count and trim stay consistent when
        // security changes. Every row with this bssid and ssid is updated.
        execSQL("UPDATE " + DATABASE_TABLE + " SET security=?, secure=?, latitude=?, longitude=?, accuracy=?, provider=?, loctime=? WHERE bssid=? and ssid=?;",
                new Object[] { hsl.mSecurity, isSecure(hsl.mSecurity) ? 1 : 0, hsl.mLatitude, hsl.mLongitude, hsl.mAccuracy,
                        hsl.mProvider, hsl.mTime, hsl.mBssid, hsl.mSsid });
    }

    /**
     * Counts a connection to the hotspot now.
     *
     * @return the updated entry, or null if there is none.
     */
    public HotspotLocation bumpHistoryEntryConnectionCount(String bssid, String ssid) {
        // Setting lastconnect to now moves the entry to the front of trim's order and restarts its
        // purge lifetime.
        execSQL("UPDATE " + DATABASE_TABLE + " SET connections=connections+1, lastconnect=? WHERE bssid=? and ssid=?;",
                new Object[] { System.currentTimeMillis(), bssid, ssid });
        return fetchHistoryEntry(bssid, ssid);
    }

    /**
     * Marks the entry as connected now and drops its recorded location, so the entry waits for a new one.
     *
     * @param clearLocation ignored (callers pass true)
     */
    public void touchHistoryEntry(String bssid, String ssid, boolean clearLocation) {
        Hotspot.hotspotLog(TAG, "touchHistoryEntry " + ssid + " " + bssid);
        // loctime 0 makes getLocation return null and drops the row from requestLocationUpdate's
        // loctime>0 query, so the next location request fetches a fresh fix.
        execSQL("UPDATE " + DATABASE_TABLE + " SET lastconnect=?, loctime=0 WHERE bssid=? and ssid=?;",
                new Object[] { System.currentTimeMillis(), bssid, ssid });
    }

    /**
     * Removes the entries not connected to within connection-history-maximum-lifetime-since-last-connect.
     */
    public void purgeExceededLifetime() {
        // Example: the default of 90 days deletes rows whose lastconnect is more than 90 ×
        // 86,400,000 ms before now.
        long lifetime = getPolicy().getValueInteger("connection-history-maximum-lifetime-since-last-connect", 90) * DAY;
        Hotspot.hotspotLog(TAG, "purgeExceededLifetime: entries last connected before " + new Date(System.currentTimeMillis() - lifetime));
        execSQL("DELETE FROM " + DATABASE_TABLE + " WHERE lastconnect<?;", new Object[] { System.currentTimeMillis() - lifetime });
    }

    private void storeLocation(String bssid, Location location) {
        Hotspot.hotspotLog(TAG, "storeLocation " + bssid + " provider = " + location.getProvider() + ", accuracy = " + location.getAccuracy());
        // Rows are matched by bssid only, so every row for that access point gets the location,
        // whatever its ssid.
        execSQL("UPDATE " + DATABASE_TABLE + " SET latitude=?, longitude=?, accuracy=?, provider=?, loctime=? WHERE bssid=?;",
                new Object[] { location.getLatitude(), location.getLongitude(), location.getAccuracy(),
                        location.getProvider(), location.getTime(), bssid });
    }

    /**
     * @return the capabilities of the hotspot in the current scan results, "" if it is not there.
     */
    public String getSecurityCapability(String bssid, String ssid) {
        List<ScanResult> results = HotspotRadioControl.selectWiFiManager(mContext).getScanResults();
        if (results != null) {
            for (ScanResult sr : results) {
                // Scan BSSIDs pass through CoreUtils.stripBssid before the case-insensitive
                // compare, so the given bssid is compared in that stripped form.
                if (bssid.equalsIgnoreCase(CoreUtils.stripBssid(sr.BSSID)) && ssid.equals(sr.SSID)) {
                    return sr.capabilities;
                }
            }
        }
        return "";
    }

    /**
     * A location is accurate enough to record a hotspot when its accuracy is within
     * connection-history-location-accuracy-gps / -network for its provider, -minimum for others.
     */
    public boolean locationIsAccurate(Location location) {
        int limit;
        if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            limit = getPolicy().getValueInteger("connection-history-location-accuracy-gps", 50);
        } else if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
            limit = getPolicy().getValueInteger("connection-history-location-accuracy-network", 200);
        } else {
            limit = getPolicy().getValueInteger("connection-history-location-accuracy-minimum", 500);
        }
        // A location without an accuracy value is never accurate. Example: a 150 m network fix
        // passes the default limit of 200 m, and a 60 m GPS fix fails the 50 m limit.
        return (location.hasAccuracy() && location.getAccuracy() <= limit);
    }

    /**
     * A location is stale when older than connection-history-location-lifetime.
     */
    public boolean locationIsStale(Location location) {
        long lifetime = getPolicy().getValueInteger("connection-history-location-lifetime", 30) * DAY;
        // Example: with the default of 30 days, a fix taken 31 days ago is stale.
        return (System.currentTimeMillis() - location.getTime() > lifetime);
    }

    public boolean locationUpdateInProgress() {
        return mLocationUpdateInProgress;
    }

    /**
     * A device location can place the device when it is no older than connection-history-location-refresh-rate
     * and within connection-history-location-accuracy-minimum.
     */
    private boolean locationIsCurrent(Location location) {
        // Example: the default refresh rate of 300 s accepts a fix up to five minutes old. The
        // accuracy limit is the provider-independent minimum, 500 m by default.
        long refresh = getPolicy().getValueInteger("connection-history-location-refresh-rate", 300) * SECOND;
        return (location.hasAccuracy() && location.getAccuracy() <= getPolicy().getValueInteger("connection-history-location-accuracy-minimum", 500)
                && System.currentTimeMillis() - location.getTime() <= refresh);
    }

    private boolean requestUpdates(HotspotLocator locator, boolean continueUpdates) {
        // With GPS allowed, any provider may answer; otherwise only the network provider is asked.
        // Callbacks are delivered on the main looper.
        if (getPolicy().getValueBoolean("connection-history-location-use-gps")) {
            return locator.requestAnyProviderUpdates(continueUpdates, null, Looper.getMainLooper());
        }
        return locator.requestNetworkUpdates(continueUpdates, null, Looper.getMainLooper());
    }

    private String connectedBssid() {
        WifiInfo wi = HotspotRadioControl.selectWiFiManager(mContext).getConnectionInfo();
        // Returns null when WiFi is not connected, which makes every bssid check in the location
        // flow fail.
        return CoreUtils.isWifiConnected(mContext, wi, true) ? CoreUtils.stripBssid(wi.getBSSID()) : null;
    }

    private void cancelLocationUpdates() {
        if (mLocationLocator != null) {
            mLocationLocator.cancelUpdates();
            mLocationLocator = null;
        }
        mLocationUpdateInProgress = false;
    }

    /**
     * Records the device location for the hotspot the device is connected to: the last known location if it
     * is current and accurate, otherwise the first accurate location update. A previous request is cancelled.
     *
     * @return true while a location update is awaited.
     */
    boolean requestLocationUpdate(final String bssid) {
        cancelLocationUpdates();
        // A location is stored only while the device is still on this bssid, because it stands for
        // where the hotspot is.
        if (bssid == null || !bssid.equalsIgnoreCase(connectedBssid())) {
            Hotspot.hotspotLog(TAG, "requestLocationUpdate: not connected to " + bssid);
            return false;
        }
        // Only rows that already have a location are considered, and the most recently connected
        // one decides whether a new fix is needed.
        List<HotspotLocation> list = query("bssid=? and loctime>0", new String[] { bssid });
        Location recorded = list.isEmpty() ? null : list.get(0).getLocation();
        if (recorded != null && locationIsAccurate(recorded) && !locationIsStale(recorded)) {
            Hotspot.hotspotLog(TAG, "requestLocationUpdate: location of " + bssid + " is up to date");
            return false;
        }
        HotspotLocator locator = new HotspotLocator(mContext);
        Location location = locator.getLastKnownBestLocation();
        // A cached fix is stored without starting updates only if it is both recent and accurate.
        // Otherwise updates are requested and keep coming until locationUpdateReceived ends the
        // request.
        if (location != null && locationIsCurrent(location) && locationIsAccurate(location)) {
            storeLocation(bssid, location);
            return false;
        }
        locator.addUpdateReceiver(new HotspotLocator.HotspotLocationUpdateReceiver() {
            public boolean receivedHotspotLocationUpdate(HotspotLocator l, Location loc, List<HotspotLocation> hsl) {
                // Returns false once locationUpdateReceived ends the request, and true after an
                // inaccurate fix that leaves the request running.
                return !locationUpdateReceived(bssid, loc);
            }
        });
        mLocationLocator = locator;
        // requestUpdates reports whether a provider took the request. When none did, the flag
        // stays false even though the locator is kept.
        mLocationUpdateInProgress = requestUpdates(locator, true);
        Hotspot.hotspotLog(TAG, "requestLocationUpdate: " + bssid + " in progress = " + mLocationUpdateInProgress);
        return mLocationUpdateInProgress;
    }

    /**
     * @return true when the request is over.
     */
    private boolean locationUpdateReceived(String bssid, Location location) {
        // Losing the connection ends the request without storing anything, because a fix taken
        // away from the hotspot would place it wrongly.
        if (!bssid.equalsIgnoreCase(connectedBssid())) {
            Hotspot.hotspotLog(TAG, "locationUpdateReceived: no longer connected to " + bssid);
        } else if (locationIsAccurate(location)) {
            storeLocation(bssid, location);
        } else {
            Hotspot.hotspotLog(TAG, "locationUpdateReceived: inaccurate location, accuracy = " + location.getAccuracy());
            return false;
        }
        // Reached when the fix is stored and when the connection is gone. Both clear
        // mLocationLocator and the in-progress flag.
        cancelLocationUpdates();
        return true;
    }

    /**
     * @return the recorded hotspots whose bounding box overlaps the one of the location; boxes are
     * connection-history-additional-error-radius plus the location's accuracy around it.
     */
    private List<HotspotLocation> locationsNear(Location location) {
        // The default extra radius is a quarter mile, 5280 / 4 = 1320 feet, converted to meters.
        double radius = getPolicy().getValueDouble("connection-history-additional-error-radius", HotspotLocator.feetToMeters(5280.0 / 4.0));
        HotspotLocator.BoundingBox box = HotspotLocator.calculateBoundingBox(location, radius);
        List<HotspotLocation> near = new ArrayList<HotspotLocation>();
        // Every located row is tested against the box, so the cost grows with the number of
        // located entries.
        for (HotspotLocation hsl : query("loctime>0", null)) {
            if (box.overlaps(HotspotLocator.calculateBoundingBox(hsl, radius))) {
                near.add(hsl);
            }
        }
        return near;
    }

    private HotspotLocator newBoxLocator() {
        // Any pending box request is cancelled first, so only the latest check's request stays
        // active.
        if (mBoxLocator != null) {
            mBoxLocator.cancelUpdates();
        }
        mBoxLocator = new HotspotLocator(mContext);
        return mBoxLocator;
    }

    private void setUnacceptableLocationBackoffPeriod() {
        // Example: with the default of 15 minutes, enableWifiIfInsideBox returns at once until now
        // + 900,000 ms.
        long until = System.currentTimeMillis() + getPolicy().getValueInteger("connection-history-unacceptable-location-backoff-period", 15) * MINUTE;
        Hotspot.hotspotLog(TAG, "X-Radio: location out of range, ignoring location requests until " + new Date(until));
        mContext.getSharedPreferences("hotspotservice", 0).edit().putLong(UNACCEPTABLE_LOCATION_BACKOFF_UNTIL_TS_PREF, until).commit();
    }

    public void clearUnAcceptableLocationBackoffPeriod() {
        mContext.getSharedPreferences("hotspotservice", 0).edit().remove(UNACCEPTABLE_LOCATION_BACKOFF_UNTIL_TS_PREF).commit();
    }

    public void clearWifiEnableAttemptPeriod() {
        mContext.getSharedPreferences("hotspotservice", 0).edit().remove(WIFI_ENABLE_ATTEMPT_UNTIL_TS_PREF).commit();
    }

    public void clearWifiEnableBackoffPeriod() {
        mContext.getSharedPreferences("hotspotservice", 0).edit().remove(WIFI_ENABLE_BACKOFF_UNTIL_TS_PREF).commit();
    }

    /**
     * Turns WiFi on when the device is near a recorded hotspot. Attempts run for
     * connection-history-wifi-enable-attempt-period, then pause for connection-history-wifi-enable-backoff-period;
     * a location out of range pauses them for connection-history-unacceptable-location-backoff-period.
     */
    void enableWifiIfInsideBox() {
        long now = System.currentTimeMillis();
        SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", 0);
        // Checks run in this order: the WiFi back off, then the location back off, then the
        // attempt window. Any active back off ends the call before a location is fetched.
        if (now <= prefs.getLong(WIFI_ENABLE_BACKOFF_UNTIL_TS_PREF, 0)) {
            Hotspot.hotspotLog(TAG, "X-Radio: within wifi enable back off period until " + new Date(prefs.getLong(WIFI_ENABLE_BACKOFF_UNTIL_TS_PREF, 0)));
            return;
        }
        if (now <= prefs.getLong(UNACCEPTABLE_LOCATION_BACKOFF_UNTIL_TS_PREF, 0)) {
            Hotspot.hotspotLog(TAG, "X-Radio: within unacceptable location back off period until " + new Date(prefs.getLong(UNACCEPTABLE_LOCATION_BACKOFF_UNTIL_TS_PREF, 0)));
            return;
        }
        long attemptUntil = prefs.getLong(WIFI_ENABLE_ATTEMPT_UNTIL_TS_PREF, -1);
        // -1 means no attempt window is open, so the first call after a back off opens one.
        // Example: the default of 30 minutes opens a window until now + 1,800,000 ms. The first
        // call after it expires removes the window and sets a 60 minute back off instead of
        // attempting.
        if (attemptUntil == -1) {
            attemptUntil = now + getPolicy().getValueInteger("connection-history-wifi-enable-attempt-period", 30) * MINUTE;
            prefs.edit().putLong(WIFI_ENABLE_ATTEMPT_UNTIL_TS_PREF, attemptUntil).commit();
        } else if (now > attemptUntil) {
            long backoffUntil = now + getPolicy().getValueInteger("connection-history-wifi-enable-backoff-period", 60) * MINUTE;
            prefs.edit().remove(WIFI_ENABLE_ATTEMPT_UNTIL_TS_PREF).putLong(WIFI_ENABLE_BACKOFF_UNTIL_TS_PREF, backoffUntil).commit();
            Hotspot.hotspotLog(TAG, "X-Radio: wifi enable attempt period over, backing off until " + new Date(backoffUntil));
            return;
        }

        HotspotLocator locator = newBoxLocator();
        Location location = locator.getLastKnownBestLocation();
        // A current cached fix is used directly. Otherwise a single, non-continuing request is
        // made, and its update is handed to enableWifiNear.
        if (location != null && locationIsCurrent(location)) {
            enableWifiNear(location);
        } else {
            locator.addUpdateReceiver(new HotspotLocator.HotspotLocationUpdateReceiver() {
                public boolean receivedHotspotLocationUpdate(HotspotLocator l, Location loc, List<HotspotLocation> hsl) {
                    enableWifiNear(loc);
                    return false;
                }
            });
            Hotspot.hotspotLog(TAG, "X-Radio: requesting location, provider available = " + requestUpdates(locator, false));
        }
    }

    private void enableWifiNear(Location location) {
        // A fix that is not current is treated like being far from every hotspot, so it also
        // starts the location back off.
        List<HotspotLocation> near = locationIsCurrent(location) ? locationsNear(location) : new ArrayList<HotspotLocation>();
        if (near.isEmpty()) {
            setUnacceptableLocationBackoffPeriod();
            return;
        }
        Hotspot.hotspotLog(TAG, "X-Radio: near " + near.size() + " known hotspots, e.g. " + near.get(0).mSsid + ", enabling wifi");
        HotspotService hs = HotspotService.getInstance();
        // Without a running service, WiFi is not switched on even when hotspots are near.
        if (hs != null) {
            hs.getHotspotRadioControl().triggerEnableWifi(HotspotRadioControl.TRIGGER_LOCATION, false);
        }
    }

    /**
     * Turns WiFi off when the current location is outside the bounding boxes of all recorded hotspots.
     * Without a current location, one is requested for the next check.
     */
    public void disableWifiIfOutsideBox() {
        HotspotLocator locator = newBoxLocator();
        Location location = locator.getLastKnownBestLocation();
        // No receiver is added here, so this call never acts on the fix it requests.
        if (location == null || !locationIsCurrent(location)) {
            Hotspot.hotspotLog(TAG, "X-Radio: no current location, requesting one, provider available = " + requestUpdates(locator, false));
            return;
        }
        if (!locationsNear(location).isEmpty()) {
            Hotspot.hotspotLog(TAG, "X-Radio: inside the box of a known hotspot, keeping wifi on");
            return;
        }
        Hotspot.hotspotLog(TAG, "X-Radio: outside the box of every known hotspot, disabling wifi");
        // The back off also stops enableWifiIfInsideBox from turning WiFi straight back on for
        // that period.
        setUnacceptableLocationBackoffPeriod();
        HotspotService hs = HotspotService.getInstance();
        if (hs != null) {
            hs.getHotspotRadioControl().triggerDisableWifi(HotspotRadioControl.TRIGGER_LOCATION);
        }
    }

    private HotspotPolicy getPolicy() {
        HotspotService hs = HotspotService.getInstance();
        // The running service's policy is preferred. The local fallback is built once and reused
        // after that.
        if (hs != null && hs.getHotspotPolicy() != null) {
            return hs.getHotspotPolicy();
        }
        if (mPolicy == null) {
            mPolicy = new HotspotPolicy(mContext);
        }
        return mPolicy;
    }

    /**
     * Records the location of the hotspot the device is connected to.
     */
    public static class LocationTask extends HotspotSchedulableTask {
        public final static String TYPE = LocationTask.class.getName();
        public final static String ACCUMULATED_TIME = "connection-history-location-task-acc-time";
        private static final String TAG = "LocationTask";
        private static final String BSSID_PARAM = "bssid";

        public LocationTask(String bssid, HotspotService hs) {
            super(hs);
            // The bssid is carried as a scheduler parameter, and the task is due now.
            mSchedulerItem = new HotspotSchedulerItem(getType(), System.currentTimeMillis(), BSSID_PARAM, bssid);
        }

        public String getType() {
            return TYPE;
        }

        public static void setAccumulatedTime(long ts) {
            HotspotService hs = HotspotService.getInstance();
            if (hs != null) {
                SharedPreferences prefs = hs.getContext().getSharedPreferences("hotspotservice", 0);
                prefs.edit().putLong(ACCUMULATED_TIME, ts).commit();
            }
        }

        public static long getAccumulatedTime() {
            HotspotService hs = HotspotService.getInstance();
            if (hs != null) {
                return hs.getContext().getSharedPreferences("hotspotservice", 0).getLong(ACCUMULATED_TIME, 0);
            }
            return 0;
        }

        public void execute() {
            Date currts = new Date();
            Hotspot.hotspotLog(TAG, "called execute for " + TYPE);
            // The task is registered as running for the duration of execute, and the finally block
            // unregisters it even after an error.
            mHotspotService.getHotspotScheduler().addRunningTask(TYPE);
            try {
                HotspotConnectionHistory history = mHotspotService.getHotspotConnectionHistory();
                String bssid = mSchedulerItem.getParameter(BSSID_PARAM);
                // A disabled history skips the request, but the run time is still added.
                if (history == null || history.isDisabled()) {
                    Hotspot.hotspotLog(TAG, "connection history is disabled");
                } else {
                    history.requestLocationUpdate(bssid);
                }
            } catch (Throwable t) {
                Hotspot.hotspotLogStackTrace(TAG, t);
            } finally {
                Date now = new Date();
                // Adds this run's wall-clock duration to the total kept in preferences. Without a
                // service the total is neither read nor written.
                setAccumulatedTime(getAccumulatedTime() + (now.getTime() - currts.getTime()));
                mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
            }
        }
    }

    /**
     * Turns WiFi on near known hotspots.
     */
    public static class WifiEnablerTask extends HotspotSchedulableTask {
        public final static String TYPE = WifiEnablerTask.class.getName();
        public final static String ACCUMULATED_TIME = "connection-history-wifi-enabler-task-acc-time";
        private static final String TAG = "WifiEnablerTask";

        /**
         * Runs at the next scheduler run.
         *
         * @param immediate ignored (callers pass true)
         */
        public WifiEnablerTask(boolean immediate, HotspotService hs) {
            super(hs);
            // getNextScheduleTime returns INVALID_SCHEDULE_TIME when the service has no policy or
            // the interval is not positive.
            mSchedulerItem = new HotspotSchedulerItem(getType(), getNextScheduleTime());
        }

        public WifiEnablerTask(HotspotSchedulerItem item, HotspotService hs) {
            super(item, hs);
        }

        public String getType() {
            return TYPE;
        }

        public static void setAccumulatedTime(long ts) {
            HotspotService hs = HotspotService.getInstance();
            if (hs != null) {
                SharedPreferences prefs = hs.getContext().getSharedPreferences("hotspotservice", 0);
                prefs.edit().putLong(ACCUMULATED_TIME, ts).commit();
            }
        }

        public static long getAccumulatedTime() {
            HotspotService hs = HotspotService.getInstance();
            if (hs != null) {
                return hs.getContext().getSharedPreferences("hotspotservice", 0).getLong(ACCUMULATED_TIME, 0);
            }
            return 0;
        }

        public long getNextScheduleTime() {
            HotspotPolicy policy = mHotspotService.getHotspotPolicy();
            if (policy == null) {
                Hotspot.hotspotLog(TAG, "null policy");
                return INVALID_SCHEDULE_TIME;
            }
            // The interval is only validated here, and the time returned comes from
            // getBaseScheduleTime. Example: a policy value of 0 gives 0 ms and returns
            // INVALID_SCHEDULE_TIME.
            long millisec = policy.getValueInteger("connection-history-wifi-enable-task-schedule-interval", 300) * SECOND;
            if (millisec <= 0) {
                Hotspot.hotspotLog(TAG, "invalid schedule interval");
                return INVALID_SCHEDULE_TIME;
            }
            return getBaseScheduleTime();
        }

        public void execute() {
            Date currts = new Date();
            Hotspot.hotspotLog(TAG, "called execute for " + TYPE);
            mHotspotService.getHotspotScheduler().addRunningTask(TYPE);
            try {
                HotspotConnectionHistory history = mHotspotService.getHotspotConnectionHistory();
                WiFiManager wm = mHotspotService.getWiFiManager();
                if (history == null || history.isDisabled()) {
                    Hotspot.hotspotLog(TAG, "connection history is disabled");
                } else if (wm != null && wm.isWifiEnabled()) {
                    Hotspot.hotspotLog(TAG, "wifi already enabled");
                } else {
                    // Reached only when WiFi is off or its state couldn't be read.
                    history.enableWifiIfInsideBox();
                }
            } catch (Throwable t) {
                Hotspot.hotspotLogStackTrace(TAG, t);
            } finally {
                Date now = new Date();
                setAccumulatedTime(getAccumulatedTime() + (now.getTime() - currts.getTime()));
                mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
            }
        }
    }
}
