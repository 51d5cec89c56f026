package com.ixvirio.hotspot.core;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Provide a mechanism for obtaining characteristics of a Service Set Identifier of a
 * HotSpot or WiFi access point.
 *
 * An SSID is a binary field, and we need to treat it as binary as much as possible.
 * Sometimes we need to treat SSIDs as strings, however, for example when publishing them.
 * The method SSID.toString() will return the String representation of the binary SSID.
 * 
 * Our API returns SSID objects as byte[] and sometimes as String. Sometimes we display
 * SSIDs as text, in which case we need the readable equivalent. This class makes that task easier,
 * and hides the encoding format from the API.
 */
public class SSID implements Parcelable  {
	
    private static final String TAG = "SSID";
	private static final String DIGITS = "0123456789abcdef";
	
	/**
	 * These are bit flags, combined with | and tested with & in compareTo.
	 */
	public static int MODE_SSID = 0x01;
	public static int MODE_BSSID = 0x02;
	public static int MODE_SECURE = 0x04;
	public static int MODE_ALL = (MODE_SSID | MODE_BSSID | MODE_SECURE);
	public static int MODE_SSID_BSSID = (MODE_SSID | MODE_BSSID);
	public static int MODE_NETWORK = (MODE_SSID | MODE_SECURE);
	private byte[] ssid;
	private String hex;
	private String bssid;
	private Boolean secure;

	 /**
	  * The read order bssid, hex, secure must match writeToParcel.
	  */
	 public SSID(Parcel in) {
		 String[] in_str = new String[3];
		 in.readStringArray(in_str);
		 bssid = in_str[0];
		 hex = in_str[1];
		 // writeToParcel writes an unknown security state as the text "null". Any other text than
		 // "true" reads back as false.
		 secure = "null".equals(in_str[2]) ? null : Boolean.valueOf(in_str[2]);
		 ssid = fromHex(hex);
	 }
	
