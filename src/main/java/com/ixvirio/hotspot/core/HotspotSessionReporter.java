/*
 * Keeps persistent byte totals for mobile and wifi traffic by turning raw rx/tx readings from
 * TrafficStats into deltas and adding them to counters in the "offload-bundle" shared preferences.
 * getUpdatedCounterValues is the core step: the session and reporting methods call it first, under
 * one static reentrant lock, so stored totals are current before they are read. Wifi sessions are
 * bounded by updateSessionStartValues and sessionEnded, which snapshot totals at the start and
 * move the difference into open or secure buckets. Mobile traffic is measured against separate
 * last-report marks. updateAggregateTrafficStats publishes the buckets to an AnalyticsReporter,
 * and clearAggregateSessionStats zeroes them.
 */
package com.ixvirio.hotspot.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/*
 * Hotspot data collection class
 * Main purpose of this class is that it does the traffic diff updates - (how much data to add to wifi/mobile since last counter check)
 */
public class HotspotSessionReporter {
	private static final String TAG = "HotspotSessionReporter"; 
	/**
	 * Name of the private preferences file that holds every counter below; each other constant is
	 * a key in it, and the long-valued keys read as 0 when absent.
	 */
	private static final String OFFLOAD_BUNDLE = "offload-bundle";
	private static final String OFFLOAD_WIFI_DATA_RX = "wifi-data-rx";
	private static final String OFFLOAD_WIFI_DATA_TX = "wifi-data-tx";
	/**
	 * Tracker keys hold the last raw TrafficStats reading seen, so the next update can subtract it
	 * and count only the new bytes.
	 */
	private static final String OFFLOAD_WIFI_DATA_RX_TRACKER = "wifi-data-rx-tracker";
	private static final String OFFLOAD_WIFI_DATA_TX_TRACKER = "wifi-data-tx-tracker";
	private static final String OFFLOAD_MOBILE_DATA_RX = "mobile-data-rx";
	private static final String OFFLOAD_MOBILE_DATA_TX = "mobile-data-tx";
	private static final String OFFLOAD_MOBILE_DATA_RX_TRACKER = "mobile-data-rx-tracker";
	private static final String OFFLOAD_MOBILE_DATA_TX_TRACKER = "mobile-data-tx-tracker";
	/**
	 * There are two independent mobile marks. The aggregate-report pair is advanced only by the
	 * getAndUpdate...ByAggregateReport methods, and the last-report pair on the next lines only by
	 * getSessionUpdateMobileRx/Tx. Each consumer therefore measures mobile traffic from its own
	 * previous call.
	 */
	private static final String OFFLOAD_MOBILE_DATA_RX_LAST_REPORT_BY_AGGREGATE_REPORT = "mobile-data-rx-last-agg-report";
	private static final String OFFLOAD_MOBILE_DATA_TX_LAST_REPORT_BY_AGGREGATE_REPORT = "mobile-data-tx-last-agg-report";
	private static final String OFFLOAD_MOBILE_DATA_RX_LAST_REPORT = "mobile-data-rx-last-report";	
	private static final String OFFLOAD_MOBILE_DATA_TX_LAST_REPORT = "mobile-data-tx-last-report";
	/**
	 * Session start values are snapshots of the accumulated wifi totals, not raw readings, taken
	 * when a session starts and moved forward after each report; session traffic is the total
	 * minus the snapshot.
	 */
	private static final String OFFLOAD_WIFI_SESSION_START_DATA_RX = "wifi-session-start-data-rx";
	private static final String OFFLOAD_WIFI_SESSION_START_DATA_TX = "wifi-session-start-data-tx";
	private static final String OFFLOAD_WIFI_SESSION_START_TIME = "wifi-session-start-time";
	private static final String OFFLOAD_MOBILE_SESSION_START_DATA_RX = "mobile-session-start-data-rx";
	private static final String OFFLOAD_MOBILE_SESSION_START_DATA_TX = "mobile-session-start-data-tx";
	/**
	 * Connection counts, incremented once per accepted session start according to its security,
	 * and zeroed by clearAggregateSessionStats.
	 */
	private static final String OFFLOAD_WIFI_CONNECTIONS = "wifi-connections";
	private static final String OFFLOAD_SECURE_WIFI_CONNECTIONS = "secure-wifi-connections";	
	/**
	 * Open and secure buckets receive wifi session differences in sessionEnded and
	 * updateAggregateTrafficStats, chosen by mWifiDataIsSecure.
	 */
	private static final String OFFLOAD_OPEN_WIFI_DATA_RX = "wifi-open-data-rx";
	private static final String OFFLOAD_OPEN_WIFI_DATA_TX = "wifi-open-data-tx";
	private static final String OFFLOAD_SECURE_WIFI_DATA_RX = "wifi-secure-data-rx";
	private static final String OFFLOAD_SECURE_WIFI_DATA_TX = "wifi-secure-data-tx";
	private static final String OFFLOAD_WIFI_SESSION_START_SEQUENCE = "wifi-session-start-sequence";
	/**
	 * Stored as one comma-joined string by setWifiSessionStartSsid rather than as a long.
	 */
	private static final String OFFLOAD_WIFI_SESSION_START_SSID = "wifi-session-start-ssid";
	/**
	 * Per-technology mobile buckets filled by getSessionUpdateMobileRx/Tx according to
	 * mMobileDataIs4g; the unk pair is used while that state is null.
	 */
	private static final String OFFLOAD_MOBILE_DATA_TX_AGGREGATE_3G = "mobile-data-tx-aggregate-3g";
	private static final String OFFLOAD_MOBILE_DATA_RX_AGGREGATE_3G = "mobile-data-rx-aggregate-3g";
	private static final String OFFLOAD_MOBILE_DATA_TX_AGGREGATE_4G = "mobile-data-tx-aggregate-4g";
	private static final String OFFLOAD_MOBILE_DATA_RX_AGGREGATE_4G = "mobile-data-rx-aggregate-4g";
	private static final String OFFLOAD_MOBILE_DATA_TX_AGGREGATE_UNK = "mobile-data-tx-aggregate-unk";
	private static final String OFFLOAD_MOBILE_DATA_RX_AGGREGATE_UNK = "mobile-data-rx-aggregate-unk";
	private static final String OFFLOAD_WIFI_SESSION_START_BSSID = "wifi-session-start-bssid";
	
	// Usage summary counters - cleared via the resetUsageSummary* methods
	private static final String USAGE_SUMMARY_DAILY_MOBILE_RX = "usage-summary-daily-mobile-rx";
	private static final String USAGE_SUMMARY_DAILY_MOBILE_TX = "usage-summary-daily-mobile-tx";
	private static final String USAGE_SUMMARY_DAILY_WIFI_RX = "usage-summary-daily-wifi-rx";
	private static final String USAGE_SUMMARY_DAILY_WIFI_TX = "usage-summary-daily-wifi-tx";
	private static final String USAGE_SUMMARY_WEEKLY_MOBILE_RX = "usage-summary-weekly-mobile-rx";
	private static final String USAGE_SUMMARY_WEEKLY_MOBILE_TX = "usage-summary-weekly-mobile-tx";
	private static final String USAGE_SUMMARY_WEEKLY_WIFI_RX = "usage-summary-weekly-wifi-rx";
	private static final String USAGE_SUMMARY_WEEKLY_WIFI_TX = "usage-summary-weekly-wifi-tx";
	private static final String USAGE_SUMMARY_MONTHLY_MOBILE_RX = "usage-summary-monthly-mobile-rx";
	private static final String USAGE_SUMMARY_MONTHLY_MOBILE_TX = "usage-summary-monthly-mobile-tx";
	private static final String USAGE_SUMMARY_MONTHLY_WIFI_RX = "usage-summary-monthly-wifi-rx";
	private static final String USAGE_SUMMARY_MONTHLY_WIFI_TX = "usage-summary-monthly-wifi-tx";

