/*
 * Keeps bounded in-memory records of hotspot activity and runs a scheduled network throughput
 * test. QoE scores, throughput tests and failed networks go into deques with the newest entry
 * first, each trimmed to a fixed cap. Login and seen networks are keyed by SSID string, so a later
 * entry replaces an earlier one. Every record is a HotspotStatisticEntry whose named fields use
 * the FIELD_ keys, and readers must call the getter that matches the stored type. The synchronized
 * add and get methods share the instance lock, while the WiFi counter windows are written and read
 * without it. NetworkThroughputTestTask downloads a policy-configured URL over WiFi or cellular
 * and writes its result back through the service's statistics object.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.core.Validation;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public class HotspotStatistics
{
	private static final String TAG = "HotspotStatistics";
	/**
	 * Keyed by SSID string, so only the most recent sighting time per network is kept.
	 */
	private Hashtable<String, HotspotStatisticEntry> mSeenCvnNetworks = null;
	/**
	 * Newest entry at the head; never holds more than MAX_FAIL_NETWORK entries after an add
	 * returns.
	 */
	private ArrayDeque<HotspotStatisticEntry> mFailedNetworks = null;
	/**
	 * Keyed by SSID string; a repeated login overwrites the earlier entry for that network.
	 */
	private Hashtable<String, HotspotStatisticEntry> mLoginNetworks = null;
	private ArrayDeque<HotspotStatisticEntry> mQoeScores = null;
	/**
	 * Shared by WiFi, cellular and LTE results, so all three kinds compete for the same
	 * MAX_THROUGHPUT_TESTS slots.
	 */
	private ArrayDeque<HotspotStatisticEntry> mThroughputTests = null;
	/**
	 * Sliding window of raw TX counter samples; getMaxWiFiTx looks at the differences between
	 * neighbouring samples, not at the samples themselves.
	 */
	private LimitedQueue<Long> mWiFiDataTx = null;
	private LimitedQueue<Long> mWiFiDataRx = null;
	
	/**
	 * Reason codes stored in an entry's "reason" field; failedReasonCodeToDescription turns them
	 * into display text.
	 */
	public static final int FAIL_NETWORK_LOGIN_FAILURE = 1;
	public static final int FAIL_NETWORK_LOGIN_NO_ACCOUNT = 2;
	public static final int FAIL_NETWORK_QOE = 3;
	public static final int FAIL_NETWORK_ABC = 4;
	public static final int MAX_FAIL_NETWORK = 50;
	public static final int MAX_QOE_SCORES = 100;
	public static final int MAX_THROUGHPUT_TESTS = 50;
	
	/**
	 * Generic record of an SSID, a BSSID and a map of typed fields. A name holds one value, and
	 * reading it through a getter for another type throws ClassCastException.
	 */
	public static class HotspotStatisticEntry
	{
		private SSID mSsid;
		private String mBssid;
		private Hashtable<String, Object> mFields;
		
		/**
		 * Entry with no network identity, used for cellular and LTE throughput tests; getSsid then
		 * returns null.
		 */
		public HotspotStatisticEntry(){
			mSsid = null;
			mBssid = "";
			mFields = new Hashtable<String, Object>();
		}
		
		public HotspotStatisticEntry(String ssid, String bssid)
		{
			mSsid = new SSID(ssid);
			mBssid = bssid;
			mFields = new Hashtable<String, Object>();
		}
		
		public HotspotStatisticEntry(SSID ssid, String bssid)
		{
			mSsid = ssid;
			mBssid = bssid;
			mFields = new Hashtable<String, Object>();
		}
		
		public SSID getSsid()
		{
			return mSsid;
		}
		
		public String getBssid()
		{
			return mBssid;
		}
		
		/**
		 * Adding a name that already exists replaces its value, whatever type the old value had.
		 */
		public void addField(String name, String val)
		{
			mFields.put(name, val);
		}
		
		public void addField(String name, boolean val)
		{
			mFields.put(name, new Boolean(val));
		}
		
		/**
		 * Int arguments such as a failure reason widen to this overload, so they are stored as
		 * Long, which getFieldAsInteger depends on.
		 */
		public void addField(String name, long val)
		{
			mFields.put(name, new Long(val));
		}
		
		public void addField(String name, double val)
		{
			mFields.put(name, new Double(val));
		}
		
		/**
		 * Returns -1 when the field is absent, which cannot be told apart from a stored -1.
		 */
		public long getFieldAsLong(String name)
		{
			return (mFields.get(name) != null) ? ((Long)mFields.get(name)).longValue() : -1;
		}
		
		/**
		 * Reads a stored Long and narrows it to int; there is no separate Integer storage.
		 */
		public int getFieldAsInteger(String name)
		{
			return (mFields.get(name) != null) ? ((Long)mFields.get(name)).intValue() : -1;
		}
		
		public String getFieldAsString(String name)
		{
			return (mFields.get(name) != null) ? ((String)mFields.get(name)) : null;
		}
		
		public boolean getFieldAsBoolean(String name)
		{
			return (mFields.get(name) != null) ? ((Boolean)mFields.get(name)).booleanValue() : false;
		}
		
		public double getFieldAsDouble(String name)
		{
			// Returns -1 when absent, for example the LTE fields on a WiFi throughput entry.
			return (mFields.get(name) != null) ? ((Double)mFields.get(name)).doubleValue() : -1;
		}
	}
	
	/**
	 * HotspotStatistics constructor
	 */
	public HotspotStatistics()
	{
		
		mSeenCvnNetworks = new Hashtable<String, HotspotStatisticEntry>();
		mLoginNetworks = new Hashtable<String, HotspotStatisticEntry>();
		mFailedNetworks = new ArrayDeque<HotspotStatisticEntry>();
		mQoeScores = new ArrayDeque<HotspotStatisticEntry>();
		mThroughputTests = new ArrayDeque<HotspotStatisticEntry>();
		// Six samples give at most five consecutive differences for getMax to compare.
		mWiFiDataTx = new LimitedQueue<Long>(6);
		mWiFiDataRx = new LimitedQueue<Long>(6);
		
		// initialize static variables
		HotspotScanListTask.setAccumulatedTime(0);
		// These resets act on static state, so creating a second instance zeroes the accumulated
		// times again.
		HotspotPeriodicQOSTask.setAccumulatedTime(0);
		HotspotPeriodicLoginTask.setAccumulatedTime(0);
		HotspotStatsUpdateTask.setAccumulatedTime(0);
		HotspotConnectionHistory.WifiEnablerTask.setAccumulatedTime(0);
		HotspotConnectionHistory.LocationTask.setAccumulatedTime(0);
		HotspotProfileUpdateTask.setAccumulatedTime(0);
		
		return;
	}
	
	/**
	 * LinkedList that drops elements from the head once add(E) pushes it past the limit. Trimming
	 * happens only in add(E), which is the method recordWiFiTx and recordWiFiRx use.
	 */
	public class LimitedQueue<E> extends LinkedList<E> {
	    private int limit;
	    
	    public LimitedQueue(int limit) {
	        this.limit = limit;
	    }
	    
	    public boolean add(E o) {
	        super.add(o);
	        // With a limit of 6, the seventh add removes the oldest sample from the head.
	        while (size() > limit) {  
	            super.remove();
	        }
	        
	        return true;
	    }
	}
	
	/**
	 * Returns the largest increase between neighbouring samples, starting from 0. Samples 100, 400
	 * and 450 give differences 300 and 50, so the result is 300. A window with fewer than two
	 * samples, or with only falling values, returns 0.
	 */
	private long getMax(LimitedQueue q)
	{
		long max = 0; 
		for(int i = 0; i < q.size()-1; i++) {
			long diff = (Long)q.get(i+1) - (Long)q.get(i);
			if(max < diff)
				max = diff;
		}
		return max;
	}
	
	public void recordWiFiTx(long value)
	{
		mWiFiDataTx.add(value);
	}
	
	public void recordWiFiRx(long value)
	{
		mWiFiDataRx.add(value);
	}
	
	public long getMaxWiFiTx()
	{
		long ret = getMax(mWiFiDataTx);
		// The value is returned unchanged after the range check against 75,000,000.
		Validation.perform(Validation.Id.WIFI_TX_EXCESSIVE, ret < 75000000L);
		return ret;
	}
	
	public long getMaxWiFiRx()
	{
		long ret = getMax(mWiFiDataRx);
		Validation.perform(Validation.Id.WIFI_RX_EXCESSIVE, ret < 75000000L);
		return ret;
	}
	
	/**
	 * Blank or null SSIDs are ignored. New scores go to the head and the tail is dropped past
	 * MAX_QOE_SCORES, so the getter sees the newest first.
	 */
	public synchronized void addQoeScore(String ssid, String bssid, long time, String algo, double linkScore, double pingScore, double qoeScore)
	{
		if ((ssid != null) && (ssid.trim().length() > 0))
		{
			HotspotStatisticEntry entry = new HotspotStatisticEntry(ssid, bssid);
			entry.addField("time", time);
			entry.addField("qoealgo", algo);
			entry.addField("qoelinkscore", linkScore);
			entry.addField("qoepingscore", pingScore);
			entry.addField("qoescore", qoeScore);
			// Locale.US keeps a dot as the decimal separator on any device; a link score of 0.8
			// renders as "0.800".
			entry.addField("detail", String.format(java.util.Locale.US, "link score=%.3f, ping score=%.3f", linkScore, pingScore));
			mQoeScores.addFirst(entry);
			if(mQoeScores.size() > MAX_QOE_SCORES) mQoeScores.removeLast();
		}
	}
	
	// add an entry to throughput test for a CVN network
	public synchronized void addThroughputTestForWiFi(String ntype, String ssid, String bssid, long time, long bytesRead, long duration, double qoeScore)
	{
		// A null or whitespace-only SSID drops the result silently.
		if((ssid != null) && (ssid.trim().length() > 0))
		{
			HotspotStatisticEntry entry = new HotspotStatisticEntry(ssid, bssid);
			entry.addField("time", time);
			entry.addField("networktype", ntype);
			entry.addField("bytesread", bytesRead);
			entry.addField("duration", duration);
			entry.addField("qoescore", qoeScore);
			entry.addField("detail", String.format(java.util.Locale.US, "Associated WiFi QoE Score = %.2f", qoeScore));
			mThroughputTests.addFirst(entry);
			if(mThroughputTests.size() > MAX_THROUGHPUT_TESTS) mThroughputTests.removeLast();
		}
	}
	
	// add an entry to throughput list for cellular network (non LTE)
	public synchronized void addThroughputTestForCellular(String ntype, long time, long bytesRead, long duration)
	{
		// No SSID or BSSID is recorded for cellular tests, and the detail field is an empty
		// string.
		HotspotStatisticEntry entry = new HotspotStatisticEntry();
		entry.addField("time", time);
		entry.addField("networktype", ntype);
		entry.addField("bytesread", bytesRead);
		entry.addField("duration", duration);
		entry.addField("detail", String.format(""));
		mThroughputTests.addFirst(entry);
		if(mThroughputTests.size() > MAX_THROUGHPUT_TESTS) mThroughputTests.removeLast();
	}
	
	// add an entry to throughput list for LTE network
	public synchronized void addThroughputTestForLTE(String ntype, long time, long bytesRead, long duration, double cqi, double rsrp, double rsrq)
	{
		// Stores the three LTE signal readings both as separate double fields and as text in
		// "detail".
		HotspotStatisticEntry entry = new HotspotStatisticEntry();
		entry.addField("time", time);
		entry.addField("networktype", ntype);
		entry.addField("bytesread", bytesRead);
		entry.addField("duration", duration);
		entry.addField("ltecqi", cqi);
		entry.addField("ltersrp", rsrp);
		entry.addField("ltersrq", rsrq);
		entry.addField("detail", String.format(java.util.Locale.US, "Associated LTE QoE Scores, CQI = %.3f, RSRP = %.3f, RSRQ = %.3f", cqi, rsrp, rsrq));
		mThroughputTests.addFirst(entry);
		if(mThroughputTests.size() > MAX_THROUGHPUT_TESTS) mThroughputTests.removeLast();
	}
	
	// add an entry to failed networks list
	public synchronized void addFailedNetwork(SSID ssid, String bssid, int reason)
	{
		// This overload checks SSID length without trimming, unlike the String overload below. The
		// timestamp is taken here rather than from the caller.
		if ((ssid != null) && (ssid.length() > 0))
		{
			Date now = new Date();
			HotspotStatisticEntry entry = new HotspotStatisticEntry(ssid, bssid);
			entry.addField("time", now.getTime());
			// The int reason is stored through the long overload, so it is read back with
			// getFieldAsInteger or getFieldAsLong.
			entry.addField("reason", reason);		
			entry.addField("detail", "");		
			mFailedNetworks.addFirst(entry);
			
			if (mFailedNetworks.size() > MAX_FAIL_NETWORK) mFailedNetworks.removeLast();
		}
	}
	
	// add an entry to failed networks list
	public synchronized void addFailedNetwork(String ssid, String bssid, int reason, String detail)
	{
		if ((ssid != null) && (ssid.trim().length() > 0))
		{
			Date now = new Date();
			HotspotStatisticEntry entry = new HotspotStatisticEntry(ssid, bssid);
			entry.addField("time", now.getTime());
			entry.addField("reason", reason);		
			entry.addField("detail", detail);		
			mFailedNetworks.addFirst(entry);
			
			if (mFailedNetworks.size() > MAX_FAIL_NETWORK) mFailedNetworks.removeLast();
		}
	}
	
	// add an entry to login's list
	public synchronized void addLoginNetwork(SSID ssid, boolean managed)
	{
		// The BSSID is recorded as empty, and the entry is keyed by ssid.getString() so a later
		// login for the same name replaces it.
		if ((ssid != null) && (ssid.length() > 0))
		{
			Date now = new Date();
			HotspotStatisticEntry entry = new HotspotStatisticEntry(ssid, "");
			entry.addField("time", now.getTime());
			entry.addField("managed", managed);		
			mLoginNetworks.put(ssid.getString(), entry);
		}
	}	
	
	// add an entry to seen CVN networks
	public synchronized void addSeenCvnNetwork(SSID ssid, long time)
	{
		if ((ssid != null) && (ssid.length() > 0))
		{
			// Wraps ssid.getString() in a new SSID object, where addLoginNetwork stores the
			// caller's object. The time comes from the caller.
			HotspotStatisticEntry entry = new HotspotStatisticEntry(ssid.getString(), "");
			entry.addField("time", time);
			mSeenCvnNetworks.put(ssid.getString(), entry);
		}
	}	
	
	/**
	 * Sorts the given list in place, newest first, by the "time" field. Times 5, 9 and 7 come out
	 * as 9, 7, 5. An entry with no time reads as -1 and sorts last.
	 */
	private List<HotspotStatisticEntry> sortByTime(List<HotspotStatisticEntry> alist)
	{
		Collections.sort(alist, Collections.reverseOrder(new Comparator<HotspotStatisticEntry>(){
			public int compare(HotspotStatisticEntry e1, HotspotStatisticEntry e2)
			{
				int rtn = 0;
				long t1, t2;
				
				t1 = e1.getFieldAsLong(FIELD_TIME);
				t2 = e2.getFieldAsLong(FIELD_TIME);
	
				if (t1 < t2) rtn = -1;
				else if (t1 == t2) rtn = 0;
				else if (t1 > t2) rtn = 1;
				
				return rtn;
			}
		}));
		
		return alist;
	}
	
	// returns a list of CVN networks seen by the phone
	public synchronized List<HotspotStatisticEntry> getSeenCvnNetworks()
	{
		// Copies the table's values, whose order is unspecified, so sorting leaves the table
		// itself untouched.
		List<HotspotStatisticEntry> lst = new ArrayList<HotspotStatisticEntry>(mSeenCvnNetworks.values());
		return sortByTime(lst);
	}
	
	// returns a list of CVN networks successfully logged into
	public synchronized List<HotspotStatisticEntry> getLoginNetworks()
	{
		List<HotspotStatisticEntry> lst = new ArrayList<HotspotStatisticEntry>(mLoginNetworks.values());
		return sortByTime(lst);
	}
	
	// returns a list of networks that failed
	public synchronized List<HotspotStatisticEntry> getFailedNetworks()
	{
		List<HotspotStatisticEntry> lst = null;
		
		// The deque is already newest first, so no sort is needed. A non-empty result is a
		// fixed-size list over a fresh array, so callers can replace elements but cannot add or
		// remove them.
		HotspotStatisticEntry[] arr = mFailedNetworks.toArray(new HotspotStatisticEntry[0]);
		if ((arr != null) && (arr.length > 0)) lst = Arrays.asList(arr);
		else lst = new ArrayList<HotspotStatisticEntry>();
		
		return lst;
	}
	
	/**
	 * Same ordering and fixed-size rule as getFailedNetworks, newest score first.
	 */
	public synchronized List<HotspotStatisticEntry> getQoeScore()
	{
		List<HotspotStatisticEntry> lst = null;
		
		HotspotStatisticEntry[] arr = mQoeScores.toArray(new HotspotStatisticEntry[0]);
		if ((arr != null) && (arr.length > 0)) lst = Arrays.asList(arr);
		else lst = new ArrayList<HotspotStatisticEntry>();
		
		return lst;
	}
	
	/**
	 * Mixed WiFi, cellular and LTE entries, newest first; entries without an SSID return null from
	 * getSsid.
	 */
	public synchronized List<HotspotStatisticEntry> getThroughputTests()
	{
		List<HotspotStatisticEntry> lst = null;
		
		HotspotStatisticEntry[] arr = mThroughputTests.toArray(new HotspotStatisticEntry[0]);
		if ((arr != null) && (arr.length > 0)) lst = Arrays.asList(arr);
		else lst = new ArrayList<HotspotStatisticEntry>();
		
		return lst;
	}
	
		
	/**
	 * The policy flag is checked before a task is built. The task's constructor computes the next
	 * run time, and the scheduler item is handed to the scheduler to replace any pending one.
	 */
	public void scheduleThroughputTest()
	{
		// test if this feature is disabled
		if (!HotspotService.getInstance().getHotspotPolicy().getValueBoolean("network-throughput-test-enabled")) 
		{
			Hotspot.hotspotLog(TAG, "network throughput test feature is disabled");
			return;
		}
		
		NetworkThroughputTestTask task = new NetworkThroughputTestTask(HotspotService.getInstance());
		HotspotScheduler.HotspotSchedulerItem item = task.getSchedulerItem();
		if (item != null)
		{
			Hotspot.hotspotLog(TAG, "scheduling NetworkThroughputTestTask");
			HotspotService.getInstance().getHotspotScheduler().rescheduleItem(item);
		}
	}
	
	/**
	 * Cancels by TYPE, so any pending throughput task is removed regardless of which instance
	 * scheduled it.
	 */
	public void cancelThroughputTest()
	{
		HotspotService.getInstance().getHotspotScheduler().cancelScheduleItem(NetworkThroughputTestTask.TYPE);
		Hotspot.hotspotLog(TAG, "canceling NetworkThroughputTestTask");
	}

	/**
	 * Scheduled task that measures download throughput on the current connection. Its fields hold
	 * the state of one run, and execute resets them before each test.
	 */
	public static class NetworkThroughputTestTask extends HotspotScheduler.HotspotSchedulableTask
	{
		private static final String TAG = "NetworkThroughputTestTask";
		/**
		 * The fully qualified class name serves as the scheduler key for rescheduling and
		 * cancelling.
		 */
		public static final String TYPE = NetworkThroughputTestTask.class.getName();
		
		private static final int GENERIC_ERROR = 1;
		private static final int COMMUNICATIONS_ERROR = 2;
		private static final int URL_ERROR = 3;
		
		private boolean mWifiMode = false;
		private boolean mErrorOccured = false;
		private int mErrorType = 0;
		private String mNetworkType = "";
		private long mDownloadDuration = 0; // how long it took to download the file
		private long mDownloadBytesRead = 0;
		private double mWifiQoEScore = 0;
		private double mLteQoECqi = 0;
		private double mLteQoERsrp = 0;
		private double mLteQoERsrq = 0;
		/**
		 * When set, execute runs the test even if the policy flag is off.
		 */
		private boolean mOverrideEnablePolicy = false;
		
		/**
		 * Constructor
		 */
		public NetworkThroughputTestTask(HotspotScheduler.HotspotSchedulerItem item, HotspotService hotspotService)
		{
			super(item, hotspotService);
		}
		
		public NetworkThroughputTestTask(HotspotService hotspotService)
		{
			super(hotspotService);
			// The item's time comes from policy and may be INVALID_SCHEDULE_TIME when the context,
			// the policy or the period is unusable.
			mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
		}

		/**
		 * Runs one test right away on a thread via executeWithThread, bypassing both the scheduler
		 * and the enable flag.
		 */
		public static void doOneTimeTest()
		{
			NetworkThroughputTestTask task = new NetworkThroughputTestTask(HotspotService.getInstance());
			task.mOverrideEnablePolicy = true;
			task.executeWithThread();
		}
		
		public String getType()
		{
			return TYPE;
		}
		
		public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem()
		{
			HotspotScheduler.HotspotSchedulerItem item = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
			return item;
		}
		
		/**
		 * Adds the policy period, converted from seconds to milliseconds, to the base time; 3600
		 * seconds gives the base plus 3,600,000 ms. The multiplication is done in int, so periods
		 * above 2,147,483 seconds overflow. Returns INVALID_SCHEDULE_TIME when the context or
		 * policy is null or the period is not positive.
		 */
		public long getNextScheduleTime()
		{
			long nextTime = INVALID_SCHEDULE_TIME;
			Context ctx = mHotspotService.getContext();
			HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
			int millisec = 0;
			
			if (ctx == null) Hotspot.hotspotLog(TAG, "null context");
			else if (hotspotPolicy == null) Hotspot.hotspotLog(TAG, "null policy");
			else 
			{ 
				millisec = hotspotPolicy.getValueInteger("network-throughput-test-period") * 1000;
				if (millisec <= 0) Hotspot.hotspotLog(TAG, "invalid schedule interval");
				else
				{
					nextTime = getBaseScheduleTime() + millisec;
					Hotspot.hotspotLog(TAG, "next scheduled time: " + nextTime);
				}
			}
			return nextTime;
		}
		
		public int priority()
		{
			return LOW_PRIORITY;
		}
		
		/**
		 * Reports failure through mErrorOccured instead of throwing. It reads in 1 KB chunks until
		 * end of stream or the byte cap for the current mode, then sets the byte count and the
		 * duration that execute records.
		 */
		private void downloadFromUrl() 
		{
			HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
			String fileUrl = hotspotPolicy.getValueString("network-throughput-test-url");
			byte[] data = new byte[1024];
			int count;
			HttpURLConnection c;
			InputStream is;
			long maxBytesToRead = Long.MAX_VALUE;
			
			if ((fileUrl == null) || (fileUrl.equals("")))
			{
				Hotspot.hotspotLog(TAG, String.format("invalid url"));
				mErrorOccured = true;
				return;
			}
			// get maximum bytes to download based on network type
			if(mWifiMode) {
				// The policy limits are in kilobytes; 512 gives a cap of 524,288 bytes. The
				// multiplication is done in int before widening to long.
				maxBytesToRead = hotspotPolicy.getValueInteger("network-throughput-test-max-download-wifi") * 1024;
			}
			else if(HotspotRadioControl.isLTENetwork()){
				maxBytesToRead = hotspotPolicy.getValueInteger("network-throughput-test-max-download-lte") * 1024;
			} else {
				maxBytesToRead = hotspotPolicy.getValueInteger("network-throughput-test-max-download-cellular") * 1024;
			}
			
			// A zero or negative cap ends the test as an error before any connection is opened.
			if (maxBytesToRead <= 0)
			{
				Hotspot.hotspotLog(TAG, String.format("invalid maximum download rate"));
				mErrorOccured = true;	
				return;
			}
			
			try 
			{
				URL url = new URL(fileUrl);
				c = (HttpURLConnection) url.openConnection();
				c.setRequestMethod("GET");
				c.setDoOutput(false);
				c.connect();
				
				// The length is -1 when the server sends none, which turns off the premature-end
				// check below.
				int fileLength = c.getContentLength();
				
				long startTime = System.currentTimeMillis();
				Hotspot.hotspotLog(TAG, String.format("beginning download @ %s", new Date(startTime)));
				Hotspot.hotspotLog(TAG, String.format("network type = %s", mNetworkType));
				Hotspot.hotspotLog(TAG, String.format("file length is %d bytes and max download size is %d bytes", fileLength, maxBytesToRead));
				
				is = c.getInputStream();
				// Counts are added onto mDownloadBytesRead, so it must start at 0; execute resets
				// it before calling this.
				while ((count = is.read(data)) != -1) 
				{
					mDownloadBytesRead += count;
					if (mDownloadBytesRead >= maxBytesToRead) 
					{
						// The last chunk can overshoot the cap. With a 10,000-byte cap, ten reads
						// total 10,240 bytes and the count is clamped to 10,000.
						mDownloadBytesRead = maxBytesToRead;
						break;
					}
				}
				is.close();
				
				// An error only when the server declared a length and neither it nor the cap was
				// reached. For example, a 50,000-byte file with a 100,000-byte cap that stops at
				// 30,000 bytes counts as a failure.
				if ((fileLength > 0) && (mDownloadBytesRead < maxBytesToRead) && (mDownloadBytesRead < fileLength))
				{
					mErrorOccured = true;
					Hotspot.hotspotLog(TAG, String.format("downloaded %d bytes, premature end", mDownloadBytesRead));
					return;
				}
				
				// The timing starts after connect(), so connection setup is excluded from the
				// duration.
				mDownloadDuration = System.currentTimeMillis() - startTime;
				Hotspot.hotspotLog(TAG, String.format("ending download @ %s", new Date(startTime + mDownloadDuration)));
				Hotspot.hotspotLog(TAG, String.format("bytes downloaded = %d", mDownloadBytesRead));
				// 1,048,576 bytes over 2,000 ms logs as 524,288 bytes/sec.
				Hotspot.hotspotLog(TAG, String.format(java.util.Locale.US, "download rate = %.0f bytes/sec", (float)mDownloadBytesRead/(mDownloadDuration/1000f)));
			} 
			catch (Exception e) 
			{
				// Any exception marks the run as failed, so execute records nothing for it.
				mErrorOccured = true;
				Hotspot.hotspotLogStackTrace(TAG, e);
			}
		}
		
		/**
		 * Tests WiFi when it is connected, and otherwise cellular when policy allows it. A result
		 * is recorded only when no error occurred. While a profile update runs, the task is
		 * deferred, and when the feature is disabled without an override it is cancelled.
		 */
		public void execute() 
		{	
			Hotspot.hotspotLog(TAG, "called execute for " + TYPE);
			// test if this feature is disabled
			if ( mHotspotService.getHotspotPolicy().getValueBoolean("network-throughput-test-enabled") || mOverrideEnablePolicy ) 
			{
				// test if there is a profile update
				// schedule next attempt after the profile update finishes
				if (!mHotspotService.isProfileUpdateRunning())
				{
					try
					{	
						// reset test state
						mWifiMode = false;
						mErrorOccured = false;
						mErrorType = GENERIC_ERROR;
						mDownloadDuration = 0;
						mDownloadBytesRead = 0;
						mWifiQoEScore = 0;
						mLteQoECqi = 0;
						mLteQoERsrp = 0;
						mLteQoERsrq = 0;
						
						// test if we are on wifi, else try cellular
						if(CoreUtils.isWifiConnected(HotspotService.getInstance().getContext(), null)) { 
							// test if we are connected to a CVN network
							String ssid = mHotspotService.getCurrentSsid();
							String bssid = mHotspotService.getCurrentBssid();
							try {
								// The WiFi test needs a known SSID and BSSID and an automatic
								// connection, and the network must be in the profile database or
								// carrier preferred.
								if ( (ssid != null) && (bssid != null) && !mHotspotService.manualConnect() && 
									( (mHotspotService.isInProfileDb(ssid, bssid)) || (mHotspotService.isCarrierPreferred(ssid)) ) )
								{	
									// perform test for this network
									mWifiMode = true;
									mNetworkType = "Wifi";
									// The QoE score is taken before the download, so it reflects
									// the link before the test traffic.
									mWifiQoEScore = mHotspotService.getIntelligentNetworkManager().currentWifiQoS();
									downloadFromUrl();
									// if there was no error add to statistics
									if (!mErrorOccured) {
										// The entry's time is taken at completion, not at the
										// start of the download.
										mHotspotService.getHotspotStatistics().addThroughputTestForWiFi(mNetworkType, ssid, bssid, System.currentTimeMillis(), mDownloadBytesRead, mDownloadDuration, mWifiQoEScore);
									}
								}
								else {
									Hotspot.hotspotLog(TAG, "not valid cvn network, skipping test");
								}
							} catch (Exception e) {
								mErrorOccured = true;
								Hotspot.hotspotLogStackTrace(TAG, e);
							}
						} else 
						{	
							// test if cellular testing is enabled and that we're connected to cellular
							boolean useCellular = mHotspotService.getHotspotPolicy().getValueBoolean("network-throughput-test-cellular");
							// Without the cellular policy flag or a cellular data connection,
							// nothing is tested or recorded.
							if(useCellular && (HotspotRadioControl.isCellDataConnected())) {
								mNetworkType = TelephonyManager.networkTypeToName(new TelephonyManager(mHotspotService.getContext()).getNetworkType());
								mWifiMode = false;
								// Captured before the download and used to choose between the LTE
								// and the generic cellular record.
								boolean wasLTE = HotspotRadioControl.isLTENetwork();
								// hook for getting LTE measurements
								if(wasLTE) {
									mLteQoECqi = LteStrengthMonitor.getLteCqi();
									// When the instantaneous CQI reads -1, the filtered CQI is
									// used instead.
									if(mLteQoECqi == -1) {
										mLteQoECqi = LteStrengthMonitor.getFilteredLteCqi();
									}
									mLteQoERsrp = LteStrengthMonitor.getLteRsrp();
									mLteQoERsrq = LteStrengthMonitor.getFilteredLteRsrq();
								}
								downloadFromUrl(); // test throughput
								// test if error occured
								if (!mErrorOccured) {
									// check if current network is LTE or not
									if(wasLTE) {
										mHotspotService.getHotspotStatistics().addThroughputTestForLTE(mNetworkType, System.currentTimeMillis(), mDownloadBytesRead, mDownloadDuration, mLteQoECqi, mLteQoERsrp, mLteQoERsrq);
									} else {
										mHotspotService.getHotspotStatistics().addThroughputTestForCellular(mNetworkType, System.currentTimeMillis(), mDownloadBytesRead, mDownloadDuration);
									}
								}
							}
						}
					}
					catch (Throwable t)
					{ 
						// Catching Throwable keeps any failure inside this run and marks it as an
						// error.
						Hotspot.hotspotLog(TAG, "Throwable in scan list thread: " + t.toString());
						Hotspot.hotspotLogStackTrace(TAG, t);
						mErrorOccured = true;
					}
					
				}
				else
				{
					// No test runs; the task moves to the scheduler's next run time.
					long nextRunTime = mHotspotService.getHotspotScheduler().getNextSchedulerRunTime();
					mHotspotService.getHotspotScheduler().rescheduleItem(TYPE, nextRunTime);
					Hotspot.hotspotLog(TAG, String.format("profile update is running skipping test until %s", new Date(nextRunTime)));
				}
			}
			else 
			{
				// Reached only when the policy flag is off and there is no one-time override.
				mHotspotService.getHotspotScheduler().cancelScheduleItem(TYPE);
				Hotspot.hotspotLog(TAG, "feature is disabled, canceling task");
			}
		}
	}

	/**
	 * Codes without a case, such as 0 or 5, map to "Unknown".
	 */
	public static String failedReasonCodeToDescription(int code)
	{
		String desc = "Unknown";
		
		switch (code)
		{
			case FAIL_NETWORK_ABC:
				desc = "ABC"; break;
			case FAIL_NETWORK_LOGIN_FAILURE:
				desc = "General Login Failure"; break;
			case FAIL_NETWORK_LOGIN_NO_ACCOUNT:
				desc = "No Account"; break;
			case FAIL_NETWORK_QOE:
				desc = "QoE"; break;
		}	
		
		return desc;
	}
	
	/**
	 * These keys must match the literal names the add methods pass to addField.
	 */
	public static final String FIELD_TIME = "time";
	public static final String FIELD_REASON = "reason";
	public static final String FIELD_DETAIL = "detail";
	public static final String FIELD_MANAGED = "managed";
	public static final String FIELD_DURATION = "duration";
	public static final String FIELD_BYTES_READ = "bytesread";
	public static final String FIELD_NETWORK_TYPE = "networktype";
	public static final String FIELD_QOE_ALGORITHM = "qoealgo";
	public static final String FIELD_QOE_LINK_SCORE = "qoelinkscore";
	public static final String FIELD_QOE_PING_SCORE = "qoepingscore";
	public static final String FIELD_QOE_SCORE = "qoescore";
	public static final String FIELD_LTE_CQI = "ltecqi";
	public static final String FIELD_LTE_RSRP = "ltersrp";
	public static final String FIELD_LTE_RSRQ = "ltersrq";
	public static final String FIELD_SSID_EXISTS = "ssid_exists";
}
