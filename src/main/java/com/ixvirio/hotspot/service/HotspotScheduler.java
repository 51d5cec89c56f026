/*
 * Keeps a persisted, per-type schedule of work items for the hotspot service and runs the due ones
 * in a background pass. evaluateTaskQueue starts at most one pass at a time. The pass dequeues
 * items whose time falls within a few seconds of now and builds a task object from each item's
 * type, used as a class name. It sorts the tasks by priority and lets each produce its next item
 * before running it, usually on a thread of its own. Threaded tasks are tracked by type in a
 * shared table that the pass polls while waiting for completion. Schedule changes and
 * SharedPreferences run times are written under one lock, and each change to the schedule rewrites
 * a text file that the constructor reads back.
 */
package com.ixvirio.hotspot.service;

import static com.ixvirio.hotspot.core.Hotspot.hotspotLog;
import static com.ixvirio.hotspot.core.Hotspot.hotspotLogStackTrace;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.ixvirio.hotspot.core.TrafficStats;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicBoolean;

public class HotspotScheduler
{
	private static final String TAG = "HotspotScheduler";
	
	/**
	 * Name of the schedule file inside the directory chosen by getSchedulerFile.
	 */
	private static final String SCHEDULER_FILENAME = "scheduler.data";
	private static final String PREV_RUN_TIME_PREF = "HOTSPOTSCHEDULER_PREV_RUN_TIME";
	private static final String NEXT_RUN_TIME_PREF = "HOTSPOTSCHEDULER_NEXT_RUN_TIME";
	/**
	 * Slack for the clock check in dequeueReadyItems: the clock counts as moved back only when now
	 * is more than five minutes behind the stored previous run time.
	 */
	private static final int    PREV_RUN_TIME_DELTA = (5 * 60 * 1000);		// 5 minutes
	/**
	 * Look-ahead window: an item counts as due if its time is at most this far past now, so an
	 * item due a few seconds after the pass starts still runs in that pass.
	 */
	private static final int    NEXT_RUN_TIME_DELTA = 6000;             	// 6 seconds
	/**
	 * Upper bound used by waitForTasksToComplete before it gives up.
	 */
	private static final long    MAX_WAIT_COMPLETION_TIME = 30 * 1000L;		// 30 seconds

	/**
	 * Separates type, scheduled time and parameter list within one saved record; loadSchedule
	 * splits on the same strings.
	 */
	private static final String FIELD_DELIMITER = ":::111:::";
	private static final String PARAMETER_DELIMITER = ":::222:::";
	/**
	 * Written in place of the parameter list when an item has none, and recognised on load.
	 */
	private static final String FIELD_NULL_VALUE = "<null>";
    
	private HotspotService mHotspotService;
	/**
	 * Keyed by item type, so the table holds at most one item per type.
	 */
	private Hashtable<String,HotspotSchedulerItem> mScheduledItemTable;
	/**
	 * The list returned by the most recent dequeue, exposed through previousItems.
	 */
	private ArrayList<HotspotSchedulerItem> mPreviousScheduledItems;
	/**
	 * Maps the type of each task running in a thread started by executeWithThread to its start
	 * time in milliseconds.
	 */
	private Hashtable<String,Long> mRunningTasksTable;
	/**
	 * Guards edits to the schedule and running-task tables and the preference writes.
	 */
	private Object mSyncObj;
	
	/**
	 * Monitor that waitForTasksToComplete waits on in 250 ms steps between checks.
	 */
	private Object mThreadTaskComplete;
	
	// Add any tasks that must complete before next tasks execute
	private String[] mEssentialTasksToComplete = {
			HotspotProfileUpdateTask.TYPE,
			HotspotScanListTask.TYPE,
			HotspotPeriodicQOSTask.TYPE,
			HotspotPeriodicLoginTask.TYPE,
			HotspotPeriodicRadioControlTask.TYPE
	};
	
	/**
	 * True while a pass thread is active; set by compareAndSet in evaluateTaskQueue and cleared in
	 * its finally block.
	 */
	private AtomicBoolean mRunning = new AtomicBoolean();
	
	
	public HotspotScheduler(HotspotService hotspotService)
	{
		mHotspotService = hotspotService;
		mSyncObj = new Object();
		mThreadTaskComplete = new Object();
		mScheduledItemTable = new Hashtable<String,HotspotSchedulerItem>(32);
		mPreviousScheduledItems = new ArrayList<HotspotSchedulerItem>();
		mRunningTasksTable = new Hashtable<String,Long>(8);
		// Loading here means items persisted by an earlier service instance are in the table
		// before the first pass runs.
		loadSchedule();
	}
	
	public long getPreviousSchedulerRunTime()
	{
		SharedPreferences prefs = mHotspotService.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		long ts = prefs.getLong(PREV_RUN_TIME_PREF, 0);
		// A missing or zero value means no run has been recorded, so the caller gets the current
		// time.
		if (ts <= 0) {
			// No previous time, fall back to current time
			Date now = new Date();
			ts = now.getTime();
		}
		
		return ts;
	}
	
	public void setPreviousSchedulerRunTime()
	{
		synchronized(mSyncObj) {
			long ts = System.currentTimeMillis();
			SharedPreferences prefs = mHotspotService.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefedit = prefs.edit();
			prefedit.putLong(PREV_RUN_TIME_PREF, ts);
			// commit writes synchronously, so the value is stored before the lock is released.
			prefedit.commit();
		}
	}
	
