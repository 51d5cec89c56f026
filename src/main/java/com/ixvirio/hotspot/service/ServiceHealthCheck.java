package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class implements the service health check.
 *
 */
public class ServiceHealthCheck {

    /** This TAG variable identifies the output from this class in the logs. */
    private static final String TAG = "ServiceHealthCheck";

    /** This class was written to generate statistics related to the service file descriptors. */
    public static class FileDescriptorCounter {
	/** The default FD high threshold. */
	private static final int FD_HIGH_DEFAULT = 700;
	/** The max. FD limit. */
	private static final int FD_MAX = 1024;
	/** The FD threshold about which to break and warn. */
	private static final int FD_MAX_REPORTME = 1000;

	/** The path to this process' FD list. */
	private static final String FD_THIS_PROCESS = "/proc/self/fd";

	/** The level about which the FD count should warn. */
	private int highThreshold;

	/**
	 * Count the number of entries in the specified directory.
	 *
	 * @param threshold the level about which the FD count should warn.
	 * @return a new FileDescriptorCounter with the counts populated;
	 *         null on error.
	 */
	public static FileDescriptorCounter countFiles(int threshold) {
	    // Stays null only if building the counter throws. An unreadable directory instead makes
	    // listFiles() return null, which becomes count -1.
	    FileDescriptorCounter fdc = null;

	    try {
		File file = new File(FD_THIS_PROCESS);
		File[] contents = file.listFiles();

		fdc = new FileDescriptorCounter(contents, threshold);
	    } catch (Exception e) {
		Hotspot.hotspotLog(TAG, "FileDescriptorCounter.countFiles() : "+e.toString());
		// leaving fdc as null
	    }

	    return fdc;
	}

	/**
	 * Count the number of entries in the specified directory.
	 *
	 * The default FD threshold will be used unless the user
	 * explicitly sets the threshold through the other countFiles() method.
	 *
	 * @return a new FileDescriptorCounter with the simple counts populated;
	 *         weighted counts will be populated upon first request;
	 *         null on error.
	 */
	public static FileDescriptorCounter countFiles() {
	    return countFiles(FD_HIGH_DEFAULT);
	}

	/** Cacheing the results. */
	private int count;
	/** Cacheing the results. */
	private TreeMap<Integer,Set<String>> weightedCount;
	/** Cacheing the results. */
	private File[] files;

	/** This constructor is not available to the public. */
	private FileDescriptorCounter(File[] contents, int threshold) {
	    files = contents;
	    // -1 marks an unreadable listing. isCountHigh() is then false for any positive threshold,
	    // and the weighted count is empty.
	    count = (files == null) ? -1 : files.length;
	    weightedCount = null;
	    highThreshold = threshold;
	}

	/** Return the simple count of the number of FD entries. */
	public int getCount() {
	    return count;
	}

	/**
	 * @return a boolean indicating whether this count of FD is high.
	 */
	public boolean isCountHigh() {
	    boolean high = false;

	    // Inclusive: with the default 700, exactly 700 descriptors counts as high.
	    if (count >= highThreshold) {
		high = true;
	    }

	    return high;
	}

	/**
	 * @return a boolean indicating whether this count of FD is near the
	 * hardcoded maximum.
	 */
	public boolean isCountNearMax() {
	    boolean near = false;

	    // Inclusive and fixed, independent of highThreshold.
	    if (count >= FD_MAX_REPORTME) {
		near = true;
	    }

	    return near;
	}

