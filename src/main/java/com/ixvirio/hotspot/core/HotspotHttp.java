/*
 * Routes the app's HTTP work through one lazily created IHotspotHttp instance: the AutoCloseable
 * URLConnection client on KitKat and later, the plain one otherwise. Form posts and URL fetches
 * log their arguments and delegate to httpTransaction, and they return null if anything throws.
 * Alive-check headers live on that shared instance, so they persist across calls until cleared.
 * The remaining helpers install a process-wide cookie manager and pull numeric fields out of an
 * alive string.
 */
package com.ixvirio.hotspot.core;

import android.os.Build;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static HTTP helpers for alive checks and form posts, backed by an
 * IHotspotHttp implementation chosen by SDK level.
 */
public class HotspotHttp {
  private static final String TAG = "HotspotHttp";

  /**
   * Created on first use by getHttpManager and reused afterwards, since it is only assigned while
   * still null.
   */
  private static IHotspotHttp httpManager = null;

  private static IHotspotHttp getHttpManager() {
    if (httpManager == null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        httpManager = new HotspotHttpAutoCloseableUrl();
      } else {
        httpManager = new HotspotHttpUrl();
      }
    }

    return httpManager;
  }

  public static void addAliveCheckHeader(String name, String value) {
    Hotspot.hotspotLog(TAG, "addAliveCheckHeader name= " + name + " value=" + value);
    getHttpManager().addAliveCheckHeader(name, value);
  }

  public static void clearAliveCheckHeaders() {
    getHttpManager().clearAliveCheckHeaders();
  }

  public static String[] httpPostForm(String url,
      String data,
      boolean redir,
      boolean ignore_cert,
      String[] header_names,
      String[] header_values) {
    String[] retval = null;
    try {
      Hotspot.hotspotLog(TAG, 4, "httpPostForm url: " + url);
      Hotspot.hotspotLog(TAG, 4, "httpPostForm data: " + data);
      Hotspot.hotspotLog(TAG, 4, "httpPostForm redir: " + redir);
      Hotspot.hotspotLog(TAG, 4, "httpPostForm ignore: " + ignore_cert);

      int i = 0;
      // Logs each header as name=value by parallel index; a header_values array shorter than
      // header_names throws here, and the catch turns that into a null result.
      for (String name : header_names != null ? header_names : new String[0]) {
        String template = header_names[i] + "=" + header_values[i++];
        Hotspot.hotspotLog(TAG, 4, "httpPostForm " + template);
      }

      // Posts always pass con_close true, so the connection is disconnected once the body has been
      // read.
      retval = getHttpManager().httpTransaction(url, redir, true, ignore_cert, header_names,
          header_values, data);
    } catch (Exception e) {
      Hotspot.hotspotLog(TAG, "httpPostForm failed: " + e);
      Hotspot.hotspotLogStackTrace(TAG, e);
    }
    return retval;
  }

  public static String[] httpFetchUrl(String url,
      boolean redir,
      boolean con_close,
      boolean ignore_cert,
      String[] header_names,
      String[] header_values) {
    String[] retval = null;
    try {
      Hotspot.hotspotLog(TAG, 4, "httpFetchUrl url: " + url);
      Hotspot.hotspotLog(TAG, 4, "httpFetchUrl redir: " + redir);
      Hotspot.hotspotLog(TAG, 4, "httpFetchUrl ignore: " + ignore_cert);

      int i = 0;
      for (String name : header_names != null ? header_names : new String[0]) {
        String template = header_names[i] + "=" + header_values[i++];
        Hotspot.hotspotLog(TAG, 4, "httpFetchUrl " + template);
      }
      // Null data is what makes the transaction a GET.
      retval = getHttpManager().httpTransaction(url, redir, con_close, ignore_cert, header_names,
          header_values, null);
    } catch (Exception e) {
      Hotspot.hotspotLog(TAG, "httpFetchUrl failed: " + e);
      Hotspot.hotspotLogStackTrace(TAG, e);
    }
    return retval;
  }

  public static void httpInitCookies() {
    Hotspot.hotspotLog(TAG, 4, "Setting up cookie support");
    // Installed as the default handler, so later HttpURLConnection requests in the process store
    // and send cookies, accepting them only from the host that set them.
    CookieManager cookieManager = new CookieManager();
    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    CookieHandler.setDefault(cookieManager);
  }

  public static String getAliveSsid(String aliveString) {
    // Takes the digits after the first "s=", e.g. "a=3&s=42&b=7&unique=1700" gives "42"; the
    // pattern is unanchored, so a key such as "ss=" also matches.
    String pString = "s=(\\d+)";
    Pattern p = Pattern.compile(pString);
    Matcher m = p.matcher(aliveString);
    if (m.find()) {
      return m.group(1);
    }
    return null;
  }

  public static String getAliveBssid(String aliveString) {
    String pString = "b=(\\d+)";
    Pattern p = Pattern.compile(pString);
    Matcher m = p.matcher(aliveString);
    if (m.find()) {
      return m.group(1);
    }
    return null;
  }

  public static long getAliveTimestamp(String aliveString) {
    // The same example gives 1700; a digit run too long for a long makes parseLong throw
    // NumberFormatException, and -1 means no match.
    String pString = "unique=(\\d+)";
    Pattern p = Pattern.compile(pString);
    Matcher m = p.matcher(aliveString);
    if (m.find()) {
      return Long.parseLong(m.group(1));
    }
    return -1;
  }

  public static long getAliveAttempt(String aliveString) {
    // The same example gives 3 from "a=3"; like the other finders, only the first occurrence
    // counts.
    String pString = "a=(\\d+)";
    Pattern p = Pattern.compile(pString);
    Matcher m = p.matcher(aliveString);
    if (m.find()) {
      return Long.parseLong(m.group(1));
    }
    return -1;
  }
}
