package com.ixvirio.hotspot.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotNetworkBind;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

public class HotspotService extends Service {
    
    
    private HotspotSessionReporter mSessionReporter;
    private Hotspot mHotspot = null;
    private HotspotScheduler mHotspotScheduler = null;
    private HotspotRadioControl mHotspotRadioControl = null;
    private VpnControllerPwf mVpnControllerPwf = null;
    private WiFiManager mWm = null;
    private IntelligentNetworkManager mIntelligentNetworkManager = null;
    private HotspotQoE mHotspotQoE = null;
    private String mCurrentSsid = null;
    private String mCurrentBssid = null;
    private static Context mContext = null;
    private boolean mLoginRunning = false;

    private static int mCurrentStatus = -1;

    private HotspotNetworkCallback mNetworkCallback;


    final Object wifiNetworkLock;
    final Object cellularLock;

    private void handleAutoConnectChange(boolean oldVal, boolean newVal)
    {
        try {
            if (oldVal) {
                if (!newVal) {
                    mHotspotScheduler.cancelAllScheduleItemExcluding(
                        new String[] {HotspotStatsUpdateTask.TYPE});
                    trimPreferredList(-1, false);
                    HotspotNotificationManager.getInstance().hideNotification(true);
                    HotspotNotificationManager.getInstance().hideTCNotification();
                    HotspotNotificationManager.getInstance().hidePostLoginNotification();
                }
            } else {
                if (newVal) {
                    bootStrapSchedulerTasks();
                    if (!autoConnectEnabled()) {
                        Hotspot.hotspotLog("HotspotService", 
                                            "handleAutoConnectChange: curator is disabled, returning");
                    } else if (mWm != null && mWm.isWifiEnabled()) {
                        if (CoreUtils.isWifiConnected(mContext, null) == false) {
                            Hotspot.hotspotLog("HotspotService", 
                                            "handleAutoConnectChange scheduling scanning");
                            scheduleScanTask(true);
                            int mstatus = ResourceHelper.getId(mContext, "status_offline");
                            String msg = selectMessage("old_wifi_not_connected", 
                                                       "wifi_not_connected");
                            postServiceNotification(msg, mstatus, 0);
                        } else {
                            doHotspotLogin();
                            String ssidval = "N/A";
                            if (mCurrentSsid != null) {
                                ssidval =  CoreUtils.unhexString(mCurrentSsid);
                            }
                            int mstatus = ResourceHelper.getId(mContext, "status_offline");
                            String msg = ResourceHelper.getString(mContext, "wifi_logged_in");
        
                            ScanList sl = getScanList();
                            ScanEntry entry = sl.entry(new SSID(mCurrentSsid, mCurrentBssid));
                            boolean isManaged = false;
                            if (entry != null) {
                                isManaged = entry.isManaged();
                            }
                            ssidval = (isManaged)
                                    ? ResourceHelper.getString(mContext, "wifi_logged_in_cvn_suffix") : ssidval;
                            String text = String.format(msg, ssidval);
                            postServiceNotification(text, mstatus, 2);
                            Hotspot.hotspotLog("HotspotService", 
                                         "handleAutoConnectChange: Scheduling periodic login");
                            schedulePeriodicLogin();
                        }
                    }
                }
            }
        } catch (Exception ee) {
            Hotspot.hotspotLogStackTrace("HotspotService", ee);
        }
        
    }
    
