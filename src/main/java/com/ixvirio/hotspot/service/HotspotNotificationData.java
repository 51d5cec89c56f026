/*
 * Unpacks notification settings carried as extras on an Intent into public fields, then turns them
 * into an Android Notification. The constructor reads each extra once, with -1 marking a missing
 * id or icon. getNotification picks one of three builders: a support-library layout when a text
 * array is present, the platform builder on API 11 or later, or a reflective legacy path
 * otherwise. It then applies the delete intent, ticker text and sound to the result, whichever
 * path built it. Because getNotification reads the public fields on every call, changes made to
 * them after construction show up in the next notification built.
 */
package com.ixvirio.hotspot.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;

import java.lang.reflect.Method;

public class HotspotNotificationData {

  private static final String TAG = "HotspotNotificationData";

  /**
   * Marks a missing integer extra; the receiver compares mNotificationId against -1 directly to
   * skip display and clear.
   */
  private static final int INVALID = -1;

  /**********************************************************************
   * Members
   **********************************************************************/

  public int mNotificationId;

  public boolean mOngoing;
  public boolean mAutoCancel;

  public int mIconId;
  public long mWhen;
  /**
   * Value 2 with a non-null path loads the large icon from a file; any other value except -1
   * decodes the mIconId resource; -1 means no large icon.
   */
  public int mLargeIconOption;
  public String mLargeIconPath;
  public String mTitle;
  /**
   * When non-null, this selects the layout path: element 0 becomes the collapsed content text, and
   * more than one element adds an inbox-style expanded view.
   */
  public String[] mText;
  public String mTickerText;
  public String mMsg;
  public String mSoundUrl;
  public String mUrl;
  public PendingIntent mPendingIntent;
  public PendingIntent mDeletingIntent;

  /**********************************************************************
   * Constructor
   **********************************************************************/

  /**
   * Extract details from the incoming intent
   */

  public HotspotNotificationData(Intent intent) {
    // A missing id stays -1, which makes the receiver ignore the intent.
    mNotificationId = intent.getIntExtra("notificationId", INVALID);
    Hotspot.hotspotLog(TAG, Log.INFO, "Constructing NotificationID: " + mNotificationId);
    mOngoing = intent.getBooleanExtra("onGoing", false);
    mAutoCancel = intent.getBooleanExtra("autoCancel", false);
    mIconId = intent.getIntExtra("icon", INVALID);
    // Defaults to 0 when absent and is passed unchanged to setWhen or Notification.when.
    mWhen = intent.getLongExtra("when", 0);
    mLargeIconOption = intent.getIntExtra("largeIconOption", -1);
    mLargeIconPath = intent.getStringExtra("largeIconPath");
    mTitle = intent.getStringExtra("title");
    mText = intent.getStringArrayExtra("text");
    mTickerText = intent.getStringExtra("tickerText");
    mMsg = intent.getStringExtra("msg");
    mSoundUrl = intent.getStringExtra("soundUrl");
    mUrl = intent.getStringExtra("url");
    // The cast throws ClassCastException if the extra is some other Parcelable; the receiver's
    // Throwable catch logs it and nothing is shown.
    mPendingIntent = intent.hasExtra("pendingIntent")?(PendingIntent)intent.getParcelableExtra("pendingIntent"):null;
    mDeletingIntent = intent.hasExtra("deletingIntent")?(PendingIntent)intent.getParcelableExtra("deletingIntent"):null;
    Hotspot.hotspotLog(TAG, "LargeIconOption: " + mLargeIconOption);
    Hotspot.hotspotLog(TAG, "LargeIconPath: " + mLargeIconPath);
  }

  /**********************************************************************
   * Public methods
   **********************************************************************/