	public long getNextSchedulerRunTime()
	{
		SharedPreferences prefs = mHotspotService.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		long ts = prefs.getLong(NEXT_RUN_TIME_PREF, 0);
		if (ts <= 0) {
			// No next time, use current time + alarm period
			long period = mHotspotService.getHotspotPolicy().getValueInteger("scheduler-alarm-period", 60) * 1000;
			Date now = new Date();
			ts = now.getTime() + period;
		}
		
		return ts;
	}
	
	public void setNextSchedulerRunTime()
	{
		synchronized(mSyncObj) {
			long period = mHotspotService.getHotspotPolicy().getValueInteger("scheduler-alarm-period", 60) * 1000;
			// With the default policy and a current time T, the stored next run time is T + 60000.
			long ts = System.currentTimeMillis() + period;
			SharedPreferences prefs = mHotspotService.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefedit = prefs.edit();
			prefedit.putLong(NEXT_RUN_TIME_PREF, ts);
			prefedit.commit();
		}
	}
	
	private void clearNextSchedulerRunTime()
	{
		synchronized(mSyncObj) {
			SharedPreferences prefs = mHotspotService.getContext().getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefedit = prefs.edit();
			// Zero makes getNextSchedulerRunTime fall back to now plus the alarm period.
			prefedit.putLong(NEXT_RUN_TIME_PREF, 0);
			prefedit.commit();
		}
	}
	
	public boolean isRunning()
	{
		return mRunning.get();
	}
	
	public boolean scheduleItemExists(String type)
	{
		return mScheduledItemTable.containsKey(type);
	}
	
	/**
	 * Returns true only when both arguments are non-null and every entry of types appears among
	 * the items' types; an empty types array gives true. For items of types QOS, Login and Profile
	 * with types {QOS, Login} the result is true; items holding only QOS give false.
	 */
	public static boolean includesMultipleTypes(List<HotspotSchedulerItem> items, String[] types) 
	{
		boolean result = false;
		
		if (types != null && items != null) {
			result = true;
			Hashtable<String,Boolean> includedTypes = new Hashtable<String,Boolean>();
			
			for (int i = 0; i < items.size(); i++) {
				HotspotSchedulerItem item = items.get(i);
				includedTypes.put(item.getType(), new Boolean(true));
			}
			
			for (int i = 0; i < types.length; i++) {
				if (!includedTypes.containsKey(types[i])) {
					result = false;
				}
			}
		}
		
		return result;
	}
	
	public void clear()
	{
		synchronized(mSyncObj) {
			// Only the in-memory table is emptied; the schedule file keeps its contents until the
			// next save.
			mScheduledItemTable.clear();
		}
	}
	
	public void addRunningTask(String id)
	{
		synchronized(mSyncObj) {
			// Adding a type that is already present replaces its start time.
			mRunningTasksTable.put(id, new Long((new Date()).getTime()));
		}
	}
	
	public void removeRunningTask(String id)
	{
		synchronized(mSyncObj) {
			mRunningTasksTable.remove(id);
		}
	}
	
	public boolean containsRunningTask(String id)
	{
		return mRunningTasksTable.containsKey(id);
	}
	
	public ArrayList<HotspotSchedulerItem> allItems()
	{
		ArrayList<HotspotSchedulerItem> allItems = new ArrayList<HotspotSchedulerItem>();
	    
	    synchronized(mSyncObj) {
			Collection<HotspotSchedulerItem> schedItems = mScheduledItemTable.values();
			// A copy, so callers can iterate it while the table keeps changing.
			allItems = new ArrayList<HotspotSchedulerItem>(schedItems);
	    }
	    
	    return allItems;
	}
	
	public ArrayList<HotspotSchedulerItem> previousItems()
	{
		synchronized (mSyncObj) {
			// Returns the stored list itself rather than a copy; dequeueReadyItems replaces this
			// reference on each call instead of editing the list.
			return mPreviousScheduledItems;
		}
	}
	