    private void handleNetworkNotConnected()
    {
        try {
            // make sure to fully clear state
        	Hotspot.hotspotLog("HotspotService", "handleNetworkNotConnected rescheduling scanning");
            scheduleScanTask(true);

        	if (getRegState() == 151) {
        		SharedPreferences prefs = 
        			getSharedPreferences("hotspot", MODE_PRIVATE);
        		SharedPreferences.Editor prefedit = prefs.edit();
        		prefedit.remove("registration-status");
        		prefedit.commit();
        		setSignupComplete(false);
        	}

        	Intent i = 
                new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
        	
        	i.putExtra("status", 6);
        	
        	boolean manual = manualConnect();
        	i.putExtra("manualconnect", manual);
        	Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + manual);
        	mContext.sendStickyBroadcast(i);
        	
        	Hotspot.hotspotLog("HotspotService", "No connectivity");
            HotspotNotificationManager hnm = 
                HotspotNotificationManager.getInstance();

            int mstatus = ResourceHelper.getId(mContext, "status_offline");
            String msg = selectMessage("old_wifi_not_connected", 
                                       "wifi_not_connected");
            postServiceNotification(msg, mstatus, 0);
            hnm.hideNotification(101);
            hnm.hidePostLoginNotification();
            trimPreferredList(-1, true);
            setCurrentNetwork(null, null);
            mHotspotQoE.resetQos();
            
            if (mCurrentStatus == 1) {
                mHotspot.hotspotDisconnect(false);
                mSessionReporter.sessionEnded();
            }
            setDisconnectOccurred();
            if (mWm.isWifiEnabled()) {            	
            	if  ((HotspotRadioControl.isWifiAppEnabled(mContext))
            			&& (mHotspotRadioControl.isRadioControlOn())) {
    				if (!CoreUtils.isWifiConnected(mContext, null)) {
                        Hotspot.hotspotLog("HotspotService", "X-Radio: wifi AP disconnected");
    					if (mHotspotRadioControl.getWifiEnableConnectionPeriod() == -1) {
    						mHotspotRadioControl.setWifiEnableConnectionPeriod();
    					}
    				}
    				if (mHotspotRadioControl.remainingRadioControlScans() == -1) {
                        mHotspotRadioControl.initializeRadioControlScans();
    				}
            	}
            }

            setCurrentStatus(6);

            if (isVpnPolicyEnabled()) {
                mVpnControllerPwf.vpnDisconnect();
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
        
    }
    
    private void handleNetworkConnectToWifi(WifiInfo inf) 
        throws NullPointerException
    {
        mHotspotRadioControl.wifiConnected(mContext);
        mHotspotRadioControl.clearWifiEnableConnectionPeriod();

		if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled()) {		
			if (cvnDisabled()) {	
				handleConnectionHistoryConnectionStateChange(inf, true);
			}			
		    doWifiRadioDisableCheck();
            HND.getInstance().cancelHNDNotificationAndDialog();			
		}

        SSID ssid = new SSID(inf);

        String hndssid = HotspotHNDReport.getHndSsid(mContext);
        if (hndssid != null && ssid.equals(hndssid)) {
            // Increment HND_CONNECTIONS count.
            Hotspot.hotspotLog("HotspotService", 
                         "Found HND Network for Reporting - Incr HND SETTINGS_HND_CONNECTIONS count");
            HotspotHNDReport.incCounter(mContext, "hnd-connections");	
        }

        // Remove the inserted network unless it is the one just connected
        ScanList sl = getScanList();
        SSID insertedSsid = sl.insertedSsid();

        if (insertedSsid != null && !insertedSsid.equals(ssid)) {
            Hotspot.hotspotLog("HotspotService",
                "handleNetworkConnectToWifi: Removing inserted network " + insertedSsid.toString());
            removeNetwork(insertedSsid, insertedSsid.secure().booleanValue());
        }
		
        Hotspot.hotspotLog("HotspotService", "current network entry - not in scanlist - process scan results");
        if (sl.entry(ssid, ssid.getBssid()) == null) {
            Hotspot.hotspotLog("HotspotService", "Connected network not in scan table; updating now");
            doProcessScanResults();
        }

		boolean inCvn = 
			isInProfileDbAlt(ssid, ssid.getBssid()) 
			|| getInstance().isCarrierPreferred(ssid); 

		if (!inCvn) {
            mIntelligentNetworkManager.switchReporter().recordEvent(
				SwitchReporter.Switch.TO_WIFI, 
				SwitchReporter.Reason.REMEMBERED_NETWORK);
        }

        HotspotHNDReport.clearNetwork(mContext);

        if (cvnDisabled() 
            && ((ssid.getBssid() != null && mCurrentBssid != null 
                 && !mCurrentBssid.equals(ssid.getBssid())) 
                || (mCurrentSsid != null && !ssid.equals(mCurrentSsid)))) {
            mSessionReporter.sessionEnded();
            mCurrentBssid = ssid.getBssid();
            mCurrentSsid = ssid.getString();
            boolean secure = false;
            try {
                secure = isCurrentConnectionSecure();
            } catch (SecurityUnknownException e) {
                Hotspot.hotspotLog("HotspotService", "Failed to get security for current network");
            }
            mSessionReporter.updateSessionStartValues(System.currentTimeMillis() / 1000, 
                                                      new SSID(mCurrentSsid, mCurrentBssid, secure), 
                                                      secure, 
                                                      false, 
                                                      isMobile4G(mContext));
		}

        if (ssid.getBssid() != null && mCurrentBssid != null 
            && mCurrentBssid.equals(ssid.getBssid()) && mCurrentSsid != null 
            && ssid.equals(mCurrentSsid)) {
            Hotspot.hotspotLog("HotspotService", 
                "Ignoring connection event for current Wi-Fi network");
        } else try {
            if (isInPermanentBlacklist(ssid)) {
                int mstatus = 
                    ResourceHelper.getId(mContext, "status_offline");
                String msg = selectMessage("old_wifi_not_connected", 
                                           "wifi_not_connected");
                postServiceNotification(msg, mstatus, 0);

                Hotspot.hotspotLog("HotspotService", 
                            "Network State Change, Login, Permanent Blacklist");
                setCurrentNetwork(ssid.getString(), ssid.getBssid());
                setHotspotLogin("Permanent Blacklist");
            } else if (isInBlacklist(ssid, ssid.getBssid())) {
                setBypassBlacklist(true);
                setCurrentNetwork(ssid.getString(), ssid.getBssid());
                setHotspotLogin("Blacklist");
            } else if (ssid.getBssid() != null) {
                setCurrentNetwork(ssid.getString(), ssid.getBssid());
                setBypassBlacklist(false);
            	Hotspot.hotspotLog("HotspotService", 
			           "conn event login - " + bypassBlacklist());
            	setHotspotLogin("Connectivity Event");
            }
        } catch (Exception ex2) {
            Hotspot.hotspotLog("HotspotService", "Exception handling WiFi event: " + ex2.toString());
        }
    }

