package com.ixvirio.hotspot.service;

/**
 * Each sentinel lies outside its valid range, so a real coordinate never equals it. Compare
 * against these constants to detect "unknown".
 */
public final class EasyWiFiConsts
{
	/**
	 * A flag used to identify invalid or unknown longitude. Actual valid longitude values range from -180 to +180.
	 */
	public static final double LONGITUDE_UNKNOWN = 1000.0;
	
	/**
	 * A flag used to identify invalid or unknown latitude. Actual valid latitude values range from -90 to +90.
	 */
	public static final double LATITUDE_UNKNOWN = 100.0;
	
	/**
	 * A flag used to identify invalid or unknown altitude.
	 */
	public static final double ALTITUDE_UNKNOWN = -1e7;
	public static final String SERVICE = "com.ixvirio.hotspot.HotspotService";
	public static final String DEVICE_REGISTERED = "com.ixvirio.hotspot.deviceRegistered";
	public static final String DEVICE_UNREGISTERED = "com.ixvirio.hotspot.deviceUnregistered";
}
