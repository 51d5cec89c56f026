/*
 * Blocking FIFO queue of messages shared between threads: enqueue appends under the list's monitor
 * and wakes one waiter, while dequeue removes the oldest message, waiting first if the list is
 * empty.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.ArrayList;

public class HotspotMQueue {
	private static final String TAG = "HotspotMQueue";
	
  	public static class HotspotMQueueMsg {
  		int  				what;
  		Object  			obj;
  		int  				arg1;
  		
  		public String toString() {
  			return "... what=" + what + " obj="+ obj + " " + arg1;  
  			}
  		}

  	
  	ArrayList <HotspotMQueueMsg> mQueue;
  	
	public HotspotMQueue() {
		mQueue = new ArrayList<HotspotMQueueMsg>();
	}
	
	public void enqueue(HotspotMQueueMsg msg) {

		synchronized(mQueue) {
			mQueue.add(msg);
			// One notify per added message wakes a single waiting consumer.
			mQueue.notify();
		}
	}

	public HotspotMQueueMsg dequeue(long timeout) {
	    HotspotMQueueMsg msg = null;

		synchronized(mQueue) {
			if (mQueue.size() < 1) {
		    	try {	
		    		// -1 waits without timeout
		    		if (timeout == -1) {
		        		mQueue.wait();
		    		} else {
		    			mQueue.wait(timeout);
		    		}
		    	} catch(InterruptedException e) { 
		    	    Hotspot.hotspotLog(TAG, "msgDequeue: interrupted... " + e);
		    	    return null;
		    	}	
			}
			// The wait happens only once, so after a timeout or an early wakeup an empty list
			// yields null. A timeout of 0 also waits without limit, as Object.wait does.
			if (mQueue.size() > 0) {
				msg = mQueue.get(0);
				mQueue.remove(0);
			}
		}

	    Hotspot.hotspotLog(TAG, "Dequeued message " + msg);

		return msg;
	}
}
