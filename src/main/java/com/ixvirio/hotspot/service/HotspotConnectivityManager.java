/*
 * Answers connectivity questions for the service through one eagerly built instance. Each query
 * fetches the active NetworkInfo afresh from the system ConnectivityManager, using the running
 * HotspotService as its context. When the service, the manager or an active network is missing,
 * the query returns a fallback value instead. It also keeps the last WiFi state that callers hand
 * to it, plus a flag showing that one has arrived.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.concurrent.atomic.AtomicBoolean;

public class HotspotConnectivityManager
{
	private static final String TAG = "HotspotConnectivityManager";
	
	private static final HotspotConnectivityManager instance = new HotspotConnectivityManager();
	
	/**
	 * Last value passed to setWiFiState; stays 0 until the first call.
	 */
	private int mWiFiStateExtra = 0;
	
	/**
	 * Set to true on every setWiFiState call; nothing in this class resets it.
	 */
	AtomicBoolean wifiStateChanged = new AtomicBoolean(false);
	
	// Constructor
	private HotspotConnectivityManager()
	{
	}
	
	// Utility to retrieve the active network info so don't have to repeat this...
	private final NetworkInfo getInfo()
	{
		NetworkInfo ni = null;
		HotspotService srv = HotspotService.getInstance();
		
		// Connectivity Manager only works with a context
		if (srv != null)
		{
			ConnectivityManager conn_manager = (ConnectivityManager)srv.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (conn_manager == null)
			{
				Hotspot.hotspotLog(TAG, "Connectivity Manager Missing");
			}
			else
			{
				// Null when the device has no active network; the getters below treat that like a
				// missing manager.
				ni = conn_manager.getActiveNetworkInfo();
			}
		}
		else
		{
			Hotspot.hotspotLog(TAG, "Context Missing");
		}
		
		return (ni);
	}
	
	// Implement Singleton (only one instance per app instance)
	public static final HotspotConnectivityManager getInstance()
	{
		return (instance);
	}

	public void setWiFiState(int state)
	{
		mWiFiStateExtra = state;
		wifiStateChanged.set(true);
	}

	public int getWifiState() {
		return mWiFiStateExtra;
	}
	
	public String getInfoAsString()
	{
		String ret;
		
		try
		{
			// A null from getInfo surfaces here as a NullPointerException, and catching it is how
			// each getter below picks its fallback.
			ret = getInfo().toString();
		}
		catch (NullPointerException e) 
		{
			ret = "No Connectivity Manager";
		}

		return (ret);
	}

	public NetworkInfo.State getState()
	{
		NetworkInfo.State ret;
		
		try
		{
			ret = getInfo().getState();
		}
		catch (NullPointerException e) 
		{
			ret = NetworkInfo.State.UNKNOWN;
		}

		return (ret);
	}

	public int getType()
	{
		int ret;
		
		try
		{
			ret = getInfo().getType();
		}
		catch (NullPointerException e) 
		{
			// -1 stands for no network info.
			ret = -1;
		}

		return (ret);
	}

	public boolean isConnected()
	{
		boolean ret;
		
		try
		{
			ret = getInfo().isConnected();
		}
		catch (NullPointerException e) 
		{
			ret = false;
		}

		return (ret);
	}

	// Detect the connecting state
	public boolean isConnecting()
	{
		boolean ret;
		NetworkInfo ni = getInfo();
		// True only while the network is connecting but not yet connected; null info gives false
		// without any exception.
		ret = (ni != null) ? (ni.isConnectedOrConnecting() && !ni.isConnected()) : false;

		return (ret);
	}

	public boolean isAvailable()
	{
		boolean ret;
		
		try
		{
			ret = getInfo().isAvailable();
		}
		catch (NullPointerException e) 
		{
			ret = false;
		}

		return (ret);
	}

	public boolean isFailover()
	{
		boolean ret;
		
		try
		{
			ret = getInfo().isFailover();
		}
		catch (NullPointerException e) 
		{
			ret = false;
		}

		return (ret);
	}
}
