/*
 * Holds the last post-login message, title and URL in memory, and saves them to the service's
 * shared storage so they can be restored later. setPostLoginInfo updates both the fields and
 * storage. restorePostLoginInfo reloads the fields from storage, and setAll changes only the
 * fields.
 */
package com.ixvirio.hotspot.service;

import android.content.SharedPreferences;

public class HotspotPostLoginInfo {
	private static final String LAST_POSTLOGIN_MESSAGE = "last-postlogin-msg";
	private static final String LAST_POSTLOGIN_TITLE = "last-postlogin-title";
	private static final String LAST_POSTLOGIN_URL = "last-postlogin-url";
	private String mLastPostLoginMessage = null;
	private String mLastPostLoginTitle = null;
	private String mLastPostLoginURL = null;
	
	public void setPostLoginInfo(String msg, String title, String url) {
		setMessage(msg);
		setTitle(title);
		setURL(url);
		// Each saveString call receives the editor returned by the previous call, starting from
		// null; only the last call passes true, and its returned editor is not kept.
		SharedPreferences.Editor spEditor = null;
		spEditor = HotspotService.getInstance().saveString(LAST_POSTLOGIN_MESSAGE, msg, spEditor, false);
		spEditor = HotspotService.getInstance().saveString(LAST_POSTLOGIN_MESSAGE, msg, spEditor, false);
		spEditor = HotspotService.getInstance().saveString(LAST_POSTLOGIN_TITLE, title, spEditor, false);
		HotspotService.getInstance().saveString(LAST_POSTLOGIN_URL, url, spEditor, true);
	}
	
	public void restorePostLoginInfo() {
		// Keys never written come back as the null default, so restored fields can be null.
		setMessage(HotspotService.getInstance().getShared(LAST_POSTLOGIN_MESSAGE, (String)null));
		setTitle(HotspotService.getInstance().getShared(LAST_POSTLOGIN_TITLE, (String)null));
		setURL(HotspotService.getInstance().getShared(LAST_POSTLOGIN_URL, (String)null));

	}
	
	public String getMessage() {
		return mLastPostLoginMessage;
	}

	public void setMessage(String mLastPostLoginMessage) {
		this.mLastPostLoginMessage = mLastPostLoginMessage;
	}

	public String getTitle() {
		return mLastPostLoginTitle;
	}

	public void setTitle(String mLastPostLoginTitle) {
		this.mLastPostLoginTitle = mLastPostLoginTitle;
	}

	public String getURL() {
		return mLastPostLoginURL;
	}

	public void setURL(String mLastPostLoginURL) {
		this.mLastPostLoginURL = mLastPostLoginURL;
	}

	/**
	 * Changes memory only; storage keeps the old values until setPostLoginInfo is called.
	 */
	public void setAll(String msg, String title, String url) {
		setMessage(msg);
		setTitle(title);
		setURL(url);
	}	
}
