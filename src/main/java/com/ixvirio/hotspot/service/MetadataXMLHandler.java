/*
 * SAX handler that reads one response into a HistoryMetadata record: the rsp element's status
 * decides whether parsing continues, meta-data attributes fill name, location and ratings, and the
 * tags element's text becomes a tag list. getDataMap then copies only the supplied fields into a
 * map.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class MetadataXMLHandler extends DefaultHandler {

  private HistoryMetadata metadata = null;
  private StringBuilder text = null;

  /**
   * Set when the rsp status lacks "ok"; every later callback then returns at once, so no record is
   * created or filled.
   */
  private boolean mError = false;

  public MetadataXMLHandler() {
  }

  public HistoryMetadata getData() {
    return metadata;
  }

  public HashMap<String, Object> getDataMap() {
    // Needs a record, so it must follow a parse whose rsp status contained "ok"; with metadata
    // null the first field access throws NullPointerException. Ratings become Double values, and a
    // rating of -1 is omitted as not supplied.
    HashMap<String, Object> map = new HashMap<String, Object>();

    if (metadata.location != null) {
      map.put("location", metadata.location);
    }

    if (metadata.name != null) {
      map.put("name", metadata.name);
    }

    if (metadata.rating != -1) {
      map.put("rating", new Double(metadata.rating));
    }

    if (metadata.userRating != -1) {
      map.put("user_rating", new Double(metadata.userRating));
    }

    if (metadata.tags != null) {
      map.put("tags", metadata.tags);
    }

    return map;
  }

  @Override
  public void startElement(String uri, String name, String qName, Attributes atts) {
    if (mError) {
      return;
    }

    // remove spaces
    name = name.trim();

    if (name.equals("rsp")) {
      String status = atts.getValue("status");
      // The status attribute must be present, or contains throws NullPointerException; meta-data
      // and tags elements must come after rsp, since they write into the record created here.
      if (!status.contains("ok")) {
        mError = true;
        return;
      }

      metadata = new HistoryMetadata();

    } else if (name.equals("meta-data")) {
      metadata.name = atts.getValue("name");
      metadata.location = atts.getValue("location");

      String v = atts.getValue("rating");
      if (v != null && v.length() > 0) {
        metadata.rating = Double.parseDouble(v);
      }

      v = atts.getValue("rating");
      if (v != null && v.length() > 0) {
        metadata.rating = Double.parseDouble(v);
      }

      v = atts.getValue("user_rating");
      if (v != null && v.length() > 0) {
        metadata.userRating = Double.parseDouble(v);
      }
    } else if (name.equals("tags")) {
      text = new StringBuilder();
    }

  }

  @Override
  public void endElement(String uri, String name, String qName) {
    if (mError) {
      return;
    }

    // remove spaces
    name = name.trim();

    if (name.equals("tags")) {
      // Empty tag text leaves tags null, so getDataMap adds no tags key; pieces are split on
      // commas without trimming.
      if (text != null && text.toString().length() > 0) {
        String[] tags = text.toString().split(",");
        metadata.tags = new ArrayList<String>();
        for (int i = 0; i < tags.length; i++) {
          metadata.tags.add(tags[i]);
        }

      }

    }
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    if (mError) {
      return;
    }

    try {
      if (text != null) {
        text.append(ch, start, length);
      }
    } catch (Exception e) {
      Hotspot.hotspotLog("HotspotMetadata", "Exception in characters() " + e);
    }
  }

  private static class HistoryMetadata {
    String location = null;
    ArrayList<String> tags = null;
    // -1 marks a rating that was not supplied
    double rating = -1;
    double userRating = -1;

    String name = null;

    public String toString() {
      return "location=" + name + " rating=" + rating + " tags=" + tags;
    }
  }
}
