/*
 * Collects offerable providers from a provider list XML response fed through SAX callbacks. Each
 * provider element starts a map of its attributes, and nested text elements buffer their
 * characters. endElement stores that text under map keys, and the provider's end adds the map to
 * the list unless it has credentials. An rsp status without "ok" stops all further handling and
 * leaves getData returning null.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML Handler for provider data
 */
public class ProviderXMLHandler extends DefaultHandler
{    
    private ArrayList<Map<String, Object>> providers = new ArrayList<Map<String, Object>>();

    // characters() callback used to access data inside the element
    private StringBuilder text = null;

    /**
     * This is the map of the provider being parsed; nested text elements end up in whichever map
     * was created last.
     */
    private Map<String, Object>  prov = null;
    private boolean mError = false;
    
    public ProviderXMLHandler() {
    	super();
    }
    
    public ArrayList<Map<String, Object>> getData() {
        return providers;
    }
    
    @Override
    public void startElement(String uri, String name, 
            String qName, Attributes atts) {
        if (mError) return;
        name = name.trim();
        if (name.equals("rsp")) {
        	String stat = atts.getValue("status");
        	// mError makes every later callback return at once, and providers becomes null, which
        	// getData then returns.
        	if (!stat.contains("ok")) {
        		mError = true;
        		providers = null;
        	}	
        }
        else if (name.equals("provider")) {
        	prov = new HashMap<String,Object>();
        	prov.put("type", atts.getValue("type"));
        	String provId = atts.getValue("id");
        	if (provId != null) {
        		// A non-numeric id or auth_type makes new Integer throw, and nothing in this
        		// method catches it.
        		prov.put("provId", new Integer(provId));
        	}	
        	String authType = atts.getValue("auth_type");
        	if (authType != null) {
        		prov.put("authType",new Integer(authType));
        	}	
        	String hasCredential = atts.getValue("has_credential");
        	// Any value containing "true" counts; e.g. "true" gives true, while "yes" or a missing
        	// attribute gives false.
        	if (hasCredential != null && hasCredential.contains("true")) {
        		prov.put("hasCredential", new Boolean(true));
        	}
        	else {
        		prov.put("hasCredential", new Boolean(false));
        	}	
        }
        else if (name.equals("name") || name.equals("description") ||  name.equals("help") ||
        		name.equals("username_label") || name.equals("label") || name.equals("url")) {
        	// A fresh buffer for each text element means characters() collects only this element's
        	// content.
        	text = new StringBuilder();
        }
    }

    @Override
    public void endElement(String uri, String name, String qName) {
        if (mError) return;
        name = name.trim();
           
        if (name.equals("name")){
        	prov.put("name", text.toString());
        }
        else if (name.equals("description")) {
        	prov.put("description", text.toString());
        }
        else if (name.equals("help")){
        	prov.put("help", text.toString());
        }
        else if (name.equals("username_label")) {
        	prov.put("usernameLabel", text.toString());
        }
        else if (name.equals("label")) {
        	// label and url are stored as tncLabel and tncUrl.
        	prov.put("tncLabel", text.toString());
        }
        else if (name.equals("url")) {
        	prov.put("tncUrl", text.toString());
        }
        else if (name.equals("provider")) {
        	Boolean hasCredential = (Boolean)prov.get("hasCredential");
        	// startElement always puts a Boolean under hasCredential, so this unboxing has a
        	// value.
        	if (!hasCredential) {
        		// only offer providers we don't already have credentials for
        		providers.add(prov);
        	}	
        	
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
    	if (mError) return;
    	try {
	        if (text != null) {
	            text.append(ch, start, length);
	        }
    	} catch (Exception e) {
            Hotspot.hotspotLog("HotspotProvider", "Exception in characters() " + e);
        }
    }
}