    private void handleNetworkDisconnectFromWifi(WifiInfo inf) 
        throws NullPointerException
    {
        Hotspot.hotspotLog("HotspotService", "WIFI NETWORK DISCONNECT");
        if (CoreUtils.isWifiConnected(mContext, null) == false) {
    		Hotspot.hotspotLog("HotspotService", "handleNetworkDisconnectFromWifi rescheduling scanning now");
            scheduleScanTask(true);
        }
        mHotspotScheduler.cancelScheduleItem(HotspotProfileUpdateTask.TYPE);
        mLoginRunning = false;
        passiveQosTest();
        HotspotNotificationManager hnm = 
            HotspotNotificationManager.getInstance();
        String msg = selectMessage("old_wifi_not_connected", 
                                   "wifi_not_connected");
        int mstatus = ResourceHelper.getId(mContext, "status_offline");
        postServiceNotification(msg, mstatus, 0);
        hnm.hidePostLoginNotification();

        ScanList sl = getScanList();
        SSID insertedSsid = sl.insertedSsid();
        if (insertedSsid != null) {
            if (insertedSsid.equals(mCurrentSsid)) {
                Hotspot.hotspotLog("HotspotService", 
                                   "handleNetworkDisconnectFromWifi: removing inserted network " + 
                                   insertedSsid.toString());
                removeNetwork(insertedSsid, insertedSsid.secure().booleanValue());
            }
        }
        setCurrentNetwork(null, null);
        mHotspotQoE.resetQos();
        trimPreferredList(-1, true);
        if (mCurrentStatus == 1) {
            mHotspot.hotspotDisconnect(false);
            mSessionReporter.sessionEnded();
        }
        setDisconnectOccurred();

        Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
        i.putExtra("status", 6);

        boolean manual = manualConnect();
        i.putExtra("manualconnect", manual);
        Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + manual);
        mContext.sendStickyBroadcast(i);

		
        Hotspot.hotspotLog("HotspotService", "No connectivity (cellular maybe reconnecting)");		
		
