/*
 * Shows a venue "wall" web page for the Wi-Fi network or location the device is on, and keeps that
 * page in step with permissions, connectivity, location and incoming notifications. Lifecycle
 * callbacks, broadcasts, location fixes and network responses never act directly: they post
 * integer events through handleEvent onto a main-looper Handler, where the current PopwifiState
 * object reacts, and transitionTo swaps in a new state and runs its enter(). A normal launch runs
 * InitializingState, permission check, _onResume2, then OnWifiState or OffWifiState, device ID
 * lookup, wall lookup or creation (or a location fix), push-token wait, and finally
 * ShowingWallState, which loads the URL. Alongside this, background threads fetch access-point
 * encryption keys and write them into the hotspot service database, one request at a time under a
 * static semaphore. Fields such as mTarget, mUrl, mVenueId, mDeviceId and mCurrentLocation are
 * shared by all states and by those threads.
 */
package com.ixvirio.popwifi;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvirio.hotspot.responses.HotspotEulaResponses;
import com.ixvirio.hotspot.service.DSActivity;
import com.ixvirio.hotspot.service.HotspotDB;
import com.ixvirio.hotspot.service.HotspotEncProfile;
import com.ixvirio.hotspot.service.HotspotService;
import com.ixvirio.hotspot.service.ScanList;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main activity: it is also the callback target for fused location updates, the Google API client,
 * the EULA response interface and the pull-to-refresh gesture, so each of those callbacks feeds
 * the same state machine.
 */
