/*
 * Performs one GET or POST over URLConnection per httpTransaction call and returns a four-slot
 * String array: response code, body text, final URL and Location header. Each call opens a
 * connection and configures it through connectSecure or connectOpen, depending on whether the URL
 * starts with https. It then follows 3xx redirects recursively as GETs up to a fixed limit before
 * reading the body. The connection, response code, redirect state and requested URL live in
 * instance fields shared by these steps, and the request itself runs under a per-instance lock.
 * Alive-check headers registered on the instance are added to GETs that carry a non-empty
 * X-DS-ALIVE header.
 */
package com.ixvirio.hotspot.core;

import android.annotation.SuppressLint;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * URLConnection-based IHotspotHttp implementation.
 */
public class HotspotHttpUrl implements IHotspotHttp, Closeable {
  protected static String TAG = "HotspotHttpUrl";

  /**
   * Replaced on every openConnection call, including each redirect hop, so disconnect and
   * getUrlString act on whichever connection was opened last.
   */
  private URLConnection mConnection = null;
  private boolean mSecure = false;
  /**
   * Name/value pairs kept until clearAliveCheckHeaders; only addHeaders applies them.
   */
  private ArrayList<String[]> mAliveCheckHeaders = new ArrayList<String[]>();

  /**
   * Code reported when no server response was obtained, e.g. a URL that fails to open leaves "999"
   * in slot 0 of the result.
   */
  private final int default_http_response = 999;
  private int mResCode = default_http_response;
  private String mRedirectLocation = null;
  private String mUrl = null;
  private int mRedirectCount = 0;
  /**
   * Compared with <= before incrementing, so counts 0 through 10 all pass and up to 11 redirects
   * are followed per transaction.
   */
  private int mRedirectMaxCount = 10;

  public void addAliveCheckHeader(String name, String value) {
    String[] hdr = { name, value };
    mAliveCheckHeaders.add(hdr);
  }

  public void clearAliveCheckHeaders() {
    mAliveCheckHeaders.clear();
  }

  // Serializes transactions on this instance
  final Object OneTransactionAtATime = new Object();

  public String[] httpTransaction(String url,
      boolean redir, boolean con_close,
      boolean ignore_cert, String[] header_names,
      String[] header_values, String data) {

    String[] retval;
    // Reset for each transaction: mUrl becomes the fallback for the reported URL, and the redirect
    // count and response code start over.
    mUrl = url;
    mRedirectCount = 0;
    mResCode = default_http_response;

    synchronized (OneTransactionAtATime) {
      // Null data selects GET; any other value, even an empty string, selects POST.
      if (data == null) {
        retval = httpGet(url, redir, con_close, ignore_cert, header_names, header_values);
      } else {
        retval = httpPost(url, redir, con_close, ignore_cert, header_names, header_values, data);
      }
    }
    return retval;
  }

  protected final String httpGetResponseText(InputStream rstr) {
    try {
      // Reads with the platform default charset and ends every line with '\n', so CRLF bodies come
      // back with LF and a final newline is added even if the body lacked one.
      BufferedReader rin = new BufferedReader(new InputStreamReader(rstr));
      StringBuilder text = new StringBuilder();
      try {
        String str;
        while ((str = rin.readLine()) != null) {
          text.append(str).append('\n');
        }

        return text.toString();
      } catch (Exception e) {
        Hotspot.hotspotLogStackTrace(TAG, e);
        // On a read failure the returned text is an error message rather than the body, and it
        // still lands in slot 1 of the result.
        return "Exception #1 " + e.toString();
      }
    } catch (Exception e) {
      Hotspot.hotspotLogStackTrace(TAG, e);
      return "httpGetResponseText failed: " + e.toString();
    }
  }

  protected final String sanitize(String url) {
    // E.g. "a b#c%zz" becomes "a%20b%23c%25zz" and "%4g" becomes "%254g"; valid escapes such as
    // "%20" are left alone.
    String sanitizedUrl = url.replace(" ", "%20")
        .replace("\\", "/")
        .replace("#", "%23")
        .replaceAll("%([^0-9A-Fa-f][^0-9A-Fa-f])", "%25$1")
        .replaceAll("%[^0-9A-Fa-f]", "%25")

        // percent followed by only one hex digit
        .replaceAll("%([0-9a-fA-F][^0-9a-fA-F])", "%25$1");
    Hotspot.hotspotLog(TAG, "Sanitized URL: " + sanitizedUrl);
    return sanitizedUrl;
  }

