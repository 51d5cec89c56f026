/*
 * SAX handler that builds a list of credential maps from a provider response. An rsp element whose
 * status lacks "ok" sets an error flag and drops the list, so getData then returns null and every
 * later callback does nothing. Each credential element starts a new map from its attributes, and
 * recognised child elements fill in its text fields. At the closing tag the map is kept only if it
 * has a provider id that is neither the id given to the constructor nor in the auto-add set.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the network credential xml and get relevant parts
 *
 */
public class CredentialXMLHandler extends DefaultHandler {

	// Data holder
	private ArrayList<Map<String,Object>> credentials = new ArrayList<Map<String,Object>>();
	
	/**
	 * Reset at the start of each recognised child element and appended to by characters();
	 * endElement reads it into the current map.
	 */
	private StringBuilder text = null;
	/**
	 * The map being built; child end tags write into it, so a credential start tag must come
	 * before them.
	 */
	private HashMap<String,Object> cred = null;
	private boolean mError = false;
	private int mEwfnCPID;
    private Set<Integer> mAutoAddCredentials;	

	public CredentialXMLHandler(int ewfnId, Set<Integer> autoAddCredentials) {
		super();
		mEwfnCPID = ewfnId;
		mAutoAddCredentials = autoAddCredentials;
	}
	
	public ArrayList<Map<String,Object>> getData() {
		return credentials;	
	}
	
	public void startElement(String uri, String name, 
			String qName, Attributes atts) {
		
		if (mError) return;

		name = name.trim();		
		if (name.equals("rsp")) {
			String status = atts.getValue("status");
			if (!status.contains("ok")) {
				mError = true;
				this.credentials = null;
			}			
		}
		else if (name.equals("credential")) {
			cred = new HashMap<String,Object>();
			cred.put("type", atts.getValue("type"));
			String provId = atts.getValue("prov_id");
			if (provId != null) {
			  // Parsed as an Integer; a non-numeric prov_id throws NumberFormatException out of
			  // the handler.
			  cred.put("provId", new Integer(provId));
			}
			
			String authType = atts.getValue("auth_type");
			if (authType != null) cred.put("authType", new Integer(authType));
		}
		else if (name.equals("name") || name.equals("description") || 
				 name.equals("help") || name.equals("username_label") || 
				 name.equals("label") || name.equals("url")) {
			text = new StringBuilder();
		}
		
	}

	public void endElement(String uri, String name, String qName) {
		
		if (mError) return;

		name = name.trim();
		if (name.equals("name")) {
			cred.put("name", text.toString());
		}
		else if (name.equals("description")) {
			cred.put("description", text.toString());
		}
		else if (name.equals("help")) {
			cred.put("help", text.toString());
		}
		else if (name.equals("username_label")) {
			cred.put("usernameLabel", text.toString());
		}
		else if (name.equals("label")) {
			// label and url are stored under "tncLabel" and "tncUrl" rather than under their
			// element names.
			cred.put("tncLabel", text.toString());
		}
		else if (name.equals("url")) {
			cred.put("tncUrl", text.toString());
		}
		else if (name.equals("credential")) {
			Integer provId = (Integer) cred.get("provId");
			if (provId != null) {
				// Example: with constructor id 7 and auto-add set {3}, credentials with prov ids 7
				// and 3 are dropped and 5 is kept. A credential with no prov_id is never added.
				if (provId != mEwfnCPID)
				    if (mAutoAddCredentials == null || !mAutoAddCredentials.contains(provId))
				        credentials.add(cred);
			}
		}
	}

	public void characters(char[] ch, int start, int length) {
		
		if (mError) return;

		try {
			if (text != null) {
				text.append(ch, start, length);
			}
		}
		catch (Exception e) {
			Hotspot.hotspotLog("HotspotCredential", "Exception in characters() "+e);
		}
		
	}

}
