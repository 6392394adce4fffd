package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Stands in for Google Play services' LocationServices (play-services-location; the fused provider
 * lives in the Play services app, which is not on this host): the location API to build a
 * GoogleApiClient with, and the fused location API that serves GPS fixes from LocationManager.
 */
public final class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
