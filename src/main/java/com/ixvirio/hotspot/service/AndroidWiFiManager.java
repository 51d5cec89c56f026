/*
 * Wraps the platform WifiManager behind the WiFiManager interface, catching and logging every
 * failure instead of throwing it. addNetwork, enableNetwork and removeNetwork each follow their
 * change with saveConfiguration and report -1 if either step fails. Scan calls run only when
 * HotspotService reports scan permission; otherwise they do nothing or return null. The
 * access-point state is read by looking up getWifiApState and its state constants by name through
 * reflection.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Uses the native Android WifiManager. Except this class, other classes should not use the WifiManager directly.
 * The calls are enclosed in try-catch blocks and failures are logged.
 *
 */
public class AndroidWiFiManager implements WiFiManager {
	private static final String TAG = "AndroidWiFiManager";
	
	/**
	 * Obtained once in the constructor; every method delegates to it.
	 */
	private WifiManager mWm;

	public AndroidWiFiManager(Context ctx) {
		mWm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
	}
	
	/**
	 * True only when the platform reports the save succeeded. A false result and an exception both
	 * give false, which callers turn into -1.
	 */
	private boolean saveConfiguration() {
	    boolean bOk = false;

		try {
	        if (mWm.saveConfiguration()) {
	            bOk = true;
	
	        } else {
	            Hotspot.hotspotLog(TAG, "Saving configuration failed");
	        }
		}
		catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in saveConfiguration: " + e.toString());
		}

