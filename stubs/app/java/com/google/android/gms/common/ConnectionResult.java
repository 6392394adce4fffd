package com.google.android.gms.common;

/**
 * Stands in for Google Play services' ConnectionResult (play-services-basement; the Play services
 * app it reports on is not on this host): why a GoogleApiClient failed to connect. The stand-in
 * client always connects, so none is ever made.
 */
public final class ConnectionResult {

    private ConnectionResult() {
    }
}
