package com.ixvirio.popwifi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

/**
 * Activity that is displayed when the app does not have location enabled.
 */
public class NoLocationActivity extends Activity {
	
	//***** Local Data
	private static final String TAG = "Popwifi/NoLocationActivity";
	private Button mSettingsButton;
	private Button mRetryButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_location);
		
		mSettingsButton = (Button) findViewById(R.id.no_location_settings_button);
		mSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PWLog.i(TAG, "Settings tapped");
				// With the permission granted, the system location settings are opened. Without
				// it, only the app details page lets the user grant it.
				if (hasLocationPermission()) {
					// Display the Android location settings page.
					Intent viewIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
					startActivity(viewIntent);
				} else {
					// Display the app settings page, where the user can enable the permission.
					Intent intent = new Intent(
							android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
							Uri.fromParts("package", NoLocationActivity.this.getPackageName(), null));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		});
		
		mRetryButton = (Button) findViewById(R.id.no_location_retry_button);
		mRetryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PWLog.i(TAG, "Retry tapped");
				// Retry only relaunches the main activity; this activity is not finished.
				Intent i = new Intent(getApplicationContext(), PopwifiMain.class);
				startActivity(i);
			}			
		});
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is blocked, so Settings and Retry are the only ways forward from this screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // Block the back button.
            return true;
        }

        return super.onKeyDown(keyCode, event);
	}
    
    /** 
     * @return True if we have location permission, false otherwise. 
     */
	private boolean hasLocationPermission() {
        // Only fine location is checked; holding the coarse permission alone counts as not
        // granted.
        int fineLocation = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION");
        return (fineLocation == PackageManager.PERMISSION_GRANTED);
	}
}