        return bOk;
    }


	@Override
	public void terminate() {
        // Nothing required
	}

	@Override
	public int addNetwork(WifiConfiguration cfg) {
	    // Starts at -1, so any path that never reaches a successful add, including an exception,
	    // returns -1.
	    int netId = -1;
		
		try {
		    
		    // On Lollipop and later, pass the SSID without quotes and in its decoded form.
		    
	        if (Build.VERSION.SDK_INT >= 21) {
		        String ssid = cfg.SSID;
		        int ssidLen = ssid.length();
		        int last = ssidLen - 1;
		        
		        // If SSID starts and ends with quotes, remove the quotes.
		        
		        if ((ssid.charAt(0) == '"') && (ssid.charAt(last) == '"')) { 
		            ssid = ssid.substring(1, last);
                    Hotspot.hotspotLog(TAG, "(Lollipop) Changing quoted SSID: " + cfg.SSID);
		        }
		        
                // Else try to decode a hex encoded SSID string.
		        
		        else {
    		        // An unquoted string is handed to SSID and replaced by its toString(). If that
    		        // throws, the string stays unchanged and the add still goes ahead.
    		        try {
	                    SSID s = new SSID(ssid);
	                    ssid = s.toString();
	                    Hotspot.hotspotLog(TAG, "(Lollipop) Changing hex SSID: " + cfg.SSID);
    		        }
    		        catch (Exception e) {
    		            Hotspot.hotspotLog(TAG, "(Lollipop) Not changing SSID: " + ssid);
    		        }
		        }
		        
		        cfg.SSID = ssid;
                Hotspot.hotspotLog(TAG, "(Lollipop) Replaced SSID with '" + cfg.SSID + "'");
	        }
		    
			netId = mWm.addNetwork(cfg);

			// A non-negative id counts only if the configuration is also saved. A failed save
			// reports -1 even though the network was added.
			if (netId >= 0) {
				Hotspot.hotspotLog(TAG, "Added " + netId);
				
			    if (!saveConfiguration()) {
			        netId = -1;
			    }
			}
		}
		catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in addNetwork: " + e.toString());
            netId = -1;
		}

		return netId;
	}

	@Override
	public int enableNetwork(int networkId, boolean disableOthers) {
		// 0 means success; a refused enable, a failed save or an exception each give -1. The save
		// runs even when enabling was refused.
		int ret = 0;
		
		try {
    		if (!mWm.enableNetwork(networkId, disableOthers)) {
    			ret = -1;
    		}
    		
    	    if (!saveConfiguration()) {
    	        ret = -1;
    	    }
		}
		catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in enableNetwork: " + e.toString());
            ret = -1;
		}
		
		return ret;
	}

	@Override
    public int removeNetwork(int networkId) {
        // Same convention as enableNetwork: 0 on success, -1 if the removal or the save that
        // follows fails.
        int ret = 0;
        
        try {
            if (!mWm.removeNetwork(networkId)) {
                ret = -1;
            }
            
            if (!saveConfiguration()) {
                ret = -1;
            }
        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in removeNetwork: " + e.toString());
            ret = -1;
        }
        
        return ret;
    }

	@Override
	public void startScan() {
		try {
			// If have scan permission then start a scan
			if (HotspotService.getInstance().haveScanPermission()) {
				mWm.startScan();				
			}
		}
		catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in startScan: " + e.toString());
		}
	}

	@Override
	public List<ScanResult> getScanResults() {
		// Stays null when permission is missing or the call throws, so callers must handle null as
		// well as an empty list.
		List<ScanResult> result = null;
		
		try {
			// If have scan permission then get scan results
			if (HotspotService.getInstance().haveScanPermission()) {
				result = mWm.getScanResults();
			}
		}
		catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getScanResults: " + e.toString());
		}
		
		return result;
	}

	@Override
	public List<WifiConfiguration> getConfiguredNetworks() {
		// Null if the platform call throws; otherwise whatever the platform returns.
		List<WifiConfiguration> result = null;

		try {
			result = mWm.getConfiguredNetworks();
		}
		catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getConfiguredNetworks: " + e.toString());
		}
		
		return result;
	}

	@Override
	public void disconnect() {
	    try {
	        mWm.disconnect();
	    }
	    catch (Exception e) {
	        Hotspot.hotspotLog(TAG, "Exception in disconnect: " + e.toString());
	    }
	}

	@Override
	public void reassociate() {
        try {
            mWm.reassociate();
        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in reassociate: " + e.toString());
        }
	}

	@Override
	public void reconnect() {
        try {
            mWm.reconnect();
        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in reconnect: " + e.toString());
        }
    }

	@Override
	public WifiInfo getConnectionInfo() {
		WifiInfo wifiInfo = null;
		
		try {
			wifiInfo = mWm.getConnectionInfo();
		}
		catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getConnectionInfo: " + e.toString());
		}
		
		return wifiInfo;
	}

	@Override
	public WifiManager.WifiLock createWifiLock(int lockType, String tag) {
		WifiManager.WifiLock wifiLock = null;

		try {
			wifiLock = mWm.createWifiLock(lockType, tag);
		}
		catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in createWifiLock: " + e.toString());
		}

		return wifiLock;
	}

	@Override
	public boolean setWifiEnabled(boolean enabled) {
		// False on exception, so a failure looks the same as the platform refusing the change.
		boolean result = false;

		try {
			result = mWm.setWifiEnabled(enabled);
		}
		catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in setWifiEnabled: " + e.toString());
		}

		return result;
	}

	@Override
	public boolean isWifiEnabled() {
		boolean wifiEnabled = false;

		try {
			wifiEnabled = mWm.isWifiEnabled();
		}
		catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in isWifiEnabled: " + e.toString());
		}

		return wifiEnabled;
	}

	@Override
	public boolean isWifiApEnabled() {
		// A missing field or an unreadable constant returns false early. False therefore means
		// either that the access point is off or that its state could not be read.
		boolean wifiApEnabled = false;
		
		try {
			Class<?> mWifiClass = mWm.getClass();

			Method getWifiApState = mWifiClass.getMethod("getWifiApState");
			
			Field WIFI_AP_STATE_ENABLING;
			try {
			     WIFI_AP_STATE_ENABLING = mWifiClass.getField("WIFI_AP_STATE_ENABLING");
			}
			catch (NoSuchFieldException e) {
			    Hotspot.hotspotLog(TAG, "isWifiApEnabled: NoSuchFieldException: WIFI_AP_STATE_ENABLING");
			    return wifiApEnabled;
			}
			
			int WIFI_AP_STATE_ENABLINGint;
			try {
			    WIFI_AP_STATE_ENABLINGint = WIFI_AP_STATE_ENABLING.getInt(mWifiClass);
			}
			catch (IllegalArgumentException e) {
			    Hotspot.hotspotLog(TAG, "isWifiApEnabled: IllegalArgumentException: getInt");
			    return wifiApEnabled;			    
			}
			catch (IllegalAccessException e) {
			    Hotspot.hotspotLog(TAG, "isWifiApEnabled: IllegalAccessException: getInt");
                return wifiApEnabled;               
			}

			Field WIFI_AP_STATE_ENABLED;
			try {
			    WIFI_AP_STATE_ENABLED = mWifiClass.getField("WIFI_AP_STATE_ENABLED");
			}
			catch (NoSuchFieldException e) {
                Hotspot.hotspotLog(TAG, "isWifiApEnabled: NoSuchFieldException: WIFI_AP_STATE_ENABLED");
                return wifiApEnabled;
			}
			
			int WIFI_AP_STATE_ENABLEDint;
			try {
			    WIFI_AP_STATE_ENABLEDint = WIFI_AP_STATE_ENABLED.getInt(mWifiClass);
			}
			catch (IllegalArgumentException e) {
                Hotspot.hotspotLog(TAG, "isWifiApEnabled: IllegalArgumentException: getInt");
                return wifiApEnabled;
			}
			catch (IllegalAccessException e) {
                Hotspot.hotspotLog(TAG, "isWifiApEnabled: IllegalAccessException: getInt");
                return wifiApEnabled;
			}

			int state = (int) (Integer)getWifiApState.invoke(mWm);
			// The enabling state also counts, so the result is true while the access point is
			// still starting up.
			wifiApEnabled = (state == WIFI_AP_STATE_ENABLEDint) || (state == WIFI_AP_STATE_ENABLINGint);
		}
		catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in isWifiApEnabled: " + e.toString());
		}

		return wifiApEnabled;
	}
}
