/*
 * SAX handler that turns location elements into one map per location, collected in a list read
 * back through getData. startElement records a location's type, coordinates, extended flag and
 * venue attributes, and opens a fresh text buffer for each text child; characters fills that
 * buffer; endElement copies it into the field for subtitle, title, ssid or score. When a location
 * closes, its fields and an OverlayItem at the same point go into a new map appended to the list.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class LocationXMLListHandler extends DefaultHandler {

  /** Stores the 'Points on Map' */
  private List<HashMap<String, Object>> points = new ArrayList<HashMap<String, Object>>();

  private String type;
  private String locName;
  private String locTitle;
  private String locScore;
  private double latitude;
  private double longitude;
  private String locSsid;
  private boolean locExtended;

  // <venue> element
  private Integer venue_id = null;
  private String venue_name = null;
  private String venue_address = null;
  private String venue_location = null;
  private List<String> venue_tags = null;
  private String venue_rating = null;
  private String venue_user_rating = null;

  private StringBuilder text;

  /** Removes previous monitored data */
  public void clear() {
    // A new list is assigned rather than the old one emptied, so a list previously returned by
    // getData keeps its entries.
    points = new ArrayList<HashMap<String, Object>>();
  }

  /** Returns the parsed location points */
  public List<HashMap<String, Object>> getData() {
    return points;
  }

  @Override
  public void startElement(String uri, String name, String qName, Attributes atts) {

    // remove spaces
    name = name.trim();

    if (name.equals("location")) {
      type = atts.getValue("type");
      // Both lat and long must be present and numeric: a missing attribute makes
      // Double.parseDouble throw NullPointerException and a malformed one NumberFormatException.
      latitude = Double.parseDouble(atts.getValue("lat"));
      longitude = Double.parseDouble(atts.getValue("long"));
      locExtended = false;
      // Venue fields are cleared at each location start so one location's venue data does not
      // carry into a later location that has no venue element.
      venue_id = null;
      venue_name = null;
      venue_address = null;
      venue_location = null;
      venue_tags = null;
      venue_rating = null;
      venue_user_rating = null;

      String attr = atts.getValue("extended");
      if (attr != null) {
        // Only the value 1 marks the location as extended; any other integer leaves it false, and
        // a non-numeric value throws NumberFormatException.
        if (Integer.parseInt(attr) == 1) {
          locExtended = true;
        }
      }
    } else if (name.equals("subtitle")) {
      text = new StringBuilder();
    } else if (name.equals("title")) {
      text = new StringBuilder();
    } else if (name.equals("score")) {
      text = new StringBuilder();
    } else if (name.equals("ssid")) {
      text = new StringBuilder();
    } else if (name.equals("bssid")) {
      text = new StringBuilder();
    } else if (name.equals("venue")) {
      String val = atts.getValue("venue_id");
      if (val != null) {
        venue_id = Integer.parseInt(val);
      }

      venue_name = atts.getValue("venue_name");
      venue_address = atts.getValue("venue_address");
      venue_location = atts.getValue("venue_location");

      val = atts.getValue("venue_tags");
      if (val != null) {
        // Tags are split on commas without trimming, and String.split drops trailing empty pieces,
        // so "a, b," gives the two tags "a" and " b".
        String[] tags = val.split(",");
        venue_tags = new ArrayList<String>();
        final int numTags = tags.length;
        for (int i = 0; i < numTags; i++) {
          venue_tags.add(tags[i]);
        }
      }

      venue_rating = atts.getValue("venue_rating");
      venue_user_rating = atts.getValue("venue_user_rating");
    }

  }

  @Override
  public void endElement(String uri, String name, String qName) {

    // remove spaces
    name = name.trim();

    if (name.equals("subtitle")) {
      locName = text.toString();
      text = null;
    } else if (name.equals("title")) {
      locTitle = text.toString();
      text = null;
    } else if (name.equals("ssid")) {
      locSsid = CoreUtils.unhexString(text.toString());
      text = null;
    } else if (name.equals("score")) {
      locScore = text.toString();
      text = null;
    } else if (name.equals("location")) {
      HashMap<String, Object> point = new HashMap<String, Object>();

      // GeoPoint takes microdegrees, so 37.5 becomes 37500000; the int cast truncates toward zero.
      GeoPoint gp = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
      OverlayItem overlayitem = new OverlayItem(gp, locTitle, locName);

      // Map values are typed per key: lat and long are boxed Double, venue_id an Integer,
      // venue_tags a List of String, extended the string "true" or "false", overlayitem the
      // OverlayItem; venue keys appear only when the location supplied those attributes.
      point.put("type", type);
      point.put("lat", latitude);
      point.put("long", longitude);
      point.put("title", locTitle);
      point.put("subtitle", locName);
      point.put("score", locScore);
      if (locExtended) {
        point.put("extended", "true");
      } else {
        point.put("extended", "false");
      }
      point.put("ssid", locSsid);
      point.put("overlayitem", overlayitem);

      if (venue_id != null) {
        point.put("venue_id", venue_id);
      }
      if (venue_name != null) {
        point.put("venue_name", venue_name);
      }
      if (venue_address != null) {
        point.put("venue_address", venue_address);
      }
      if (venue_location != null) {
        point.put("venue_location", venue_location);
      }

      if (venue_tags != null) {
        point.put("venue_tags", venue_tags);
      }
      if (venue_rating != null) {
        point.put("venue_rating", venue_rating);
      }
      if (venue_user_rating != null) {
        point.put("venue_user_rating", venue_user_rating);
      }

      points.add(point);
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    try {
      if (text != null) {
        // A parser may deliver one element's text in several calls, so chunks are appended to the
        // open buffer; characters arriving while no buffer is open are dropped.
        text.append(ch, start, length);
      }
    } catch (Exception e) {
      Hotspot.hotspotLog("HotspotLocation", "Exception in characters() " + e);
    }
  }

}
