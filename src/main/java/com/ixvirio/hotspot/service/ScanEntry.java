package com.ixvirio.hotspot.service;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

import java.util.HashMap;

/**
 * ScanEntry encapsulates SSIDs with security information.
 */
public class ScanEntry implements Comparable<ScanEntry>
{
    /**
     * compareTo results: BEFORE sorts an entry ahead, so ascending sort puts the preferred entry
     * first.
     */
    private static final int BEFORE = -1;
    private static final int EQUAL = 0;
    private static final int AFTER = 1;

    private static final String TAG = "ScanEntry";

    /** SSID that this entry collected probe data for */
    public SSID ssid;

    /** BSSID of the access point */
    public String bssid;

    /** Capabilities that were exposed */
    public String capabilities;

    /** RSSI */
    public int rssi;

    /** TimeStamp */
    public long timestamp;

    /** True if the wireless network is managed, null while unknown */
    public Boolean managed;
    
    /** True if the wireless network has a portal, null while unknown */
    public Boolean portal;

    /** True if inserted into db */
    public boolean inserted;
    
    /** True if the wireless network is private */
    private boolean privateNetwork;
    
    public static final int NOT_BLACKLISTED = 0;
    public static final int PERMANENTLY_BLACKLISTED = -1;
    public static final int BLACKLISTED = 1;

    private int blacklisted;
    
    private long blacklistedUntil = 0;
    
    private long firstSeen = 0;
    
    private boolean preferred = false; //False by default
    
    public long getFirstSeen() {
		return firstSeen;
	}

	public ScanEntry setFirstSeen(long firstSeen) {
		this.firstSeen = firstSeen;
		return this;
	}

	public long getBlacklistedUntil() {
		return blacklistedUntil;
	}

	/**
	 * Positive future or current time gives BLACKLISTED; positive past time clears to 0; 0 is not
	 * blacklisted; negative is PERMANENTLY_BLACKLISTED and keeps the negative value. Example:
	 * until 5000 with now 6000 stores 0 and not blacklisted.
	 */
	public ScanEntry setBlacklistedUntil(long newBlacklistedUntil, long now) {
		if (newBlacklistedUntil > 0) {
			if (newBlacklistedUntil >= now) {
				blacklisted = 1;
			}
			else {
				blacklisted = 0;
				newBlacklistedUntil = 0;
			}
		}
		else if (newBlacklistedUntil == 0) {
			blacklisted = 0;
		}
		else {
			blacklisted = -1;
		}
		this.blacklistedUntil = newBlacklistedUntil;
		return this;
	}
    
    public boolean isBlacklisted() {
    	// True for both temporary and permanent blacklisting.
    	return (blacklisted != 0);
    }
    
    public ScanEntry updateBlackList(HashMap<String, Long> blacklistedSSIDs, long now) {
    	String ssidStr = this.ssid.getString();
    	// Keyed by SSID string, so every BSSID of a network inherits its status; an SSID absent
    	// from the map leaves this entry unchanged.
    	if (blacklistedSSIDs.containsKey(ssidStr)) {
    		long blacklistedUntil = blacklistedSSIDs.get(ssidStr);
    		this.setBlacklistedUntil(blacklistedUntil, now);
    		Hotspot.hotspotLog(TAG, "Inheriting blacklisted status for " + ssidStr + "/" + this.bssid);
    	}
    	return this;
    }

    public ScanEntry(SSID ssid, String bssid, String capabilities, int rssi, long timestamp) {
        this.ssid = ssid;
        this.bssid = bssid; 
        this.capabilities = capabilities;
        this.rssi = rssi;
        this.timestamp = timestamp;
        this.managed = null;// Initially we dont know what this network is.
        this.portal = null;// Same as above.
        this.privateNetwork = false;
        this.blacklisted = NOT_BLACKLISTED;
        // Security is derived only while the SSID has none; the SSID object passed in is itself
        // updated.
        if ((this.ssid.secure() == null) && capabilities != null) {
        	this.ssid.setSecurity(secureCapabilities());
        }
        
    }
    

    public boolean isSecure() throws SecurityUnknownException {
        Boolean s = ssid.secure();
        // Unknown when capabilities were null and the SSID had no security set; callers must
        // handle the exception.
        if (s == null) {
            throw new SecurityUnknownException();
        }
        return s.booleanValue();
    }

