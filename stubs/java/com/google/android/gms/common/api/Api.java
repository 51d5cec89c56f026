/*
 * Stand-in for Google Play services' Api token (the real client needs the Google Play
 * services app on the device): names a service a GoogleApiClient is built with, and the
 * platform system service it is carried by.
 */
package com.google.android.gms.common.api;

public final class Api {

    private final String mName;
    private final String mSystemService;

    /**
     * @param name          name of the API, for logs
     * @param systemService name of the platform system service (Context.*_SERVICE) the API
     *                      needs, or null if it needs none
     */
    public Api(String name, String systemService) {
        mName = name;
        mSystemService = systemService;
    }

    String getSystemService() {
        return mSystemService;
    }

    @Override
    public String toString() {
        return mName;
    }
}
