package com.ixvirio.hotspot.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;
import java.util.Map;

/**
 * Client-side wrapper around the bound IHotspotService. Each method forwards one call. A
 * RemoteException is logged, and the method returns its default value, so callers cannot tell a
 * failed call from a genuine false, -1, 999 or null. A call made while no binder is held throws
 * HotspotServiceUnavailableException instead.
 */
public class EasyWiFiManager {

	private static final String TAG = "EasyWiFiManager";

	/**
	 * This is null until onServiceConnected runs, and onServiceDisconnected sets it back to null.
	 * Every method relies on catching the resulting NullPointerException to report that the
	 * service is not available.
	 */
	private IHotspotService mService = null;
	
	private HotspotServiceConnection mConnection = null;
	
	private Context mContext = null;
		
	private EasyWiFiManagerCallbacks mCallbacks = null;
	
	/**
	 * Makes a connection with the hotspot service.
	 * Needs to be called before anything else is called from here.
	 * 
	 * @param context the context to connect this with
	 * @param callbacks notified when the service connects or disconnects
	 */
	public EasyWiFiManager(Context context, EasyWiFiManagerCallbacks callbacks) {
		mContext = context;
		
		mConnection = new HotspotServiceConnection();
		Intent serviceBindIntent = new Intent("com.ixvirio.hotspot.HotspotService");
		// Restricting the intent to this app's own package makes it explicit. Recent Android
		// releases reject bindService with an implicit intent.
		serviceBindIntent.setPackage(context.getPackageName());
		// Binding is asynchronous, so mService is still null when the constructor returns. Any
		// call made before serviceConnected() fires throws HotspotServiceUnavailableException.
		// BIND_AUTO_CREATE starts the service if it is not already running.
		mContext.bindService(serviceBindIntent, mConnection, Context.BIND_AUTO_CREATE);
		
		// This is assigned after bindService. The connection callbacks are delivered on the main
		// thread, so when the constructor runs there, this is set before either callback can fire.
		mCallbacks = callbacks;
	}
	
	/**
	 * Closes the service connection.
	 */
	public void close() {
		// Nulling the connection makes a second close() a no-op. Unbinding a connection that is no
		// longer registered throws IllegalArgumentException.
		if(mConnection != null) {
			mContext.unbindService(mConnection);
			mConnection = null;
		}
	}
	
