/*
 * Keeps one synchronized flag telling whether a database update is running. tryUpdate is the
 * atomic test-and-set for claiming the update, update sets the flag unconditionally, and finished
 * clears it. Each successful claim must be paired with finished, or later tryUpdate calls keep
 * returning false.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

/**
 * This class is a monitor to track when updates on the database are running.
 */

public class UpdateDbMonitor {
	private static String TAG = "UpdateDbMonitor";
	private boolean updating = false;
	
	synchronized public boolean updating(){
		Hotspot.hotspotLog(TAG, "updating() " + this.updating);
		return this.updating;
	}
	
	synchronized public void update(){
		Hotspot.hotspotLog(TAG, "before update() " + this.updating);
		this.updating = true;
		Hotspot.hotspotLog(TAG, "after update() " + this.updating);
	}

	synchronized public boolean tryUpdate(){
		boolean result;
		Hotspot.hotspotLog(TAG, "tryUpdate() " + this.updating);
		if( this.updating ){
			Hotspot.hotspotLog(TAG, "tryUpdate() " + "return false - updating is " + updating);
			result = false;
		}else{
			this.updating = true;
			Hotspot.hotspotLog(TAG, "tryUpdate() " + "return true - updating is " + updating);
			result = true;
		}
		return result;
	}

	synchronized public void finished(){
		Hotspot.hotspotLog(TAG, "finished() " + this.updating);
		this.updating = false;
		Hotspot.hotspotLog(TAG, "finished() " + this.updating);
	}
	
}
