/*
 * Keeps a SQLite database of Wi-Fi network profiles keyed by SSID and cpid, plus a profile_enc
 * table of keys keyed by SSID and BSSID, and answers lookups from it. A zipped asset seeds an
 * internal copy. dbOpen first tries an external copy under the app's external storage and falls
 * back to the internal one, counting opens per thread in the static threadTracker so nested opens
 * share one handle. The external copy is downloaded, restored from its profile.db.zip backup,
 * re-zipped or deleted only by code holding the static extractSemephore lock. Profile writers and
 * the backup zipper also share backupLock, so a backup never interleaves with those writes. The
 * internal copy is refreshed separately by comparing an HTTP last-modified header with a date kept
 * in SharedPreferences.
 */
package com.ixvirio.hotspot.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Instance fields hold one open handle and its flags; all download, restore and lock state is
 * static, so it is shared by every instance in the process.
 */
public class HotspotDB
{
	private static final String	TAG					= "HotspotDB";
	/**
	 * One name serves as the asset name, the internal database file, the external database file,
	 * the stem of the profile.db.zip backup and the name of the single entry written into that
	 * backup.
	 */
	private static final String DATABASE_NAME		= "profile.db";
	private static final String DATABASE_TABLE		= "profile";
	private static final String PROFILE_ENC_TABLE   = "profile_enc";
	private static final String PROFILE_ENC_IDX_BSSID        = "profile_enc_idx_bssid";
	private static final String PROFILE_ENC_IDX_SSID_BSSID   = "profile_enc_idx_ssid_bssid";
	private static final String PROFILE_IDX_PRIORITY_NAME    = "idx_priority";
	private static final String PROFILE_IDX_SSID_NAME        = "idx_ssid_cpid";
	private static final String PROFILE_IDX_WILDCARD_NAME    = "idx_wildcard";
	/**
	 * 10240-byte copy buffer used by external download, restore, backup and internal download;
	 * doInitialDbSetup uses its own 1024-byte buffer.
	 */
	static final int STREAM_BUFFER_SIZE				= 10240;

	public static final String SETTINGS_BUNDLE             = "hotspotdb";
	/**
	 * Stores the raw last-modified header string from the last successful internal download;
	 * isNewInternalDbAvailable parses it with the same HTTP-date pattern it applies to the
	 * server's header.
	 */
	public static final String SETTINGS_INTERNAL_DB_DATE   = "internal-db-date";
	/**
	 * Interval in minutes, copied from the __update table by openInternal;
	 * isUpdatedInternalDbCheckNeeded defaults to 10080 (seven days) when it is absent.
	 */
	public static final String SETTINGS_UPDATE_CHECK_INTERVAL   = "update-check-interval";
	/**
	 * Wall-clock time in milliseconds of the last successful server date check.
	 */
	public static final String SETTINGS_LAST_CHECK_DATE    = "last-check-date";

	/**
	 * The handle every query uses; dbOpen may set it to a handle opened by another instance on the
	 * same thread, taken from threadTracker.
	 */
	private SQLiteDatabase mDB						= null;
	private Context mContext						= null;
	/**
	 * Sticky error flag: set by most failed operations and cleared only by a successful
	 * openExternal, a successful openInternal or clearErrors.
	 */
	private boolean mErrors							= false;
	private boolean mUsingExternal					= false;
	private boolean mExternalDbEnabled				= false;
	/**
	 * Static, so each constructor overwrites it and initialDbCorrupt reports the setup result of
	 * the most recently constructed instance, not of this one.
	 */
	private static boolean mInitialDbCorrupt		= false;
	
	/**
	 * Used as a divisor, so it requires at least one tenth of all blocks to stay free: with
	 * 1,000,000 blocks, at least 100,000 must remain after the requested space is subtracted.
	 */
	private static final int MIN_FREEBLOCK_PERCENT  = 10;

	// functions ensure that the initial profile db file
	// is available on the system
	public HotspotDB(Context ctx) {
		mContext = ctx;
		mExternalDbEnabled = ResourceHelper.getBoolean(mContext, "external_db");
		// Setup copies the asset only when the internal file is missing or empty, so an existing
		// database is left untouched here.
		mInitialDbCorrupt = !doInitialDbSetup(ctx, false);
	}
	
	// options to forcefully update / create the profile db on file
	public HotspotDB(Context ctx, boolean forceUpdate) {
		mContext = ctx;
		mExternalDbEnabled = ResourceHelper.getBoolean(mContext, "external_db");
		// With forceUpdate true the internal file is deleted and re-extracted from the asset
		// before any handle is opened.
		mInitialDbCorrupt = !doInitialDbSetup(ctx, forceUpdate);
	}
	
	/**
	 * Only checks that the internal file exists; unlike doInitialDbSetup it does not treat a
	 * zero-length file as invalid.
	 */
	public static boolean databaseFileExists(Context ctx) {
		File f = ctx.getDatabasePath(DATABASE_NAME);
		return (f != null && f.exists());
	}
	
	/**
	 * May return null or a closed handle, depending on whether dbOpen succeeded and whether
	 * dbClose has run.
	 */
	public SQLiteDatabase getDatabase() {
		return mDB;
	}
	
	/**
	 * Always deletes and re-extracts the internal database from the asset.
	 */
	public static boolean setupDatabase(Context ctx) {
		return doInitialDbSetup(ctx, true);
	}
	
