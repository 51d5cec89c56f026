package com.ixvirio.hotspot.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.security.MessageDigest;

public class CoreUtils
{
    private final static String TAG = "CoreUtils";

    /** put : signs in back */
    public static String unStripBssid(String in)
    {
        if (in == null)
        {
            return null;
        }

        // Only the 12-character stripped form is reformatted: "a1b2c3d4e5f6" becomes
        // "a1:b2:c3:d4:e5:f6". Any other length is returned unchanged.
        if (in.length() != 12)
        {
            // bad length, this can never work
            return in;
        }

        return in.substring(0, 2) + ":" +
               in.substring(2, 4) + ":" +
               in.substring(4, 6) + ":" +
               in.substring(6, 8) + ":" +
               in.substring(8, 10) + ":" +
               in.substring(10, 12);
    }

    /** strip : signs */
    public static String stripBssid(String in)
    {
        // Null passes through. This is the inverse of unStripBssid for colon-separated input.
        return (in == null) ? null : in.replace(":", "");
    }

    private static final char HEX[] = "0123456789abcdef".toCharArray();

    /**
     * returns a string that is the HEX representation of the original string.
     * If it's in quotes (like an SSID will come back), as a convenience it 
     * strips them
     * 
     * @param in_buf the string to convert
     * @return the string as hex digits.
     */
    public static String hexString(String in_buf)
    {
        if (in_buf == null)
        {
            return null;
        }

        String buf = in_buf;

        // Strip quotes
        if ((buf.length() >= 2) && (buf.substring(0, 1).equals("\"")))
        {
            buf = buf.substring(1, buf.length() - 1);
        }

        // Build digits from the updated string's bytes
        char[] chr = new char[2 * buf.getBytes().length];
        for (int i = 0; i < buf.getBytes().length; i++)
        {
            chr[2 * i] = HEX[(buf.getBytes()[i] & 0xF0) >>> 4];
            chr[2 * i + 1] = HEX[buf.getBytes()[i] & 0x0F];
        }

        return (new String(chr));
    }
    
    /** Turn back into a string */
    public static String unhexString(String hex)
    {
        if (hex == null)
        {
            return null;
        }

        // Input must be an even-length hex string. An odd length throws
        // StringIndexOutOfBoundsException, and a non-hex pair throws NumberFormatException.
        byte[] bts = new byte[hex.length() / 2];
        int j = 0;

        for (int i = 0; i < hex.length(); i += 2)
        {
            int w = Integer.parseInt(hex.substring(i, i + 2), 16);
            bts[j++] = (byte) (w & 0xFF);
        }

        // Decodes with the default charset to match hexString. Quotes stripped there are not
        // restored.
        return (new String(bts));
    }


    /** returns an md5 sum, or null on failure */
    public static String md5(String in)
    {
        String outstr = null;

        try
        {
            if (in != null)
            {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(in.getBytes());
                byte[] d = md.digest();
                StringBuffer o = new StringBuffer();
                for (int i = 0; i < d.length; i++)
                {
                    // Single-digit bytes are zero-padded so the digest is always 32 hex
                    // characters.
                    String oc = Integer.toHexString(((int) d[i] & 0xff));
                    if (oc.length() == 1)
                    {
                        oc = "0" + oc;
                    }

                    o.append(oc);
                }

                outstr = o.toString();
            }
        }
        catch (Exception exc)
        {
        }

        return outstr;
    }

    /** true if the capabilities string shows WEP, WPA or RSN security */
    public static boolean hasSecureCapabilities(String c)
    {
        // c must not be null. The match is by substring, so "WPA2-EAP" counts as secure as well as
        // enterprise.
        boolean s = (c.contains("WEP")) || (c.contains("WPA")) ||
                    (c.contains("RSN"));

        return s;
    }

    /** true if the capabilities string shows EAP security */
    public static boolean hasEnterpriseSecureCapabilities(String c)
    {
        boolean s = (c.contains("EAP"));

        return s;
    }

    /**
     * Version that allows lower logging verbosity to reduce noise for calls that
     * are expected to routinely fail.
     */
    private static void quietLog(boolean quiet, String msg)
    {
        if (!quiet)
        {
            Hotspot.hotspotLog(TAG, msg);
        }
    }
    
    /** true if we're currently connected to wifi; quiet suppresses logging */
    public static boolean isWifiConnected(Context context, WifiInfo wi, boolean quiet) 
    {
        boolean connected = false;

	    // If no WifiInfo is passed in, the current connection info is fetched here.
	    if (wi == null) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    	if (wm != null) {
			wi = wm.getConnectionInfo();
		}
	    }
        
        try
        {
            if (wi == null)
            {
                quietLog(quiet, "isWifiConnected: wi == null");
            }
            else if (wi.getSupplicantState() != SupplicantState.COMPLETED)
            {
                quietLog(quiet, "isWifiConnected: getSupplicantState == " + wi.getSupplicantState());
            }
            else
            {
                // If we're associated, check a few other conditions.
                // Any of them might not always be flushed by the framework.

                if (wi.getBSSID() == null)
                {
                    quietLog(quiet, "isWifiConnected: bssid == null");
                }
                else if (wi.getSSID() == null)
                {
                    quietLog(quiet, "isWifiConnected: ssid == null");
                }
                else if (wi.getIpAddress() == 0)
                {
                    quietLog(quiet, "isWifiConnected: ipaddr == 0");
                }
                else if (stripBssid(wi.getBSSID()).equals("000000000000"))
                {
                    quietLog(quiet, "isWifiConnected: bssid == 000000000000");
                }
                else
                {
                    // all tests pass. Valid WiFI connection.
                    connected = true;
                }
            }
        }
        catch (Exception exc)
        {
            Hotspot.hotspotLog(TAG, "isWifiConnected: exception " + exc);
        }

        // Below API 21, also require the active network to be wifi.
        if (connected && Build.VERSION.SDK_INT < 21) {
	        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
            NetworkInfo active = cm.getActiveNetworkInfo();
            if (active == null || active.getType() != ConnectivityManager.TYPE_WIFI) {
        	    quietLog(quiet, "isWifiConnected: active network not wifi " + active);
                connected = false;
            }
        }
        
        return connected;
    }

    /** true if we're currently connected to wifi */
    public static boolean isWifiConnected(Context context, WifiInfo wi) 
    {
	return isWifiConnected(context, wi, false);
    }

}
