/*
 * Stand-in for Google Play services' Api token (the real client needs the Google Play
 * services app on the device): names a service a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api {
}
