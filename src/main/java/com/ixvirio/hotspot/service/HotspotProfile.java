/*
 * Plain mutable record describing a WiFi network profile. It holds the ssid, bssid, keys,
 * priority, blacklist and visibility flags, and an int operation code. Its fields have package
 * access, so code in this package can read and write them directly as well as through the
 * accessors.
 */
package com.ixvirio.hotspot.service;

public class HotspotProfile {
	/**
	 * Operation codes 1 to 3; setOp accepts any int and does not check it against these.
	 */
	static final int PROFILE_ADD = 1;
	static final int PROFILE_DELETE = 2;
	static final int PROFILE_DELETEALL = 3;
	
	String ssid;
	String bssid;
	int cpid;
	int priority;
	String wepkey;
	String psk;
	boolean ssidBlacklisted;
	boolean bssidBlacklisted;
	boolean secure;
	int op;
	boolean hidden;
	boolean wildcard;
	
	public String getSsid(){
		return ssid;
	}
	
	public String getBssid(){
		return bssid;
	}
	
	public int getCpid(){
		return cpid;
	}
	
	public int getPriority(){
		return priority;
	}
	
	public String getWepkey(){
		return wepkey;
	}
	
	public boolean isSsidBlacklisted(){
		return ssidBlacklisted;
	}
	
	public boolean isBssidBlacklisted(){
		return bssidBlacklisted;
	}
	
	public boolean isSecure(){
		return secure;
	}
	
	public int getOp(){
		return op;
	}
	
	public boolean isHidden(){
		return hidden;
	}
	
	public boolean isWildcard(){
		return wildcard;
	}
	
	public String getPsk(){
		return psk;
	}
	
	public void setSsid(String ssid){
		this.ssid = ssid;
	}
	
	public void setBssid(String bssid){
		this.bssid = bssid;
	}
	
	public void setCpid(int cpid){
		this.cpid = cpid;
	}
	
	public void setPriority(int priority){
		this.priority = priority;
	}
	
	public void setWildcard(boolean wildcard){
		this.wildcard = wildcard;
	}
	
	public void setPsk(String psk){
		this.psk = psk;
	}
	
	public void setWepkey(String wepkey){
		this.wepkey = wepkey;
	}
	
	public void setSsidBlacklisted(boolean ssidBlacklisted){
		this.ssidBlacklisted = ssidBlacklisted;
	}
	
	public void setBssidBlacklisted(boolean bssidBlacklisted){
		this.bssidBlacklisted = bssidBlacklisted;
	}
	
	public void setSecure(boolean secure){
		this.secure = secure;
	}
	
	public void setHidden(boolean hidden){
		this.hidden = hidden;
	}
	
	public void setOp(int op){
		this.op = op;
	}
	
	/**
	 * Leaves every field at its Java default: null strings, 0 for ints and false for flags.
	 */
	public HotspotProfile(){
		
	}
	
	/**
	 * Sets six fields; bssid, both blacklist flags, secure, hidden and op keep their defaults.
	 */
	public HotspotProfile(String ssid, String wepkey, String psk, int priority, int cpid, boolean wildcard){
		this.ssid = ssid;
		this.wepkey = wepkey;
		this.psk = psk;
		this.priority = priority;
		this.cpid = cpid;
		this.wildcard = wildcard;
	}
	
}