	/**
	 * Static, so every instance serialises on it, matching the single shared preferences file. It
	 * must be reentrant: public methods hold it while calling getUpdatedCounterValues and the
	 * setters, which lock it again, and a non-reentrant lock would deadlock there.
	 */
	private static final Lock updateCountersLock = new ReentrantLock();

	/**
	 * Used to open the preferences file and for the wifi connection check.
	 */
	private Context mContext;
	/**
	 * Chooses the open or secure bucket for wifi session differences. It is set by
	 * updateSessionStartValues or setSecurityType and kept only in memory, so a new instance
	 * starts as open.
	 */
	private boolean mWifiDataIsSecure = false;
	/**
	 * Gates getSessionUpdateRx/Tx and the mobile report methods; when false they return 0 without
	 * touching any counter.
	 */
	private boolean mRegistered = false;
	/**
	 * Three-state: null routes mobile deltas to the unknown bucket, true to 4G, false to 3G. It is
	 * held only in memory, so it stays null until updateSessionStartValues or setMobile4G sets it.
	 */
	private Boolean mMobileDataIs4g = null;
	private AnalyticsReporter mAnalyticsReporter = null;

	/**
	 * Leaves mAnalyticsReporter null; of the methods here only updateAggregateTrafficStats reads
	 * it.
	 */
	public HotspotSessionReporter(Context context, boolean registered) {
		super();
		mContext = context;
		mRegistered = registered;
		mAnalyticsReporter = null;
	}

	/**
	 * Supplies the reporter that updateAggregateTrafficStats publishes to.
	 */
	public HotspotSessionReporter(Context context, boolean registered, AnalyticsReporter analyticsReporter) {
		super();
		mContext = context;
		mRegistered = registered;
		mAnalyticsReporter = analyticsReporter;
	}

	/**
	 * Flushes pending traffic into the stored totals; forceWifi is false, so the wifi delta is
	 * added only if wifi is still connected.
	 */
	public void onShutDown() {
		Hotspot.hotspotLog(TAG, "onShutDown");
		getUpdatedCounterValues(false);
	}
	
	private void unLockUpdateCounter() {
		updateCountersLock.unlock();
	}
	
	/**
	 * Every lockUpdateCounter must be paired with an unLockUpdateCounter in a finally block, as
	 * each caller here does, or the static lock stays held for all instances.
	 */
	private void lockUpdateCounter() {
		updateCountersLock.lock();
	}

	/**
	 * Converts raw readings into accumulated totals and returns them. For each counter it takes
	 * delta = reading minus tracker, then stores the reading as the new tracker. Mobile deltas are
	 * always added; wifi deltas are added only when wifi is connected or forceWifi is true.
	 * Example: tracker 1000, reading 1500 and stored total 20000 give a delta of 500 and a total
	 * of 20500. Holding the lock keeps the read-compute-write sequence whole against other
	 * callers.
	 */
	public UpdatedCounters getUpdatedCounterValues(boolean forceWifi) {
		lockUpdateCounter();
		try {
			long mobileReceived, mobileSent, wifiReceived, wifiSent;
			long mRx, mTx, wRx, wTx;
			long mRxt, mTxt, wRxt, wTxt;
			long mobileRxCurrent, mobileTxCurrent, wifiRxCurrent, wifiTxCurrent;
			TrafficStats mStats = new TrafficStats();

			// The connection check result ci decides, together with forceWifi, whether this call's
			// wifi delta reaches the stored wifi totals.
			boolean ci = CoreUtils.isWifiConnected(mContext, null);			
			
			// Stored totals and trackers are read before the raw readings, so each delta is
			// measured against the reading kept by the previous update.
			mRx = getMobileRxValue();
			mTx = getMobileTxValue();
			wRx = getWifiRxValue();
			wTx = getWifiTxValue();
			mRxt = getMobileRxValueTracker();
			mTxt = getMobileTxValueTracker();
			wRxt = getWifiRxValueTracker();
			wTxt = getWifiTxValueTracker();
			mobileReceived = mStats.getMobileRxBytes();
			mobileSent = mStats.getMobileTxBytes();
			wifiReceived = mStats.getWifiRxBytes();
			wifiSent = mStats.getWifiTxBytes();

			Hotspot.hotspotLog(TAG, "CURRENT STATS VALUES " + mobileReceived + " " + mobileSent + " " + wifiReceived + " " + wifiSent);
			Hotspot.hotspotLog(TAG, "SAVED STATS VALUES " + mRx + " " + mTx + " " + wRx + " " + wTx);

			// check values to ensure that they actually increase (calculate correct traffic)
			if (mobileReceived < mRxt) {
				// A reading below its tracker is treated as a counter that started over. Zeroing
				// the tracker counts the whole reading as new traffic: tracker 1000 and reading
				// 300 give a delta of 300 rather than -700. The same check follows for the other
				// three counters.
				Hotspot.hotspotLog(TAG, "mobileReceived < mRxt: " + mobileReceived + " " + mRxt );
				mRxt = 0; 
			}
			if (mobileSent < mTxt) {
				Hotspot.hotspotLog(TAG, "mobileSent < mTxt: " + mobileSent + " " + mTxt );
				mTxt = 0; 
			}
			if (wifiReceived < wRxt) {
				Hotspot.hotspotLog(TAG, "wifiReceived < wRxt: " + wifiReceived + " " + wRxt);
				wRxt = 0; 
			}
			if (wifiSent < wTxt) {
				Hotspot.hotspotLog(TAG, "wifiSent < wTxt: " + wifiSent + " " + wTxt);
				wTxt = 0; 
			} 			

			mobileRxCurrent  = mobileReceived - mRxt;
			mobileTxCurrent = mobileSent - mTxt;
			wifiRxCurrent = wifiReceived - wRxt;
			wifiTxCurrent = wifiSent - wTxt;
			mRx += mobileRxCurrent;
			mTx += mobileTxCurrent;
			
			// Only the last wifi write commits; the earlier apply already updates the in-memory
			// preferences, so later reads in this process see it.
			if (ci || forceWifi) {
				wRx += wifiRxCurrent;
				wTx += wifiTxCurrent;
				setWifiRxValue(wRx, false);
				setWifiTxValue(wTx, true);
			}
			// Trackers are always set to the current readings, wifi included when not connected,
			// so wifi bytes seen while disconnected are not added at the next connected update.
			setMobileRxValue(mRx, false);
			setMobileTxValue(mTx, false);
			setMobileRxValueTracker(mobileReceived, false);
			setMobileTxValueTracker(mobileSent, false);
			setWifiRxValueTracker(wifiReceived, false);
			setWifiTxValueTracker(wifiSent, true);			
			
			// Passes the per-call deltas, not totals, so each summary period accumulates exactly
			// the traffic seen since the previous update.
			updateUsageSummaryStats(mobileRxCurrent, mobileTxCurrent, wifiRxCurrent, wifiTxCurrent);

			Hotspot.hotspotLog(TAG, "ADJUSTED STATS VALUES " + mRx + " " + mTx + " " + wRx + " " + wTx);
			// Returns the totals as just written; when wifi was not counted, wRx and wTx are the
			// stored values unchanged.
			return new UpdatedCounters(mRx, mTx, wRx, wTx);
		} finally {
			unLockUpdateCounter();
		}
	}