		// Wi-Fi radio control
		if ((mWm.isWifiEnabled())) {
			mHotspotScheduler.cancelScheduleItem(HotspotConnectionHistory.LocationTask.TYPE);

			if  (
					(HotspotRadioControl.isWifiAppEnabled(mContext)) 
					&& (mHotspotRadioControl.isRadioControlOn()) 
					&& (!CoreUtils.isWifiConnected(mContext, null))
				) {
				Hotspot.hotspotLog("HotspotService", "X-Radio: wifi AP disconnected");
				if (mHotspotRadioControl.getWifiEnableConnectionPeriod() == -1) {
					mHotspotRadioControl.setWifiEnableConnectionPeriod();
				}
			}

			if (mHotspotRadioControl.remainingRadioControlScans() == -1) {
            	mHotspotRadioControl.initializeRadioControlScans();
			}
		}
		setCurrentStatus(6);    	
    }

    private void handleNetworkConnectOther(WifiInfo inf, int state)
        throws NullPointerException
    {
    	Hotspot.hotspotLog("HotspotService", "handleNetworkConnectOther rescheduling scanning now");
        scheduleScanTask(true);

        // if the connectivity manager signaled, trust it
        if (HotspotConnectivityManager.getInstance().getState() == NetworkInfo.State.CONNECTED) {
            ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ci = cm.getActiveNetworkInfo();
            if (ci != null && ci.getType() == state) {
                if (mCurrentStatus != 7) {
	                Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
	                i.putExtra("status", 7);
	                setCurrentStatus(7);
	                mContext.sendStickyBroadcast(i);
                }
            }
        	mSessionReporter.setMobile4G(isMobile4G(mContext));
            if (isVpnPolicyEnabled()) {
                mVpnControllerPwf.vpnDisconnect();
            }
            Hotspot.hotspotLog("HotspotService", "Cellular network");
            if (CoreUtils.isWifiConnected(mContext, inf) == false) {
                HotspotNotificationManager hnm = 
                    HotspotNotificationManager.getInstance();

                String msg = selectMessage("old_wifi_not_connected", 
                                           "wifi_not_connected");
                int mstatus = 
                    ResourceHelper.getId(mContext, "status_offline");
                postServiceNotification(msg, mstatus, 0);
                hnm.hidePostLoginNotification();
                mHotspotQoE.resetQos();

                if (mCurrentStatus == 1) {
                    mHotspot.hotspotDisconnect(false);
                    mSessionReporter.sessionEnded();
                }
                setDisconnectOccurred();
                if (mCurrentSsid != null) {
                    ScanList sl = getScanList();
                    SSID insertedSsid = sl.insertedSsid();
                    if (insertedSsid != null) {
                        if (insertedSsid.equals(mCurrentSsid)) {
                            Hotspot.hotspotLog("HotspotService", 
                                               "handleNetworkConnectOther: Removing inserted network" + 
                                               insertedSsid.toString());
                            removeNetwork(insertedSsid, insertedSsid.secure().booleanValue());
                        }
                    }
                }
                setCurrentNetwork(null, null);
            }
            setBypassBlacklist(false);
        }
    }

	@TargetApi(21)
	@Nullable
    @WorkerThread
	private Network getWifiNetworkByParsingAllNetworks(final ConnectivityManager connectivityManager, int retries) {

		synchronized (wifiNetworkLock) {
			Network wifiNetwork = null;

			try{		
				HotspotNetworkBind.logAllNetworkCapabilities(this);
				for (Network network : connectivityManager.getAllNetworks()) {
					Hotspot.hotspotLog("HotspotService", Log.INFO, "getWiFiNetwork :: net desc" + network.toString());
					NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
					Hotspot.hotspotLog("HotspotService", Log.INFO, "getWiFiNetwork :: net cap" + nc.toString());
					
					if(nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P) && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)){
						if(wifiNetwork == null) {
							Hotspot.hotspotLog("HotspotService", Log.INFO, "getWiFiNetwork ::  Wifi Network = " + network.toString());
							wifiNetwork = network;
						} else {
							Hotspot.hotspotLog("HotspotService", Log.INFO, "Found multiple WiFi networks, selected " + wifiNetwork.toString() +" ignoring " + network.toString());
						}
					}

				}				
			} catch (Exception ex) {
				Hotspot.hotspotLogStackTrace("HotspotService", ex);
				wifiNetwork = null;
                if (retries > 0) {
                    try {
                        wifiNetworkLock.wait(1000);
                    } catch(Exception e) {
                        Hotspot.hotspotLog("HotspotService", Log.INFO, "parsing network interrupted");
                    }
                    wifiNetwork = getWifiNetworkByParsingAllNetworks(connectivityManager, retries-1);
                }
			}
			return wifiNetwork;
		}
	}

	@TargetApi(23)
	@Nullable
    @WorkerThread
	private Network getCellularNetworkByParsingAllNetworks(final ConnectivityManager connectivityManager, int retries) {

		synchronized (cellularLock) {
			try{			
				for (Network network : connectivityManager.getAllNetworks()) {
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "getCellularNetwork :: net desc" + network.toString());
                    NetworkInfo ninfo = connectivityManager.getNetworkInfo(network);

					Hotspot.hotspotLog("HotspotService", Log.INFO, "getCellularNetwork ::  Network type = " + ninfo.getType());
					Hotspot.hotspotLog("HotspotService", Log.INFO, "getCellularNetwork ::  Network subtype = " + ninfo.getSubtype());



					if(ninfo.getType() == ConnectivityManager.TYPE_MOBILE){
						Hotspot.hotspotLog("HotspotService", Log.INFO, "getCellularNetwork ::  Cellular Network = " + network.toString());
						return network;
					}

					
				}				
			} catch (Exception ex) {
				Hotspot.hotspotLogStackTrace("HotspotService", ex);
			}
            if (retries > 0) {
                try {
                    cellularLock.wait(1000);
                } catch(InterruptedException e) {
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "parsing network interrupted");         
                }
                return getCellularNetworkByParsingAllNetworks(connectivityManager, retries-1);
            }
            return null;
		}
	}


	@TargetApi(23)
	@Nullable
    @WorkerThread
	private Network getWiFiNetworkUsingNetworkCallback(final ConnectivityManager connectivityManager) {
		try
		{

			if(mNetworkCallback == null)
			{
                Hotspot.hotspotLog("HotspotService", "getWiFiNetwork: Creating callback");
				try
				{ 
					mNetworkCallback = new HotspotNetworkCallback();
				} catch (Exception ex)
				{
					Hotspot.hotspotLog("HotspotService", Log.ERROR, "Failed to create Network callback");
					Hotspot.hotspotLogStackTrace("HotspotService", ex);
					return null;
				}
			} else {
				Hotspot.hotspotLog("HotspotService", "getWiFiNetwork: Re-using old callback");
			}
		} catch(Exception ex) {
			Hotspot.hotspotLogStackTrace("HotspotService", ex);
		}
		
		try
		{
			// Register the request for a network
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				NetworkRequest nr = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addCapability(NetworkCapabilities.NET_CAPABILITY_SUPL).removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED).removeCapability(NetworkCapabilities.NET_CAPABILITY_SUPL).build();

				connectivityManager.requestNetwork(nr, mNetworkCallback);
			}
		}catch(Exception ex)
		{
			Hotspot.hotspotLogStackTrace("HotspotService", ex);
		}
		try
		{ 
			mNetworkCallback.block();
		} catch (InterruptedException ee) {
            Hotspot.hotspotLog("HotspotService", "Interrupted waiting for Network object");
			Hotspot.hotspotLogStackTrace("HotspotService", ee);
		} catch (Exception ex)
		{	
			Hotspot.hotspotLogStackTrace("HotspotService", ex);
		}

		Hotspot.hotspotLog("HotspotService", "Leaving getWiFiNetwork");
		return mNetworkCallback.network();
	}
}