	/**
	 * Can the current network be logged out of?
	 * 
	 * @return the service's answer, false if the call failed
	 */
	public boolean canLogout() {
		boolean ret = false;
		
		// This is the pattern every forwarding method uses. A RemoteException is logged and the
		// default is returned. A NullPointerException, meaning mService is null, becomes
		// HotspotServiceUnavailableException, which callers must handle or let propagate.
		try {
			ret = mService.canLogout();
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		
		return ret;
	}
	
	/**
	 * Logs in to the service.
	 */
	public void login() {
		try {
			mService.login();
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
	}
	
	/**
	 * Test the network connection.
	 */
	public void testNetwork() {
		try {
			mService.testNetwork();
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
	}
	
	/**
	 * Logs out of the service.
	 */
	public void logout() {
		try {
			mService.logout();
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
	}
	
	/**
	 * does an account exist for these credentials?
	 *  
	 * @param username the username
	 * @param password the password
	 * @return the service's result code, -1 if the call failed
	 */
	public int accountExists(String username, String password) {
		// -1 is what the caller sees when the remote call fails.
		int ret = -1;
		try {
			ret = mService.accountExists(username, password);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		
		return ret;
	}
	
	/**
	 * Creates a new account. This blocks on the creation - so don't 
	 * call it on the UI thread.
	 * 
	 * @param username the username for the new account.
	 * @param password the password for the new account.
	 * @param flags the option flag to use with the account.
	 * @return the service's result code, 999 if the call failed
	 */
	public int accountCreate(String username, String password, boolean flags) {
		// 999 is what the caller sees when the remote call fails, so it must not be confused with
		// a real result code from the service.
		int error = 999;
		
		try {
			error = mService.accountCreate(username, password, flags);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}

		return error;
	}
	
	/**
	 * Edit the account information.
	 * 
	 * @param flags the new account flags
	 * @return the service's result code, 999 if the call failed
	 */
	public int accountEdit(int flags) {
		// As with accountCreate, 999 is the result of a failed remote call.
		int ret = 999;
		try {
			ret = mService.accountEdit(flags);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		
		return ret;
	}
	
	/**
	 * Add a device to this account.
	 * 
	 * @return true if the device was added, false on error
	 */
	public boolean accountAddDevice() {
		boolean ret = false;
		try {
			ret = mService.accountAddDevice();
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		
		return ret;
	}
	
	/**
	 * add a new set of credentials to the service
	 * @param networkid the network ID associated with the credentials
	 * @param username the username for the credentials 
	 * @param password the password for the credentials
	 * @return true if the addition was okay, false otherwise
	 */
	public boolean credentialAdd(int networkid, String username, String password) {
		boolean ret = false;
		try {
			ret = mService.credentialAdd(networkid, username, password);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		
		return ret;
	}
	
	/**
	 * delete a set of credentials
	 * @param id the id to be deleted
	 * @return true if it was a success, false otherwise
	 */
	public boolean credentialDelete(int id) {
		boolean ret = false;
		try {
			ret = mService.credentialDelete(id);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		
		return ret;
	}
	
	/**
	 * edit a set of credentials
	 * @param id the id to be edited
	 * @param newUsername the new username
	 * @param newPassword the new password
	 * @return whether or not the editing operation was a success
	 */
	public boolean credentialEdit(int id, String newUsername, String newPassword) {
		boolean ret = false;
		try {
			ret = mService.credentialEdit(id, newUsername, newPassword);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		
		return ret;
	}
	
	public boolean getEasyWiFiNetworkEnabled() {
		boolean ret = false;
		try {
			ret = mService.getEasyWiFiNetworkEnabled();
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		
		return ret;
	}
	
	public boolean setEasyWiFiNetworkEnabled(boolean enabled, boolean attemptRestore) {
		boolean ret = false;
		try {
			ret = mService.setEasyWiFiNetworkEnabled(enabled, attemptRestore);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		
		return ret;
	}
	
	public boolean isRadioControlEnabled() {
		// Unlike the other getters, a RemoteException here is rethrown as unavailable rather than
		// reported as false. This means a false result always comes from the service itself.
		try {
			return mService.isRadioControlEnabled();
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
			
			throw new HotspotServiceUnavailableException();
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
	}
	
	public void setRadioControlEnabled(boolean onOff) {
		// A failed remote call is rethrown as unavailable here as well, so callers are never left
		// assuming the setting was applied.
		try {
			mService.setRadioControlEnabled(onOff);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
			
			throw new HotspotServiceUnavailableException();
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
	}
	
	public boolean getCommunityMessageEnabled() {
		boolean ret = false;
		try {
			ret = mService.getCommunityMessageEnabled();
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		
		return ret;
	}

	public boolean setCommunityMessageEnabled(boolean enabled) {
		boolean ret = false;
		try {
			ret = mService.setCommunityMessageEnabled(enabled);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch (NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		
		return ret;
	}
	
	public boolean mapIsBroken() {
		boolean result = false;
		
		try {
			result = mService.mapIsBroken();
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		
		return result;
	}
	
	/**
	 * Get the UUID reported by the service.
	 * @return the UUID, null if the call failed
	 */
	public String uuid() {
		String ret = null;
		try {
			ret = mService.uuid();
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		
		return ret;
	}
	
	/**
	 * Get the version reported by the service.
	 * @return the version, null if the call failed
	 */
	public String version() {
		String ret = null;
		try {
			ret = mService.version();
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		
		return ret;
	}
	
	/**
	 * Get the metadata for a specific BSSID
	 * @param bssid the BSSID to find metadata for
	 * @return a map of metadata, null if the call failed
	 */
	public Map metaData(String bssid, final int mapVersion) {
		Map ret = null;
		try {
			ret = mService.metaData(bssid, mapVersion);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		
		return ret;
	}
	
	/**
	 * Upload metdata to the server.
	 * @param bssid the bssid to upload metadata for
	 * @param name the name
	 * @param location the location
	 * @param rating the feedback rating for this BSSID
	 * @param tags the tags to associate with the SSID
	 * @param comment the comment
	 * @param reportIssue the issue to report
	 * @param reportMessage the description of the issue
	 * @param reportCommentId the ID of the comment that the issue is in reference to
	 * @return the service's result, -1 if the call failed
	 */
	public float metaDataUpload(String bssid, int mapVersion, String name, String location, int rating, List tags, String comment, String reportIssue, String reportMessage, int reportCommentId) {
		// -1 is the value for a failed remote call. The service's own results come back as a
		// float.
		float ret = -1;
		try {
			ret = mService.metaDataUpload(bssid, mapVersion, name, location, rating, tags, comment, reportIssue, reportMessage, reportCommentId);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		
		return ret;
	}
	
	/**
	 * Perform a search based on location.
	 * @param latitude the latitude
	 * @param longitude the longitude
	 * @param minimumScore the minimum score to return
	 * @param pageSize the number of rows per page
	 * @param pageNumber the page number
	 * @param clusterDistance the minimum distance between clusters
	 * @return a list of results, null if the call failed
	 */
	public List locationSearch(String query, double latitude, double longitude, double squareUpperLeftLat, double squareUpperLeftLong, double squareLowerRightLat, double squareLowerRightLong, int minimumScore, int pageSize, int pageNumber, boolean flipUpperLlower, int clusterX, int clusterY, int clusterDistance) {
		// null means the remote call failed. It is not the same as an empty result list.
		List ret = null;
		try {
			ret = mService.locationSearch(query, latitude, longitude, squareUpperLeftLat, squareUpperLeftLong, squareLowerRightLat, squareLowerRightLong, minimumScore, pageSize, pageNumber, flipUpperLlower, clusterX, clusterY, clusterDistance);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		
		return ret;
	}
	
	/**
	 * Get the AP history.
	 * @return the history list, null if the call failed
	 */
	public List history() {
		// null means the remote call failed, which is distinct from an empty history.
		List ret = null;
		try {
			ret = mService.history();
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		
		return ret;
	}
	
	/**
	 * Get the current credentialed networks.
	 * 
	 * @return the list of credentials, null if the call failed
	 */
	public List credentialList() {
		// null means the remote call failed, which is distinct from an empty list.
		List ret = null;
		try {
			ret = mService.credentialList();
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		
		return ret;
	}
	
	/**
	 * Get the provider list for a query.
	 * @param countryCode the query to get the provider list for
	 * @return the list of providers, null if the call failed
	 */
	public List providerList(String countryCode) {
		// null means the remote call failed, which is distinct from an empty list.
		List ret = null;
		try {
			ret = mService.providerList(countryCode);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		
		return ret;
	}
	
	/**
	 * Hide the service notification if you no longer need it.
	 */
	public void hideServiceNotification() {
		try {
			mService.hideServiceNotification();
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
	}
	
	/**
	 * Show the service notification.
	 */
	public void showServiceNotification() {
		try {
			mService.showServiceNotification();
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
	}
	
	/**
	 * Post/update the service notification.
	 * @param notification the notification message
	 * @param notificationDrawable the notification drawable ID
	 * @param whatToDoOnClick the action to perform when the notification is clicked
	 */
	public void postServiceNotification(String notification, int notificationDrawable, int whatToDoOnClick) {
		try {
			mService.postServiceNotification(notification, notificationDrawable, whatToDoOnClick);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
	}
	
	/**
	 * Set the location fix.
	 * @param fix the location
	 */
	public void setLocationFix(Location fix) {
		try {
			mService.setLocationFix(fix);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
	}
	
	/**
	 * Clear the location fix.
	 */
	public void clearLocationFix() {
		try {
			mService.clearLocationFix();
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
	}
	
	/**
	 * Check whether a network is blacklisted.
	 * 
	 * @param ssid the SSID to check
	 * @param bssid the BSSID to check.
	 * @return true if it's blacklisted, false otherwise
	 */
	public boolean isBlacklisted(String ssid, String bssid) {
		boolean ret = false;
		try {
			ret = mService.isBlacklisted(ssid, bssid);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		
		return ret;
	}
	
	/**
	 * Set the registration state.
	 * @param state the new state
	 */
	public void setRegistration(int state) {
		try {
			mService.setRegistration(state);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
	}
	
	/**
	 * Notification so the service knows when a successful registration 
	 * has occurred.
	 * @param ssidHash the current state value passed to the service
	 */
	public void register(int ssidHash) {
		try {
			mService.register(ssidHash);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
	}
	
	/**
	 * Connect to a network.
	 * @param ssid the ssid to connect to
	 * @param bssid the bssid to connect to
	 * @param blacklist whether to blacklist the connection if it fails.
	 */
	public void connectTo(String ssid, String bssid, boolean blacklist) {
		try {
			mService.connectTo(ssid, bssid, blacklist);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
	}
	
	/**
	 * Disable a Wi-Fi network.
	 * @param ssid the SSID
	 * @param bssid the BSSID
	 */
	public void disableNetwork(String ssid, String bssid) {
		try {
			mService.disableNetwork(ssid, bssid);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
	}
	
	/**
	 * Get the current Ts and Cs.
	 * @param ssid the SSID to get them from
	 * @param bssid the BSSID to get them from
	 * @return a string with the Ts and Cs in it, null if the call failed
	 */
	public String getTC(String ssid, String bssid) {
		// null means the remote call failed. A service that has no terms may still return its own
		// value.
		String ts = null;
		try {
			ts = mService.getTC(ssid, bssid);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		
		return ts;
	}
	
	/**
	 * Notification to accept the Terms and Conditions as seen by the user.
	 * @param ssid the SSID to accept
	 * @param bssid the BSSID to accept
	 * @return true if accepted correctly, false on failure
	 */
	public boolean acceptTC(String ssid, String bssid) {
		boolean ret = false;
		try {
			ret = mService.acceptTC(ssid, bssid);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		
		return ret;
	}
	
	/**
	 * Is the network known to us?
	 * @param ssid the SSID to check
	 * @param bssid the BSSID to check
	 * @return true if it is known to us, false otherwise
	 */
	public boolean isInProfileDB(String ssid, String bssid) {
		boolean ret = false;
		try {
			ret = mService.isInProfileDB(ssid, bssid);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
		
		return ret;
	}
	
	/**
	 * Ask the service to empty the preferred network list.
	 * @param maxBadCredentialsAttempts the maximum number of entries
	 * @param force whether the current network is included
	 */
	public void emptyPreferredList(int maxBadCredentialsAttempts, boolean force) {
		try {
			mService.emptyPreferredList(maxBadCredentialsAttempts, force);
		} catch (RemoteException e) {
			Log.d(TAG, "call failed: " + e);
		} catch(NullPointerException e) {
			throw new HotspotServiceUnavailableException();
		}
	}
	
	/**
	 * Tracks the binder's lifecycle for this manager and passes connect and disconnect events to
	 * the caller's callbacks.
	 */
	private class HotspotServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// mService is set before serviceConnected() is invoked, so the callback can use this
			// manager immediately.
			mService = IHotspotService.Stub.asInterface(service);
			
			// The callbacks are optional. A null value means nobody is notified, and methods
			// simply throw until the binding arrives.
			if(mCallbacks != null) {
				mCallbacks.serviceConnected();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// This is reached when the service's process goes away, not when close() is called.
			// The binding stays registered, so onServiceConnected can run again once the service
			// is restarted. Until then, every call throws HotspotServiceUnavailableException.
			mService = null;
			
			if(mCallbacks != null) {
				mCallbacks.serviceDisconnected();
			}
		}
	}
	
	/**
	 * Unchecked, so callers are not forced to declare it. It is thrown whenever no service binder
	 * is held, and by the radio-control methods on a failed remote call.
	 */
	public static final class HotspotServiceUnavailableException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}
}
