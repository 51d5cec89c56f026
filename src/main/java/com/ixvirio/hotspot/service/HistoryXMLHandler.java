/*
 * A SAX handler that turns a history response into a list of maps, one per connection_data
 * element. startElement creates each map and fills it from the device and location attributes.
 * Character data is buffered for name and ssidAscii elements, and endElement stores that text and
 * appends the finished map when connection_data closes. If the rsp status lacks "ok", the handler
 * nulls the list and ignores every later callback.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class HistoryXMLHandler extends DefaultHandler {

  /**
   * Set to null when the rsp status check fails, so getData can return null.
   */
  private List<Map<String, Object>> historyEntries;
  /**
   * Holds the characters read since the latest name or ssidAscii start tag. It stays null until
   * the first such tag, so earlier text is dropped.
   */
  private StringBuilder text;
  private Map<String, Object> hist;

  private boolean mError;
  /**
   * Lets a name element inside device be stored as devicename, while a name anywhere else is
   * skipped.
   */
  private boolean inDevice = false;

  public HistoryXMLHandler() {
    historyEntries = new ArrayList<Map<String, Object>>();
    text = null;
    hist = null;
    mError = false;
  }

  public List<Map<String, Object>> getData() {
    return historyEntries;
  }

  @Override
  public void startElement(String uri, String name, String qName, Attributes atts) {
    if (!mError) {
      String trimmedName = name.trim();

      if (trimmedName.equals("rsp")) {
        String atr = atts.getValue("status");
        // Any status containing "ok" passes, such as "ok" itself.
        if (!(atr.contains("ok"))) {
          mError = true;
          historyEntries = null;
        }
      } else if (trimmedName.equals("name")) {
        text = new StringBuilder();
      } else if (trimmedName.equals("ssidAscii")) {
        text = new StringBuilder();

      } else if (trimmedName.equals("connection_data")) {
        // A fresh map for each entry; the device and location elements after it write into this
        // same map.
        hist = new HashMap<String, Object>();
        hist.put("timestamp", atts.getValue("timestamp"));

        String value = atts.getValue("attempt");
        if (value != null) {
          // The value is parsed with Integer.parseInt, so a non-numeric value throws
          // NumberFormatException out of the parse.
          hist.put("attempt", Integer.parseInt(value));
        }
      } else if (trimmedName.equals("device")) {
        hist.put("uuid", atts.getValue("uuid"));
        hist.put("devicetype", atts.getValue("type"));
        inDevice = true;

      } else if (trimmedName.equals("location")) {
        hist.put("bssid", atts.getValue("bssid"));
        hist.put("title", atts.getValue("title"));
        hist.put("subtitle", atts.getValue("subtitle"));
        String value;

        value = atts.getValue("score");
        // Values containing the text "null" are skipped, which leaves the key absent from the map
        // rather than set to null.
        if (value != null && !value.contains("null")) {
          hist.put("score", Integer.parseInt(value));
        }

        value = atts.getValue("lat");
        if (value != null && !value.contains("null")) {
          hist.put("lat", new Double(value));
        }
        value = atts.getValue("long");
        if (value != null && !value.contains("null")) {
          // The "long" attribute is stored under the key "lon".
          hist.put("lon", new Double(value));
        }
        value = atts.getValue("alt");
        if (value != null && !value.contains("null")) {
          hist.put("alt", new Double(value));
        }

        value = atts.getValue("venue_id");
        if (value != null && !value.contains("null")) {
          hist.put("venue_id", new Integer(value));
        }
        value = atts.getValue("venue_name");
        if (value != null && !value.contains("null")) {
          hist.put("venue_name", value);
        }
        value = atts.getValue("venue_address");
        if (value != null && !value.contains("null")) {
          hist.put("venue_address", value);
        }
        value = atts.getValue("venue_location");
        if (value != null && !value.contains("null")) {
          hist.put("venue_location", value);
        }
        value = atts.getValue("venue_rating");
        if (value != null && !value.contains("null")) {
          hist.put("venue_rating", new Double(value));
        }
        value = atts.getValue("venue_user_rating");
        if (value != null && !value.contains("null")) {
          hist.put("venue_user_rating", new Double(value));
        }
        value = atts.getValue("venue_tags");
        if (value != null) {
          // For example, "cafe,free" becomes the list ["cafe", "free"]; spaces around the commas
          // are kept.
          String[] tags = value.split(",");
          List<String> venue_tags = new ArrayList<String>();
          for (int i = 0; i < tags.length; i++) {
            venue_tags.add(tags[i]);
          }
          hist.put("venue_tags", venue_tags);
        }
      }
    }
  }

  @Override
  public void endElement(String uri, String name, String qName) {
    if (!mError) {
      String trimmedName = name.trim();

      if (trimmedName.equals("device")) {
        inDevice = false;
      } else if (trimmedName.equals("ssidAscii")) {
        hist.put("ssid", text.toString());
      } else if (trimmedName.equals("name")) {
        if (inDevice) {
          hist.put("devicename", text.toString());
        }
      } else if (trimmedName.equals("connection_data")) {
        // The map is added only when its element closes, so an entry whose connection_data never
        // closes is never stored.
        historyEntries.add(hist);
      }
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    if (!mError) {
      try {
        // Character data arriving before the first name or ssidAscii tag is ignored.
        if (text == null)
          return;
        text.append(ch, start, length);
      } catch (Exception ex) {
        Hotspot.hotspotLog("HotspotHistory", "Exception in characters() " + ex);
      }
    }
  }
}
