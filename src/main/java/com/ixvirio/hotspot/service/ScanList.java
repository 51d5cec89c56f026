/*
 * Keeps a SQLite record of nearby Wi‑Fi access points, keyed by SSID and BSSID, built from
 * platform scan results. It answers which of them are active, managed, blacklisted, portals or
 * well scored. update writes each scan batch into the scanlist table in one transaction, then
 * prunes aged rows, lifts expired blacklisting, reclassifies rows as preferred, managed, private
 * or unmanaged, and logs both tables. A second metadata table holds per-AP scores, shade, LTE
 * score and peak data rates, and the age-based deletes here never touch it. Age thresholds come
 * from the hotspot policy and sit in static fields shared by every instance. Scan timestamps are
 * microseconds since the epoch, while blacklist expiry and the other time columns are
 * milliseconds.
 */
package com.ixvirio.hotspot.service;

import static com.ixvirio.hotspot.core.Hotspot.hotspotLog;
import static com.ixvirio.hotspot.core.Hotspot.hotspotLogStackTrace;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.os.SystemClock;

import com.ixvirio.hotspot.actions.HotspotConnectivityActions;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.SSID;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScanList {
	
	/**
	 * Policy-tunable thresholds start at the defaults below and are overwritten by the
	 * constructor's one-time cache and by policyUpdated. Being static, a change made through one
	 * instance applies to all of them.
	 */
	private static long SCAN_ENTRY_MAX_AGE = 3 * 60 * 1000; /* 3 minutes */
	/**
	 * Measured in dBm. getActive keeps only rows whose rssi is strictly greater, so at -80 an AP
	 * heard at -80 is dropped and one at -79 is kept. update also clears T&C state when the T&C AP
	 * falls below this floor.
	 */
	private static int RSSI_FLOOR = -80;
	/**
	 * Compared against the updated column, in milliseconds. In non-forced passes,
	 * updateManagedFlags only reclassifies rows last classified before now minus this age.
	 */
	private static long MANAGED_MAX_AGE = 7 * 24 * 60 * 60 * 1000; /* One week, in milliseconds */
	/**
	 * estimatedScore ignores metadata rows whose score_timestamp is older than now minus this age.
	 */
	private static long SCORE_MAX_AGE = 7 * 24 * 60 * 60 * 1000; /* One week in, in milliseconds */
	/**
	 * shade returns its default when shade_updated is older than now minus this age.
	 */
	private static long SHADE_MAX_AGE = 7 * 24 * 60 * 60 * 1000; /* One week, in milliseconds */
	/**
	 * Divisor of the running averages in updateEstimate and updateLteScore. A larger value makes
	 * each new sample move the stored average less.
	 */
	private static int AVERAGING_CONSTANT = 4;
	
	/**
	 * Fallbacks passed to the policy lookups when a key is absent.
	 */
	private static final int DEFAULT_RSSI_FLOOR = -80;
	private static final long DEFAULT_MANAGED_MAX_AGE = 7 * 24 * 60 * 60 * 1000; /* One week, in milliseconds */
	private static final long DEFAULT_SCAN_ENTRY_MAX_AGE = 3 * 60 * 1000; /* 3 minutes, in milliseconds */
	private static final long DEFAULT_SCORE_MAX_AGE = 7 * 24 * 60 * 60 * 1000; /* One week in, in milliseconds */
	private static final long DEFAULT_SHADE_MAX_AGE = 7 * 24 * 60 * 60 * 1000; /* One week, in milliseconds */
	private static final int DEFAULT_AVERAGING_CONSTANT = 4;
	
	/**
	 * Codes stored in the managed column of the scan table. UNKNOWN is only a starting value for
	 * the security code in privateNetworks.
	 */
	private static final int UNKNOWN = -1, UNMANAGED = 0, MANAGED = 1, PREFERRED = 2, PRIVATE = 3;
	
	/**
	 * Security codes used in the "ssid:code" composite strings that match configured and preferred
	 * networks against scan rows.
	 */
	private static final int NONE = 0, PERSONAL = 1, ENTERPRISE = 2;
	
	/**
	 * Indices into the two-element array returned by getDataRates and peakDataRates.
	 */
	public final static int RX = 0;
	public final static int TX = 1;
	
	/**
	 * Table and column names must match the schema created from the networks.sql asset and its
	 * upgrade scripts.
	 */
	private static final String ScanListTable = "scanlist";
	private static final String MetaDataTable = "metadata";
	
	private static final String ColumnSsid = "ssid";
	private static final String ColumnBssid = "bssid";
	private static final String ColumnRssi = "rssi";
	private static final String ColumnCapabilities = "capabilities";
	private static final String ColumnCounter = "counter";
	private static final String ColumnManaged = "managed";
	private static final String ColumnPortal = "portal";
	private static final String ColumnTimestamp = "timestamp";
	private static final String ColumnUpdated = "updated";
	private static final String ColumnLastConnect = "last_connect";
	private static final String ColumnBlacklisted = "blacklisted";
	private static final String ColumnEstimatedScore = "estimated_score";
	private static final String ColumnCongestionScore = "congestion_score";
	private static final String ColumnBandwidth = "bandwidth";
	private static final String ColumnBandwidthScore = "bandwidth_score";
	private static final String ColumnScore = "score";
	private static final String ColumnScoreTimestamp = "score_timestamp";
	private static final String ColumnShade = "shade";
	private static final String ColumnShadeUpdated = "shade_updated";
	private static final String ColumnLteScore = "lte_score";
	private static final String ColumnDataRateRx = "datarate_rx";
	private static final String ColumnDataRateTx = "datarate_tx";
	private static final String ColumnFirstSeen = "first_seen";
	private static final String ColumnRejections = "rejections";
	private static final String ColumnConnections = "connections";
	private static final String ColumnDisconnects = "disconnects";
	private static final String ColumnLastDisconnect = "last_disconnect";
	
	/**
	 * BSSID-keyed snapshot of the scan table. dumpScanTable rebuilds it only in evaluation mode,
	 * and update then hands its values to HotspotConnectivityActions.
	 */
	ConcurrentHashMap<String,ScanEntry> mEvalScanList = new ConcurrentHashMap<String,ScanEntry>();
	
	/**
	 * Preferences key under which markInserted stores "ssidString,sec", where sec is 1 for secure,
	 * 0 for open and -1 for unknown.
	 */
	private static final String INSERTED_SSID = "com.ixvirio.hotspot.inserted_ssid";

	/**
	 * Static in-memory copy of the inserted SSID, shared by all instances and guarded by
	 * mInsertedSync. It is loaded lazily from preferences by insertedSsid.
	 */
	private static SSID mInsertedSsid = null;
	private static final Object mInsertedSync = new Object();

	/**
	 * The service is held weakly, and every method dereferences it through get().
	 */
	private WeakReference<HotspotService> mService;
	private ScanListDatabase mDatabase;
	/**
	 * Boot time in microseconds since the epoch, computed once in the constructor. The wall clock
	 * minus elapsedRealtime gives boot time in milliseconds, which is then multiplied by 1000. For
	 * example, a wall clock of 1,000,000 ms with 400,000 ms elapsed gives 600,000,000 µs. A
	 * ScanResult timestamp of 350,000,000 µs since boot then becomes 950,000,000 µs of epoch time.
	 */
	private long mBootTime;

	/**
	 * Static lock, so the read-modify-write passes of update, getActive, entry and clear are
	 * serialized across every instance and thread.
	 */
	private static final Object mScanTableSync = new Object();
	private static final String TAG = "ScanList";
	
	/**
	 * Set once the policy values have been cached, so that only the first successful constructor
	 * reads them. policyUpdated also sets it.
	 */
	private static AtomicBoolean POLICY_CACHED = new AtomicBoolean(false);
	
	/**
	 * Also caches the tunable thresholds from the service's policy. compareAndSet lets only one
	 * constructor run the caching, even when several are created concurrently.
	 */
	public ScanList(HotspotService service) {
		mService = new WeakReference<HotspotService>(service);
		mDatabase = new ScanListDatabase(service);
		/*
		 * Determine boot time
		 */
		mBootTime = ( System.currentTimeMillis() - SystemClock.elapsedRealtime() ) * 1000;
		
		// Cache the policy values on the first call only.
		if (POLICY_CACHED.compareAndSet(false, true)) { 
			try {
				HotspotPolicy p = service.getHotspotPolicy();
				/* Cache all policy items */
				SCAN_ENTRY_MAX_AGE = p.getValueLong("scan-entry-max-age", DEFAULT_SCAN_ENTRY_MAX_AGE);
				RSSI_FLOOR = p.getValueInteger("rssi-floor", DEFAULT_RSSI_FLOOR);
				MANAGED_MAX_AGE = p.getValueLong("managed-max-age", DEFAULT_MANAGED_MAX_AGE);
				SCORE_MAX_AGE = p.getValueLong("score-max-age", DEFAULT_SCORE_MAX_AGE);
				SHADE_MAX_AGE = p.getValueLong("shade-max-age", DEFAULT_SHADE_MAX_AGE);
				AVERAGING_CONSTANT = p.getValueInteger("qos-ping-averaging-constant", DEFAULT_AVERAGING_CONSTANT);
				
				hotspotLog(TAG, 
					String.format("Cached: SCAN_ENTRY_MAX_AGE=%d; RSSI_FLOOR=%d; MANAGED_MAX_AGE=%d; "
									+ "SCORE_MAX_AGE=%d; SHADE_MAX_AGE=%d, AVERAGING_CONSTANT=%d", 
									SCAN_ENTRY_MAX_AGE,
									RSSI_FLOOR,
									MANAGED_MAX_AGE,
									SCORE_MAX_AGE,
									SHADE_MAX_AGE,
									AVERAGING_CONSTANT
					)
				);
			}
			catch(Exception e) { // On failure, allow a later attempt to cache the values.
				// Resetting the flag lets the next constructed instance retry the caching. Any
				// fields assigned before the failure keep their new values.
				POLICY_CACHED.set(false);
			}
		}
		
	}
	
	/**
	 * Overwrites every cached threshold from the given policy without checking POLICY_CACHED. It
	 * takes effect immediately for all instances, since the fields are static.
	 */
	public void policyUpdated(HotspotPolicy p) {
		hotspotLog(TAG, "Policy Updated; refreshing cached values");
		/* Cache all policy items */
		SCAN_ENTRY_MAX_AGE = p.getValueLong("scan-entry-max-age", DEFAULT_SCAN_ENTRY_MAX_AGE);
		RSSI_FLOOR = p.getValueInteger("rssi-floor", DEFAULT_RSSI_FLOOR);
		MANAGED_MAX_AGE = p.getValueLong("managed-max-age", DEFAULT_MANAGED_MAX_AGE);
		SCORE_MAX_AGE = p.getValueLong("score-max-age", DEFAULT_SCORE_MAX_AGE);
		SHADE_MAX_AGE = p.getValueLong("shade-max-age", DEFAULT_SHADE_MAX_AGE);
		AVERAGING_CONSTANT = p.getValueInteger("qos-ping-averaging-constant", DEFAULT_AVERAGING_CONSTANT);
		
		hotspotLog(TAG, 
			String.format("Cached: SCAN_ENTRY_MAX_AGE=%d; RSSI_FLOOR=%d; MANAGED_MAX_AGE=%d; "
							+ "SCORE_MAX_AGE=%d; SHADE_MAX_AGE=%d, AVERAGING_CONSTANT=%d", 
							SCAN_ENTRY_MAX_AGE,
							RSSI_FLOOR,
							MANAGED_MAX_AGE,
							SCORE_MAX_AGE,
							SHADE_MAX_AGE,
							AVERAGING_CONSTANT
			)
		);
		
		// Marks the cache as filled, so that a later constructor will not replace these values
		// with another read.
		POLICY_CACHED.set(true);
	}
	
	private HashSet<String> preferredSsids() {
		HashSet<String> result = new HashSet<String>();
		// Returns an empty set when there is no policy or the preferred-partners-networks value is
		// null or empty.
		HotspotPolicy p = mService.get().getHotspotPolicy();
		String s;
		if (p != null) 
			if ((s = p.getValueString("preferred-partners-networks")) != null)
				if (s.length() > 0) {
					// The whole value is trimmed once and then split on commas. Each name is
					// paired with NONE, so a preferred entry can only match an open scan row,
					// whose composite ends in ":0".
					String[] ssids = s.trim().split(",");
					for (String ssid : ssids) {
						String composite = String.format("%s:%d", ssid, NONE);
						result.add(composite);
					}
				}
		return result;
	}
	
	/** Returned strings are encoded as "ssid:security" with a security of 0 for open, 1 for personal (WEP or WPA-PSK),
	 * and 2 for enterprise.
	*/
	private HashSet<String> privateNetworks() {
		HashSet<String> result = new HashSet<String>();
		try {
			// Reads the device's configured networks through the service's WiFiManager. Any
			// exception is logged and the entries gathered so far are returned.
			HotspotService svc = mService.get();
			WiFiManager wm = svc.getWiFiManager();
			List<WifiConfiguration> list = wm.getConfiguredNetworks();
			if (list != null) {
				for (WifiConfiguration wc : list) {
					SSID ssid = SSID.fromSsidString(wc.SSID);
					BitSet keys = wc.allowedKeyManagement;
					int security = UNKNOWN;
					// EAP and 802.1X key management are tested first, so a configuration that
					// allows both EAP and PSK counts as ENTERPRISE. Without either EAP or PSK,
					// only a WEP group cipher marks it PERSONAL, otherwise it is NONE.
					if (keys.get(KeyMgmt.WPA_EAP) || keys.get(KeyMgmt.IEEE8021X)) {
						security = ENTERPRISE;
					} else if (keys.get(KeyMgmt.WPA_PSK)) {
						security = PERSONAL;
					} else {
						BitSet groupCiphers = wc.allowedGroupCiphers;
						if (groupCiphers.get(GroupCipher.WEP40) || groupCiphers.get(GroupCipher.WEP104))
							security = PERSONAL;
						else
							security = NONE;
					}
					// The composite uses the SSID's getString form, the same form that the scan
					// table's ssid column stores.
					String composite = String.format("%s:%d", ssid.getString(), security);
					result.add(composite);
				}
			}
		}
		catch(Exception e) {
			hotspotLog(TAG, "privateNetworks: Exception: " + e.toString());
			hotspotLogStackTrace(TAG, e);
		}
		return result;
	}
	
	/** Most methods in this class save state to the SQLite database synchronously, so this is
	 * just a placeholder in the event that any transactions are performed asynchronously.
	 */
	public void save(Context context) { /* NO-OP */ }
	
	/** Rejects results with a missing SSID or BSSID, or an all-zero BSSID.
	 */
	private boolean validScanResult(ScanResult sr) {
		// Colons are stripped before the zero test, so "00:00:00:00:00:00" is rejected as well as
		// the bare twelve zeros. Whitespace-only SSIDs or BSSIDs are also rejected.
		return (
			(sr != null) &&
			(sr.BSSID != null) && (sr.SSID != null) && !sr.BSSID.trim().equals("") && !sr.BSSID.replace(":", "").trim().equals("000000000000") && !sr.SSID.trim().equals("")
		);
	}
	
	/**
	 * For example, with SCAN_ENTRY_MAX_AGE of 180,000 ms and a clock of 10,000,000 ms, the cutoff
	 * is 9,820,000 ms, which becomes 9,820,000,000 µs to match the scan table's timestamp unit.
	 */
	private void clearOld(SQLiteDatabase db) {
		/* Clear old */
		long old = System.currentTimeMillis() - SCAN_ENTRY_MAX_AGE;
		
		old *= 1000; /* Convert to microseconds */
		
		clear(db, old, true);
	}
	
	/**
	 * Deletes never-connected rows (last_connect = 0) that are older than the cutoff, plus any row
	 * stamped in the future. When old is 0, every never-connected row goes. With keepBlacklisted,
	 * only rows whose blacklisted value is 0 are eligible. Surviving rows older than the cutoff
	 * then get first_seen reset to 0.
	 */
	private void clear(SQLiteDatabase db, long old, boolean keepBlacklisted) {
		String where = null;
		long now = System.currentTimeMillis();
		// now is converted to microseconds so that the "timestamp > now" test compares like units.
		// It removes rows whose timestamps lie in the future relative to the wall clock.
		now *= 1000;
		if (old == 0)
			if (keepBlacklisted)
				where = String.format("(%s=0 OR %s>%d) AND %s == %d", ColumnLastConnect, ColumnTimestamp, now, ColumnBlacklisted, 0);
			else
				where = String.format("%s=0 OR %s>%d", ColumnLastConnect, ColumnTimestamp, now);
		else
			if (keepBlacklisted)
				where = String.format("((%s<%d AND %s=0) OR %s>%d) AND %s == %d", ColumnTimestamp, old, ColumnLastConnect, ColumnTimestamp, now, ColumnBlacklisted, 0);
			else
				where = String.format("(%s<%d AND %s=0) OR %s>%d", ColumnTimestamp, old, ColumnLastConnect, ColumnTimestamp, now);
		hotspotLog(TAG, "clear: where =  " + where);
		
		// The where clause is built by formatting numbers only, so no selection arguments are
		// needed.
		int deleted = db.delete(ScanListTable, where, null);
		hotspotLog(TAG, "Deleted " + deleted + " entries (cutoff time = " + old + ")");
		
		/* Clear first seen timestamps on old entries */
		ContentValues values = new ContentValues(1);
		// Rows older than the cutoff survive deletion only when they were connected to or
		// blacklisted. Zeroing their first_seen lets update stamp a fresh first-seen time when
		// they reappear, so getActive's youngest filter counts from the reappearance. With old =
		// 0, only negative timestamps match.
		String question = String.format("%s<%d", ColumnTimestamp, old);
		
		values.put(ColumnFirstSeen, 0);
		
		int updated = db.update(ScanListTable, values, question, null);
		hotspotLog(TAG, "Zeroed first seen on " + updated + " entries (cutoff time = " + old + ")");
		}
	
	/**
	 * Full reset under the scan table lock. Every never-connected row is removed, blacklisted or
	 * not. Rows with a nonzero last_connect survive unless their timestamp lies in the future.
	 */
	public void clear() {
		synchronized(mScanTableSync) {
			hotspotLog(TAG, "scanlist clear()");
			SQLiteDatabase db = mDatabase.getWritableDatabase();
			try {
				clear(db, 0, false);
			}
			finally { db.close(); }
		}
	}
	

	/**
	 * A network counts as secure when its capabilities mention WPA or WEP. It is managed when the
	 * hotspot DB has a profile for that SSID and security. Failing that, a secure network is also
	 * managed when the external DB is in use and holds an encrypted profile for it.
	 */
	private boolean getManaged(HotspotDB dbh, SSID ssid, String capabilities)
			throws DatabaseErrorException {
		boolean managed = false;
		boolean secure = capabilities.contains("WPA") || capabilities.contains("WEP");
		HotspotProfile p = dbh.getProfile(ssid, secure);
		// An error flag on the helper is turned into DatabaseErrorException. updateManagedFlags
		// catches it to roll back the whole pass and ask the service to repair the DB.
		if (dbh.errors()) {
			throw new DatabaseErrorException();
		} else if (p != null) {
			managed = true;
		} else if (dbh.usingExternal()){
			if (secure) {
				HotspotEncProfile ep = dbh.getEncProfile(ssid);
				if (dbh.errors()) {
					throw new DatabaseErrorException();
				} else if (ep != null) {
					managed = true;
				}
			}
		} else {
			hotspotLog(TAG,5,"getManaged() - unable to get enc profile.  ExternalDB not available yet.");
		}
		return managed;
	}

	/**
	 * Manually sets a first seen value for ssid bssid pairs.  
	 * @param best
	 */
	public void updateFirstSeen(ScanEntry best) {
		// Runs outside mScanTableSync and logs the scan table before and after the write. The
		// stored value only changes if the row's first_seen is still 0.
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		dumpScanTable(db);
		hotspotLog(TAG,4,"updating first seen to " + best.ssid.toString() + best.getFirstSeen());
		updateFirstSeen(db,best.ssid, best.bssid, best.getFirstSeen());
		dumpScanTable(db);
		
	}
	
	/**
	 * The CASE keeps any nonzero first_seen. For example, a stored 0 with value 9,500 becomes
	 * 9,500, while a stored 4,000 stays 4,000. This keeps the first sighting fixed across repeated
	 * scans.
	 */
	private void updateFirstSeen(SQLiteDatabase db, SSID ssid, String bssid, long value) {
		// Updates firstseen only if it is zero.
		String sql = String.format("UPDATE %s SET %s=CASE %s WHEN 0 THEN %d ELSE %s END WHERE %s=? AND %s=?",
			ScanListTable,
			ColumnFirstSeen,
			ColumnFirstSeen,
			value,
			ColumnFirstSeen,
			ColumnSsid,
			ColumnBssid );
	
		db.execSQL(sql, new Object[] { ssid.getString(), bssid });
	}
	
	/**
	 * Returns true only when the enterprise radio-control feature is enabled, the policy lists
	 * enterprise security strings, and one of them occurs in the stored capabilities. Any
	 * exception yields false.
	 */
	public boolean isEnterprise(SSID ssid) {
		String s = ssid.getHexSsid() + ssid.getBssid();
		hotspotLog(TAG, 4, "isEnterprise : " + ssid.getReadableSsid());
		HotspotService service = mService.get();
		HotspotPolicy p = service.getHotspotPolicy();
		boolean returnVal = false;
		try
		{
			// getCapabilities returns "" when no row matches the SSID and BSSID, which sends the
			// check down the "Open" branch.
			String caps = getCapabilities(ssid).toUpperCase();
			hotspotLog(TAG,"Connection: "+ssid.getReadableSsid()+" Capabilities: " + getCapabilities(ssid));
			if (caps!= null && !caps.isEmpty())
			{
				//get configured enterprise security types
				final String strSecurityList = p.getValueString("enterprise-security-string", "");
				
				// Uses the service singleton rather than mService for radio control.
				HotspotRadioControl rc = HotspotService.getInstance().getHotspotRadioControl();
				final boolean bEnterpriseEnable = rc.isRadioControlEnterpriseEnabled();
			
				if(!bEnterpriseEnable || strSecurityList == null || strSecurityList.isEmpty()){
					hotspotLog(TAG,"isEnterprise: Enterprise WRC feature not active.");
					
				}
				else
				{
					hotspotLog(TAG,"Connection: "+ssid.getReadableSsid()+" is security type:"+ caps);
					// Matching is a case-insensitive substring test. For example, with a policy
					// list of "EAP,802.1X", capabilities of "[WPA2-EAP-CCMP]" contain "EAP", so
					// the loop stops with true.
					for (String securityType : strSecurityList.split(","))
					{
						if(caps.contains(securityType.toUpperCase())) {
							hotspotLog(TAG,"Connection: "+ssid.getReadableSsid() + " matches security type: " + securityType + " ENTERPRISE FOUND");
							returnVal = true;
							break;
						};
						hotspotLog(TAG,"Connection: "+ssid.getReadableSsid() + " does NOT match security type: " + securityType);
					}
					if(returnVal==false)
						hotspotLog(TAG,"Connection: "+ssid.getReadableSsid()+" is NOT Enterprise ");
				 }
				
				
			}
			else
			{	returnVal = false;
				hotspotLog(TAG,"Connection: "+ssid.getReadableSsid()+" is Open (not Enterprise)");
			}
		}
		catch(Exception e)
		{
			hotspotLog(TAG, "Exception while checking if this is an enterprise connection (skipping)");
			hotspotLogStackTrace(TAG,e);
		}
		return returnVal;
	}
	
	/** Assumes that support for scan result time entry in microseconds since boot
	 */
	@SuppressLint("NewApi")
	public void update(List<ScanResult> update) {
		// A batch is applied under the scan table lock in this order: snapshot active
		// blacklisting, upsert every valid result in one transaction, prune old rows, lift expired
		// blacklisting, refresh stale managed flags, check T&C state, then dump the tables. A null
		// list does nothing.
		SQLiteDatabase db = null;

		synchronized(mScanTableSync) {
			if (update != null) { /* Paranoia */
				long now = System.currentTimeMillis();
				try {
					db = mDatabase.getWritableDatabase();
					
					long old = now - SCAN_ENTRY_MAX_AGE;
					old *= 1000; /* Microseconds */
					
					// This snapshot is taken before the new rows land. It gives, for each SSID,
					// the largest nonzero blacklist value among its active rows, so a newly seen
					// BSSID of a blacklisted SSID inherits that expiry.
					HashMap<String,Long> blacklisted = blacklistedActives(db, old);
					
					db.beginTransaction();
					boolean success = false;
					try {
						for (ScanResult sr : update) {
							if (validScanResult(sr)) {
								SSID ssid = SSID.fromSsidString(sr.SSID);
								
								ContentValues values = new ContentValues(5);
								
								values.put(ColumnCapabilities, sr.capabilities);

								// The default is the current wall time in microseconds. It is kept
								// when the platform's ScanResult has no timestamp field, which
								// surfaces here as NoSuchFieldError.
								long timestamp = now * 1000;
								
								try {
									// The scan timestamp is microseconds since boot. Adding
									// mBootTime converts it to epoch microseconds, the unit used
									// by every age comparison in this class.
									timestamp = sr.timestamp + mBootTime;
								}
								catch(NoSuchFieldError e) { 
									//If you don't have the field, move on
								}
								
								values.put(ColumnTimestamp, timestamp);
								values.put(ColumnRssi, sr.level);
								
								String ssidString = ssid.getString();
								// BSSIDs are stored without colons, so callers that query by BSSID
								// must pass that form.
								String bssidString = sr.BSSID.replace(":","");
								
								// The inherited value may be -1, a permanent blacklist, when that
								// is the SSID's maximum.
								if (blacklisted.containsKey(ssidString)) {
									values.put(ColumnBlacklisted, blacklisted.get(ssidString));
									hotspotLog(TAG, "Inheriting blacklisted status for " + 
											ssid.toString() + "/" + bssidString);
								}
								
								String where = String.format("%s=? AND %s=?", ColumnSsid, ColumnBssid);
								
								String[] args = { ssidString, bssidString };
								
								// An update of an existing SSID/BSSID row is tried first. A zero
								// count means the pair is new, so a row is inserted with
								// first_seen set to this scan's timestamp.
								int idx = db.update(ScanListTable, values, where, args);
								if (idx == 0) {
									/* Add entry */
									hotspotLog(TAG, String.format("Adding new row for %s (time: %d)", 
											ssid.toString(), timestamp));
									values.put(ColumnSsid, ssidString);
									values.put(ColumnBssid, bssidString);
									values.put(ColumnFirstSeen, timestamp);
									
									if (db.insert(ScanListTable, null, values) == -1) {
										hotspotLog(TAG, "Error inserting row into scan list table");
									}
									else {
										success = true;
									}
								}else{
									// An existing row whose first_seen was zeroed by clear gets
									// this scan's timestamp as its new first sighting.
									updateFirstSeen(db,ssid,bssidString,timestamp);
									success = true;
								}
							}
						}
					}
					catch(Exception e) {
						hotspotLog(TAG, "Exception processing scan update: " + e.toString());
						hotspotLogStackTrace(TAG, e);
					}
					finally {
						// The batch is committed when at least one row was written, even if an
						// exception stopped the loop part way. If nothing was written, it rolls
						// back.
						if (success)
							db.setTransactionSuccessful();
						db.endTransaction();
					}
					// Cleanup runs after the commit, so rows just refreshed by this batch are not
					// deleted.
					clearOld(db);
					
					clearExpiredBlacklisting(db);
					
					// A non-forced pass only reclassifies rows whose managed flags are older than
					// MANAGED_MAX_AGE.
					updateManagedFlags(db, false);
					
					/* TC-SSID state management */
					HotspotService service = mService.get();
					SSID ssid = service.getTCSsid();
					if (ssid != null) {
						ScanEntry entry = entry(db, ssid, ssid.getBssid());
						// T&C state is cleared when its AP has no row, was last seen before the
						// active cutoff, or is weaker than RSSI_FLOOR.
						if ((entry == null) || (entry.timestamp < old) || (entry.rssi < RSSI_FLOOR)) {
							hotspotLog(TAG, "Clearing T&C State on " + 
									ssid.toString() + "/" + ssid.getBssid());
							service.clearTCState();
						}
					}
					
					// dumpScanTable also rebuilds mEvalScanList in evaluation mode, so it must run
					// before the list is handed over below.
					dumpScanTable(db);
					dumpMetaTable(db);
					if (service.isEvalModeEnabled())
					{
						HotspotConnectivityActions.getInstance().setScanList(mEvalScanList.values());
						HotspotConnectivityActions.getInstance().scanlistTriggered();
					}
				}
				finally {
					if (db != null)
						db.close();
				}
			} //if the update is valid
			
		}
	}
	
	/** Identifies whether or not a profile exists.
	 * @returns True if the database was available for the operation and the scan list was updated; False otherwise.
	 */
	public boolean updateManagedFlags() {
		// Forces a reclassification of every row. It returns false when no database is available
		// or no row could be updated, and true for an empty table.
		boolean ret = false;
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		if (db != null) {
			ret = updateManagedFlags(db, true);
			db.close();
		}
		return ret;
	}
	
	/**
	 * Reclassifies rows in one transaction, giving each row the first matching code in this order:
	 * PREFERRED, MANAGED, PRIVATE, UNMANAGED. Each classified row is stamped with the current
	 * time.
	 */
	private boolean updateManagedFlags(SQLiteDatabase db, boolean force) {
		boolean success = false;
		String[] columns = { ColumnSsid, ColumnBssid, ColumnCapabilities, ColumnManaged };
		long now = System.currentTimeMillis();
		long old = now - MANAGED_MAX_AGE;
		// The updated column holds milliseconds, so the non-forced cutoff is now minus
		// MANAGED_MAX_AGE with no unit conversion.
		String where = null;
		if (!force)
			where = String.format("%s < %d", ColumnUpdated, old);
		Cursor c = null;
		try {
			c = db.query(ScanListTable, columns, where, null, null, null, null);
			if ((c != null) && (c.moveToFirst())) {
				db.beginTransaction();
				HotspotDB dbh = null;
				try {
					dbh = new HotspotDB(mService.get());
					dbh.dbOpen();
					
					// Both lookup sets are built once per pass. Their entries are matched against
					// "ssid:0" for open rows and "ssid:1" for secure ones.
					HashSet<String> preferred = preferredSsids();
					HashSet<String> nonPersonal = privateNetworks();
					
					do {
						String ssid = c.getString(0);
						String bssid = c.getString(1);
						String capabilities = c.getString(2);
						boolean secure = (capabilities.contains("WPA") || capabilities.contains("WEP"));
						SSID s = new SSID(ssid, bssid, secure);
						
						// Throws DatabaseErrorException on a profile DB error, which aborts the
						// loop before this row or any later one is touched.
						boolean managed = getManaged(dbh, s, capabilities);
						
						ContentValues values = new ContentValues(2);
						// For example, a secure row for SSID string X gives the composite "X:1",
						// which matches a configured PSK or WEP network recorded as "X:1" in
						// privateNetworks.
						String composite = String.format("%s:%d", ssid, (secure ? 1 : 0) );
						if (preferred.contains(composite))
							values.put(ColumnManaged, PREFERRED);
						else if (managed)
							values.put(ColumnManaged, MANAGED);
						else if (nonPersonal.contains(composite))
							values.put(ColumnManaged, PRIVATE);
						else
							values.put(ColumnManaged, UNMANAGED);
						// Stamping the row makes later non-forced passes skip it until
						// MANAGED_MAX_AGE has passed.
						values.put(ColumnUpdated, now); /* Set time stamp */
						
						String where2 = String.format("%s=? AND %s=?", ColumnSsid, ColumnBssid);
						String[] args = { ssid, c.getString(1) };
	
						int updated = db.update(ScanListTable, values, where2, args);
						if (updated == 0) {
							hotspotLog(TAG, "Failed to update managed flag for " + 
									s.toString() + "/" + c.getString(1));
						}
						else
							success = true;
					} while(c.moveToNext());
					
					// Nothing is committed unless at least one row was updated.
					if (success)
						db.setTransactionSuccessful();
				}
				catch(DatabaseErrorException e) {
					// Without setTransactionSuccessful, endTransaction rolls back every flag
					// written in this pass before the repair request.
					if (dbh != null)
						mService.get().repairDb(dbh);
				}
				finally {
					db.endTransaction();
					
					if (dbh != null && dbh.isOpen())
						dbh.dbClose();
				}
			}
			else
				success = true; // A successful no-op
			
		}
		finally {
			if (c != null)
				c.close();
		}
		return success;
	}
	
	public boolean clearExpiredBlacklisting() {
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		boolean success = false;
		try {
			success = clearExpiredBlacklisting(db);
		}
		finally {
			db.close();
		}
		return success;
	}

	/**
	 * Expiries are wall-clock milliseconds. For example, with now at 5,000, a row expiring at
	 * 4,000 is reset to 0, while one expiring at 6,000 and a permanent -1 are left alone. Success
	 * is reported once the update returns.
	 */
	private boolean clearExpiredBlacklisting(SQLiteDatabase db) {
		boolean success = false;
		long now = System.currentTimeMillis();
		//Only check blacklisted > 0; when blacklisted == -1, it is permanent. 
		String where = String.format("%s <= %d AND %s > 0", ColumnBlacklisted, now, ColumnBlacklisted); 
		ContentValues values = new ContentValues(2);
		values.put(ColumnBlacklisted, 0);
		int updated = db.update(ScanListTable, values, where, null);
		if (updated >= 0) {
			if (updated > 0) {
				hotspotLog(TAG, "Removed blacklisting from " + updated + " entries");
			}
			success = true;
		}
		return success;
	}
	
	private void dumpScanTable(SQLiteDatabase db) {
		hotspotLog(TAG, "dumpScanTable");
		// Rows are read newest first, so the "INACTIVE BELOW" marker is logged once, before the
		// first row older than the active cutoff.
		final String columns[] = { ColumnSsid, ColumnBssid, ColumnRssi, ColumnCapabilities, ColumnManaged, ColumnTimestamp, ColumnBlacklisted, ColumnCounter, ColumnFirstSeen } ;
		SSID inserted = insertedSsid();
		long now = System.currentTimeMillis();
		long threshold = (now - SCAN_ENTRY_MAX_AGE) * 1000;
		String order = ColumnTimestamp + " DESC";
		Cursor c = null;
		try {
			c = db.query(ScanListTable, columns, null, null, null, null, order, null);
			if ((c != null) && (c.moveToFirst())) {
				boolean marked = false; /* Mark first "old" entry */
				hotspotLog(TAG, "ScanList Table:");
				hotspotLog(TAG, "entry, timestamp, bssid, ssid as a string, managed,rssi, capabilities, blacklist expires, counter, inserted, firstseen");
				int i = 0;
				// Rebuild the evaluation list from scratch.
				if(this.mService.get().isEvalModeEnabled()) {
					mEvalScanList.clear();
				}
				do {
					try {
						SSID s = new SSID(c.getString(0));
						s.setSecurity(c.getString(3).contains("WPA") || c.getString(3).contains("WEP") );
						String bssid = c.getString(1);
						int rssi = c.getInt(2);
						String capabilities = c.getString(3);
						int managed = c.getInt(4);
						long timestamp = c.getLong(5);
						if ((marked == false) && (timestamp < threshold)) {
							marked = true;
							hotspotLog(TAG, "<<<<<< INACTIVE BELOW >>>>>>");
						}
						long blacklist = c.getLong(6);
						int counter = c.getInt(7);
						long firstseen = c.getLong(8);
						String b;
						if (blacklist > 0)
							b = "blacklisted until " + new Date(blacklist).toString();
						else if(blacklist == -1)
							b = "permanently blacklisted";
						else
							b = "not blacklisted";
						String insert = "-";
						if ( (inserted != null) && (inserted.equals(s)) )
							insert = "inserted";
						
						// Each entry is built with the current time rather than the row's
						// timestamp. Rows coded MANAGED or PREFERRED are marked managed.
						ScanEntry se = new ScanEntry(s, bssid, capabilities, rssi, now)
										.setBlacklistedUntil(blacklist, now)
										.setManaged(managed == MANAGED || managed == PREFERRED)
										.setPreferred(managed == PREFERRED)
										.setFirstSeen(firstseen);
						if(mService.get().isEvalModeEnabled()) {
							mEvalScanList.put(se.bssid, se);
						}
						String l = String.format("%d,%d,%s,%s,%d,%d,%s,%s,%d,%s,%d", 
								i++, timestamp, bssid, s.toString(), managed, rssi, capabilities, b, counter, insert, firstseen);										
						hotspotLog(TAG, l);
					}
					catch(Exception e) {
						// A row that fails to parse is logged as an error line and the dump
						// continues.
						hotspotLog(TAG, String.format("%d,<ERROR>", i++));
					}
				} while (c.moveToNext());
			}
		}
		finally {
			if (c != null)
				c.close();
		}
	}
	
	/**
	 * Logs every metadata row and changes nothing.
	 */
	private void dumpMetaTable(SQLiteDatabase db) {
		final String columns[] = { 
				ColumnSsid, 
				ColumnBssid, 
				ColumnConnections,
				ColumnRejections,
				ColumnDisconnects,
				ColumnShade, 
				ColumnShadeUpdated, 
				ColumnEstimatedScore, 
				ColumnCongestionScore, 
				ColumnBandwidth, 
				ColumnBandwidthScore, 
				ColumnScore,
				ColumnScoreTimestamp,
				ColumnLastDisconnect,
				ColumnLteScore, 
				ColumnDataRateRx, 
				ColumnDataRateTx
		};
		Cursor c = null;
		try {
			c = db.query(MetaDataTable, columns, null, null, null, null, null);
			if ((c != null) && (c.moveToFirst())) {
				hotspotLog(TAG, "MetaData Table:");
				int i = 0;
				do {
					try {
						// The ssid column is passed through CoreUtils.unhexString before it is
						// logged.
						String ssid = CoreUtils.unhexString(c.getString(0));
						String bssid = c.getString(1);
						int shade = c.getInt(5);
						long shadeupdated = c.getLong(6);
						String d = "never";
						if(shadeupdated != 0)
						{
							d = new Date(shadeupdated).toString();
						}
						
						double estimate = c.getDouble(7);
						double score = c.getDouble(8);
						// Bandwidth and data-rate values are divided by 1024 for display only.
						double rate = c.getDouble(9) / 1024.0d;
						double ratescore = c.getDouble(10);
						double qos = c.getDouble(11);
						String qosupdate = new Date(c.getLong(12)).toString();
						double lteScore = c.getDouble(14);
						double rxrate = c.getDouble(15) / 1024.0d;
						double txrate = c.getDouble(16) / 1024.0d;
						String l = String.format(Locale.US, "%d,%s,%s,%d,%s,%.3f,%.3f,%.1f,%.3f,%.3f,%s,%.3f,%.1f,%.1f", 
								i++, bssid, ssid, shade, d, estimate, score, rate, ratescore, 
								qos, qosupdate, lteScore, rxrate, txrate);
						hotspotLog(TAG, l);
					}
					catch(Exception e) {
						hotspotLog(TAG, String.format("%d,<ERROR>", i++));
					}
				} while (c.moveToNext());
			}
		}
		finally {
			if (c != null)
				c.close();
		}
	}
	
	
	/**
	 * Returns the largest nonzero blacklist value for each SSID among rows newer than the given
	 * microsecond cutoff. For example, rows with -1 and 7,000 for the same SSID give 7,000, while
	 * a lone -1 gives -1. The map keys are the stored ssid strings.
	 */
	private HashMap<String, Long> blacklistedActives(SQLiteDatabase db, long old) {
		/* Maximum blacklist time by SSID (within active threshold) */
		String sql = String.format("SELECT %s, MAX(%s) FROM %s WHERE %s>%d AND %s!=%d GROUP BY %s", 
												ColumnSsid, ColumnBlacklisted, ScanListTable,
												ColumnTimestamp, old, ColumnBlacklisted, 0,
												ColumnSsid);
		
		HashMap<String, Long> list = new HashMap<String, Long>();
		
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			if ((c != null) && (c.moveToFirst())) {
				do {
					list.put(c.getString(0), new Long(c.getLong(1)));
					hotspotLog(TAG, "blacklistedActives: Adding " + CoreUtils.unhexString(c.getString(0)));
				} while (c.moveToNext());
			}
		}
		finally {
			if (c != null)
				c.close();
		}
		return list;
	}
	
	/**
	 * youngest is in milliseconds. Entries whose time between first sighting and latest sighting
	 * is shorter than that are left out.
	 */
	public List<ScanEntry> getActive(long youngest) {
		return getActive(youngest, false);
	}
	
	/**
	 * With a youngest of 0, only rows whose first_seen lies after their timestamp are left out.
	 */
	public List<ScanEntry> getActive() {
		return getActive(0, false);
	}
	
	/** Returns a list of ScanEntry objects that represent the scan list */
	private List<ScanEntry> getActive(long youngest, boolean log) {
		// Returns active, non-blacklisted APs above the RSSI floor. The result is null, not an
		// empty list, when no row matches.
		synchronized(mScanTableSync) {
			List<ScanEntry> list = null;
			final String columns[] = { ColumnSsid, ColumnBssid, ColumnRssi, ColumnCapabilities, ColumnManaged, ColumnPortal, ColumnTimestamp, ColumnFirstSeen };
			long now = System.currentTimeMillis();
			long old = now - SCAN_ENTRY_MAX_AGE;
			old *= 1000; /* Microseconds */
			// Only rows with blacklisted = 0 pass, so both timed and permanent blacklisting hide
			// an AP.
			String where = String.format("%s>%d AND %s>%d AND %s=%d", ColumnTimestamp, old, ColumnRssi, RSSI_FLOOR, ColumnBlacklisted, 0);
			hotspotLog(TAG, "getActive() - oldest = " + old + "; youngest = " + (1000 * youngest));
			hotspotLog(TAG, "Where: " + where);
			SQLiteDatabase db = null;
			Cursor c = null;
			SSID inserted = insertedSsid();
			hotspotLog(TAG, "Inserted SSID: " + ((inserted != null) ? inserted.toString() : "null"));
			try {
				db = mDatabase.getReadableDatabase();
				c = db.query(ScanListTable, columns, where, null, null, null, null, null);
				if ((c != null) && c.moveToFirst()) {
					int i = 0;
					list = new ArrayList<ScanEntry>(c.getCount());
					int tooYoungCount = 0;
					do {
						try {
							long timestamp = c.getLong(6);
							long firstseen = c.getLong(7);
							// Both values are microseconds and youngest is scaled to match. For
							// example, a row first seen 20,000,000 µs before its latest sighting
							// is skipped when youngest is 30,000 ms, which is 30,000,000 µs. A
							// first_seen of 0 always passes.
							if ((timestamp - firstseen) < youngest * 1000) {
								tooYoungCount++;
								continue; /* Ignore brand new arrivals */
							}
							String bssid = c.getString(1);
							SSID ssid = new SSID(c.getString(0), bssid);
							String cap = c.getString(3);
							ssid.setSecurity(cap.contains("WPA") || cap.contains("WEP"));
							int rssi = c.getInt(2);
							int managed = c.getInt(4);
							int portal = c.getInt(5);
							
							ScanEntry se = new ScanEntry(ssid, bssid, cap, rssi, timestamp);
							// The managed code maps onto the entry's flags: PREFERRED sets managed
							// and preferred, MANAGED sets managed, PRIVATE sets private, and
							// anything else leaves all three false.
							se.setManaged(false);
							if (managed == PREFERRED) {
								se.setManaged(true);
								se.setPreferred(true);
							}
							else if (managed == MANAGED)
								se.setManaged(true);
							else if (managed == PRIVATE)
								se.setPrivate(true);
							// A negative portal value leaves the entry's portal flag as
							// constructed, while 1 and 0 set it true and false.
							if (portal >= 0)
								se.setPortal(portal == 1);
							// An SSID is inserted when it equals the stored inserted SSID. When
							// none is stored, setInserted is not called.
							if (inserted != null)
								se.setInserted(ssid.equals(inserted));
							list.add(se);
							
							if (log)
								hotspotLog(TAG, String.format("%d,%s", i++, se.toString()));
						}
						catch(Exception e) {
							hotspotLog(TAG, "Exception processing scan entry: " + e.toString());
							hotspotLogStackTrace(TAG, e);
						}
					} while (c.moveToNext());
					if (tooYoungCount > 0)
						hotspotLog(TAG, "Rejected " + tooYoungCount + " APs for being too young");
				}
			}
			finally {
				if (c != null) c.close();
				if (db != null) db.close();
			}
			return list;
		}
	}
	
	public synchronized void updatePendingResult(String bssid) {
	}
	
	/**
	 * Requires the SSID to carry a BSSID. Without one, a warning is logged and null is returned.
	 */
	public ScanEntry entry(SSID ssid) {
		String bssid = ssid.getBssid();
		ScanEntry se = null;
		if (bssid != null)
			se = entry(ssid, bssid);
		else
			hotspotLog(TAG, "Warning: attempt to get scan entry with no BSSID");
		return se;
	}
	
	/**
	 * Reads under the scan table lock. A locked database or any other SQLiteException gives null.
	 */
	public ScanEntry entry(SSID ssid, String bssid) {
		synchronized(mScanTableSync) {
		SQLiteDatabase db = null;
		
		try {
			db = mDatabase.getReadableDatabase();
			
			ScanEntry se = entry(db, ssid, bssid);
			
			return se;
		}
		catch(SQLiteException sqle) {
			if (sqle.getMessage().contentEquals("database is locked"))
				hotspotLog(TAG, 5, "DATABASE LOCKED");
			return null;
		}
		finally {
			if (db != null) db.close();
		}
		}
	}
	
	
	/**
	 * Reads the exact SSID/BSSID row regardless of age, RSSI or blacklisting, and sets the
	 * security of the passed SSID from its capabilities. Failures are logged and give null.
	 * ThreadDeath is rethrown so that thread termination still propagates.
	 */
	private ScanEntry entry(SQLiteDatabase db, SSID ssid, String bssid) throws ThreadDeath {
		final String[] columns = { ColumnRssi, ColumnCapabilities, ColumnManaged, ColumnPortal, ColumnTimestamp, ColumnBlacklisted };
		String selection = String.format("%s=? AND %s=?", ColumnSsid, ColumnBssid);
		String[] selectionArgs = { ssid.getString(), bssid };
		ScanEntry result = null;
		hotspotLog(TAG, 4, "entry(" + ssid.toString() + ", " + bssid + ")");
		SSID inserted = insertedSsid();
		Cursor c = null;
		try {
			c = db.query(ScanListTable, columns, selection, selectionArgs, null, null, null, null);
			if ((c != null) && (c.moveToFirst())) {
				try {
					ssid.setSecurity(c.getString(1).contains("WPA") || c.getString(1).contains("WEP"));
					result = new ScanEntry(ssid, bssid, c.getString(1), c.getInt(0), c.getLong(4));
					int managed = c.getInt(2);
					int portal = c.getInt(3);
					if (managed == PREFERRED) {
						result.setManaged(true);
						result.setPreferred(true);
					}
					else if (managed == MANAGED)
						result.setManaged(true);
					else if (managed == PRIVATE) {
						result.setManaged(false);
						result.setPrivate(true);
					}
					if (portal >= 0)
						result.setPortal(portal == 1);
					if (inserted != null)
						result.setInserted(ssid.equals(inserted));
					long now = System.currentTimeMillis();
					// The entry gets the stored expiry, 0, -1 or milliseconds, together with the
					// current time.
					result.setBlacklistedUntil(c.getLong(5), now);
					
				}
				catch(Exception e) {
					hotspotLogStackTrace(TAG, e);
					result = null;
				}
			}
		}
		catch(SQLiteException e) {
			if (e.getMessage().contentEquals("database is locked"))
				hotspotLog(TAG, 5, "DATABASE LOCKED");
		}
		catch(Throwable t) {
			hotspotLogStackTrace(TAG, t);
			if (t instanceof ThreadDeath)
				throw (ThreadDeath) t;
		}
		finally {
			if (c != null)
				c.close();
		}
		if (result == null)
			hotspotLog(TAG, 5, "Didn't find entry(" + ssid.toString() + ", " + bssid + ")");
		return result;
	}
	
	/** Determine if SSID is available in the current airscape
	 * @param ssid A valid SSID
	 * @return This method has the side effect of setting (or resetting) 
	 * a <code>security</code> tag in the object to a value <code>true</code> for secure and
	 * <code>false</code> for non-secure. This is not guaranteed to work, as the same SSID may
	 * have different security settings.
	 */
	public boolean isInScanList(SSID ssid) {
		// Looks for any row newer than the active cutoff. The match covers the whole SSID when it
		// has no BSSID, or the exact pair when it does.
		final String[] columns = { ColumnSsid, ColumnCapabilities };
		long now = System.currentTimeMillis();
		long old = now - SCAN_ENTRY_MAX_AGE;
		old *= 1000; /* Microseconds */
		String selection;
		String bssid = ssid.getBssid();
		String[] selectionArgs;
		if (bssid == null) {
			selection = String.format("%s=? AND %s>%d", ColumnSsid, ColumnTimestamp, old);
			selectionArgs = new String[] { ssid.getString() };
			hotspotLog(TAG, "isInScanList(" + ssid.toString() + ")");
		}
		else {
			selection = String.format("%s=? AND %s=? AND %s>%d", ColumnSsid, ColumnBssid, ColumnTimestamp, old);
			selectionArgs = new String[] { ssid.getString(), bssid };
			hotspotLog(TAG, "isInScanList(" + ssid.toString() + "/" + bssid + ")");
		}
		boolean ret = false;
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = mDatabase.getReadableDatabase();
			c = db.query(ScanListTable, columns, selection, selectionArgs, null, null, null, null);
			if ((c != null) && (c.getCount() > 0)) {
				ret = true;
				if (c.moveToFirst()) {
					try {
						// The security flag is taken from the first matching row. When the same
						// SSID appears with mixed security, the result depends on which row the
						// query returns first.
						ssid.setSecurity(c.getString(1).contains("WPA") || c.getString(1).contains("WEP"));
					} catch (Exception e) { hotspotLogStackTrace(TAG, e); }
				}
			}
		}
		finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
		return ret;
	}
	
	/** Determine if BSSID is available in the current airspace
	 * 
	 */
	public boolean isInScanList(String bssid) {
		// Matches the BSSID across all SSIDs. It must be in the colon-free form that update
		// stores.
		final String[] columns = { ColumnSsid };
		long now = System.currentTimeMillis();
		long old = now - SCAN_ENTRY_MAX_AGE;
		old *= 1000; /* Microseconds */
		String selection = String.format("%s=? AND %s>%d", ColumnBssid, ColumnTimestamp, old);
		String[] selectionArgs = { bssid };
		hotspotLog(TAG, "isInScanList(" + bssid + ")");
		boolean ret = false;
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = mDatabase.getReadableDatabase();
			c = db.query(ScanListTable, columns, selection, selectionArgs, null, null, null, null);
			if ((c != null) && (c.getCount() > 0)) {
				ret = true;
			}
		}
		finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
		return ret;
	}
	
	/**
	 * A nonzero last_connect exempts the row from age-based deletion in clear. The write is
	 * committed only when a row with the exact SSID/BSSID exists.
	 */
	public boolean setLastConnect(SSID ssid, String bssid, long timestamp) {
		final SQLiteDatabase db = mDatabase.getWritableDatabase();
		db.beginTransaction();
		boolean success = false;
		try {
			ContentValues values = new ContentValues(1);
			values.put(ColumnLastConnect, timestamp);
			String selection = String.format("%s=? AND %s=?", ColumnSsid, ColumnBssid);
			String ssidString = ssid.getString();
			int updated = db.update(ScanListTable, values, selection, new String[] { ssidString, bssid });
			if (updated == 0) {
				hotspotLog(TAG, "ERROR: Attempt to set last connected on non-existent entry: " + 
						ssid.toString() + "/" + bssid);
			}
			else {
				success = true;
				db.setTransactionSuccessful();
			}
		}
		finally {
			db.endTransaction();
			db.close();
		}
		return success;
	}
	
	/** This will mark the time with <code>System.currentTimeMillis()</code> */
	public boolean setLastConnect(SSID ssid, String bssid) {
		// Stamps the wall-clock time in milliseconds.
		return setLastConnect(ssid, bssid, System.currentTimeMillis());
	}
	
    /**
     * Stores 1 for portal or 0 for not a portal on the exact SSID/BSSID row. The change is
     * committed only when that row exists.
     */
    private boolean setPortal(SSID ssid, String bssid, int status) {
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		db.beginTransaction();
		boolean success = false;
		try {
			ContentValues values = new ContentValues(1);
			values.put(ColumnPortal, status);
			String selection = String.format("%s=? AND %s=?", ColumnSsid, ColumnBssid);
			String ssidString = ssid.getString();
			int updated = db.update(ScanListTable, values, selection, new String[] { ssidString, bssid });
			if (updated == 0) {
				hotspotLog(TAG, "ERROR: Attempt to set portal flag on non-existent entry: " + 
						ssid.toString() + "/" + bssid);
			}
			else {
				success = true;
				db.setTransactionSuccessful();
			}
		}
		finally {
			db.endTransaction();
			db.close();
		}
		return success;
	}
	
	public boolean setPortal(SSID ssid, String bssid) {
		hotspotLog(TAG, String.format("Marking %s/%s as a portal", ssid.toString(), bssid));
		return setPortal(ssid, bssid, 1);
	}
	
	public boolean clearPortal(SSID ssid, String bssid) {
		hotspotLog(TAG, 
				String.format("Clearing portal flag on %s/%s", ssid.toString(), bssid));
		return setPortal(ssid, bssid, 0);
	}
	
	/**
	 * The update selects every row of the SSID seen within the active window, so all of its active
	 * APs get the same expiry and counter. For example, three active BSSIDs of one SSID are all
	 * updated. The bssid argument only appears in the log.
	 */
	private boolean setBlacklisted(SSID ssid, String bssid, long expires, int count) {
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		db.beginTransaction();
		boolean success = false;
		try {
			ContentValues values = new ContentValues(2);
			values.put(ColumnBlacklisted, expires);
			values.put(ColumnCounter, count);
			long now = System.currentTimeMillis();
			long old = now - SCAN_ENTRY_MAX_AGE;
			old *= 1000; /* Microseconds */
			String ssidString = ssid.getString();
			String selection = String.format("%s=? AND %s>%d", ColumnSsid, ColumnTimestamp, old);
			String[] selectionArgs = { ssidString } ;
			int updated = db.update(ScanListTable, values, selection, selectionArgs);
			if (updated == 0) {
				hotspotLog(TAG, "ERROR: Attempt to set blacklist expiry to " + expires + 
						" on non-existent entry: " + ssid.toString() + "/" + bssid);
			}
			else {
				hotspotLog(TAG, "Updated blacklisting " + updated + " APs with SSID " + ssid.toString());
				success = true;
				db.setTransactionSuccessful();
			}
		}
		finally {
			db.endTransaction();
			db.close();
		}
		return success;
	}

	/**
	 * Returns 0 when no row matches. A null bssid is looked up as the empty string.
	 */
	private int getBlacklistCounter(SSID ssid, String bssid) {
		String[] columns = new String[] { ColumnCounter };
		String selection = String.format("%s=? AND %s=?", ColumnSsid, ColumnBssid);
		String[] selectionArgs = new String[] { ssid.getString(), bssid != null ? bssid : "" };
		int count = 0;
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = mDatabase.getReadableDatabase();
			c = db.query(ScanListTable, columns, selection, selectionArgs, null, null, null);
			if ((c != null) && (c.moveToFirst()))
				count = c.getInt(0);
		}
		finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
		return count;
	}

	/**
	 * The duration grows as initial × multiplier^count minutes, capped at maximum, and is returned
	 * in milliseconds. For example, with initial 5, multiplier 2, maximum 60 and count 3: 5 × 8 =
	 * 40 minutes, which is 2,400,000 ms. With count 4, the 80 minutes are capped to 60.
	 */
	private long getBlacklistDuration(int count, boolean useWifiRetryPolicy) {
		HotspotService service = mService.get();
		HotspotPolicy p = service.getHotspotPolicy();
		int result = 15;
		int initial, multiplier, maximum;
		
		// Wi‑Fi-only mode selects the retry-wifi policy keys, otherwise the retry-offload keys are
		// used.
		if (useWifiRetryPolicy == true) {
			initial = p.getValueInteger("retry-wifi-initial");
			multiplier = p.getValueInteger("retry-wifi-multiplier");
			maximum = p.getValueInteger("retry-wifi-maximum");
		}
		else {
			initial = p.getValueInteger("retry-offload-initial");
			multiplier = p.getValueInteger("retry-offload-multiplier");
			maximum = p.getValueInteger("retry-offload-maximum");
		}
		hotspotLog(TAG, "Count = " + count);
		hotspotLog(TAG,
				String.format("initial=%d; multiplier=%d; max=%d",
						initial, multiplier, maximum));
		result = initial * (int) Math.pow((double) multiplier, (double) count);
		if (result > maximum)
			result = maximum;
		hotspotLog(TAG, "getBlacklistDuration = " + result + " minutes");
		return 60000 * result; // One minute = 60,000 milliseconds
	}
	
	public boolean setBlacklisted(SSID ssid) {
		return setBlacklisted(ssid, null);
	}
	
	/**
	 * Enterprise networks are not blacklisted: Wi‑Fi is disabled through radio control with a
	 * timer value of 10, and true is returned without any row being written. Other networks get a
	 * timed blacklist whose length grows with the counter stored on the given SSID/BSSID row.
	 */
	public boolean setBlacklisted(SSID ssid, String bssid) {
		boolean ret;
		if (isEnterprise(ssid)) {
			// Enterprise networks are not blacklisted; WiFi is disabled instead.
			hotspotLog(TAG,6,"Disabling WiFi, Enterprise connection QoS reports the network is down");
			HotspotRadioControl rc = mService.get().getHotspotRadioControl();
			
			rc.setWifiDisableConnectionPeriod();
			int timerInSeconds = 10;
			rc.triggerDisableWifi(timerInSeconds);
			
			ret = true;
		}
		else {
			hotspotLog(TAG, String.format("Marking %s/%s as blacklisted", ssid.toString(), bssid));
			int counter = getBlacklistCounter(ssid, bssid);
			boolean useWifiPolicy = HotspotRadioControl.isWifiOnlyMode(mService.get());
			long now = System.currentTimeMillis();
			long old = now - SCAN_ENTRY_MAX_AGE;
			old *= 1000; /* Microseconds */
			// For example, a counter of 3 with the sample policy from getBlacklistDuration gives
			// now + 2,400,000 ms. The counter is written back incremented by one, so the next
			// blacklisting lasts longer.
			long expires = now + getBlacklistDuration(counter, useWifiPolicy);
			
			hotspotLog(TAG,"Black listing from function: setBlacklisted(SSID ssid, String bssid) for " + ssid.toString());
			ret = setBlacklisted(ssid, bssid, expires, counter + 1);
		}
		return ret;
	}
	
	public boolean setBlacklistedPermanently(SSID ssid) {
		hotspotLog(TAG, String.format("Marking %s as permanently blacklisted", ssid.toString()));
		hotspotLog(TAG,"Black listing from function: setBlacklistedPermanently(SSID ssid) for " + ssid.toString());
		// -1 marks a permanent blacklist. clearExpiredBlacklisting skips it and
		// clearBlacklist(false) keeps it. The counter is set to 1.
		return setBlacklisted(ssid, null, -1, 1);
	}
	
	public boolean setBlacklistedPermanently(SSID ssid, String bssid) {
		hotspotLog(TAG, String.format("Marking %s/%s as permanently blacklisted", ssid.toString(), bssid));
		hotspotLog(TAG,"Black listing from function: setBlacklistedPermanently(SSID ssid, String bssid) for " + ssid.toString());
		return setBlacklisted(ssid, bssid, -1, 1);
	}
	
	public boolean clearBlacklist(SSID ssid, String bssid) {
		hotspotLog(TAG, String.format("Clearing blacklist on %s/%s", ssid.toString(), bssid));
		// Zeroes both expiry and counter, which resets the backoff for the SSID's active rows.
		return setBlacklisted(ssid, bssid, 0, 0);
	}
	
	/** @returns True if any entry was cleared and False otherwise
	 * 
	 */
	public boolean clearBlacklist() {
		// Keeps permanent blacklisting in place.
		return clearBlacklist(false);
	}
	
	/**
	 * Resets expiry and counter on every row, or on every row not permanently blacklisted when
	 * permanent is false. It returns false when no row changed, including for an empty table.
	 */
	public boolean clearBlacklist(boolean permanent) {
		final SQLiteDatabase db = mDatabase.getWritableDatabase();
		db.beginTransaction();
		boolean success = false;
		try {
			ContentValues values = new ContentValues(2);
			values.put(ColumnBlacklisted, 0);
			values.put(ColumnCounter, 0);
			String selection = null;
			if (!permanent)
				selection = String.format("%s != %d", ColumnBlacklisted, -1);
			int updated = db.update(ScanListTable, values, selection, null);
			if (updated == 0) {
				hotspotLog(TAG, "ERROR: Attempt to clear all blacklist entries failed");
			}
			else {
				success = true;
				db.setTransactionSuccessful();
			}
		}
		finally {
			db.endTransaction();
			db.close();
		}
		return success;
	}
	
	private String getCapabilities(SSID ssid) {
		String[] columns = new String[] { ColumnCapabilities };
		// The lookup uses the hex form of the SSID and the empty string for a missing BSSID. It
		// returns "" when no row matches.
		String selection = String.format("%s=? AND %s=?", ColumnSsid, ColumnBssid);
		String[] selectionArgs = new String[] 
				{ ssid.getHexSsid(), ssid.getBssid() != null ? ssid.getBssid() : "", };
		String capabilities = "";
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = mDatabase.getReadableDatabase();
			c = db.query(ScanListTable, columns, selection, selectionArgs, null, null, null);
			if ((c != null) && (c.moveToFirst()))
				capabilities = c.getString(0);
		}
		finally {
			if (c != null) c.close();
			if (db != null) db.close();
		}
		return capabilities;
	}
	
	private long getBlacklistExpiry(SSID ssid, String bssid) {
		String[] columns = new String[] { ColumnBlacklisted };
		String selection = String.format("%s=? AND %s=?", ColumnSsid, ColumnBssid);
		// Returns 0 when no row matches, which callers read as not blacklisted.
		String[] selectionArgs = new String[] { ssid.getString(), bssid != null ? bssid : "" };
		long expires = 0;
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = mDatabase.getReadableDatabase();
			c = db.query(ScanListTable, columns, selection, selectionArgs, null, null, null);
			if ((c != null) && (c.moveToFirst()))
				expires = c.getLong(0);
		}
		finally {
			if (c != null) c.close();
			if (db != null) db.close();
		}
		return expires;
	}
	
	/** 
	 * An expiry of <code>0</code> means that the entry is not blacklisted (or not in the scan list), and
	 * <code>-1</code> indicates that the entry is permanently blacklisted.
	 */
	public boolean isBlacklisted(SSID ssid, String bssid) {
		boolean ret = false;
		long now = System.currentTimeMillis();
		// For example, with an expiry of 7,000 the result is true at 6,000 and false at 8,000,
		// even before clearExpiredBlacklisting resets the stored value.
		long expiry = getBlacklistExpiry(ssid, bssid);
		if (expiry == -1)
			ret = true;
		else if (expiry == 0)
			ret = false;
		else if (now < expiry)
			ret = true;
		else
			ret = false;
		return ret;
	}
	
	/** Tests whether an entry is permanently blacklisted */
	public boolean isPermanentlyBlacklisted(SSID ssid, String bssid) {
		// Only the -1 marker counts as permanent. A missing row gives 0 and so false.
		return (getBlacklistExpiry(ssid, bssid) == -1);
	}
	
	/**
	 * Returns null when no row has a nonzero blacklist value. Only expiries at or after now are
	 * listed, so permanent -1 rows fail the test and are left out.
	 */
	public ArrayList<HashMap<String, String>> blacklistedEntries() {
		ArrayList<HashMap<String, String>> entries = null;
		final String[] columns = { ColumnSsid, ColumnBssid, ColumnBlacklisted };
		String where = String.format("%s != %d", ColumnBlacklisted, 0);
		long now = System.currentTimeMillis();
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = mDatabase.getReadableDatabase();
			c = db.query(ScanListTable, columns, where, null, null, null, null);
			if ((c != null) && (c.moveToFirst())) {
				entries = new ArrayList<HashMap<String, String>>();
				do {
					long blacklisted = c.getLong(2);
					if (blacklisted >= now) {
						HashMap<String,String> h = new HashMap<String,String>();
						h.put("ssid", c.getString(0));
						h.put("bssid", c.getString(1));
						// The expiry is given as decimal milliseconds. The ssid value is the
						// stored column value.
						h.put("time", String.format("%d", blacklisted));
						entries.add(h);
					}
				} while (c.moveToNext());
			}
		}
		catch(Exception e) {
			hotspotLog(TAG, "Exception in blacklistedEntries(): " + e);
		}
		finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
		return entries;
	}
	
	public SSID insertedSsid() {
		synchronized(mInsertedSync) {
			SSID ret = null;
			// The cached value is returned once set. Otherwise the preference is read, parsed and
			// cached, and when the key is absent the result stays null and is read again on the
			// next call.
			if (mInsertedSsid != null)
				ret = mInsertedSsid;
			else {
				Context context = mService.get();
				SharedPreferences prefs = context.getSharedPreferences("hotspot", 0);
				String s = prefs.getString(INSERTED_SSID, null);
				if (s != null) {
					String[] parts = s.split(",");
					if (parts.length > 1) {
						// For example, "X,1" gives a secure SSID, "X,0" an open one, and "X,-1"
						// one of unknown security. A value without a comma uses the whole string.
						// A non-numeric second field makes Integer.parseInt throw out of this
						// method.
						int sec = Integer.parseInt(parts[1]);
						if (sec >= 0)
							ret = new SSID(parts[0], (sec == 1 ? true : false));
						else {
							hotspotLog(TAG, "Unknown security: " + s);
							ret = new SSID(parts[0]);
						}
					}
					else {
						hotspotLog(TAG, "Malformed preference: " + s);
						ret = new SSID(parts[0]);
					}
					hotspotLog(TAG, "Inserted SSID is " + ret.toString());
					mInsertedSsid = ret;
				}
			}
			return ret;
		}
	}
	
	public void markInserted(SSID ssid) {
		synchronized(mInsertedSync) {
			Context context = mService.get();
			SharedPreferences prefs = context.getSharedPreferences("hotspot", 0);
			SharedPreferences.Editor edit = prefs.edit();
			// A null security is stored as -1, which insertedSsid reads back as unknown.
			Boolean secure = ssid.secure();
			String s;
			if (secure != null)
				s = String.format("%s,%d", ssid.getString(), (secure ? 1 : 0));
			else {
				hotspotLog(TAG, "Warning: marking SSID as inserted without security information");
				s = String.format("%s,-1", ssid.getString());
			}
			
			edit.putString(INSERTED_SSID, s);
			// commit writes synchronously, so the value is on disk before the in-memory copy
			// changes.
			edit.commit();
			
			mInsertedSsid = ssid;
			
			hotspotLog(TAG, 4, "Marked " + ssid.toString() + " as inserted");
		}
	}
	
	public void clearInserted() {
		synchronized(mInsertedSync) {
			Context context = mService.get();
			SharedPreferences prefs = context.getSharedPreferences("hotspot", 0);
			SharedPreferences.Editor edit = prefs.edit();
			edit.remove(INSERTED_SSID);
			edit.commit();
			
			// Removing the key and the cached copy together keeps insertedSsid from reloading the
			// old value.
			mInsertedSsid = null;
			
			hotspotLog(TAG, 4, "Cleared inserted SSID");
		}
	}
	
	private void updateEstimate(SQLiteDatabase db, SSID ssid, String bssid, double current) {
		hotspotLog(TAG, "Updating estimated score");
		// An estimate of exactly 0.0 is treated as unset and replaced. Any other value moves
		// toward the sample by one AVERAGING_CONSTANT-th of the gap. For example, 0.8 with a
		// sample of 0.4 and a constant of 4 becomes 0.8 + (0.4 − 0.8)/4 = 0.7. Locale.US keeps the
		// decimal point valid in SQL.
		String sql = String.format(Locale.US, 
				"UPDATE %s SET %s=CASE %s WHEN 0.0 THEN %.3f ELSE %s+((%.3f-%s)/%d) END WHERE %s=? AND %s=?",
				MetaDataTable,
				ColumnEstimatedScore,
				ColumnEstimatedScore,
				current, // Insertion
				ColumnEstimatedScore,
				current, // Update
				ColumnEstimatedScore,
				AVERAGING_CONSTANT, 
				ColumnSsid,
				ColumnBssid );
		
		db.execSQL(sql, new Object[] { ssid.getString(), bssid });
	}
	
	/**
	 * Upserts the scores on the SSID/BSSID metadata row and stamps score_timestamp in
	 * milliseconds. A new row starts its estimate at congestionScore × bandwidthScore, and an
	 * existing row averages that product in.
	 */
	public boolean updateScores(SSID ssid, String bssid, double congestionScore, 
			double bandwidth, double bandwidthScore, double score) {
		boolean success = false;
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		hotspotLog(TAG, String.format(Locale.US,
			"updateScores(%s, %s, %.3f, %.3f, %.3f, %.3f)", 
			ssid.toString(), bssid, congestionScore, bandwidth, bandwidthScore, score));
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues(8);
			values.put(ColumnCongestionScore, congestionScore);
			values.put(ColumnBandwidth, bandwidth);
			values.put(ColumnBandwidthScore, bandwidthScore);
			values.put(ColumnScore, score);
			//This is the time of update
			values.put(ColumnScoreTimestamp, System.currentTimeMillis());
			
			String selection = String.format("%s=? AND %s=?", ColumnSsid, ColumnBssid);
			String ssidString = ssid.getString();
			int updated = db.update(MetaDataTable, values, selection, new String[] { ssidString, bssid });
			if (updated == 0) {
				hotspotLog(TAG, "Adding new row for " + ssid.toString());
				values.put(ColumnSsid, ssidString);
				values.put(ColumnBssid, bssid);
				// For example, a congestion score of 0.5 and a bandwidth score of 0.8 start the
				// estimate at 0.4.
				values.put(ColumnEstimatedScore, congestionScore * bandwidthScore);
				if (db.insert(MetaDataTable, null, values) >= 0)
					success = true;
				else
					hotspotLog(TAG, "Error inserting row into meta data table");
			}
			else {
				updateEstimate(db, ssid, bssid, congestionScore * bandwidthScore);
				success = true;
			}
			if (success)
				db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
			// The dump runs after endTransaction, so it logs the committed state.
			dumpMetaTable(db);
			db.close();
		}
		return success;
	}
	
	/** This returned data is filtered by a TTL (SCORE_MAX_AGE) to minimize the possibility of using stale scores.
	 */
	private double estimatedScore(SQLiteDatabase db, SSID ssid, String bssid) {
		/* First obtain the time threshold for active APs */
		long now = System.currentTimeMillis();
		// First collects the SSID's BSSIDs active within the scan window. When there are none,
		// only the requested bssid counts. Then the newest score for the SSID, within
		// SCORE_MAX_AGE, whose BSSID is in that set is returned.
		long old = now - SCAN_ENTRY_MAX_AGE;
		old *= 1000; /* Microseconds */
		String[] columns1 = new String[] { ColumnBssid };
		String selection1 = String.format("%s=? AND %s>%d", ColumnSsid, ColumnTimestamp, old);
		String[] selectionArgs = new String[] { ssid.getString() };
		Cursor c = null;
		HashSet<String> actives = null;
		try {
			c = db.query(ScanListTable, columns1, selection1, selectionArgs, null, null, null, null);
			if ((c != null) && (c.getColumnCount() > 0) && (c.getCount() > 0)) {
				actives = new HashSet<String>(c.getCount());
				c.moveToFirst();
				do {
					String b = c.getString(0);
					actives.add(b);
					hotspotLog(TAG, "Adding " + b + " to actives");
				} while(c.moveToNext());
			}
			else {
				actives = new HashSet<String>(1);
				actives.add(bssid);
				hotspotLog(TAG, "BSSID " + bssid + " not found in scan list");
			}
		}
		finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		String[] columns2 = new String[] { ColumnBssid, ColumnEstimatedScore };
		// Newest scores come first, so the first active BSSID found wins. For example, if A was
		// scored later than B and both are active, A's estimate is used even when bssid is B. -1.0
		// means no fresh estimate exists.
		String orderBy = String.format("%s DESC", ColumnScoreTimestamp);

		long now2 = System.currentTimeMillis();
		long oldestScore = now2 - SCORE_MAX_AGE;
		String selection2 = String.format("%s=? AND %s>%d", ColumnSsid, ColumnScoreTimestamp, oldestScore);
		try {
			c = db.query(MetaDataTable, columns2, selection2, selectionArgs, null, null, orderBy);
			if ((c != null) && (c.moveToFirst())) {
				do {
					String b = c.getString(0);
					if (actives.contains(b)) {
						double score = c.getDouble(1);
						hotspotLog(TAG, "Using " + b + " for estimated score");
						return score;
					}
				} while(c.moveToNext());
			}
			else 
				hotspotLog(TAG, "Failed to find estimate for " + ssid.toString() + "/" + bssid);
		}
		finally {
			if (c != null)
				c.close();
		}
		return -1.0;
	}
	
	/** Returns the estimated score from the last time that ssid/bssid was visible in the scan list */
	public double estimatedScore(SSID ssid, String bssid) {
		// Returns -1.0 when the database is unavailable, no fresh estimate exists or an exception
		// occurs.
		double score = -1.0;
		try {
			SQLiteDatabase db = mDatabase.getReadableDatabase();
			if (db != null) {
				score = estimatedScore(db, ssid, bssid);
				db.close();
			} else {
				hotspotLog(TAG, "estimatedScore: failed to get access to db");
			}
			hotspotLog(TAG, String.format(Locale.US, "Estimated score = %.3f", score));
		}
		catch(Exception e) {
			hotspotLogStackTrace(TAG, e);
		}
		return score;
	}
	
	/** This returns the peak data rates as a double array, where the first element is the
	 * peak rx link speed and the second element is the peak tx link speed.  A null value means that no data is
	 * recorded.
	 */
	private double[] getDataRates(SQLiteDatabase db, SSID ssid, String bssid) {
		String[] columns = new String[] { ColumnDataRateRx, ColumnDataRateTx };
		String where = String.format("%s=? AND %s=?", ColumnSsid, ColumnBssid);
		String[] selectionArgs = new String[] { ssid.getString(), bssid };
		// Returns null only when the metadata row is absent, which tells updatePeakDataRates to
		// insert.
		double[] results = null;
		Cursor c = null;
		try {
			c = db.query(MetaDataTable, columns, where, selectionArgs, null, null, null);
			if ((c != null) && c.moveToFirst()) {
				results = new double[] { c.getDouble(0), c.getDouble(1) };
			}
		}
		finally {
			if (c != null)
				c.close();
		}
		return results;
	}
	
	/** This records the peak link speeds observed on the given SSID BSSID */
	public boolean updatePeakDataRates(SSID ssid, String bssid, double peakRx, double peakTx) {
		SQLiteDatabase db = null;
		boolean success = false;
		try {
			db = mDatabase.getWritableDatabase();
			hotspotLog(TAG, String.format(Locale.US, "updatePeakDataRates(%s, %s, %.1f, %.1f)", 
					ssid.toString(), bssid, peakRx, peakTx));
			try {
				db.beginTransaction();
				double[] rates = getDataRates(db, ssid, bssid);
				if (rates != null) {
					String where = String.format("%s=? AND %s=?", ColumnSsid, ColumnBssid);
					String[] selectionArgs = new String[] { ssid.getString(), bssid };
					ContentValues values = new ContentValues();
					// Only values above the stored peaks are written, so a lower sample never
					// reduces them.
					if (peakRx > rates[RX])
						values.put(ColumnDataRateRx, peakRx);
					if (peakTx > rates[TX])
						values.put(ColumnDataRateTx, peakTx);
					if (values.size() > 0) {
						if (db.update(MetaDataTable, values, where, selectionArgs) == 0)
							hotspotLog(TAG, "Error updating data rates for " + ssid.toString() + "/" + bssid);
						else {
							db.setTransactionSuccessful();
							success = true;
						}
					}
					else
						success = true; /* No updates required */
				}
				else {
					ContentValues values = new ContentValues(4);
					values.put(ColumnSsid, ssid.getString());
					values.put(ColumnBssid, bssid);
					values.put(ColumnDataRateRx, peakRx);
					values.put(ColumnDataRateTx, peakTx);
					if (db.insert(MetaDataTable, null, values) >= 0) {
						db.setTransactionSuccessful();
						success = true;
					}
					else
						hotspotLog(TAG, "Failed to insert row for " + ssid.toString() + "/" + bssid);
				}
			}
			finally {
				if (db != null) 
					db.endTransaction();
			}
		}
		finally {
			if (db != null)
				db.close();
		}
		return success;
	}
	
	public double[] peakDataRates(SSID ssid, String bssid) {
		SQLiteDatabase db = mDatabase.getReadableDatabase();
		double[] rates;
		try {
			// Returns null when no metadata row exists for the pair.
			rates = getDataRates(db, ssid, bssid);
		}
		finally { db.close(); }
		return rates;
	}
	
	/**
	 * Upserts the shade value with the current time in milliseconds. The transaction is committed
	 * after either the update or the insert succeeds.
	 */
	public boolean updateShade(SSID ssid, String bssid, int shade) {
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		boolean success = false;
		hotspotLog(TAG, String.format("updateShade(%s, %s, %d)", ssid.toString(), bssid, shade));
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues(4);
			values.put(ColumnShade, shade);
			values.put(ColumnShadeUpdated, System.currentTimeMillis());
			
			String selection = String.format("%s=? AND %s=?", ColumnSsid, ColumnBssid);
			String ssidString = ssid.getString();
			int updated = db.update(MetaDataTable, values, selection, new String[] { ssidString, bssid });
			if (updated == 0) {
				values.put(ColumnSsid, ssid.getString());
				values.put(ColumnBssid, bssid);
				if (db.insert(MetaDataTable, null, values) >= 0) {
					db.setTransactionSuccessful();
					success = true;
				}
				else
					hotspotLog(TAG, "Failed to insert shade for " + ssid.toString() + "/" + bssid);
			}
			else {
				db.setTransactionSuccessful();
				success = true;
			}
		}
		finally {
			db.endTransaction();
			dumpMetaTable(db);
			db.close();
		}
		return success;
	}
	
	public int shade(SSID ssid, String bssid) {
		// 9 is returned when there is no row or the stored shade is older than SHADE_MAX_AGE.
		int shade = 9;
		String[] columns = new String[] { ColumnShade, ColumnShadeUpdated };
		String selection = String.format("%s=? AND %s=?", ColumnSsid, ColumnBssid);
		String[] selectionArgs = new String[] { ssid.getString(), bssid};
		SQLiteDatabase db = mDatabase.getReadableDatabase();
		Cursor c = null;
		try {
			c = db.query(MetaDataTable, columns, selection, selectionArgs, null, null, null);
			if ((c != null) && (c.moveToFirst())) {
				long lastUpdated = c.getLong(1);
				long now = System.currentTimeMillis();
				long oldest = now - SHADE_MAX_AGE;
				// For example, with a SHADE_MAX_AGE of one week, a shade updated eight days ago is
				// ignored and 9 is returned.
				if (lastUpdated >= oldest)
					shade = c.getInt(0);
				else
					hotspotLog(TAG, "Recorded shade value too old; using default for " + 
							ssid.toString() + "/" + bssid);
			}
		}
		finally {
			if (c != null)
				c.close();
			db.close();
		}
		return shade;
	}
	
	/** Updates the running average of the LTE score for the given SSID/BSSID.
	 */
	public boolean updateLteScore(SSID ssid, String bssid, double score) {
		// Averages the sample into lte_score with the same rule as updateEstimate: a stored 0.0 is
		// replaced outright. When no metadata row exists, nothing is written and true is still
		// returned. Only a failing statement returns false.
		hotspotLog(TAG, String.format(Locale.US, "updateLteScore(%s, %s, %.3f)", 
										ssid.toString(), bssid, score));
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		boolean success = true;
		try {
			String sql = String.format(Locale.US, "UPDATE %s SET %s=CASE %s WHEN 0.0 THEN %.3f " +
					"ELSE %s+((%.3f-%s)/%d) END WHERE %s=? AND %s=?;", 
					MetaDataTable, ColumnLteScore, ColumnLteScore, score,
					ColumnLteScore, score, ColumnLteScore, AVERAGING_CONSTANT,
					ColumnSsid, ColumnBssid);
			db.execSQL(sql, new Object[] { ssid.getString(), bssid });
			dumpMetaTable(db);
		}
		catch(Exception e) {
			success = false;
		}
		finally {
			db.close();
		}
		return success;
	}
	
	public double lteScore(SSID ssid, String bssid) {
		String[] columns = new String[] { ColumnLteScore };
		String selection = String.format("%s=? AND %s=?", ColumnSsid, ColumnBssid);
		String[] selectionArgs = new String[] { ssid.getString(), bssid };
		// Returns 0.0 when no metadata row exists, the same value the averaging treats as unset.
		double score = 0.0;
		SQLiteDatabase db = null;
		Cursor c = null;
		
		try {
			db = mDatabase.getReadableDatabase();
			c = db.query(MetaDataTable, columns, selection, selectionArgs, null, null, null);
			if ((c != null) && (c.moveToFirst()))
				score = c.getDouble(0);
		}
		finally {
			if (c != null)
				c.close();
			db.close();
		}
		return score;
	}
	
	/**
	 * Opens the "networks" database, whose schema comes from SQL assets rather than inline
	 * statements.
	 */
	private class ScanListDatabase extends SQLiteOpenHelper {

		/**
		 * Raising this runs onUpgrade, which needs a matching upgrades_N.sql asset for each new
		 * version.
		 */
		private static final int DATABASE_VERSION = 2;
		private static final String DATABASE_NAME = "networks";
		
		private WeakReference<Context> mContext;
		
		public ScanListDatabase(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			
			mContext = new WeakReference<Context>(context);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			hotspotLog(TAG, "ScanListDatabase onCreate()");
			try {
				// Each line of the asset is run as one complete statement, so a statement must not
				// span lines. All lines run in one transaction.
				InputStream is = mContext.get().getResources().getAssets().open("networks.sql");
				BufferedReader r = new BufferedReader(new InputStreamReader(is));
				String line;
				db.beginTransaction();
				try {
					while ((line = r.readLine()) != null) {
						hotspotLog(TAG, "Executing: " + line);
						db.execSQL(line);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			} catch (IOException e) {
				hotspotLog(TAG, "Exception creating scan list (networks) database: "
						+ e.toString());
			}
		}

		/**
		 * Runs upgrades_<version>.sql line by line in its own transaction. A missing asset is
		 * logged and skipped.
		 */
		private void applyUpgrade(SQLiteDatabase db, int version) {
			try {
				String sql = String.format("upgrades_%d.sql", version);
				InputStream is = mContext.get().getResources().getAssets().open(sql);
				BufferedReader r = new BufferedReader(new InputStreamReader(is));
				String line;
				db.beginTransaction();
				try {
					while ((line = r.readLine()) != null) {
						hotspotLog(TAG, "Executing: " + line);
						db.execSQL(line);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			} catch (IOException e) {
				hotspotLog(TAG, 
						"Exception upgrading scan list (networks) database: " + e.toString());
			}
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			hotspotLog(TAG, String.format("onUpgrade called for %d -> %d", oldVersion, newVersion));
			// Versions are applied in order, one script each. For example, moving from 1 to 2 runs
			// only upgrades_2.sql, and moving from 1 to 3 would run upgrades_2.sql and then
			// upgrades_3.sql.
			for (int i = oldVersion + 1; i <= newVersion; ++i)
				applyUpgrade(db, i);
		}
	}
	
	/**
	 * Raised by getManaged when the hotspot profile DB reports errors, so updateManagedFlags can
	 * roll back its pass and request a repair.
	 */
	@SuppressWarnings("serial")
	private class DatabaseErrorException extends Exception {
		public DatabaseErrorException() {
			super();
		}
	}
}
