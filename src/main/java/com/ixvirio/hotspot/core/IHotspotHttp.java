package com.ixvirio.hotspot.core;

/**
 * API for providing a somewhat more strongly typed HTTP interface.
 */
public interface IHotspotHttp {

    /**
     * Perform an HTTP operation from the Java side and return an array of the
     * returned data -- normally either the HTML result, or an array of
     * keys and values.
     * 
     * @param url host and port of the http server
     * @param post <code>true</code> if this is a POST operation, <code>false</code> otherwise 
     * @param secure <code>true</code> if this is a HTTPS operation, <code>false</code> otherwise
     * @param redirect <code>true</code> if redirection is allowed, <code>false</code> otherwise
     * @param headerKeys array of header keys to add to the header
     * @param headerValues array of header values
     * @param data request data
     * @return a newly allocated array indexed by key or data
     */
    public String[] httpTransaction(String url,
            boolean post,
            boolean secure,
            boolean redirect,
            String[] headerKeys, String[] headerValues,
            String data);
    
    /**
     * Add an HTTP alive check header.
     * @param key header key attribute or full header
     * @param value header value attribute
     */
    public void addAliveCheckHeader(String key, String value);
    
    /**
     * Clear the preset header list.
     */
    public void clearAliveCheckHeaders();
}