public class PopwifiMain extends DSActivity
        implements LocationListener,
                   GoogleApiClient.ConnectionCallbacks,
                   GoogleApiClient.OnConnectionFailedListener,
                   HotspotEulaResponses,
                   SwipeRefreshLayout.OnRefreshListener {

    /**
     * Intent action handled in onNewIntent and also registered in the broadcast filter; an intent
     * with this action and a "target" or "url" extra changes what the WebView shows.
     */
    public static final String ACTION_SHOW_NOTIFICATION = "com.popwifi.show_notification";

    private static final String TAG                = "Popwifi/PopwifiMain";
    private static final String DEVICE_ID_KEY      = "com.ixvirio.popwifi.deviceId";
    /**
     * Longest time, in milliseconds, the key-fetch thread blocks on mWaitForLocationObj waiting
     * for onLocationChanged before it goes on with whatever fix it has.
     */
    private static final int    WAIT_FOR_LOCATION_TIMEOUT = 10000; //ms

    // Constants
    private static final long MAX_LOCATION_AGE  = 1000*60*15/10;                // 1.5 minutes
    /**
     * Both the normal and fastest update intervals are 60000 ms; they are applied to the
     * LocationRequest built on EVENT_ON_START.
     */
    private static final long INTERVAL          = 1000*60;                      // 1 minute
    private static final long FASTEST_INTERVAL  = 1000*60;                      // 1 minute
    /**
     * Retry budget shared by the device-ID lookup, the push-token poll and the location poll; with
     * one-second delays the token and location polls give up after about ten seconds.
     */
    private static final int  RETRIES           = 10;
    /**
     * Request codes for onActivityResult: TAKE_PICTURE serves the Uri[] chooser from
     * onShowFileChooser, LEGACY_TAKE_PICTURE serves the single-Uri openFileChooser path.
     */
    private static final int  TAKE_PICTURE      = 1;
    private static final int  LEGACY_TAKE_PICTURE  = 2;
    /**
     * Bit flags OR'ed with the other MY_ flags into the one request code passed to
     * requestPermissions; 1<<14 is 16384 and 1<<15 is 32768.
     */
    public static final int MY_CAMERA = 1<<14;
    public static final int MY_READ_EXTERNAL_STORAGE = 1<<15;
    private static final int  LOCATION_PERMISSION = 0;
    /**
     * Search radius in metres sent with every access-point key request.
     */
    private static final int  DEFAULT_RADIUS_METERS = 5000;

    // Event types for the state machine
    private static final int EVENT_ON_START                 = 0;
    /**
     * Event codes carried through handleEvent; the values 8 and 9 are not assigned.
     */
    private static final int EVENT_ON_RESUME                = 1;
    private static final int EVENT_ON_PAUSE                 = 2;
    private static final int EVENT_ON_STOP                  = 3;
    private static final int EVENT_ON_REFRESH               = 4;
    private static final int EVENT_ON_CAMERA_OPENING        = 5;
    private static final int EVENT_ON_CAMERA_CLOSING        = 6;
    private static final int EVENT_ON_NEW_INTENT            = 7;
    private static final int EVENT_GCM_TOKEN_AVAILABLE      = 10;
    private static final int EVENT_NO_GCM_TOKEN_AVAILABLE   = 11;
    private static final int EVENT_LOCATION_AVAILABLE       = 12;
    private static final int EVENT_CONNECTIVITY_CHANGE      = 13;
    private static final int EVENT_PERMISSIONS_GRANTED      = 14;
    /**
     * eventName has no case for this code, so logs show it as "Unknown (15)".
     */
    private static final int EVENT_CONNECTIVITY_CHANGE2     = 15;

    // These variables keep track of Wall information for this visit.
    private Double mLat                     = (double)0;
    /**
     * Coordinates of the current venue, set from the wall lookup response or from the device fix
     * in createWall; onLocationChanged reads both being 0 as "venue has no coordinates yet".
     */
    private Double mLon                     = (double)0;
    /**
     * Set from the cached preference or the server lookup; once non-null, FindingDeviceIDState
     * skips the lookup. It is also sent in the wall URL and key requests.
     */
    private String mDeviceId                = null;
    /**
     * Latest fix from onLocationChanged, written on the main thread and read by the key-fetch
     * background thread and by loadWall and createWall.
     */
    private Location mCurrentLocation       = null;
    /**
     * When set, loadWall uses it as the URL path; it is cleared whenever the flow falls back to a
     * location-based wall.
     */
    private String mVenueId                 = null;
    private String mGcmInstanceId           = null;
    /**
     * Filled in by the registerForGcm thread; getPushToken polls it until it is non-null, and
     * loadWall appends it even when still null.
     */
    private String mGcmToken                = null;
    /**
     * Launch location from a link or push notification; selects the push-notification state,
     * becomes the launchLocation parameter, and its part before the first '_' is looked up as a
     * venue.
     */
    private String mTarget                  = null;
    /**
     * Page URL from a notification extra, loaded as-is by ShowingCdnsNotificationState; target and
     * url are kept mutually exclusive by onNewIntent.
     */
    private String mUrl                     = null;
    /**
     * Last "status" extra from the hotspot status broadcast; starts at 0 and becomes -1 when a
     * broadcast lacks the extra.
     */
    private int    mConnectivityStatus;
    /**
     * Set once a link or notification is captured; while true onStart skips intent parsing, and
     * OnWifiState reloads even on an unchanged network. The base state clears it on EVENT_ON_STOP.
     */
    private boolean mNotificationReceived   = false;
    /**
     * When true, _onResume goes straight to NoPermissionState instead of asking for permissions.
     */
    private boolean mPermissionDenied       = false;
    /**
     * Static set of "ssid_bssid" keys with a find-or-create wall request in flight, so each
     * network has at most one such request across activity instances; guarded by synchronizing on
     * the set itself.
     */
    private static Set<String> mCurrentFindOrCreateRequest  = new HashSet<>();
    /**
     * True while a runtime permission request is outstanding; ensurePermissions claims it with
     * compareAndSet, and the no-location and no-permission screens are held back while it is set.
     */
    protected static AtomicBoolean Requesting  = new AtomicBoolean(false);

    /**
     * Monitor the key-fetch thread waits on and onLocationChanged notifies.
     */
    private static Object mWaitForLocationObj = new Object();
    /**
     * Fair single-permit semaphore: at most one access-point key request runs at once, and the
     * permit is handed to that request's response handler to release.
     */
    private static Semaphore mFetchEncKeysLock = new Semaphore(1, true);

    private GoogleApiClient     mGoogleApiClient    = null;
    private LocationRequest     mLocationRequest    = null;

    private WebView             mWebView;
    private ProgressBar         mSpinner;
    private TextView            mStatusText;
    private SwipeRefreshLayout  mRefreshContainer;
    /**
     * Pending WebView upload callback for the single-Uri chooser; each one must be answered once,
     * with a Uri or null, then cleared.
     */
    private ValueCallback<Uri>  mLegacyPhotoCallback;
    private ValueCallback<Uri[]>   mPhotoCallback;
    /**
     * File URI given to camera apps as EXTRA_OUTPUT; onActivityResult returns it when the result
     * carries no other URI.
     */
    private Uri                    mLegacyPictureUri;
    /**
     * One-element array set when the user picks a source in the Uri[] chooser; used as the result
     * when the returned intent has no data URI.
     */
    private Uri[]                  mPictureUris;
    /**
     * Network (hex SSID, bare BSSID) for which a wall load was started; promoted to mCurrentWiFi
     * only when a page finishes loading.
     */
    private Pair<String,String> mPendingWiFi = null;
    /**
     * Network whose wall is currently displayed; OnWifiState compares against it to avoid
     * reloading the same wall.
     */
    private Pair<String,String> mCurrentWiFi = null;

    /**
     * Set in onCreate; the state classes pass it as the Context and callback target when building
     * the Google API client.
     */
    private PopwifiMain mContext = null;

    /**
     * Supplies photo uploads to the page: every chooser entry point builds a dialog listing camera
     * apps then gallery apps, launches the picked one, and onActivityResult answers the stored
     * callback.
     */
    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        private static final String TAG = "mWebChromeClient";

        // These three overloads carry no @Override and all ignore acceptType and capture,
        // forwarding to showAttachmentDialog.
        public void openFileChooser(ValueCallback<Uri> filePathCallback) {
            showAttachmentDialog(filePathCallback);
        }

        public void openFileChooser(ValueCallback filePathCallback, String acceptType) {
            showAttachmentDialog(filePathCallback);
        }

        public void openFileChooser(ValueCallback<Uri> filePathCallback,
                                     String acceptType, String capture) {
            showAttachmentDialog(filePathCallback);
        }

        // Builds and shows the source picker for the single-Uri path; the callback is stored and
        // answered later by onActivityResult or by the negative button.
        void showAttachmentDialog(ValueCallback<Uri> callback) {
            PWLog.i(TAG, " showAttachmentDialog");
            FlurryAgent.logEvent("showAttachmentDialog");
            // An earlier request still waiting is answered with null before its callback is
            // replaced, so the page is not left waiting on it.
            if (mLegacyPhotoCallback != null) {
                mLegacyPhotoCallback.onReceiveValue(null);
            }
            mLegacyPhotoCallback = callback;
            // Photos are written under Pictures/PopWifi on external storage; the folder is created
            // on first use.
            File rootPath = new File(Environment.getExternalStorageDirectory(), "Pictures/PopWifi");
            if (!rootPath.exists()) {
                rootPath.mkdirs();
            }

            // The timestamp makes a new file per chooser opening, for example
            // popwifi_1700000000000.jpg.
            final File photo = new File(rootPath, "popwifi_" + System.currentTimeMillis() + ".jpg");
            mLegacyPictureUri = Uri.fromFile(photo);
            Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            Intent gallIntent = new Intent(Intent.ACTION_GET_CONTENT);
            gallIntent.setType("image/*");

            // info and yourIntentsList are filled in lockstep, cameras first then galleries, so
            // dialog position i maps to intent i and to the icon row built from info.get(i).
            List<ResolveInfo> info = new ArrayList<ResolveInfo>();
            List<Intent> yourIntentsList = new ArrayList<Intent>();
            final PackageManager packageManager = getPackageManager();
            List<ResolveInfo> listCam = packageManager.queryIntentActivities(camIntent, 0);
            for (ResolveInfo res : listCam) {
                final Intent finalIntent = new Intent(camIntent);
                String packageName = res.activityInfo.packageName;
                // An explicit component sends the intent straight to the listed app rather than to
                // a system chooser.
                finalIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                finalIntent.setPackage(packageName);
                // EXTRA_OUTPUT makes the camera write the image to the preset file, which is why
                // the result handler falls back to mLegacyPictureUri.
                finalIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mLegacyPictureUri);
                finalIntent.putExtra("return-data", true);
                info.add(res);
                yourIntentsList.add(finalIntent);
            }
            List<ResolveInfo> listGall = packageManager.queryIntentActivities(gallIntent, 0);
            for (ResolveInfo res : listGall) {
                final Intent finalIntent = new Intent(gallIntent);
                finalIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                yourIntentsList.add(finalIntent);
                info.add(res);
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(PopwifiMain.this);
            // Resolves the "easywifi" drawable by name for the dialog icon.
            int id = ResourceHelper.getId(PopwifiMain.this, "easywifi");
            dialog.setIcon(id);
            dialog.setTitle("Select Source");
            // With both back and outside taps disabled, the dialog closes only through a list pick
            // or the negative button, and each of those settles or hands off the callback.
            dialog.setCancelable(false);

            dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Answering null resets the page's file input; EVENT_ON_CAMERA_CLOSING is then
                    // posted for the state machine.
                    if (mLegacyPhotoCallback != null) {
                        mLegacyPhotoCallback.onReceiveValue(null);
                    }
                    mLegacyPhotoCallback = null;
                    handleEvent(EVENT_ON_CAMERA_CLOSING);
                    dialog.dismiss();
                }
            });

            dialog.setAdapter(buildAdapter(PopwifiMain.this, info),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // id is the clicked list position; mLegacyPictureUri was fixed when
                            // the dialog was built.
                            Intent intent = yourIntentsList.get(id);

                            PWLog.i(TAG, "Picture URI: " + String.valueOf(mLegacyPictureUri));
                            startActivityForResult(intent, LEGACY_TAKE_PICTURE);
                            // Showing states move to CameraOpenState on this event, so the pause,
                            // stop and resume caused by the other app do not reload the wall.
                            handleEvent(EVENT_ON_CAMERA_OPENING);
                        }
                    });
            AlertDialog alert = dialog.create();
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }

        // Uri[] variant; returning true tells the WebView this activity owns the callback and will
        // answer it.
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                                            FileChooserParams fileChooserParams) {
            PWLog.i(TAG, " onShowFileChooser");
            FlurryAgent.logEvent("onShowFileChooser");
            if (mPhotoCallback != null) {
                mPhotoCallback.onReceiveValue(null);
            }
            mPhotoCallback = callback;
            File rootPath = new File(Environment.getExternalStorageDirectory(), "Pictures/PopWifi");
            if (!rootPath.exists()) {
                rootPath.mkdirs();
            }
            // Captured by the click listener below and copied into mPictureUris only when a source
            // is chosen.
            final Uri photoUri = Uri.fromFile(new File(rootPath, "popwifi_" + System.currentTimeMillis() + ".jpg"));
            Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Intent gallIntent = new Intent(Intent.ACTION_GET_CONTENT);

            gallIntent.setType("image/*");

            List<ResolveInfo> info = new ArrayList<ResolveInfo>();
            final List<Intent> yourIntentsList = new ArrayList<Intent>();
            final PackageManager packageManager = getPackageManager();
            List<ResolveInfo> listCam = packageManager.queryIntentActivities(camIntent, 0);
            for (ResolveInfo res : listCam) {
                final Intent finalIntent = new Intent(camIntent);
                String packageName = res.activityInfo.packageName;
                finalIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                finalIntent.setPackage(packageName);
                finalIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, photoUri);
                finalIntent.putExtra("return-data", true);
                info.add(res);
                yourIntentsList.add(finalIntent);
            }
            List<ResolveInfo> listGall = packageManager.queryIntentActivities(gallIntent, 0);
            for (ResolveInfo res : listGall) {
                final Intent finalIntent = new Intent(gallIntent);
                String packageName = res.activityInfo.packageName;
                finalIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                finalIntent.putExtra("return-data", true);
                finalIntent.setPackage(packageName);
                info.add(res);
                yourIntentsList.add(finalIntent);
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(PopwifiMain.this);
            dialog.setTitle("Select Source");
            dialog.setCancelable(false);
            dialog.setAdapter(buildAdapter(PopwifiMain.this, info), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = yourIntentsList.get(id);
                        PWLog.i(TAG, "Picture URI: " + String.valueOf(photoUri));
                        // Stored now so onActivityResult can return it when the picker's result
                        // has no data URI of its own.
                        mPictureUris = new Uri[1];
                        mPictureUris[0] = photoUri;
                        startActivityForResult(intent, TAKE_PICTURE);
                        handleEvent(EVENT_ON_CAMERA_OPENING);
                   }
            });
            dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (mPhotoCallback != null) {
                            mPhotoCallback.onReceiveValue(null);
                        }
                        mPhotoCallback = null;
                        handleEvent(EVENT_ON_CAMERA_CLOSING);
                        dialog.dismiss();
                    }
                });
            AlertDialog alert = dialog.create();
            alert.setCanceledOnTouchOutside(false);
            alert.show();
            return true;
        }
    };

    /**
     * Row adapter for the source dialog: super.getView inflates intent_listview_row and fills the
     * title, then the row is overwritten with the app's label and icon from activitiesInfo at the
     * same position.
     */
    private static ArrayAdapter<ResolveInfo> buildAdapter(final Context context, final List<ResolveInfo> activitiesInfo) {
        ArrayAdapter<ResolveInfo> arrayAdapter = new ArrayAdapter<ResolveInfo>(context, R.layout.intent_listview_row, R.id.title, activitiesInfo) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ResolveInfo res = activitiesInfo.get(position);

                ImageView image = ((ImageView) view.findViewById(R.id.icon));
                image.setImageDrawable(res.loadIcon(context.getPackageManager()));

                TextView textview = ((TextView) view.findViewById(R.id.title));
                textview.setText(res.loadLabel(context.getPackageManager()).toString());
                return view;
            }
        };
        return arrayAdapter;
    }

    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            PWLog.i(TAG, "onPageFinished: " + url);
            FlurryAgent.endTimedEvent("pageLoad");
            // Any finished page hides the spinner and stops the pull-to-refresh indicator.
            showSpinner(false);
            mRefreshContainer.setRefreshing(false);
            // The pending network counts as displayed only once a page finishes, so a load that
            // never completes leaves mCurrentWiFi unchanged.
            if (mPendingWiFi != null) {
                mCurrentWiFi = mPendingWiFi;
                mPendingWiFi = null;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            PWLog.i(TAG, "onPageStarted: " + url);
            HashMap<String,String> hm = new HashMap<String,String>();
            hm.put("url", url);
            // Starts the timed "pageLoad" analytics event that onPageFinished ends.
            FlurryAgent.logEvent("pageLoad", hm, true);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            PWLog.e(TAG, "Failed to load " + failingUrl + "(" + description + ")");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            PWLog.i(TAG, "shouldOverrideUrlLoading: " + url);
            HashMap<String,String> hm = new HashMap<String,String>();
            hm.put("url", url);
            FlurryAgent.logEvent("shouldOverrideUrlLoading", hm);

            // By default let the WebView handle the URL
            boolean result = false;

            if (!url.startsWith("https://walls.wallhost.example") && !url.contains("/wallhost.example/go")) {
                // Open a new external browser window for external links
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse(url));
                startActivity(browserIntent);
                result = true;
            }
            return result;
        }
    };

    /**
     * Joins the two values with '_' into the in-flight key, for example ("4869", "aabbccddeeff")
     * gives "4869_aabbccddeeff"; 128 is only the builder's starting capacity.
     */
    private static String constructSsidBssid(String ssid, String bssid) {
        String key;
        StringBuilder sb;
        sb = new StringBuilder(128);
        sb.append(ssid);
        sb.append('_');
        sb.append(bssid);
        key = sb.toString();
        return key;
    }

    /**
     * Set.add returns false when the key is already present, so a false result means another
     * request for this network is running and the caller must not start one.
     */
    private boolean acquireSsidBssid(String ssid, String bssid) {
        boolean result;
        String ssidBssid;
        ssidBssid = constructSsidBssid(ssid, bssid);
        synchronized (mCurrentFindOrCreateRequest) {
            result = mCurrentFindOrCreateRequest.add(ssidBssid);
        }
        return result;
    }

    /**
     * Returns whether the key was present; callers release in finally blocks so the key is removed
     * on every outcome.
     */
    private boolean releaseSsidBssid(String ssid, String bssid) {
        boolean result;
        String ssidBssid;
        ssidBssid = constructSsidBssid(ssid, bssid);
        synchronized (mCurrentFindOrCreateRequest) {
            result = mCurrentFindOrCreateRequest.remove(ssidBssid);
        }
        return result;
    }
    
    /**
     * Turns a hex string into printable text: each pair of hex digits becomes one byte, and bytes
     * below 0x1F or from 0x7F up become '?'. For example "48690a" gives 0x48, 0x69, 0x0A and so
     * "Hi?". Null yields ""; the input is expected to have an even length, since charAt(i+1) is
     * read for every pair.
     */
    public String stringFromHex(String h){
    	String s;
    	int i,len;
    	byte[] data;
    	byte b;

    	if (h == null){
    		s = "";
    	} else {
	    	len = h.length();
	    	data = new byte[len/2];
	    	for (i=0; i<len; i=i+2){
	    		b = (byte)((Character.digit(h.charAt(i), 16) << 4) + Character.digit(h.charAt(i+1), 16));
	    		// Replace non-printable characters
	    		if((b < 0x1F) || (b >= 0x7F)){
					b = '?';
				}
	    		data[i/2] = b;
	    	}
	    	s = new String(data);
    	}
    	return s;
    }

    /**
     * Name lookup used only in log messages.
     */
    private String eventName(int event) {
        String eventName;
        switch (event) {
            case EVENT_ON_START:
                eventName = "EVENT_ON_START";
                break;
            case EVENT_ON_RESUME:
                eventName = "EVENT_ON_RESUME";
                break;
            case EVENT_ON_PAUSE:
                eventName = "EVENT_ON_PAUSE";
                break;
            case EVENT_ON_STOP:
                eventName = "EVENT_ON_STOP";
                break;
            case EVENT_ON_REFRESH:
                eventName = "EVENT_ON_REFRESH";
                break;
            case EVENT_ON_CAMERA_OPENING:
                eventName = "EVENT_ON_CAMERA_OPENING";
                break;
            case EVENT_ON_CAMERA_CLOSING:
                eventName = "EVENT_ON_CAMERA_CLOSING";
                break;
            case EVENT_ON_NEW_INTENT:
                eventName = "EVENT_ON_NEW_INTENT";
                break;
            case EVENT_GCM_TOKEN_AVAILABLE:
                eventName = "EVENT_GCM_TOKEN_AVAILABLE";
                break;
            case EVENT_NO_GCM_TOKEN_AVAILABLE:
                eventName = "EVENT_NO_GCM_TOKEN_AVAILABLE";
                break;
            case EVENT_LOCATION_AVAILABLE:
                eventName = "EVENT_LOCATION_AVAILABLE";
                break;
            case EVENT_CONNECTIVITY_CHANGE:
                eventName = "EVENT_CONNECTIVITY_CHANGE";
                break;
            case EVENT_PERMISSIONS_GRANTED:
                eventName = "EVENT_PERMISSIONS_GRANTED";
                break;
            default:
                eventName = String.format("Unknown (%d)", event);
                break;
        }
        return eventName;
    }

    private PopwifiState mCurrentState;

    /**
     * Runs the switch on the main looper at the front of the queue, so events already queued are
     * handled by the new state. enter() runs inside that runnable and may itself call
     * transitionTo, chaining states; moving to the current state only logs. mStateMachineHandler
     * must already exist, which onCreate ensures.
     */
    private void transitionTo(PopwifiState newState) {
        if (newState != null) {
            // Reset the state machine from the main thread
            mStateMachineHandler.postAtFrontOfQueue(new Runnable() {
                public void run() {
                    PWLog.i(TAG, "Transition to " + newState.getStateName() +
                            " from " + mCurrentState.getStateName());
                    if (mCurrentState != newState) {
                        mCurrentState = newState;
                        mCurrentState.enter();
                    } else {
                        PWLog.i(TAG, "Transition to current state?");
                    }
                }
            });
        } else {
            PWLog.e(TAG, "Null state in transitionTo");
        }
    }

    /**
     * Switches state without calling enter(), so nothing reloads and the page already in the
     * WebView stays; used after the camera returns or when the Wi-Fi has not changed.
     */
    private void restoreState(PopwifiState state) {
        if (state != null) {
            PWLog.i(TAG, "Restoring state " + state.getStateName());
            mCurrentState = state;
        } else {
            PWLog.e(TAG, "Null state in restoreState");
        }
    }

    /**
     * Posts to the back of the main queue; the state that handles the event is the one current
     * when the runnable runs, not when it was posted. Events are dropped only while mCurrentState
     * is still null.
     */
    private void handleEvent(final int event) {
        if (mCurrentState != null) {
            mStateMachineHandler.post(new Runnable() {
                @Override
                public void run() {
                    PWLog.i(TAG, "handleEvent(" + eventName(event) + ") in state " + mCurrentState.getStateName());
                    mCurrentState.handleEvent(event);
                }
            });
        } else {
            PWLog.i(TAG, "No current state; ignoring event " + event);
        }
    }

    @Override
    public void onRefresh() {
        handleEvent(EVENT_ON_REFRESH);
    }

    /**
     * True when the active network is connected or connecting; no active network gives false.
     */
    private boolean isConnected(){
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null) && activeNetwork.isConnectedOrConnecting();
    }

    // Lifecycle methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before anything else so the state classes can use it as Context and listener.
        mContext = this;
        setContentView(R.layout.activity_popwifi_main);

        HotspotResources.init(this);
        // Set up the WebView

        mWebView = (WebView) findViewById(R.id.popwifi_webview);
        mWebView.setWebViewClient(mWebViewClient);
        WebSettings webSettings = mWebView.getSettings();
        // The wall page relies on JavaScript, DOM storage and the database API.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Appends the app's screen token to the default user agent so the server can tell the app
        // apart from a browser.
        String ua = webSettings.getUserAgentString() + " " + this.getString(R.string.user_agent_screen);
        webSettings.setUserAgentString(ua);

        // Every load goes to the network rather than the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // setDatabasePath only takes effect before KitKat, so it is set only there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webSettings.setDatabasePath("/data/data/" + getPackageName() + "/databases");
        }
        mWebView.setWebChromeClient(mWebChromeClient);
        // Long presses are consumed and long-click is turned off, so no text selection or context
        // menu appears on the page.
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        mWebView.setLongClickable(false);
        mWebView.setHapticFeedbackEnabled(false);
        mSpinner = (ProgressBar)findViewById(R.id.popwifi_spinner);
        mStatusText = (TextView)findViewById(R.id.popwifi_status);
        showSpinner(true, R.string.initializing);
        mRefreshContainer = (SwipeRefreshLayout)findViewById(R.id.popwifi_refresh_container);
        mRefreshContainer.setOnRefreshListener(this);
        // Disable the refresh spinner if there's a touch event in the map
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (mWebView.getUrl().contains("nearby")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                mWebView.evaluateJavascript("(function() { var els = document.getElementsByClassName('nearbyMapView'); return (els.length > 0);})();", new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                        // evaluateJavascript returns the JSON form of the result,
                                        // so a true boolean arrives as the string "true".
                                        if (s.equals("true"))
                                            mRefreshContainer.setEnabled(false);
                                        else
                                            mRefreshContainer.setEnabled(true);
                                    }
                                });
                            } else mRefreshContainer.setEnabled(false);
                        }
                    });
                }
                else {
                    mRefreshContainer.setEnabled(true);
                }
                return false;
            }
        });

        // Token registration starts here in the background; getPushToken later polls for its
        // result.
        registerForGcm();
        // Both the handler and the initial state must be in place before onStart posts its first
        // event.
        mStateMachineHandler = new Handler(Looper.getMainLooper());
        // InitializingState.enter() is not run here; the spinner was already shown above.
        mCurrentState = mInitializingState;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press (repeat count 0) walks back through WebView history; with no
        // history it falls through to the default, which leaves the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (mWebView.canGoBack()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.goBack();
                    }
                });
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        PWLog.i(TAG, "onStart");
        // The launch intent is parsed only once per visit; the flag is cleared on EVENT_ON_STOP so
        // the next start reads it again.
        if (!mNotificationReceived) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (action != null) {
                HashMap<String,String> hm = new HashMap<String,String>();
                hm.put("origin", "onStart");
                if (action.equals(Intent.ACTION_VIEW)) {
                    // Capture the target from an inbound Popwifi link
                    List<String> segments = intent.getData().getPathSegments();
                    if (segments.size() > 0) {
                        mTarget = segments.get(0);
                        mNotificationReceived = true;
                        PWLog.i(TAG, "Captured a Popwifi link; set target to " + mTarget);
                        hm.put("target", mTarget);
                        FlurryAgent.logEvent("shareLink", hm);
                    }
                } else {
                    // Check the notification extras
                    String target = intent.getStringExtra("target");
                    // Only a target or url different from the current one counts, so redelivering
                    // the same launch intent on each start does nothing new.
                    if ((target != null) && !target.equals(mTarget)) {
                        mTarget = target;
                        mNotificationReceived = true;
                        PWLog.i(TAG, "Set Push Target to " + mTarget);
                        hm.put("target", mTarget);
                        FlurryAgent.logEvent("pushNotification", hm);
                    }
                    String url = intent.getStringExtra("url");
                    if ((url != null) && !url.equals(mUrl)) {
                        mUrl = url;
                        PWLog.i(TAG, "Set CDNS URL to " + mUrl);
                        mNotificationReceived = true;

                        hm.put("url", mUrl);
                        FlurryAgent.logEvent("cdnsNotification", hm);
                    }
                }
            }
        }
        handleEvent(EVENT_ON_START);
    }

    PopwifiBroadcastReceiver mBroadcastReceiver;

    @Override
    protected void onResume() {
        super.onResume();
        PWLog.i(TAG, "onResume");

        // onPause discards the receiver, so a new one is made here and registered on every resume.
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new PopwifiBroadcastReceiver();
        }
        mBroadcastReceiver.register();

        // Without a network the normal resume is skipped; NoConnectivityState launches its screen
        // and parks in WaitingState.
        if (!isConnected()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PWLog.i(TAG, "No connectivity => bounce to no connectivity activity");
                    transitionTo(mNoConnectivityState);
                    FlurryAgent.logEvent("noConnectivityAtResume");
                }
            });
        } else {
            handleEvent(EVENT_ON_RESUME);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PWLog.i(TAG, "New intent received: " + intent);
        String action = intent.getAction();
        if (action != null) {
            HashMap<String,String> hm = new HashMap<String,String>();
            hm.put("origin", "onNewIntent");
            if (action.equals(ACTION_SHOW_NOTIFICATION)) {
                String target = intent.getStringExtra("target");
                String url = intent.getStringExtra("url");
                if ((target != null) && !target.equals(mTarget)) {
                    mTarget = target;
                    mUrl = null;
                    mNotificationReceived = true;
                    PWLog.i(TAG, "Set Push Target to " + mTarget);
                    hm.put("target", mTarget);
                    FlurryAgent.logEvent("pushNotification", hm);
                } else if ((url != null) && !url.equals(mUrl)) {
                    mUrl = url;
                    mTarget = null;
                    PWLog.i(TAG, "Set CDNS URL to " + mUrl);
                    mNotificationReceived = true;
                    hm.put("url", mUrl);
                    FlurryAgent.logEvent("cdnsNotification", hm);
                } else {
                    PWLog.e(TAG, "Received show notification intent with no target/url");
                    FlurryAgent.logEvent("badNotification");
                }
                // The flag may still be true from an earlier capture in this visit, so the event
                // is posted whenever it is set, even after the bad-notification branch.
                if (mNotificationReceived) {
                    handleEvent(EVENT_ON_NEW_INTENT);
                }
            } else if (action.equals(Intent.ACTION_VIEW)) {
                // Links pushed from outside of the app are not handled
            }
        }
    }

    /**
     * Runs on EVENT_ON_RESUME; permission results come back as EVENT_PERMISSIONS_GRANTED, which
     * InitializingState turns into _onResume2.
     */
    private void _onResume() {
        if(!mPermissionDenied)
           ensurePermissions();
        else {
            PWLog.i(TAG, "Permission denied in _onResume;");
            mVenueId = null;
            mPendingWiFi = null;
            transitionTo(mNoPermissionState);
            FlurryAgent.logEvent("permissionDenied");

        }
    }

    private void _onResume2() {
        PWLog.d(TAG, "_onResume2");
        // With the location client connected the key fetch waits for the next fix (requested just
        // after), otherwise it waits only while the client is still connecting. Then routing
        // picks, in order: a pending notification url, the current Wi-Fi, or no Wi-Fi.
        if ((mGoogleApiClient != null) && mGoogleApiClient.isConnected()) {
            // Only one fetchEncryptionKeys() request is ever executing at once.
            fetchEncryptionKeys(null, false, true);
            startLocationUpdates();
        } else {
            fetchEncryptionKeys(null, false, (mGoogleApiClient != null) && mGoogleApiClient.isConnecting());
        }

        if (mUrl != null) {
            transitionTo(mShowingCdnsNotificationState);
        } else {
            WiFiInfo wi = new WiFiInfo();

            Pair<String,String> ssidBssid = wi.getSsidBssid(this);
            if (ssidBssid != null) {
                mPendingWiFi = ssidBssid;
                HashMap<String,String> hm = new HashMap<String,String>();
                // The SSID is held as hex; it is decoded only for the analytics record.
                hm.put("ssid", stringFromHex(ssidBssid.first));
                hm.put("bssid", ssidBssid.second);
                FlurryAgent.logEvent("onWiFi", hm);
                PWLog.d(TAG, "_onResume2 => onWiFi");
                transitionTo(mOnWifiState);
            } else {
                PWLog.d(TAG, "_onResume2 => offWiFi");
                FlurryAgent.logEvent("offWiFi");
                transitionTo(mOffWifiState);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        HashMap<String,String> hm = new HashMap<String,String>();
        Uri[] results;
        Uri singleResult;
        switch (requestCode) {
            case TAKE_PICTURE:
                hm.put("legacy", "no");
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null) {
                        results = mPictureUris;
                    } else {
                        // A camera result uses the pre-set picture URI
                        String intentAction = data.getAction();
                        if ((intentAction != null) && intentAction.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                            results = mPictureUris;
                        } else {
                            Uri intentData = data.getData();
                            if (intentData != null) {
                                results = new Uri[1];
                                results[0] = intentData;
                            } else {
                                results = mPictureUris;
                            }
                        }
                    }
                    PWLog.i(TAG, "Photo taken successfully");
                    FlurryAgent.logEvent("photoTaken", hm);
                    for (Uri uri : results) {
                        PWLog.i(TAG, "Selected Uri: " + (uri == null ? "null" : uri.toString()));
                    }
                    mPhotoCallback.onReceiveValue(results);
                    PWLog.i(TAG, "Returned from the callback OK");
                    mPhotoCallback = null;
                } else {
                    PWLog.i(TAG, "Photo canceled");
                    FlurryAgent.logEvent("photoCanceled", hm);
                    mPhotoCallback.onReceiveValue(null);
                    mPhotoCallback = null;
                }
                handleEvent(EVENT_ON_CAMERA_CLOSING);
                break;
            case LEGACY_TAKE_PICTURE:
                hm.put("legacy", "yes");
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null) {
                        singleResult = mLegacyPictureUri;
                    } else {
                        // A camera result uses the pre-set picture URI
                        String intentAction = data.getAction();
                        if ((intentAction != null) && intentAction.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                            singleResult = mLegacyPictureUri;
                        } else {
                            Uri intentData = data.getData();
                            if (intentData != null) {
                                singleResult = intentData;
                            } else {
                                singleResult = mLegacyPictureUri;
                            }
                        }
                    }
                    PWLog.i(TAG, "Legacy Photo taken successfully");
                    FlurryAgent.logEvent("photoTaken", hm);
                    PWLog.i(TAG, "Selected Uri: " + (singleResult == null ? "null" : singleResult.toString()));
                    mLegacyPhotoCallback.onReceiveValue(singleResult);
                    PWLog.i(TAG, "Returned from the legacy callback OK");
                    mLegacyPhotoCallback = null;
                } else {
                    PWLog.i(TAG, "Legacy photo canceled");
                    FlurryAgent.logEvent("photoCanceled", hm);
                    mLegacyPhotoCallback.onReceiveValue(null);
                    mLegacyPhotoCallback = null;
                }
                handleEvent(EVENT_ON_CAMERA_CLOSING);
                break;
            default:
                // Other request codes, such as the base activity's, go to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    // Utility methods

    private void showSpinner(boolean visible) {
        showSpinner(visible, R.string.initializing);
    }

    /**
     * While visible the WebView is GONE and the status text shows the given string; hiding
     * reverses both. Work is sent to the UI thread so network callbacks can call this.
     */
    private void showSpinner(final boolean visible, final int resource) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    mSpinner.setIndeterminate(true);
                    mSpinner.setVisibility(View.VISIBLE);
                    mStatusText.setText(getString(resource));
                    mStatusText.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.GONE);
                } else {
                    mSpinner.setVisibility(View.GONE);
                    mStatusText.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Bound to the main looper, so all state enter() and handleEvent code runs on the main thread.
     */
    private Handler mStateMachineHandler = null;

    /**
     * Needs the HotspotService singleton; while it is absent this retries once a second, so with
     * RETRIES 10 it checks 11 times over about ten seconds before ErrorState. A device ID is
     * cached per hotspot UUID, and a cache hit goes straight to FindingWallURLState.
     */
    private void getDeviceId(final int retries) {
        PWLog.e(TAG, "getDeviceId");
        HotspotService hotspot = HotspotService.getInstance();
        if (hotspot == null) {
            if (retries > 0) {
                PWLog.e(TAG, "No service object available - scheduling another attempt");
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getDeviceId(retries - 1);
                    }
                }, 1000);
            } else {
                PWLog.e(TAG, "Failed to find a service (assuming not running)");
                transitionTo(mErrorState);
            }
            return;
        }
        final String uuid = hotspot.getHotspot().hotspotUuid();
        PWLog.i(TAG, "UUID from service: " + uuid);
        SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        // One preference key per UUID, for example uuid "u1" gives "DEVICE_ID_KEY:u1".
        final String key = String.format("DEVICE_ID_KEY:%s", uuid);
        String deviceId = prefs.getString(key, null);
        if (deviceId != null) {
            PWLog.i(TAG, "Using cached device ID: " + deviceId);
            mDeviceId = deviceId;
            transitionTo(mFindingWallURLState);
        } else {
            _getDeviceId(uuid, key, RETRIES);
        }
    }

    /**
     * Asks the server for this UUID's device ID; success caches it (apply writes asynchronously)
     * and moves on. Each error retries after 1.5 s with one fewer retry, so RETRIES 10 allows 11
     * requests before ErrorState.
     */
    private void _getDeviceId(final String uuid, final String key, final int retries) {
        PWLog.i(TAG, "Looking up device ID");
        showSpinner(true, R.string.authenticating);
        BienvenuAPI api = new BienvenuAPI();
        final PopwifiMain main = this;
        api.findDeviceId(uuid, new BienvenuAPIHandler() {
            @Override
            public void onStringResponse(String deviceId) {
                PWLog.i(TAG, "Lookup returned device ID: " + deviceId);
                SharedPreferences prefs = main.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefedit = prefs.edit();
                prefedit.putString(key, deviceId);
                prefedit.apply();
                mDeviceId = deviceId;
                transitionTo(mFindingWallURLState);
            }

            @Override
            public void onError(String message, JSONObject error) {
                if (retries > 0) {
                    PWLog.e(TAG, "Failed to get device ID; retries = " + retries);
                    PWLog.e(TAG, "Error = " + error);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _getDeviceId(uuid, key, retries - 1);
                        }
                    }, 1500);
                } else {
                    PWLog.e(TAG, "Error getting device ID: " + message);
                    transitionTo(mErrorState);
                }
            }
        });
    }



	/**
	 * Polls once a second for the background-registered token. GetPushTokenState treats both
	 * outcomes the same, so a missing token only delays the wall by about ten seconds. The
	 * analytics record is written only on the final, non-polling call.
	 */
	private void getPushToken(final int retries) {
		HashMap<String,String> hm = new HashMap<String,String>();
        if (retries > 0) {
            if (mGcmToken == null) {
                // GCM token is not yet valid
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getPushToken(retries - 1);
                    }
                }, 1000);
                return;
            } else {
                handleEvent(EVENT_GCM_TOKEN_AVAILABLE);
                hm.put("available", "yes");
            }
        } else {
        	handleEvent(EVENT_NO_GCM_TOKEN_AVAILABLE);
        	hm.put("available", "no");
        }

        FlurryAgent.logEvent("getPushToken", hm);
	}

	/**
	 * Without permission goes to NoPermissionState. Otherwise polls each second for a fix with the
	 * location spinner; a fix clears mVenueId so the wall is found by coordinates, and running out
	 * of retries leads to NoLocationAvailableState.
	 */
	private void getLocationInfo(final int retries) {
		HashMap<String,String> hm = new HashMap<String,String>();
        if(!hasLocationPermission()) {
            transitionTo(mNoPermissionState);
            hm.put("permission", "no");
            hm.put("result", "no");
            FlurryAgent.logEvent("getLocation", hm);
        } else {
            hm.put("permission", "yes");
            if (retries > 0) {
                if (mCurrentLocation == null) {
                    showSpinner(true, R.string.getting_location);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getLocationInfo(retries - 1);
                        }
                    }, 1000);
                    return;
                } else {
                    mVenueId = null;
                    hm.put("result", "yes");
                    transitionTo(mFindingDeviceIDState);
                }
            } else {
                PWLog.e(TAG, "Failed to get location; cannot load");
                hm.put("result", "no");
                transitionTo(mNoLocationAvailableState);
            }
            FlurryAgent.logEvent("getLocation", hm);
        }
	}

    private void showNoLocationActivity () {
        // Held back while a permission request is in flight so the permission dialog is not
        // covered.
        if(!Requesting.get()) {
            Intent i = new Intent(getApplicationContext(), NoLocationActivity.class);
            startActivity(i);
        } else {
            PWLog.i(TAG, "Requesting permissions...");
        }
    }

    private void showNoPermissionActivity () {
        if(!Requesting.get()) {
            Intent i = new Intent(getApplicationContext(), NoPermissionActivity.class);
            startActivity(i);
        }
    }

    private void showNoConnectivityActivity () {
        Intent i = new Intent(getApplicationContext(), NoConnectivityActivity.class);
        startActivity(i);
    }

    private void showErrorStateActivity () {
        Intent i = new Intent(getApplicationContext(), ErrorStateActivity.class);
        startActivity(i);
    }

    /**
     * Builds the wall URL from launch target, device ID and token; with a venue ID it becomes the
     * path, otherwise latitude and longitude are added. For example target "v1_p2", device "d",
     * token "t", venue "v9" gives the wall base address followed by
     * /v9?launchLocation=v1_p2&deviceId=d&gcmToken=t. Values are joined with '&' as they are.
     */
    private void loadWall () {
        ArrayList<String> params = new ArrayList<String>();
        String wallUrlToLoad;
        HashMap<String,String> hm = new HashMap<String,String>();
        if (mTarget != null) {
            params.add("launchLocation=" + mTarget);
            hm.put("launchLocation", mTarget);
        }
        if (mDeviceId != null) {
            params.add("deviceId=" + mDeviceId);
            hm.put("deviceId", "yes");
        } else {
            PWLog.e(TAG, "Null deviceID in loadWall; things probably won't work well");
            hm.put("deviceId", "no");
            // The ErrorState switch is posted, so the rest of this method still runs and still
            // loads a URL.
            transitionTo(mErrorState);
        }
        params.add("gcmToken=" + mGcmToken);
        if (mVenueId != null) {
            // We have gotten a venue.
            hm.put("venueId", mVenueId);
            wallUrlToLoad = String.format("%s/%s?%s",
                    "https://walls.wallhost.example",
                    mVenueId,
                    TextUtils.join("&", params));
        } else {
            // We don't have a venue, do it by location.
            if (mCurrentLocation != null) {
                // Six decimals, for example 37.4219999 becomes "37.422000".
                params.add(String.format("latitude=%.6f", mCurrentLocation.getLatitude()));
                params.add(String.format("longitude=%.6f", mCurrentLocation.getLongitude()));
                hm.put("location", "yes");
            } else {
                hm.put("location", "no");
                PWLog.e(TAG, "No location information in getPushToken");
                showNoLocationActivity();
            }
            wallUrlToLoad = String.format("%s?%s", "https://walls.wallhost.example", TextUtils.join("&", params));
        }
    	PWLog.i(TAG, "Wall URL: " + wallUrlToLoad);
        FlurryAgent.logEvent("loadWall", hm);
        // History is cleared so back does not return to pages from an earlier wall.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSpinner(true, R.string.loading);
                mWebView.clearHistory();
                mWebView.loadUrl(wallUrlToLoad);
            }
        });
		// The part of the target before the first '_' is taken as a venue ID: "abc_def" and "abc"
		// both look up "abc", while "_x" gives an empty string and no lookup. getVenue may in turn
		// start a key fetch.
		if (mTarget != null) {
			// Get the Venue info if the target has a venue id as prefix
			int index = mTarget.indexOf('_');
			String target;
			if (index == -1) {
				target = mTarget;
			} else {
				target = mTarget.substring(0, index);
			}
			if (!target.isEmpty()) {
				getVenue(target);
			}
		} else if (mVenueId != null) {
			getVenue(mVenueId);
		}
    }
    
    /**
     * Without Wi-Fi, moves to a location-based wall or to NoPermissionState. With Wi-Fi, claims
     * the network key first and returns without a transition if another request holds it. A found
     * wall sets venue and coordinates, provisions any security key, then waits for the push token;
     * a failure other than "blackhole" tries to create the wall, and "blackhole" means no
     * connectivity.
     */
    private void findWallUrl(final String deviceId) {
        PWLog.d(TAG, "findWallUrl");
        WiFiInfo wi = new WiFiInfo();

        Pair<String,String> ssidBssid = wi.getSsidBssid(this);
        if (ssidBssid == null) {
            PWLog.i(TAG, "findWallUrl() - WiFiInfo no ssid and bssid.");
            if (hasLocationPermission()) {
                FlurryAgent.logEvent("findWall:noWiFi");
                mVenueId = null;
                transitionTo(mGetPushTokenState);
            } else {
                FlurryAgent.logEvent("findWall:noPermission");
                mVenueId = null;
                transitionTo(mNoPermissionState);
            }
        } else {
            final String ssid = ssidBssid.first;
            final String bssid = ssidBssid.second;
            if (!acquireSsidBssid(ssid, bssid)) {
                PWLog.i(TAG, "findWallUrl() - Already have a pending request to find and/or create a wall for " + ssid + ", " + bssid);
                return;
            }

            final String ssidString = stringFromHex(ssid);
            // Read now so createWall can be told whether the network is encrypted.
            final Boolean isSecure = wi.getIsSecure(this);

            showSpinner(true, R.string.finding_wall);
            BienvenuAPI api = new BienvenuAPI();
            FlurryAgent.logEvent("findWallBySsidBssid", true);
            // Every callback path below releases the network key, except onError when it hands the
            // request to createWall, which then owns the release.
            api.findWallBySsidBssid(ssid, bssid, new BienvenuAPIHandler() {
                @Override
                public void onStringResponse(String venueId) {
                    try {
                        HashMap<String, String> hm = new HashMap<String, String>();
                        hm.put("ssid", ssidString);
                        hm.put("hexSsid", ssid);
                        hm.put("bssid", bssid);
                        hm.put("venueId", venueId);
                        hm.put("success", "yes");
                        FlurryAgent.endTimedEvent("findWallBySsidBssid", hm);
                        JSONObject resultJson;
                        try {
                            // The string reply is a JSON object despite the parameter name;
                            // missing id, latitude or longitude throws and leads to ErrorState.
                            resultJson = new JSONObject(venueId);
                            PWLog.i(TAG, "findWallUrl() - result: " + resultJson.toString());

                            mVenueId = resultJson.getString("id");
                            mLat = resultJson.getDouble("latitude");
                            mLon = resultJson.getDouble("longitude");

                            String securityKey = null;
                            // security_key is optional; its absence leaves securityKey null.
                            try {
                                securityKey = resultJson.getString("security_key");
                            } catch (JSONException e) {
                                // Ignore
                            }
                            if ((securityKey != null) && !securityKey.isEmpty()) {
                                PWLog.i(TAG, "findWallUrl() - response contained a security key.  Provisioning it.");
                                List<HotspotEncProfile> hep = new LinkedList<HotspotEncProfile>();
                                hep.add(new HotspotEncProfile(ssid, bssid, securityKey));
                                provisionEncryptionKeys(hep);
                            }
                            transitionTo(mGetPushTokenState);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            transitionTo(mErrorState);
                        }
                    }
                    finally {
                        releaseSsidBssid(ssid, bssid);
                    }
                }

                @Override
                public void onJsonResponse(JSONObject result) {
                    try {
                        PWLog.e(TAG, "findWallUrl() - unexpected call to json response handler.");
                    } finally {
                        releaseSsidBssid(ssid, bssid);
                    }
                }

                @Override
                public void onError(String message, JSONObject error) {
                    boolean createWallInvoked = false;
                    try {
                        HashMap<String,String> hm = new HashMap<String,String>();
                        hm.put("ssid", ssidString);
                        hm.put("hexSsid", ssid);
                        hm.put("bssid", bssid);
                        hm.put("success", "no");
                        hm.put("error", message);
                        FlurryAgent.endTimedEvent("findWallBySsidBssid", hm);
                        if (!message.equalsIgnoreCase("blackhole")) {
                            PWLog.e(TAG, "Error getting venue ID: " + message + ", Will try to create wall instead ...");
                            createWall(deviceId, ssid, bssid, RETRIES ,isSecure);
                            createWallInvoked = true;
                        } else {
                            PWLog.i(TAG, "HOTSPOT_STATUS_NO_CONNECTIVITY2");
                            transitionTo(mNoConnectivityState);
                        }
                    }
                    finally {
                        if (!createWallInvoked) {
                            releaseSsidBssid(ssid, bssid);
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Needs location permission because the new venue is registered with the current fix, which
     * may be null. mLat and mLon take the fix when there is one and otherwise keep their values.
     * On success the reply string is the venue ID. Once createVenue is called its callbacks own
     * the network key; if the call is never made or throws, the finally block releases it.
     */
    private void createWall(final String deviceId, final String ssid, final String bssid, final int retries, Boolean isSecure) {
        boolean createWallInvoked = false;
        try {
            PWLog.i(TAG, "createWall");

            if (hasLocationPermission()) {
                BienvenuAPI api = new BienvenuAPI();
                if (mCurrentLocation != null) {
                    mLat = mCurrentLocation.getLatitude();
                    mLon = mCurrentLocation.getLongitude();
                }
                FlurryAgent.logEvent("createVenue", true);
                api.createVenue(ssid, bssid, mCurrentLocation, isSecure, new BienvenuAPIHandler() {
                    @Override
                    public void onStringResponse(String venueId) {
                        try {
                            HashMap<String, String> hm = new HashMap<String, String>();
                            hm.put("ssid", stringFromHex(ssid));
                            hm.put("hexSsid", ssid);
                            hm.put("bssid", bssid);
                            hm.put("venueId", venueId);
                            hm.put("success", "yes");
                            FlurryAgent.endTimedEvent("createVenue", hm);
                            mVenueId = venueId;
                            PWLog.i(TAG, "venueId:" + venueId);
                        } finally {
                            releaseSsidBssid(ssid, bssid);
                        }
                        transitionTo(mGetPushTokenState);
                    }

                    @Override
                    public void onJsonResponse(JSONObject result) {
                        try {
                            PWLog.e(TAG, "Expected string response to createVenue call.");
                        } finally {
                            releaseSsidBssid(ssid, bssid);
                        }
                    }

                    @Override
                    public void onError(String message, JSONObject error) {
                        try {
                            HashMap<String, String> hm = new HashMap<String, String>();
                            hm.put("ssid", stringFromHex(ssid));
                            hm.put("hexSsid", ssid);
                            hm.put("bssid", bssid);
                            hm.put("success", "no");
                            hm.put("error", message);
                            FlurryAgent.endTimedEvent("createVenue", hm);
                            PWLog.e(TAG, "Error creating wall: " + message);
                            transitionTo(mErrorState);
                        } finally {
                            releaseSsidBssid(ssid, bssid);
                        }
                    }
                });
                createWallInvoked = true;
            }
            else
            {
                PWLog.i(TAG, "No location permission, and we don't have a venue ID from the BSSID");
                transitionTo(mNoLocationAvailableState);
            }
        }
        finally {
            if (!createWallInvoked) {
                releaseSsidBssid(ssid, bssid);
            }
        }
    }

    /**
     * Writes the given profiles into the hotspot service database under the service's
     * profile-update lock, then refreshes the scan list's managed flags. If the lock is busy, the
     * service is missing, the database will not open or is not using its external store, these
     * profiles are dropped rather than queued. The lock is released in finally on every path that
     * took it.
     */
    private void provisionEncryptionKeys(List<HotspotEncProfile> hep) {
        HotspotService svc = HotspotService.getInstance();
        if (svc == null) {
            PWLog.e(TAG, "provisionEncryptionKeys() - couldn't get service.  Cannot apply updates.");
        } else if (svc.acquireProfileUpdateLock()) {
            try {
                boolean updated = false;
                HotspotDB db = new HotspotDB(svc, false);
                if (db.dbOpen(0)) {
                    try {
                        if (db.usingExternal()) {
                            if (db.updateEncProfile(hep)) {
                                updated = true;
                            } else {
                                PWLog.e(TAG, "provisionEncryptionKeys() - Unable to apply updates to HotspotDB.");
                            }
                        } else {
                            PWLog.w(TAG, "provisionEncryptionKeys() - Unable to apply updates to HotspotDB.  ExternalDB not available yet.");
                        }
                    } finally {
                        db.dbClose();
                    }
                } else {
                    PWLog.e(TAG, "provisionEncryptionKeys() - couldn't open HotspotDB in RW mode.  Cannot apply updates.");
                }
                if (updated) {
                    ScanList sl = svc.getScanList();
                    if (sl.updateManagedFlags()) {
                        PWLog.i(TAG, "provisionEncryptionKeys() - Updated successfully.");
                    } else {
                        PWLog.e(TAG, "provisionEncryptionKeys() - Unable to update scanlist managed flags.");
                    }
                }
            } finally {
                svc.releaseProfileUpdateLock();
            }
        } else {
            PWLog.w(TAG, "provisionEncryptionKeys() - Unable to apply updates to HotspotDB.  Profile update in progress.");
        }
    }

    /**
     * Runs on a new thread. With waitForPendingRequest it blocks until the running request
     * finishes, otherwise a busy semaphore means this call is dropped. Optionally it waits up to
     * ten seconds for a location fix; a notify that happens before the wait starts is not
     * remembered, so then the full timeout elapses.
     */
    private void fetchEncryptionKeys(final String venueId,
                                     final boolean waitForPendingRequest,
                                     final boolean waitForLocationUpdate) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (waitForPendingRequest) {
                    try {
                        mFetchEncKeysLock.acquire();
                    } catch (InterruptedException e) {
                        PWLog.i(TAG, "fetchEncryptionKeys() - interrupted while waiting for a pending request.  Give up.");
                        return;
                    }
                } else if (!mFetchEncKeysLock.tryAcquire()) {
                    PWLog.i(TAG, "fetchEncryptionKeys() - already have a pending request, ignore subsequent call.");
                    return;
                }
                // Once the request is launched, its response handler releases the lock
                boolean requestLaunched = false;
                try {
                    PWLog.i(TAG, "fetchEncryptionKeys() - No pending request, waitForLocationUpdate = " + waitForLocationUpdate);
                    if (waitForLocationUpdate) {
                        PWLog.i(TAG, String.format("fetchEncryptionKeys() - Waiting for location update."));
                        synchronized (mWaitForLocationObj) {
                            try {
                                mWaitForLocationObj.wait(WAIT_FOR_LOCATION_TIMEOUT);
                            } catch (InterruptedException e) {
                                PWLog.i(TAG, String.format("fetchEncryptionKeys() - Waiting for location update interrupted, continuing..."));
                            }
                        }
                    }
                    String uuid = null;
                    // The hotspot UUID is sent only when no device ID is known yet.
                    if (mDeviceId == null) {
                        HotspotService hs = HotspotService.getInstance();
                        if (hs != null) {
                            uuid = hs.getHotspot().hotspotUuid();
                        }
                    }
                    double lat, lon;
                    // With no fix the request is sent with 0.0, 0.0.
                    if (mCurrentLocation == null) {
                        lat = 0.0;
                        lon = 0.0;
                    } else {
                        lat = mCurrentLocation.getLatitude();
                        lon = mCurrentLocation.getLongitude();
                    }
                    fetchEncryptionKeys(mDeviceId, uuid, lat, lon, DEFAULT_RADIUS_METERS, venueId);
                    requestLaunched = true;
                } finally {
                    // If building or sending the request throws, no response handler will run, so
                    // the permit is released here.
                    if (!requestLaunched) {
                        mFetchEncKeysLock.release();
                    }
                }

            }
        });
        t.start();
    }

    /**
     * Requests access points around the given point and, if venueId is set, for that venue. The
     * JSON reply's access_points array holds ssid, bssid and securityKey records; malformed
     * records are skipped, and a non-empty list is provisioned. Every response path releases the
     * semaphore in finally, including the early return for a missing array.
     */
    private void fetchEncryptionKeys(String deviceId, String uuid, double lat, double lon, int radius, String venueId) {
        PWLog.i(TAG, String.format("fetchEncryptionKeys() - requesting aps at %f, %f with radius of %dm and venueId of %s.", lat, lon, radius, (venueId == null ? "null" : venueId)));
        WallAPI api = new WallAPI();
        api.getAccessPoint(deviceId, uuid, lat, lon, radius, venueId, new WallAPIHandler() {
            @Override
            public void onJsonResponse(JSONObject result) {
                try {
                    PWLog.i(TAG, "fetchEncryptionKeys() - response received.");
                    JSONArray accessPoints;
                    try {
                        accessPoints = result.getJSONArray("access_points");
                    } catch (JSONException e) {
                        PWLog.e(TAG, "fetchEncryptionKeys() - result missing access_points tag.");
                        return;
                    }
                    int accessPointCount = accessPoints.length();
                    PWLog.i(TAG, "fetchEncryptionKeys() - received " + accessPointCount + " aps.");
                    List<HotspotEncProfile> hep = new LinkedList<HotspotEncProfile>();
                    for (int i = 0; i < accessPointCount; i++) {
                        try {
                            JSONObject accessPoint = accessPoints.getJSONObject(i);
                            String ssid = accessPoint.getString("ssid");
                            String bssid = accessPoint.getString("bssid");
                            String key = accessPoint.getString("securityKey");
                            PWLog.i(TAG, String.format("fetchEncryptionKeys() - received %s,%s.", ssid, bssid));
                            hep.add(new HotspotEncProfile(ssid, bssid, key));
                        } catch (JSONException e) {
                            PWLog.e(TAG, "fetchEncryptionKeys() - corrupt record in result.  Skipping it...");
                        }
                    }
                    if (hep.size() > 0) {
                        provisionEncryptionKeys(hep);
                    }
                } finally {
                    mFetchEncKeysLock.release();
                }
            }

            @Override
            public void onStringResponse(String result) {
                try {
                    PWLog.e(TAG, "fetchEncryptionKeys() - Expected json response to getAccessPoint call.  Was sent this: " + (result == null ? "null" : result));
                }
                finally {
                    mFetchEncKeysLock.release();
                }
            }

            @Override
            public void onError(String message, JSONObject error) {
                try {
                    PWLog.e(TAG, String.format("fetchEncryptionKeys() - error response: %s, %s", (message == null ? "null" : message), (error == null ? "null" : error.toString())));
                }
                finally {
                    mFetchEncKeysLock.release();
                }
            }
        });
    }

    /**
     * Looks up a venue; a non-empty securityKey in the reply starts a key fetch for that venue
     * that queues behind any running fetch and does not wait for location. This reply is read with
     * the key securityKey, while the wall lookup reply is read with security_key.
     */
    private void getVenue(final String venueId) {
        PWLog.i(TAG, String.format("getVenue() - called for venue %s.", venueId));
        WallAPI api = new WallAPI();
        FlurryAgent.logEvent("getVenue", true);
        api.getVenue(venueId, new WallAPIHandler() {
            @Override
            public void onJsonResponse(JSONObject resultJson) {
                try {
                    PWLog.i(TAG, String.format("getVenue() - response: %s.", resultJson.toString()));
                    HashMap<String,String> hm = new HashMap<String,String>();
                    hm.put("venueId", venueId);
                    FlurryAgent.endTimedEvent("getVenue", hm);
                    String securityKey = null;
                    try {
                        securityKey = resultJson.getString("securityKey");
                    } catch (JSONException e) {
                        // Ignore
                    }
                    if ((securityKey != null) && !securityKey.isEmpty()) {
                        PWLog.i(TAG, String.format("getVenue() - response for venue %s contained a security key.  Requesting venue access-point info.", venueId));
                        fetchEncryptionKeys(venueId, true, false);
                    }
                }
                catch (Exception e) {
                    PWLog.e(TAG, String.format("getVenue() - Unexpected error when parsing response for venue %s.", venueId));
                    PWLog.e(TAG, e);
                }
            }

            @Override
            public void onStringResponse(String result) {
                PWLog.e(TAG, String.format("getVenue() - venue %s, unexpected call to string response handler: %s", venueId, (result == null ? "null" : result)));
            }

            @Override
            public void onError(String message, JSONObject error) {
                PWLog.e(TAG, String.format("getVenue() - venue %s, error response: %s, %s", venueId, (message == null ? "null" : message), (error == null ? "null" : error.toString())));
            }
        });
    }


    private void registerForGcm() {
        final PopwifiMain main = this;
        // The token is obtained off the main thread because InstanceID.getToken blocks on the
        // network. Any failure is only logged, leaving mGcmToken null so getPushToken times out.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mGcmInstanceId = InstanceID.getInstance(main).getId();
                    String appId = getString(R.string.google_app_id);
                    String scope = getString(R.string.gcm_scope);
                    mGcmToken = InstanceID.getInstance(main).getToken(appId, scope);
                    PWLog.i(TAG, "token = " + mGcmToken);
                }
                catch (Exception e) {
                    PWLog.e(TAG, "Exception in registerForGcm(): " + e.toString());
                }
            }
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PWLog.i(TAG, "onPause");
        // Updates stop while paused; EVENT_ON_START and the later resume request them again.
        stopLocationUpdates();
        try {
            // Unregistering throws if the receiver was never registered or is null; the catch
            // keeps pause going, and nulling lets onResume build a fresh one.
            mBroadcastReceiver.unregister();
            mBroadcastReceiver = null;
        } catch (Exception e) {
            PWLog.i(TAG, "Exception unregistering broadcast receiver: " + e.toString());
        }
        handleEvent(EVENT_ON_PAUSE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PWLog.i(TAG, "onStop");
        handleEvent(EVENT_ON_STOP);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PWLog.i(TAG, "onDestroy");
        // Reached with a receiver only when onPause did not clear it.
        if (mBroadcastReceiver != null) {
            mBroadcastReceiver.unregister();
        }
    }

    /**
     * On failure shows the Play Services error dialog and returns false, so no location client is
     * built and location polling later times out.
     */
    private boolean isGooglePlayServicesAvailable() {
        boolean result = false;
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status == ConnectionResult.SUCCESS) {
            result = true;
        } else {
            GooglePlayServicesUtil.getErrorDialog(status, this, 0).show();
        }
        return result;
    }

    /**
     * Before API 23 permissions are granted at install, so updates start as soon as the client
     * connects.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if ((Build.VERSION.SDK_INT < 23) || hasLocationPermission())
            startLocationUpdates();
    }

    /**
     * Does nothing unless a client, a request and location permission are all present; a
     * SecurityException, from permission being withdrawn in between, is only logged.
     */
    protected void startLocationUpdates() {
        if (mGoogleApiClient != null &&
                mLocationRequest != null &&
                hasLocationPermission()) {
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        mGoogleApiClient, mLocationRequest, this);
            }
            catch (SecurityException se) {
                PWLog.e(TAG, "Security Exception Requesting Location: " + se.toString());
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        PWLog.d(TAG, "Google Location API Connection failed: " + connectionResult.toString());
        // Dropping the client makes later code treat location as unavailable, so key fetches stop
        // waiting for a fix.
        mGoogleApiClient = null;
    }

    /**
     * Stores the fix and wakes a key-fetch thread waiting for it. If a venue is known but has no
     * coordinates, the fix is sent to the server as its geocode; mLat and mLon are not changed
     * here, so this repeats on every fix while both stay 0.
     */
    @Override
    public void onLocationChanged(Location location) {
        PWLog.i(TAG, "Location Updated: " + location.toString());
        PWLog.i(TAG, "mLat, mLon: " + mLat +"," + mLon);
        mCurrentLocation = location;
        synchronized (mWaitForLocationObj) {
            mWaitForLocationObj.notify();
        }
        if (mLon == 0 && mLat == 0) {
            // got location update but current wall/WiFi does not have lat/lon.
            if (mVenueId != null) {
                BienvenuAPI api = new BienvenuAPI();
                api.updateVenueGeocode(
                        mVenueId,
                        mCurrentLocation,
                        new BienvenuAPIHandler() {
                            @Override
                            public void onStringResponse(String result) {
                                PWLog.i(TAG, "venueId:" + result);
                            }

                            @Override
                            public void onError(String message, JSONObject error) {
                                PWLog.e(TAG, "Error updating wall: " + message);
                            }
                        });
            }
        }
        // Among the states only NoLocationAvailableState acts on this event.
        handleEvent(EVENT_LOCATION_AVAILABLE);
    }

    protected void stopLocationUpdates() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    /**
     * API 22 and below always count as granted; only fine location is checked.
     */
    private boolean hasLocationPermission() {
        return (Build.VERSION.SDK_INT <= 22) || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasCameraPermission() {
        return (Build.VERSION.SDK_INT <= 22) || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * EULA callback that closes this activity.
     */
    @Override
    public void finishActivity() {
        PWLog.i(TAG, "finishActivity called");
        finish();
    }

    // For HotspotEulaResponses
    @Override
    public void closeAllDialogs() {

    }

    /**
     * Starts the hotspot service with an explicit class, the UserActivity action and this package.
     */
    private void startHotspotService() {
        Intent hotspotServiceIntent = new Intent(this, HotspotService.class);
        hotspotServiceIntent.setAction("com.ixvirio.hotspot.HotspotService.UserActivity");
        hotspotServiceIntent.setPackage(getPackageName());
        this.startService(hotspotServiceIntent);
    }

    /**
     * Called after every permission result, whatever was granted; starts the hotspot service and
     * lets the current state continue.
     */
    @Override
    protected void OnPermissionGranted() {
        PWLog.i(TAG, "Permissions granted");
        startHotspotService();
        handleEvent(EVENT_PERMISSIONS_GRANTED);
    }

    /**
     * Clears the in-flight flag, which ensurePermissions may have set before finding nothing
     * missing.
     */
    @Override
    protected void OnPermissionAvailableAlready() {
        Requesting.set(false);
        PWLog.i(TAG, "Permissions already available");
        startHotspotService();
        handleEvent(EVENT_PERMISSIONS_GRANTED);
    }

    @TargetApi(23)
    @Override
    protected void ensurePermissions() {
        // On API 23+ with no request in flight, gathers the missing permissions and requests them
        // with a bitmask request code; otherwise goes straight to OnPermissionAvailableAlready,
        // which also sets Requesting back to false.
        if((Build.VERSION.SDK_INT > 22) && Requesting.compareAndSet(false, true)) {
            int s = 0;
            ArrayList<String> permissions = new ArrayList<String>();
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The rationale toast only explains; the permission is requested either way.
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Toast.makeText(this, "We need location to determine wifi access point ", Toast.LENGTH_SHORT).show();

                }
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                // The request code collects one bit per missing permission, for example missing
                // coarse location and camera gives MY_ACCESS_COARSE_LOCATION | 16384.
                s = s | MY_ACCESS_COARSE_LOCATION;
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Toast.makeText(this, "We need location to determine wifi access point ", Toast.LENGTH_SHORT).show();

                }
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                s = s | MY_ACCESS_FINE_LOCATION;
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_NETWORK_STATE)) {
                    Toast.makeText(this, "We need access the state of the network to determine the best connection ", Toast.LENGTH_SHORT).show();

                }
                permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
                s = s | MY_ACCESS_NETWORK_STATE;
            }
            if (checkSelfPermission(Manifest.permission.BROADCAST_STICKY) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.BROADCAST_STICKY)) {
                    Toast.makeText(this, "We need see if the network state changes ", Toast.LENGTH_SHORT).show();

                }
                permissions.add(Manifest.permission.BROADCAST_STICKY);
                s = s | MY_BROADCAST_STICKY;
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_WIFI_STATE)) {
                    Toast.makeText(this, "We need access your wifi state to keep you best isConnected ", Toast.LENGTH_SHORT).show();

                }
                permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
                s = s | MY_ACCESS_WIFI_STATE;
            }
            if (checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CHANGE_WIFI_STATE)) {
                    Toast.makeText(this, "We need to see if your wifi state changes to keep you best isConnected ", Toast.LENGTH_SHORT).show();

                }
                permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
                s = s | MY_CHANGE_WIFI_STATE;
            }
            if (checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.INTERNET)) {
                    Toast.makeText(this, "We need access the internet to keep you best isConnected", Toast.LENGTH_SHORT).show();

                }
                permissions.add(Manifest.permission.INTERNET);
                s = s | MY_INTERNET;
            }
            if (checkSelfPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
                    Toast.makeText(this, "We need location to determine wifi access point ", Toast.LENGTH_SHORT).show();

                }
                permissions.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
                s = s | MY_RECEIVE_BOOT_COMPLETED;

            }
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    Toast.makeText(this, "Need camera access to post photos ", Toast.LENGTH_SHORT).show();

                }
                permissions.add(Manifest.permission.CAMERA);
                s = s | MY_CAMERA;
            }
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, "We need to read external storage to post photos ", Toast.LENGTH_SHORT).show();

                }
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                s = s | MY_READ_EXTERNAL_STORAGE;
            }

            // With nothing missing there is no dialog and the granted path runs at once.
            if (permissions.size() > 0) {
                String[] permList = new String[permissions.size()];
                permList = permissions.toArray(permList);
                PWLog.d(TAG, permList.toString());
                PWLog.i(TAG, "Requesting permissions " + s);
                requestPermissions(permList, s);
            } else {
                OnPermissionAvailableAlready();
            }
        }
        else
        {
            OnPermissionAvailableAlready();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cleared first so the no-location and no-permission screens can show again.
        Requesting.set(false);
        PWLog.i(TAG, "requestCode=" + requestCode);
        int granted = 0, denied = 0;
        // going thru the result
        for (int i=0; i<permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                PWLog.i(TAG, "Permission Granted: " + permissions[i]);
                granted++;
            }
            else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                PWLog.i(TAG, "Permission Denied: " + permissions[i]);
                denied++;

            }
        }
        PWLog.i(TAG, "Granted: " + granted + "; Denied: " + denied);
        OnPermissionGranted();
    }

    // Current WiFi connection helpers

    private class WiFiInfo {
        /**
         * Strips one pair of surrounding double quotes, for example "\"cafe\"" gives "cafe"; null
         * gives null.
         */
        private String removeQuotes(String ssid) {
            if (ssid == null) {
                return null;
            }
            if ((ssid.length() >= 2) && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                return ssid.substring(1, ssid.length() - 1);
            }
            return ssid;
        }

        // Returns the SSID as a hex string
        private String decodeSsidString(String ssid) {
            // From API 17 getSSID returns a quoted name for UTF-8 SSIDs and bare hex with a 0x
            // prefix otherwise. A quoted name becomes the hex of its bytes, a 0x value keeps its
            // hex digits, and anything else is hex-encoded whole.
            if (Build.VERSION.SDK_INT >= 17) {
                if ((ssid.length() >= 2) && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    return toHexString(ssid.substring(1, ssid.length() - 1).getBytes());
                } else if ((ssid.length() >= 2) && ssid.startsWith("0x")) {
                    return ssid.substring(2);
                } else {
                    return toHexString(ssid.getBytes());
                }
            }
            return toHexString(ssid.getBytes());
        }

        /**
         * Formats each byte with %x, which gives the unsigned value without zero padding: 0xFF
         * gives "ff" but 0x0A gives "a".
         */
        private String toHexString(byte[] data) {
            StringBuilder str = new StringBuilder();
            for (int i = 0; i < data.length; i++) {
                str.append(String.format("%x", data[i]));
            }
            return str.toString();
        }

        /**
         * Returns (hex SSID, BSSID without colons), for example "aa:bb:cc:dd:ee:ff" becomes
         * "aabbccddeeff". It returns null when not on Wi-Fi, which shows up as an empty SSID, a
         * BSSID of all zeros or a null field.
         */
        public Pair<String,String> getSsidBssid(Context context) {
            WifiManager wfm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wfm.getConnectionInfo();
            if (wi != null) {
                try {
                    String ssid = decodeSsidString(wi.getSSID());
                    String bssid = wi.getBSSID().replaceAll(":", "");
                    if ((ssid.length() != 0) && !bssid.equals("000000000000")) {
                        return new Pair<String,String>(ssid, bssid);
                    }
                    return null;
                } catch (NullPointerException e) {
                    return null;
                } catch (Exception e) {
                    PWLog.e(TAG, "Unexpected exception in getSsidBssid: " + e.toString());
                }
            }
            return null;
        }

        /**
         * Finds the first scan result whose SSID equals the connected one with quotes removed;
         * WPA2, WPA or WEP in its capabilities means secured. An open network, no match or any
         * exception gives false.
         */
        public Boolean getIsSecure(Context context) {
            PWLog.e("XXXX", " getIsSecure");
            WifiManager wfm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wfm.getConnectionInfo();
            List<ScanResult> networkList = wfm.getScanResults();
            if (wi != null) {
                try {
                    String currentSSID = wi.getSSID().replace("\"", "");
                    if (networkList != null) {
                        for (ScanResult network : networkList) {
                            if (currentSSID.equals(network.SSID)) {
                                String capabilities = network.capabilities;
                                if (capabilities.contains("WPA2")) {
                                    return true;
                                } else if (capabilities.contains("WPA")) {
                                    return true;
                                } else if (capabilities.contains("WEP")) {
                                    return true;
                                }
                                return false;
                            }
                        }
                    }
                } catch (NullPointerException npe) {
                    PWLog.e(TAG, "Unexpected exception in getIsSecure npe: " + npe.toString());
                    return false;
                } catch (Exception e) {
                    PWLog.e(TAG, "Unexpected exception in getIsSecure: " + e.toString());
                    return false;
                }
            }
            return false;
        }
    }

    // State classes

    private class PopwifiState {
        /**
         * Base state: enter() does nothing and handleEvent holds the shared reactions that
         * subclasses fall back to through super.
         */
        protected void enter() {}
        protected void handleEvent(int event) {
            switch (event) {
                // The location client and request are rebuilt on every start; EVENT_ON_STOP
                // disconnects and drops them.
                case EVENT_ON_START:
                    // Initialize the Location APIs, if valid
                    if (isGooglePlayServicesAvailable()) {
                        mLocationRequest = new LocationRequest();
                        mLocationRequest.setInterval(INTERVAL);
                        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
                        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                                .addApi(LocationServices.API)
                                .addConnectionCallbacks(mContext)
                                .addOnConnectionFailedListener(mContext)
                                .build();
                        mGoogleApiClient.connect();
                    }
                    break;
                case EVENT_ON_RESUME:
                    _onResume();
                    break;
                case EVENT_CONNECTIVITY_CHANGE:
                    // Only status 1 (logged as online) moves anywhere, to OnWifiState. Status 7
                    // (logged as cellular) goes to NoConnectivityState only when no network is up,
                    // and the other listed statuses are just logged.
                    switch (mConnectivityStatus) {
                        case 1:
                            PWLog.i(TAG, "HOTSPOT_STATUS_ONLINE = " + mConnectivityStatus);
                            transitionTo(mOnWifiState);
                            break;

                        case -1:
                        case 2:
                        case 3:
                        case 6:
                            PWLog.i(TAG, "HOTSPOT_STATUS_NO_CONNECTIVITY = " + mConnectivityStatus);
                            break;
                        case 7:
                            PWLog.i(TAG, "HOTSPOT_STATUS_CELLULAR = " + mConnectivityStatus);
                            if (isConnected()) {
                                PWLog.i(TAG, "HOTSPOT_STATUS_CELLULAR = isConnected");
                            } else {
                                transitionTo(mNoConnectivityState);
                            }
                            break;
                        default:
                            PWLog.i(TAG, "Connectivity state = " + mConnectivityStatus);
                            break;
                    }
                    break;
                // Posted by the receiver five seconds after a repeated status; status 6 still
                // holding then means no connectivity.
                case EVENT_CONNECTIVITY_CHANGE2:
                    switch (mConnectivityStatus) {
                        case 6:
                            PWLog.i(TAG, "HOTSPOT_STATUS_NO_CONNECTIVITY2 = " + mConnectivityStatus);
            	    		transitionTo(mNoConnectivityState);
                            break;

                        default:
                            PWLog.i(TAG, "Connectivity state = " + mConnectivityStatus);
                            break;
                    }
                    break;
                case EVENT_ON_CAMERA_OPENING:
                    PWLog.e(TAG, "Unexpected camera open (should be handled by state)");
                    break;
                case EVENT_ON_PAUSE:
                case EVENT_ON_REFRESH:
                case EVENT_ON_NEW_INTENT:
                case EVENT_GCM_TOKEN_AVAILABLE:
                case EVENT_NO_GCM_TOKEN_AVAILABLE:
                case EVENT_LOCATION_AVAILABLE:
                    break;
                // Disconnects location and clears the notification flag so the next start re-reads
                // the intent.
                case EVENT_ON_STOP:
                    if ((mGoogleApiClient != null) && mGoogleApiClient.isConnected()) {
                        mGoogleApiClient.disconnect();
                    }
                    mGoogleApiClient = null;
                    mNotificationReceived = false;
                    break;
                case EVENT_PERMISSIONS_GRANTED:
                    // Outside InitializingState, granted permissions only trigger a key fetch,
                    // waiting for a fix if the client is connecting or connected.
                    boolean gettingLocationData = (mGoogleApiClient != null) && (mGoogleApiClient.isConnecting() || mGoogleApiClient.isConnected());
                    fetchEncryptionKeys(null, false, gettingLocationData);
                    break;
                default:
                    PWLog.i(TAG, "Unhandled event: " + event);
                    break;
            }
        }

        /**
         * The simple class name, for example "ShowingWallState", used in logs.
         */
        protected String getStateName() {
            return getClass().getSimpleName();
        }
    }

    /**
     * Acts only on start, resume and permissions granted; every other event, including pause and
     * stop, is dropped here.
     */
    private class InitializingState extends PopwifiState {
        @Override
        protected void enter() {
            showSpinner(true, R.string.initializing);
        }

        @Override
        protected void handleEvent(int event) {
            switch (event) {
                case EVENT_ON_START:
                case EVENT_ON_RESUME:
                    super.handleEvent(event);
                    break;
                case EVENT_PERMISSIONS_GRANTED:
                    _onResume2();
                    return;
                default:
                    break;
            }
        }
    }

    private InitializingState mInitializingState = new InitializingState();

    /**
     * Looks up the device ID only if none is known yet.
     */
    private class FindingDeviceIDState extends PopwifiState {
        @Override
        protected void enter() {
            if (mDeviceId == null) {
                getDeviceId(RETRIES);
            } else {
                transitionTo(mFindingWallURLState);
            }
        }
    }

    private FindingDeviceIDState mFindingDeviceIDState = new FindingDeviceIDState();
    
    private class GettingLocationState extends PopwifiState {
        @Override
        protected void enter() {
            getLocationInfo(RETRIES);
        }
    }

    private GettingLocationState mGettingLocationState = new GettingLocationState();
    
    /**
     * Runs findWallUrl on the UI thread, the thread this state code already runs on.
     */
    private class FindingWallURLState extends PopwifiState {
        @Override
        protected void enter() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findWallUrl(mDeviceId);
                }
            });
        }
    }

    private FindingWallURLState mFindingWallURLState = new FindingWallURLState();

    /**
     * Reads the current network if none is pending, and goes to OffWifiState without one. With no
     * new notification and the same network as the displayed wall, it restores the matching
     * showing state without reloading. Otherwise it hides the WebView and starts the device-ID
     * step.
     */
    private class OnWifiState extends PopwifiState {
        @Override
        protected void enter() {
            if (mPendingWiFi == null) {
                WiFiInfo wi = new WiFiInfo();
                mPendingWiFi = wi.getSsidBssid(mContext);
                if (mPendingWiFi == null) {
                    transitionTo(mOffWifiState);
                    return;
                }
            }
			// Pair.equals compares both members, so a different access point on the same SSID
			// counts as a new network.
			if (!mNotificationReceived && (mCurrentWiFi != null) && mPendingWiFi.equals(mCurrentWiFi)) {
				// Looks like we're still on the same WiFi; just roll back to the
				// appropriate state
				PWLog.i (TAG, "Looks like we're on the same WiFi; do nothing");
				if (mTarget != null) {
					restoreState(mShowingPushNotificationState);
				} else if (mUrl != null) {
					restoreState(mShowingCdnsNotificationState);
				} else {
					restoreState(mShowingWallState);
				}
			} else {
	            if (mWebView != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.setVisibility(View.INVISIBLE);
                        }
                    });
                    PWLog.i(TAG, "OnWifiState.enter:mFindingDeviceIDState");
                    transitionTo(mFindingDeviceIDState);
                }
            }
         }
    }

    private OnWifiState mOnWifiState = new OnWifiState();

    /**
     * Hides the WebView and heads for a location fix, or to NoPermissionState without location
     * permission.
     */
    private class OffWifiState extends PopwifiState {
        @Override
        protected void enter() {
            if (mWebView != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.setVisibility(View.INVISIBLE);
                    }
                });
            }
            if (hasLocationPermission()) {
                transitionTo(mGettingLocationState);
            } else {
                transitionTo(mNoPermissionState);
            }
        }
    }

    private OffWifiState mOffWifiState = new OffWifiState();

    /**
     * Loads the wall on entry. Refresh reloads the page in place, the camera hands over to
     * CameraOpenState, and a new notification switches to the state for its target or url.
     */
    private class ShowingWallState extends PopwifiState {
        @Override
        protected void enter() {
            loadWall();
        }

        @Override
        protected void handleEvent(int event) {
            switch (event) {
                case EVENT_ON_CAMERA_OPENING:
                    transitionTo(mCameraOpenState);
                    break;
                case EVENT_ON_REFRESH:
                    // Manually refresh the wall
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.reload();
                        }
                    });
                    break;
                case EVENT_ON_NEW_INTENT:
                    if (mNotificationReceived) {
                        if (mTarget != null) {
                            transitionTo(mShowingPushNotificationState);
                        } else if (mUrl != null) {
                            transitionTo(mShowingCdnsNotificationState);
                        } else {
                            PWLog.i(TAG, "Ignoring ON_NEW_INTENT without URL");
                        }
                    }
                    break;
                default:
                    super.handleEvent(event);
                    break;
            }
        }
    }

    private ShowingWallState mShowingWallState = new ShowingWallState();

    /**
     * Same as ShowingWallState, except a new target reloads the wall here directly, since a
     * transition to the current state would do nothing.
     */
    private class ShowingPushNotificationState extends PopwifiState {
        @Override
        protected void enter() {
            loadWall();
        }

        @Override
        protected void handleEvent(int event) {
            switch (event) {
                case EVENT_ON_CAMERA_OPENING:
                    transitionTo(mCameraOpenState);
                    break;
                case EVENT_ON_REFRESH:
                    // Manually refresh the wall
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.reload();
                        }
                    });
                    break;
                case EVENT_ON_NEW_INTENT:
                    if (mNotificationReceived) {
                        if (mTarget != null) {
                            loadWall();
                        } else if (mUrl != null) {
                            transitionTo(mShowingCdnsNotificationState);
                        } else {
                            PWLog.i(TAG, "Ignoring ON_NEW_INTENT without URL");
                        }
                    }
                    break;
                // Location and connectivity changes do not disturb a notification page.
                case EVENT_LOCATION_AVAILABLE:
                case EVENT_CONNECTIVITY_CHANGE:
                    // We don't care about these
                    break;
                default:
                    super.handleEvent(event);
                    break;
            }
        }
    }

    private ShowingPushNotificationState mShowingPushNotificationState = new ShowingPushNotificationState();

    /**
     * Loads mUrl as-is; a new url re-enters to load it and a new target moves to the push state.
     */
    private class ShowingCdnsNotificationState extends PopwifiState {
        @Override
        protected void enter() {
            PWLog.i(TAG, "Intent URL: " + mUrl);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showSpinner(true, R.string.loading);
                    mWebView.clearHistory();
                    mWebView.loadUrl(mUrl);
                }
            });
        }

        @Override
        protected void handleEvent(int event) {
            switch (event) {
                case EVENT_ON_NEW_INTENT:
                    if (mNotificationReceived) {
                        if (mTarget != null) {
                            transitionTo(mShowingPushNotificationState);
                        } else if (mUrl != null) {
                            enter();
                        } else {
                            PWLog.i(TAG, "Ignoring ON_NEW_INTENT without URL");
                        }
                    }
                    break;
                case EVENT_ON_REFRESH:
                    // Manually refresh the wall
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.reload();
                        }
                    });
                    break;
                case EVENT_ON_CAMERA_OPENING:
                    transitionTo(mCameraOpenState);
                    break;
                case EVENT_ON_PAUSE:
                    PWLog.i(TAG, "Clearing DNS URL");
                    // Clearing on pause means a later _onResume2 does not route back to this page.
                    mUrl = null;
                    break;
                case EVENT_LOCATION_AVAILABLE:
                case EVENT_CONNECTIVITY_CHANGE:
                    // We don't care about these
                    break;
                default:
                    super.handleEvent(event);
                    break;
            }
        }
    }

    private ShowingCdnsNotificationState mShowingCdnsNotificationState = new ShowingCdnsNotificationState();

    /**
     * Opens the no-location screen. A location event goes back to GettingLocationState. Every
     * other event also reaches the base handler after the switch, so a connectivity change runs
     * the base reaction in addition to the branch above.
     */
    private class NoLocationAvailableState extends PopwifiState {
        @Override
        protected void enter() {
            showNoLocationActivity();
        }

        @Override
        protected void handleEvent(int event) {
            switch (event) {
                case EVENT_CONNECTIVITY_CHANGE:
                    switch (mConnectivityStatus) {
                        case 1:
                            transitionTo(mOnWifiState);
                            break;
                        default:
                            super.handleEvent(event);
                            break;
                    }
                    break;
                case EVENT_LOCATION_AVAILABLE:
                    transitionTo(mGettingLocationState);
                    return;
            }
            super.handleEvent(event);
        }
    }

    private NoLocationAvailableState mNoLocationAvailableState = new NoLocationAvailableState();

    /**
     * Opens the no-permission screen and parks in WaitingState; only pause and stop are handled in
     * the short time this state is current.
     */
    private class NoPermissionState extends PopwifiState {
        @Override
        protected void enter() {
            showNoPermissionActivity();
            transitionTo(mWaitingState);
        }

        @Override
        protected void handleEvent(int event) {
            switch (event) {
                case EVENT_ON_PAUSE:
                case EVENT_ON_STOP:
                    super.handleEvent(event);
                    break;
                default:
                    PWLog.i(TAG, "Ignore " + eventName(event) + " in NoPermissionState");
                    break;
            }
        }
    }

    private NoPermissionState mNoPermissionState = new NoPermissionState();

    private class NoConnectivityState extends PopwifiState {
        @Override
        protected void enter() {
            showNoConnectivityActivity();
            transitionTo(mWaitingState);
        }

        @Override
        protected void handleEvent(int event) {
            switch (event) {
                case EVENT_ON_PAUSE:
                case EVENT_ON_STOP:
                    super.handleEvent(event);
                    break;
                default:
                    PWLog.i(TAG, "Ignore " + eventName(event) + " in NoConnectivityState");
                    break;
            }
        }
    }

    private NoConnectivityState mNoConnectivityState = new NoConnectivityState();

    private class ErrorState extends PopwifiState {
        @Override
        protected void enter() {
            showErrorStateActivity();
            transitionTo(mWaitingState);
        }

        @Override
        protected void handleEvent(int event) {
            switch (event) {
                case EVENT_ON_PAUSE:
                case EVENT_ON_STOP:
                    super.handleEvent(event);
                    break;
                default:
                    PWLog.i(TAG, "Ignore " + eventName(event) + " in ErrorState");
                    break;
            }
        }
    }

    private ErrorState mErrorState = new ErrorState();

    /**
     * Does nothing on entry and handles every event with the base reactions; the no-permission,
     * no-connectivity and error states park here after opening their screens.
     */
    private class WaitingState extends PopwifiState {}

    private WaitingState mWaitingState = new WaitingState();

    /**
     * Active while a camera or gallery app is in front: pause, start and stop are only logged, so
     * the location client is kept and the notification flag survives. Resume restores the previous
     * showing state without enter(), leaving the page and its pending upload in place.
     */
    private class CameraOpenState extends PopwifiState {
        @Override
        protected void handleEvent(int event) {
            switch (event) {
                case EVENT_ON_RESUME:
                    // Restore the state that was present before we saved
                    if (mTarget != null) {
                        restoreState(mShowingPushNotificationState);
                    } else if (mUrl != null) {
                        restoreState(mShowingCdnsNotificationState);
                    } else {
                        restoreState(mShowingWallState);
                    }
                    break;
                case EVENT_ON_PAUSE:
                    PWLog.i(TAG, "onPause: switching to camera");
                    break;
                case EVENT_ON_START:
                    PWLog.i(TAG, "onStart: Coming back from camera");
                    break;
                case EVENT_ON_STOP:
                    PWLog.i(TAG, "onStop: switching to camera");
                    break;
                default:
                    super.handleEvent(event);
                    break;
            }
        }
    }

    private CameraOpenState mCameraOpenState = new CameraOpenState();

    /**
     * Polls for the push token on entry; with or without one, it shows the push-notification wall
     * when a target exists and the plain wall otherwise.
     */
    private class GetPushTokenState extends PopwifiState {
        @Override
        protected void enter() {
            getPushToken(RETRIES);
        }

        @Override
        protected void handleEvent(int event) {
            switch (event) {
                // Once we have a GCM token attempt to load the wall
                case EVENT_GCM_TOKEN_AVAILABLE:
                case EVENT_NO_GCM_TOKEN_AVAILABLE:
                    if (mTarget != null) {
                        transitionTo(mShowingPushNotificationState);
                    } else {
                        transitionTo(mShowingWallState);
                    }
                    break;
                default:
                    super.handleEvent(event);
                    break;
            }
        }
    }

    private GetPushTokenState mGetPushTokenState = new GetPushTokenState();

    /**
     * Handles hotspot status, notification and connectivity broadcasts. A changed status posts
     * EVENT_CONNECTIVITY_CHANGE; an unchanged one schedules a five-second recheck that posts
     * EVENT_CONNECTIVITY_CHANGE2 if the status is then 6. A network loss while status is 7 is
     * reported as a connectivity change, which the base state turns into NoConnectivityState.
     */
    public class PopwifiBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PWLog.i(TAG, "Received: " + action);
            if (action.equals("com.ixvirio.hotspot.HOTSPOT_STATUS")) {
                final int previous = mConnectivityStatus;
                // -1 stands in when the broadcast carries no status extra.
                mConnectivityStatus = intent.getIntExtra("status", -1);
                PWLog.i(TAG, "Received hotspot status: " + mConnectivityStatus);
                HashMap<String,String> hm = new HashMap<String,String>();
                hm.put("status", String.format("%d", mConnectivityStatus));
                switch (mConnectivityStatus) {
                    case -1:
                    case 1:
                    case 2:
                    case 3:
                    case 6:
                    case 7:
                    	{
                    	PWLog.i(TAG, "mConnectivityStatus: " + mConnectivityStatus + " previous:" + previous);
                        hm.put("handled", "yes");
                        FlurryAgent.logEvent("hotspotStatus", hm);
                        // Determine if the state actually changed as a result
                        if (previous != mConnectivityStatus) {
                            handleEvent(EVENT_CONNECTIVITY_CHANGE);
                        } else {
                            // Check again after a delay whether the status is no connectivity
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    PWLog.i(TAG, "mConnectivityStatus No wifi: " + mConnectivityStatus);

                                    if (mConnectivityStatus == 6) {
                                        handleEvent(EVENT_CONNECTIVITY_CHANGE2);
                                    }
                                }
                            }, 5000);

                            PWLog.i(TAG,
                                    "Connectivity unchanged (" + previous +
                                            " -> " + mConnectivityStatus + ")");
                        }
                    	}
                        break;

                    default:
                        PWLog.i(TAG, "Hotspot status " + mConnectivityStatus + " unhandled?");
                        hm.put("handled", "no");
                        FlurryAgent.logEvent("hotspotStatus", hm);
                        break;
                }
            } else if(action.equals(ACTION_SHOW_NOTIFICATION)) {
				PWLog.i(TAG, "Request to show notification");
                FlurryAgent.logEvent("showNotification");
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if ((mConnectivityStatus == 7) && !isConnected()) {
                    // We get here when we disconnect while in Cellular Fallback mode
                    PWLog.i(TAG, "Disconnected in cellular mode (not reported by HotspotService)");
                    FlurryAgent.logEvent("disconnectedInCellularMode");
                    handleEvent(EVENT_CONNECTIVITY_CHANGE);
                } else {
                    PWLog.i(TAG, "Ignoring CONNECTIVITY_ACTION in connectivity state " + mConnectivityStatus);
                }
            }
        }

        public void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ixvirio.hotspot.HOTSPOT_STATUS");
            filter.addAction(ACTION_SHOW_NOTIFICATION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(this, filter);
        }

        /**
         * Throws if the receiver is not registered; onPause catches that.
         */
        public void unregister() {
            unregisterReceiver(this);
        }
    }
}
