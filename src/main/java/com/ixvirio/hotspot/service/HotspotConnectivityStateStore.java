/*
 * Persists per-network connection records in a SQLite table, keyed by ssid and bssid, each with a
 * status, a secure flag and an expiry time. Callers must call dbOpen before any other method.
 * Every read and write checks the shared mDB handle and quietly returns false, null or nothing
 * when it is not open, and dbClose releases both the handle and the helper. Rows are stamped one
 * hour ahead when added, so getExpiredEntries reports them once that hour has passed. The
 * transaction methods let callers group several writes.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.ArrayList;
import java.util.HashMap;

///////////////////////////////////////////////////////////////
// HotspotConnectivityStateStore
//
// State Store Class
//
// Wrapper to SQL Light DB store of connectivity ssid states.
//
/////////////////////////////////////////////////////////////// 
public class HotspotConnectivityStateStore
{
	private static final String TAG = "HotspotConnectivityStateStore";
	private static final String DATABASE_NAME = "connstatestore.db";
	private static final String DATABASE_TABLE = "connstatestore";
	
	private static final int DATABASE_VERSION = 1;

	/**
	 * Null until dbOpen succeeds and again after dbClose; the null check at the top of each method
	 * relies on this.
	 */
	private SQLiteDatabase mDB = null;
	private DBHelper mDBHelper = null;
	private Context mContext = null;
	
	// DBHelper Sub-Class
	private static class DBHelper extends SQLiteOpenHelper
	{
		// Constructur
		DBHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		// Create the table on create
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// The table has no key or uniqueness constraint, so adding the same ssid and bssid
			// twice stores two rows.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE +
					   " (ssid VARCHAR, bssid VARCHAR, time DATE, status INT, secure INT);");
		}

		// Upgrade Table (not required at this time)
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}
	
	// Constructor (Requires a context...)
	public HotspotConnectivityStateStore(Context c)
	{
		mContext = c;
	}
	
	// Add an entry to the table
	public boolean addConnectionStateEntry(String ssid, String bssid, int status, int secure)
	{
		boolean success = false;
		Hotspot.hotspotLog(TAG, "addConnectionStateEntry " + ssid + " " + bssid + " " + status + " " + secure);
		
		if (mDB != null)
		{
			try
			{
				// The time column holds now plus one hour and acts as an expiry: a row added at
				// 12:00 UTC is first returned by getExpiredEntries at 13:00.
				String cmd = "INSERT INTO " + DATABASE_TABLE + " (ssid,bssid,time,status,secure)  VALUES (" +
                     "?,?,datetime('now', '+1 hour')," + status + "," + secure + ");";

				// String.valueOf turns a null ssid or bssid into the text "null", so such rows
				// still match later lookups that pass null.
				mDB.execSQL(cmd, new Object[] {String.valueOf(ssid), String.valueOf(bssid)});
				success = true;
			}
			catch (Exception e)
			{
				Hotspot.hotspotLog(TAG, "Exception in addConnectionStateEntry " + e);
			}
		}

		return (success);
	}
	
	// delete an entry by ssid and bssid.
	public boolean deleteConnectionStateEntry(String ssid, String bssid)
	{
		boolean success = false;
		Hotspot.hotspotLog(TAG, "deleteConnectionStateEntry " + ssid + " " + bssid);

		// A null ssid is refused outright, while a null bssid is matched as the text "null", the
		// same form addConnectionStateEntry stores.
		if ((mDB != null) && (ssid != null))
		{
			try
			{
				mDB.execSQL("DELETE FROM " + DATABASE_TABLE +
							" WHERE ssid=? and bssid=?;", new Object[] {ssid, String.valueOf(bssid)});
				success = true;
			}
			catch (Exception e) {}
		}
		
		return (success);
	}
	
	// Clear entire table
	public boolean clearConnectionStateStore()
	{
		boolean success = false;
		Hotspot.hotspotLog(TAG, "clearConnectionStateStore");
		
		if (mDB != null)
		{
			try
			{
				mDB.execSQL("DELETE FROM " + DATABASE_TABLE + ";");
				success = true;
			}
			catch (Exception e)
			{
				Hotspot.hotspotLog(TAG, "Exception in clearConnectionStateStore " + e);
			}
		}
		
		return (success);
	}

	public ArrayList<HashMap<String, String>> getExpiredEntries()
	{
		ArrayList<HashMap<String, String>> expiredEntries = null;
		Cursor cursor = null;
		HashMap<String, String> record;
		
		if (mDB == null) return null;
		
		try
		{
			// Perform the query
			String[] cols = {"ssid", "bssid"};
			// Selects rows whose expiry stamp is at or before the current time; both sides are
			// SQLite UTC datetime text, so text comparison orders them by time.
			String sel = "time<=datetime('now')";

			cursor = mDB.query(DATABASE_TABLE, cols, sel, null, null, null, null, null);

			final int count = cursor.getCount();

			// An empty result leaves expiredEntries null, so null comes back both for a closed
			// database and for nothing expired.
			if ((count > 0) && cursor.moveToFirst())
			{
				expiredEntries = new ArrayList<HashMap<String,String>>();

				for (int i = 0; i < count; i++)
				{
					String ssid = cursor.getString(cursor.getColumnIndex("ssid"));
					String bssid = cursor.getString(cursor.getColumnIndex("bssid"));

					record = new HashMap<String, String>();
					
					record.put("ssid", ssid);
					record.put("bssid", bssid);

					expiredEntries.add(record);

					if (!cursor.moveToNext())
					{
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			// On an exception, any rows already collected are still returned.
			Hotspot.hotspotLog(TAG, "Exception in getExpiredEntries" + e);
		}		
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}		
		
		return (expiredEntries);
	}
	
	// Get connection state store entry
	public Hotspot.WiFiNetwork getConnectionState(String ssid, String bssid)
	{
		Hotspot.WiFiNetwork entry = null;
		Cursor cursor = null;
		
		Hotspot.hotspotLog(TAG, "getConnectionState(" + ssid + ", " + bssid + ")");
		
		if (mDB == null) return null;
		
		try
		{
			// Perform the query
			String[] cols = {"ssid", "bssid", "status", "secure"};
			String sel = "ssid=? and bssid=?";
			String[] selArgs = {String.valueOf(ssid), String.valueOf(bssid)};

			cursor = mDB.query(DATABASE_TABLE, cols, sel, selArgs, null, null, null, null);

			final int count = cursor.getCount();

			// When duplicates exist, only the first matching row is read.
			if ((count > 0) && cursor.moveToFirst())
			{
				entry = new Hotspot.WiFiNetwork();

				// The ssid column is passed to setHexSsid exactly as stored.
				entry.setHexSsid(cursor.getString(cursor.getColumnIndex("ssid")));
				entry.setBssid(cursor.getString(cursor.getColumnIndex("bssid")));
				entry.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
				entry.setSecure(cursor.getInt(cursor.getColumnIndex("secure")));
				
				Hotspot.hotspotLog(TAG, "Found: " + entry.toString());
			}
		}
		catch (Exception e)
		{
			Hotspot.hotspotLog(TAG, "Exception in getConnectionState " + e);
			// Any failure while reading the row discards the partly filled entry and returns null.
			entry = null;
		}		
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		return (entry);
	}

	// Get connectivity entry for a given ssid. This is useful to check
	// whether we know this network or not
	public boolean isInConnectionStateStore(String ssid, String bssid)
	{
		boolean match = false;
		Cursor cursor = null;
		
		Hotspot.hotspotLog(TAG, "isInConnectionStateStore(" + ssid + ", " + bssid + ")");
		
		if (mDB == null) return false;
		
		try
		{
			// Perform the query
			String[] cols = {"ssid", "bssid"};
			String sel = "ssid=? and bssid=?";
			String[] selArgs = {String.valueOf(ssid), String.valueOf(bssid)};

			cursor = mDB.query(DATABASE_TABLE, cols, sel, selArgs, null, null, null, null);

			final int count = cursor.getCount();

			if ((count > 0) && cursor.moveToFirst())
			{
				// One or more matching rows count as a known network.
				match = true;
			}
		}
		catch (Exception e)
		{
			Hotspot.hotspotLog(TAG, "Exception in isInConnectionStateStore " + e);
		}		
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		return (match);
	}
	
	// Close db connection
	public void dbClose()
	{
		try
		{
			// Close File Handles
			if (mDB != null)
			{
				// The database is closed before its helper, and each field is nulled so that a
				// later dbOpen starts over.
				mDB.close();
				mDB = null;
			}
			
			if (mDBHelper != null)
			{
				mDBHelper.close();
				mDBHelper = null;
			}
		}
		catch (Exception e)
		{
			Hotspot.hotspotLog(TAG, "Exception in dbClose: " + e);
		}
	}
	
	// Open db connection
	public boolean dbOpen()
	{
		boolean success = false;
		
		try
		{
			// Calling dbOpen while already open reuses the helper and handle and simply returns
			// true.
			if (mDBHelper == null)
			{
				mDBHelper = new DBHelper(mContext);
			}

			if (mDB == null)
			{
				mDB = mDBHelper.getWritableDatabase();

				if (mDB == null)
				{
					Hotspot.hotspotLog(TAG, "Opening db failed");
					// Returns false but keeps the helper, so the next dbOpen retries only
					// getWritableDatabase.
					return (success);
				}
			}
			success = true;
		}
		catch (Exception e)
		{
			Hotspot.hotspotLog(TAG, "Exception in dbOpen: " + e);
		}
		
		return (success);
	}
	
	// Start a transaction
	public void transStart()
	{
		try
		{
			// The expected sequence is transStart, the writes, transSuccessful, then transEnd;
			// without transSuccessful, transEnd rolls the writes back. Unlike transStart, the
			// other two catch nothing and need an open database.
			mDB.beginTransaction();
		}
		catch (Exception e)
		{
			Hotspot.hotspotLog(TAG, "Exception in transStart: " + e);
		}
	}

	// End a transaction
	public void transEnd()
	{
		mDB.endTransaction();
	}

	// Mark the transaction as successful
	public void transSuccessful()
	{
		mDB.setTransactionSuccessful();
	}
}
