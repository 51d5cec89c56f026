/*
 * Holds the latest SignalStrength in static state and reads LTE values from it by calling
 * SignalStrength methods by name through reflection, mapping Integer.MAX_VALUE readings to fixed
 * defaults. Two filters smooth RSRQ and a CQI estimated from RSSNR, keeping their previous outputs
 * in static fields between calls. test() checks CQI, RSRQ and RSRP against thresholds, so
 * setSignalStrength, setLteParams, setLteThresholds, setCqiFilter and setRsrqTc need to run first
 * or the zero defaults apply.
 */
package com.ixvirio.hotspot.service;

import android.telephony.SignalStrength;

import com.ixvirio.hotspot.core.Hotspot;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LteStrengthMonitor {
  private final static String TAG = "LteStrengthMonitor";
  private static SignalStrength mSigStrength = null;
  private static double mPrevCqi = 0;
  private static int mFilteredCqiTC = 0;
  private static double mPrevRsrq = 0;
  private static int mCqiLtc = 0;
  private static int mCqiTcm = 0;
  private static int mCqiTct = 0;
  private static boolean mCqiFa = false;
  private static int mRsrqTc = 0;
  private static boolean mUseCqi = false;
  private static boolean mUseRsrp = false;
  private static boolean mUseRsrq = false;
  private static int mThreshCqi = 0;
  private static int mThreshRsrpUpper = 0;
  private static int mThreshRsrpLower = 0;
  private static int mThreshRsrq = 0;
  private static long mLastUpdated = 0; // record when signalStrength was provided & use that to
                                        // validate age of the data.
  private static final int MAX_AGE = 2 * 60 * 1000; // 2 minutes in msecs

  private LteStrengthMonitor() {

  }

  public static void setSignalStrength(SignalStrength signalStrength) {
    mSigStrength = signalStrength;
    mLastUpdated = System.currentTimeMillis();
  }

  public static void setCqiFilter(int cqiLtc, int cqiTcm, int cqiTct, boolean cqiFa) {
    mCqiLtc = cqiLtc;
    mCqiTcm = cqiTcm;
    mCqiTct = cqiTct;
    mCqiFa = cqiFa;
  }

  public static void setRsrqTc(int tc) {
    mRsrqTc = tc;
    // getLpf divides by this value, so 0 is mapped to 1, which makes the filter pass each new RSRQ
    // through unchanged.
    if (mRsrqTc == 0) {
      mRsrqTc = 1;
    }
  }

  public static void setLteParams(boolean cqi, boolean rsrp, boolean rsrq) {
    mUseCqi = cqi;
    mUseRsrp = rsrp;
    mUseRsrq = rsrq;
  }

  public static void setLteThresholds(int cqi, int rsrpl, int rsrpu, int rsrq) {
    mThreshCqi = cqi;
    mThreshRsrpLower = rsrpl;
    mThreshRsrpUpper = rsrpu;
    mThreshRsrq = rsrq;
  }

  private static Object getSignalParam(String paramName) {
    Object paramVal = null;

    if (mSigStrength == null) {
      paramVal = null;
    } else {

      try {
        // getDeclaredMethod finds methods declared on SignalStrength itself whatever their access,
        // and setAccessible lets hidden ones be called; an unset signal strength or any caught
        // lookup or invocation failure yields null, which each getter treats as unavailable.
        Method method = SignalStrength.class.getDeclaredMethod(paramName);
        method.setAccessible(true);
        paramVal = method.invoke(mSigStrength);
      } catch (IllegalArgumentException e) {
        paramVal = null;
      } catch (IllegalAccessException e) {
        paramVal = null;
      } catch (NoSuchMethodException e) {
        paramVal = null;
      } catch (InvocationTargetException e) {
        paramVal = null;
      }

    }
    return paramVal;
  }

  public static int getLteRsrq() {
    Object sigVal = getSignalParam("getLteRsrq");

    int value = 0;
    // Readings older than MAX_AGE (120000 ms) give 0; since mLastUpdated starts at 0, this also
    // holds before the first setSignalStrength call.
    long oldAge = System.currentTimeMillis() - MAX_AGE;

    if (mLastUpdated < oldAge) {
      Hotspot.hotspotLog(TAG, "RSRQ Data too old; returning " + value);

    } else if (sigVal != null) {
      // The boxed result is parsed from its string form; Integer.MAX_VALUE becomes 0 and a
      // positive reading is negated, so 10 becomes -10.
      value = Integer.valueOf(sigVal.toString());
      int rsrq = value;

      if (rsrq == Integer.MAX_VALUE) {
        value = 0;
      } else if (rsrq > 0) {
        value = -rsrq;
      }
    }

    return value;
  }

  public static int getLteLevel() {
    Object sigVal = getSignalParam("getLteLevel");

    int value = 0;

    if (sigVal != null) {
      value = Integer.valueOf(sigVal.toString());
    }

    return value;
  }

  public static int getLteRsrp() {
    Object sigVal = getSignalParam("getLteRsrp");

    int value = 0;

    if (sigVal != null) {
      value = Integer.valueOf(sigVal.toString());
      value = (value == Integer.MAX_VALUE) ? 0 : value;
    }

    return value;
  }

  public static double getLteRssnr() {

    double value = -999;
    Object sigVal = getSignalParam("getLteSnr");

    // if getLteSnr() is not found try getLteRssnr()
    if (sigVal == null) {
      sigVal = getSignalParam("getLteRssnr");
    }

    if (sigVal != null) {
      int rssnr = Integer.valueOf(sigVal.toString());
      // Integer division happens before widening, so a raw 125 gives 12.0, not 12.5; -999 marks
      // RSSNR as unavailable.
      value = (rssnr == Integer.MAX_VALUE) ? -999 : (rssnr / 10);
    }

    return value;
  }

  public static int getLteCqi() {

    int value = 0;

    Object sigVal = getSignalParam("getLteCqi");

    if (sigVal != null) {
      value = Integer.valueOf(sigVal.toString());
      value = (value == Integer.MAX_VALUE) ? -1 : value;
    }

    return value;
  }

  public static int getLteAsuLevel() {

    int value = -999;

    Object sigVal = getSignalParam("getLteAsuLevel");
    if (sigVal != null) {
      value = Integer.valueOf(sigVal.toString());
    }

    return value;
  }

  public static int getLteRssi() {

    int value = -1;

    Object sigVal = getSignalParam("getLteRssi");
    if (sigVal != null) {
      value = Integer.valueOf(sigVal.toString());
    }

    /* non-negative values are ASU, converted to dBm */
    if (value >= 0) {
      // For example ASU 20 gives 20 * 2 - 113 = -73 dBm, while the default -1 stays -1.
      value = (value * 2) - 113;
    }

    return value;
  }

  public static double getFilteredLteRsrq() {
    int rsrq = getLteRsrq();
    double filteredRsrq = getLpf(rsrq, mPrevRsrq, mRsrqTc);

    mPrevRsrq = filteredRsrq;
    return filteredRsrq;
  }

  public static int getCalculatedLteCqi() {
    // returns calculated cqi value from rssnr
    double rssnr = getLteRssnr();

    int cqi_int;

    if (rssnr == -999) {
      // cqi not supported
      cqi_int = -1;
    } else {
      // calculate cqi
      /* y = mx + b, slope 0.61, y intercept 4 */
      double cqi = (.61 * rssnr) + 4;
      // The cast truncates toward zero before clamping to 1..15: RSSNR 12 gives 11.32 and so 11,
      // RSSNR 20 gives 16.2 clamped to 15, RSSNR -10 gives -2.1, so -2, clamped to 1.
      cqi_int = (int) cqi;
      cqi_int = (cqi_int > 15) ? 15 : cqi_int;
      cqi_int = (cqi_int < 1) ? 1 : cqi_int;
    }

    return cqi_int;
  }

  /*
   * Fast attack filtering implementation.
   */
  public static double getFilteredLteCqi() {
    double filteredCqi = 0;

    double cqi = getCalculatedLteCqi();

    // With fast attack enabled, a CQI at or above the previous output is taken at once; drops, or
    // every sample when it is disabled, go through getLpf. While mPrevCqi is still 0, getLpf
    // returns the sample without dividing, so the initial divisor of 0 is not used.
    if (cqi >= mPrevCqi && mCqiFa) {
      // fast attack mode
      filteredCqi = cqi;
      mPrevCqi = cqi;
    } else {
      filteredCqi = getLpf(cqi, mPrevCqi, mFilteredCqiTC);
      mPrevCqi = filteredCqi;
    }

    /* compute adaptive Tc */
    if (filteredCqi <= mCqiTct) {
      // Output at or below mCqiTct sets divisor 1, so the next step follows the input fully; above
      // it the divisor grows with the output, e.g. mCqiTcm 2 and output 8 give 16.
      mFilteredCqiTC = 1;
    } else {
      mFilteredCqiTC = (int) (mCqiTcm * filteredCqi);
    }

    return filteredCqi;
  }

  public static boolean test() {
    boolean isOk = true;
    boolean cqiOk = false;
    boolean rsrpOk = false;
    boolean rsrqOk = false;

    if (HotspotRadioControl.isLTENetwork()) {
      int cqi = getLteCqi();

      // Only the -1 sentinel switches to the filtered RSSNR estimate; a 0 returned when the getter
      // is missing is compared as reported.
      double cqi_filtered = (cqi == -1) ? getFilteredLteCqi() : cqi;

      if (cqi_filtered >= mThreshCqi) {
        cqiOk = true;
      }

      // The RSRQ filter advances on every LTE test, even when RSRQ is not used, so its state keeps
      // tracking the signal.
      double rsrq_filtered = getFilteredLteRsrq();

      if (rsrq_filtered >= mThreshRsrq) {
        rsrqOk = true;
      }

      if (mUseRsrp) {
        rsrpOk = true;

        // When RSRP is used, a value at or above the upper threshold passes and also overrides a
        // CQI failure; at or below the lower threshold it fails both; in between RSRP passes and
        // CQI keeps its own result.
        if (getLteRsrp() >= mThreshRsrpUpper) {
          rsrpOk = true;
          cqiOk = true;
        } else if (getLteRsrp() <= mThreshRsrpLower) {
          rsrpOk = false;
          cqiOk = false;
        }
      } else {
        rsrpOk = true; // if rsrp check not to be done, pass this check
      }

      // for the parameters not used in the config, we assume they'll pass the test
      if (!mUseCqi) {
        cqiOk = true;
      }

      if (!mUseRsrq) {
        rsrqOk = true;
      }

      if (!cqiOk || !rsrpOk || !rsrqOk) {
        isOk = false;
      }
    } else {
      isOk = false; // not lte, we fail the test
    }

    return isOk;
  }

  public static boolean usingCqi() {
    return mUseCqi;
  }

  public static boolean usingRsrp() {
    return mUseRsrp;
  }

  public static boolean usingRsrq() {
    return mUseRsrq;
  }

  /*
   * Debugging helper listing the LTE getters declared by SignalStrength.
   */
  public static String getLteMethods() {
    Class<SignalStrength> sigStrength = SignalStrength.class;
    Method[] methods = sigStrength.getDeclaredMethods();

    // Each matching name is followed by ", ", including the last, in the order getDeclaredMethods
    // returns, which is unspecified.
    String methodsList = "";

    for (Method method : methods) {
      String methodStr = method.getName();

      if (methodStr.contains("get") && methodStr.contains("Lte")) {
        methodsList += methodStr + ", ";
      }
    }

    return methodsList;
  }

  private static double getLpf(double value, double prev_value, int tc) {

    double result = value;

    // A previous output of 0 counts as no history and the sample is returned as is; otherwise the
    // output moves 1/tc of the way, e.g. previous -12, sample -8, tc 4 gives -11.
    if (prev_value != 0) {
      result = prev_value + ((value - prev_value) / tc);
    }

    return result;
  }

}