	public void evaluateTaskQueue()
	{
		// compareAndSet lets only one caller start a pass; a call made while a pass is running
		// just logs and returns.
		if (mRunning.compareAndSet(false, true)) {
			Thread t = new Thread() {
				@Override
				public void run()
				{
					try {
						long startTime = System.currentTimeMillis();

						Date startProcessing = new Date();
						hotspotLog(TAG, String.format("start evaluating scheduler task queue @ %s", startProcessing));
						
						// Perform the radio checks before running the tasks
						mHotspotService.doWifiRadioEnableCheck();
						// Radio enable and disable checks run before any task so tasks see the
						// radio state they leave behind.
						mHotspotService.doWifiRadioDisableCheck();
						
						if (pendingTasksExist()) {
							hotspotLog(TAG, String.format("pending tasks exist!"));
							hotspotLog(TAG, String.format("%s", pendingTaskData()));
						}

						// Get the items ready to execute from the queue and perform it
						processReadyTasks();
						
						// Wait until certain subset of tasks are completed
						boolean timedOut = waitForTasksToComplete(mEssentialTasksToComplete);
						
						if (timedOut) {
							hotspotLog(TAG, String.format("timed out waiting for tasks to complete"));
							// After a timeout every running-task entry is forgotten, so later
							// waits do not count those tasks as pending even if their threads are
							// still going.
							clearPendingTasks();
						}
						
						// Network evaluation runs only when CVN is enabled, auto-connect is
						// enabled and the service is not in passive mode.
						if (mHotspotService.cvnDisabled() || !mHotspotService.autoConnectEnabled() || mHotspotService.passiveMode()) {
							hotspotLog(TAG, "evaluateNetwork(): CVN is disabled or AutoConnect is disabled");
						} else {
							mHotspotService.getIntelligentNetworkManager().evaluateNetwork();
						}
						
						mHotspotService.printCommaSeparatedLTEStats();
						
						// Update WiFi octet counts.
						HotspotStatistics hs = mHotspotService.getHotspotStatistics();
						TrafficStats ts = new TrafficStats();
						long wifiTxBytes = ts.getWifiTxBytes();
						long wifiRxBytes = ts.getWifiRxBytes();
						// Current WiFi transmit and receive byte counts from TrafficStats are
						// passed to the service statistics on every pass.
						hs.recordWiFiTx(wifiTxBytes);
						hs.recordWiFiRx(wifiRxBytes);

						Date stopProcessing = new Date();
						hotspotLog(TAG, String.format("stop evaluating scheduler task queue @ %s", stopProcessing));
						long duration = (stopProcessing.getTime() - startProcessing.getTime()) / 1000;
						hotspotLog(TAG, String.format("processing time for scheduler task queue = %d sec", duration));
						long busyTime = System.currentTimeMillis() - startTime;
						// The pass's wall time in milliseconds is added to the service's
						// accumulated wait time.
						mHotspotService.setHotspotServiceAccumulatedWaitTime(
								mHotspotService.getHotspotServiceAccumulatedWaitTime() + busyTime);
					} catch (Throwable t) {
						hotspotLogStackTrace(TAG, t);
					} finally {
						// Runs even when the pass throws, matching the increment made before the
						// thread started; mRunning is cleared before the re-run check so
						// runSchedulerNow can start a new pass.
						mHotspotService.getOutstandingThreads().decrementAndGet();
						HotspotService.signalWaitObject();
						mRunning.set(false);
						
						// See if the current time is already passed the scheduled time. If so, immediately run scheduler
						long now = System.currentTimeMillis();
						long next = getNextSchedulerRunTime();
						// For example, with a stored next time of T + 60000 and a pass ending at T
						// + 65000 the scheduler runs again at once; with no stored time the getter
						// returns now plus the period, so no re-run happens.
						if (next <= now) {
							hotspotLog(TAG, "Previous run exceeded scheduling interval; re-running immediately");
							mHotspotService.runSchedulerNow();
						}
					}
				}
			};
		
			// Counted before start so the decrement in the thread's finally block always follows a
			// matching increment.
			mHotspotService.getOutstandingThreads().incrementAndGet();
			t.start();
		}
		else {
			hotspotLog(TAG, "Scheduler already running");
		}
	}
	
	// The current queue that is going to be run is an array of objects, at this point we just need
	// to print their values for debugging
	private String queueData(List<HotspotSchedulableTask> list) 
	{
		// Lists tasks by the text after the last dot of their type, in the order given.
		String data = "Scheduler Queue [ ";
		for (int i = 0; i < list.size(); i++) {
			HotspotSchedulableTask task = list.get(i);
			data += getSimpleTypeName(task.getType()) + " ";
		}
		data += "]"; 
		return data;		
	}

	// Forget all tasks currently tracked as running
	private void clearPendingTasks() 
	{
		hotspotLog(TAG, "clearing saved prefs for next scheduler time ");
		// Only the running-task table is emptied; the schedule itself is untouched.
		mRunningTasksTable.clear();
	}
	
	// Debug output for pending task queue
	private String pendingTaskData()
	{
		String data = "Pending Task Queue [ ";
		Enumeration<String> enumKey = mRunningTasksTable.keys();
		while (enumKey.hasMoreElements()) {
			String key = enumKey.nextElement();
			Long time = mRunningTasksTable.get(key);
			data += getSimpleTypeName(key) + " ";
		}
		data += "]";
		return data;
	}

	
	// Determine if there are still any pending tasks that have not finished
	private boolean pendingTasksExist()
	{
		// True if any task of any type is still registered as running.
		if (mRunningTasksTable.isEmpty()) {
			return false;
		}
		else {
			return true;
		}
	}
	
	// Determine if any of the given tasks (or any task when none are given) are still running
	private boolean pendingTasksToComplete(String[] taskTypes)
	{
		// With a type list, true if any listed type is running; with null, true if anything is
		// running; an empty list gives false.
		boolean pending = false;
		
		if (taskTypes != null) {
			for (int i = 0; i < taskTypes.length; i++) {
				String task = taskTypes[i];
				if (containsRunningTask(task)) {
					pending = true;
					break;
				}
			}
		}
		else if (mRunningTasksTable.size() > 0) {
			pending = true;
		}
		
		return pending;
	}
	
	
	// Wait for a set of tasks to complete
	private boolean waitForTasksToComplete(String[] taskTypes)
	{
		// Returns true on timeout or when the wait throws, and false once nothing listed is
		// pending; the check runs before the first wait, so an idle table returns false
		// immediately. With 250 ms waits and a 30 s limit, it makes about 120 checks before giving
		// up.
		boolean timedOut = true;
		
		synchronized(mThreadTaskComplete) {
			long start = System.currentTimeMillis();
	
			while(pendingTasksToComplete(taskTypes)) {
				try {
					mThreadTaskComplete.wait(250);
				} catch (Exception e) {
					return timedOut;
				}
				long now = System.currentTimeMillis();
				if ((now - start) >= MAX_WAIT_COMPLETION_TIME) {
					return timedOut;
				}
			}
		}
		
		timedOut = false;
		return timedOut;
	}
		

