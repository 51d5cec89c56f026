/*
 * Static helpers that read and write named resource entries through a content provider. Reads
 * query by name and return the value column of the first row, and the typed variants (boolean,
 * integer, id, colour) are built on getString. Writes package a name, a numeric key and a text
 * value into ContentValues and insert them at either the plain or the if-absent provider URI. Id
 * and colour lookups expect the stored value to be an Android resource id written as decimal text.
 */
package com.ixvirio.resourcecontentprovider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class ResourceHelper {

	private static final String TAG = "ResourceHelper";

	public final static String getString(Context ctx, String stringId) {
		return getString(ctx, stringId, null);
	}

	public final static String getString(Context ctx, String stringId, String defaultValue) {

		Cursor c = null;
		String value = null;
		try {
			Uri ContentURI = Uri.parse("content://com.ixvirio.provider.ResourceProv/resource");
			final String where = "name";
			final String[] args = { stringId };
			// The selection is the column name, stringId is the only argument, and "name" is also
			// passed as the sort order.
			c = ctx.getContentResolver().query(ContentURI, null, where, args, "name");
			if( c != null &&  c.moveToFirst()) {
				value = c.getString(c.getColumnIndex("value"));
				// A row whose value is null still yields defaultValue. Any query failure is logged
				// and falls through to defaultValue, and the finally block closes the cursor on
				// every path.
				return value == null ? defaultValue : value;
			} 
		} catch (Exception e) {
			Log.d(TAG, "can not find resource " + stringId, e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return defaultValue;
	}

	public final static Drawable getDrawableFromAssets(Context ctx, String fileName) throws IOException {
		return Drawable.createFromStream(ctx.getAssets().open(fileName), null);
	}

	/**
	 * Callers pass the value already converted to text, e.g. key 42 with value "42" for plain ids.
	 */
	private static final ContentValues buildValues(String name, int key, String value) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("id", key);
		cv.put("value", value);
		return cv;
	}

	public final static Uri saveIds(Context ctx) {
		ContentValues cv = new ContentValues();
		// Sends only a "save" entry rather than a name/id/value row.
		cv.put("save", "Save");
		return ctx.getContentResolver().insert(ResourceProvider.CONTENT_URI, cv);
	}
	
	public final static Uri insertId(Context ctx, String name, int key) {
		ContentValues cv = buildValues(name, key, String.valueOf(key));
		return ctx.getContentResolver().insert(ResourceProvider.CONTENT_URI, cv);
	}
	
	public final static Uri insertIdIfAbsent(Context ctx, String name, int key) {
		ContentValues cv = buildValues(name,key, String.valueOf(key));
		return ctx.getContentResolver().insert(ResourceProvider.CONTENT_URI_IF_ABSENT, cv);
	}

	public final static Uri insertString(Context ctx, String name, int key) {
		// Looks up the string resource for key and stores its text under name.
		return insertString(ctx, name, key, ctx.getResources().getString(key));
	}

	public final static Uri insertString(Context ctx, String name, int key, Object value) {
		ContentValues cv = buildValues(name, key, String.valueOf(value));
		return ctx.getContentResolver().insert(ResourceProvider.CONTENT_URI, cv);
	}
	
	public final static Uri insertStringIfAbsent(Context ctx, String name, int key) {
		return insertStringIfAbsent(ctx, name, key, ctx.getResources().getString(key));
	}

	public final static Uri insertStringIfAbsent(Context ctx, String name, int key, Object value) {
		ContentValues cv = buildValues(name, key, String.valueOf(value));
		return ctx.getContentResolver().insert(ResourceProvider.CONTENT_URI_IF_ABSENT, cv);
	}
	
	public final static Uri insertBoolean(Context ctx, String name, int key) {
		// Stores "true" or "false" taken from the boolean resource.
		return insertString(ctx, name, key, Boolean.valueOf(ctx.getResources().getBoolean(key)));
	}
	
	public final static Uri insertBooleanIfAbsent(Context ctx, String name, int key) {
		return insertStringIfAbsent(ctx, name, key, Boolean.valueOf(ctx.getResources().getBoolean(key)));
	}

	public final static Uri insertInteger(Context ctx, String name, int key) {
		return insertString(ctx, name, key, Integer.valueOf(ctx.getResources().getInteger(key)));
	}

	 
    /**
     * getAndIncrement gives each caller a distinct number, even across concurrent threads.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Returns a new id, counting up from 0x00FF0001.
     *
     * @return a generated id value
     */
    public static int generateId() {
        return 0x00FF0000 + sNextGeneratedId.getAndIncrement();
    }


	public static Boolean getBoolean(Context ctx, String stringId) {
		return getBoolean(ctx, stringId, Boolean.FALSE);
	}

	public static Boolean getBoolean(Context ctx, String stringId, Boolean defaultValue) {
		try {
			String value = getString(ctx, stringId);
			if (value != null) {
				// Boolean.valueOf yields true only for "true" ignoring case; any other stored text
				// becomes false rather than defaultValue.
				return Boolean.valueOf(value);
			}
		} catch (Exception ex) {
		}
		return defaultValue;
	}

	public static Integer getInteger(Context ctx, String stringId) {
		try {
			// Missing entries and non-numeric text both end up as null.
			return Integer.valueOf(getString(ctx, stringId));
		} catch (Exception ex) {
		}
		return null;
	}
	
	public static int getColour(Context ctx, String stringId) {
		try {
			// Resolves the stored resource id, then its colour, and returns 0 if either step
			// throws.
			return ctx.getResources().getColor(getId(ctx, stringId));
		} catch (Exception ex) {
		}
		return 0;
	}
	
	public static int getId(Context ctx, String stringId) {
		
		String icon = ResourceHelper.getString(ctx, stringId);
		if( icon != null) {
			// Non-numeric stored text throws NumberFormatException to the caller, while a missing
			// entry is logged and returns -1.
			return Integer.valueOf(icon);
		}
		Log.e(TAG, "Failed to Get " + stringId);
		return -1;
	}
}
