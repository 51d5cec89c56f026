/*
 * Runs a scheduled background task that downloads hotspot profiles from a web service and writes
 * them into the local hotspot database. execute checks passive mode, auto-connect, the Wi-Fi
 * connection and signup, then calls doProfileUpdate. doProfileUpdate holds the service's profile
 * update lock and checks the database and free space. On a first-time database it requests
 * personal and dsnet profiles; otherwise it makes paged requests starting from the stored last
 * update id. getProfileUpdate sends each GET request, parses the XML reply with ProfileXMLHandler,
 * and applies adds, updates and deletes in small transactions, returning the counts and the next
 * start id. Each run's elapsed time is added to a total kept in shared preferences.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class HotspotProfileUpdateTask extends HotspotScheduler.HotspotSchedulableTask {

    private static final String TAG = "HotspotProfileUpdateTask";
    /**
     * The fully qualified class name, used as the scheduler item type and as the running-task key.
     */
    public static final String TYPE = HotspotProfileUpdateTask.class.getName();

    /**
     * Preference key, in the "hotspotservice" preferences, for the total milliseconds spent in
     * execute across runs.
     */
    public static final String ACCUMULATED_TIME = "hotspot-profileupdate-task-acc-time";

    /**
     * getNextScheduleTime multiplies this by 1000, so 60 gives a delay of 60000 ms after the base
     * time.
     */
    private static final int INTIAL_PERIOD = 60; // seconds

    /**
     * Upper bound on the max value sent per paged request; pagedNetworks also advances by this
     * amount after every page.
     */
    public static final int PROFILE_PAGE_SIZE = 1000;
    /**
     * Profiles written per database transaction before it is committed and the database closed;
     * for example, 25 profiles run as transactions of 10, 10 and 5.
     */
    public static final int MAX_PROFILES_PER_TRANSACTION = 10;

    private Context mContext;
    private Hotspot mHotspot;
    private HotspotPolicy mHotspotPolicy;

    /**
     * Result of one request: id is the next start id from the reply, total is the handler's
     * profile total, and count is the number of profile entries parsed, which must be above zero
     * for any database write.
     */
    private static class ProfileUpdate {
	public String id;
	public int total;
	public int count;
    }

    /**
     * getNextScheduleTime reads the context and policy through mHotspotService, not through the
     * fields assigned after it here.
     */
    public HotspotProfileUpdateTask(HotspotService hs) {
	super(hs);
	mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
	mContext = hs.getContext();
	mHotspot = hs.getHotspot();
	mHotspotPolicy = hs.getHotspotPolicy();
    }

    /**
     * Rebuilds a task around an existing scheduler item, keeping that item's time.
     */
    public HotspotProfileUpdateTask(HotspotScheduler.HotspotSchedulerItem item, HotspotService hs) {
	super(item, hs);
	mContext = hs.getContext();
	mHotspot = hs.getHotspot();
	mHotspotPolicy = hs.getHotspotPolicy();
    }

    @Override
    public String getType() {
	return TYPE;
    }

    /**
     * Returns false on lock failure, no database, a null reply, a missing update id or an
     * exception in the inner try blocks. Skipped cases (mode, internal database, lack of space)
     * return true, so execute logs them as successes.
     */
    private boolean doProfileUpdate()
    {
	boolean status = true;

	if (mHotspotService.passiveMode() || !mHotspotService.autoConnectEnabled()) {
	    Hotspot.hotspotLog(TAG, "Skip profile update for passive mode or curator disabled");
	    return status;
	}

	HotspotDB db = null;
	try {
	    // Runs the service's database update check before the lock is taken.
	    mHotspotService.doDbUpdateCheck();

	    if (!mHotspotService.acquireProfileUpdateLock()) {
		Hotspot.hotspotLog(TAG, "Failed to acquire profile update lock, aborting profile update");
		status = false;
		return status;
	    }

	    Hotspot.hotspotLog(TAG, "Acquired profile update lock");

	    db = mHotspotService.openHotspotDB(false, true);
	    if (db == null) {
		status = false;
		return status;
	    }
		
	    // With external database support enabled, only an external database is updated and it
	    // needs space; otherwise the internal database needs space.
	    if (db.externalDbEnabled()) {
		if (!db.usingExternal()) {
		    Hotspot.hotspotLog(TAG, "Skip profile update for internal DB");
		    return status;
		}

		if (! HotspotDB.isExternalSpaceAvailable(mContext, 0)) {
		    Hotspot.hotspotLog(TAG, "Skip external profile update for lack of space");
		    return status;
		}
	    } else {
		if (! HotspotDB.isInternalSpaceAvailable(mContext, 0)) {
		    Hotspot.hotspotLog(TAG, "Skip internal profile update for lack of space");
		    return status;
		}
	    }

	    int profilesRead = 0;
	    // Start id for the requests; each reply carries the next id, which is stored with
	    // setLastUpdateId.
	    String updateId = db.getLastUpdateId();
		
	    // The first-time path makes two requests from the same local updateId, personal then
	    // dsnet, and only the dsnet reply must carry an id.
	    if (db.getIsInitialDb()) {
		// Initial update fetches a limited number of networks
		int personalProfiles = 100;
		int dsnetProfiles = 1000;

		ProfileUpdate personal = getProfileUpdate(db, updateId, personalProfiles, true, false);
		if (personal == null) {
		    status = false;
		    return status;
		}
		// From here personalProfiles holds the reported total, for the log line only.
		personalProfiles = personal.total;
		// A personal reply with no profiles but an id stores that id; the dsnet request still
		// starts from the earlier local updateId.
		if (personal.total == 0 && personal.id != null)
		    db.setLastUpdateId(personal.id);
		
		// Ok, get the dsnet networks
		ProfileUpdate dsnet;
		try {
		    dsnet = getProfileUpdate(db, updateId, dsnetProfiles, false, true);
		    if (dsnet == null) {
			status = false;
			return status;
		    }
		    dsnetProfiles = dsnet.total;
		    if (dsnetProfiles == 0 && dsnet.total == 0 && 
			dsnet.id != null) {
			db.setLastUpdateId(dsnet.id);
		    }
		    // A dsnet reply without an id fails the initial update, even when profiles were
		    // already written.
		    if (dsnet.id == null) {
			// Failed if we don't get new update/start id
			Hotspot.hotspotLog(TAG, "Initial profile update failed");
			status = false;
			return status;
		    }
		    db.setLastUpdateId(dsnet.id);
		} catch (Exception e) {
		    Hotspot.hotspotLog(TAG, "Initial doProfileUpdate: exception: " + e);
		    status = false;
		    return status;
		}

		Hotspot.hotspotLog(TAG, "Successful initial database update (" + dsnet.id +
		    ") personalProfiles=" + personalProfiles + " dsnetProfiles=" + dsnetProfiles);
		status = true;
		return status;
	    }

	    // With totalNetworks 1000 and a page size of 1000, the loop below makes one request with
	    // pageSize 1000.
	    int totalNetworks = 1000;
	    int personalNetworks = 100;
	    Hotspot.hotspotLog(TAG, "Requesting profile update with max " + totalNetworks + " total networks and max " + 
			       personalNetworks + " personal networks");

	    try {
		int pagedNetworks = 0;

		if (personalNetworks > 0) {
		    // Only this request's id is logged; it is not stored.
		    ProfileUpdate update = getProfileUpdate(db, updateId, personalNetworks, true, false);
		    Hotspot.hotspotLog(TAG, "Personal networks update id = " + update.id);
		}		

		while (pagedNetworks < totalNetworks) {
		    int pageSize = PROFILE_PAGE_SIZE;
		    // Clamps the last page to what remains; for example, with a total of 2500 after 2000
		    // paged, pageSize is 500.
		    if ((totalNetworks - pagedNetworks) < PROFILE_PAGE_SIZE)
			pageSize = (totalNetworks - pagedNetworks);

		    ProfileUpdate update = getProfileUpdate(db, updateId, pageSize, false, false);
		    if (update == null) {
			status = false;
			return status;
		    }
		    profilesRead = update.total;
		    // A reply with no profiles still stores its id; without an id the update fails.
		    if (profilesRead == 0) {
			if (update.total == 0 && update.id != null)
			    db.setLastUpdateId(update.id);
			// No networks to process
			if (update.id == null) {
			    Hotspot.hotspotLog(TAG, "Profile update failed");
			    status = false;
			    return status;
			}
		    } else {
			if (update.id == null) {
			    Hotspot.hotspotLog(TAG, "Profile update failed");
			    status = false;
			    return status;
			}
			// Advancing updateId makes the next page start where this reply ended.
			updateId = update.id;
			db.setLastUpdateId(update.id);
		    }

		    Hotspot.hotspotLog(TAG, "Successful database update (" + update.id +
			") nprofiles=" + update.total);

		    pagedNetworks += PROFILE_PAGE_SIZE;
		}
	    } catch (Exception e) {
		Hotspot.hotspotLog(TAG, "doProfileUpdate: exception " + e);
		status = false;
		return status;
	    }

	} catch (Throwable t) {
	    // Unexpected errors do not mark the update as failed
	    status = true;
	} finally {
	    // On every path past the mode check, including the early returns inside the try, the lock
	    // is released and any open database is closed.
	    Hotspot.hotspotLog(TAG, "Releasing profile update lock");
	    mHotspotService.releaseProfileUpdateLock();
	    if (db != null && db.isOpen())
		db.dbClose();
	}
	
	return status;
    }

    /**
     * max 0 asks the server for counts only; getProfileUpdate then skips all database writes and
     * the final close.
     */
    private ProfileUpdate getProfileCount(HotspotDB mHotspotDB, String id, boolean personalOnly, boolean dsnetOnly)
    {
	return getProfileUpdate(mHotspotDB, id, 0, personalOnly, dsnetOnly);
    }

    /**
     * Writes go to a HotspotDB created here, not to the passed mHotspotDB. Returns null on an
     * exception, a null stream or any database error; otherwise it returns a ProfileUpdate, even
     * one with a count of zero.
     */
    private ProfileUpdate getProfileUpdate(HotspotDB mHotspotDB, String id, int max, boolean personalOnly, 
					   boolean dsnetOnly)
    {
	ProfileUpdate update = null;
	ProfileXMLHandler mHandler = null;
	HotspotDB db = null;
	int sentprofiles = 0;
	boolean dberrors = false;
	long startTime = System.currentTimeMillis();
	long requestEndTime = 0;
	SQLiteStatement addStmt = null;
	SQLiteStatement delStmt = null;
	SQLiteStatement updStmt = null;

	try { 
	    // The host suffix comes from the "DEVAPI" resource; a null id is concatenated as the text
	    // "null".
	    String qq = "https://dapi." + 
		ResourceHelper.getString(mContext, "DEVAPI") +
		"/profile?version=2&start=" + id + "&max=" + max +
		"&ewfn=" + mHotspotService.getEWFNCPID();

	    if (personalOnly)
		qq += "&personal=1";
	    if (dsnetOnly)
		qq += "&dsnet=1";

	    if (max != 0)
		Hotspot.hotspotLog(TAG, "Profile update " + qq);
	    else 
		Hotspot.hotspotLog(TAG, "Profile update [getting count only] " + qq);

	    mHandler = new ProfileXMLHandler();

	    URL url = new URL(qq);
	    HttpURLConnection qurl = (HttpURLConnection) url.openConnection();
	    qurl.setAllowUserInteraction(false);
	    qurl.setInstanceFollowRedirects(true);
	    qurl.setConnectTimeout(5000);
	    qurl.setRequestMethod("GET");
	    // Each request carries the hotspot's signature, UUID, version and user agent as headers.
	    qurl.setRequestProperty("X-DS-SIGNATURE", mHotspot.hotspotGetSig());
	    qurl.setRequestProperty("X-DS-UUID", mHotspot.hotspotUuid());
	    qurl.setRequestProperty("X-DS-VERSION", Hotspot.hotspotVersion());
	    qurl.setRequestProperty("User-Agent", mHotspot.hotspotGetUserAgent());
	    qurl.setDoInput(true);

	    Hotspot.hotspotLog(TAG, Log.INFO, "Executing GET request for " + url);

	    InputStream data = qurl.getInputStream();
	    if (data == null) {
		Hotspot.hotspotLog(TAG, "Profile update web request failed");
		return null;
	    }

	    /* Get a SAXParser from the SAXPArserFactory. */
	    SAXParserFactory sfact = SAXParserFactory.newInstance();
	    SAXParser sp = sfact.newSAXParser();

	    /* Get the XMLReader of the SAXParser. */
	    XMLReader xr = sp.getXMLReader();

	    /* Reset the ContentHandler and apply it to the XML-Reader*/
	    mHandler.clear();
	    xr.setContentHandler(mHandler);

	    InputSource isrc = new InputSource(data);
	    // Parsing is synchronous; the handler collects the profiles, counts and update id read
	    // below.
	    xr.parse(isrc);

	    update = new ProfileUpdate();
	    update.count = mHandler.getmProfileCount();
	    update.total = mHandler.getmProfileTotal();
	    update.id = mHandler.getmProfileUpdateId();

	    // Get new database for update
	    db = new HotspotDB(mContext, false);

	    requestEndTime = System.currentTimeMillis();
	    long duration = requestEndTime - startTime;
	    Hotspot.hotspotLog(TAG, String.format("profile update network request duration: %d secs", 
						  duration/1000));


	    // Reset so that the duration logged in the finally block covers only database processing.
	    startTime = System.currentTimeMillis();

	    if ((max > 0) && (update.count > 0)) {
		ArrayList<HotspotProfile> profiles = mHandler.getData();

		if (profiles != null) {
		    for (HotspotProfile prof: profiles) {
			// sentprofiles at zero marks a new batch: any open statements and database are closed,
			// then reopened with fresh statements, a new transaction and a count of 10.
			if (sentprofiles == 0) {
			    if (db == null) {
				Hotspot.hotspotLog(TAG, String.format("null database"));
				dberrors = true;
				break;
			    }

			    if (db.isOpen()) {
				if (addStmt != null)
				    addStmt.close();
				if (updStmt != null)
				    updStmt.close();
				if (delStmt != null)
				    delStmt.close();
				db.dbClose();
			    }
			
			    boolean status = db.dbOpen(0);
			    if (!status) {
				dberrors = true;
				break;
			    }

			    addStmt = db.createAddProfileSqlStatement();
			    updStmt = db.createUpdateProfileSqlStatement();
			    delStmt = db.createDeleteProfileSqlStatement();

			    sentprofiles = MAX_PROFILES_PER_TRANSACTION;
			    db.transStart();
			}

			// op 1 updates the row when a profile with this SSID and CPID exists, otherwise it
			// adds one.
			if (prof.op == 1) {
			    if (db.profileExists(prof.ssid, prof.cpid)) {
				if (!db.updateProfile(updStmt, prof.ssid, prof.priority, prof.wildcard, prof.psk, prof.wepkey, prof.cpid)) {
				    Hotspot.hotspotLog(TAG, String.format("update profile failed: %s", prof.ssid));
				    dberrors = true;
				    break;
				}
			    } else {
				if (!db.addProfile(addStmt, prof.ssid, prof.priority, prof.wildcard, prof.psk, prof.wepkey, prof.cpid)) {
				    Hotspot.hotspotLog(TAG, String.format("add profile failed: %s", prof.ssid));
				    dberrors = true;
				    break;
				}
			    }
			} else if (prof.op == 2) {
			    // An op 2 with no SSID whose nonzero CPID matches the policy's "ewfn-cpid" clears
			    // the preferred list and deletes every row for that CPID. An op 2 with an SSID
			    // deletes that row and removes the matching network.
			    if (prof.cpid != 0 && 
				(prof.cpid == mHotspotPolicy.getValueInteger("ewfn-cpid")) &&
				(prof.ssid == null)) {
				// Delete all networks associated with CPID
				// Delete Ewfn network list

				// Don't reorder list as we are removing everything
				mHotspotService.trimPreferredList(-1, true);

				if (!db.deleteProfile(null, prof.cpid)) {
				    Hotspot.hotspotLog(TAG, String.format("delete profile failed: %d", prof.cpid));
				    dberrors = true;
				    break;
				}
			    } else if (prof.ssid != null) {
				if (!db.deleteProfile(delStmt, prof.ssid, prof.cpid)) {
				    Hotspot.hotspotLog(TAG, String.format("delete profile failed: %s, %d", 
									  prof.ssid, prof.cpid));
				    dberrors = true;
				    break;
				}

				if (prof.ssid.endsWith("%")) {
				    // A trailing % marks an SSID prefix, so remove all networks
				    // matching that prefix
				    String ssidprefix = prof.ssid.substring(0, prof.ssid.length()-1);
				    // For example, "Cafe%" gives the prefix "Cafe". The second argument is true
				    // when the profile carries a PSK or WEP key.
				    mHotspotService.removeNetwork(new SSID(ssidprefix), prof.psk != null || prof.wepkey != null, true);
				} else {
				    mHotspotService.removeNetwork(new SSID(prof.ssid), prof.psk != null || prof.wepkey != null);
				}
			    }
			} else if (prof.op == 3) {
			    // Clear but don't reorder preferred list
			    mHotspotService.trimPreferredList(-1, true);
			}
			
			// After the tenth profile the batch is marked successful only if no error occurred,
			// then ended, and the statements and database are closed so the next profile reopens
			// them.
			if (--sentprofiles == 0) {
			    if (!dberrors && !db.errors())
				db.transSuccessful();
			    db.transEnd();

			    if (addStmt != null) {
				addStmt.close();
				addStmt = null;
			    }
			    if (updStmt != null) {
				updStmt.close();
				updStmt = null;
			    }
			    if (delStmt != null) {
				delStmt.close();
				delStmt = null;
			    }
			    db.dbClose();
			} 
		    }
		    // Ends a final partial batch, such as the last 5 of 25. After a break, the transaction
		    // ends without being marked successful.
		    if (db.isOpen() && db.inTransaction()) {
			if (!dberrors && !db.errors())
			    db.transSuccessful();
			db.transEnd();
		    }
		}
	    } 

	} catch(Exception e) {
	    Hotspot.hotspotLog(TAG, "Exception in getProfileUpdate " + e);
	    Hotspot.hotspotLogStackTrace(TAG, e);
	    update = null;
	} finally {
	    // Cleans up after exceptions; the database is only opened when max is above zero.
	    if ((max > 0) && (db != null) && (db.isOpen())) {
		if (db.inTransaction()) {
		    if (!dberrors && !db.errors())
			db.transSuccessful();
		    db.transEnd();
		}
		if (addStmt != null)
		    addStmt.close();
		if (updStmt != null)
		    updStmt.close();
		if (delStmt != null)
		    delStmt.close();
		db.dbClose();
	    }

	    if ((update != null) && (update.count > 0)) {
		long duration = System.currentTimeMillis() - startTime;
		Hotspot.hotspotLog(TAG, String.format("profile update database processing duration: %d secs", 
						      duration/1000));
	    }
	}
	
	// Any database error discards the result so the caller sees a failure, though batches
	// committed earlier stay written.
	if (dberrors)
	    update = null;

	return update;
    }

    @Override
    public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
	// The task supplies no follow-up item; scheduleIfNecessary places the next run.
	return null;
    }

    @Override
    public long getNextScheduleTime() {
	// INVALID_SCHEDULE_TIME when the context or policy is null; otherwise the base time plus 60000
	// ms.
	long nextts = INVALID_SCHEDULE_TIME;
	Context ctx = mHotspotService.getContext();
	HotspotPolicy pol = mHotspotService.getHotspotPolicy();
	
	if (ctx  == null) {
	    Hotspot.hotspotLog(TAG, "null context");
	    nextts = INVALID_SCHEDULE_TIME;
	} else if (pol == null) {
	    Hotspot.hotspotLog(TAG, "null policy");
	    nextts = INVALID_SCHEDULE_TIME;
	} else {
	    int interval = INTIAL_PERIOD*1000;

	    if (interval <= 0) {
		Hotspot.hotspotLog(TAG, "invalid interval");
		nextts = INVALID_SCHEDULE_TIME;
	    } else {
		// Next execution based on base time
		long base = getBaseScheduleTime();
		nextts = base + interval;
		Hotspot.hotspotLog(TAG, "next scheduled time: " + nextts);
	    }
	}

	return nextts;
    }

    @Override
    public int priority()
    {
	return EXCLUSIVE_PRIORITY;
    }

    @Override
    public void execute()
    {
	// Start time used for the accumulated time in the finally block.
	long currts = System.currentTimeMillis();

	Hotspot.hotspotLog(TAG, "called execute for " + TYPE);

	/* Notify scheduler that we are running */
	mHotspotService.getHotspotScheduler().addRunningTask(TYPE);

	try {
	    if (mHotspotService.passiveMode() || !mHotspotService.autoConnectEnabled()) {
		Hotspot.hotspotLog(TAG, "Skip profile update for passive mode or curator disabled");
		return;
	    }

	    if (!CoreUtils.isWifiConnected(mContext, null)) {
		Hotspot.hotspotLog(TAG, "Skip profile update, not connected to wifi network");
		return;
	    }
			
	    if (HotspotService.isSignupComplete(mHotspotService)) {
		boolean success = false;
		success = doProfileUpdate();

		if (!success) {
		    Hotspot.hotspotLog(TAG, "profile update failed");
		} else {
		    Hotspot.hotspotLog(TAG, "profile update succeeded");
		
		    // After a successful update, the managed flags of the scan list are refreshed.
		    ScanList sl = new ScanList(mHotspotService);
		    sl.updateManagedFlags();
		}
	    } else {
		Hotspot.hotspotLog(TAG, "client is not registered skipping profile update");
	    }	
	} catch (Throwable t){
	    Hotspot.hotspotLog(TAG, "Throwable in profile update thread: " + t.toString());
	    Hotspot.hotspotLogStackTrace(TAG, t);
	} finally {
	    // Skipped and failed runs also add their elapsed time to the total.
	    long now = System.currentTimeMillis();
	    long timeused = getAccumulatedTime();
	    setAccumulatedTime(timeused+(now-currts));

	    // Notify scheduler that we are done
	    mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
	}
    }

    
    /*
     * Static methods
     */
    public static void scheduleIfNecessary() 
    {
	// Schedules only when Wi-Fi is connected and no item of this type exists yet; a temporary task
	// computes the time, which goes to rescheduleItem.
	boolean wifi = CoreUtils.isWifiConnected(HotspotService.getInstance().getContext(), null);
	if (!wifi) {
	    Hotspot.hotspotLog(TAG, "Skip scheduling profile update, not connected to wifi network");
	} else {
	    if (!(HotspotService.getInstance().getHotspotScheduler().scheduleItemExists(TYPE))) {
		HotspotProfileUpdateTask hotspotprofileupdatetask = new HotspotProfileUpdateTask(HotspotService.getInstance());
		long scheduledTime = hotspotprofileupdatetask.getNextScheduleTime();
		if( scheduledTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
		    HotspotService.getInstance().getHotspotScheduler().rescheduleItem(TYPE, scheduledTime);
		    Hotspot.hotspotLog(TAG, "scheduling HotspotProfileUpdateTask for " + new Date(scheduledTime));          
		} else {
		    Hotspot.hotspotLog(TAG, "invalidate schedule time for HotspotProfileUpdateTask");
		}
	    }
	}
    }

    public static void setAccumulatedTime(long timeused)
    {
	// Stores the value with commit, which writes synchronously; does nothing when there is no
	// service instance.
	HotspotService hs = HotspotService.getInstance();
	if (hs != null) {
	    SharedPreferences prefs = hs.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
	    SharedPreferences.Editor prefedit = prefs.edit();
	    prefedit.putLong(ACCUMULATED_TIME, timeused);
	    prefedit.commit();
	}
    }

    public static long getAccumulatedTime()
    {
	HotspotService hs = HotspotService.getInstance();
	// Returns 0 when there is no service instance or no value is stored.
	long ret = 0;
	if (hs != null) {
	    SharedPreferences prefs = hs.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
	    ret = prefs.getLong(ACCUMULATED_TIME, 0);
	}
	return ret;
    }
}