    private boolean secureCapabilities() {
        // Substring match, so "[WPA2-PSK-CCMP][ESS]" counts as secure.
        return capabilities.contains("WEP") || capabilities.contains("WPA");
    }

    /**  Set if this wireless network is managed or not. */
    public ScanEntry setManaged(boolean isManaged) {
        this.managed = isManaged ? true : false;
        return this;
    }

    /** True if this network is managed else false. */
    public boolean isManaged() {
        // Unknown (null) is treated as not managed; isPortal does the same.
        return (managed != null) ? managed.booleanValue() : false;
    }

    public boolean isPortal() {
        return (portal != null) ? portal.booleanValue() : false;
    }

    public ScanEntry setPortal(boolean isPortal) {
        this.portal = isPortal ? true : false;
        return this;
    }

    public void setInserted(boolean ins) {
        this.inserted = ins;
    }
    
    //Returns "this"
    public ScanEntry setPreferred(boolean b) {
    	preferred = b;
    	return this;
    }
    
    public boolean isPreferred() {
    	return preferred;
    }
    
    public void setPrivate(boolean b)
    {
    	privateNetwork = b;
    }
    
    public boolean getPrivate()
    {
    	return privateNetwork;
    }
    
    public final String toString() {
        return String.format("%d,%s,%s,%d,'%s',%s,%s,%s, %s",
                timestamp,
                bssid,
                ssid,
                rssi,
                capabilities,
                isManaged() ? "Y" : "N",
                isPortal() ? "Y" : "N",
                inserted ? "Y" : "N",
                preferred ? "Y" : "N"
        );
    }
    
    /**
     * Whether this is the one the user is connected
     */
    boolean isConnected() {
        WifiInfo wifiInfo;
        WifiManager wm;

        // Queries the system WiFi service on every call.
        Object wmObj = HotspotService.getInstance().getSystemService(Context.WIFI_SERVICE);

        if (wmObj != null) {
            wm = (WifiManager)wmObj;

            wifiInfo = wm.getConnectionInfo();
            if (wifiInfo != null) {
                Hotspot.hotspotLog(TAG, Log.INFO, "comparing ssids" 
                	+ wifiInfo.getSSID() + " to " + ssid.toString());
                return wifiInfo.getSSID().contentEquals(ssid.toString());
            } else {
                return false;
            }
        }

        // Didn't find out what SSID user is connected to
        return false;
    }

    /**
     * Compares the entries by preference.
     *
     * Sort order is CVN < rssi with CVN rate picks upfront
     * and non CVN after.  If user is connected to one
     * then that shall be preferred.  Within same sort order
     * non blacklisted SSIDs shall come before.
     */
    public int compareTo(ScanEntry that) {
    	
        // Two identical SSID probes compare equal
        if (this.equals(that)) return EQUAL;

        // If user is connected to one of the ssids then that will be preferred
        boolean thisConnected = this.isConnected();
        // Both sides query the WiFi service, so each comparison during a sort costs two lookups.
        boolean thatConnected = that.isConnected();
        if (thisConnected && (!thatConnected)) return BEFORE;
        if (thatConnected && (!thisConnected)) return AFTER;

        // Order: connected first, then managed, then for two managed entries non-blacklisted, then
        // higher rssi.
        boolean thisCVN = this.isManaged();
        boolean thatCVN = that.isManaged();

        // CVN goes to top
        if (thisCVN && (!thatCVN)) return BEFORE;
        if (thatCVN && (!thisCVN)) return AFTER;
        
        // If both are CVN, move any blacklisted SSIDs below
        if (thisCVN && thatCVN) {
        	// Blacklisting only separates two managed entries; for unmanaged ones it has no effect
        	// on order.
        	boolean thisBl = this.isBlacklisted();
        	boolean thatBl = that.isBlacklisted();
        	if((!thisBl) && thatBl) return BEFORE;
        	if((!thatBl) &&  thisBl) return AFTER;
        }

        // CVN goes above non CVN so highest rssi is preferred here.
        if (this.rssi > that.rssi) return BEFORE;
        if (that.rssi > this.rssi) return AFTER;
        return EQUAL;
    }
}
