package com.ixvirio.popwifi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Activity that tells the user that there is no connectivity, and waits until connectivity comes back online before
 * returning them to the main activity.
 */
public class NoConnectivityActivity extends Activity {
	
	//***** Local Data
	private static final String TAG = "Popwifi/NoConnectivity";
	
	//** Receiver for network notifications.
	public class NoConnectivityBroadcastReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			PWLog.i(TAG, "Received: " + action);
			
			if (action.equals("com.ixvirio.hotspot.HOTSPOT_STATUS")) {
				int status = intent.getIntExtra("status", -1);
				PWLog.i(TAG, "Received hotspot status: " + status);
				// Statuses 1 and 7 are treated as Hotspot reporting connectivity. Every other
				// value, including the -1 default for a missing extra, goes to the default branch.
				switch (status) {
				case 1:
				case 7:
					// Got connectivity; if the system agrees, return to the main app.
					if (isConnected()) {
						PWLog.i(TAG, "Reconnected => Back to the main app");
						Intent i = new Intent(getApplicationContext(), PopwifiMain.class);
						startActivity(i);				
					} else {
						// The system doesn't think we have connectivity, but Hotspot does; something
						// must be very wrong. We'll stay on the no-connectivity screen.
						PWLog.e(TAG, "Got status " + status + " from Hotspot; OS reports no connectivity");
					}
					break;
					
				default:
					// Nothing to do here.
					PWLog.i(TAG, "Hotspot status changed to: " + status);
					break;
				}
			} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// Our connectivity status has changed; if we're online via cellular, return to the main app.
				if (isCellularConnected()) {
					PWLog.i(TAG, "Reconnected => Back to the main app");
					Intent i = new Intent(getApplicationContext(), PopwifiMain.class);
					startActivity(i);				
				}
			}
		}
	
		/**
		 * Listens for both Hotspot status broadcasts and system connectivity changes, so either
		 * source can send the user back to the main app. It is registered on the activity, so it
		 * must be unregistered before the activity goes away.
		 */
		public void register() {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.ixvirio.hotspot.HOTSPOT_STATUS");
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			NoConnectivityActivity.this.registerReceiver(this, filter);
		}

		public void unregister() {
			NoConnectivityActivity.this.unregisterReceiver(this);
		}

	};
	NoConnectivityBroadcastReceiver mBroadcastReceiver = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_connectivity);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The null check keeps onResume from registering a second receiver. onPause clears the
		// field, so the next resume registers a fresh one.
		if (mBroadcastReceiver == null) {
			mBroadcastReceiver = new NoConnectivityBroadcastReceiver();
			mBroadcastReceiver.register();
		}
	}
		
	@Override
	protected void onPause() {
		super.onPause();
		
		// Pairs with the registration in onResume, so broadcasts are handled only while this
		// activity is in the foreground.
		if (mBroadcastReceiver != null) {
			mBroadcastReceiver.unregister();
			mBroadcastReceiver = null;
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is consumed; auto-repeat events from holding the key go to the
        // default handler.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // Block the back button.
            return true;
        }

        return super.onKeyDown(keyCode, event);
	}
    
	/**
	 * @return TRUE if we're connected via a cellular provider (as opposed to no connectivity, or
	 * WiFi).
	 */
	private boolean isCellularConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A mobile network that is still connecting already counts, so the main app may reopen
		// before the link is fully up. WiFi never counts here.
		return ((activeNetwork != null) && activeNetwork.isConnectedOrConnecting() &&
				(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE));
	}
	
	/**
	 * @return TRUE if we're connected via any network (cellular or WiFi).
	 */
	private boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Any network type counts, and connecting counts as connected.
		return ((activeNetwork != null) && activeNetwork.isConnectedOrConnecting());
	}
}
