package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.core.TrafficStats;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service
{

	private static HotspotService mServiceContext = null;
	private static Context mContext = null;

	private Hotspot mHotspot = null;
	private HotspotConnectionHistory mHotspotConnectionHistory = null;
	private HotspotRadioControl mHotspotRadioControl = null;
	private WiFiManager mWm = null;
	private HotspotStatistics mHotspotStatistics = null;
	private IntelligentNetworkManager mIntelligentNetworkManager = null;
	private HotspotQoE.WifiQoEOverride mWifiQoEOverride = null;
	public boolean mEulaNoticeDisplayed = false;
	private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
	private HotspotOftSeenStore mOftSeenStore = null; 
	
	private long mAliveCheckStart = 0;
	private HotspotPolicy mHotspotPolicy = null;
	
	HotspotMQueue mMq = null;

	private int EWFN_CPID;
	
	private class HotspotBroadcastReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
    		try {
	    		mOutstandingThreads.incrementAndGet();
	    		
	    		// hand the intent over to the message queue for processing
	        	HotspotMQueue.HotspotMQueueMsg msg = 
	        			new HotspotMQueue.HotspotMQueueMsg(); 
	        	msg.obj = intent;
	         	msg.what = 1;
	         	mMq.enqueue(msg);
     		} catch (Exception e) {
    			Hotspot.hotspotLog("HotspotService", "Exception trying to queue intent in HotspotBroadcastReceiver.onReceive()");
    		}
		}
		
		private void handleIntent(Context context, Intent intent) {
    		try {
    			Hotspot.hotspotLog("HotspotService", "recieved intent:"+intent.getAction());
    			processIntent(context, intent);
     		} catch (Exception e) {
    			Hotspot.hotspotLog("HotspotService", "Exception trying to process intent in HotspotBroadcastReceiver.onReceive()");
    			Hotspot.hotspotLogStackTrace("HotspotService", e);
    		}
		}
		
		@SuppressLint("CommitPrefEdits")
		private void processIntent(Context context, Intent intent)
		{
		
			String intentPackage = intent.getPackage();
		
	    	// Ignore all intents not intended for possible consumption by this application.
	    	
	    	if ((!intent.getAction().equals(Intent.ACTION_SCREEN_ON))&&
	    			((intentPackage == null) || 
	    			(! intentPackage.equals(context.getPackageName()))))
	    	{
	    		Hotspot.hotspotLog("HotspotService",
	    				String.format("HotspotBroadcastReceiver: foreign intent (%s), returning", intent.getAction()));
	    		return;
	    	}
	    		
	    	String action = intent.getAction();
	    	HotspotService hotspotservice = HotspotService.getInstance();
	    	int gts = -1;
	    	
	    	if(hotspotservice != null) {
	    		gts = hotspotservice.getGlobalTCState();
	    		Hotspot.hotspotLog("HotspotService", "process Intent T&C State="+gts);
	    		if(!hotspotservice.getGlobalTCAccepted() && !hotspotservice.mEulaNoticeDisplayed) {	   		    			    			
	    	       	HotspotNotificationManager.getInstance().showGlobalEULA();
		        }
	    	}
	    	if (handleAggregateReport()) {
	    		hotspotAggregateReport();
	    	}
	    	Hotspot.hotspotLog("HotspotService", "Received: " + action);
			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				Hotspot.hotspotLog("HotspotService", "Received Screen ON");
				runSchedulerNow(true);
				return;
			}

			if (action.equals("com.ixvirio.hotspot.hotspotService.action.HYSTERESIS_UPDATE")) {
				Hotspot.hotspotLog("HotspotService", "Received : ACTION_HYSTERESIS_UPDATE");
				HysteresisHelper.handleHysteresisState(intent);
		      }
		      else if (action.equals("com.ixvirio.hotspot.LOGIN_STARTED")) {
		         handleHotspotState(0,intent);
		      }
		      else if (action.equals("com.ixvirio.hotspot.LOGIN_FAILED")) {
		         handleHotspotState(1,intent);
		      }
		      else if (action.equals("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT")) {
		         handleHotspotState(2,intent);
		      }
		      else if (action.equals("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED")) {
		    	  // handle autologin / login not required
		         handleHotspotState(3,intent);	         

		      }
		      else if (action.equals("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT")) {
		          handleHotspotState(11,intent);
		      }
		      else if (action.equals("com.ixvirio.hotspot.LOGIN_SUCCESSFUL")) {
		         handleHotspotState(4,intent);
		      }
		      else if (action.equals("com.ixvirio.hotspot.LOGOUT_FAILED")) {
		         handleHotspotState(5,intent);
		      }
		      else if (action.equals("com.ixvirio.hotspot.LOGOUT_STARTED")) {
		         handleHotspotState(6,intent);
		      }
		      else if (action.equals("com.ixvirio.hotspot.LOGOUT_COMPLETED")) {
		         handleHotspotState(7,intent);
		      }
		      else if (action.equals("com.ixvirio.hotspot.ALIVE")) {
		         handleHotspotState(8,intent);
		      }
		      // negative alive result
		      else if (action.equals("com.ixvirio.hotspot.NOT_ALIVE")) {
		         handleHotspotState(9,intent);
		      }
		      else if (action.equals("com.ixvirio.hotspot.ALIVE_STARTED")) {
		         handleHotspotState(10,intent);
		      }
		      else if (action.equals("com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY"))  {

					// clear the device id and go back to the registration state
					setSignupComplete(false);
					SharedPreferences sp =
							mContext.getSharedPreferences("hotspot", Context.MODE_PRIVATE);
					SharedPreferences.Editor spe = sp.edit();

					saveString(spe, "device-id", null);
					spe.commit();
					registrationStateChanged("unknown");


			  }
			  else if(action.equals("com.ixvirio.hotspot.REGISTRATION_CHANGE")){
				  	String registered = intent.getStringExtra("registered");
				    Hotspot.hotspotLog("HotspotService", "Registration state: " + registered);
				    registrationStateChanged(registered);
					mAliveCheckStart = System.currentTimeMillis();
			  }
			  else if(action.equals("com.ixvirio.hotspot.SOFTWARE_UPDATE"))  {
				  int icon = ResourceHelper.getId(mContext, "status_alert");
				  HotspotNotificationManager.getInstance().displayUpdateNotification(icon, intent);
			  }
			  else if(action.equals("com.ixvirio.hotspot.CONFIG_UPDATE")) {
		    	  handlePolicyUpdates(context, intent);
		      }
		}
		
		private void handlePolicyUpdates(Context context, Intent intent) {
			mHotspotPolicy.reloadPolicy();
		    Hotspot.CoreConfiguration config = initializeCoreConfig();
		    mHotspot.reloadHotspotPolicy(config);
		    try { 
       	    	Hotspot.hotspotLog("HotspotService","NEW CONFIG: "+mHotspotPolicy.toString());
		    	HotspotPolicy oldPolicy = new HotspotPolicy(mContext, true);
       	    	Hotspot.hotspotLog("HotspotService", "OLD CONFIG: "+oldPolicy.toString());
       	    	
       	      // stats policy
       	      TrafficStats.setMobileInterfaces(mHotspotPolicy.getValueString("mobile-interfaces"));

       	      TrafficStats.setAllStatsPolicies(mHotspotPolicy.getDictOfDicts("traffic-stats"));
       	      
      	    	// check CPID for change
      	    	int new_cpid = mHotspotPolicy.getValueInteger("ewfn-cpid");
      	    	if (new_cpid != EWFN_CPID) {
      	    		EWFN_CPID = new_cpid;
      	    		if (cpidChanged()) {
      	    			handleCpidChange();
      	    		}
      	    	}
      	    	
      	    	if (mHotspotConnectionHistory != null) {
	       	    	int newcap = mHotspotPolicy.getValueInteger("connection-history-capacity");
	       	    	if (newcap > 0) {
	       	    		if (mHotspotConnectionHistory.getCapacity() != newcap)
	       	    			mHotspotConnectionHistory.setCapacity(newcap);
	       	    	}
      	    	}
      	    	mWifiQoEOverride.updatePolicy();
      	    	mIntelligentNetworkManager.updatePolicy();
      	    	HotspotNotificationManager nmgr = HotspotNotificationManager.getInstance();
      	    	if (! nmgr.notificationsEnabled())
      	    		nmgr.hideNotification(true);
      	    	
      	    	if (mHotspotPolicy.getValueBoolean("network-throughput-test-enabled"))
      	    		mHotspotStatistics.scheduleThroughputTest();
      	    	else
      	    		mHotspotStatistics.cancelThroughputTest();
      	    	
      	    	if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled() && haveLocationPermission()) {
      	    		if (mHotspotConnectionHistory == null) {
      	    			Hotspot.hotspotLog("HotspotService", "enabling HotspotConnectionHistory");
      	    			mHotspotConnectionHistory = new HotspotConnectionHistory(mServiceContext, 
      	        				mHotspotPolicy.getValueInteger("connection-history-capacity"),
      	        				mHotspotPolicy.getValueInteger("connection-history-capacity"),
      	        				false, false, Hotspot.deviceId());
      	    			if (cvnDisabled()) {
      	    				handleConnectionHistoryConnectionStateChange(null);
      	    			}		
      	    		}
      	    		else if (mHotspotConnectionHistory.isDisabled()) {
      	    			mHotspotConnectionHistory.reopen(false);
      	    			mHotspotConnectionHistory.setDisabled(false);
      	    		}
      	    	}
      	    	else if (! mHotspotRadioControl.isRadioControlLocationHistoryEnabled()) {
      	    		if (mHotspotConnectionHistory != null) {
      	    			mHotspotConnectionHistory.setDisabled(true);
      	    			mHotspotConnectionHistory.removeDatabase();
      	    		}
      	    		else
      	    			HotspotConnectionHistory.removeDatabase(mServiceContext);
      	    	}
      	    	
      	    	if (oldPolicy.getValueInteger("max-grey-shade") != mHotspotPolicy.getValueInteger("max-grey-shade")) {
      	    		mHotspot.hotspotSetMaxGreyShade(mHotspotPolicy.getValueInteger("max-grey-shade"));
      	    		Hotspot.hotspotLog("HotspotService","Grey shade from server changed - clear permanent blacklist");
      	    		clearTCState();
      	    		getScanList().clearBlacklist();
      	    	}
								
      	    	if (oldPolicy.getValueInteger("passive")  != mHotspotPolicy.getValueInteger("passive")) {
      	    		int configmode = mHotspotPolicy.getValueInteger("passive");
      	    		boolean passiveModeDefault = ResourceHelper.getBoolean(context, "passive_mode_default", Boolean.valueOf(false));

      	    		boolean mode;
      	    		
      	    		// negative: use the resource default, positive: passive, zero: active
      	    		if (configmode < 0)
      	    			mode = passiveModeDefault;
      	    		else if (configmode > 0)
      	    			mode = true;
      	    		else
      	    			mode = false;
      	    		
      	    		setPassiveMode(mode);
      	    		Hotspot.hotspotLog("HotspotService","X-Radio Passive mode changed to: "+mode);
      	    		if (mode) {
      	    			// clear OFT seen store

				  		mOftSeenStore.reset();
      	    			trimPreferredList(-1, true);
      	    			cancelQosTest();
      	    			HotspotNotificationManager.getInstance().hideNotification(true);
	    				HotspotNotificationManager.getInstance().hideTCNotification();
	    				HotspotNotificationManager.getInstance().hidePostLoginNotification();
      	    			updateUI(oldPolicy);
      	    		}
      	    		else {
      	    			HotspotNotificationManager.getInstance().showNotification();
      	    			updateUI(oldPolicy);
      	    			activeQosTest();
      	    		}
      	    		mHotspotRadioControl.turnRadioControl(! mode);
      	    	}
      	    	    		
                if (oldPolicy.getValueBoolean("cvn-disabled") != mHotspotPolicy.getValueBoolean("cvn-disabled")) {     	    			    	  
      	    	
              		boolean newMode = false;
              		if (mHotspotPolicy.getValueBoolean("cvn-disabled") || mHotspotPolicy.getValueInteger("passive") > 0 ) {
              			newMode = true;
              		}	
              		if (newMode) { // now disabled 
              			trimPreferredList(-1, true);
              			Hotspot.hotspotLog("HotspotService","CVN now disabled by policy");
              			updateUI(oldPolicy);
              			SharedPreferences myprefs = HotspotService.this.getSharedPreferences("hotspotservice", 0);
              			mHotspot.hotspotCredentialDelete(myprefs.getInt("cpid", EWFN_CPID));
              		}
              		else {
              			Hotspot.hotspotLog("HotspotService","CVN now enabled by policy");         			
              			updateUI(oldPolicy);
              			updateSliderPolicy();
              			if (! mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false)) {
              				Hotspot.hotspotLog("HotspotService", "enableEasywifiForAccount failure");
              				return;
              			}
      				}
      	    	}

                if (oldPolicy.getValueInteger("rssi-limit-min") != mHotspotPolicy.getValueInteger("rssi-limit-min") || 
                	oldPolicy.getValueInteger("rssi-limit-max") != mHotspotPolicy.getValueInteger("rssi-limit-max")) {
                	mHotspotRadioControl.setRssiRange(
                			mHotspotPolicy.getValueInteger("rssi-limit-min"), 
                			mHotspotPolicy.getValueInteger("rssi-limit-max"));
                	Hotspot.hotspotLog("HotspotService","mRssiMin/mRssiMax changed: min is "+
                			mHotspotRadioControl.getRssiMin()+
                			" max is "+mHotspotRadioControl.getRssiMax()); 
                }
              			
                
                if (oldPolicy.getValueInteger("radio-control-policy-poll-period") != mHotspotPolicy.getValueInteger("radio-control-policy-poll-period")) {
                  if (!mWm.isWifiEnabled() && mHotspotRadioControl.isRadioControlPeriodicCheckEnabled()) {
                    mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                  }
                }
                
                if (oldPolicy.getValueInteger("radio-control-enable-disable") != mHotspotPolicy.getValueInteger("radio-control-enable-disable")) {
                	if (mHotspotPolicy.getValueInteger("radio-control-enable-disable") == 0) {
                		if (mHotspotRadioControl.isRadioControlOn())
                			mHotspotRadioControl.turnRadioControl(false);
                	}
                	else {
                		if (! mHotspotRadioControl.isRadioControlOn())
                			mHotspotRadioControl.turnRadioControl(true);
                	}
                }
                
                // remove partner networks that are no longer preferred
    			String pold = oldPolicy.getValueString("preferred-partners-networks");
    			String pnew = mHotspotPolicy.getValueString("preferred-partners-networks");
    			if (pold != null && pnew != null) {
    				if (! pold.equals(pnew)) {
    					String oldssids[] = pold.trim().split(",");
    					String newssids[] = pnew.trim().split(",");
    					for(String ossid:oldssids) {
    						boolean found = false;
    						for(String nssid:newssids) {
    							if (nssid.equals(ossid)) {
    								found = true;
    								break;
    							}
    						}
    						if (! found) {
        						Hotspot.hotspotLog("HotspotService", "removed from partner preferred networks "+ossid);
        						removeNetwork(new SSID(ossid), false);
    						}
    					}
    				}
    			} else {
    				if (pold != null) {
       					String oldssids[] = pold.trim().split(",");
    					for(String ossid:oldssids) {
    						Hotspot.hotspotLog("HotspotService", "removed from partner preferred networks "+ossid);
    						removeNetwork(new SSID(ossid), false);
    					}
    				}   					      
        		} 
    			 // always update the ui with the new policy
    			updateUI(oldPolicy);
                        
             // update vpn controller if the value of the safetynet-enabled setting have changed
                
                boolean enabledOld = oldPolicy.getValueBoolean("safetynet-enabled");
                boolean enabledNew = mHotspotPolicy.getValueBoolean("safetynet-enabled");

                if(enabledNew && (enabledNew != enabledOld)) {
                      if(!getVpnRegistered()) {
                            // only done when safetynet-enabled was switched on
                            // and we are not yet registered for VPN
                            initVPNController(); 
                            Hotspot.hotspotLog("HotspotService", "VPN: SafetyNet switched on by new policy - registering for VPN  ");
                            registerForVpn();
                      }
                }

		        HotspotAutoCredentialHandler.getInstance().handlePolicyChange(oldPolicy);
                Blackhole.getInstance().updatePolicy();
        	} 
		    catch (Exception e) {
		    	Hotspot.hotspotLog("HotspotService","update config error: "+e.toString());
		    	Hotspot.hotspotLogStackTrace("HotspotService", e);
		    }

		    if (! HotspotRadioControl.isCarrierAllowed(mContext)) {
		    	HotspotNotificationManager.getInstance().hideNotification(true);
			    HotspotNotificationManager.getInstance().hideTCNotification();
			    HotspotNotificationManager.getInstance().hidePostLoginNotification();
			    Intent newIntent = new Intent("com.ixvirio.hotspot.HotspotService.InvalidCarrier");
			    newIntent.setPackage(mContext.getPackageName());
			    mContext.sendBroadcast(newIntent);
		    }
		    else {
		    	try {
		    		doDbUpdateCheck();
		    	} catch(Exception e) {
		    		Hotspot.hotspotLogStackTrace("HotspotService", e);
               }
                        
		    }
		}
			
		public void register() 
		{
		      IntentFilter filter = new IntentFilter();

		      filter.addAction("com.ixvirio.hotspot.LOGIN_STARTED");
		      filter.addAction("com.ixvirio.hotspot.LOGIN_FAILED");
		      filter.addAction("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT");
		      filter.addAction("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED");
		      filter.addAction("com.ixvirio.hotspot.LOGIN_SUCCESSFUL");
		      filter.addAction("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT");

		      filter.addAction("com.ixvirio.hotspot.LOGOUT_FAILED");
		      filter.addAction("com.ixvirio.hotspot.LOGOUT_STARTED");
		      filter.addAction("com.ixvirio.hotspot.LOGOUT_COMPLETED");

		      filter.addAction("com.ixvirio.hotspot.ALIVE");
		      filter.addAction("com.ixvirio.hotspot.NOT_ALIVE");
		      filter.addAction("com.ixvirio.hotspot.ALIVE_STARTED");

		      filter.addAction("com.ixvirio.hotspot.REGISTRATION_CHANGE");
		      filter.addAction("com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY");
		      filter.addAction("com.ixvirio.hotspot.SOFTWARE_UPDATE");
		      
		      filter.addAction("com.ixvirio.hotspot.CONFIG_UPDATE");
		      filter.addAction(Intent.ACTION_SCREEN_ON);
		      filter.addAction("com.ixvirio.hotspot.hotspotService.action.HYSTERESIS_UPDATE");

		      LocalBroadcastManager.getInstance(mContext).registerReceiver(this, filter);
		}

		public void unregister() 
		{
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this);
		}
	};
	
}