  /**
   * Build a notification to display
   */
  public Notification getNotification(Context context) {

    Bitmap largeIcon = null;
    // The icon is resolved before a build path is chosen, but the pre-honeycomb path never uses
    // it.
    if (mLargeIconOption != -1) {
      // Option 2 loads the large icon from a file path, otherwise the small icon resource is used
      if ((mLargeIconOption == 2)
       && (mLargeIconPath != null)) {
        Drawable largeIconDrawable = Drawable.createFromPath(mLargeIconPath);
        // A null or non-bitmap drawable fails the instanceof check, so largeIcon stays null and no
        // large icon is set.
        if (largeIconDrawable instanceof BitmapDrawable)
          largeIcon = ((BitmapDrawable) largeIconDrawable).getBitmap();
      }
      else {
        // For example, option 1 with icon 0x7f020001 decodes that drawable resource as the large
        // icon.
        largeIcon = BitmapFactory.decodeResource(context.getResources(), mIconId);
      }
    }

    Notification n;

    // The text array takes precedence over API level: mText = {"a","b"} uses the layout path even
    // on API 16.
    if (mText == null) {
      if (isNotificationBuilderSupported()) {
        Hotspot.hotspotLog(TAG, Log.INFO, "Using builder path");
        n = buildNotificationWithBuilder(context, largeIcon);
      }
      else {
        Hotspot.hotspotLog(TAG, Log.INFO, "Using pre-honeycomb path");
        n = buildNotificationPreHoneycomb(context);
      }
    }
    else {
      Hotspot.hotspotLog(TAG, Log.INFO, "Using layout path");
      n = buildNotificationWithLayout(context, largeIcon);
    }

    // Add deleting intent if present
    if (mDeletingIntent != null)
      n.deleteIntent = mDeletingIntent;

    // Ticker text
    if (mTickerText != null)
      n.tickerText = mTickerText;

    // Play a sound
    if ((mSoundUrl != null) && (mSoundUrl.length() > 0)) {
      // If parsing fails, the stack trace is logged, sound stays unset and the notification is
      // still returned.
      try {
        n.sound = Uri.parse(mSoundUrl);
      } catch (Exception e) {
        Hotspot.hotspotLogStackTrace(TAG, e);
      }

    }

    return n;
  }

  /**********************************************************************
   * Private methods
   **********************************************************************/

  /**
   * Is the Notification Builder supported?
   */

  private boolean isNotificationBuilderSupported() {
    boolean ret = false;
    try {
      // The SDK check short-circuits, so Class.forName only runs on API 11 or later.
      ret = (Build.VERSION.SDK_INT >= 11) && (Class.forName("android.app.Notification$Builder") != null);
    } catch (ClassNotFoundException e) { }
    return ret;
  }

  /**
   * Construct the notification using pre-honeycomb method
   */
  private Notification buildNotificationPreHoneycomb(Context context) {
    // The current time given here is overwritten with mWhen inside the try block.
    Notification notification = new Notification(mIconId, "", System.currentTimeMillis());

    try {
      // Set descriptive details
      notification.when = mWhen;
      // setLatestEventInfo is found and invoked by reflection; any exception in this block is
      // swallowed and also skips the flag settings below it.
      Method m = notification.getClass().getMethod("setLatestEventInfo", new Class[]{
        Context.class, CharSequence.class, CharSequence.class, PendingIntent.class});
      m.invoke(notification, context, mTitle, mMsg, mPendingIntent);

      // Handle setting flag options
      if (mAutoCancel)
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
      if (mOngoing)
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

    } catch (Exception e) { }
    return notification;
  }

  /**
   * Construct the notification using the honeycomb notification builder
   */
  @TargetApi(11)
  private Notification buildNotificationWithBuilder(Context context, Bitmap largeIcon) {
    Notification.Builder builder;

    // mText is null on this path, so the content text comes from mMsg.
    builder = new Notification.Builder(context).setContentTitle(mTitle).setContentText(mMsg).setContentIntent(mPendingIntent).setSmallIcon(mIconId).setWhen(mWhen);

    // Handle large icon
    if (largeIcon != null)
      builder = builder.setLargeIcon(largeIcon);

    // Handle setting flag options
    if (mOngoing)
      builder = builder.setOngoing(mOngoing);
    if (mAutoCancel)
      builder = builder.setAutoCancel(mAutoCancel);

    // Return the notification based on API level
    return (Build.VERSION.SDK_INT >= 16)?builder.build():builder.getNotification();
  }

  /**
   * Construct the notification using the backport notification builder
   */
  @TargetApi(3)
  private Notification buildNotificationWithLayout(Context context, Bitmap largeIcon) {
    // Content text is mText[0], so an empty array throws here and the receiver logs it.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setContentTitle(mTitle).setContentIntent(mPendingIntent).setContentText(mText[0]).setWhen(mWhen);

    // Handle small icon
    if (mIconId != INVALID) {
        builder.setSmallIcon(mIconId);
    } else {
        Hotspot.hotspotLog(TAG, Log.ERROR, "Icon not set for Usage Summary notifications");
        // A built-in star icon is the fallback when no icon extra was sent.
        builder.setSmallIcon(android.R.drawable.btn_star);
    }

    // if the notification needs a Big Style i.e. Inbox style, etc.
    if (mText.length > 1) {
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(mTitle);
        for (int i=0; i<mText.length; ++i) {
            inboxStyle.addLine(mText[i]);
        }
        builder.setStyle(inboxStyle);
    }

    // Handle large icon
    if (largeIcon != null)
      builder = builder.setLargeIcon(largeIcon);

    // Handle setting flag options
    if (mOngoing)
      builder = builder.setOngoing(mOngoing);
    if (mAutoCancel)
      builder = builder.setAutoCancel(mAutoCancel);

    return builder.build();

  }

}
