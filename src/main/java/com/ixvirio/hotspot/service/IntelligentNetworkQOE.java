/*
 * Ranks network quality-of-experience levels as integers from -1 to 3, where each level from 0 up
 * has two constants with the same value. Integer conversion maps back only to the short-named
 * constants, and the step-down methods lower a level by one with a floor.
 */
package com.ixvirio.hotspot.service;

import java.util.ArrayList;
import java.util.Iterator;

public enum IntelligentNetworkQOE {
  DONT(-1),

  /**
   * The long-named constants share values with the short ones, but getName returns an empty string
   * for them.
   */
  QOE_CONNECTION_LEVEL_NONE(0),
  NONE(0),

  QOE_CONNECTION_LEVEL_BASIC(1),
  BASIC(1),

  QOE_CONNECTION_LEVEL_DECENT(2),
  DECENT(2),

  QOE_CONNECTION_LEVEL_GOOD(3),
  GOOD(3);

  private final int value;

  private IntelligentNetworkQOE(int value) {
    this.value = value;
  }

  /**
   * Lists only the short-named levels 0 to 3, leaving out DONT and the long-named duplicates.
   */
  public static Iterator<IntelligentNetworkQOE> getAllValid() {
    ArrayList<IntelligentNetworkQOE> list = new ArrayList<IntelligentNetworkQOE>();
    list.add(NONE);
    list.add(BASIC);
    list.add(DECENT);
    list.add(GOOD);

    return list.iterator();
  }

  public static String getName(IntelligentNetworkQOE qoe) {
    String s;
    switch (qoe) {
    case DONT:
      s = "Don't Override";
      break;
    case NONE:
      s = "None";
      break;
    case BASIC:
      s = "Basic";
      break;
    case DECENT:
      s = "Decent";
      break;
    case GOOD:
      s = "Good";
      break;
    default:
      s = "";
      break;
    }

    return s;
  }

  public static IntelligentNetworkQOE toEnum(int x) {
    switch (x) {
    case -1:
      return DONT;
    case 0:
      return NONE;
    case 1:
      return BASIC;
    case 2:
      return DECENT;
    case 3:
      return GOOD;
    }

    // Any integer outside -1 to 3 yields null.
    return null;
  }

  public int getValue() {
    return value;
  }

  public static int toInt(IntelligentNetworkQOE qoe) {
    return qoe.getValue();
  }

  public IntelligentNetworkQOE decrement() {
    int lower = value - 1;
    // Clamps at 0, so DONT (-1, giving -2) and NONE both step to NONE, while GOOD (3) gives DECENT
    // (2).
    if (lower < 0) {
      lower = 0;
    }
    return toEnum(lower);
  }

  public IntelligentNetworkQOE decrementTo(IntelligentNetworkQOE mLteQoeWhenKnown) {
    int lower = value - 1;

    // The argument's level acts as a floor: DECENT.decrementTo(DECENT) computes 1, which is raised
    // to 2, so the result stays DECENT.
    if (lower < mLteQoeWhenKnown.getValue()) {
      lower = mLteQoeWhenKnown.getValue();
    }
    return toEnum(lower);
  }
}
