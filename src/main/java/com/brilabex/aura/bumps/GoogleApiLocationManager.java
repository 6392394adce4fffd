/*
 * Receives fused location updates from Google Play services and passes each fix to a
 * LocationChangeListener. The constructor builds a GoogleApiClient and starts connecting at once.
 * When onConnected fires, startLocationUpdates registers a high-accuracy request whose callbacks
 * run on the supplied Looper, and onLocationChanged forwards each Location. A suspended or failed
 * connection is only logged and nothing reconnects, so no updates arrive until a new instance is
 * made. disconnect withdraws the request and closes the client.
 */
package com.brilabex.aura.bumps;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.brilabex.aura.helper.CrashlyticsHelper;

public class GoogleApiLocationManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private static final String BUMPS_DETECTOR_TAG = "BUMPS_DETECTOR";
    /**
     * Looper that fused-location callbacks are delivered on; its thread has to be looping for
     * onLocationChanged to run.
     */
    private Looper mLooper;
    private LocationChangeListener mLocationChangeListener;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private final int UPDATE_INTERVAL = 500; // milliseconds
    /**
     * Lower bound on update spacing, so fixes can arrive as close as 200 ms apart even though 500
     * ms is requested.
     */
    private final int FASTEST_INTERVAL = 200; // milliseconds

    public GoogleApiLocationManager(Context context, Looper looper, LocationChangeListener listener) {
        mLooper = looper;
        mLocationChangeListener = listener;

        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // Connecting is asynchronous, so no location request exists until onConnected runs.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        startLocationUpdates();
    }

    protected void startLocationUpdates() {
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(FASTEST_INTERVAL);
        // Registering this object as the listener lets disconnect remove the same registration.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this, mLooper);
        CrashlyticsHelper.logInfo(BUMPS_DETECTOR_TAG, "GoogleApiLocationManager startLocationUpdates");
    }

    @Override
    public void onConnectionSuspended(int i) {
        CrashlyticsHelper.logInfo(BUMPS_DETECTOR_TAG, "GoogleApiLocationManager onConnectionSuspended");
    }

    @Override
    public void onLocationChanged(Location location) {
        // With a null listener each incoming fix is simply dropped.
        if (mLocationChangeListener != null) {
            mLocationChangeListener.onLocationChanged(location);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        CrashlyticsHelper.logWarning(BUMPS_DETECTOR_TAG, "GoogleApiLocationManager onConnectionFailed");
    }

    public void disconnect() {
        // A connect still pending is dropped too, so it can't start updates later.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // Updates can be removed only through a connected client, which is why this branch is
            // separate from the plain disconnect below.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
            CrashlyticsHelper.logInfo(BUMPS_DETECTOR_TAG, "GoogleApiLocationManager disconnect");
        } else if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }
}
