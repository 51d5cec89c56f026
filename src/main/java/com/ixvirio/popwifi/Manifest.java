package com.ixvirio.popwifi;

/**
 * Definition of the Hotspot manifest.
 */
public final class Manifest {

    /**
     * Definition of the Hotspot permissions.
     */
    public static final class permission {
        /**
         * Permission for the Hotspot service.
         */
        public static final String SERVICE = "com.ixvirio.hotspot.permission.SERVICE";
    }
}
