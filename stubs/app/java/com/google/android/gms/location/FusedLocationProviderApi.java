package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stands in for Google Play services' fused location provider API (play-services-location). The
 * fused provider lives in the Google Play services app, which is not on this host; here the fixes
 * are the device's GPS fixes from Android's LocationManager, at the request's interval, handed on
 * as fused fixes. Updates last until removeLocationUpdates or the client's disconnect.
 */
public final class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /**
     * Hands each GPS fix to the listener on the looper's thread; a request for the same listener
     * replaces the one before.
     *
     * @throws IllegalStateException when the client is not connected
     * @throws SecurityException when location access is not granted
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener, Looper looper) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        final LocationManager locationManager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        final android.location.LocationListener gps = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Location fused = new Location(location);
                fused.setProvider("fused");
                listener.onLocationChanged(fused);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, gps, looper);
        client.keepRequest(listener, () -> locationManager.removeUpdates(gps));
    }

    /**
     * Returns nothing, where Play services returns a PendingResult<Status>; requestLocationUpdates
     * likewise.
     */
    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        client.stopRequest(listener);
    }
}