	/**
	 * Compute the weighted count.
	 *
	 * The weighted count gives you a count per unique FD name.  The
	 * computation can take a while, especially if the file path is not
	 * resolvable.
	 *
	 * The weighted count buckets are sorted in ascending order.  You
	 * probably want to walk the TreeMap in reverse.
	 *
	 * @return the generated hashmap; empty (0 entries) on error.  Missing
	 *         path translations are indicated by a "UNRESOLVED_" prefix.
	 */
	private TreeMap<Integer,Set<String>> computeWeightedCount() {
	    TreeMap<Integer,Set<String>> wcr = null;

	    // Counts of 0 or -1 give an empty map without touching files.
	    if (count < 1) {
		wcr = new TreeMap<Integer,Set<String>>();
	    } else {
		HashMap<String,Integer> wc = new HashMap<String,Integer>();

		// weigh up all that we found
		for (int i = 0; i < count; ++i) {
		    String path_name;
		    try {
			// Canonical paths resolve the /proc/self/fd links, so descriptors open on the same
			// target collapse into one key.
			path_name = files[i].getCanonicalPath();
		    } catch (Exception e) {
			// the entry is locked or otherwise unknown
			path_name = "UNRESOLVED_"+files[i].getPath();
		    }

		    // Example: three descriptors on the same path leave that path mapped to 3.
		    Integer currCount = wc.get(path_name);
		    if (currCount == null) {
			wc.put(path_name, 1);
		    } else {
			currCount = currCount + 1;
			wc.put(path_name, currCount);
		    }
		}

		// run through our first pass structure
		// build the output structure that is sorted by score
		Set<Map.Entry<String,Integer>> fpe = wc.entrySet();
		Iterator<Map.Entry<String,Integer>> fpeIt = fpe.iterator();

		// Inverted structure: the key is the count and the value is the set of paths with that
		// count, e.g. {1:{a,b}, 3:{c}}.
		wcr = new TreeMap<Integer,Set<String>>();

		// run through each of the 1st pass entries
		while (fpeIt.hasNext()) {
		    Map.Entry<String,Integer> fpeItEntry = fpeIt.next();
		    Integer rank = fpeItEntry.getValue();
		    // This local shadows the files field. Inside this loop, files is the bucket set.
		    Set<String> files = wcr.get(rank);
		    if (files == null) files = new HashSet<String>();

		    files.add(fpeItEntry.getKey());

		    wcr.put(rank, files);
		}
	    }

	    return wcr;
	}

	/**
	 * Request the weighted count.
	 *
	 * This will generate the weighted count unless it has already been done.
	 *
	 * The weighted count gives you a count per unique FD name.
	 *
	 * @return the generated hashmap; may be empty (0 entries) on error.
	 */
	public TreeMap<Integer,Set<String>> getWeightedCount() {
	    TreeMap<Integer,Set<String>> wcr;

	    // Computed once and cached. The listing itself was fixed at construction, so a recount
	    // needs a new countFiles() call.
	    if (weightedCount == null) {
		wcr = computeWeightedCount();
		weightedCount = wcr;
	    } else {
		wcr = weightedCount;
	    }

	    return wcr;
	}

	/**
	 * Print the weighted FD count in descending FD count order.
	 *
	 * Let me stress - this is the FD count in descending order.
	 */
	public void printWeightedCount(StringBuilder dst) {
	    TreeMap<Integer,Set<String>> rankedSet = getWeightedCount();
	    // The descending view prints the highest counts first.
	    NavigableMap<Integer,Set<String>> rankedList = rankedSet.descendingMap();

	    Set<Map.Entry<Integer,Set<String>>> _rankedList = rankedList.entrySet();
	    Iterator<Map.Entry<Integer,Set<String>>> rlIt = _rankedList.iterator();

	    dst.append("FD Counts (count, name):\n");

	    while (rlIt.hasNext()) {
		Map.Entry<Integer,Set<String>> rlItEntry = rlIt.next();
		Integer rank = rlItEntry.getKey();
		Set<String> files = rlItEntry.getValue();

		Iterator<String> filesIt = files.iterator();
		while (filesIt.hasNext()) {
		    // One line per path, e.g. "3, <path>". Paths sharing a count print in hash-set order.
		    dst.append(rank);
		    dst.append(", ");
		    dst.append(filesIt.next());
		    dst.append('\n');
		}
	    }
	}
    }
}