	// Retrieve elements from the queue that are ready and perform them
	private void processReadyTasks() 
	{
		// Get a list of what is ready to execute
		ArrayList<HotspotSchedulerItem> items = dequeueReadyItems();
		
		// A null or empty ready list makes the pass do nothing here.
		if (items != null && items.size() != 0) {

			// True when periodic QoS and periodic login are due in the same pass; the login task
			// then receives a skip-qos flag and the QoS task is not executed.
			boolean skipPeriodicQoS = 
				HotspotScheduler.includesMultipleTypes(items, 
						new String[] { HotspotPeriodicQOSTask.TYPE, 
									   HotspotPeriodicLoginTask.TYPE });
		
			// Seed queue with all the items ready to run
			ArrayList<HotspotSchedulableTask> tasks = new ArrayList<HotspotSchedulableTask>();
	        
	        for (int i = 0; i < items.size(); i++) {
	        	try {
		        	HotspotSchedulerItem item = items.get(i);
		        	
		        	if (item.getType().equals(HotspotPeriodicLoginTask.TYPE)) {
		        		// Stored as the text "true" or "false" through the boolean overload.
		        		item.addParameter("skip-qos", skipPeriodicQoS);
		        	}
		
		        	// The type must be a fully qualified class name with a public constructor
		        	// taking a scheduler item and the service; on any failure the item is logged
		        	// and dropped, because it has already been removed from the table.
		        	String className = item.getType();
		
		        	@SuppressWarnings("unchecked")
					Class<HotspotSchedulableTask> taskClass = (Class<HotspotSchedulableTask>)Class
					        		.forName(className);
		        	
		        	// Get constructor without accessing private modifiers
		        	Constructor<HotspotSchedulableTask> constructor = taskClass.getConstructor(HotspotSchedulerItem.class, HotspotService.class);
		
		        	// Instantiate a new object with the constructor
		        	HotspotSchedulableTask task = constructor.newInstance(item, mHotspotService);
		        	
		        	tasks.add(task);
	        	} catch (Exception e) {
	        		hotspotLogStackTrace(TAG, e);
	        	}
	        }
        	
			// Sort the queue in priority order
			List<HotspotSchedulableTask> prioritizedTasks = sortByPriority(tasks);
		
			// Print out queue for debugging
			hotspotLog(TAG, queueData(prioritizedTasks));

			// Execute each task in a thread if they are to be executed in parallel, or else run in current thread
	        HotspotSchedulableTask task = null;
	        for (int i = 0; i < prioritizedTasks.size(); i++) {
	        	try {
		        	Date now = new java.util.Date();
		        	task = prioritizedTasks.get(i);

		        	// See if the task should be rescheduled

		        	HotspotSchedulerItem hsitem = task.getNextSchedulerItem();
		        	if (hsitem != null) {
		        		addScheduleItem(hsitem);
		        		hotspotLog(TAG, "scheduling " + task.getType() + " for " + new Date(hsitem.getScheduledTime()));
		        	}
		        	else {
		        		hotspotLog(TAG, String.format("not rescheduling %s", task.getType()));
		        	}

		        	// Execute the task, but bypass execution for periodic QoS
		        	if (task.getType().equals(HotspotPeriodicQOSTask.TYPE) && skipPeriodicQoS) {
					    hotspotLog(TAG, "skip executing task " + HotspotPeriodicQOSTask.TYPE + " @ " + now.getTime());
		        	}
		        	else {
        		        hotspotLog(TAG, "executing task " + task.getType() + " @ " + now.getTime());
            			// An exclusive task waits for every running task; if that wait times out,
            			// the running table is cleared and this task does not execute in this
            			// pass.
            			if (task.priority() == HotspotSchedulableTask.EXCLUSIVE_PRIORITY) {
                			if (waitForTasksToComplete(null)) {
            					hotspotLog(TAG, String.format("timed out waiting for tasks to complete"));
   
         						// If they haven't finished, clear the pending task table
           						clearPendingTasks();
                			}
                			else {
                				task.executeWithThread();
                			}
                		} else {
                			task.executeWithThread();
                		}
		        	}        		
	        	} catch (Exception e) {
	        		// Errors are logged per task so one failure does not stop the remaining tasks
	        		// in the list.
	        		if (task != null) {
	        			hotspotLog(TAG, String.format("error executing task %s", task.getType()));
	        		} else {
	        			hotspotLog(TAG, String.format("null task"));
	        		}
	        		hotspotLogStackTrace(TAG, e);
	        	}
	        } // for next task
		} // end if
	}
	
    private ArrayList<HotspotSchedulerItem> dequeueReadyItems() 
    {
    	return dequeueReadyItems(false);
    }
    
    /**
     * With peekOnly true the due items are returned but left in the table and the file is not
     * rewritten.
     */
    private ArrayList<HotspotSchedulerItem> dequeueReadyItems(boolean peekOnly)
    {
        ArrayList<HotspotSchedulerItem> readyItems = new ArrayList<HotspotSchedulerItem>();
        long period = mHotspotService.getHotspotPolicy().getValueInteger("scheduler-alarm-period", 60) * 1000;
        long now = System.currentTimeMillis();
        long lastRunTime = getPreviousSchedulerRunTime();
        long nextRunTime = getNextSchedulerRunTime();
        
        // Check to see if clock has been moved back in time
        if ((now + PREV_RUN_TIME_DELTA) < lastRunTime) {
        	hotspotLog(TAG, "dequeueReadyItems(), clock appears to have moved back in time");
        	
        	// Arbitrarily choose to run all scheduler items
    		Collection<HotspotSchedulerItem> schedItems = mScheduledItemTable.values();
    		// Every item is returned regardless of its time, and the table is emptied unless
    		// peeking.
    		readyItems = new ArrayList<HotspotSchedulerItem>(schedItems);
    		if (!peekOnly) {
        		clear();
    		}
        }
        else
        {
	        boolean changeMade = false;
	        synchronized(mSyncObj) {
	        Iterator<Entry<String,HotspotSchedulerItem>> itr = mScheduledItemTable.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<String, HotspotSchedulerItem> entry = itr.next();
				HotspotSchedulerItem item = entry.getValue();
				
				// See if it is time to run, which is true when:
				// Running time is less than or equal to current time PLUS NEXT_RUN_TIME_DELTA.
				// A stored time may also already be in the past.
				long runTime = item.getScheduledTime();
				// For now = 100000, an item at 105000 is due (100000 + 6000 = 106000), and one at
				// 107000 is not; any past time is also due.
				if (runTime <= (now + NEXT_RUN_TIME_DELTA)) {
					changeMade = true;
					readyItems.add(item);
					
					if (!peekOnly) {
						// Removing through the iterator avoids breaking the ongoing iteration over
						// the table.
						itr.remove();
					}
				}
			}
			if (changeMade && !peekOnly) {
				// Saved with expired entries included, so items left in the table are kept in the
				// file even when their time has passed.
				saveSchedule(true);
			}
	        }
        }
        
