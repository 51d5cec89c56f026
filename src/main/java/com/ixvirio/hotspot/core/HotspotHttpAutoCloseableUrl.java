/*
 * Adds AutoCloseable for KitKat and later; its static block rewrites the inherited static log tag.
 */
package com.ixvirio.hotspot.core;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class HotspotHttpAutoCloseableUrl extends HotspotHttpUrl implements IHotspotHttp, AutoCloseable {
  static {
    TAG = "HotspotHttpAutoCloseableUrl";
  }
}
