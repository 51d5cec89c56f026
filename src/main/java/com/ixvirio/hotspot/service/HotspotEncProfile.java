/*
 * Holds a target network's ssid and bssid together with its encryption key. All three are set once
 * by the constructor and exposed only through getters, so a profile's values do not change after
 * it is built.
 */
package com.ixvirio.hotspot.service;

//////////////////////////////////////////////////////////////////////////////////
// HotspotEncProfile
//
// Specifies an encrypted profile an intended ssid, bssid and encrytion key
//
////////////////////////////////////////////////////////////////////////////////// 
public class HotspotEncProfile
{
    private String mSsid;
    private String mBssid;
    private String mKey;

    // constructor
    public HotspotEncProfile(String ssid, String bssid, String key)
    {
        this.mSsid = ssid;
        this.mBssid = bssid;
        this.mKey = key;
    }

    public String getSsid()
    {
        return (mSsid);
    }
    
    public String getBssid()
    {
        return (mBssid);
    }
    
    public String getKey()
    {
        return (mKey);
    }
}
