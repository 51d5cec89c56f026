package com.ixvirio.popwifi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

/**
 * Activity that is displayed when the app ran into an error it cannot get past by itself
 * (no hotspot service, no device id).
 */
public class ErrorStateActivity extends Activity {
	
	//***** Local Data
	private static final String TAG = "Popwifi/ErrorStateActivity";
	private Button mRetryButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error_state);
		
		mRetryButton = (Button) findViewById(R.id.error_state_retry_button);
		mRetryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PWLog.i(TAG, "Retry tapped");
				Intent i = new Intent(getApplicationContext(), PopwifiMain.class);
				startActivity(i);
			}			
		});
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // Block the back button.
            return true;
        }

        return super.onKeyDown(keyCode, event);
	}
}
