package com.google.android.gms.location;

import android.location.Location;

/**
 * Stands in for Google Play services' fused LocationListener (play-services-location; the fused
 * provider lives in the Play services app, which is not on this host): receives each fix
 * FusedLocationProviderApi requests for it.
 */
public interface LocationListener {

    void onLocationChanged(Location location);
}