  private String getUrlString() {
    String urlString;
    // We want to return the final URL in the chain
    try {
      // Throws when no connection was ever opened, e.g. a URL under seven characters, and then the
      // requested URL is reported instead; after followed redirects this is the last hop's URL.
      urlString = mConnection.getURL().toString();
    } catch (Throwable t) {
      urlString = mUrl;
    }
    if ((urlString == null) || urlString.length() < 1) {
      urlString = mUrl;
    }
    return urlString;
  }

  private String getResponseText(InputStream is) {
    String responseText = "";
    // Read the response text
    try {
      // Any failure yields an empty body instead of propagating.
      responseText = httpGetResponseText(is);
    } catch (Throwable t) {
    }
    return responseText;
  }

  protected final String[] readStream(InputStream is) {
    String[] retval = new String[4];
    retval[0] = Integer.toString(mResCode);
    retval[1] = getResponseText(is);
    retval[2] = getUrlString();
    if (mRedirectLocation != null) {
      // Slot 3 stays null when the last response had no Location header.
      retval[3] = mRedirectLocation;
    }
    return retval;
  }

  protected final String[] failedStream() {
    String[] retval = new String[4];
    retval[0] = Integer.toString(mResCode);
    // Same layout as readStream but with an empty body; used when no input stream was obtained.
    retval[1] = "";
    retval[2] = getUrlString();
    if (mRedirectLocation != null) {
      retval[3] = mRedirectLocation;
    }
    return retval;
  }

  final void addHeaders(boolean requestMethodIsPost, String[] headerNames, String[] headerValues) {
    if (headerNames != null) {
      for (int i = 0; i < headerNames.length; i++) {
        // headerValues must be at least as long as headerNames; a shorter array throws, and
        // openHttpConnection's catch turns that into a null stream.
        mConnection.setRequestProperty(headerNames[i], headerValues[i]);
      }
    }

    // Set after the caller's headers, so it overrides any User-Agent passed in.
    mConnection.setRequestProperty("User-Agent", Hotspot.userAgent());

    String xs_ds_alive = mConnection.getRequestProperty("X-DS-ALIVE");
    // Only GETs whose caller-supplied X-DS-ALIVE value is non-empty get the alive-check headers,
    // and because they are set last they replace caller headers of the same name.
    if (!requestMethodIsPost && (xs_ds_alive != null) && (xs_ds_alive.length() > 0)) {
      if (mAliveCheckHeaders.size() > 0) {
        for (String[] hdr : mAliveCheckHeaders) {
          mConnection.setRequestProperty(hdr[0], hdr[1]);
        }
      }
      Map<String, List<String>> headerFields = mConnection.getRequestProperties();
      Set<String> headerFieldsSet = headerFields.keySet();
      Iterator<String> hearerFieldsIter = headerFieldsSet.iterator();
      while (hearerFieldsIter.hasNext()) {
        String headerFieldKey = hearerFieldsIter.next();
        StringBuilder hsb = new StringBuilder(headerFieldKey);
        List<String> headerFieldValue = headerFields.get(headerFieldKey);

        Iterator<String> headerFieldValueIter = headerFieldValue.iterator();
        char c = ':';
        while (headerFieldValueIter.hasNext()) {
          String hfv = headerFieldValueIter.next();
          hsb.append(c).append(hfv);
          c = ',';
        }
      }
    }
  }

