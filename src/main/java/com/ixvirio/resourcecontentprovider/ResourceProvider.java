package com.ixvirio.resourcecontentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceProvider extends ContentProvider {

	private static final String TAG = "ResourceProvider";

	// fields for my content provider
	static final String PROVIDER_NAME = "com.ixvirio.provider.ResourceProv";
	static final String URL = "content://" + PROVIDER_NAME + "/resource";
	public static final String SAVE = "save";
	public static final Uri CONTENT_URI = Uri.parse(URL);

	// fields for ids map
	private static ConcurrentHashMap<Integer, DSResource> byId = new ConcurrentHashMap<Integer, DSResource>();
	private static ConcurrentHashMap<String, DSResource> byName = new ConcurrentHashMap<String, DSResource>();
	/**
	 * Inserts sent to this URI store a record only where its id and name are not already taken.
	 */
	public static final Uri CONTENT_URI_IF_ABSENT = Uri.parse(URL + "/ifabsent");
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String VALUE = "value";
	static private String lastLanguage = null;
	static private boolean assetsLoaded = false;

	// integer values used in content URI
	public static final int ALL = 1;
	public static final int BY_ID = 2;
	public static final int RESOURCE = 3;
	public static final int SAVING = 4;

	final static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(PROVIDER_NAME, "all", ALL);
		uriMatcher.addURI(PROVIDER_NAME, "id/#", BY_ID);
		uriMatcher.addURI(PROVIDER_NAME, "resource", RESOURCE);
		uriMatcher.addURI(PROVIDER_NAME, "save", SAVING);
	}

	@Override
	public boolean onCreate() {
		try {
			loadConfiguationsFromAssets();
			// Returning false reports to the platform that start-up failed. A later access retries
			// the load through tryLoadAssets.
			assetsLoaded = true;
		} catch (Exception e) {
			// assets are loaded again on first access
		}
		return assetsLoaded;
	}

	private Object assetsLoading = new Object();

	private boolean haveAssetsLoaded() {
		synchronized (assetsLoading) {
			return assetsLoaded;
		}
	}

	private void tryLoadAssets() {
		// The language is checked first so that a locale change clears the flag and the assets are
		// read again from the new language folder.
		refreshOnLanguageChange();
		if (!haveAssetsLoaded()) {
			loadConfiguationsFromAssets();
		}
	}

	private void refreshOnLanguageChange() {
		synchronized (assetsLoading) {
			if (languageChanged()) {
				assetsLoaded = false;
			}
		}
	}

	private boolean languageChanged() {
		return (Locale.getDefault().getLanguage() != lastLanguage);
	}

	private void loadConfiguationsFromAssets() {
		// derive directory based on language
		synchronized (assetsLoading) {
			// Defaults load first without override, then the language folder with override, so
			// language entries win. For language "fr" this reads "config", then "fr/config".
			lastLanguage = Locale.getDefault().getLanguage();
			String lang = lastLanguage;
			if (lang == null)
				lang = ""; // default folder

			// ensure non-empty strings have a terminating path separator
			if (lang.length() > 0) {
				lang = lang + File.separator;
			}

			// load default configs with low priority
			parseConfigDir("config", ".cfg", false);
			// overide with high priority if non-empty (not the default)
			if (lang.length() > 0) {
				parseConfigDir(lang + "config", ".cfg", true);
			}

			// load default html with low priority
			parseHtmlDir("html", ".htm", false);
			// overide with high priority if non-empty (not the default)
			if (lang.length() > 0) {
				parseHtmlDir(lang + "html", ".htm", true);
			}

			assetsLoaded = true;
		}
	}

	private void addKeyValue(String name, String value, boolean override) {
		if ((name != null) && (value != null)) {
			
			int id;
			// Reusing the id already held by this name lets a language-specific entry replace the
			// default under the same id, instead of leaving a second id pointing at the old value.
			if (byName.containsKey(name)) {
				DSResource dsr = byName.get(name);
				id = dsr.id;
			}
			else {
				id = ResourceHelper.generateId();
			}
			
			DSResource dsr = new DSResource(CONTENT_URI, name, id, value);
			addKeyValue(dsr, override);
		}
	}

	private void addKeyValue(DSResource dsr, boolean override) {
		// Without override an entry is added only when both its name and its id are free, so a
		// low-priority default never displaces either key. && binds tighter than ||, so override
		// alone is enough.
		if (override || !byName.containsKey(dsr.name) && !byId.containsKey(dsr.id)) {
			byId.put(dsr.id, dsr);
			byName.put(dsr.name, dsr);
		}
	}

	private void parseConfigDir(String dirName, String typeName, boolean override) {
		try {
			AssetManager assetManager = getContext().getAssets();
			String[] files = assetManager.list(dirName);
			for (String filename : files) {
				if (filename.endsWith(typeName)) {
					parseConfigFile(dirName + File.separator + filename, override);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void parseConfigFile(String filename, boolean override) {
		try {
			ResourceSecurity rs = new ResourceSecurity();
			// Each config file is decrypted with a key taken from the "images/logo.png" asset.
			ArrayList<String> lines = rs.getConfig(getContext(), filename, "images/logo.png");
			for (String line : lines) {
				if (line.length() > 1 && line.charAt(0) != '#') {
					int eqAt = line.indexOf('=');
					// The name must be at least two characters before '='. For example "ab=1"
					// gives name "ab" and value "1", "ab=" stores an empty value, and "a=1" is
					// skipped.
					if ((eqAt > 1) && (eqAt < (line.length() - 1))) {
						String name = line.substring(0, eqAt);
						String value = line.substring(eqAt + 1);
						addKeyValue(name, value, override);
					} else if (eqAt > 1) {
						String name = line.substring(0, eqAt);
						addKeyValue(name, "", override);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void parseHtmlDir(String dirName, String typeName, boolean override) {
		try {
			AssetManager assetManager = getContext().getAssets();
			String[] files = assetManager.list(dirName);
			for (String filename : files) {
				if (filename.endsWith(typeName)) {
					// The key is the file name without its extension, so "about.htm" becomes
					// "about".
					String name = filename.substring(0, filename.length() - typeName.length());
					parseHtmlFile(dirName + File.separator + filename, name, override);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void parseHtmlFile(String filename, String name, boolean override) {
		StringBuilder doc = new StringBuilder();
		try {
			InputStream is = getContext().getAssets().open(filename);
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String str = br.readLine();
			for (; str != null; str = br.readLine()) {
				// Lines are joined with single spaces, so line breaks are lost. After a read
				// failure the partial text is still stored.
				doc.append(str).append(" ");
			}

			br.close();
			isr.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		addKeyValue(name, doc.toString(), override);
	}


	@Override
	protected boolean isTemporary() {
		return false;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		tryLoadAssets();
		boolean allowOverride = true;
		
		// handle if-absent catch-all URIs
		if (uri.equals(CONTENT_URI_IF_ABSENT)) {
			uri = CONTENT_URI;
			allowOverride = false;
		}

		// handle save urI
		if (values.containsKey(SAVE)) {
			saveState();
			return Uri.parse(URL + "/" + SAVE);
		}
		// DEVNOTE: id is a string, so 1:1 cast from values.
		// This is not optimum, but value blocks are short.
		DSResource dsr = new DSResource( uri, 
				values.getAsString(NAME), 
				values.getAsString(ID), 
				values.getAsString(VALUE));
		try {
			// handle updates and inserts
			DSResource insertIdResource = null;
			// On the if-absent URI an existing id or name is kept and the returned entry is the
			// one already stored.
			if (allowOverride) {
				insertIdResource = byId.put(dsr.id, dsr);
			} else {
				insertIdResource = byId.putIfAbsent(dsr.id, dsr);
			}
			DSResource insertNameResource = null;
			if (allowOverride) {
				insertNameResource = byName.put(dsr.name, dsr);
			} else {
				insertNameResource = byName.putIfAbsent(dsr.name, dsr);
			}
			Uri resourceUri = ContentUris.withAppendedId(CONTENT_URI, dsr.id);

			// notify subscribers if there was an addition or update
			if (insertIdResource != null || insertNameResource != null) {

				// data may be inconsistent if (current) put of ID or name
				// happens after the associated put above succeeds

				// clean up possible inconsistency by identifying record
				// that is stored properly for other cases. It must
				// be addressed in put operations so that any subsequent
				// put operation will correctly compile the map
				if (insertNameResource == null) {
					// The id was already held but the name was new, so the earlier record's name
					// entry is dropped to keep one record per id and name pair.
					byName.remove(insertIdResource.name);
				}
				if (insertIdResource == null) {
					// The name was already held but the id was new, so the earlier record's id
					// entry is dropped.
					byId.remove(insertNameResource.id);
				}

				// communicate change to subscribers
				getContext().getContentResolver().notifyChange(uri, null);
			}

			// return URI of new resource
			return resourceUri;
		} catch (Exception e) {
			// Any failure while storing is reported to callers as SQLException.
			throw new SQLException("Fail to add a new record into " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		tryLoadAssets();
		int count = 0;
		switch (uriMatcher.match(uri)) {
		case RESOURCE:
			// DEVNOTE: name is key in this case, so use safe get
			DSResource dsr = new DSResource(uri,
					values.getAsString(NAME), 
					values.getAsInteger(ID), 
					values.getAsString(VALUE));

			// update byId map and retain possible previous id-keyed value
			DSResource oldDsrById = byId.put(dsr.id, dsr);

			// update byName map and retain possible previous name-keyed value
			DSResource oldDsrByName = byName.put(dsr.name, dsr);

			if (oldDsrById != null || oldDsrByName != null) {

				// data may be inconsistent if update completed in between put
				// of ID and name

				// clean up possible inconsistency by identifying record
				// that is stored properly for other cases. It must
				// be addressed in put operations so that any subsequent
				// put operation will correctly complete the update
				if (oldDsrByName == null) {
					// Same repair as in insert: a stale name key left by the record this id
					// replaced is removed.
					byName.remove(oldDsrById.name);
				}
				if (oldDsrById == null) {
					byId.remove(oldDsrByName.id);
				}

				// communicate change to subscribers after update done
				getContext().getContentResolver().notifyChange(uri, null);
			}

			// Always reports one row, even when nothing was replaced.
			count = 1;
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI " + uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		tryLoadAssets();
		int count = 0;
		switch (uriMatcher.match(uri)) {
		case ALL:
			// clear in memory map of content values
			count = byId.size();
			byId.clear();
			byName.clear();
			break;
		case BY_ID:
			// clear value associated with specified id from in memory map
			String id = uri.getLastPathSegment();
			// The "#" pattern matches digits only, so the segment is numeric text.
			DSResource dsr = byId.remove(Integer.valueOf(id));
			// remove name-keyed counterpart from byName map 
			if (dsr != null) {
				byName.remove(dsr.name);
			}
			// Deleting by id leaves count at 0 even when a record was removed.
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI " + uri);
		}
		// Subscribers are notified even if nothing was removed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Only the "all" and "id/#" paths have a MIME type; any other URI throws.
		switch (uriMatcher.match(uri)) {
		// Get all resources
		case ALL:
			return "vnd.android.cursor.dir/vnd.example.id";
		// Get a particular resource
		case BY_ID:
			return "vnd.android.cursor.item/vnd.example.id";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	/**
	 * With no selection all records are returned. A selection containing "name" filters by name
	 * with selectionArgs, and any other selection filters by id.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		tryLoadAssets();
		// ensure retrieving persisted resources prior to initial query
		if (!byName.containsKey("ixvirio-test")) {
			// Persisted rows are read on each query until the "ixvirio-test" name is present in
			// byName.
			loadState();
		}
		
		// perform query based on spec
		return (selection == null ? 
				new ResourceCursor(byId.values()) :
					(selection.contains(NAME) ? 
							new ResourceCursor(byName.values(), NAME, selectionArgs) :
								new ResourceCursor(byId.values(), ID, selectionArgs)));
	}

	private void loadState() {
		try {
			if (isSdReadable()) {
				InputStream inputStream = getContext().openFileInput("resources.txt");
				if (inputStream != null) {
					InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
					BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
					String line;
					while ((line = bufferedReader.readLine()) != null) {
						DSResource dsr = new DSResource(line);
						// Saved rows are added without override, so entries already loaded from
						// assets or inserted keep precedence.
						addKeyValue(dsr, false);
					}
					inputStream.close();
				}
			}
		} catch (FileNotFoundException e) {
			Log.e("TAG", "File not found: " + e.toString(), e);
		} catch (IOException e) {
			Log.e("TAG", "Can not read file: " + e.toString(), e);
		}
	}

	
	public void saveState() {
		try {
			if (isSdReadable()) {
				// MODE_PRIVATE replaces the file, and each record is written as one toTabSep row.
				// A failure part way through is only logged and can leave a partial file.
				FileOutputStream fos = getContext().openFileOutput("resources.txt", Context.MODE_PRIVATE);
	            for (DSResource dsr : byId.values()) {
	                fos.write(dsr.toTabSep().getBytes()); 
	                fos.flush();
	            }
	            fos.close();
	            }
	        }
	        catch (Exception ex) {
	            Log.e("TAG","Can not save : "+ex.toString());
	        }
	    }

	
	public static boolean isSdReadable()
	{
	    boolean mExternalStorageAvailable = false;
	    try
	    {
	        String state = Environment.getExternalStorageState();

	        if (Environment.MEDIA_MOUNTED.equals(state))
	        {
	            // We can read and write the media
	            mExternalStorageAvailable = true;
	        }
	        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
	        {
	            // We can only read the media
	            mExternalStorageAvailable = true;
	        }
	        else
	        {
	            // Something else is wrong. It may be one of many other states, but
	            // all we need
	            // to know is we can neither read nor write
	            mExternalStorageAvailable = false;
	        }
	    }
	    catch (Exception ex)
	    {
	        Log.e("isSdReadable", "External storage card is not readable." + ex.getMessage());

	    }

	    return mExternalStorageAvailable;
	}
}
