/*
 * Keeps a SQLite record of Wi-Fi access points seen in scans, one row per ssid and bssid pair with
 * a state and reporting counters, plus a second table with one row per distinct day each pair was
 * seen. dbOpen must succeed before the database methods do anything; until then they return early
 * with null, -1 or no effect. setCurrentTime supplies the clock that submit and compact use,
 * submit records sightings, and getQualifyingLearning prunes old data before picking
 * learning-state pairs seen on enough days. Setters then move pairs through states and track
 * connections and sent intents. A single pending-notification slot is kept in SharedPreferences
 * rather than in the database.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

public class HotspotOftSeenStore {
    private static final String TAG = HotspotOftSeenStore.class.getSimpleName();
    
    /**
     * Values of the state column; 0 is also the column default, so rows inserted by submit start
     * in STATE_LEARNING.
     */
    public static final int STATE_LEARNING     = 0;
    public static final int STATE_REPORTING    = 1;
    public static final int STATE_MONITORING   = 2;
    public static final int STATE_IGNORING     = 3;
    public static final int STATE_MISSED_DIALOG= 4;
    
    /**
     * Values of the secure column as written by submit; getSecurity returns one of these, or -1
     * when no row exists.
     */
    public static final int ENTRY_SECURE_UNKNOWN      = 0;
    public static final int ENTRY_SECURE_WEP          = 1;
    public static final int ENTRY_SECURE_WPA          = 2;

    private Context mContext                    = null;
    private SQLiteDatabase mDB                  = null;
    private DBHelper mDBHelper                  = null;
    /**
     * Clock in milliseconds used by submit and compact; stays -1 until setCurrentTime is called.
     */
    private long timeNow                        = -1;
    
    
    /**
     * Keys in the "hotspotservice" SharedPreferences file; they hold one pending notification at a
     * time.
     */
    private static final String SETTING_NOTIFICATION_PENDING        = "pending-notice";
    private static final String SETTING_NOTIFICATION_PENDING_BSSID  = "pending-notice-bssid";
    private static final String SETTING_NOTIFICATION_PENDING_SSID   = "pending-notice-ssid";
    
    private static final String DATABASE_NAME           = "oftseenstore.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs.
     */
    private static final int DATABASE_VERSION           = 2;
    private static final String MAIN_DATABASE_TABLE     = "maintable";
    private static final String DAYS_SEEN_DATABASE_TABLE= "daysseentable";
    
    public HotspotOftSeenStore(Context c) {
        mContext = c;
    }
    
    /**
     * Nulls both references after closing them so a later dbOpen builds a new helper and reopens
     * the database; exceptions are logged, not thrown.
     */
    public synchronized void dbClose() {
        try {
            if (mDB != null) {
                mDB.close();
                mDB = null;
            }
            
            if (mDBHelper != null) {
                mDBHelper.close();
                mDBHelper = null;
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in dbClose: " + e);
        }
    }
    
    /**
     * Creates the helper lazily; getWritableDatabase runs DBHelper.onCreate or onUpgrade when
     * needed. Returns true if the database was already open or opened now; on failure mDB stays
     * null, so the other database methods do nothing.
     */
    public synchronized boolean dbOpen() {
        boolean retVal = false;
        try {
            if (mDBHelper == null) mDBHelper = new DBHelper(mContext);
            if (mDB == null) {
                mDB = mDBHelper.getWritableDatabase();
                if (mDB == null) {
                    Hotspot.hotspotLog(TAG, "Opening db failed");
                } else {
                    retVal = true;
                }
            } else {
                retVal = true;
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in dbOpen: " + e);
        }
        return retVal;
    }
    
    /**
     * Must be called before submit or getQualifyingLearning; otherwise lastseen is written as -1
     * and compact computes its cutoff from -1.
     */
    synchronized void setCurrentTime(long t) {
        timeNow = t;
    }
    
    /**
     * In-memory copy of one maintable row. getQualifyingLearning fills only ssid and bssid;
     * getNonLearning also loads state, times and the intent count. The handle lets the setters
     * write changes back to the store.
     */
    static class OftSeenHotspot {
        String ssid;
        String bssid;
        long lastSeen;
        int state;
        long lastConnected;
        long lastSentIntent;
        int numSentIntent;
        
        private HotspotOftSeenStore handle;
        
        OftSeenHotspot(HotspotOftSeenStore h) {
            handle = h;
        }
        
        /**
         * Writes to the database first, then updates the local field; the local field changes even
         * when the store is closed and the write is skipped.
         */
        void setState(int state) {
            handle.setState(this.ssid, this.bssid, state);
            this.state = state;
        }
        
        /**
         * Local counters are cleared only when the store is open, so the object stays in step with
         * the row.
         */
        void resetReportingCounters() {
            if (handle.mDB != null) {
                handle.resetReportingCounters(this.ssid, this.bssid);
                this.lastSentIntent = 0;
                this.numSentIntent = 0;
            }
        }
  
    };
    
    /**
     * Records one scan sighting. An existing pair gets its lastseen set to timeNow and, when the
     * sighting falls on a new UTC day, one more daysseentable row. An unknown pair gets a new
     * maintable row plus its first day row.
     */
    synchronized void submit(ScanEntry scan) {
        if (mDB == null) return;
        Cursor c = null;
        try {
            String columns[] = new String[] { "lastseen" };
            // The stored ssid is this string; log lines elsewhere pass it through
            // CoreUtils.unhexString.
            String hexSsid = scan.ssid.getString();
            String bssid = scan.bssid;
            String selection = "ssid=? and bssid=?";
            String[] selectionArgs = new String[] { hexSsid, bssid };
            c = mDB.query(MAIN_DATABASE_TABLE, columns, selection, selectionArgs, null, null, null);
            if ((c != null) && (c.getCount() > 0) && c.moveToFirst()) {
                Hotspot.hotspotLog(TAG, "Submitting " + scan.ssid.toString() + " " + bssid + ": updating");
                
                // Both timestamps are read in UTC so the day comparison does not depend on the
                // device time zone.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                long tmp = c.getLong(c.getColumnIndex("lastseen"));
                cal.setTimeInMillis(tmp);
                int dayOfYearPrevious = cal.get(Calendar.DAY_OF_YEAR);
                cal.setTimeInMillis(timeNow);
                int dayOfYearNow = cal.get(Calendar.DAY_OF_YEAR);
                
                // Example: lastseen 23:50 UTC on day 100 and timeNow 00:10 UTC on day 101 give 100
                // != 101, so a day row is added; two sightings on day 101 add only one.
                if (dayOfYearPrevious != dayOfYearNow) {
                	Hotspot.hotspotLog(TAG, "Updating " + scan.ssid.toString() + " " + bssid + ": one more unique day");
                	String cmd = "INSERT INTO " + DAYS_SEEN_DATABASE_TABLE;
                	cmd += " (ssid,bssid,date) ";
                	// date() is SQLite's current UTC date, taken from the system clock rather than
                	// from timeNow.
                	cmd += " VALUES (?,?, date()" + ");";
                	mDB.execSQL(cmd, new Object[] { hexSsid, bssid });
                }
                
                String cmd = "UPDATE " + MAIN_DATABASE_TABLE;
                // Runs after the day check, because that check reads the old lastseen.
                cmd += " SET lastseen = " + timeNow + " WHERE ssid=? and bssid=?;";
                mDB.execSQL(cmd, new Object[] { hexSsid, bssid });
            } else {
                Hotspot.hotspotLog(TAG, "Submitting " + scan.ssid.toString() + " " + bssid + ": inserting");
                String cmd = "INSERT INTO " + MAIN_DATABASE_TABLE;
                int secureFlag = 0;
                // WPA is tested before WEP, so a capabilities string containing both is stored as
                // ENTRY_SECURE_WPA; anything else stays ENTRY_SECURE_UNKNOWN.
                if (scan.capabilities.contains("WPA")) {
                    secureFlag = ENTRY_SECURE_WPA;
                } else if (scan.capabilities.contains("WEP")) {
                    secureFlag = ENTRY_SECURE_WEP;
                } else {
                    Hotspot.hotspotLog(TAG, "Unknown security type: " + scan.capabilities);
                }
                cmd += " (ssid,bssid,secure,lastseen) ";
                cmd += " VALUES (?,?," + secureFlag + "," + timeNow + ");";
                mDB.execSQL(cmd, new Object[] { hexSsid, bssid });
       
                cmd = "INSERT INTO " + DAYS_SEEN_DATABASE_TABLE;
                cmd += " (ssid,bssid,date) ";
                cmd += " VALUES (?,?, date()" + ");";
                mDB.execSQL(cmd, new Object[] { hexSsid, bssid });
            }
        } catch (SQLException e) {
            Hotspot.hotspotLog(TAG, "Exception in submit " + e);
        } finally {
            if (c != null) c.close();
        }
    }
    
    /**
     * First prunes with compact(timePeriod), then counts day rows per pair ("1,2" groups by the
     * first two result columns, "3 DESC" sorts by the count). Pairs with at least minUniqueDays
     * days whose maintable state is learning are returned. Returns null if daysseentable is empty
     * or on error, and an empty array if rows exist but none qualify.
     */
    synchronized OftSeenHotspot[] getQualifyingLearning(int minUniqueDays, int timePeriod) {
        if (mDB == null) return null;
        OftSeenHotspot[] ret = null;
        Hotspot.hotspotLog(TAG, "getQualifyingLearning minUniqueDays: " + minUniqueDays + " timePeriod: " + timePeriod);
        Cursor c = null;
        try {
        	compact(timePeriod);
        	
            String columns[] = new String[] { "ssid", "bssid", "count(*)"};
            c = mDB.query(DAYS_SEEN_DATABASE_TABLE, columns, null, null, "1,2", null, "3 DESC");
            if ((c != null) && (c.getCount() > 0) && c.moveToFirst()) {
                int n = c.getCount();
                Vector<OftSeenHotspot> oftSeenHotspotList = new Vector<OftSeenHotspot>(n);
                for (int i = 0; i < n; i++) {
                    
                    // The column is looked up by its literal name "count(*)", so the name must
                    // match the third entry in columns.
                    int datesSeenCount = c.getInt(c.getColumnIndex("count(*)"));
                    
                    // Example: minUniqueDays 3 keeps a pair with 4 day rows and skips one with 2.
                    if (datesSeenCount >= minUniqueDays) {
                        String s = c.getString(c.getColumnIndex("ssid"));
                        String b = c.getString(c.getColumnIndex("bssid"));
                        // getState returns -1 when the pair has no maintable row, so day rows left
                        // after compact deleted that row are skipped; the nested call reenters the
                        // same lock.
                        if (getState(s, b) == STATE_LEARNING) {
                            OftSeenHotspot h = new OftSeenHotspot(this);
                            Hotspot.hotspotLog(TAG, "X-HND-Learning " + "getQualifyingLearning: including " + CoreUtils.unhexString(s) + " " + b);
                            h.ssid = s;
                            h.bssid = b;
                            oftSeenHotspotList.add(h);
                        }
                    }
                    if (!c.moveToNext()) break;
                }
                ret = new OftSeenHotspot[oftSeenHotspotList.size()];
                ret = oftSeenHotspotList.toArray(ret);
            }
        } catch (SQLException e) {
            Hotspot.hotspotLog(TAG, "Exception in getQualifyingLearning " + e);
        } finally {
            if (c != null) c.close();
        }
        return ret;
    }
    
    /**
     * Returns every pair whose state is not learning, with its times and intent count. Returns
     * null when there are none or when the query fails.
     */
    synchronized OftSeenHotspot[] getNonLearning() {
        if (mDB == null) return null;
        OftSeenHotspot[] ret = null;
        Cursor c = null;
        try {
            String columns[] = new String[] { "ssid", "bssid", "secure", "state", "lastseen", "lastconnected", "lastsentintent", "numintentsent"};
            String selection = "state" + "<>" + STATE_LEARNING;
            c = mDB.query(MAIN_DATABASE_TABLE, columns, selection, null, null, null, null);
            if ((c != null) && (c.getCount() > 0) && c.moveToFirst()) {
                int n = c.getCount();
                ret = new OftSeenHotspot[n];
                for (int i = 0; i < n; i++) {
                    OftSeenHotspot hotspot = new OftSeenHotspot(this);
                    hotspot.ssid = c.getString(c.getColumnIndex("ssid"));
                    hotspot.bssid = c.getString(c.getColumnIndex("bssid"));
                    Hotspot.hotspotLog(TAG, "getNonLearning: including " + CoreUtils.unhexString(hotspot.ssid) + " " + hotspot.bssid);
                    hotspot.state = c.getInt(c.getColumnIndex("state"));
                    hotspot.lastSeen = c.getLong(c.getColumnIndex("lastseen"));
                    hotspot.lastConnected = c.getLong(c.getColumnIndex("lastconnected"));
                    hotspot.lastSentIntent = c.getLong(c.getColumnIndex("lastsentintent"));
                    hotspot.numSentIntent = c.getInt(c.getColumnIndex("numintentsent"));
                    ret[i] = hotspot;
                    if (!c.moveToNext()) break;
                }
            }
        } catch (SQLException e) {
            Hotspot.hotspotLog(TAG, "Exception in getNonLearning" + e);
            ret = null;
        } finally {
            if (c != null) c.close();
        }
        return ret;
    }
    
    /**
     * Deletes the pair from both tables, so its day count starts from zero if it is seen again.
     */
    synchronized void remove(OftSeenHotspot h) {
        if (mDB == null) return;
        Hotspot.hotspotLog(TAG, "remove " + h.ssid + " " + h.bssid);
        try {
            String cmd = "DELETE FROM " + MAIN_DATABASE_TABLE;
            cmd += " WHERE ssid=? and bssid=?" + ";";
            mDB.execSQL(cmd, new Object[] { h.ssid, h.bssid });
            
            cmd = "DELETE FROM " + DAYS_SEEN_DATABASE_TABLE;
            cmd += " WHERE ssid=? and bssid=?" + ";";
            mDB.execSQL(cmd, new Object[] { h.ssid, h.bssid });
        } catch (SQLException e) {
            Hotspot.hotspotLog(TAG, "Exception in remove" + e);
        }
    }
    
    /**
     * Clears all day rows, including those of non-learning pairs, but keeps non-learning maintable
     * rows.
     */
    public synchronized void removeAllLearning() {
        if (mDB == null) return;
        Hotspot.hotspotLog(TAG, "remove all learning hotspots and clear days seen ");
        try {
            String cmd = "DELETE FROM " + MAIN_DATABASE_TABLE;
            cmd += " WHERE state=" + STATE_LEARNING + ";";
            mDB.execSQL(cmd);
            
            cmd = "DELETE FROM " + DAYS_SEEN_DATABASE_TABLE + ";";
            mDB.execSQL(cmd);
            
        } catch (SQLException e) {
            Hotspot.hotspotLog(TAG, "Exception in removeAllLearning" + e);
        }
    }
    
    /**
     * Empties both tables; the schema is kept.
     */
    synchronized void reset() {
        if (mDB == null) return;
        Hotspot.hotspotLog(TAG, "reset");
        try {
            
            String cmd = "DELETE FROM " + MAIN_DATABASE_TABLE + ";";
            mDB.execSQL(cmd);
            
            cmd = "DELETE FROM " + DAYS_SEEN_DATABASE_TABLE + ";";
            mDB.execSQL(cmd);
        } catch (SQLException e) {
            Hotspot.hotspotLog(TAG, "Exception in reset" + e);
        }
    }
    
    /**
     * Caller must hold the lock, as getQualifyingLearning does. Learning rows whose lastseen is
     * more than numLastSeenDays calendar days before timeNow are deleted, and non-learning rows
     * are kept. The calendar uses the default time zone, while the day-row cutoff uses SQLite's
     * 'now'.
     */
    private void compact(int numLastSeenDays) {
        if (mDB == null) return;
        
        GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
        cal.setTimeInMillis(timeNow);
        cal.add(Calendar.DAY_OF_YEAR,-numLastSeenDays);
        long lastSeenTimeCutoff = cal.getTimeInMillis();
        
        try {
            String cmd = "DELETE FROM " + MAIN_DATABASE_TABLE;
            cmd += " WHERE lastseen<" + lastSeenTimeCutoff + " and state=" + STATE_LEARNING + ";";
            mDB.execSQL(cmd);
            
            cmd = "DELETE FROM " + DAYS_SEEN_DATABASE_TABLE;
            // Example: numLastSeenDays 7 deletes day rows dated 7 or more days ago, keeping today
            // and the previous 6 days.
            cmd += " WHERE date<=date('now', '-" + numLastSeenDays + " day')" + ";";
            mDB.execSQL(cmd);
        } catch (SQLException e) {
            Hotspot.hotspotLog(TAG, "Exception in compact" + e);
        }
    }
    
    /**
     * Moving to STATE_MONITORING also stamps lastconnected with HotspotUtil.timeNow() (not the
     * timeNow field); the stamp is attempted even if the state update failed.
     */
    public synchronized void setState(String ssid, String bssid, int state) {
        if (mDB == null) return;
        Hotspot.hotspotLog(TAG, "setState " + ssid + " " + bssid + ": " + state);
        try {
            String cmd = "UPDATE " + MAIN_DATABASE_TABLE;
            cmd += " SET state = " + state + " WHERE ssid=? and bssid=?;";
            mDB.execSQL(cmd, new Object[] { ssid, bssid });
           
        } catch (SQLException e) {
            Hotspot.hotspotLog(TAG, "Exception in setState" + e);
        }
        
        if (state == STATE_MONITORING) {
            setLastConnected(ssid, bssid, HotspotUtil.timeNow());
        }
    }
    
    /**
     * Returns -1 when the store is closed, the pair has no row, or the query throws.
     */
    synchronized int getState(String ssid, String bssid) {
        if (mDB == null) return -1;
        Cursor c = null;
        try {
            String columns[] = new String[] { "state" };
            String selection = "ssid=? and bssid=?";
            String[] selectionArgs = new String[] { ssid, bssid };
            c = mDB.query(MAIN_DATABASE_TABLE, columns, selection, selectionArgs, null, null, null, null);
            if ((c.getCount() > 0) && c.moveToFirst()) {
                int ret = c.getInt(c.getColumnIndex("state"));
                Hotspot.hotspotLog(TAG, "getState " + CoreUtils.unhexString(ssid) + " " + bssid + ": " + ret);
                return ret;
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getState" + e);
        } finally {
            if (c != null) c.close();
        }
        return -1;
    }
    
    /**
     * Only pairs currently in STATE_MONITORING get a new lastconnected. The bssid is first passed
     * through CoreUtils.unStripBssid, while ssid is used as given. A null ssid or bssid turns both
     * into empty strings before the lookup.
     */
    synchronized void setLastConnected(String ssid, String bssid) {
        if((ssid != null) && (bssid != null)){
            bssid = CoreUtils.unStripBssid(bssid);
        }else{
            ssid = "";
            bssid = "";
        }
        if (getState(ssid, bssid) == STATE_MONITORING) {
            setLastConnected(ssid, bssid, HotspotUtil.timeNow());
        }
    }
    
    /**
     * Writes the time without checking state; callers do that check.
     */
    private void setLastConnected(String ssid, String bssid, long time) {
        if (mDB == null) return;
        Hotspot.hotspotLog(TAG, "X-DS-Monitoring connected to " + CoreUtils.unhexString(ssid) + " " + bssid + ": " + time);
        try {
            String cmd = "UPDATE " + MAIN_DATABASE_TABLE;
            cmd += " SET lastconnected = " + time + " WHERE ssid=? and bssid=?;";
            mDB.execSQL(cmd, new Object[] { ssid, bssid });
        } catch (SQLException e) {
            Hotspot.hotspotLog(TAG, "Exception in setLastConnected" + e);
        }
    }
    
    public synchronized int getSecurity(String ssid, String bssid) {
        if (mDB == null) return -1;
        Cursor c = null;
        try {
            String columns[] = new String[] { "secure" };
            String selection = "ssid=? and bssid=?";
            String[] selectionArgs = new String[] { ssid, bssid };
            c = mDB.query(MAIN_DATABASE_TABLE, columns, selection, selectionArgs, null, null, null, null);
            if ((c.getCount() > 0) && c.moveToFirst()) {
                int ret = c.getInt(c.getColumnIndex("secure"));
                Hotspot.hotspotLog(TAG, "getSecurity " + ssid + " " + bssid + ": " + ret);
                return ret;
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getSecurity" + e);
        } finally {
            if (c != null) c.close();
        }
        return -1;
    }
    
    
    /**
     * Zeroes lastsentintent and numintentsent, which setLastSentIntent then counts up from again.
     */
    public synchronized void resetReportingCounters(String ssid, String bssid) {
        if (mDB == null) return;
        Hotspot.hotspotLog(TAG, "resetReportingCounters, ssid="+ssid + " bssid=" + bssid);
        try {
            String cmd = "UPDATE " + MAIN_DATABASE_TABLE;
            cmd += " SET lastsentintent = 0, numintentsent = 0 WHERE ssid=? and bssid=?;";
            mDB.execSQL(cmd, new Object[] { ssid, bssid });
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in resetReportingCounters" + e);
        }
    }
    
    /**
     * Returns -1 when the pair has no row or the query fails.
     */
    private int getNumIntentSent(String ssid, String bssid) {
        if (mDB == null) return -1;
        Cursor c = null;
        try {
            String columns[] = new String[] { "numintentsent" };
            String selection = "ssid=? and bssid=?";
            String[] selectionArgs = new String[] { ssid, bssid };
            c = mDB.query(MAIN_DATABASE_TABLE, columns, selection, selectionArgs, null, null, null, null);
            if ((c.getCount() > 0) && c.moveToFirst()) {
                int ret = c.getInt(c.getColumnIndex("numintentsent"));
                Hotspot.hotspotLog(TAG, "getNumIntentSent " + ssid + " " + bssid + ": " + ret);
                return ret;
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getNumIntentSent" + e);
        } finally {
            if (c != null) c.close();
        }
        return -1;
    }
    
    /**
     * Read and write run under the same lock, so no other synchronized call can change the count
     * between them. Example: a stored count of 2 becomes 3; with no row, -1 becomes 0 and the
     * update matches nothing.
     */
    public synchronized void setLastSentIntent(String ssid, String bssid, long time) {
        if (mDB == null) return;
        
        int numIntentSent = getNumIntentSent(ssid, bssid);
        numIntentSent++;
        
        Hotspot.hotspotLog(TAG, "setLastSentIntent: numSentIntent: " + numIntentSent);
        
        try {
            String cmd = "UPDATE " + MAIN_DATABASE_TABLE;
            cmd += " SET lastsentintent = " + time + ", numintentsent = " + numIntentSent + " WHERE ssid=? and bssid=?;";
            mDB.execSQL(cmd, new Object[] { ssid, bssid });
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in setLastSentIntent" + e);
        }
    }
    
    /**
     * Overwrites the single pending slot each time; commit writes synchronously. Needs no open
     * database.
     */
    public void setNotificationPending(String ssid, String bssid, boolean on) {
        Hotspot.hotspotLog(TAG, "setNotificationPending " + ssid + " " + bssid + ": " + on);
        SharedPreferences settings = mContext.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.putBoolean(SETTING_NOTIFICATION_PENDING, on);
        preferencesEditor.putString(SETTING_NOTIFICATION_PENDING_SSID, ssid);
        preferencesEditor.putString(SETTING_NOTIFICATION_PENDING_BSSID, bssid);
        preferencesEditor.commit();
    }
    
    /**
     * Returns false if the flag was never written.
     */
    public boolean isNotificationPending() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);
        boolean pending = prefs.getBoolean(SETTING_NOTIFICATION_PENDING, false);
        Hotspot.hotspotLog(TAG, "isNotificationPending: " + pending);
        return pending;
    }
    
    /**
     * Returns null if no pending notification was ever written.
     */
    String getPendingNotificationBSSID() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);
        return prefs.getString(SETTING_NOTIFICATION_PENDING_BSSID, null);
    }
    
    /**
     * Returns null if no pending notification was ever written.
     */
    String getPendingNotificationSSID() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);
        return prefs.getString(SETTING_NOTIFICATION_PENDING_SSID, null);
    }
    
    /**
     * Owns the schema: maintable keyed in practice by ssid and bssid, and daysseentable with one
     * dated row per sighting day.
     */
    private static class DBHelper extends SQLiteOpenHelper {
        DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            // The defaults give new rows the learning state and zeroed connection and intent
            // fields.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + MAIN_DATABASE_TABLE + " (ssid VARCHAR, bssid VARCHAR, secure INT, state INT DEFAULT 0, lastseen LONG, lastconnected LONG DEFAULT 0, lastsentintent LONG DEFAULT 0, numintentsent INT DEFAULT 0);");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + DAYS_SEEN_DATABASE_TABLE + " (ssid VARCHAR, bssid VARCHAR, date DATE);");
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Re-runs onCreate; with IF NOT EXISTS, existing tables and their rows are left as
            // they are and only missing tables are created.
            if (oldVersion < newVersion) {
                try {
                    onCreate(db);
                } catch (Exception e) {
                    Hotspot.hotspotLog(TAG, "Exception in onUpgrade: " + e);
                }
            }
        }
    }
}
