/*
 * Builds a list of HotspotProfile entries from a profile update XML document fed through SAX
 * callbacks. A profile element stores its count, total and id attributes and empties the list.
 * Each add, delete or deleteall element then resets the per-profile fields, fills them from its
 * attributes and appends one entry tagged with an op value. An exception while reading one
 * element's attributes is logged and skips that element.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML Handler for profile data
 */
public class ProfileXMLHandler extends DefaultHandler
{
    private static final String TAG = "HotspotProfileXMLHandler";
    
    /**
     * clear replaces this list rather than emptying it, so a list already returned by getData
     * keeps its entries.
     */
    private ArrayList<HotspotProfile> profiles = new ArrayList<HotspotProfile>();

    // characters() callback used to access data inside the element
    private StringBuilder text = null;

    /**
     * These fields hold one element's values and are reset at each add, delete or deleteall start,
     * so no value carries over.
     */
    private String  profileSsid = null;
    private String  profileWepKey = null;
    private String  profilePsk = null;
    private int     profilePriority = 0;
    private int     profileCpid = 0;
    private int		profileWildcard = 0;
    private int 	mProfileCount = 0;
    private int 	mProfileTotal = 0;
    private String 	mProfileUpdateId = null;
    private boolean mError = false;
    
	public int getmProfileCount() {
		return mProfileCount;
	}

	public int getmProfileTotal() {
		return mProfileTotal;
	}

	public String getmProfileUpdateId() {
		return mProfileUpdateId;
	}

	public void clear() {
		profiles = new ArrayList<HotspotProfile>();
	}
    
    private void resetCurrentProfile() {
        profileSsid = null;
        profileWepKey = null;
        profilePsk = null;
        profilePriority = 0;
        profileCpid = 0;
        profileWildcard = 0;
    }
    
    public ArrayList<HotspotProfile> getData() {
        return profiles;
    }
    
    private void doAdd() {
        HotspotProfile prof = new HotspotProfile(profileSsid, profileWepKey, profilePsk, profilePriority, profileCpid, profileWildcard == 0 ? false: true);
        // op 1 marks add entries, 2 marks delete entries and 3 marks deleteall entries.
        prof.op = 1;
        profiles.add(prof);
    }
    
    private void doDelete() {
        // After the reset only cpid and ssid can be set, so a delete entry always has wildcard
        // false and null keys.
        HotspotProfile prof = new HotspotProfile(profileSsid, profileWepKey, profilePsk, profilePriority, profileCpid, profileWildcard == 0 ? false: true);
        prof.op = 2;
        profiles.add(prof);
    }
    
    private void doDeleteAll() {
        HotspotProfile prof = new HotspotProfile();
        prof.op = 3;
        profiles.add(prof);
    }

    @Override
    public void startElement(String uri, String name, 
            String qName, Attributes atts) {
        if (mError) return;
        name = name.trim();
        try {
            if (name.equals("profile")) {
            	// A missing or non-numeric count or total throws here; the catch logs it and
            	// clear() is not reached, so earlier entries stay.
            	mProfileCount = Integer.parseInt(atts.getValue("count"));
            	mProfileTotal = Integer.parseInt(atts.getValue("total"));
            	mProfileUpdateId = atts.getValue("id");
            	clear();
                Hotspot.hotspotLog(TAG, "Have profile element!!!, " + mProfileCount + " " + mProfileTotal + " " + mProfileUpdateId);
            } else if (name.equals("deleteall")) {
                resetCurrentProfile();
                Hotspot.hotspotLog(TAG, "deleteall");
                doDeleteAll();
            } else if (name.equals("add")) {
                resetCurrentProfile();

                // A missing or non-numeric priority or cpid skips doAdd, so no entry is added for
                // this element.
                profilePriority = Integer.parseInt(atts.getValue("priority"));
                profileCpid = Integer.parseInt(atts.getValue("cpid"));
                profileSsid = atts.getValue("ssid");
                profileWepKey = atts.getValue("wep");
                profilePsk = atts.getValue("psk");
                // Wildcard is 1 when the wildcard attribute is present with any value or the ssid
                // contains %; e.g. ssid "Cafe%" without the attribute gives 1.
                if((atts.getValue("wildcard") == null)  && !profileSsid.contains("%")){
                	profileWildcard = 0;
                }else {
                	profileWildcard = 1;
                }
                
                doAdd();
            } else if (name.equals("delete")) {
                resetCurrentProfile();

                String cpid = atts.getValue("cpid");
                // cpid is optional for delete; without it the entry keeps cpid 0.
                if (cpid != null) profileCpid = Integer.parseInt(cpid);
                
                profileSsid = atts.getValue("ssid");
 
                doDelete();
            }   
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "startElement " + e);
        }
    }

    @Override
    public void endElement(String uri, String name, String qName) {
        try {
            name = name.trim();
            if (name.equals("profile")){
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "endElement " + e);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        try {
            if (text != null) {
                text.append(ch, start, length);
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in characters() " + e);
        }
    }
}
