/*
 * Static helpers that fetch a value from a plist NSDictionary by key and cast it to the expected
 * NSObject subtype, returning a default when the key is absent: -1 for int and double, null for
 * string and array, false for boolean. A value of another type makes the cast throw
 * ClassCastException.
 */
package com.ixvirio.hotspot.service;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

class NSDictUtils {
  public static boolean keyExists(NSDictionary dict, String key) {
    NSObject obj;
    boolean exists = false;

    // Only this helper accepts a null dictionary, reporting false; the others call objectForKey on
    // it directly.
    if (dict != null) {
      obj = dict.objectForKey(key);

      if (obj != null) {
        exists = true;
      }
    }

    return exists;
  }

  public static NSObject objectValueForKey(NSDictionary dict, String key) {
    NSObject obj;
    obj = dict.objectForKey(key);

    return obj;

  }

  public static NSArray arrayValueForKey(NSDictionary dict, String key) {
    NSArray obj;
    obj = (NSArray) dict.objectForKey(key);

    return obj;

  }

  public static int intValueForKey(NSDictionary dict, String key) {
    NSObject obj;
    NSNumber n;
    // A stored -1 cannot be told from a missing key here; keyExists tells the two apart.
    int val = -1;

    obj = dict.objectForKey(key);

    if (obj != null) {
      // if no exception is thrown, the object typed the way we expected
      n = (NSNumber) obj;

      if (n != null) {
        val = n.intValue();
      }
    }

    return val;
  }

  public static String stringValueForKey(NSDictionary dict, String key) {
    NSObject obj;
    NSString s;

    String val = null;

    obj = dict.objectForKey(key);

    if (obj != null) {
      s = (NSString) obj;

      if (s != null) {
        val = s.toString();
      }
    }

    return val;
  }

  public static double doubleValueForKey(NSDictionary dict, String key) {
    NSObject obj;
    NSNumber n;
    double val = -1;

    obj = dict.objectForKey(key);

    if (obj != null) {
      // if no exception is thrown, the object typed the way we expected
      n = (NSNumber) obj;

      if (n != null) {
        val = n.doubleValue();
      }
    }

    return val;
  }

  public static boolean booleanValueForKey(NSDictionary dict, String key) {
    NSObject obj;
    NSNumber n;
    // An absent key reads as false, the same as a stored false.
    boolean val = false;

    obj = dict.objectForKey(key);

    if (obj != null) {
      // if no exception is thrown, the object typed the way we expected
      n = (NSNumber) obj;

      if (n != null) {
        val = n.boolValue();
      }
    }

    return val;
  }

}