	/**
	 * Returns true straight away for a non-empty existing file unless overwriteExisting is set;
	 * otherwise it streams the first entry of the zipped asset into the database path and returns
	 * false if anything on that path throws.
	 */
	private static boolean doInitialDbSetup(Context ctx, boolean overwriteExisting) {
		File f = ctx.getDatabasePath(DATABASE_NAME);
		
		// The databases folder may not exist yet on a fresh install, so it is created before the
		// delete or existence check.
		if(f != null) {
			File dir = f.getParentFile();
			if(dir != null) {
				dir.mkdirs();
			}
		}
		
		boolean result = true;
		if(overwriteExisting == true) {
			Hotspot.hotspotLog(TAG, "Deleting existing profile db");
			if(f != null)
				f.delete();
		}
		else {
			// A non-empty file is the only test of validity here; its contents are not opened or
			// checked.
			if(f != null && f.exists() && f.length() > 0) {
				return true;
			}
			else {
				Hotspot.hotspotLog(TAG, "profile db does not exist / is invalid ");
			}
		}
		InputStream inStream = null;
		ZipInputStream zipInStream = null;
		int total = 0;
		OutputStream out = null;
		try {
			Hotspot.hotspotLog(TAG, "Trying to create internal db from zip file: "+f);
			// The asset carries the database's name but is read as a zip archive, not as a raw
			// SQLite file.
			inStream = ctx.getAssets().open(DATABASE_NAME);
			
			zipInStream = new ZipInputStream(inStream);
			// get the file descriptor to the output file
			File outputFile = ctx.getDatabasePath(DATABASE_NAME);
			// check the output folder. if doesnt exist, create it
			if (!outputFile.getParentFile().exists())
			{
				Hotspot.hotspotLog(TAG, "Creating Dirs:" + outputFile.getParentFile().getAbsolutePath());
				outputFile.getParentFile().mkdirs(); 
			}
		   	out = new FileOutputStream(outputFile);
		   	
			// Only the first entry of the asset zip is read, and the return value of getNextEntry
			// is ignored, so that first entry must be the database itself.
			byte[] buffer = new byte[1024];
		    int len;
		    //get the first entry from the zip file
		    zipInStream.getNextEntry();
		    //now write that entry to the internal storage
		    while ((len = zipInStream.read(buffer, 0, 1024)) > 0)
		    {
		    	out.write(buffer, 0, len);
		    	total += len;
		    	
		    }
		    // total counts the bytes actually written; the catch block reports it to show how far
		    // the copy got before a failure.
		    Hotspot.hotspotLog(TAG, "Wrote " + total + " bytes to " + outputFile.getAbsolutePath());
		}
		catch (Throwable e)
		{
			// if something goes wrong, just report the exception
			result = false;
			Hotspot.hotspotLog(TAG, "doInitialDbSetup throwable: " + e.toString()+" wrote "+total+"bytes before failure");
		}
		finally
		{
			// close all the streams before leaving
			// or we will have file descriptor leakage which can cause your application to crash!
			if (out != null){
				try  {
					out.close();
				} catch (IOException e) {
					Hotspot.hotspotLog(TAG, "IO Exception in doInitialDbSetup "+e);
					Hotspot.hotspotLogStackTrace(TAG,e);
				}	
			}

			if (zipInStream != null) {
				try {
					zipInStream.close();
				} catch (IOException e) {
					Hotspot.hotspotLog(TAG, "IO Exception in doInitialDbSetup "+e);
					Hotspot.hotspotLogStackTrace(TAG,e);
				}
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					Hotspot.hotspotLog(TAG, "IO Exception in doInitialDbSetup "+e);
					Hotspot.hotspotLogStackTrace(TAG,e);
				}
			}
		}
		if (result) {
			Hotspot.hotspotLog(TAG, "initial db setup completed");
		}
		return result;
	}

	/**
	 * Drops the three profile indices. IF EXISTS makes repeated calls harmless; the method returns
	 * false when no handle is open or any DROP fails, and a failure also sets mErrors.
	 */
	public synchronized boolean dropProfileIndices() {
 		boolean rc = false;
		if (mDB != null) {
			try {
				mDB.execSQL("DROP INDEX IF EXISTS " + PROFILE_IDX_PRIORITY_NAME + ";");
				mDB.execSQL("DROP INDEX IF EXISTS " + PROFILE_IDX_SSID_NAME + ";");
				mDB.execSQL("DROP INDEX IF EXISTS " + PROFILE_IDX_WILDCARD_NAME + ";");
				rc = true;
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception in dropProfileIndices " + e);
				Hotspot.hotspotLogStackTrace(TAG, e);
				mErrors = true;
			}
		}
		return rc;
	}

	/**
	 * Recreates the indices used for priority ordering, for ssid plus cpid lookups (getProfile,
	 * the update and delete statements) and for the wildcard filter; IF NOT EXISTS lets it run
	 * against a database that already has them.
	 */
	public synchronized boolean createProfileIndices() {
 		boolean rc = false;
		if (mDB != null) {
			try {
				// building an index scans the whole table, so this can be slow
				mDB.execSQL(String.format("CREATE INDEX IF NOT EXISTS %s ON profile (priority);", 
						PROFILE_IDX_PRIORITY_NAME));
				mDB.execSQL(String.format("CREATE INDEX IF NOT EXISTS %s ON profile (ssid, cpid);", 
						PROFILE_IDX_SSID_NAME));
				mDB.execSQL(String.format("CREATE INDEX IF NOT EXISTS %s ON profile (wildcard);", 
						PROFILE_IDX_WILDCARD_NAME));
				rc = true;
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception in dropProfileIndices " + e);
				Hotspot.hotspotLogStackTrace(TAG, e);
				mErrors = true;
			}
		}
		return rc;
	}

	/**
	 * Returns true whenever a handle exists, even if the insert throws; only mErrors records that
	 * failure.
	 */
	public synchronized boolean addWildcard()
	{
		boolean result = false;
		if (mDB != null)
		{
			try
			{
				// INSERT OR REPLACE with a fixed id of -1 keeps at most one catch-all row, and
				// deleteWildcard and wildCardExists find it by that id.
				String cmd = "INSERT OR REPLACE INTO " + DATABASE_TABLE;
				cmd += " (id,ssid,priority,wildcard,any,input,psk,wep_key0,cpid) ";
				int wc = 1;
				int any = 0;
				int input = 0;
				int cpid = -1;
				// Produces VALUES (-1, '%', 100, 1, 0, 0, '', '', -1): ssid '%' matches every
				// scanned SSID in getProfileWildcard's LIKE, and the empty keys make the row count
				// as open, so it only answers lookups with configSecure false.
				cmd += String.format(" VALUES (%d, '%s', %d, %d, %d, %d, '%s', '%s', %d);", -1, "%", 100, wc, any, input,"","", cpid);
                mDB.execSQL(cmd);
			}
			catch (Exception e)
			{
				Hotspot.hotspotLog(TAG, "Exception in addWildcard " + e);
				Hotspot.hotspotLogStackTrace(TAG,e);
				mErrors = true;
			}
			result = true;
		}
		return result;
	}
	
	/**
	 * Returns false only when no handle is open; a failing DELETE still returns true and sets
	 * mErrors.
	 */
	public synchronized boolean deleteWildcard()
	{
		boolean result = true;
		if (mDB == null)
		{
			result = false;
		}
		else
		{
			try
			{
                mDB.execSQL("DELETE FROM " + DATABASE_TABLE + " WHERE id=-1;");
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception in deleteWildcard " + e);
				Hotspot.hotspotLogStackTrace(TAG,e);
                mErrors = true;
			}
		}
		return result;
	}
	
	/**
	 * Has no null check on mDB; a null handle throws inside the try and gives false, the same as a
	 * missing row.
	 */
	public final boolean wildCardExists() {
		Cursor c = null;
 		boolean result = false;
		try {
			String[] cols = {
					"id"
			};
			// Looks for the row with id -1 that addWildcard creates.
			String sel = "id=-1";
			c = mDB.query(DATABASE_TABLE, cols, sel, null, null, null,
					null, "1");
			if ((c.getCount() > 0) && (c.moveToFirst())) {
				result = true;
			}
		} catch (Exception e) {
			result = false; // assume possible corruption; let query be sent
		} finally {
			if (c != null) c.close();
		}
    	return result;
	}


	/**
	 * Exact SSID match across all cpids, with LIMIT 1; wildcard patterns are not considered.
	 */
	public final boolean ssidExists(String ssid) {
		Cursor c = null;
 		boolean result = false;

		try {
			String[] cols = {
					"ssid"
			};
			// The SSID is bound as an argument, so quotes or percent signs in it are matched
			// literally.
			String sel = "ssid=?";
			c = mDB.query(DATABASE_TABLE, cols, sel, new String[] { ssid }, null, null,
					null, "1");
			if ((c.getCount() > 0) && (c.moveToFirst())) {
				result = true;
			}
		} catch (Exception e) {
			result = false; // assume possible corruption; let query be sent
		} finally {
			if (c != null) c.close();
		}
    	return result;
	}
	
	/**
	 * Each create*Statement method returns null when no handle is open; the caller owns the
	 * statement, must close it, and must bind parameters in the order its SQL lists them.
	 */
	public final SQLiteStatement createAddProfileSqlStatement() {
		return (mDB == null) ? null : mDB.compileStatement(
			String.format(
				"INSERT INTO %s (ssid, priority, wildcard, psk, wep_key0, cpid)" +
					" VALUES (?, ?, ?, ?, ?, ?)",
				DATABASE_TABLE));
	}
	
	/**
	 * Parameter order is priority, wildcard, psk, wep_key0, then ssid and cpid for the WHERE
	 * clause, matching the bind order in updateProfile.
	 */
	public final SQLiteStatement createUpdateProfileSqlStatement() {
		return (mDB == null) ? null : mDB.compileStatement(
			String.format(
				"UPDATE %s" +
						" SET priority = ?, wildcard = ?, psk = ?, wep_key0 = ?" +
						" WHERE ssid = ?" +
						" AND cpid = ?",
			DATABASE_TABLE));
	}
	
	/**
	 * Deletes every row with the given ssid and cpid; bound by deleteProfile(SQLiteStatement,
	 * ...).
	 */
	public final SQLiteStatement createDeleteProfileSqlStatement() {
		return (mDB == null) ? null : mDB.compileStatement(
			String.format(
				"DELETE FROM %s" +
					" WHERE ssid = ?" +
					" AND cpid = ?",
				DATABASE_TABLE));
	}

	/*
	 * Adds a profile through a precompiled SQLiteStatement, which avoids
	 * building and parsing a new SQL string for every row.
	 */
	public final synchronized boolean addProfile(final SQLiteStatement addProfileStmt,
			String ssid, int priority, boolean wildcard,
			String psk, String wepKey, int cpid) {
		// Returns false when there is no handle or no statement, or when the insert throws; the
		// plain INSERT fails on a constraint conflict instead of replacing a row.
		boolean result = true;
		if (mDB != null && addProfileStmt != null) {
			try {
				addProfileStmt.bindString(1, ssid);
				addProfileStmt.bindLong(2, priority);
				addProfileStmt.bindLong(3, wildcard ? 1 : 0);
				// Null keys are stored as empty strings, which getProfile's isSecure test treats
				// the same as null, so such a profile counts as open.
				addProfileStmt.bindString(4, psk == null ? "" : psk);
				addProfileStmt.bindString(5, wepKey == null ? "" : wepKey);
				addProfileStmt.bindLong(6, cpid);
				
				addProfileStmt.executeInsert();
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception in addProfile " + e);
				Hotspot.hotspotLogStackTrace(TAG, e);
                mErrors = true;
                result = false;
			}
		} else {
			result = false;
		}

		return result;
	}
	
	/**
	 * Binds and executes under backupLock so that backupDatabase never zips the file halfway
	 * through this write.
	 */
	public final synchronized boolean updateProfile(final SQLiteStatement updateProfileStmt,
			String ssid, int priority, boolean wildcard,
			String psk, String wepKey, int cpid) {
		boolean result = true;
		if (mDB != null && updateProfileStmt != null) {
			try {
				// The bind and execute sit together inside the lock so that another thread's
				// bindings cannot be mixed into this execution.
				synchronized (backupLock) {
					updateProfileStmt.bindLong(1, priority);
					updateProfileStmt.bindLong(2, wildcard ? 1 : 0);
					updateProfileStmt.bindString(3, psk == null ? "" : psk);
					updateProfileStmt.bindString(4, wepKey == null ? "" : wepKey);
					updateProfileStmt.bindString(5, ssid);
					updateProfileStmt.bindLong(6, cpid);
				
					updateProfileStmt.execute();
				}
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception in updateProfile " + e);
				Hotspot.hotspotLogStackTrace(TAG, e);
                mErrors = true;
                result = false;
			}
		} else {
			result = false;
		}

		return result;
	}
	
	/**
	 * executeUpdateDelete needs API 11; on older releases this returns false without deleting
	 * anything.
	 */
	@TargetApi(11)
	public final synchronized boolean deleteProfile(final SQLiteStatement deleteProfileStmt,
			String ssid, int cpid) {
		boolean result = true;
		if (mDB != null && deleteProfileStmt != null) {
			try {
				if(android.os.Build.VERSION.SDK_INT >= 11) {
					synchronized (backupLock) {
						deleteProfileStmt.bindString(1, ssid);
						deleteProfileStmt.bindLong(2, cpid);

						deleteProfileStmt.executeUpdateDelete();
					}
				}
				else {
					Hotspot.hotspotLog(TAG, "Can't delete using executeUpdateDelete using Gingerbread - FixMe");
					result = false;
				}
			} catch (Exception e) {
				Hotspot.hotspotLogStackTrace(TAG,e);
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}
	
	/**
	 * Picks the key column from which argument is non-null, preferring wepKey over psk. For
	 * example, ssid "Cafe", priority 5, wildcard false, psk "pw", cpid 3 runs INSERT OR REPLACE
	 * INTO profile (ssid,priority,wildcard,psk,cpid) VALUES (?, 5, 0,?,3) with args {"Cafe","pw"};
	 * it returns true whenever a handle exists.
	 */
	public final synchronized boolean addProfile(String ssid, int priority,
			boolean wildcard, String psk, String wepKey, int cpid) {
		boolean result = false;
		if (mDB != null) {
			try {
				String cmd = "INSERT OR REPLACE INTO " + DATABASE_TABLE;
				Object[] args;
				int wc = 0;
				if (wildcard) wc = 1;
				// Numbers are written into the SQL text, while ssid and the key are bound, so only
				// the strings need escaping and they are handled by the binding.
				if (wepKey != null) {
					cmd += " (ssid,priority,wildcard,wep_key0,cpid) "
							+ " VALUES (?, " + priority + ", "
							+ wc + ",?," + cpid + ");";
					args = new Object[] { ssid, wepKey };
				} else if (psk != null) {
					cmd += " (ssid,priority,wildcard,psk,cpid) "
							+ " VALUES (?, " + priority + ", "
							+ wc + ",?," + cpid + ");";
					args = new Object[] { ssid, psk };
				} else {
					cmd += " (ssid,priority,wildcard,cpid) "
							+ " VALUES (?, " + priority + ", "
							+ wc + "," + cpid + ");";
					args = new Object[] { ssid };
				}
				// Held so the insert and a concurrent backupDatabase zip do not overlap.
				synchronized (backupLock) {
					mDB.execSQL(cmd, args);
				}
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception in addProfile " + e);
				Hotspot.hotspotLogStackTrace(TAG,e);
                mErrors = true;
			}
			result = true;
		}
		return result;
	}

	/**
	 * A null ssid widens the delete to every row with this cpid; result becomes true only when the
	 * DELETE completes without throwing.
	 */
	public final synchronized boolean deleteProfile(String ssid, int cpid) {
		boolean result = false;
		if (mDB != null) {
			try {
				synchronized (backupLock) {
					if (ssid != null) {
						mDB.execSQL("DELETE FROM " + DATABASE_TABLE + " WHERE cpid="
								+ cpid + " and ssid=?;", new Object[] { ssid });
					} else {
						mDB.execSQL("DELETE FROM " + DATABASE_TABLE + " WHERE cpid="
								+ cpid + ";");
					}
					result = true;
				}
			} catch (Exception e) {
				Hotspot.hotspotLogStackTrace(TAG,e);
			}
		}
		return result;
	}

    /**
     * Empties the profile table under backupLock; on failure it also calls databaseExists, which
     * may restore or start downloading the external copy.
     */
    public final synchronized boolean clearProfiles() {
    	boolean result = false;
    	if (mDB != null) {
    		try {
    			synchronized (backupLock) {
    				/* Remove all */
    				mDB.execSQL("DELETE FROM " + DATABASE_TABLE + ";");
    				result = true;
    			}
    		} catch (Exception e) {
    			Hotspot.hotspotLog(TAG, "Exception in clearProfiles " + e);
    			Hotspot.hotspotLogStackTrace(TAG,e);
                mErrors = true;	
                // Called for its side effects, which check, restore or re-download the external
                // file; its return value is ignored.
                databaseExists(mContext);
    		}
    	}
    	return result;
    }

	/**
	 * Requires a non-empty ssid; cpid is formatted into the selection as a number, and the ssid is
	 * bound.
	 */
	public final boolean profileExists(String ssid, int cpid) {
		Cursor c = null;
 		boolean result = false;

 		// Rejects a null handle or an empty or null ssid before querying, so those cases never
 		// reach the recovery path in the catch block.
 		if (mDB == null || ssid == null || ssid.equals("")) {
 			Hotspot.hotspotLog(TAG, "profileExists: false due to BAD PARAMETER");
 			return result;
 		}
		try {
			String[] cols = {
					"ssid",
					"cpid"
			};
			String sel = String.format("ssid=? AND cpid=%d", cpid);
			c = mDB.query(DATABASE_TABLE, cols, sel, new String[] { ssid }, null, null,
					null, null);
			if (c != null && c.getCount() > 0) {
				if(c.moveToFirst()) {
					result = true;
				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in profileExists: "+e);
			Hotspot.hotspotLogStackTrace(TAG, e);
			result = false; // assume possible corruption; let query be sent
			databaseExists(mContext);
		} finally {
			if (c != null) c.close();
		}
    	return result;
	}
	
    /**
     * Looks up the first wildcard row whose stored ssid pattern matches the scanned SSID; the
     * returned profile carries the scanned SSID, not the pattern.
     */
    private final synchronized HotspotProfile getProfileWildcard(SSID scanSsid, boolean configSecure) {
        Cursor c = null;
        HotspotProfile ret = null;

        if (mDB == null || scanSsid == null) return null;
        try {
            String[] cols = { "ssid", "cpid", "priority", "psk","wep_key0", "input" };
            // The LIKE is reversed: the scanned SSID is the subject and the stored ssid column is
            // the pattern. A stored '%' matches everything and a stored 'Cafe%' matches
            // 'Cafe-Guest'; SQLite's LIKE ignores ASCII case by default.
            String sel = "wildcard='1' and ? like ssid";
            c = mDB.query(DATABASE_TABLE, cols, sel, new String[] { scanSsid.getString() }, null, null, null, null);
            if ((c != null) && (c.getCount() > 0) && c.moveToFirst()) {
				String psk = c.getString(c.getColumnIndex("psk"));
				String wepKey0 = c.getString(c.getColumnIndex("wep_key0"));
            	boolean isSecure = (psk != null && psk.length() > 0) ||
            		(wepKey0 != null && wepKey0.length() > 0);
				// Only the first matching row is checked; if its security does not match
				// configSecure the result is null, and later matching rows are not tried.
				if (configSecure == isSecure) {
					ret = new HotspotProfile();
                	ret.ssid = scanSsid.getString();
                	ret.cpid = c.getInt(c.getColumnIndex("cpid"));
                	ret.priority = c.getInt(c.getColumnIndex("priority"));
					ret.hidden = (c.getInt(c.getColumnIndex("input")) != 0);
					ret.psk = psk;
					ret.wepkey = wepKey0;
				}
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getProfileWildcard " + e);
            Hotspot.hotspotLogStackTrace(TAG,e);
            ret = null;
            mErrors = true;
            databaseExists(mContext);
        } finally {
			if (c != null) c.close();
        }
        return ret;
    }

    /**
     * Tries an exact SSID match first and uses wildcards only when no exact row exists; if an
     * exact row exists but its security differs from configSecure the result is null, and
     * wildcards are not tried.
     */
    public final synchronized HotspotProfile getProfile(SSID scanSsid, boolean configSecure) {
        Cursor c = null;
        HotspotProfile ret = null;

        if (mDB == null || scanSsid == null) {
        	Hotspot.hotspotLog(TAG, "getProfile: null due to BAD PARAMETER");
        	return ret;
        }
        try {
            String[] cols = { "ssid", "cpid", "priority", "psk","wep_key0", "input" };
            String sel = "ssid=?";
	        Hotspot.hotspotLog(TAG, "getProfile: " + scanSsid.toString());
            c = mDB.query(DATABASE_TABLE, cols, sel, new String[] { scanSsid.getString() }, null, null, null, null);
			// With several rows for the same SSID under different cpids, only the row the cursor
			// returns first is considered.
			if ((c != null) && (c.getCount() > 0) && c.moveToFirst()) {
				String psk = c.getString(c.getColumnIndex("psk"));
				String wepKey0 = c.getString(c.getColumnIndex("wep_key0"));
            	boolean isSecure = (psk != null && psk.length() > 0) ||
            		(wepKey0 != null && wepKey0.length() > 0);
				// isSecure is true when either key column holds a non-empty string, so open rows
				// keep both keys empty or null.
				if (configSecure == isSecure) {
            		ret = new HotspotProfile();
                	ret.ssid = scanSsid.getString();
                	ret.cpid = c.getInt(c.getColumnIndex("cpid"));
                	ret.priority = c.getInt(c.getColumnIndex("priority"));
					ret.hidden = (c.getInt(c.getColumnIndex("input")) != 0);
					ret.psk = psk;
					ret.wepkey = wepKey0;
				}
			} else {
				if (c != null) {
		            c.close();
		            c = null;
				}
				// The cursor is closed first so that only one cursor is open during the nested
				// lookup; the nested method is synchronized on this same object and is entered
				// again by the lock this thread already holds.
				ret = getProfileWildcard(scanSsid, configSecure);  
			}
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getProfile " + e);
            Hotspot.hotspotLogStackTrace(TAG,e);
            ret = null;
            mErrors = true;
            databaseExists(mContext);
        } finally {
			if (c != null) c.close();
        }
        return ret;
    }

    /**
     * Returns every row flagged with input 1, marked hidden in the result; it returns null rather
     * than an empty list when there are none, so callers must check for null.
     */
    public final synchronized ArrayList<HotspotProfile> getHiddenProfiles() {
        Cursor c = null;
 		ArrayList<HotspotProfile> list = null;
    	if (mDB == null) {
        	Hotspot.hotspotLog(TAG, "getHiddenProfiles: null due to BAD PARAMETER");
    		return list;
    	}
        try {
        	list = new ArrayList<HotspotProfile>();
            String[] cols = { "ssid", "cpid", "priority", "psk","wep_key0","input" };
            String sel = "input==1";
            c = mDB.query(DATABASE_TABLE, cols, sel, null, null, null, null, null);
            // An empty result and a query failure both lead to null, so a caller cannot tell them
            // apart from the return value.
            if (c == null || c.getCount() < 1) {
				if (c != null) {
		            c.close();
		            c = null;
				}
            	list = null;
            	return list;
            }
        	c.moveToFirst();
            while (!c.isAfterLast()) {
            	HotspotProfile ret = new HotspotProfile();
            	ret.ssid = c.getString(c.getColumnIndex("ssid"));
            	ret.cpid = c.getInt(c.getColumnIndex("cpid"));
            	ret.priority = c.getInt(c.getColumnIndex("priority"));
				ret.psk = c.getString(c.getColumnIndex("psk"));
				ret.wepkey = c.getString(c.getColumnIndex("wep_key0"));
				ret.hidden = (c.getInt(c.getColumnIndex("input")) != 0);
            	list.add(ret);
                c.moveToNext();
              }
          } catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in getHiddenProfile " + e);
			Hotspot.hotspotLogStackTrace(TAG,e);
			list = null;
			mErrors = true;
          } finally {
              if (c != null) c.close();
          }
        return list;
    }

    /**
     * Returns all rows for one cpid, or null for a negative cpid, a missing handle, no rows or a
     * query error.
     */
    public final synchronized ArrayList<HotspotProfile> getProfilesForCpid(int cpid) {
        Cursor c = null;
 		ArrayList<HotspotProfile> list = null;
    	if (mDB == null || cpid < 0) {
        	Hotspot.hotspotLog(TAG, "getProfilesForCpid: null due to BAD PARAMETER");
    		return list;
    	}
        try {
        	list = new ArrayList<HotspotProfile>();
            String[] cols = { "ssid", "cpid", "priority", "psk","wep_key0","input" };
            // cpid is checked to be non-negative above and is formatted straight into the
            // selection.
            String sel = "cpid==" + cpid;
            c = mDB.query(DATABASE_TABLE, cols, sel, null, null, null, null, null);
            if (c == null || c.getCount() < 1) {
				if (c != null) {
		            c.close();
				}
            	list = null;
            	return list;
            }
        	c.moveToFirst();
            while (!c.isAfterLast()) {
            	HotspotProfile ret = new HotspotProfile();
            	ret.ssid = c.getString(c.getColumnIndex("ssid"));
            	ret.cpid = c.getInt(c.getColumnIndex("cpid"));
            	ret.priority = c.getInt(c.getColumnIndex("priority"));
				ret.psk = c.getString(c.getColumnIndex("psk"));
				ret.wepkey = c.getString(c.getColumnIndex("wep_key0"));
				ret.hidden = (c.getInt(c.getColumnIndex("input")) != 0);
            	list.add(ret);
                c.moveToNext();
              }
          } catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in getProfilesForCpid " + e);
			Hotspot.hotspotLogStackTrace(TAG,e);
			list = null;
			mErrors = true;
          } finally {
              if (c != null) c.close();
          }
        return list;
    }

    /**
     * Prefers the app-specific external files directory; if that is null or throws, it falls back
     * to a fixed subfolder of the shared external storage root, creating it if needed. Returns
     * null only when both fail.
     */
    private static final String getExternalStorageDirectory(Context context) {
    	File f = null;
    	try {
	    	f = context.getExternalFilesDir(null);
			if (f != null) {
				return f.getAbsolutePath();
			}
    	}
    	catch (Exception e) {
    		Hotspot.hotspotLog(TAG, "getExternalFilesDir() failed: "+e.toString());
    	}
    	
    	try {
    		f = Environment.getExternalStorageDirectory();
    		if ((f != null) && (f.getAbsolutePath() != null)) {
    			String s = f.getAbsolutePath() + "/ixvirio";
    			File df = new File(s);
    			if (!df.exists()) {
    				Hotspot.hotspotLog(TAG, "creating " + s);
    				df.mkdirs();
    			}
    			return s;
    		}
    	}
		catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Fallback getExternalStorageDirectory() failed: "+e.toString());
		}
    	
    	return null;
    }
    
    /**
     * Appends /databases to the external directory and creates it, so /…/files becomes
     * /…/files/databases; a null base directory gives null.
     */
    private static final String getDatabaseDirectory(Context context) {
    	// get the external storage directory
    	String path = getExternalStorageDirectory(context);
    	if (path == null) {
    		path = null;
    	} else {
			path += "/databases";
			File df = new File(path);
			if (!df.exists()) {
				Hotspot.hotspotLog(TAG, "creating " + path);
				df.mkdirs();
			}
    	}
    	return path;
    }
    
    /**
     * Counts the database as valid if SQLiteDatabase can open it. Flags without OPEN_READONLY open
     * it read-write, so verifying also adds the profile_enc table and its indices when missing;
     * ensureEncProfile's result is ignored.
     */
    private static final boolean verifyDB(Context ctx, File f)
    {
    	/* If the database file exists, test it to make sure we
		 * can open it
		 */
		boolean result = false;
    			
		SQLiteDatabase checkDB = null;

		if (!f.exists()) {
			Hotspot.hotspotLog(TAG, 5, 
					"Profile db not downloaded");
		} else {
			try	{
				// While any thread holds extractSemephore, the file is not opened and the method
				// returns false.
				if (!isDownloadingProfileDB()) {
					checkDB = SQLiteDatabase.openDatabase(f.getAbsolutePath(), null,
							SQLiteDatabase.NO_LOCALIZED_COLLATORS);
					if (checkDB != null) {
						ensureEncProfile(checkDB);		
					}
				}
				if (checkDB != null) {
					result = true;
				}
			} catch (SQLiteException e) {
				Hotspot.hotspotLog(TAG, 6, 
						"db not valid :"+f.getAbsolutePath());						
			} catch (Throwable t){
				Hotspot.hotspotLogStackTrace(TAG,t);
			} finally {
				if (checkDB != null)
				{
					/* And always close it if it was opened */
					if(checkDB.isOpen() == true) {
						checkDB.close();
					}
				} else {
					Hotspot.hotspotLog(TAG, "Database profile.db does not exist");					
				}
			}
		}
		return result;
    }
    
    /**
     * isLocked is true when any thread holds the lock, the calling thread included.
     */
    public static boolean isDownloadingProfileDB() {
    	return (extractSemephore.isLocked());
    }
    
    /**
     * tryLock never blocks; because the lock is reentrant, a thread that already holds it succeeds
     * again, and every successful call must be matched by finishedDownloading.
     */
    private static boolean startDownloading() {
    	return (extractSemephore.tryLock());
    }
    
    /**
     * unlock throws IllegalMonitorStateException when the current thread does not hold the lock,
     * so it is only called after a successful startDownloading.
     */
    private static void finishedDownloading() {
    	extractSemephore.unlock();
    }

    /**
     * Restores from the zip backup when the external file is missing, deletes both files if the
     * result will not open, and starts a background download when nothing is left. Returns true
     * only for a file that exists and opens; a started download makes this call return false.
     */
    private static boolean databaseExists(Context context) {
    	boolean result = false;
    	if (!isExternalWritableStorageAvailable()) {
    		Hotspot.hotspotLog(TAG, "External storage not available");
        } else {
	    	String dir = getDatabaseDirectory(context);
	    	if (dir == null) {
	    		Hotspot.hotspotLog(TAG, "databaseExists: getExternalStorageDirectory() returned null");
	    	} else {
	    		if (!isDownloadingProfileDB()) {
	    			try {
	    				File f = new File(dir, DATABASE_NAME);
	    				File zf = new File(dir, DATABASE_NAME+".zip");
	    				// restoreBackup takes extractSemephore itself, and its result is not
	    				// checked here; the verifyDB call that follows decides what happens next.
	    				if (!f.exists()) {
	    					Hotspot.hotspotLog(TAG, 5, "Attempting to restore profile DB");
	    					restoreBackup(context);
	    				}
	    				// This check also runs on a file that was present from the start, so an
	    				// existing external copy that will not open is deleted together with its
	    				// backup.
	    				if (!verifyDB(context, f)) {
	    					Hotspot.hotspotLog(TAG, 6, "Database backup corrupt");
	    					f.delete();
	    					zf.delete();
	    				}
	    				f = new File(dir, DATABASE_NAME);
	    				if (!f.exists()) {
	    					Hotspot.hotspotLog(TAG, "Database file " + f.getAbsolutePath() + 
	    							" does not exist");	    					
	    					// Downloading is asynchronous and subject to WiFi, terms and login
	    					// checks, so the file is still missing when this call returns.
	    					startDownloadThread(context);
	    				} else {
	    					result = verifyDB(context, f);
	    				}
					} catch (Exception e) {
						Hotspot.hotspotLog(TAG, "Exception in databaseExists (trying to download profile DB): "+e.toString());
						Hotspot.hotspotLogStackTrace(TAG, e);
					}
	    		} else {
	    			Hotspot.hotspotLog(TAG, "Already downloading the profile DB, but not ready yet");
	    		}
	    	}
        }
    	return result;
    }
    
    /**
     * Despite the name this is not a pure query: it may restore the backup, delete files or start
     * a download.
     */
    public static boolean isExternalDbAvailable(Context context) {
    	return databaseExists(context);
    }
    
    /**
     * readOnly is ORed in as raw flag bits: 1 is SQLiteDatabase.OPEN_READONLY and 0 is read-write.
     * On success mDB holds the external handle and mErrors is cleared.
     */
    @TargetApi(11)
    private boolean openExternal(int readOnly) {
    	boolean result = false;
    	if (!isExternalWritableStorageAvailable()) {
    		Hotspot.hotspotLog(TAG, "External storage not available");
        } else if(isExternalDbAvailable(mContext)) {
        	if (isDownloadingProfileDB()) {
        		Hotspot.hotspotLog(TAG, "Still setting up external DB");
        	} else {
        		String dir = getDatabaseDirectory(mContext);
				
				/* Open the external database; if that fails, start
				 * downloading a fresh copy
				 */
				try {
					// isExternalDbAvailable has already opened and closed the file once; this
					// second open gives the handle that is kept.
					mDB = SQLiteDatabase.openDatabase(dir+"/"+DATABASE_NAME, null,
							readOnly|SQLiteDatabase.NO_LOCALIZED_COLLATORS);

					
					if(android.os.Build.VERSION.SDK_INT >= 11) {
						try {
							// Raises the compiled-statement cache to 20 entries; this throws
							// IllegalStateException if a transaction is already open on the
							// handle, which is logged and ignored.
							mDB.setMaxSqlCacheSize(20);
						} catch(IllegalStateException ise) {
							// we already have an open transaction going on
							Hotspot.hotspotLog(TAG, 4, 
									"set cache size - no worries - "+ise.toString());
						}
					}
					else {
						Hotspot.hotspotLog(TAG, 4, 
								"can't set cache size in gingerbread - no worries ");
					}
				} catch (SQLiteException e) {
					Hotspot.hotspotLog(TAG, "openExternal - exception: "+e.toString());
					Hotspot.hotspotLogStackTrace(TAG, e);
					startDownloadThread(mContext);
					// A failed open starts a fresh download, and the false result makes dbOpen
					// fall back to the internal copy.
					return false;
				} 
				mUsingExternal = true;
				mErrors = false;
				result = true;
        	}
        }
    	return result;
    
    }

    /**
     * Opens the internal copy read-only when the external database feature is enabled and
     * read-write otherwise. It then copies the __update table's check interval into preferences
     * for isUpdatedInternalDbCheckNeeded.
     */
    private boolean openInternal()
    {
        File f = mContext.getDatabasePath(DATABASE_NAME);
        if (f == null) return false;
        try
        {
        	int flags = (mExternalDbEnabled ? SQLiteDatabase.OPEN_READONLY : 0);
        	mDB = SQLiteDatabase.openDatabase(f.getPath(), null,
        			SQLiteDatabase.NO_LOCALIZED_COLLATORS|flags);
        	// Turns on the handle's own locking so that its use from several threads is
        	// serialized.
        	mDB.setLockingEnabled(true);
        } catch (Exception e) {
        	Hotspot.hotspotLog(TAG, "openInternal exception: " + e);
        	return false;
        }
        mUsingExternal = false;
        mErrors = false;

        /* Write the database update check interval into the settings bundle */
        if (mExternalDbEnabled) {
    		// A value of -1 means the __update table or its row is missing, and the stored
    		// preference is then left unchanged.
    		int checkInterval = getDbUpdateCheckInterval();
    		if (checkInterval != -1)
    		{
    			SharedPreferences sp = mContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
    			SharedPreferences.Editor spe = sp.edit();
    			spe.putInt(SETTINGS_UPDATE_CHECK_INTERVAL, checkInterval);
    			spe.commit();    			
    		}
        }
        
        return true;
    }

	/**
	 * Per-thread record of how many dbOpen calls are still to be matched by dbClose, the shared
	 * handle, and whether that handle is the external copy.
	 */
	private class TrackingData {
		TrackingData() {
			count = 0;
		}
		int count;
		SQLiteDatabase db;
		boolean external;
	}

	/**
	 * Static and keyed by Thread, so every instance shares it: a second instance opened on the
	 * same thread reuses the first one's handle instead of opening its own.
	 */
	private static HashMap<Thread, TrackingData> threadTracker = new HashMap<Thread, TrackingData>();

	/**
	 * Defaults to mode 1, which openExternal passes on as OPEN_READONLY.
	 */
	public final synchronized boolean dbOpen() {
		return dbOpen(1);
	}

	/**
	 * If this instance already has an open handle it logs and returns false without counting.
	 * Otherwise a tracked thread reuses its handle and the count goes up, whatever readOnly is.
	 * Example: thread T opens A (count 1), B.dbOpen on T reuses the handle (count 2), B.dbClose
	 * drops it to 1 without closing, and A.dbClose drops it to 0 and closes.
	 */
	public final synchronized boolean dbOpen(int readOnly) {
		boolean result = false;
		try {
			if (mDB != null && mDB.isOpen()) {
				Hotspot.hotspotLog(TAG, 6, "dbOpen - request to open a connection in mode "+readOnly+
						" but a connection is already open.");
			} else {
				Thread myself = Thread.currentThread();
				if (threadTracker.containsKey(myself)) {
					TrackingData td = threadTracker.get(myself);
					mDB = td.db;
					mUsingExternal = td.external;
					td.count++;
				} else {
					// Internal is tried only after external fails, and both failing returns false
					// without adding any tracking entry.
					if (!openExternal(readOnly)) {
						if (!openInternal()) {
							Hotspot.hotspotLog(TAG, "dbOpen - could not open any database");
							return result;
						}
					}
					TrackingData td = new TrackingData();
					td.db = mDB;
					td.external = mUsingExternal;
					td.count = 1;
					threadTracker.put(myself, td);
				}
				result = true;
			}
		}
		catch(Throwable t) {
			Hotspot.hotspotLog(TAG, "Exception in dbOpen: ");
			Hotspot.hotspotLogStackTrace(TAG, t);
			mErrors = true;
		}
		return result;
    }

    /**
     * Decrements this thread's count and closes the handle only when the count reaches zero. A
     * thread that never opened closes the handle only when no thread is tracked at all, and an
     * exception inside the try leaves fail false, so the handle is still closed.
     */
    public final synchronized void dbClose()
    {
    	boolean fail = false;
    	Thread myself = Thread.currentThread();
        try
        {
            if (mDB != null && mDB.isOpen())
            {
            	if (threadTracker.containsKey(myself)) {
            		TrackingData td = threadTracker.get(myself);
            		if (td.count > 0) {
            			td.count--;
            			// Removing the entry at zero makes the next dbOpen on this thread open a
            			// new handle instead of reusing the closed one.
            			if (td.count == 0) {
            				threadTracker.remove(myself);
            			} else {
            				fail = true;
            			}
            		}
            	} else {
            		// With no tracked threads there is no owner to protect, so the handle is
            		// closed.
            		if (threadTracker.size() == 0) {
                		Hotspot.hotspotLog(TAG, "Error: no threads are tracked  closing db!");
            			fail = false;
            		} else {
                		String tinfo = String.format("<%s,%d>: ", 
                				myself.getName(), myself.getId());
                		Hotspot.hotspotLog(TAG, "Error: calling dbClose from a thread that did not open it - NOT closing it!");
                		Hotspot.hotspotLog(TAG, "thread info:" + tinfo);
                		for (Thread t : threadTracker.keySet()) {
                    		String ttinfo = String.format("<%s,%d>: ", 
                    				t.getName(), t.getId());
                    		Hotspot.hotspotLog(TAG, "thread opened by :" + ttinfo);
                		}
            			fail = true;
            		}
            	}
            } 
        }
        catch(Exception e)
        {
            Hotspot.hotspotLog(TAG, "Exception in dbClose: " + e);
            Hotspot.hotspotLogStackTrace(TAG,e);
        }
        finally {
            if (!fail && (mDB != null) && mDB.isOpen()) {
            	// Ends one open transaction level before closing; if it was not marked successful,
            	// its changes are rolled back.
            	if (mDB.inTransaction()) mDB.endTransaction();
            	mDB.close();
            }
        }
        
    }

    public final synchronized boolean isOpen() {
    	return (mDB != null) && mDB.isOpen();
    }

    /**
     * With synchronous OFF, SQLite no longer waits for writes to reach storage, so writes are
     * faster but recent commits can be lost or the file damaged on power loss. Applies to the
     * current handle only.
     */
    public final synchronized boolean disableWaitSynchronousWrite()
    {
    	boolean result = false;
    	if (mDB != null)
    	{
    		try
    		{
    			String cmd = "PRAGMA synchronous = OFF";
    			mDB.execSQL(cmd);
    			result = true;
    		}
    		catch (Exception e)
    		{
    			Hotspot.hotspotLog(TAG, "Exception in disableWaitSynchronousWrite " + e);
    			Hotspot.hotspotLogStackTrace(TAG,e);
    		}
    	}
        return result;
    }
    
    /**
     * Keeps the rollback journal in RAM for the current handle, so a crash during a write
     * transaction can leave the file inconsistent.
     */
    public final synchronized boolean enableJournalModeMemory()
    {
    	boolean result = false;
    	if (mDB != null)
    	{
    		try
    		{
    			String cmd = "PRAGMA journal_mode = MEMORY";
    			mDB.execSQL(cmd);
    			result = true;
    		}
    		catch (Exception e)
    		{
    			Hotspot.hotspotLog(TAG, "Exception in enableJournalModeMemory " + e);
    			Hotspot.hotspotLogStackTrace(TAG,e);
    		}
    	}
        return result;
    }

    public final synchronized boolean errors() {
        return mErrors; 
    }

    public final synchronized void clearErrors() {
        mErrors = false;
    }

	/**
	 * Reads jid from the first row of the meta table; a missing table, a null handle or an empty
	 * table all give null, and the first two also set mErrors.
	 */
	public final synchronized String getLastUpdateId() {
		Cursor c = null;
		String jid = null;

		try {
			String[] cols = { "jid" };
			c = mDB.query("meta", cols, null, null, null, null, null, null);
			if ((c.getCount() > 0) && c.moveToFirst()) {
				jid = c.getString(c.getColumnIndex("jid"));
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in getLastUpdateId: " + e);
			Hotspot.hotspotLogStackTrace(TAG,e);
			mErrors = true;
			jid = null;
		} finally {
			if (c != null) c.close();
		}
		return jid;
	}

	/**
	 * Replaces the meta contents with one row carrying the new jid and initial_db 0, reopening
	 * read-write if the handle was closed. Afterwards getIsInitialDb returns false.
	 */
	public synchronized void setLastUpdateId(String jid) {
		try {
			if (!mDB.isOpen()) {
				dbOpen(0);
			}
			String cmd;

			// delete all rows
			cmd = "DELETE FROM meta;";
			// The delete and insert are separate statements; unless the caller wraps them in a
			// transaction, a failing insert leaves meta empty.
			mDB.execSQL(cmd);

			// insert row with new jid
			cmd = "INSERT INTO meta (jid, initial_db) VALUES (?, 0);";
			mDB.execSQL(cmd, new Object[] { jid });
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in setLastUpdateId: " + e);
			Hotspot.hotspotLogStackTrace(TAG,e);
            mErrors = true;
		}
	}

	/**
	 * True only when the first meta row has initial_db exactly 1; any other value, no row or an
	 * error gives false.
	 */
	public synchronized boolean getIsInitialDb() {
		Cursor c = null;
 		boolean result = false;

		try {
			String[] cols = { "initial_db" };
			c = mDB.query("meta", cols, null, null, null, null, null, null);
			if ((c.getCount() > 0) && c.moveToFirst()){
				int test = c.getInt(c.getColumnIndex("initial_db"));
				result = (test==1) ? true : false;
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in getIsInitialDb: " + e);
			Hotspot.hotspotLogStackTrace(TAG,e);
	        mErrors = true;
		} finally {
			if (c != null) c.close();
		}
		return result;
	}


	/**
	 * transStart, transSuccessful and transEnd wrap the handle's transaction calls and only log
	 * exceptions. Call them in the order start, successful, end: ending without successful rolls
	 * back.
	 */
	public synchronized void transStart()
	{
		try
		{
			mDB.beginTransaction();
		}
		catch (Exception e)
		{
			Hotspot.hotspotLog(TAG, "Exception in transStart: " + e);
		}
	}

	public synchronized void transEnd()
	{
		try
		{
			mDB.endTransaction();
		}
		catch (Exception e)
		{
			Hotspot.hotspotLog(TAG, "Exception in transEnd: " + e);
		}
	}
	
	public synchronized void transSuccessful()
	{
		try
		{
			mDB.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			Hotspot.hotspotLog(TAG, "Exception in transSuccessful: " + e);
		}
	}
	
	/**
	 * Reports false, rather than throwing, when the handle is null or closed.
	 */
	public synchronized boolean inTransaction()
	{
		boolean result = false;

		try
		{
			result = mDB.inTransaction();
		}
		catch (Exception e)
		{
			Hotspot.hotspotLog(TAG, "Exception in inTransaction: " + e);
		}
		
		return result;
	}

	/**
	 * True when the current handle came from the external copy, including a handle reused through
	 * threadTracker.
	 */
	public synchronized boolean usingExternal() {
		return mUsingExternal;
	}
	
	public synchronized boolean initialDbCorrupt() {
		return mInitialDbCorrupt;
	}

	public synchronized boolean externalDbEnabled() {
		return mExternalDbEnabled;
	}

	/**
	 * Reads the resource flag on every call, unlike the instance method, which returns the value
	 * read in the constructor.
	 */
	public static boolean externalDbEnabled(Context ctx) {
		return ResourceHelper.getBoolean(ctx, "external_db");
	}

	/**
	 * Requires at least a tenth of all blocks to stay free after subtracting neededspace. Example:
	 * block size 4096, 1,000,000 blocks, 150,000 available, neededspace 409,600,000 bytes takes
	 * off 100,000 blocks, leaving 50,000, which is below 100,000, so the result is false.
	 */
	static boolean isExternalSpaceAvailable(Context ctx, int neededspace) {
		boolean result = false;
		if (!isExternalWritableStorageAvailable()) {
    		Hotspot.hotspotLog(TAG, "External storage not available");
        } else {
        	String dir = getDatabaseDirectory(ctx);
        	if (dir != null) {
		    	StatFs fs = null;
		    	try { 
		    		fs = new StatFs(dir);
		    	} catch (Exception e) {
		    		return result;
		    	}
		    	// getAvailableBlocks counts blocks available to the app, so the figure can be
		    	// lower than the total of free blocks.
		    	int freespace = fs.getAvailableBlocks();
		    	if (neededspace > 0) {
		    		// Integer division rounds the bytes needed down to whole blocks; a neededspace
		    		// of zero or less subtracts nothing.
		    		freespace -= (neededspace / fs.getBlockSize());
		    	}
		    	if (freespace >= (fs.getBlockCount() /  MIN_FREEBLOCK_PERCENT)) {
		    		result = true;
		    	}
        	}
        }
		return result;
	}
	
	/**
	 * Same tenth-free rule as isExternalSpaceAvailable, measured on the filesystem that holds the
	 * app's data directory (the parent of getFilesDir).
	 */
	static boolean isInternalSpaceAvailable(Context ctx, int neededspace) {
		boolean result = false;
		File f = ctx.getFilesDir().getParentFile();
    	StatFs fs = null;
    	try { 
    		fs = new StatFs(f.getAbsolutePath());
    	} catch (Exception e) {
    		return result;
    	}
    	int freespace = fs.getAvailableBlocks();
    	if (neededspace > 0) {
    		freespace -= (neededspace / fs.getBlockSize());
    	}
    	if (freespace >= (fs.getBlockCount() /  MIN_FREEBLOCK_PERCENT)) {
    		result = true;
    	}
		return result;
	}


	
	/**
	 * Measures whichever storage the configured database mode writes to.
	 */
	public static boolean isSpaceAvailable(Context ctx, int neededspace) {
		return (externalDbEnabled(ctx) ? 
				isExternalSpaceAvailable(ctx, neededspace) :
				isInternalSpaceAvailable(ctx, neededspace));
	}

	
	/**
	 * Sends a HEAD request for the regional internal database zip and returns its raw
	 * last-modified header, or null on any failure.
	 */
	private static String getProfileDbLastModifiedDate(Context ctx)
	{
		String lastModified = null;
		String profileServer = ResourceHelper.getString(ctx, "PROFILE");
		String regionalProfile = ResourceHelper.getString(ctx, "regional_profile_selector");
		// The regional selector goes directly before the file name with no separator added.
		// downloadInternalDb builds the same URL, so the date checked belongs to the file it
		// downloads.
		String urlStr = "http://" + profileServer + "/0/" + regionalProfile
				+ DATABASE_NAME + ".zip?uuid="
				+ HotspotService.getInstance().getHotspot().hotspotUuid();

		try {
			URL url = new URL(urlStr);
			HttpURLConnection openCon = (HttpURLConnection) url.openConnection();
			openCon.setInstanceFollowRedirects(true);
			openCon.setRequestMethod("HEAD");
			openCon.setRequestProperty("User-Agent", Hotspot.userAgent());
			openCon.setDoInput(true);
			openCon.setDoOutput(false);
			// getHeaderField makes the connection implicitly, so no explicit connect call is
			// needed.
			lastModified = openCon.getHeaderField("last-modified");
		}
		catch(ProtocolException pe) {
			Hotspot.hotspotLog(TAG, "Protocol Exception in getProfileDbLastModifiedDate "+pe);
			Hotspot.hotspotLogStackTrace(TAG,pe);
		}
		catch(MalformedURLException mue) {
			Hotspot.hotspotLog(TAG, "MalformedURLException in getProfileDbLastModifiedDate "+mue);
			Hotspot.hotspotLogStackTrace(TAG,mue);
		}
		catch(IOException e) {
			Hotspot.hotspotLog(TAG, "IO Exception in getProfileUpdate "+e);
			Hotspot.hotspotLogStackTrace(TAG,e);
		}
		catch(Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in getProfileUpdate "+e);
			Hotspot.hotspotLogStackTrace(TAG,e);
		}
		return lastModified;
	}
	
	/**
	 * Checks WiFi, terms acceptance and WiFi login only when no download is running. If a download
	 * is running, the thread still starts, fails tryLock and logs that it is ignoring the request.
	 */
	private static void startDownloadThread(final Context context) {
		
		/**
		 * the preconditions are only checked when no download is running;
		 * otherwise the thread reports that a download is already in progress
		 */
		if(!isDownloadingProfileDB()) {
			/**
		     * check if wifi is connected. if not connected, what's the point?
		     * let's wait until the user gets connected to internet and data
		     */
			boolean onWifi = CoreUtils.isWifiConnected(context, null);
			// Missing WiFi returns before any thread is created.
			if(!onWifi) {
				Hotspot.hotspotLog(TAG, 5, "Not downloading profile DB: not on WiFi");
				return;
			}
			
			/**
			 * check if the user has accepted the T and C's 
			 * before beginning download and updation of proflie DB
			 */
			HotspotService service = HotspotService.getInstance();
			if(!service.getGlobalTCAccepted()) {
				Hotspot.hotspotLog(TAG, 5, "Not downloading profile DB - we have not accepted TC's");
				return;
			}
			/**
			 * check if the client has been authenticated
			 * using hotspotlogin, in the network which he is in
			 */
			if( service.isLoggedInToWifi() == false ) {
				Hotspot.hotspotLog(TAG, 5, "Not downloading profile DB - We have not logged into wifi");
				// Requests a hotspot login, tagged with this reason, so a later call can pass this
				// check.
				service.setHotspotLogin("profile download");
				return;
			}
		}
		
		// The work runs on a plain background thread that holds extractSemephore for its whole run
		// and releases it in finally.
		Thread t = new Thread(new Runnable() {
			public void run() {
				// set the static variables extaracted state correctly
				if (startDownloading())
				{
					try
					{
						// A null directory gives a File relative to the working directory here;
						// any resulting failure is caught and logged below.
						String dir = getDatabaseDirectory(context);
						File f = new File(dir, DATABASE_NAME);
						if (!f.exists()) {
							Hotspot.hotspotLog(TAG, 5, "Attempting to restore profile DB");
							
							File zf = new File(dir, DATABASE_NAME+".zip");
	
							// Restoring is attempted only when a backup zip exists; after a
							// restore, an existing file skips the download.
							if(zf.exists()) {
								restoreBackup(context);
								if (!verifyDB(context, f)) {
									Hotspot.hotspotLog(TAG, 6, "Database backup corrupt");
									f.delete();
									zf.delete();
								}
							}
						}
						f = new File(dir, DATABASE_NAME);
				
						// WiFi is checked again inside the thread because time may have passed
						// since the gate above.
						if (!f.exists()) {
							boolean onWifi = CoreUtils.isWifiConnected(context, null);
							if( onWifi )
							{
								if(downloadAndUnzipExternalDb(HotspotService.getInstance().getHotspot(), context) == true) {
									Hotspot.hotspotLog(TAG, 6, "download profiledb completed");
								}
								else {
									Hotspot.hotspotLog(TAG, 6, "download profiledb failed");
								}
							}
						} else {
							Hotspot.hotspotLog(TAG, "Successfully restored from backup");
						}
					}
					catch(Exception e) {
						Hotspot.hotspotLog(TAG, 6, "Exception downloading profile DB: "+e.toString());
						Hotspot.hotspotLogStackTrace(TAG,e);
					}
					finally
					{
						finishedDownloading();
					}
				}
				else
				{
					Hotspot.hotspotLog(TAG, 4, "Already downloading database; ignoring this request");
				}
			}
		});
		t.start();
	}
	
	/**
	 * Streams the per-cpid zip from the profile server and extracts each entry into the external
	 * database directory. It then refreshes the zip backup and returns true once every entry has
	 * been handled.
	 */
	private static boolean downloadAndUnzipExternalDb(Hotspot hotspot, Context ctx)
	{
		boolean result = false;
		String dir = getDatabaseDirectory(ctx);
		if (dir == null)
		{
			return result;
		}

	    HotspotPolicy policy = new HotspotPolicy(ctx);
	    // The cpid from the policy chooses the server path, so different cpids get different
	    // database files.
	    int cpid = policy.getValueInteger("ewfn-cpid");
	    
		String profileServer = ResourceHelper.getString(ctx, "PROFILE");
		String urlstr = "http://"+profileServer+"/"+cpid+"/"+DATABASE_NAME+".zip?uuid="+
				HotspotService.getInstance().getHotspot().hotspotUuid();
		InputStream in = null;
		// Refuses to run unless extractSemephore is held; isLocked cannot tell which thread holds
		// it, so callers must take it themselves first.
		if(!isDownloadingProfileDB()) {
			Hotspot.hotspotLog(TAG, 4, "Warning: downloadAndUnzipExternalDb called without semaphore locked");
			return false;
		}

		try {
			URL url = new URL(urlstr);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setAllowUserInteraction(false);
			urlConnection.setInstanceFollowRedirects(true);
			// Only the connect timeout is set here; the read uses the connection's default.
			urlConnection.setConnectTimeout(5000);
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			Hotspot.hotspotLog(TAG, 4, "Executing GET request for " + url);

			OutputStream out = null;
			ZipInputStream zin = null;
			Hotspot.hotspotLog(TAG, 4, "Getting response from server");
			in = urlConnection.getInputStream();
			byte[] buf = new byte[STREAM_BUFFER_SIZE];
			Hotspot.hotspotLog(TAG, 4, "Begin reading the zip stream");
			zin = new ZipInputStream(in);
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				// Each entry is written to its name plus .tmp and renamed only after a complete,
				// non-empty copy, so a failed transfer does not replace the existing file under
				// its final name.
				File tmpOutfile = new File(dir, ze.getName() + ".tmp");
				File newOutfile = new File(dir, ze.getName());
				// Any entry whose canonical path is not inside the database directory stops the
				// whole download with false; entries already renamed before it stay in place.
				if (!newOutfile.getCanonicalPath().startsWith(new File(dir).getCanonicalPath() + File.separator)) {
					Hotspot.hotspotLog(TAG, 6, "Zip entry outside the database directory: " + ze.getName());
					return false;
				}
				int nr;
				// If the temp file already exists for some reason, delete it
				if (tmpOutfile.exists()) tmpOutfile.delete();
				try {
					out = new FileOutputStream(tmpOutfile);
					Hotspot.hotspotLog(TAG, 4, "Begin writing to file " + tmpOutfile.getAbsolutePath());
					// ZipInputStream.read returns -1 at the end of the current entry, so each pass
					// copies exactly one entry.
					while ((nr = zin.read(buf)) > -1) {
						out.write(buf, 0, nr);
					}
				} catch (IOException e) {
					Hotspot.hotspotLog(TAG, 6, "Error writing profile db " + 
							tmpOutfile.getAbsolutePath() + "to memory");
					
					// A non-empty partial copy is kept as attempt.db, replacing any earlier one;
					// an empty temp file is left where it is.
					File renameFile = new File(dir, "attempt.db");
					if(tmpOutfile.exists()) {
						if(tmpOutfile.length() > 0)
						{
							if(renameFile.exists()) {
								if(renameFile.delete() == false) {
									Hotspot.hotspotLog(TAG, 4, "cant delete attemptdb - this may go badly");
								}
							}
					        tmpOutfile.renameTo(renameFile);
						}
					}
					// something bad happened!
					return false;
				} catch (Throwable t) {
					Hotspot.hotspotLog(TAG, 6, "Error writing profile db " + 
							tmpOutfile.getAbsolutePath() + "to memory");
					
					File renameFile = new File(dir, "attempt.db");
					if(tmpOutfile.exists()) {
						if(tmpOutfile.length() > 0)
						{
							if(renameFile.exists()) {
								if(renameFile.delete() == false) {
									Hotspot.hotspotLog(TAG, 4, "cant delete profiledb - this may go badly");
								}
							}
					        tmpOutfile.renameTo(renameFile);
						}
					}
					return false;
				}

				finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							Hotspot.hotspotLog(TAG, 6, "Error closing profile db ");
							return false;
						}
					}
				}
				// An empty entry leaves its .tmp file in place and does not replace the target
				// file.
				if (tmpOutfile.exists() && tmpOutfile.length() > 0) {
					// Success!  Rename the tmp file to the destination file
					Hotspot.hotspotLog(TAG, 4, "Donwnload success");
					// If renameTo fails the method returns false at once, and later entries are
					// not extracted.
					if (!tmpOutfile.renameTo(newOutfile)) {
						return false;
					}
				}
			}
			
			Hotspot.hotspotLog(TAG, 4, "Done writing to file");
			if(HotspotService.getInstance().isEvalModeEnabled()) {
				Hotspot.hotspotLog(TAG, "adding PROFILE_DB_INIT_SUCCESS to eval mode");
				EvalModeManager.processFeatureAction("PROFILE_DB_INIT_SUCCESS", null, ctx);
			}
			Hotspot.hotspotLog(TAG, 3,  "Sync complete; backing up database");
			// backupDatabase checks that extractSemephore is held, which is true on this path; its
			// result does not change the value returned.
			backupDatabase(ctx);
			Hotspot.hotspotLog(TAG, 4,  "Backup db now complete");
			result = true;
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, 6, "Exception: " + e.toString());
			Hotspot.hotspotLogStackTrace(TAG,e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				Hotspot.hotspotLog(TAG, "I/O Exception: " + e.toString());
				Hotspot.hotspotLogStackTrace(TAG,e);
				result = false;
			} finally {
				Hotspot.hotspotLog(TAG, 4,  "Leaving download db"); 
			}
		}
		return result;
	}

	/**
	 * Rebuilds profile.db from the first entry of profile.db.zip via a .tmp file. It returns false
	 * when the directory or zip is missing or the copy fails. When extractSemephore is unavailable
	 * it returns true without restoring.
	 */
	public static boolean restoreBackup(Context ctx) {
		boolean result = true;
		String dir = getDatabaseDirectory(ctx);
		if (dir == null) {
			result = false;
			return result;
		}
		OutputStream out = null;
		// The lock is reentrant, so a thread that already holds it, such as the download thread,
		// gets through this check.
		if (startDownloading()) {
			File tmpOutfile = null;
			FileInputStream backup = null;
			ZipInputStream zbackup = null;
			try
			{
				byte[] buf = new byte[STREAM_BUFFER_SIZE];
				File dbfile = new File(dir, DATABASE_NAME);
				File zipfile = new File(dir, DATABASE_NAME+".zip");
		
				if (zipfile.exists()) {
					backup = new FileInputStream(zipfile);
					zbackup = new ZipInputStream(backup);
					ZipEntry ze;
					if ((ze = zbackup.getNextEntry()) != null) {
						// The temporary name comes from the entry, but the final rename always
						// targets profile.db whatever the entry is called.
						tmpOutfile = new File(dir, ze.getName() + ".tmp");
						int nr;
						// If the temp file already exists for some reason,
						// delete
						if (tmpOutfile.exists()) tmpOutfile.delete();
						try {
							out = new FileOutputStream(tmpOutfile);
							Hotspot.hotspotLog(TAG, 4, "Begin writing to file " + tmpOutfile.getAbsolutePath());
							while ((nr = zbackup.read(buf)) > -1) {
								out.write(buf, 0, nr);
							}
						}
						catch(IOException e) {
							Hotspot.hotspotLog(TAG, 6, "Error writing profile db " + 
									tmpOutfile.getAbsolutePath() + "to memory");
							return false;
						}
						finally {
							close(out);
						}
						// Success! Rename the tmp file to the destination file
						if(dbfile.exists())
							dbfile.delete();
						// The old database is deleted first, so a failed rename leaves no
						// profile.db until the next restore or download.
						tmpOutfile.renameTo(dbfile);
					}
				} else {
					// A missing backup zip returns false but still goes through finally, which
					// releases the lock taken above.
					result = false;
				}
			} catch (Exception e) {
				Hotspot.hotspotLogStackTrace(TAG,e);
				result = false;
			} finally { 
				close(zbackup);
				close(backup);
				Hotspot.hotspotLog(TAG, 4, "Restore complete"); 
				finishedDownloading();
			}
		} else {
			// Another thread holds the lock, so this call does nothing and returns true.
			result = true;
		}
		return result;
	}
	
	/**
	 * Closes quietly so that one failing stream does not stop the remaining cleanup in a finally
	 * block.
	 */
	private static void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Failed to close: " +stream.toString());
			}
		}
	}
	
	/**
	 * Writes profile.db as the single entry of profile.db.zip. It requires extractSemephore to be
	 * held and holds backupLock while copying, so writers that take backupLock wait until the zip
	 * is finished.
	 */
	private static boolean backupDatabase(Context ctx) {
		boolean result = true;
		String dir = getDatabaseDirectory(ctx);
		if(dir == null)
		{
			return false;
		}
		// isLocked does not check which thread holds the lock; callers such as
		// downloadAndUnzipExternalDb hold it themselves.
		if(isDownloadingProfileDB() == false)
		{
			Hotspot.hotspotLog(TAG, "Backup called without lock; aborting");
			return false;
		}
		synchronized(backupLock) {
			FileOutputStream f = null;
			FileInputStream dbf = null;
			ZipOutputStream out = null;
			BufferedInputStream origin = null;
			
			try
			{
				File dbfile = new File(dir, DATABASE_NAME);
				File zipfile = new File(dir, DATABASE_NAME + ".zip");
				
				f = new FileOutputStream(zipfile);
				out = new ZipOutputStream(new BufferedOutputStream(f));
				
				byte data[] = new byte[STREAM_BUFFER_SIZE];
				
				dbf = new FileInputStream(dbfile);
				origin = new BufferedInputStream(dbf, STREAM_BUFFER_SIZE);
				
				// The entry is named profile.db; restoreBackup reads it back by taking the first
				// entry.
				ZipEntry entry = new ZipEntry(DATABASE_NAME);
				out.putNextEntry(entry);
				
				int count;
				while ((count = origin.read(data,0,STREAM_BUFFER_SIZE)) != -1) {
				   out.write(data, 0, count);
				}
			}
			catch(Exception e) {
				result = false;
				Hotspot.hotspotLogStackTrace(TAG,e);
			}
			finally {
				close(origin);
				close(dbf);
				// Closing the ZipOutputStream writes the zip's central directory, and closing the
				// file stream after it flushes those bytes to disk.
				close(out);
				close(f);
				Hotspot.hotspotLog(TAG, 4, "Backup complete");
			}
		}
		return result;
	}
	
	/**
	 * Moves profile.db.tmp onto profile.db in the external directory; renameTo's result is
	 * ignored, so a failed move goes unnoticed.
	 */
	public static void renameExternalDb(Context ctx) {
		if (!isExternalWritableStorageAvailable()) {
    		Hotspot.hotspotLog(TAG, "External storage not available");
        } else {
	    	String dir = getDatabaseDirectory(ctx);
	    	if (dir != null) {
				File outFile, saveFile;
				outFile = new File(dir, DATABASE_NAME + ".tmp");
				saveFile = new File(dir, DATABASE_NAME);
				outFile.renameTo(saveFile);
	    	}
        }
	}
	
	/**
	 * Downloads the regional zip's first entry into the internal profile.db.tmp and returns the
	 * response's last-modified header, or null on failure. renameInternalDb later moves the file
	 * into place.
	 */
	private static String downloadInternalDb(Context ctx) {
		String result = null;
    	
		String profileServer = ResourceHelper.getString(ctx, "PROFILE");
		// The temporary file sits next to the live internal database, so the live file stays
		// untouched until renameInternalDb runs.
		File outFile = ctx.getDatabasePath(DATABASE_NAME + ".tmp");
		if (outFile != null) {
			String regionalProfile = ResourceHelper.getString(ctx, "regional_profile_selector");
			String urlstr = "http://"+profileServer+"/0/"+regionalProfile+DATABASE_NAME+".zip?uuid="+
					HotspotService.getInstance().getHotspot().hotspotUuid();
			
			Hotspot.hotspotLog(TAG, "Checking " + urlstr);
			OutputStream out = null;
			try {
				out = new BufferedOutputStream(new FileOutputStream(outFile));
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception opening output stream: "+e);
				return result;
			}
			InputStream in = null;
			ZipInputStream zin = null;
			// The flag is checked before downloadDbLock is taken and set inside it, so a caller
			// that sees a download in progress returns null instead of waiting.
			if (!downloadSemephore) {
				synchronized(downloadDbLock) {
					downloadSemephore = true;
					try {
						URL url = new URL(urlstr);
						HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setAllowUserInteraction(false);
						urlConnection.setInstanceFollowRedirects(true);
						urlConnection.setConnectTimeout(5000);
						urlConnection.setRequestMethod("GET");
						urlConnection.setDoInput(true);
			
						Hotspot.hotspotLog(TAG, 4, 
								"Executing GET request for " + url);
			
						// A response with no last-modified header counts as failure, since that
						// header becomes the date stored in preferences.
						result = urlConnection.getHeaderField("last-modified");
						if (result == null) {
							Hotspot.hotspotLog(TAG, "No last-modified header in request - assume it failed");
							downloadSemephore = false;
							return null;
						}
						Hotspot.hotspotLog(TAG, 4, 
								"Getting response from server");
				
						byte[] buf = new byte[STREAM_BUFFER_SIZE];
						in = urlConnection.getInputStream();
						zin = new ZipInputStream(in);
						int nr;
						// Only the first entry of the downloaded zip is copied.
						zin.getNextEntry();
						Hotspot.hotspotLog(TAG, "Begin writing to file");
						while ((nr = zin.read(buf)) > -1) {
							out.write(buf, 0, nr);
						}
				
						Hotspot.hotspotLog(TAG, "Done writing to file");
					} catch (Throwable e) {
						result = null;
						// Any failure deletes the partial temporary file so that renameInternalDb
						// cannot move it into place.
						outFile.delete();
						Hotspot.hotspotLog(TAG, "Throwable in downloadInternalDb "+e);
					} finally {
						try {
							out.close();
							if (zin != null) zin.close();
							if (in != null) in.close();
						} catch (IOException e2) {
							try {
								outFile.delete();
							} catch (Exception e3) {
								result = null;
							}
							result = null;
						}
					}
			
					downloadSemephore = false;
				}
			}
		}
		return result;
	}
	
	/**
	 * Moves the downloaded profile.db.tmp over the live internal database; renameTo's result is
	 * ignored.
	 */
	public static void renameInternalDb(Context ctx) {
		File outFile, saveFile;
		outFile = ctx.getDatabasePath(DATABASE_NAME + ".tmp");
		saveFile = ctx.getDatabasePath(DATABASE_NAME);
		if (outFile != null && saveFile != null) 
			outFile.renameTo(saveFile);
	}
	
	// Uses the timestamp of classes.dex inside the installed APK as the build date
	private static long getBuildDate(Context context) {
		// A failure leaves 0, which isNewInternalDbAvailable turns into a start-of-epoch date, so
		// any server date then counts as newer.
		long time = 0;
		try {
		   ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
		   ZipFile zf = new ZipFile(ai.sourceDir);
		   ZipEntry ze = zf.getEntry("classes.dex");
		   time = ze.getTime();
		} catch (Exception e) {}
		return time;
	}
	
	/**
	 * Compares the server's last-modified date with the stored download date, or with the build
	 * date when nothing is stored, and returns true if the server's is later. The check time is
	 * recorded only when the header was received and parsed.
	 */
	private static boolean isNewInternalDbAvailable(Context ctx)
	{
		boolean result = false;
		
		SharedPreferences sp = ctx.getSharedPreferences(SETTINGS_BUNDLE, 
				Context.MODE_PRIVATE);
		String curDateStr = sp.getString(SETTINGS_INTERNAL_DB_DATE, null);
		Date curDate = null;
		// Matches the HTTP-date form of last-modified headers; Locale.US is needed so the English
		// day and month names parse on devices set to other languages.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",Locale.US);
		
		// getBuildDate() already returns milliseconds
		if (curDateStr == null) curDate = new Date(getBuildDate(ctx));
		
		// Makes a network request; a null header means no check was made, so neither the
		// last-check time nor the result changes.
		String newDateStr = getProfileDbLastModifiedDate(ctx);
		if (newDateStr != null)
		{
			Date newDate;
			
			try
			{
				if (curDateStr != null) curDate = format.parse(curDateStr);
				newDate = format.parse(newDateStr);
			}
			catch (Exception e)
			{
				Hotspot.hotspotLog(TAG, "Exception parsing date: "+e);
				return result;
			}

			Calendar c = Calendar.getInstance();
			SharedPreferences.Editor spe = sp.edit();
			// Saving the check time here makes isUpdatedInternalDbCheckNeeded skip further server
			// checks until the interval passes, even when no newer file was found.
			spe.putLong(SETTINGS_LAST_CHECK_DATE, c.getTimeInMillis());
			spe.commit();
			result = newDate.after(curDate);
		}
		
		return result;
	}
	
	/**
	 * True when no check has ever been recorded, or when at least checkInterval minutes have
	 * passed since the last one. Example: an interval of 60 minutes requires 3,600,000 ms after
	 * lastCheckTime.
	 */
	private static boolean isUpdatedInternalDbCheckNeeded(Context ctx) {
		boolean result = true;
		
		SharedPreferences sp = ctx.getSharedPreferences(SETTINGS_BUNDLE, 
				Context.MODE_PRIVATE);
		long lastCheckTime = sp.getLong(SETTINGS_LAST_CHECK_DATE, 0);
		if (lastCheckTime == 0) {
			return result;
		}
		int checkInterval = sp.getInt(SETTINGS_UPDATE_CHECK_INTERVAL, 10080);
		
		// checkInterval is in minutes, lastCheckTime is milliseconds
		Calendar c = Calendar.getInstance();
		long timeNow = c.getTimeInMillis();
		if (timeNow >= (checkInterval*60*1000+lastCheckTime)) {
			Hotspot.hotspotLog(TAG, "Internal DB check interval expired, check now");
		} else {
			result = false;

		}
		return result;
	}

	/**
	 * Reads the period column from the first row of the __update table; a missing table, a missing
	 * row or a null handle gives -1.
	 */
	private int getDbUpdateCheckInterval() {
		Cursor c = null;
 		int result = -1;

		try {
			String[] cols = { "period" };
			c = mDB.query("__update", cols, null, null, null, null, null, null);
			if ((c.getCount() > 0) && c.moveToFirst()) {
				result = c.getInt(c.getColumnIndex("period"));
			}
		} catch (Exception e) {
			return -1;
		} finally {
			if (c != null) c.close();
		}
		return result;
	}


	/**
	 * Only MEDIA_MOUNTED counts as writable; read-only media and every other state return false.
	 */
	private static final Boolean isExternalWritableStorageAvailable() {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
		    return true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // We can only read the media
		    return false;
		} else {
		    // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we can neither read nor write
		    return false;
		}
	}

	/**
	 * Lets downloadInternalDb turn away a second internal download instead of running it.
	 */
	static volatile boolean downloadSemephore = false;
	/**
	 * Monitor held for the duration of an internal download.
	 */
	static Object downloadDbLock = new Object();
	/**
	 * Held around every change to the external database files: download, restore, backup and
	 * delete. isDownloadingProfileDB exposes whether any thread holds it.
	 */
	static ReentrantLock extractSemephore = new ReentrantLock();
	/**
	 * Shared by profile writers and backupDatabase so that a backup zip and those writes never
	 * overlap.
	 */
	static Object backupLock = new Object();
	
	/**
	 * Runs only when the external feature is enabled, the check interval has expired and the
	 * server has a newer file, in that short-circuit order, so the network check happens only
	 * after the cheaper tests pass. It stores the new date but leaves the downloaded file as .tmp.
	 */
	public static boolean handleInternalDbUpdate(Context ctx) {
		boolean result = false;

		if ((externalDbEnabled(ctx) && (isUpdatedInternalDbCheckNeeded(ctx)) && isNewInternalDbAvailable(ctx))) {
			String dbDate = downloadInternalDb(ctx);
			if (dbDate == null) {
				Hotspot.hotspotLog(TAG, "Internal DB download failed");
			} else {
				SharedPreferences sp = ctx.getSharedPreferences(SETTINGS_BUNDLE, 
						Context.MODE_PRIVATE);
				SharedPreferences.Editor spe = sp.edit();
				// The stored header string becomes the date isNewInternalDbAvailable compares
				// against next time.
				spe.putString(SETTINGS_INTERNAL_DB_DATE, dbDate);
				spe.commit();
				Hotspot.hotspotLog(TAG, "internal DB updated: " + dbDate);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Downloads the external database on the calling thread once storage, the feature flag and
	 * free space allow it and no file is already usable. The result shows that the download ran,
	 * not that it succeeded.
	 */
	public static boolean handleExternalDbSetup(Hotspot hotspot, Context ctx) {
		boolean result = false;
		if (!isExternalWritableStorageAvailable()) {
    		Hotspot.hotspotLog(TAG, "External storage not available");
		} else if (!externalDbEnabled(ctx)) {
			Hotspot.hotspotLog(TAG, "External DB handleExternalDbSetup aborting, External DB not enabled");
		}	else if (isExternalDbAvailable(ctx)) {
			// isExternalDbAvailable may already have started the background download; the tryLock
			// that follows can then fail and log that a download is in progress.
			Hotspot.hotspotLog(TAG, "External DB handleExternalDbSetup aborting, External DB is already available");
		}	else if (!isExternalSpaceAvailable(ctx, 0)) {
			Hotspot.hotspotLog(TAG, "External DB handleExternalDbSetup aborting, No Space Available");
		} else if (startDownloading()) {
			try {
				// Returns with extractSemephore still held by this thread, which satisfies the
				// lock check inside the download and backup.
				downloadAndUnzipExternalDb(hotspot, ctx);
				result = true;
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception downloading database: "+e.toString());
				Hotspot.hotspotLogStackTrace(TAG, e);
			} finally {
				finishedDownloading();
			}
		} else {
			Hotspot.hotspotLog(TAG, "Already downloading the database");
		}
		return result;
	}
	
	/**
	 * Deletes only the database file and keeps the zip backup.
	 */
	public static boolean deleteExternalDb(Context ctx) {
		return deleteExternalDb(ctx, false);
	}
	
	/**
	 * Takes extractSemephore so that no download, restore or backup is running at the same time.
	 * It returns false when the lock is busy or external storage is unavailable, and true once the
	 * deletes have run.
	 */
	public static boolean deleteExternalDb(Context ctx, boolean deleteZip) {
		boolean result = false;
		Hotspot.hotspotLog(TAG, "deleteExternalDb called");
		// If another thread holds the lock, nothing is deleted and the method returns false.
		if (startDownloading()) {
			try {
				if (!isExternalWritableStorageAvailable()) {
		    		Hotspot.hotspotLog(TAG, "External storage not available");
					return result;
		        } else {
			    	String dir = getDatabaseDirectory(ctx);
					if (dir != null) {
						File extDbFile = new File(dir, DATABASE_NAME);
						extDbFile.mkdirs();
						extDbFile.delete();
						Hotspot.hotspotLog(TAG, "deleteExternalDb deleted: " +
								extDbFile.getAbsolutePath());
						if (deleteZip) {
							File zipFile = new File(dir, DATABASE_NAME+".zip");
							zipFile.delete();
							Hotspot.hotspotLog(TAG, "deleteExternalDb ZIP file deleted: " +
									zipFile.getAbsolutePath());
						}
						result = true;
					}
		        }
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "deleteExternalDb exception: " + e);
			} finally {
				finishedDownloading();
			}
		} else {
			Hotspot.hotspotLog(TAG, "deleteExternalDb called while download in progress");
		} 
		return result;
	}

	/**
	 * Returns the cpid of the first profile row with a nonzero cpid, or -1 when there is none or
	 * the query fails.
	 */
	public int getExternalDbCpid() {
		Cursor c = null;
 		int result = -1;

		try {
			String[] cols = { "cpid" };
			c = mDB.query("profile", cols, "cpid!=0", null, null, null, null, "1");
			if ((c.getCount() > 0) && c.moveToFirst()) {
				result = c.getInt(c.getColumnIndex("cpid"));
			}
		} catch (Exception e) {
			return -1;
		} finally {
			if (c != null) c.close();
		}
		return result;
	}
	
	/**
	 * Creates the profile_enc table and its indices when they are missing; the IF NOT EXISTS
	 * clauses let this run on every verifyDB without changing an existing schema.
	 */
	private static boolean ensureEncProfile(SQLiteDatabase db) {
		boolean result = true;
		try {
			db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (id INTEGER PRIMARY KEY AUTOINCREMENT, ssid VARCHAR(64), bssid CHAR(12), key VARCHAR(255));",
					PROFILE_ENC_TABLE));
			// The unique index on (ssid, bssid) is what makes setEncProfile's INSERT OR REPLACE
			// overwrite the key of an existing pair instead of adding a duplicate row.
			db.execSQL(String.format("CREATE UNIQUE INDEX IF NOT EXISTS %s ON %s(ssid, bssid);", 
					PROFILE_ENC_IDX_SSID_BSSID, PROFILE_ENC_TABLE));
			db.execSQL(String.format("CREATE INDEX IF NOT EXISTS %s ON %s(bssid);", 
					PROFILE_ENC_IDX_BSSID, PROFILE_ENC_TABLE));
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, 6, "Exception in ensureEncProfile() " + e);
			Hotspot.hotspotLogStackTrace(TAG, e);
			result = false;
		} 
		return result;
	}
	
	/**
	 * Compiled once per batch by updateEncProfile and closed there in finally.
	 */
	private SQLiteStatement createSetEncProfileSqlStatement(SQLiteDatabase db) {
		return db.compileStatement(String.format(
				"INSERT OR REPLACE INTO %s (ssid, bssid, key) VALUES (?, ?, ?)",
				PROFILE_ENC_TABLE));
	}
	
	/**
	 * Returns false if binding or executing fails; this method does not set mErrors, the caller
	 * decides what to do.
	 */
	private boolean setEncProfile(final SQLiteStatement setEncProfileStmt,
			String ssid, String bssid, String key) {
		boolean result = true;
		try {
			// Android's bindString throws IllegalArgumentException for a null value, so an entry
			// with a null ssid, bssid or key fails here and is reported as false.
			setEncProfileStmt.bindString(1, ssid);
			setEncProfileStmt.bindString(2, bssid);
			setEncProfileStmt.bindString(3, key);
			
			synchronized (backupLock) {
				setEncProfileStmt.execute();
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, 6, "Exception in setEncProfile " + e);
			Hotspot.hotspotLogStackTrace(TAG, e);
			result = false;
		}
		
		return result;		
	}
	
	/**
	 * Applies up to maxTransactionUpdateCount items from the shared iterator and returns how many
	 * it applied, or -1 at the first failure. The iterator keeps its position, so the next batch
	 * continues where this one stopped.
	 */
	private int updateEncProfile(final SQLiteStatement setEncProfileStmt, int maxTransactionUpdateCount,  
			final Iterator<HotspotEncProfile> updates) {
		int result = 0;

		for (result = 0; result < maxTransactionUpdateCount && updates.hasNext(); result++) {
			HotspotEncProfile hep = updates.next();
			if (!setEncProfile(setEncProfileStmt, 
					hep.getSsid(), hep.getBssid(), hep.getKey())) {
				result = -1;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Applies the updates in batches of 1024, one transaction per batch. Example: 2500 updates
	 * commit as 1024, 1024 and 452, and the short batch ends the loop; exactly 2048 ends with an
	 * empty third batch. Requires an open handle with no transaction already running.
	 */
	public final synchronized boolean updateEncProfile(Collection<HotspotEncProfile> encProfileUpdates) {
		boolean result = false;
		
		// nothing to do is good.
		if (encProfileUpdates == null || encProfileUpdates.isEmpty()) {
			result = true;
		} else if (!isOpen() || inTransaction()) {
			Hotspot.hotspotLog(TAG, 6, 
				"updateEncProfile(): db not in good state.  Needs to be open and not in a transaction.");
		} else {
			// Updates are applied in batches of 1024, one transaction per batch.
			final int MAX_TRANSACTION_UPDATE_COUNT = 1024;
			// Running total of rows applied across all batches, compared with the collection size
			// at the end.
			int count = 0;
			// Starting at the batch size guarantees the loop runs at least once.
			int updateResult = MAX_TRANSACTION_UPDATE_COUNT;
			// the iterator is shared across batches
			Iterator<HotspotEncProfile> updatesIt = encProfileUpdates.iterator();
			
			// we are done only when we update less than MAX_TRANSACTION_UPDATE_COUNT rows.
			while (updateResult == MAX_TRANSACTION_UPDATE_COUNT) {
				// Each batch commits on its own, so a failure rolls back only the current batch
				// and earlier batches stay committed.
				transStart();
				try
				{		
					SQLiteStatement stmt = createSetEncProfileSqlStatement(mDB);
					
					try 
					{		
						updateResult = updateEncProfile(stmt, MAX_TRANSACTION_UPDATE_COUNT, updatesIt);
						
						if (updateResult == -1) {
							Hotspot.hotspotLog(TAG, 6, 
								"updateEncProfile() - update failed.");
							// Returning here skips transSuccessful, so transEnd in the outer
							// finally rolls back this batch; the inner finally still closes the
							// statement.
							return result;
						}
						
						count += updateResult;
					} finally {
						stmt.close();
					}
					
					// Marks the batch for commit; transEnd in the finally below then commits it.
					transSuccessful();
				} finally {
					transEnd();
				}
			}
			
			// A total different from the collection size means the iterator supplied fewer or more
			// items than size reported, and that case returns false.
			final int encProfileUpdatesCount = encProfileUpdates.size();
			if (count != encProfileUpdatesCount) {
				Hotspot.hotspotLog(TAG, 5, 
					String.format("updateEncProfile() - applied %d out of %d updates.", 
						count, encProfileUpdatesCount));
				return result;
			}
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Looks up the key for this network by the SSID's hex form and its BSSID; a null SSID object
	 * throws here before any query.
	 */
	public HotspotEncProfile getEncProfile(SSID ssid) {
		return getEncProfile(ssid.getHexSsid(), ssid.getBssid());
	}
	
	/**
	 * Matches the exact (ssid, bssid) pair, which the unique index allows at most once, and
	 * returns null when it is absent or the query fails.
	 */
	public final synchronized HotspotEncProfile getEncProfile(String hexSsid, 
			String bssid) {
        Cursor c = null;
        HotspotEncProfile ret = null;

        if (mDB == null || hexSsid == null || bssid == null) {
        	Hotspot.hotspotLog(TAG, 6, "getEncProfile(): null due to BAD PARAMETER");
        	return ret;
        }
        
        Hotspot.hotspotLog(TAG, 4, "getEncProfile(): " + hexSsid + ", " + bssid);
        
        try {
            String[] cols = { "key" };
            c = mDB.query(PROFILE_ENC_TABLE,
            		cols, "ssid = ? and bssid = ?", 
            		new String[] { hexSsid, bssid }, null, null, null, null);
			// The result carries the hex SSID and BSSID passed in, together with the stored key.
			if ((c != null) && (c.getCount() > 0) && c.moveToFirst()) {
				ret = new HotspotEncProfile(hexSsid, bssid, c.getString(c.getColumnIndex("key")));
			} else {
				if (c != null) {
		            c.close();
		            c = null;
				}
			}
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, 6, "Exception in getEncProfile(): " + e);
            Hotspot.hotspotLogStackTrace(TAG,e);
            ret = null;
            mErrors = true;
            databaseExists(mContext);
        } finally {
			if (c != null) c.close();
        }
        return ret;
	}
	
	/**
	 * Matches on BSSID alone; when several SSIDs share the BSSID, only the row the cursor returns
	 * first is used, with that row's stored ssid.
	 */
	public final synchronized HotspotEncProfile getEncProfile(String bssid) {
        Cursor c = null;
        HotspotEncProfile ret = null;

        if (mDB == null || bssid == null) {
        	Hotspot.hotspotLog(TAG, 6, "getEncProfile(): null due to BAD PARAMETER");
        	return ret;
        }
        
        Hotspot.hotspotLog(TAG, 4, "getEncProfile(): " + bssid);
        
        try {
            String[] cols = { "key", "ssid"};
            c = mDB.query(PROFILE_ENC_TABLE,
            		cols, "bssid = ?", 
            		new String[] { bssid }, null, null, null, null);
			// Unlike the pair lookup, the SSID in the result comes from the stored row, not from
			// the caller.
			if ((c != null) && (c.getCount() > 0) && c.moveToFirst()) {
				ret = new HotspotEncProfile(c.getString(c.getColumnIndex("ssid")), bssid, c.getString(c.getColumnIndex("key")));
			} else {
				if (c != null) {
		            c.close();
		            c = null;
				}
			}
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, 6, "Exception in getEncProfile(): " + e);
            Hotspot.hotspotLogStackTrace(TAG,e);
            ret = null;
            mErrors = true;
            databaseExists(mContext);
        } finally {
			if (c != null) c.close();
        }
        return ret;
	}

}
