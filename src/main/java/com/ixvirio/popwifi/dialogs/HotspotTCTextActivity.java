/*
 * Shows the terms text in a WebView, loading the url extra or, when that is absent, an HTML string
 * resource. Below API 11 it can put the app icon in the title bar. When the user leaves through
 * Home, it sends the DisplayTC action to the service and finishes.
 */
package com.ixvirio.popwifi.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.ixvirio.resourcecontentprovider.ResourceHelper;

public class HotspotTCTextActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		  Boolean useLogo = ResourceHelper.getBoolean(this, "hotspot_display_app_logo_in_title_all_platforms");
			// requestWindowFeature must be called before setContentView, and the drawable can be
			// set only after it.
			if (useLogo && Build.VERSION.SDK_INT < 11){
	   	    requestWindowFeature(Window.FEATURE_LEFT_ICON);	  
		  }  
			setContentView(ResourceHelper.getId(this, "hotspot_tc_text"));
			if (useLogo && Build.VERSION.SDK_INT < 11){
	      getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, ResourceHelper.getId(this, "easywifi"));
			}

		WebView wv = (WebView) findViewById(ResourceHelper.getId(this, "hotspot_tc_webview"));
		String url = getIntent().getStringExtra("url");
		// With no url, the default_tos string is rendered as UTF-8 HTML with no base URL.
		if (url != null) {
			wv.loadUrl(url);
		} else {
			wv.loadDataWithBaseURL(null, ResourceHelper.getString(this, "default_tos"),
					"text/html", "utf-8", null);
		}
	}

	@Override
	public void onUserLeaveHint() {
		// Mirrors the onPause hand-off in HotspotDisplayTCActivity, so the service can show the
		// terms prompt again.
		if (!isFinishing()) {
			Intent i = new Intent("com.ixvirio.hotspot.HotspotService.DisplayTC");
			i.setPackage(getPackageName());
			startService(i);
			this.finish();
		}
	}
}
