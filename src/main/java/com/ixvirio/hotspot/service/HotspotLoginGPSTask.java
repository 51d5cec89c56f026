package com.ixvirio.hotspot.service;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulableTask;
import com.ixvirio.hotspot.service.HotspotScheduler.HotspotSchedulerItem;

import java.util.Date;

/**
 * The task runs in two phases. A start item (startgps true) requests location updates and
 * schedules a completion item of the same type gps-timeout seconds later. The completion item
 * (startgps false) cancels the updates and any pending item of this type.
 */
public class HotspotLoginGPSTask extends HotspotSchedulableTask {
	private static final String TAG = "HotspotLoginGPSTask";
	public static final String TYPE = HotspotLoginGPSTask.class.getName();
	
	private static final int INITIAL_TIME = 0;
	private String mBssid;
	private boolean mStartGPS;
	private static final String BSSID = "bssid";
	private static final String STARTGPS_FLAG = "startgps";
	private static final String CANCEL_FLAG = "cancel";
	
	/**
	* Constructor that is used when a HotspotSchedulerItem needs to be created for a given bssid
	* 
	* @param bssid - The bssid of the network
	* @param service - The hotspot service
	*/
	public HotspotLoginGPSTask(String bssid, HotspotService service) {
		super(service);
		mBssid = bssid;
		mStartGPS = true;
		mSchedulerItem = new HotspotSchedulerItem(getType(), 
                getNextScheduleTime());
    	mSchedulerItem.addParameter(BSSID, mBssid);
    	mSchedulerItem.addParameter(STARTGPS_FLAG, mStartGPS);    	
	}
	
	/**
	* Constructor that is used when a HotspotSchedulerItem needs to be created manually.
	* @param service - The hotspot service
	*/
	public HotspotLoginGPSTask(HotspotService service) {
		super(service);	
		mBssid = null;
		mStartGPS = true;
		mSchedulerItem = new HotspotSchedulerItem(getType(), 
                getNextScheduleTime());
    	mSchedulerItem.addParameter(BSSID, "");
    	mSchedulerItem.addParameter(STARTGPS_FLAG, mStartGPS);    	
	}
		    
	/**
	* Constructor that is typically used when an existing HotspotSchedulerItem needs to be executed
	* 
	* @param scrItem The HotspotSchedulerItem  
	* @param service The hotspot service
	*/
	public HotspotLoginGPSTask (HotspotSchedulerItem scrItem, HotspotService service) {
		super(scrItem, service);
		
		if (scrItem != null) {
			mBssid = scrItem.getParameter(BSSID);
			// A null item is treated as the cancel phase.
			mStartGPS = scrItem.getParameterAsBoolean(STARTGPS_FLAG);
		} else {
			mBssid = null;
			mStartGPS = false;
		}
	}
	
	/** return the task type */
	public String getType(){ 
		return HotspotLoginGPSTask.TYPE;
	}
		    		    
	/** 
	* Returns the item that completes this task, or null if this task is not a start.
	*/
	public HotspotSchedulerItem getNextSchedulerItem() {
		HotspotSchedulerItem lhsi = null;
		
		if (mStartGPS) {
			lhsi = new HotspotSchedulerItem(getType(), 
					getNextScheduleTime());
			lhsi.addParameter(BSSID, mBssid);
			lhsi.addParameter(STARTGPS_FLAG, false);
		}
		    	
		return lhsi;
	}

	/** 
	* Get the next scheduled time: 
	* current time + the policy's GPS timeout
	*/	 
	public long getNextScheduleTime() {
		
		long lNextRuntime = INITIAL_TIME;
		Context context = mHotspotService.getContext();
		HotspotPolicy policy = mHotspotService.getHotspotPolicy();
		
		if (context == null) {
			Hotspot.hotspotLog(TAG, "null context");
			lNextRuntime = INVALID_SCHEDULE_TIME;
		} else if (policy == null) {
			Hotspot.hotspotLog(TAG, "null policy");
			lNextRuntime = INVALID_SCHEDULE_TIME;
		} else {
			int sec = policy.getValueInteger("gps-timeout");
			// msec is computed in int arithmetic. A negative gps-timeout is rejected, and so is
			// 2,147,484 s, which overflows to a negative value. Zero schedules the task for now.
			int msec = sec * 1000;
			if (msec < 0) {
				Hotspot.hotspotLog(TAG, "invalid schedule interval");
				lNextRuntime = INVALID_SCHEDULE_TIME;
			} else {
				lNextRuntime = System.currentTimeMillis() + msec;
			}
		}
		    	
    	return lNextRuntime;
	}
	