	/**
	 * Snapshot of the four accumulated totals produced by getUpdatedCounterValues; it is an inner
	 * class, so instances are tied to an outer reporter.
	 */
	public class UpdatedCounters {


		public UpdatedCounters(long mRx, long mTx, long wRx, long wTx) {
			super();
			this.mMobileRx = mRx;
			this.mMobileTx = mTx;
			this.mWifiRx = wRx;
			this.mWifiTx = wTx;
		}

		@Override
		public String toString() {
			// For wifi (10, 20) and mobile (30, 40) this yields WIFI:(10, 20); MOBILE:(30, 40).
			String out = "WIFI:(" + mWifiRx + ", " + mWifiTx + "); MOBILE:(" + mMobileRx + ", " + mMobileTx + ")";
			return out;
		}

		public long getWifiRx() {
			return mWifiRx;
		}

		public long getWifiTx() {
			return mWifiTx;
		}

		public long getMobileRx() {
			return mMobileRx;
		}

		public long getMobileTx() {
			return mMobileTx;
		}

		long mWifiRx;

		long mWifiTx;

		long mMobileRx;

		long mMobileTx;
	}

	/**
	 * Accumulated wifi received bytes as maintained by getUpdatedCounterValues, 0 until first
	 * written. The other private getters follow the same pattern for their own keys.
	 */
	private long getWifiRxValue() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_WIFI_DATA_RX, 0);
	}

	/**
	 * The one-argument setters commit at once; the two-argument forms let callers batch writes
	 * with apply and commit only the last one.
	 */
	@Deprecated
	private void setWifiRxValue(long count) {
		setSharedPrefCountValue(OFFLOAD_WIFI_DATA_RX, count, true);
	}

	/**
	 * Goes through setSharedPrefCountValue, so a negative count is stored as 0.
	 */
	@SuppressLint("CommitPrefEdits") private void setWifiRxValue(long count, boolean commit) {
		setSharedPrefCountValue(OFFLOAD_WIFI_DATA_RX, count, commit);
	}

	private long getWifiTxValue() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_WIFI_DATA_TX, 0);
	}

	@Deprecated
	private void setWifiTxValue(long count) {
		setWifiTxValue(count, true);
	}

	@SuppressLint("CommitPrefEdits") private void setWifiTxValue(long count, boolean commit) {
		setSharedPrefCountValue(OFFLOAD_WIFI_DATA_TX, count, commit);
	}	

	/**
	 * Secure bucket: sum of the wifi session differences taken while mWifiDataIsSecure was true,
	 * since the last clearAggregateSessionStats.
	 */
	private long getSecureWifiRxValue() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_SECURE_WIFI_DATA_RX, 0);
	}

	@Deprecated
	private void setSecureWifiRxValue(long count) {
		setSecureWifiRxValue(count, true);
	}

	@SuppressLint("CommitPrefEdits") private void setSecureWifiRxValue(long count, boolean commit) {
		setSharedPrefCountValue(OFFLOAD_SECURE_WIFI_DATA_RX, count, commit);
	}
	
	private long getSecureWifiTxValue() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_SECURE_WIFI_DATA_TX, 0);
	}

	@Deprecated
	private void setSecureWifiTxValue(long count) {
		setSecureWifiTxValue(count, true);
	}

	@SuppressLint("CommitPrefEdits") private void setSecureWifiTxValue(long count, boolean commit) {
		setSharedPrefCountValue(OFFLOAD_SECURE_WIFI_DATA_TX, count, commit);
	}	
	
	/**
	 * Open bucket: the same as the secure one, for differences taken while mWifiDataIsSecure was
	 * false.
	 */
	private long getOpenWifiRxValue() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_OPEN_WIFI_DATA_RX, 0);
	}

	@Deprecated
	private void setOpenWifiRxValue(long count) {
		setOpenWifiRxValue(count, true);
	}

	@SuppressLint("CommitPrefEdits") private void setOpenWifiRxValue(long count, boolean commit) {
		setSharedPrefCountValue(OFFLOAD_OPEN_WIFI_DATA_RX, count, commit);
	}
	
	private long getOpenWifiTxValue() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_OPEN_WIFI_DATA_TX, 0);
	}

	@Deprecated
	private void setOpenWifiTxValue(long count) {
		setOpenWifiTxValue(count, true);
	}

	@SuppressLint("CommitPrefEdits") private void setOpenWifiTxValue(long count, boolean commit) {
		setSharedPrefCountValue(OFFLOAD_OPEN_WIFI_DATA_TX, count, commit);
	}	

	/**
	 * Last raw wifi received reading; resetStats sets it to the current reading so zeroed totals
	 * grow only from new traffic.
	 */
	private long getWifiRxValueTracker() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_WIFI_DATA_RX_TRACKER, 0);
	}

	@Deprecated
	private void setWifiRxValueTracker(long count) {
		setWifiRxValueTracker(count, true);
	}

	@SuppressLint("CommitPrefEdits") private void setWifiRxValueTracker(long count, boolean commit) {
		setSharedPrefCountValue(OFFLOAD_WIFI_DATA_RX_TRACKER, count, commit);
	}
	private long getWifiTxValueTracker() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_WIFI_DATA_TX_TRACKER, 0);
	}

	@Deprecated
	private void setWifiTxValueTracker(long count) {
		setWifiTxValueTracker(count, true);
	}

	@SuppressLint("CommitPrefEdits") private void setWifiTxValueTracker(long count, boolean commit) {
		setSharedPrefCountValue(OFFLOAD_WIFI_DATA_TX_TRACKER, count, commit);
	}	

	/**
	 * Mobile totals, unlike wifi, grow on every update whatever the connection state.
	 */
	private long getMobileRxValue() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_MOBILE_DATA_RX, 0);
	}

	@Deprecated
	private void setMobileRxValue(long count) {
		setMobileRxValue(count, true);
	}

	@SuppressLint("CommitPrefEdits") private void setMobileRxValue(long count, boolean commit) {
		setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX, count, commit);
	}

	private long getMobileTxValue() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_MOBILE_DATA_TX, 0);
	}

	@Deprecated
	private void setMobileTxValue(long count) {
		setMobileTxValue(count, true);
	}

	@SuppressLint("CommitPrefEdits") private void setMobileTxValue(long count, boolean commit) {
		setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX, count, commit);
	}
	
	/**
	 * Adds one update's deltas to the daily, weekly and monthly summaries, skipping the negative
	 * clamp of setSharedPrefCountValue; only the final monthly write commits. Example: daily wifi
	 * rx 4000 plus a delta of 250 stores 4250, and weekly and monthly wifi rx grow by the same
	 * 250. It runs inside getUpdatedCounterValues, whose lock keeps these read-add-write steps
	 * from interleaving.
	 */
	private void updateUsageSummaryStats(long mobileRxCurrent, long mobileTxCurrent, long wifiRxCurrent, long wifiTxCurrent) {
		long dailyMobileRXNew, dailyMobileTXNew, dailyWifiRXNew, dailyWifiTXNew;		
		long weeklyMobileRXNew, weeklyMobileTXNew, weeklyWifiRXNew, weeklyWifiTXNew;
		long monthlyMobileRXNew, monthlyMobileTXNew, monthlyWifiRXNew, monthlyWifiTXNew;
		
		long dailyMobileRX = getUsageSummaryDailyMobileRX();
		long dailyMobileTX = getUsageSummaryDailyMobileTX();
		long dailyWifiRX = getUsageSummaryDailyWifiRX();
		long dailyWifiTX = getUsageSummaryDailyWifiTX();
		dailyMobileRXNew = dailyMobileRX + mobileRxCurrent;
		dailyMobileTXNew = dailyMobileTX + mobileTxCurrent;
		dailyWifiRXNew = dailyWifiRX + wifiRxCurrent;
		dailyWifiTXNew = dailyWifiTX + wifiTxCurrent;
		
		long weeklyMobileRX = getUsageSummaryWeeklyMobileRX();
		long weeklyMobileTX = getUsageSummaryWeeklyMobileTX();
		long weeklyWifiRX = getUsageSummaryWeeklyWifiRX();
		long weeklyWifiTX = getUsageSummaryWeeklyWifiTX();
		weeklyMobileRXNew = weeklyMobileRX + mobileRxCurrent;
		weeklyMobileTXNew = weeklyMobileTX + mobileTxCurrent;
		weeklyWifiRXNew = weeklyWifiRX + wifiRxCurrent;
		weeklyWifiTXNew = weeklyWifiTX + wifiTxCurrent;
		
		long monthlyMobileRX = getUsageSummaryMonthlyMobileRX();
		long monthlyMobileTX = getUsageSummaryMonthlyMobileTX();
		long monthlyWifiRX = getUsageSummaryMonthlyWifiRX();
		long monthlyWifiTX = getUsageSummaryMonthlyWifiTX();
		monthlyMobileRXNew = monthlyMobileRX + mobileRxCurrent;
		monthlyMobileTXNew = monthlyMobileTX + mobileTxCurrent;
		monthlyWifiRXNew = monthlyWifiRX + wifiRxCurrent;
		monthlyWifiTXNew = monthlyWifiTX + wifiTxCurrent;
		
		setSharedPrefLongValue(USAGE_SUMMARY_DAILY_MOBILE_RX, dailyMobileRXNew, false);
		setSharedPrefLongValue(USAGE_SUMMARY_DAILY_MOBILE_TX, dailyMobileTXNew, false);
		setSharedPrefLongValue(USAGE_SUMMARY_DAILY_WIFI_RX, dailyWifiRXNew, false);
		setSharedPrefLongValue(USAGE_SUMMARY_DAILY_WIFI_TX, dailyWifiTXNew, false);
		
		setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_MOBILE_RX, weeklyMobileRXNew, false);
		setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_MOBILE_TX, weeklyMobileTXNew, false);
		setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_WIFI_RX, weeklyWifiRXNew, false);
		setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_WIFI_TX, weeklyWifiTXNew, false);
		
		setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_MOBILE_RX, monthlyMobileRXNew, false);
    	setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_MOBILE_TX, monthlyMobileTXNew, false);
    	setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_WIFI_RX, monthlyWifiRXNew, false);
    	setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_WIFI_TX, monthlyWifiTXNew, true);
    	
    	Hotspot.hotspotLog(TAG, "updateUsageSummaryStats dailyWifiTXNew: " + dailyWifiTXNew + ", dailyWifiRXNew: " + dailyWifiRXNew 
    			+ ", wifiTxDelta: " + wifiTxCurrent + ", wifiRxDelta: " + wifiRxCurrent);
	}
	
	/**
	 * Zeroes the four daily summaries, committing only the last write; callers choose when a
	 * period ends.
	 */
	public void resetUsageSummaryDaily() {
    	setSharedPrefLongValue(USAGE_SUMMARY_DAILY_MOBILE_RX,0, false);
    	setSharedPrefLongValue(USAGE_SUMMARY_DAILY_MOBILE_TX,0, false);
    	setSharedPrefLongValue(USAGE_SUMMARY_DAILY_WIFI_RX,0, false);
    	setSharedPrefLongValue(USAGE_SUMMARY_DAILY_WIFI_TX,0, true);
    }

	/**
	 * Weekly counterpart of resetUsageSummaryDaily.
	 */
	public void resetUsageSummaryWeekly() {
		setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_MOBILE_RX,0, false);
    	setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_MOBILE_TX,0, false);
    	setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_WIFI_RX,0, false);
    	setSharedPrefLongValue(USAGE_SUMMARY_WEEKLY_WIFI_TX,0, true);
	}	
	
	/**
	 * Monthly counterpart of resetUsageSummaryDaily.
	 */
	public void resetUsageSummaryMonthly() {
    	setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_MOBILE_RX,0, false);
    	setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_MOBILE_TX,0, false);
    	setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_WIFI_RX,0, false);
    	setSharedPrefLongValue(USAGE_SUMMARY_MONTHLY_WIFI_TX,0, true);
	}
	
	/**
	 * The public summary getters read the stored value only and do not call
	 * getUpdatedCounterValues, so traffic since the last update is not included.
	 */
	public long getUsageSummaryDailyMobileRX() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(USAGE_SUMMARY_DAILY_MOBILE_RX, 0);
	}
	
	public long getUsageSummaryDailyMobileTX() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(USAGE_SUMMARY_DAILY_MOBILE_TX, 0);
	}
	
	public long getUsageSummaryDailyWifiRX() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(USAGE_SUMMARY_DAILY_WIFI_RX, 0);
	}
	
	public long getUsageSummaryDailyWifiTX() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(USAGE_SUMMARY_DAILY_WIFI_TX, 0);
	}
	
	public long getUsageSummaryWeeklyMobileRX() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(USAGE_SUMMARY_WEEKLY_MOBILE_RX, 0);
	}
	
	public long getUsageSummaryWeeklyMobileTX() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(USAGE_SUMMARY_WEEKLY_MOBILE_TX, 0);
	}
	
	public long getUsageSummaryWeeklyWifiRX() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(USAGE_SUMMARY_WEEKLY_WIFI_RX, 0);
	}
	
	public long getUsageSummaryWeeklyWifiTX() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(USAGE_SUMMARY_WEEKLY_WIFI_TX, 0);
	}
	
	public long getUsageSummaryMonthlyMobileRX() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(USAGE_SUMMARY_MONTHLY_MOBILE_RX, 0);
	}
	
	public long getUsageSummaryMonthlyMobileTX() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(USAGE_SUMMARY_MONTHLY_MOBILE_TX, 0);
	}
	
	public long getUsageSummaryMonthlyWifiRX() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(USAGE_SUMMARY_MONTHLY_WIFI_RX, 0);
	}
	
	public long getUsageSummaryMonthlyWifiTX() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(USAGE_SUMMARY_MONTHLY_WIFI_TX, 0);
	}
		
	private long getMobileRxValueTracker() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_MOBILE_DATA_RX_TRACKER, 0);
	}

	@Deprecated
	private void setMobileRxValueTracker(long count) {
		setMobileRxValueTracker(count, true);
	}

	@SuppressLint("CommitPrefEdits") private void setMobileRxValueTracker(long count, boolean commit) {
		setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_TRACKER, count, commit);
	}

	private long getMobileTxValueTracker() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_MOBILE_DATA_TX_TRACKER, 0);
	}

	@Deprecated
	private void setMobileTxValueTracker(long count) {
		setMobileTxValueTracker(count, true);
	}

	@SuppressLint("CommitPrefEdits") private void setMobileTxValueTracker(long count, boolean commit) {
		setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_TRACKER, count, commit);
	}

	/**
	 * Wifi received total at the start of the current session or at the last report; subtracting
	 * it from getWifiRxValue gives the traffic since then.
	 */
	private long getWifiSessionStartRxValue() {	
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_WIFI_SESSION_START_DATA_RX, 0);
	}

	@Deprecated
	private void setWifiSessionStartRxValue(long count) {
		setWifiSessionStartRxValue(count, true);
	}

	@SuppressLint("CommitPrefEdits") private void setWifiSessionStartRxValue(long count, boolean commit) {
		setSharedPrefCountValue(OFFLOAD_WIFI_SESSION_START_DATA_RX, count, commit);
	}

	private long getWifiSessionStartTxValue() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_WIFI_SESSION_START_DATA_TX, 0);
	}

	@Deprecated
	private void setWifiSessionStartTxValue(long count) {
		setWifiSessionStartTxValue(count, true);
	}

	@SuppressLint("CommitPrefEdits") private void setWifiSessionStartTxValue(long count, boolean commit) {
		setSharedPrefCountValue(OFFLOAD_WIFI_SESSION_START_DATA_TX, count, commit);
	}
	/**
	 * Session start time as passed to updateSessionStartValues; sessionEnded sets it to 0. It is
	 * stored without the negative clamp.
	 */
	private long getWifiSessionStartTime() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_WIFI_SESSION_START_TIME, 0);
	}

	@Deprecated
	private void setWifiSessionStartTime(long count) {
		setWifiSessionStartTime(count, true);
	}

	@SuppressLint("CommitPrefEdits") private void setWifiSessionStartTime(long when, boolean commit) {
		setSharedPrefLongValue(OFFLOAD_WIFI_SESSION_START_TIME, when, commit);
	}

	private long getMobileSessionStartRxValue() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_MOBILE_SESSION_START_DATA_RX, 0);
	}

	@Deprecated
	private void setMobileSessionStartRxValue(long count) {
		setMobileSessionStartRxValue(count, true);
	}
	
	@SuppressLint("CommitPrefEdits") private void setMobileSessionStartRxValue(long count, boolean commit) {
		setSharedPrefCountValue(OFFLOAD_MOBILE_SESSION_START_DATA_RX, count, commit);
	}

	private long getMobileSessionStartTxValue() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_MOBILE_SESSION_START_DATA_TX, 0);
	}

	@Deprecated
	private void setMobileSessionStartTxValue(long count) {
		setMobileSessionStartTxValue(count, true);
	}
	
	@SuppressLint("CommitPrefEdits") private void setMobileSessionStartTxValue(long count, boolean commit) {
		setSharedPrefCountValue(OFFLOAD_MOBILE_SESSION_START_DATA_TX, count, commit);
	}

	/**
	 * Mark advanced only by getSessionUpdateMobileRx.
	 */
	private long getMobileRxValueLastReport() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_MOBILE_DATA_RX_LAST_REPORT, 0);
	}

	@Deprecated
	private void setMobileRxValueLastReport(long count) {
		setMobileRxValueLastReport(count, true);
	}
	
	@SuppressLint("CommitPrefEdits") private void setMobileRxValueLastReport(long count, boolean commit) {
		setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_LAST_REPORT, count, commit);
	}

	/**
	 * Mark advanced only by getAndUpdateMobileRxSessionDataByAggregateReport.
	 */
	private long getMobileRxValueLastReportedByAggregateReport() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_MOBILE_DATA_RX_LAST_REPORT_BY_AGGREGATE_REPORT, 0);
	}

	@Deprecated
	private void setMobileRxValueLastReportedByAggregateReport(long count) {
		setMobileRxValueLastReportedByAggregateReport(count, true);
	}
	
	@SuppressLint("CommitPrefEdits") private void setMobileRxValueLastReportedByAggregateReport(long count, boolean commit) {
		setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_LAST_REPORT_BY_AGGREGATE_REPORT, count, commit);
	}

	private long getMobileTxValueLastReportedByAggregateReport() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_MOBILE_DATA_TX_LAST_REPORT_BY_AGGREGATE_REPORT, 0);
	}
	@Deprecated
	private void setMobileTxValueLastReportedByAggregateReport(long count) {
		setMobileTxValueLastReportedByAggregateReport(count, true);
	}
	
	@SuppressLint("CommitPrefEdits") private void setMobileTxValueLastReportedByAggregateReport(long count, boolean commit) {
		setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_LAST_REPORT_BY_AGGREGATE_REPORT, count, commit);
	}		
	
	private long getMobileTxValueLastReport() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_MOBILE_DATA_TX_LAST_REPORT, 0);
	}

	@Deprecated
	private void setMobileTxValueLastReport(long count) {
		setMobileTxValueLastReport(count, true);
	}
	
	@SuppressLint("CommitPrefEdits") private void setMobileTxValueLastReport(long count, boolean commit) {
		setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_LAST_REPORT, count, commit);
	}
	
	/**
	 * Mobile received bytes reported while mMobileDataIs4g was null, added by
	 * getSessionUpdateMobileRx and zeroed by clearAggregateSessionStats; the 3G and 4G getters
	 * below work the same for their state.
	 */
	public long getMobileRxValueAggregateUnknown() {		
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_UNK, 0);
	}

	@Deprecated
	private void setMobileRxValueAggregateUnknown(long count) {
		setMobileRxValueAggregateUnknown(count, true);
	}
	
	@SuppressLint("CommitPrefEdits") private void setMobileRxValueAggregateUnknown(long count, boolean commit) {
		setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_UNK, count, commit);
	}	
	
	public long getMobileTxValueAggregateUnknown() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_UNK, 0);
	}

	@Deprecated
	private void setMobileTxValueAggregateUnknown(long count) {
		setMobileTxValueAggregateUnknown(count, true);
	}
	
	@SuppressLint("CommitPrefEdits") private void setMobileTxValueAggregateUnknown(long count, boolean commit) {
		setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_UNK, count, commit);
	}
	
	public long getMobileRxValueAggregate3G() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_3G, 0);
	}

	@Deprecated
	private void setMobileRxValueAggregate3G(long count) {
		setMobileRxValueAggregate3G(count, true);
	}
	
	@SuppressLint("CommitPrefEdits") private void setMobileRxValueAggregate3G(long count, boolean commit) {
		setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_3G, count, commit);
	}	
	
	public long getMobileTxValueAggregate3G() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_3G, 0);
	}

	@Deprecated
	private void setMobileTxValueAggregate3G(long count) {
		setMobileTxValueAggregate3G(count, true);
	}
	
	@SuppressLint("CommitPrefEdits") private void setMobileTxValueAggregate3G(long count, boolean commit) {
		setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_3G, count, commit);
	}	
	
	public long getMobileRxValueAggregate4G() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_4G, 0);
	}

	@Deprecated
	private void setMobileRxValueAggregate4G(long count) {
		setMobileRxValueAggregate4G(count, true);
	}
	
	@SuppressLint("CommitPrefEdits") private void setMobileRxValueAggregate4G(long count, boolean commit) {
		setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_RX_AGGREGATE_4G, count, commit);
	}
	
	public long getMobileTxValueAggregate4G() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_4G, 0);
	}

	@Deprecated
	private void setMobileTxValueAggregate4G(long count) {
		setMobileTxValueAggregate4G(count, true);
	}
	
	@SuppressLint("CommitPrefEdits") private void setMobileTxValueAggregate4G(long count, boolean commit) {
		setSharedPrefCountValue(OFFLOAD_MOBILE_DATA_TX_AGGREGATE_4G, count, commit);
	}	
	
	/**
	 * Starts a new wifi session unless the same network is already recorded. It does nothing for a
	 * null ssid, or when force is false and the stored SSID matches under SSID.MODE_ALL. Otherwise
	 * it flushes counters with forceWifi and snapshots the wifi totals as the session start. It
	 * then records the security and mobile state in memory and counts one open or secure
	 * connection. Exceptions are logged and not rethrown, so a failure part way leaves the earlier
	 * writes in place.
	 */
	public void updateSessionStartValues(long when, SSID ssid, boolean wifiDataIsSecure, boolean force, boolean mobileDataIs4g) {
		if (ssid == null) {
			Hotspot.hotspotLog(TAG, "ssid AND bssid null, bypassing updateSessionStartValues");
		} else {
			// This is null after sessionEnded, so after a session ends any non-null ssid starts a
			// new one.
			SSID pSsid = getWifiSessionStartSsid();
			if (force || pSsid == null || !ssid.compareTo(pSsid, SSID.MODE_ALL)) {
				lockUpdateCounter();
				try {	
					// calling this prior to setting wifi shared preferences ensures we are writing wifi diff (if any) to the past
					getUpdatedCounterValues(true);
					setWifiSessionStartSsid(ssid, false);
					setWifiSessionStartTime(when, false);
					// Taken after the flush above, so the new session's difference starts at 0 and
					// excludes bytes already counted.
					setWifiSessionStartTxValue(getWifiTxValue(), false);
					setWifiSessionStartRxValue(getWifiRxValue(), true);
					mWifiDataIsSecure = wifiDataIsSecure;
					mMobileDataIs4g = mobileDataIs4g;

					// Connection counts commit on each increment rather than being batched.
					if (wifiDataIsSecure) {
						setSecureWifiConnections(getSecureWifiConnections()+1, true);
					} else {
						setWifiConnections(getWifiConnections()+1, true);
					}
				} catch (Exception e) {
					Hotspot.hotspotLog(TAG, "Exception in updateSessionStartValues: " + e.toString());
				} finally {
					unLockUpdateCounter();
				}
			}			
		}		
	}

	/**
	 * Closes the current wifi session. It flushes with forceWifi so the final wifi bytes count
	 * even if wifi is already disconnected, moves total minus start into the open or secure
	 * bucket, and clears the stored SSID and start time. The start snapshot is then moved to the
	 * totals so updateAggregateTrafficStats does not move the same bytes again. Example: wifi rx
	 * total 9000 and start 6000 add 3000 to the bucket. Exceptions are logged and not rethrown.
	 */
	public void sessionEnded() {		
		lockUpdateCounter();
		try {
			getUpdatedCounterValues(true);

			long rxdiff, txdiff;
			rxdiff = getWifiRxValue() - getWifiSessionStartRxValue();
			txdiff = getWifiTxValue() - getWifiSessionStartTxValue();

			// Clearing the SSID lets the next updateSessionStartValues accept any network.
			setWifiSessionStartSsid(null, false);
			setWifiSessionStartTime(0, true);	

			// The bucket follows mWifiDataIsSecure as it is at this moment, so an earlier
			// setSecurityType call decides the bucket for the whole unreported part of the
			// session.
			if (mWifiDataIsSecure) {
				setSecureWifiTxValue(getSecureWifiTxValue() + txdiff, true);
				setSecureWifiRxValue(getSecureWifiRxValue() + rxdiff, true);
			} else {
				setOpenWifiTxValue(getOpenWifiTxValue() + txdiff, false);
				setOpenWifiRxValue(getOpenWifiRxValue() + rxdiff, true);
			}

			// Reset the session start counters to the current totals
			setWifiSessionStartTxValue(getWifiTxValue(), false);
			setWifiSessionStartRxValue(getWifiRxValue(), true);
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in sessionEnded: " + e.toString());
		} finally {
			unLockUpdateCounter();
		}		
	}

	/**
	 * Builds "startTime ssid bssid rxdiff txdiff" for the current session after a non-forced
	 * flush, printing (null) for both names when no SSID is stored. Example: start 1000, rx diff
	 * 3000 and tx diff 500 give 1000, then the ssid and bssid, then 3000 500. Right after
	 * sessionEnded it starts with 0 (null) (null). Any exception yields an empty string.
	 */
	public String getSessionEndHeader() {
		lockUpdateCounter();
		try {
			getUpdatedCounterValues(false);
			long rxdiff, txdiff;
			rxdiff = getWifiRxValue() - getWifiSessionStartRxValue();
			txdiff = getWifiTxValue() - getWifiSessionStartTxValue();
			SSID ssid = getWifiSessionStartSsid();
			return  "" + getWifiSessionStartTime() + " " + (ssid!=null?ssid.toString():"(null)") + " " + (ssid!=null?ssid.getBssid():"(null)") + " " + rxdiff + " " + txdiff;
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in getSessionEndHeader: " + e.toString());
			return "";
		} finally {
			unLockUpdateCounter();
		}
	}

	/**
	 * Gives the same differences as getSessionEndHeader, formatted as "rxdiff txdiff"; unlike
	 * getSessionUpdateRx/Tx they are neither clamped at 0 nor gated by mRegistered.
	 */
	public String getSessionUpdateHeader() {
		lockUpdateCounter();
		try {
			getUpdatedCounterValues(false);
			long rxdiff, txdiff;
			rxdiff = getWifiRxValue() - getWifiSessionStartRxValue();
			txdiff = getWifiTxValue() - getWifiSessionStartTxValue();
			return "" + rxdiff + " " + txdiff;
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in getSessionUpdateHeader: " + e.toString());
			return "";
		} finally {
			unLockUpdateCounter();
		}
	}	

	/**
	 * Periodic report. It flushes counters, moves the wifi traffic since the last snapshot into
	 * the open or secure bucket and advances the snapshot. It then publishes the buckets and
	 * connection counts to mAnalyticsReporter. Mobile totals come through the aggregate-report
	 * marks, which this call advances. With cvnDisabled false, the per-technology buckets, filled
	 * by getSessionUpdateMobileRx/Tx, are published too. Buckets keep growing until
	 * clearAggregateSessionStats zeroes them.
	 */
	public void updateAggregateTrafficStats(boolean cvnDisabled) {
		// Important to get updated counters before asking for session headers
		lockUpdateCounter();
		try {
			getUpdatedCounterValues(false);
			long rxdiff, txdiff;
			rxdiff = getWifiRxValue() - getWifiSessionStartRxValue();
			txdiff = getWifiTxValue() - getWifiSessionStartTxValue();

			if (mWifiDataIsSecure) {
				setSecureWifiTxValue(getSecureWifiTxValue() + txdiff, false);
				setSecureWifiRxValue(getSecureWifiRxValue() + rxdiff, true);
			} else {
				setOpenWifiTxValue(getOpenWifiTxValue() + txdiff, false);
				setOpenWifiRxValue(getOpenWifiRxValue() + rxdiff, true);
			}

			// Move the session start counters to the current totals
			setWifiSessionStartTxValue(getWifiTxValue(), false);
			setWifiSessionStartRxValue(getWifiRxValue(), true);

			getSessionUpdateRx();
			getSessionUpdateTx();

			// Published values are the accumulated buckets, not this call's increments.
			mAnalyticsReporter.setValue("srorx", getOpenWifiRxValue());
			mAnalyticsReporter.setValue("srotx", getOpenWifiTxValue());
			mAnalyticsReporter.setValue("srsrx", getSecureWifiRxValue());
			mAnalyticsReporter.setValue("srstx", getSecureWifiTxValue());
			mAnalyticsReporter.setValue("sroct", getWifiConnections());
			mAnalyticsReporter.setValue("srsct", getSecureWifiConnections());

			if (cvnDisabled) {
				mAnalyticsReporter.setValue("srmurx", getAndUpdateMobileRxSessionDataByAggregateReport());
				mAnalyticsReporter.setValue("srmutx", getAndUpdateMobileTxSessionDataByAggregateReport());
			} else {
				long mobileRx = getAndUpdateMobileRxSessionDataByAggregateReport();
				long mobileTx = getAndUpdateMobileTxSessionDataByAggregateReport();
				
				mAnalyticsReporter.setValue("srmurx", mobileRx);
				mAnalyticsReporter.setValue("srmutx", mobileTx);

				mAnalyticsReporter.setValue("srmurx", getMobileRxValueAggregateUnknown());
				mAnalyticsReporter.setValue("srmutx", getMobileTxValueAggregateUnknown());

				mAnalyticsReporter.setValue("srm3rx", getMobileRxValueAggregate3G());
				mAnalyticsReporter.setValue("srm3tx", getMobileTxValueAggregate3G());

				mAnalyticsReporter.setValue("srm4rx", getMobileRxValueAggregate4G());
				mAnalyticsReporter.setValue("srm4tx", getMobileTxValueAggregate4G());
			}

		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in updateAggregateTrafficStats: " + e.toString());
		} finally {
			unLockUpdateCounter();
		}
	}

	/**
	 * Zeroes the open and secure buckets, the connection counts and the per-technology mobile
	 * buckets in one lock hold, so no update lands between the writes; only the last write
	 * commits. Totals, trackers, session snapshots and report marks are left alone, so the next
	 * report measures only new traffic.
	 */
	public void clearAggregateSessionStats() {
		lockUpdateCounter();
		try {
			setOpenWifiRxValue(0, false);
			setOpenWifiTxValue(0, false);
			setSecureWifiRxValue(0, false);
			setSecureWifiTxValue(0, false);
			setSecureWifiConnections(0, false);
			setWifiConnections(0, false);

			setMobileRxValueAggregateUnknown(0, false);
			setMobileTxValueAggregateUnknown(0, false);
			setMobileRxValueAggregate3G(0, false);
			setMobileTxValueAggregate3G(0, false);
			setMobileRxValueAggregate4G(0, false);
			setMobileTxValueAggregate4G(0, true);
		} finally {
			unLockUpdateCounter();
		}
	}


	/**
	 * Returns wifi received bytes since the session start snapshot, after a non-forced flush. A
	 * negative difference is returned as 0: after resetStats zeroes the totals, a total of 0
	 * against a snapshot of 5000 gives 0. The snapshot is not moved, so repeated calls return the
	 * growing session total. Returns 0 without locking when not registered.
	 */
	public long getSessionUpdateRx() {
		long val = 0;
		if (mRegistered) {
			lockUpdateCounter();
			try {
				getUpdatedCounterValues(false);
				long rxCurrent, rxReported, rxDiff;
				rxCurrent = getWifiRxValue();
				rxReported = getWifiSessionStartRxValue();
				rxDiff = rxCurrent - rxReported;
				val = rxDiff;
				if (val < 0) {
					val = 0;
				}
			} finally {
				unLockUpdateCounter();
			}
		}
		return val;
	}

	/**
	 * Transmit counterpart of getSessionUpdateRx, with the same clamp and registration gate.
	 */
	public long getSessionUpdateTx() {
		long val = 0;
		if (mRegistered) {
			lockUpdateCounter();
			try {
				getUpdatedCounterValues(false);
				long txCurrent, txReported, txDiff;
				txCurrent = getWifiTxValue();
				txReported = getWifiSessionStartTxValue();
				txDiff = txCurrent - txReported;
				val = txDiff;
				if (val < 0) {
					val = 0;
				}
			} finally {
				unLockUpdateCounter();
			}
		}
		return val;
	}

	/**
	 * Returns mobile received bytes since this method's previous call and advances its mark.
	 * Example: total 5000 and mark 3000 return 2000 and store mark 5000. If the total is below the
	 * mark, as after resetStats, the whole total counts: total 400 and mark 3000 return 400 and
	 * store 400. A zero difference writes nothing. Exceptions propagate to the caller after the
	 * lock is released.
	 */
	public long getAndUpdateMobileRxSessionDataByAggregateReport() {
		long val = 0;
		if (mRegistered) {
			lockUpdateCounter();
			try {
				getUpdatedCounterValues(false);
				long rxCurrent, rxReported;
				rxCurrent = getMobileRxValue();
				rxReported = getMobileRxValueLastReportedByAggregateReport();
				long rxDiff = rxCurrent - rxReported;
				val = rxDiff;
				if (val < 0) {
					val = rxCurrent;
					setMobileRxValueLastReportedByAggregateReport(val, true);
				} else if (val > 0) {
					// rxReported + val equals rxCurrent; written this way, the mark advances by
					// exactly the amount returned.
					setMobileRxValueLastReportedByAggregateReport(rxReported + val, true);
				}
			} finally {
				unLockUpdateCounter();
			}			
		}
		return val;
	}

	/**
	 * Works like the aggregate-report version but against the separate last-report mark, so both
	 * consumers count the same bytes independently. The returned amount is also added to the
	 * unknown, 4G or 3G bucket chosen by mMobileDataIs4g. Example: total 8000, mark 7000 and
	 * mMobileDataIs4g true return 1000 and add 1000 to the 4G bucket. Exceptions are logged and
	 * make it return 0.
	 */
	public long getSessionUpdateMobileRx() {
		long val = 0;
		if (mRegistered) {
			lockUpdateCounter();
			try {
				getUpdatedCounterValues(false);
				long rxCurrent, rxReported;
				rxCurrent = getMobileRxValue();
				rxReported = getMobileRxValueLastReport();
				long rxDiff = rxCurrent - rxReported;
				val = rxDiff;
				if (val < 0) {
					val = rxCurrent;
					setMobileRxValueLastReport(val, false);
				} else if (val > 0) {
					setMobileRxValueLastReport(getMobileRxValueLastReport() + val, false);
				}

				// Null means the technology was never set; the unboxing in the next test is
				// reached only when the value is non-null.
				if (mMobileDataIs4g == null) {
					setMobileRxValueAggregateUnknown(getMobileRxValueAggregateUnknown()+val, false);
				} else if (mMobileDataIs4g) {
					setMobileRxValueAggregate4G(getMobileRxValueAggregate4G()+val, false);
				} else {
					setMobileRxValueAggregate3G(getMobileRxValueAggregate3G()+val, true);
				}
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception in getSessionUpdateMobileRx: " + e.toString());
				val = 0;
			} finally {
				unLockUpdateCounter();
			}			
		}		
		return val;
	}

	/**
	 * Transmit counterpart of getAndUpdateMobileRxSessionDataByAggregateReport; here exceptions
	 * are logged and the method returns 0.
	 */
	public long getAndUpdateMobileTxSessionDataByAggregateReport() {
		long val = 0;
		if (mRegistered) {
			lockUpdateCounter();
			try {
				getUpdatedCounterValues(false);
				long txCurrent, txReported;
				txCurrent = getMobileTxValue();
				txReported = getMobileTxValueLastReportedByAggregateReport();
				long txDiff = txCurrent - txReported;
				val = txDiff;
				if (val < 0) {
					val = txCurrent;
					setMobileTxValueLastReportedByAggregateReport(val, true);
				} else if (val > 0) {
					setMobileTxValueLastReportedByAggregateReport(txReported + val, true);
				}				
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception in getAndUpdateMobileTxSessionDataByAggregateReport: " + e.toString());
				val = 0;
			} finally {
				unLockUpdateCounter();
			}			
		}	
		return val;
	}

	/**
	 * Transmit counterpart of getSessionUpdateMobileRx, feeding the transmit per-technology
	 * buckets.
	 */
	public long getSessionUpdateMobileTx() {
		long val = 0;
		if (mRegistered) {
			lockUpdateCounter();
			try {
				getUpdatedCounterValues(false);
				long txCurrent, txReported;
				txCurrent = getMobileTxValue();
				txReported = getMobileTxValueLastReport();
				long txDiff = txCurrent - txReported;
				val = txDiff;
				if (val < 0) {
					val = txCurrent;
					setMobileTxValueLastReport(val, false);
				} else if (val > 0) {
					setMobileTxValueLastReport(getMobileTxValueLastReport() + val, false);
				}

				if (mMobileDataIs4g == null) {
					setMobileTxValueAggregateUnknown(getMobileTxValueAggregateUnknown()+val, false);
				} else if (mMobileDataIs4g) {
					setMobileTxValueAggregate4G(getMobileTxValueAggregate4G()+val, false);
				} else {
					setMobileTxValueAggregate3G(getMobileTxValueAggregate3G()+val, true);
				}
			} catch (Exception e) {
				Hotspot.hotspotLog(TAG, "Exception in getSessionUpdateMobileTx: " + e.toString());
				val = 0;
			} finally {
				unLockUpdateCounter();
			}			
		}
		return val;
	}

	/**
	 * Zeroes the accumulated totals and sets each tracker to the current raw reading, so the next
	 * getUpdatedCounterValues adds only traffic after this call. Session snapshots and report
	 * marks keep their old values, and the report methods handle the resulting negative
	 * differences as described there. Each write takes the lock on its own, not the sequence as a
	 * whole.
	 */
	public void resetStats() {
		TrafficStats mStats = new TrafficStats();
		setWifiRxValue(0, false);
		setWifiTxValue(0, false);
		setMobileRxValue(0, false);
		setMobileTxValue(0, true);
		setWifiRxValueTracker(mStats.getWifiRxBytes(), false);
		setWifiTxValueTracker(mStats.getWifiTxBytes(), false);
		setMobileRxValueTracker(mStats.getMobileRxBytes(), false);
		setMobileTxValueTracker(mStats.getMobileTxBytes(), true);
	}

	@Deprecated
	private void setWifiConnections(long count) {
		setWifiConnections(count, true);
	}

	@SuppressLint("CommitPrefEdits") private void setWifiConnections(long count, boolean commit) {
		setSharedPrefCountValue(OFFLOAD_WIFI_CONNECTIONS, count, commit);
	}
	
	/**
	 * Open-network session count since the last clearAggregateSessionStats.
	 */
	private long getWifiConnections() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_WIFI_CONNECTIONS, 0);
	}

	@Deprecated
	private void setSecureWifiConnections(long count) {
		setSecureWifiConnections(count, true);
	}

	@SuppressLint("CommitPrefEdits") private void setSecureWifiConnections(long count, boolean commit) {
		setSharedPrefCountValue(OFFLOAD_SECURE_WIFI_CONNECTIONS, count, commit);
	}
	
	private long getSecureWifiConnections() {
		return mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE).getLong(OFFLOAD_SECURE_WIFI_CONNECTIONS, 0);
	}		
	
	/**
	 * Changes only the bucket choice for later session differences. No counters are flushed, so
	 * traffic already in the current session goes to the new bucket at the next sessionEnded or
	 * report.
	 */
	public void setSecurityType(boolean secure) {
		mWifiDataIsSecure = secure;
	}

	/**
	 * Flushes mobile traffic into the bucket for the old state before switching. For example, 600
	 * bytes seen while on 3G go to the 3G bucket, and only later bytes go to 4G. The report
	 * getters are called for their side effects, which also advance the last-report marks; when
	 * not registered they do nothing, so nothing is flushed.
	 */
	public void setMobile4G(boolean is4g) {
		Hotspot.hotspotLog(TAG, "setMobile4G " + is4g);
		// Add any data since last update before switching the state
		getSessionUpdateMobileRx();
		getSessionUpdateMobileTx();
		mMobileDataIs4g = is4g;
	}	
	
	@Deprecated
	private void setWifiSessionStartSsid(SSID ssid) {
		setWifiSessionStartSsid(ssid, true);
	}

	/**
	 * Stores ssid, bssid and security as one "name,bssid,secure" string, writing an unknown
	 * security as null. A null ssid removes the key, which getWifiSessionStartSsid reads back as
	 * no session.
	 */
	@SuppressLint("CommitPrefEdits") private void setWifiSessionStartSsid(SSID ssid, boolean commit) {
		SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedPreferenceEditor = prefs.edit();
		if (ssid != null) {
			Boolean secure = ssid.secure();
			final String value =
					String.format("%s,%s,%s", ssid.getString(), ssid.getBssid(), (secure==null?"null":(secure.booleanValue()?"true":"false")));
			sharedPreferenceEditor.putString(OFFLOAD_WIFI_SESSION_START_SSID, value);
		} else {
			sharedPreferenceEditor.putString(OFFLOAD_WIFI_SESSION_START_SSID, null);			
		}
		if (commit) {
			sharedPreferenceEditor.commit();
		} else {
			sharedPreferenceEditor.apply();
		}
	}

	/**
	 * Parses the string from setWifiSessionStartSsid; anything other than exactly three
	 * comma-separated parts yields null, so a name or bssid containing a comma reads back as no
	 * stored session. setSecurity is called only when the third part is true or false.
	 */
	private SSID getWifiSessionStartSsid() {
		String s = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE)
				.getString(OFFLOAD_WIFI_SESSION_START_SSID, null);
		SSID ssid = null;
		if (s != null) {
			String[] parts = s.split(",");
			if (parts.length == 3) {
				ssid = new SSID(parts[0], parts[1]);
				if (parts[2].equals("true")) {
					ssid.setSecurity(true);
				} else if (parts[2].equals("false")) {
					ssid.setSecurity(false);
				}
			}
		}
		return ssid;
		
	}
	/**
	 * Counters never go below 0: a negative count, such as -200 from a subtraction, is stored as
	 * 0.
	 */
	private void setSharedPrefCountValue(String name, long count, boolean commit) {
		setSharedPrefLongValue(name, count<0?0:count, commit);
	}

	/**
	 * Locks on its own so standalone callers such as the resetUsageSummary methods are serialised,
	 * while callers already holding the lock re-enter it. commit writes synchronously; apply
	 * updates memory at once and writes to disk later.
	 */
	@SuppressLint("CommitPrefEdits") private void setSharedPrefLongValue(String name, long value, boolean commit) {
		lockUpdateCounter();
		try {
			SharedPreferences prefs = mContext.getSharedPreferences(OFFLOAD_BUNDLE, Context.MODE_PRIVATE);
			SharedPreferences.Editor sharedPreferenceEditor = prefs.edit();
			sharedPreferenceEditor.putLong(name, value);	
			if (commit) {
				sharedPreferenceEditor.commit();
			} else {
				sharedPreferenceEditor.apply();
			}
		} finally {
			unLockUpdateCounter();
		}
	}

	/**
	 * Takes effect on the next call of the registration-gated report methods; the counters keep
	 * accumulating either way.
	 */
	public void setRegistration(boolean registered) {
		mRegistered = registered;
	}
}