        // Replaced on every call, peeks included.
        mPreviousScheduledItems = readyItems;
        
        return readyItems;
    }
    
    public void addScheduleItem(String type, long schedTime)
    {
    	synchronized(mSyncObj) {
			HotspotSchedulerItem item = new HotspotSchedulerItem(type, schedTime);
			// Builds an item with no parameters; a type that is already scheduled is ignored.
			addScheduleItem(item);
    	}
    }
    
    public void addScheduleItem(HotspotSchedulerItem item)
    {
    	if (item != null) {
    		synchronized(mSyncObj) {
        		// Key by type as there can only be one instance of task
    			String type = item.getType();
    			// An existing item of the same type wins; rescheduleItem is the way to replace it.
    			if (!mScheduledItemTable.containsKey(type)) {
    				mScheduledItemTable.put(type, item);
    				saveSchedule(true);
    			}
    		}
    	}
    }
    
    public void rescheduleItem(String type, long schedTime)
    {
    	// Key by type as there can only be one instance of task
    	HotspotSchedulerItem item = new HotspotSchedulerItem(type, schedTime);
    	// The new item carries no parameters, so any parameters of the item it replaces are
    	// dropped.
    	rescheduleItem(item);
    }
    
    public void rescheduleItem(HotspotSchedulerItem item, long schedTime) 
    {
    	if (item != null) {
    		// Changes the time on the caller's item object itself before storing it.
    		item.setScheduledTime(schedTime);
    		rescheduleItem(item);
    	}
    }
    
    public void rescheduleItem(HotspotSchedulerItem item)
    {
    	if (item != null) {
    		synchronized(mSyncObj) {
        		// Key by type as there can only be one instance of task
    			String type = item.getType();
    			if (mScheduledItemTable.containsKey(type)) {
    				mScheduledItemTable.remove(type);
    			}
    			// Inserts or replaces the item of this type, then rewrites the file.
    			mScheduledItemTable.put(type, item);	
    			saveSchedule(true);
    		}
    	}
    }
    
    /**
     * Removes every item whose type is not listed; null removes all. With types {A} and a table of
     * A, B and C, only A remains. Only the in-memory table changes; the file reflects it after the
     * next save.
     */
    public void cancelAllScheduleItemExcluding(String[] exclType)
    {
    	synchronized(mSyncObj) {
	        Iterator<Entry<String,HotspotSchedulerItem>> itr = mScheduledItemTable.entrySet().iterator();
			while (itr.hasNext()) {
				boolean skipEntry = false;
				Map.Entry<String, HotspotSchedulerItem> entry = itr.next();
				HotspotSchedulerItem item = entry.getValue();
				String type = item.getType();
				
				if (exclType != null) {
					for (int i = 0; i < exclType.length && !skipEntry; i++) {
						if (type.equals(exclType[i])) {
							skipEntry = true;
						}
					}
				}
				
				if (!skipEntry) {
					itr.remove();
				}
			}
    	}
    }

    public void cancelScheduleItem(String type)
    {
    	synchronized(mSyncObj) {
			// The file is rewritten only when an item of this type was present.
			if (mScheduledItemTable.containsKey(type)) {
				mScheduledItemTable.remove(type);
				saveSchedule(true);
			}
    	}
    }
    
    public static class HotspotSchedulerItem
    {
	    /**
	     * The type doubles as the table key and, in processReadyTasks, as the class name of the
	     * task to build.
	     */
	    protected String mType;
	    /**
	     * Time in milliseconds since the epoch, compared with System.currentTimeMillis.
	     */
	    protected long mScheduledTime;
	    /**
	     * Parameters loaded from the file are always strings; the typed getters parse them from
	     * their text.
	     */
	    protected Hashtable<String,Object> mParams;
	    
    	public HotspotSchedulerItem() 
    	{
    		mType = null;
    		mScheduledTime = 0;
    		mParams = null;
    		mParams = new Hashtable<String,Object>();
    	}
    	
    	public HotspotSchedulerItem(String type, long schedTime) 
    	{
    		mType = type;
    		mScheduledTime = schedTime;
    		mParams = new Hashtable<String,Object>();
    	}
        
    	public HotspotSchedulerItem(String type, long schedTime, String key, Object value) 
    	{
    		mType = type;
    		mScheduledTime = schedTime;
    		mParams = new Hashtable<String,Object>();
    		mParams.put(key, value);
    	}
    	
        public String getType() 
        {
        	return mType;
        }
        
        public void setType(String type) 
        {
        	mType = type;
        }
        
        public long getScheduledTime()
        {
        	return mScheduledTime;
        }
        
        public void setScheduledTime(long schedTime)
        {
        	mScheduledTime = schedTime;
        }
        
        public Hashtable<String,Object> getParameters()
        {
        	return mParams;
        }
        
        public String getParameter(String key)
        {
        	// Returns the text of the stored value, or null when the key is absent.
        	String value = null;
        	if (mParams != null) {
        		if (mParams.containsKey(key)) {
        			value = mParams.get(key).toString();
        		}
        	}
        	return value;
        }
        
        public int getParameterAsInteger(String key)
        {
        	// Returns -1 when the key is absent or its value is not an integer, such as "abc",
        	// which cannot be told apart from a stored -1.
        	int i = -1;
        	try
        	{
	        	if (mParams != null) {
	        		if (mParams.containsKey(key)) {
	        			i = Integer.parseInt(mParams.get(key).toString()); 
	        		}
	        	}
        	}catch (Exception e){
        		hotspotLog(TAG, e.toString() );
        	}
        	return i;
        }
        
        public boolean getParameterAsBoolean(String key)
        {
        	// Boolean.parseBoolean gives true only for "true" in any case, so any other text or a
        	// missing key gives false.
        	boolean b = false;
        	try
        	{
	        	if (mParams != null) {
	        		if (mParams.containsKey(key)) {
	        			b = Boolean.parseBoolean(mParams.get(key).toString()); 
	        		}
	        	}
        	}catch (Exception e){
        		hotspotLog(TAG, e.toString() );
        	}
        	return b;
        }
        
        public void clearParameters()
        {
        	mParams.clear();
        }
        
        public void addParameter(String key, Object value)
        {
        	mParams.put(key, value);
        }
        
        public void addParameter(String key, long value)
        {
        	// Stored as text so the value matches what loadSchedule reads back.
        	String sval = String.valueOf(value);
        	mParams.put(key, sval);
        }
        
        public void addParameter(String key, boolean value)
        {
        	String sval = String.valueOf(value);
        	mParams.put(key, sval);
        }
        
        @Override
		public String toString() 
		{
        	// Produces one record of the file: for type "a.B", time 1000 and parameter
        	// skip-qos=true the result is "a.B:::111:::1000:::111:::skip-qos,true"; with no
        	// parameters the last field is "<null>".
        	String out = mType;
        	out += FIELD_DELIMITER;
        	out += mScheduledTime;
        	out += FIELD_DELIMITER;
        	
        	if (mParams.isEmpty()) {
        		out += FIELD_NULL_VALUE;
        	}
        	else {
        		Iterator<Entry<String,Object>> itr = mParams.entrySet().iterator();
    			int count = 0;
    			while (itr.hasNext()) {
    				Map.Entry<String,Object> entry = itr.next();
    				if (count > 0) {
    					out += PARAMETER_DELIMITER;
    				}
    				// Parameter keys must not contain a comma, since loadSchedule splits each pair
    				// at its first comma; values may contain commas.
    				out += entry.getKey() + "," + entry.getValue().toString();
    				count++;
    			}
        	}
        	
			return out;
		}
    }
    
    private void loadSchedule()
    {
    	hotspotLog(TAG, "loadSchedule() called");
    	BufferedReader reader = null;
    	
    	// Each non-empty line must hold the type, the time and the parameter field. Any parse
    	// error, such as a missing field or a non-numeric time, stops the load and deletes the
    	// file, while items read before the error stay in the table.
    	synchronized(mSyncObj) {
	    	try {
		    	File schedulerFile = getSchedulerFile();
		    	if (schedulerFile != null) {
	    			reader = new BufferedReader(new FileReader(schedulerFile));
		    		
			    	// ready() stays true while buffered data remains, so the loop ends at end of
			    	// file.
			    	while(reader.ready()) {
			    		String record = reader.readLine();
			    		record = record.trim();
			    		
			    		if (record.length() > 0) {
				    		HotspotSchedulerItem item = new HotspotSchedulerItem();
				    		
				    		// The first two components are the type and schedule time, which are
				    		// followed by an optional string list of parameters in the format of
				    		// delimited key,value pairs
				    		String[] field = record.split(FIELD_DELIMITER);
				    		String type = field[0];
				    		item.setType(type);
				    		long schedTime = Long.parseLong(field[1]);
				    		item.setScheduledTime(schedTime);
				    		
				    		String paramstr = field[2];
				    		
				    		if (!paramstr.equals(FIELD_NULL_VALUE)) {
					    		String[] params = paramstr.split(PARAMETER_DELIMITER);
					    		
				    			for (int paramIndex = 0; paramIndex < params.length; paramIndex++) {
					    			int index = params[paramIndex].indexOf(",");
					    			
					    			// A parameter entry without a comma is skipped.
					    			if (index != -1) {
					    				String key = params[paramIndex].substring(0, index);
					    				String value = params[paramIndex].substring(index + 1);
					    				item.addParameter(key, value);
					    			}
					    		}
				    		}
				    		
				    		// A later line of the same type replaces an earlier one.
				    		mScheduledItemTable.put(type, item);	
			    		}
			    	}
		    	}
	    	} catch (Exception e) {
	    		try {
		    		// If something terrible happened, remove the schedule file
		    		// If you can't close out the reading of the file, assume close has already happened
		    		// Setting reader to null allows the finally clause to know not to close it again
		    		if (reader != null) {
		    			reader.close();
		    			// Nulled so the finally block does not close the reader a second time.
		    			reader = null;
		    		}
		    		File schedulerFile = getSchedulerFile();
		    		if (schedulerFile != null) {
		    			schedulerFile.delete();
		    			hotspotLog(TAG, "removing schedule file: " + schedulerFile.getAbsolutePath());
		    		}
	    		} catch (Exception be) {
	    			hotspotLogStackTrace(TAG, be);
	    		}
	    		hotspotLogStackTrace(TAG, e);
	    	} finally {
		    	try {
		    		if (reader != null) {
		    			reader.close();
		    		}
		    	} catch (Exception e) {
		    		hotspotLogStackTrace(TAG, e);
		    	}
	    	}
    	}
    }
    
    public void saveSchedule()
    {
    	saveSchedule(false);
    }
    
    /**
     * Rewrites the whole file from the table; with saveExpiredEntries false, items whose time is
     * already past are left out.
     */
    public void saveSchedule(boolean saveExpiredEntries)
    {
    	BufferedWriter writer = null;
    	
    	synchronized(mSyncObj) {
	    	try {
	        	Date now = new java.util.Date();
	        	File schedulerFile = getSchedulerFile();
	        	if (schedulerFile != null) {
		        	writer = new BufferedWriter(new FileWriter(schedulerFile));
		    		
	    	        Iterator<Entry<String,HotspotSchedulerItem>> itr = mScheduledItemTable.entrySet().iterator();
	    			while (itr.hasNext()) {
	    				Map.Entry<String, HotspotSchedulerItem> entry = itr.next();
	    				HotspotSchedulerItem item = entry.getValue();

		            	// For now = 1000, an item at 900 is written only when saveExpiredEntries
		            	// is true, while one at 1000 is always written.
		            	if (saveExpiredEntries || item.getScheduledTime() >= now.getTime()) {
							String data = item.toString();
							writer.write(data, 0, data.length());
							writer.newLine();	            		
		            	}
					}
	    	   }
	    	} 
	    	catch (Exception e) {
	    		hotspotLogStackTrace(TAG, e);
	    	} 
	    	finally {
		    	try {
		    		if (writer != null) {
		    			// Flushed and closed in finally so records written before an error still
		    			// reach the file.
		    			writer.flush();
		    			writer.close();
		    		}
		    	} catch (Exception e) {
		    		hotspotLogStackTrace(TAG, e);
		    	}
	    	}
    	}
    }
	
	/**
	 * Sort the queue for execution according to priority
	 * 
	 * @param list
	 *            The unsorted element queue
	 */
	private List<HotspotSchedulableTask> sortByPriority(List<HotspotSchedulableTask> list)
	{
		// Orders by priority() ascending: HIGHEST_PRIORITY (-10) runs first and EXCLUSIVE_PRIORITY
		// (100) last; Collections.sort is stable, so equal priorities keep their dequeue order.
		Collections.sort(list, new Comparator<HotspotSchedulableTask>() {
			@Override
			public int compare(HotspotSchedulableTask e1, HotspotSchedulableTask e2)
			{
				int result = 0;
				
				int priority1 = e1.priority();
				int priority2 = e2.priority();

				if (priority1 < priority2) {
					result = -1;
				} else if (priority1 == priority2) {
					result = 0;
				} else if (priority1 > priority2) {
					result = 1;
				}
				return result;
			}
		});
		
		return list;
	}
	
    /**
     * Returns the schedule file, creating its directory and an empty file when needed, or null
     * when either cannot be created or an exception occurs.
     */
    private File getSchedulerFile()
    {
    	File file = null;
    	
    	try {
	    	HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
	    	Context ctx = mHotspotService.getContext();
	        String dbfile;
	        
	    	// The external path is the external storage root followed by
	    	// ixvirio/databases/scheduler.data; otherwise the file sits directly in the app's
	    	// files directory.
	    	if (hotspotPolicy.getValueBoolean("scheduler-use-external-db")) {
		    	File rootFolder = Environment.getExternalStorageDirectory();
		    	dbfile = rootFolder.getAbsolutePath() + File.separator + 
		    			 "ixvirio" + File.separator +
		    			 "databases" + File.separator +
		    			 SCHEDULER_FILENAME;
	    	}
	    	else {
		    	File rootFolder = ctx.getFilesDir();
	    		dbfile = rootFolder.getAbsolutePath() + File.separator + SCHEDULER_FILENAME;
	    	}
	    	
	    	file = new File(dbfile);
	        
	        if (!file.getParentFile().exists()) {
	        	if (!file.getParentFile().mkdirs()) {
	        		hotspotLog(TAG, "getScheduleFilePath failed to create directory: " + file.getParentFile().getAbsolutePath());
	        		file = null;
	        	}
	        }
	        if (file != null) {
		        if (!file.exists()) {
		        	if (!file.createNewFile()) {
		        		hotspotLog(TAG, "getScheduleFilePath failed to create empty schedule file: " + file.getAbsolutePath());
		        		file = null;
		        	}
		        }
	        }
    	} catch (Exception e) {
    		hotspotLogStackTrace(TAG, e);
    		file = null;
    	}
    	
        return file;
    }
	
    private String getSimpleTypeName(String name)
    {
    	// "com.a.B" gives "B"; a name without a dot is returned whole, because lastIndexOf gives
    	// -1.
    	return name.substring(name.lastIndexOf('.') + 1);
    }
	
    /*
     * ------------------------
     *     Task Base Class
     * ------------------------
     */
    public static class HotspotSchedulableTask
    {
        private static final String TAG = "HotspotSchedulableTask";

        /**
         * Priorities sort ascending, so a smaller value runs earlier; EXCLUSIVE_PRIORITY is the
         * largest, so such tasks run after all others in a pass.
         */
        public static int INVALID_SCHEDULE_TIME = -1;
        public static int LOWEST_PRIORITY = 10;
        public static int LOW_PRIORITY = 5;
        public static int NORMAL_PRIORITY = 0;
        public static int HIGH_PRIORITY = -5;
        public static int HIGHEST_PRIORITY = -10;
        public static int EXCLUSIVE_PRIORITY = 100; // Waits for running tasks to finish before executing
        public static double UPPER_BOUND_SCHEDULER_THRESHOLD = 0.66; // Fraction of the alarm period used to pick the base schedule time
        
        protected final HotspotService mHotspotService;
        protected HotspotSchedulerItem mSchedulerItem = null;
        protected int mPriority;

        public HotspotSchedulableTask(HotspotService hotspotService)
        {
            mHotspotService = hotspotService;
            mSchedulerItem = null;
            mPriority = NORMAL_PRIORITY;
        }

        /**
         * processReadyTasks builds tasks through this signature by reflection, so subclasses need
         * a public constructor with the same parameters.
         */
        public HotspotSchedulableTask(HotspotSchedulerItem item, HotspotService hotspotService) {
            mHotspotService = hotspotService;
            mSchedulerItem = item;
            mPriority = NORMAL_PRIORITY;
        }

        public String getType() 
        {
        	// The base returns null; subclasses return their type, which keys both the schedule
        	// table and the running-task table.
        	return null;
        }
        
        public static long getBaseScheduleTime()
        {
        	// Returns INVALID_SCHEDULE_TIME (-1) when no service instance exists.
        	long bst = INVALID_SCHEDULE_TIME;
        	HotspotService service = HotspotService.getInstance();

        	if (service == null) {
        		hotspotLog(TAG, "service unavailable");
        	}
        	else {
        		//
        		// The base schedule time is the previous scheduler run time
        		// while that run is recent enough, otherwise the next
        		// scheduler run time.
        		// 
        		long now = System.currentTimeMillis();
        		HotspotScheduler scheduler = service.getHotspotScheduler();
        		HotspotPolicy policy = service.getHotspotPolicy();
        		long prevSchedTime = scheduler.getPreviousSchedulerRunTime();
        		long nextSchedTime = scheduler.getNextSchedulerRunTime();
        		long period = policy.getValueInteger("scheduler-alarm-period", 60) * 1000;
        		long delta = now - prevSchedTime;
        		if (delta < 0) {
        			delta = 0; // clock went back in time
        		}
        		// With the default period of 60000 ms the threshold is 39600 ms: a previous run 30
        		// s ago gives the previous run time, and one 50 s ago gives the next run time.
        		if (delta <= (UPPER_BOUND_SCHEDULER_THRESHOLD * period)) {
        			bst = prevSchedTime;
        		}
        		else {
        			bst = nextSchedTime;
        		}
        	}
        	
        	return bst;
        }
        
        public long getNextScheduleTime()
        {
        	// -1 means the base task proposes no next time.
        	return INVALID_SCHEDULE_TIME;
        }
        
        public HotspotSchedulerItem getSchedulerItem()
        {
        	return mSchedulerItem;
        }
        
        // A subclass should override this method if the next scheduled item
        // should be different from the current item. If a subclass supports
        // rescheduling, this typically means making a call to getNextScheduleTime,
        // followed by creating a new scheduler item with that time.
        public HotspotSchedulerItem getNextSchedulerItem()
        {
        	// Returning null makes processReadyTasks log that the task is not rescheduled.
        	return null;
        }
        
        public void execute() 
        {
        }
        
        public void executeWithThread()
        {
        	if (mHotspotService == null) {
        		hotspotLog(TAG, "service unavailable");
        	}
        	else {
        		// A task that runs its own thread executes on the caller's thread and is not
        		// entered in the running table, so waits do not see it unless it registers itself.
        		if (usesOwnThread()) {
        			execute();
        		}
        		else {
        			// For threads that do not take care of themselves,
        			// track when a thread started and is running. Or
        			// currently this is set up so that tasks using their
        			// own thread have to explicitly handle these
        			try {
                		// Registered before the thread starts, so a wait that begins right
                		// afterwards already sees the task as pending.
                		mHotspotService.getHotspotScheduler().addRunningTask(getType());

                		Thread t = new Thread() {
                			@Override
                			public void run() {
                				try {
                    				execute();
                				} catch (Throwable t) {
                					hotspotLogStackTrace(TAG, t);
                				} finally {
                					// Removing the entry in finally lets waits end even when
                					// execute throws.
                					mHotspotService.getHotspotScheduler().removeRunningTask(getType());
                	    			// Signal the HotspotService that it might now be ready to wake.
                	        		mHotspotService.getOutstandingThreads().decrementAndGet();
                	        		HotspotService.signalWaitObject();
                				}
                			}
                		};
                		
                		mHotspotService.getOutstandingThreads().incrementAndGet();
                		t.start();
        			} catch (Exception e) {
        				// If creating or starting the thread throws, the entry is removed so it
        				// does not hold up later waits.
        				mHotspotService.getHotspotScheduler().removeRunningTask(getType());
        			}
        		}
        	}
        }
        
        public void setPriority(int priority)
        {
        	mPriority = priority;
        }
        
        public boolean usesOwnThread()
        {
        	return false;
        }

		public int priority()
		{
			// The base reports NORMAL_PRIORITY; subclasses override this to change their place in
			// the sorted order or to request exclusive execution.
			return NORMAL_PRIORITY;
		}
    }

}
