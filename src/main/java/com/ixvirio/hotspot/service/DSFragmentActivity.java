/*
 * Runs the same one-time runtime permission request as DSActivity, for FragmentActivity
 * subclasses. ensurePermissions checks the shared "permissions-requested" flag in the "hotspot"
 * preferences. If the flag is absent on API 23 or later, it requests every missing permission from
 * a fixed set in a single dialog. onRequestPermissionsResult then records the flag and hands
 * control to OnPermissionGranted. Every other path ends in OnPermissionAvailableAlready. Because
 * the key comes from DSActivity, a request answered in either class stops both from asking again.
 */
package com.ixvirio.hotspot.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DSFragmentActivity extends FragmentActivity {

	private static final String TAG = "DSFragmentActivity";

	/**
	 * Distinct bits per permission, combined into one request code. For example, wifi state plus
	 * internet missing gives 16|256 = 272.
	 */
	public static final int MY_ACCESS_COARSE_LOCATION = 1;
	public static final int MY_ACCESS_FINE_LOCATION = 2;
	public static final int MY_ACCESS_NETWORK_STATE = 4;
	public static final int MY_BROADCAST_STICKY=8;
	public static final int MY_ACCESS_WIFI_STATE=16;
	public static final int MY_CHANGE_WIFI_STATE=32;

	public static final int MY_INTERNET=256;
	public static final int MY_RECEIVE_BOOT_COMPLETED=512;
	public static final int MY_READ_PHONE_STATE=1024;
	public static final int MY_CHANGE_NETWORK_STATE=8192;

	/**
	 * Guards against overlapping requests: compareAndSet lets only one ensurePermissions call
	 * proceed until onRequestPermissionsResult resets it.
	 */
	AtomicBoolean assuring = new AtomicBoolean(false);
	/**
	 * Invoked on every path that shows no dialog, including a call made while another check is
	 * still pending.
	 */
	protected abstract void OnPermissionAvailableAlready();
	/**
	 * Invoked after the dialog is answered, even if the user refused some or all permissions.
	 */
	protected abstract void OnPermissionGranted();

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		Hotspot.hotspotLog(TAG,3,"requestCode="+requestCode);
		// Logs each permission's outcome, pairing permissions[i] with grantResults[i].
		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i]==PackageManager.PERMISSION_GRANTED) {
				Hotspot.hotspotLog(TAG,3,"Permission Granted: " + permissions[i]);
			} else if (grantResults[i]==PackageManager.PERMISSION_DENIED) {
				Hotspot.hotspotLog(TAG,3,"Permission Denied: " + permissions[i]);
			}
		}

		// Preferences opened in private mode (0). Writing true here, regardless of the individual
		// results, makes every later ensurePermissions call skip the dialog.
		SharedPreferences sp = getSharedPreferences("hotspot",0);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean(DSActivity.PERMISSIONS_REQUESTED, true);
		spe.commit();
		OnPermissionGranted();
		// Reset last, so the subclass callback cannot start a second request from within itself.
		assuring.set(false);
	}

	@TargetApi(23)
	protected void ensurePermissions() {
		// Devices before API 23 grant permissions at install time, so they go straight to
		// OnPermissionAvailableAlready in the final else.
		if (Build.VERSION.SDK_INT > 22 && assuring.compareAndSet(false, true)) {
			SharedPreferences sp = getSharedPreferences("hotspot",0);
			boolean requested = sp.getBoolean(DSActivity.PERMISSIONS_REQUESTED,false);
			if (requested) {
				OnPermissionAvailableAlready();
			} else {
				// Each missing permission ORs its MY_ bit in here; the total becomes the
				// requestCode of the dialog.
				int code=0;
				ArrayList<String> permissions = new ArrayList<String>();
				// For each permission: skip it if already granted, otherwise optionally show an
				// explanatory toast and then queue it for the request.
				if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
						Toast.makeText(this, "We need location to determine wifi access point ", Toast.LENGTH_SHORT).show();
					}
					permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
					code |= MY_ACCESS_COARSE_LOCATION;
				}
				if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) { }
				else {
					if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
						Toast.makeText(this, "We need location to determine wifi access point ", Toast.LENGTH_SHORT).show();
					}
					permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
					code |= MY_ACCESS_FINE_LOCATION;
				}
				if (checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) { }
				else {
					if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_NETWORK_STATE)) {
						Toast.makeText(this, "We need access the state of the network to determine the best connection ", Toast.LENGTH_SHORT).show();
					}
					permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
					code |= MY_ACCESS_NETWORK_STATE;
				}
				if (checkSelfPermission(Manifest.permission.BROADCAST_STICKY) == PackageManager.PERMISSION_GRANTED) { }
				else {
					if (shouldShowRequestPermissionRationale(Manifest.permission.BROADCAST_STICKY)) {
						Toast.makeText(this, "We need see if the network state changes ", Toast.LENGTH_SHORT).show();
					}
					permissions.add(Manifest.permission.BROADCAST_STICKY);
					code |= MY_BROADCAST_STICKY;
				}
				if (checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) { }
				else {
					if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_WIFI_STATE)) {
						Toast.makeText(this, "We need access your wifi state to keep you best connected ", Toast.LENGTH_SHORT).show();
					}
					permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
					code |= MY_ACCESS_WIFI_STATE;
				}
				if (checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) { }
				else {
					if (shouldShowRequestPermissionRationale(Manifest.permission.CHANGE_WIFI_STATE)) {
						Toast.makeText(this, "We need to see if your wifi state changes to keep you best connected ", Toast.LENGTH_SHORT).show();
					}
					permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
					code |= MY_CHANGE_WIFI_STATE;
				}
				if (checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) { }
				else {
					if (shouldShowRequestPermissionRationale(Manifest.permission.INTERNET)) {
						Toast.makeText(this, "We need access the internet to keep you best connected", Toast.LENGTH_SHORT).show();
					}
					permissions.add(Manifest.permission.INTERNET);
					code |= MY_INTERNET;
				}
				if (checkSelfPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED) == PackageManager.PERMISSION_GRANTED) { }
				else {
					if (shouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
						Toast.makeText(this, "We need location to determine wifi access point ", Toast.LENGTH_SHORT).show();
					}
					permissions.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
					code |= MY_RECEIVE_BOOT_COMPLETED;
				}
				// Reads the msisdn integer resource. Only the value 999 excludes READ_PHONE_STATE;
				// a read failure leaves 0, which keeps it.
				int mdnUsage = 0;
				try {
					mdnUsage = ResourceHelper.getInteger(this,"msisdn");
				} catch (Exception e) {
					Hotspot.hotspotLog(TAG,"msisdn resource bad: "+e.toString());
				}
				if (mdnUsage != 999) {
					if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
					} else {
						if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
							Toast.makeText(this, "We need to read your phone state to ensure we maintain the best connection", Toast.LENGTH_SHORT).show();
						}
						permissions.add(Manifest.permission.READ_PHONE_STATE);
						code |= MY_READ_PHONE_STATE;
					}
				}

				// Nothing missing means no dialog and no stored flag, so the next call checks
				// again.
				if (permissions.size() > 0) {
					String[] permList = permissions.toArray(new String[permissions.size()]);
					Log.d(TAG, permList.toString());
					Hotspot.hotspotLog(TAG, 4, "requesting permissions: " + code);
					// Asynchronous; the result is delivered to onRequestPermissionsResult above.
					requestPermissions(permList, code);
				} else {
					OnPermissionAvailableAlready();
				}
			}
		} else {
			OnPermissionAvailableAlready();
		}
	}
}