  private static TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
      return null;
    }

    @SuppressLint("TrustAllX509TrustManager")
    public void checkClientTrusted(X509Certificate[] certs, String authType)
        throws CertificateException {
      displayCert("checkClientTrusted:", certs, authType);
    }

    @SuppressLint("TrustAllX509TrustManager")
    public void checkServerTrusted(X509Certificate[] certs, String authType)
        throws CertificateException {
      displayCert("checkServerTrusted:", certs, authType);
    }

    private void displayCert(String message, X509Certificate[] certs, String authType) {
      for (int i = 0; i < certs.length; i++) {
        Hotspot.hotspotLog(TAG, message + certs[i].toString());
      }
      Hotspot.hotspotLog(TAG, message + authType);
    }
  } };

  protected final void ignoreAllCertificates() {
    // Install a trust manager that does not validate certificate chains
    SSLContext sc;
    try {
      sc = SSLContext.getInstance("TLS");
      sc.init(null, trustAllCerts, new SecureRandom());
      ((HttpsURLConnection) mConnection).setSSLSocketFactory(sc.getSocketFactory());
    } catch (KeyManagementException e) {
      e.printStackTrace();
    } catch (NoSuchAlgorithmException e) {
      Hotspot.hotspotLogStackTrace(TAG, e);
    }
  }

  final boolean openConnection(String urlStr) {
    // Rejects null and strings under seven characters; the length check also keeps substring(0, 5)
    // below in range.
    if (urlStr == null || urlStr.length() < 7) {
      return false;
    }
    URL url;
    try {
      url = new URL(urlStr);
      mConnection = url.openConnection();
    } catch (IOException e1) {
      // MalformedURLException is an IOException, so a rejected URL is retried once in sanitized
      // form.
      try {
        url = new URL(sanitize(urlStr));
        mConnection = url.openConnection();
      } catch (IOException e) {
        Hotspot.hotspotLogStackTrace(TAG, e);
        return false;
      }
    }

    if (mConnection == null) {
      return false;
    }
    mConnection.setAllowUserInteraction(false);
    mSecure =
        "https".equalsIgnoreCase(urlStr.substring(0, 5)) ? true
            : false;

    return true;
  }

  void connectSecure(boolean requestMethodIsPost, boolean followRedirects,
      boolean ignoreCertificates, String[] headerNames, String[] headerValues, String data)
          throws IOException {
    HttpsURLConnection secureCon = (HttpsURLConnection) mConnection;
    // 30-second read and connect timeouts; all of this setup must come before connect or
    // getOutputStream, because request properties cannot change once connected.
    secureCon.setReadTimeout(30000 /* milliseconds */);
    secureCon.setConnectTimeout(30000 /* milliseconds */);
    secureCon.setInstanceFollowRedirects(followRedirects);
    secureCon.setRequestMethod(requestMethodIsPost ? "POST" : "GET");
    addHeaders(requestMethodIsPost, headerNames, headerValues);
    if (ignoreCertificates) {
      ignoreAllCertificates();
    }
    secureCon.setDoInput(true);
    // Output is enabled only for POST, and getOutputStream in addPostData requires it.
    secureCon.setDoOutput(requestMethodIsPost);

    if (requestMethodIsPost) {
      // Writing the body connects implicitly, which is why headers were added first.
      addPostData(data);
    }

    secureCon.connect();
    // getResponseCode sends the request if needed and waits for the status line; a timeout throws
    // into openHttpConnection's catch.
    mResCode = secureCon.getResponseCode();
  }
  
  void connectOpen(boolean requestMethodIsPost, boolean followRedirects,
      String[] headerNames, String[] headerValues, String data)
          throws IOException {
    HttpURLConnection openCon = (HttpURLConnection) mConnection;
    // Mirrors connectSecure's ordering without the certificate option.
    openCon.setReadTimeout(30000 /* milliseconds */);
    openCon.setConnectTimeout(30000 /* milliseconds */);
    openCon.setInstanceFollowRedirects(followRedirects);
    openCon.setRequestMethod(requestMethodIsPost ? "POST" : "GET");
    addHeaders(requestMethodIsPost, headerNames, headerValues);
    openCon.setDoInput(true);
    openCon.setDoOutput(requestMethodIsPost);

    if (requestMethodIsPost) {
      addPostData(data);
    }

    openCon.connect();
    mResCode = openCon.getResponseCode();
  }

  protected boolean isSecure() {
    return mSecure;
  }

  protected InputStream openHttpConnection(String urlStr,
      boolean requestMethodIsPost, boolean followRedirects,
      boolean ignoreCertificates, String[] headerNames,
      String[] headerValues, String data) {
    InputStream in = null;
    try {
      if (openConnection(urlStr)) {
        if (isSecure()) {
          connectSecure(requestMethodIsPost, followRedirects, ignoreCertificates, headerNames, headerValues, data);
        } else {
          connectOpen(requestMethodIsPost, followRedirects, headerNames, headerValues, data);
        }
        // Read on every hop, so after redirects it holds the last response's Location, or null.
        mRedirectLocation = mConnection.getHeaderField("Location");
        switch (mResCode) {
          case HttpURLConnection.HTTP_MOVED_PERM:
          case HttpURLConnection.HTTP_MOVED_TEMP:
          case HttpURLConnection.HTTP_SEE_OTHER:
          // 307 has no named constant in HttpURLConnection.
          case 307:
            if (followRedirects) {
              String redirLocation = mRedirectLocation;
              if (redirLocation != null) {
                // E.g. with mRedirectCount at 10 the check passes and the count becomes 11; the
                // next redirect fails the check.
                if (mRedirectCount <= mRedirectMaxCount) {
                  Hotspot.hotspotLog(TAG, Log.DEBUG,
                      "Redirecting to " + redirLocation + " count " + mRedirectCount);
                  mRedirectCount++;
                  // The redirected request is always a GET without data, reusing the original
                  // headers; the recursion returns the stream of the final hop.
                  return openHttpConnection(redirLocation, false, followRedirects,
                      ignoreCertificates,
                      headerNames, headerValues, null);
                }
              }
              // With no Location or the limit reached, break leaves the stream null, so the caller
              // builds a failed result carrying this 3xx code.
              break;
            }
            // else fall through
          case HttpURLConnection.HTTP_OK:
            in = mConnection.getInputStream();
            break;
          default:
            // Other codes, e.g. 404, yield no stream; failedStream still reports the code.
            Hotspot.hotspotLog(TAG, Log.ERROR, "failed to get input stream - mResCode:" + mResCode);
        }
      }
    } catch (Throwable t) {
      // Any exception or error, including timeouts and failed casts, ends in a null stream.
      Hotspot.hotspotLogStackTrace(TAG, t);
    }
    return in;
  }

  protected void addPostData(String data) {
    OutputStream os = null;
    try {
      // Obtaining the stream connects the request; closing the writer also closes os, and the
      // finally closes os directly when the writer was never created.
      os = this.mConnection.getOutputStream();

      BufferedWriter writer = new BufferedWriter(
          new OutputStreamWriter(os, "UTF-8"));
      writer.write(data);
      writer.flush();
      writer.close();

    } catch (UnsupportedEncodingException uee) {
      Hotspot.hotspotLogStackTrace(TAG, uee);
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        if (os != null)
          os.close();
      } catch (IOException ioe) {
        Hotspot.hotspotLogStackTrace(TAG, ioe);
      }
    }
  }

  protected @Nullable String[] httpGet(String url,
      boolean redir, boolean con_close,
      boolean ignore_cert, String[] header_names,
      String[] header_values) {
    String[] retval;
    InputStream is = null;
    try {
      is = openHttpConnection(url, false, redir, ignore_cert, header_names,
          header_values, null);
      // A null stream means no readable response; failedStream still keeps the code and URLs.
      if (is != null) {
        retval = readStream(is);
      } else {
        Hotspot.hotspotLog(TAG, Log.ERROR, "Not reading from stream");
        retval = failedStream();
      }
    } catch (Exception e) {
      Hotspot.hotspotLogStackTrace(TAG, e);
      retval = failedStream();
    } finally {
      try {
        // Runs whether or not reading succeeded; with con_close false the connection is left open.
        disconnect(con_close);
        if (is != null) {
          is.close();
        }
      } catch (IOException e) {
        Hotspot.hotspotLog(TAG, "Exception in httpGet finally: " + e.toString());
      }
    }

    return retval;
  }

  protected void disconnect(boolean con_close) {
    if (con_close) {
      if (isSecure()) {
        ((HttpsURLConnection) mConnection).disconnect();
      } else {
        ((HttpURLConnection) mConnection).disconnect();
      }
    }
  }
  
  protected @Nullable String[] httpPost(String url,
      boolean redir, boolean con_close, boolean ignore_cert,
      String[] header_names, String[] header_values, String data) {
    String[] retval;
    InputStream is = null;
    try {
      is = openHttpConnection(url, true, redir, ignore_cert, header_names,
          header_values, data);
      if (is != null) {
        retval = readStream(is);
      } else {
        Hotspot.hotspotLog(TAG, Log.ERROR, "Not reading from stream");
        retval = failedStream();
      }
    } catch (Exception e) {
      Hotspot.hotspotLogStackTrace(TAG, e);
      retval = failedStream();
    } finally {
      try {
        disconnect(con_close);
        if (is != null) {
          is.close();
        }
      } catch (IOException e) {
      }
    }

    return retval;
  }

  @Override
  public void close() throws IOException {
    Hotspot.hotspotLog(TAG, Log.ERROR, "Closeable called close");
    // Always disconnects, whatever con_close the earlier transactions used.
    disconnect(true);
  }
}
