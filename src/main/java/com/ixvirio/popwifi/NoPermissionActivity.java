/*
 * Shows a screen saying a permission is missing and offers one button that opens this app's page
 * in the system settings, where the user can grant it. The back key is swallowed, so back does not
 * leave this screen.
 */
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

public class NoPermissionActivity extends Activity {

    private static final String TAG = "Popwifi/NoPermission";
    private Button mSettingsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_permission);

        mSettingsButton = (Button) findViewById(R.id.no_permission_settings_button);
        // Always goes to the app details page, whatever the current permission state; the user
        // returns here by coming back from settings.
        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                PWLog.i(TAG, "Settings tapped");
                // Display the app settings page, where the user can enable the permission.
                Intent intent = new Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", NoPermissionActivity.this.getPackageName(), null));
                // Starts the settings page in its own task rather than on top of this activity's
                // task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is consumed; held-key repeats (count above zero) fall through to
        // the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // Block the back button.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private boolean hasLocationPermission() {
        int fineLocation = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION");
        return (fineLocation == PackageManager.PERMISSION_GRANTED);
    }
}
