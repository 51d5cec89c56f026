package com.ixvirio.hotspot.core;

import java.util.HashMap;
import java.util.Locale;

public class EchoResults 
{
	static final private String BANDWIDTH_ESTIMATE = "bwe";
	static final private String BANDWIDTH_SCORE = "bws";	// score from 0 to 1
	static final private String CONGESTION_SCORE = "con";	// score from 0 to 1
	static final private String SMALL_PING_MEAN = "spm";
	static final private String SMALL_PING_STANDARD_DEVIATION = "spsd";
	static final private String SMALL_PING_REQUESTS = "sprq";
	static final private String SMALL_PING_RESPONSES = "sprs";
	static final private String LARGE_PING_MEAN = "lpm";
	static final private String LARGE_PING_STANDARD_DEVIATION = "lpsd";
	static final private String LARGE_PING_REQUESTS = "lprq";
	static final private String LARGE_PING_RESPONSES = "lprs";

	/**
	 * Either ping block may be null, for instance after the constructor that takes no ping
	 * results.
	 */
	PingResults mSmall, mBig;
	int mSent;
	double mCongestionScore, mBandwidth, mBandwidthScore;

	public class PingResults 
	{
		double mAverage, mStddev;
		/**
		 * The array length is the number of responses received.
		 */
		double [] mTimes;	// Sample times.

		public PingResults(double average, double stddev, double [] times) 
		{
			mAverage = average;
			mStddev = stddev;
			mTimes = times;
		}
	}

	/**
	 * Old style EchoResults constructor without ping results.
	 */
	public EchoResults(int sent, double congestionScore, double bw, double bwScore) 
	{
		mBig = null;
		mSmall = null;
		mSent = sent;
		mCongestionScore = congestionScore;
		mBandwidth = bw;
		mBandwidthScore = bwScore;
	}

	/**
	 * Main EchoResults constructor with big and small pings.
	 */
	public EchoResults(PingResults big, PingResults small, int sent, double congestionScore, double bw, double bwScore) 
	{
		mBig = big;
		mSmall = small;
		mSent = sent;
		mCongestionScore = congestionScore;
		mBandwidth = bw;
		mBandwidthScore = bwScore;
	}

	/**
	 * Are these results usable?
	 */
	public boolean valid()
	{
		// Results count as usable only if small pings exist and at least one answered.
		return ((mSmall != null) && (mSmall.mTimes.length > 0));
	}

	/**
	 * Add a results block for a set of big requests.
	 */
	public void setBigPings(double average, double stddev, double [] times)
	{
		Hotspot.hotspotLog("EchoResults", String.format(Locale.US,"setBigPings(%.3f, %.3f, [%d])", average, stddev, times.length));

		mBig = new PingResults(average, stddev, times);
	}

	/**
	 * Add a results block for a set of small requests.
	 */
	public void setSmallPings(double average, double stddev, double [] times)
	{
		Hotspot.hotspotLog("EchoResults", String.format(Locale.US,"setSmallPings(%.3f, %.3f, [%d])", average, stddev, times.length));

		mSmall = new PingResults(average, stddev, times);
	}

	public double congestionScore()
	{
		double s;

		// A positive stored score wins, capped at 1. Otherwise, small pings with zero responses
		// mean full congestion (1.0), and anything else gives 0.
		if (mCongestionScore > 0.0)
		{
			s = Math.min(mCongestionScore, 1.0);
		}
		else if ((mSmall != null) && (mSmall.mTimes.length == 0))
		{
			s = 1.0;
		}
		else
		{
			s = 0.0;	// guess
		}

		return (s);
	}

	public double bandwidthScore()
	{
		double s;

		// A non-positive stored score falls back to 1.0, i.e. bandwidth is assumed fine.
		if (mBandwidthScore > 0.0)
		{
			s = Math.min(mBandwidthScore, 1.0);
		}
		else
		{
			s = 1.0;	// guess
		}

		return (s);
	}

	/**
	 * Return the bandwidth estimate.
	 */
	public double bandwidth()
	{
		double bps;

		// A positive stored estimate wins. Otherwise, with big average 40 and small average 50,
		// the result is 100000000.
		if (mBandwidth > 0)
		{
			bps = mBandwidth;
		}
		else if ((mBig == null) || (mSmall == null))
		{
			bps = 0.0;
		}
		else if (mBig.mAverage <= mSmall.mAverage)
		{
			bps = 100000000;	// big pings no slower than small ones: assume a fast link
		}
		else
		{
			bps = 0;	// guess
		}

		return (bps);
	}

	/**
	 * Return average for compatibility to old-style echoes
	 */
	public double getLegacyAvg() 
	{
		return ((mSmall != null) ? mSmall.mAverage : 0);
	}

	/**
	 * Return std dev for compatibility to old-style echoes
	 */
	public double getLegacyStddev()
	{
		return ((mSmall != null) ? mSmall.mStddev : 0);
	}

	/**
	 * Return number sent overall for compatibility to old-style echoes
	 */
	public int getLegacyPings()
	{
		return mSent;
	}

	/**
	 * Return number received answers overall for compatibility to old-style echoes
	 */
	public int getLegacySuccess()
	{
		return ((mSmall != null) ? mSmall.mTimes.length : 0);
	}

	/**
	 * Print overall results.
	 */
	@Override
	public String toString()
	{	
		int big = 0;
		int small = 0;

		if (mSmall != null)
		{
			small = mSmall.mTimes.length;
		}

		if (mBig != null)
		{
			big = mBig.mTimes.length;
		}

		// Prints the raw stored fields, not the fallback scores. Bandwidth is divided by 1024, so
		// 2048000 prints as 2000.0.
		return String.format(Locale.US,
		    "Sent: %d; Received big/small: %d/%d; Congestion: %.3f; Bandwidth Kbps/score: %.1f/%.3f",
		    mSent, big, small, mCongestionScore, (mBandwidth / 1024), mBandwidthScore);
	}

	/**
	 * Turn results into a HashMap.
	 */
	public HashMap<String,Object> map() 
	{
		HashMap<String,Object> m = new HashMap<String,Object>();

		// The map holds the derived values with fallbacks applied, unlike toString.
		m.put(BANDWIDTH_ESTIMATE, bandwidth());
		m.put(BANDWIDTH_SCORE, bandwidthScore());
		m.put(CONGESTION_SCORE, congestionScore());
		// Rounded to four decimals: 12.345678 becomes 12.3457.
		m.put(SMALL_PING_MEAN, (mSmall != null) ? (Math.round(mSmall.mAverage * 10000.0) / 10000.0) : 0.0);
		m.put(SMALL_PING_STANDARD_DEVIATION, (mSmall != null) ? (Math.round(mSmall.mStddev * 10000.0) / 10000.0) : 0.0);
		m.put(SMALL_PING_REQUESTS, mSent);
		m.put(SMALL_PING_RESPONSES, (mSmall != null) ? mSmall.mTimes.length : 0);
		m.put(LARGE_PING_MEAN, (mBig != null) ? (Math.round(mBig.mAverage * 10000.0) / 10000.0) : 0.0);
		m.put(LARGE_PING_STANDARD_DEVIATION, (mBig != null) ? (Math.round(mBig.mStddev * 10000.0) / 10000.0) : 0.0);
		// The large request count reuses mSent, the same value as the small request count.
		m.put(LARGE_PING_REQUESTS, mSent);
		m.put(LARGE_PING_RESPONSES, (mBig != null) ? mBig.mTimes.length : 0);

		return (m);
	}
}
