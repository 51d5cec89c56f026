package com.ixvirio.hotspot.service;

/**
 * 4g LTE modem returns invalid data for some of the fields. Some are Integer.MAX_VALUE, others are
 * all FF and some are not with in range we expect. Following routines interpret these values and
 * provide sane results.
 * 
 */
public class LteStatsSanitizer {
  private static final String TAG = "LteStatsSanitizer";

  /**
   * Integer.MAX_VALUE means unavailable and becomes 0. A positive reading is made negative, so 10
   * becomes -10.
   */
  public static int getLteRsrq(int lteRsrq) {
    if (lteRsrq == Integer.MAX_VALUE) {
      lteRsrq = 0;
    } else if (lteRsrq > 0) {
      lteRsrq = -lteRsrq;
    }

    return lteRsrq;
  }

  public static int getLteLevel(int lteLevel) {
    return lteLevel;
  }

  public static int getLteRsrp(int lteRsrp) {
    return (lteRsrp == Integer.MAX_VALUE) ? 0 : lteRsrp;
  }

  public static double getLteRssnr(double lteRssnr) {
    // Unavailable becomes the -999 marker. Otherwise the result is tenths of a dB, for example 125
    // gives 12.5.
    return (lteRssnr == 2147483647) ? -999 : (lteRssnr / 10);
  }

  public static int getLteCqi(int lteCqi) {
    return (lteCqi == Integer.MAX_VALUE) ? -1 : lteCqi;
  }

  public static int getLteAsuLevel(int lteAsu) {
    return lteAsu;
  }

  /* non-negative values are ASU, converted to dBm */
  public static int getLteRssi(int rssi) {
    if (rssi >= 0) {
      // For example, ASU 20 gives 20*2-113 = -73 dBm.
      rssi = (rssi * 2) - 113;
    }

    return rssi;
  }

  /**
   * For example, rssnr 10 gives 10.1, which becomes 10. A result is kept in 1..15, so rssnr -8
   * gives -0.88, which becomes 0 and then 1.
   */
  public static int calculateLteCqi(double rssnr) {

    int cqi_int;
    if (rssnr == -999) {
      // cqi not supported, default to -1
      cqi_int = -1;
    } else {
      // calculate cqi
      /* y = mx + b, slope 0.61, y intercept 4 */
      double cqi = (.61 * rssnr) + 4;

      cqi_int = (int) cqi;
      cqi_int = (cqi_int > 15) ? 15 : cqi_int;
      cqi_int = (cqi_int < 1) ? 1 : cqi_int;
    }

    return cqi_int;
  }
}