  	public void execute() {
  		Hotspot.hotspotLog(TAG, "called execute for " + TYPE);
  		mHotspotService.getHotspotScheduler().addRunningTask(TYPE);
  		try {		
  			
  			Context context = mHotspotService.getContext();
  			// Returning here still reaches the finally block, so the running-task mark is always
  			// removed.
  			if(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && 
  					ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
  				return;
  			}
  			
  			mHotspotService.getHotspotPolicy();
  			mHotspotService.getHotspotRadioControl();
  			
	  		LocationManager locationManager = mHotspotService.getLocationManager();
	  		LocationListener locationListener = mHotspotService.getLocationListener();
	  		String locationBssid = mHotspotService.getLocationBssid();
	  		// The phase comes from the scheduler item's parameter, not from mStartGPS.
	  		boolean startGPS = mSchedulerItem.getParameterAsBoolean(STARTGPS_FLAG);
	  		    		
	  		ScanList scanList = new ScanList(mHotspotService);
	  		
			// if we are already scheduled and this is a start, then we are done;
			if (mHotspotService.getHotspotScheduler().scheduleItemExists(HotspotLoginGPSTask.TYPE) &&
					startGPS) {			
				Hotspot.hotspotLog(TAG, "task already scheduled");
				return;
			}
			
			Hotspot.hotspotLog(TAG, "task bssid = " + mBssid + "; " +
					"location bssid = " + locationBssid + "; "+
					"startGPS = " + (startGPS ? "true" : "false"));
			
	  		//	 start request gps
	  		if (startGPS) {  
	  			 	  			
    			// if the last reported network is still visible,
    			// no need to request location again
				if (locationBssid != null && (locationBssid.equals(mBssid) || scanList.isInScanList(locationBssid))) {
					Hotspot.hotspotLog(TAG, "Don't request location report: last reported network still visible");
					// cancel location updates and the pending completion
					Hotspot.hotspotLog(TAG, "canceling location updates");
					locationManager.removeUpdates(locationListener);
					mHotspotService.getHotspotScheduler().cancelScheduleItem(HotspotLoginGPSTask.TYPE);
				} else {
					// remember the bssid this location request is for
					mHotspotService.setLocationBssid(mBssid);
					    		
					// get preferences - don't request location updates if reporting is off
					SharedPreferences settings 
					  	 		= context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
					boolean reportLocations 
					            = settings.getBoolean("report-locations", true);    
					if (reportLocations) {
						    	
					    // Reporting locations is ON, request location updates
					    Hotspot.hotspotLog(TAG, "requesting location updates");
					    Criteria criteria = new Criteria();
					    criteria.setAccuracy(Criteria.ACCURACY_FINE);
						criteria.setPowerRequirement(Criteria.POWER_HIGH);
						criteria.setBearingRequired(false);
						criteria.setSpeedRequired(false);
						criteria.setAltitudeRequired(true);
						// set min time and distance
						locationManager.requestLocationUpdates(30000L,
						10.0F, 
						criteria, 
						locationListener,
						mHotspotService.getServiceLooper());
					} 
					
					// scheduling will call this again to cancel itself
				    HotspotSchedulerItem loginGPSSI = getNextSchedulerItem();
				    if (loginGPSSI != null) {	    	
				    	mHotspotService.getHotspotScheduler().addScheduleItem(loginGPSSI);
				    	Hotspot.hotspotLog(TAG, "scheduling GPS login task for completion @ " 
										+ new Date(loginGPSSI.getScheduledTime()));
				    } else {
				    	Hotspot.hotspotLog(TAG, "not scheduling GPS login task");
				    }
				}		    			
	  		} else { 
			// we are canceling
	  			Hotspot.hotspotLog(TAG, "canceling location updates");
	  			mHotspotService.getHotspotScheduler().cancelScheduleItem(HotspotLoginGPSTask.TYPE);
	  			locationManager.removeUpdates(locationListener);
				}
			} catch(Throwable t) {
				// Every Throwable is logged and not rethrown.
				Hotspot.hotspotLog(TAG, "Throwable in thread: " + t.toString());
		    	Hotspot.hotspotLogStackTrace(TAG, t);
			} finally {
				mHotspotService.getHotspotScheduler().removeRunningTask(TYPE);
			}
	  	}
}