    /**
     * Two hex digits make one byte, so "4869" gives {0x48, 0x69}. An odd length makes charAt throw
     * on the last digit.
     */
    public static byte[] fromHex(String s) {
		byte[] data;
		if (s == null) {
			data = new byte[0];
		} else {
			int len = s.length();
	        data = new byte[len / 2];
	        for (int i = 0; i < len; i += 2) {
	            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                                 + Character.digit(s.charAt(i+1), 16));
	        }
		}
		return data;
	}
			
	/**
	 * Only the low 8 bits of each char are kept, and the output is upper case, so "ab" gives
	 * "6162". This differs from the lower-case hexEncode, so the results are not interchangeable
	 * in equals(String).
	 */
	public static String toHex(String s) {
		StringBuilder sb = new StringBuilder();
		for (char ch : s.toCharArray()) {
			int i = (ch & 0xFF);
			sb.append(String.format("%02X", i));
		}
	    return sb.toString();
	}

	/**
	 * Only one pair of surrounding quotes is removed. A lone "\"" is returned as it is.
	 */
	public static final String removeQuotes(String ssid) {
		if (ssid == null) {
			ssid = null;
		} else if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1,ssid.length()-1);
		}
		return ssid;
	}
	
	/**
	 * <p>Try to interpret the SsidString.</p>
	 * 
	 * <p>
	 * From API 17 on:
	 * <ul>
	 *   <li>A string enclosed in double quotation marks is used without the quotes</li>
	 *   <li>A string starting with 0x is decoded from the hex digits that follow</li>
	 *   <li>Any other string is used as its plain bytes</li>
	 * </ul>
	 * Before API 17 the string is always used as its plain bytes.
	 * </p>
	 * 
	 * @param ssid Android SSID string
	 * @return a byte[] array of this SSID
	 */
	private static byte[] decodeSsidString(String ssid) {
	  byte[] bytes;
	  if (Build.VERSION.SDK_INT >= 17) {
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
		  bytes = ssid.substring(1, ssid.length() - 1).getBytes();
		} else if (ssid.length() >= 2 && ssid.startsWith("0x")) {
		  // "0x" with nothing after it gives an empty SSID.
		  String h = ssid.substring(2);
		  if (h.length() > 0) {
		    bytes = fromHex(h);
		  } else {
			bytes = "".getBytes();
		  }
		} else {
		  bytes = ssid.getBytes();
		}
	  } else {
		// Before API 17, surrounding quotes stay in the bytes.
		bytes = ssid.getBytes(); 
	  }
	  return bytes;
	}
	
	/**
	 * These constructors take the hex text of the SSID, not the readable name.
	 */
	public SSID(String ssid) 		  { hex = ssid; this.ssid = fromHex(ssid); bssid=null; secure=null; }
	public SSID(String ssid, String bssid) { hex = ssid; this.ssid = fromHex(ssid); this.bssid=bssid; secure=null; }
	public SSID(String ssid, boolean secure) { hex = ssid; this.ssid = fromHex(ssid); bssid=null; this.secure=new Boolean(secure); }
	public SSID(String ssid, String bssid, boolean secure) { hex = ssid; this.ssid = fromHex(ssid); this.bssid=bssid; this.secure=new Boolean(secure); }

	private SSID(byte[] b, String s) {
		ssid = b; hex = s;
		bssid = null;
		secure = null;
	}
	
	public static SSID fromSsidString(String ssid) {
	  SSID result;
	  if (ssid == null) {
		// A null string gives an empty SSID whose hex is "".
		result = new SSID("".getBytes(), "");
	  } else {	    
        byte[] bytes = decodeSsidString(ssid);
        String h1 = hexEncode(bytes);
        result = new SSID(bytes, h1);
	  }
      return result;
	}
	
	static boolean getSecure(WifiConfiguration wc) {
	    return (wc.allowedKeyManagement.get(KeyMgmt.WPA_PSK) ||
	        wc.allowedKeyManagement.get(KeyMgmt.WPA_EAP)
	        || wc.allowedKeyManagement.get(KeyMgmt.IEEE8021X)
	        || wc.wepKeys[0] != null);
	}
	
	static boolean getSecure(ScanResult sr) {
	    return (sr.capabilities.contains("WEP") || sr.capabilities.contains("PSK") ||
	        sr.capabilities.contains("EAP"));
	}
	
	/**
	 * Try to find an SSID in the list of configured SSIDs
	 * Update this SSID if there is a match
	 * @param context
	 *            Context of current Activity
	 * @param ssid
	 *            an SSID string
	 * @return an SSID initialized based on the parameters, and augmented with a security flag if there is a match in the configured wifi networks
	 */
	public static SSID AddSecurity(Context context, SSID ssid) {
		// The flag is worked out only when still unknown. An existing value is kept.
		if (ssid.secure() == null) {
			if (ssid.toString() == null) {
				ssid.setSecurity(false);
			} else if (ssid.toString().length() == 0) {
				ssid.setSecurity(false);
			} else {
 				WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
 				
 				try {
 					// getConfiguredNetworks can return null, for example with WiFi off. The catch
 					// then treats the network as open.
 					for (WifiConfiguration wc: wm.getConfiguredNetworks()) {
 						// Configured SSIDs are usually quoted. Stripping the quotes lets them
 						// match the readable form of this SSID.
 						if (removeQuotes(wc.SSID).contentEquals(ssid.toString())) {
 							ssid.setSecurity(getSecure(wc));
 							return ssid;
 						}
 					}
	 			} catch (Exception e) {
	 				// fall back to an open network
	 			}
 				ssid.setSecurity(false);
			}
		}
		return ssid;
	}
	
	public SSID(WifiInfo wi) {
		String s = wi.getSSID();
		// Only a missing SSID is marked open here. Otherwise secure stays null until AddSecurity
		// sets it.
		if (s == null) {
			s = "";
			secure = false;
		}

		ssid = decodeSsidString(s);
		hex = hexEncode(ssid);
		
		String w = wi.getBSSID();
		if (w != null) {
			String str = w.replaceAll(":","");
			// An all-zero BSSID is kept as no BSSID.
			if (!str.equals("000000000000")) {
				bssid = str;
			} else {
			    bssid= null;
			}
		} else {
		    bssid= null;
		}
	}
	
	/**
	 * Use the default charset to convert the SSID into a human readable format
	 */
	public SSID(byte[] s) { ssid = s; hex = hexEncode(ssid); bssid=null; }
	public String toString() { return new String(ssid); }
	
	/**
	 * Readable SSID followed by the BSSID and the security state, where known.
	 */
	public String fullString() {
		StringBuilder bldr = new StringBuilder(new String(ssid)); // human readable SSID
		
		if (bssid != null) {
		    bldr.append("/").append(bssid); 
		}
		if (secure != null) {
	        bldr.append("[").append(secure ? "secure" : "open").append("]"); 			
		}
	    return bldr.toString();
    }

	@Deprecated
	public String getString() 					  { return hex; }
	public String getHexSsid()                    { return hex; }	
	public String getReadableSsid()               { return new String(ssid); }	
	public byte[] getBytes() 					  { return ssid; }
	public int length()						      { return ssid.length; }
	
	private static String hexEncode(byte[] b)
	{
		String s = "";
		for (int i = 0; i < b.length; i++) {
			int lowHexDigit = b[i] & 0x0F;
			// Each byte becomes two lower-case digits, so 0xA5 gives "a5".
			int hiHexDigit = (b[i] & 0xF0) >> 4;
			s = s + DIGITS.charAt(hiHexDigit) + DIGITS.charAt(lowHexDigit);
		}
		return s;
	}
	
	/**
	 * Return a reference to the bssid string, without a copy.
	 * @return bssid string
	 */
	public String getBssid() {
		return bssid;
	}

	/**
	 * Only the parts selected in mode are compared, and mode 0 returns true. BSSID and security
	 * comparisons fail when either side is unknown.
	 */
	public boolean compareTo(SSID str, int mode) {
		boolean result = true;

		// compare SSID
		if ((MODE_SSID & mode) == MODE_SSID) {
			if (result && hex.equals(str.hex)) {
				result = true;
			} else {
				result = false;
			}
		}
		
		
		// compare BSSID
		if (result && (MODE_BSSID & mode) == MODE_BSSID) {
			if (bssid == null || str.bssid == null) {
				result = false;
			} else if (result && bssid.equals(str.bssid)) {
				result = true;
			} else {
				result = false;
			}
		}

		// compare network security state
		if (result && (MODE_SECURE & mode) == MODE_SECURE) {
			if (secure == null || str.secure == null) {
				result = false;
			} else if (result && secure.equals(str.secure)) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * This overloads rather than overrides Object.equals, so collections still use identity.
	 * Security is compared only when both sides know it.
	 */
	public boolean equals(SSID str) {
		if (hex == null || str == null || str.hex == null) return false;
		if (secure == null || str.secure == null) {
			return compareTo(str, MODE_SSID);
		} else {
			return compareTo(str, MODE_NETWORK);
		}
	}
	
	/**
	 * This is a case-sensitive compare against the hex text, which hexEncode writes in lower case.
	 */
	public boolean equals(String str) { return hex.equals(str); }

	public void setSecurity(boolean b) {
		secure = new Boolean(b);
	}
	
	public Boolean secure() { return secure; }
	
	public boolean isValid() {
		// An SSID is invalid when it is empty or has the all-zero BSSID. The parcel and string
		// constructors can still carry that BSSID.
		return ssid.length == 0 || (bssid != null && bssid.equals("000000000000")) ? false : true;
	}
				
	@Override
	public int describeContents() { return 0; }

    public static final Parcelable.Creator CREATOR=new Parcelable.Creator() {
	 public SSID createFromParcel(Parcel in) {
		 return new SSID(in);
	 }
	 public SSID[] newArray(int known_size) {
		 return new SSID[known_size];
	 }
	};
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		String[] out_str = new String[3];
		out_str[0] = bssid;
		out_str[1] = hex;
		// An unknown state is written as "null", which the parcel constructor maps back to null.
		out_str[2] = String.valueOf(secure);
	    out.writeStringArray(out_str);
	}
}
