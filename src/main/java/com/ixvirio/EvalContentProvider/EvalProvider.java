/*
 * Keeps eval mode events in one SQLite table and exposes it as a content provider. The table is
 * created by the nested helper the first time the database is opened. insert stores a row and
 * notifies observers of the URI it was given, and query returns a cursor registered on its URI, so
 * observers of that URI see later inserts. The URI path is never examined, so every URI under the
 * authority reaches the same table. EvalProviderHelper uses the public column constants to build
 * the rows.
 */
package com.ixvirio.EvalContentProvider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves the eval mode events that EvalProviderHelper stores, from one SQLite table.
 */
public class EvalProvider extends ContentProvider {

	static final String PROVIDER_NAME = "com.ixvirio.provider.EvalProv";
	/**
	 * insert builds its result on this URI, so the returned row URI always ends in /events/<id>,
	 * whatever URI the caller passed.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/events");

	private static final String DB_NAME = "eval.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "events";

	// columns
	public static final String ID = "_id";
	public static final String TYPE = "type";               // EvalMsgType value
	public static final String TIME = "time";               // ms since the epoch
	public static final String SSID = "ssid";
	public static final String TITLE = "title";             // decision or system event type
	public static final String DESCRIPTION = "description"; // reason or system event description
	public static final String CONN_PREF = "conn_pref";
	public static final String IN_CVN = "in_cvn";
	public static final String ACTIVE = "active";           // Wi-Fi or cellular active
	public static final String SIGNAL = "signal";
	public static final String THROUGHPUT = "throughput";
	public static final String OPERATOR = "operator";
	public static final String NETWORK_TYPE = "network_type";

	private SQLiteOpenHelper mDbHelper;

	private static class EvalDbHelper extends SQLiteOpenHelper {
		EvalDbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Numeric columns hold the EvalMsgType value, epoch milliseconds and booleans as 0 or
			// 1. Each EvalProviderHelper method fills only the columns of its event kind, and the
			// columns it leaves out stay NULL.
			db.execSQL("CREATE TABLE " + TABLE + " ("
					+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ TYPE + " INTEGER, "
					+ TIME + " INTEGER, "
					+ SSID + " TEXT, "
					+ TITLE + " TEXT, "
					+ DESCRIPTION + " TEXT, "
					+ CONN_PREF + " REAL, "
					+ IN_CVN + " INTEGER, "
					+ ACTIVE + " INTEGER, "
					+ SIGNAL + " REAL, "
					+ THROUGHPUT + " REAL, "
					+ OPERATOR + " TEXT, "
					+ NETWORK_TYPE + " TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		// Only the helper is built here. The database file is opened lazily by the first
		// getWritableDatabase or getReadableDatabase call, in insert or query.
		mDbHelper = new EvalDbHelper(getContext());
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 when the row can't be stored, and that value then
		// becomes the id in the returned URI.
		long id = mDbHelper.getWritableDatabase().insert(TABLE, null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Projection, selection and sort order are passed straight to SQLite without grouping or
		// having. A null projection returns every column.
		Cursor c = mDbHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs,
				null, null, sortOrder);
		// Ties the cursor to the query URI, so a notifyChange on that same URI from insert tells
		// the cursor's observers that the data changed.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
