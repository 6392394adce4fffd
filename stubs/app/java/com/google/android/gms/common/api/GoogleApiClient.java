package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for Google Play services' GoogleApiClient (play-services-base). The real client
 * connects to the Google Play services app, which is not on this host; this one stands for a
 * connection to the device's own services. connect() reports onConnected on the main looper, and
 * disconnect() stops whatever was requested through the client (the fused location updates).
 * Connecting never fails, so the failure listeners are never called.
 */
public final class GoogleApiClient {

    /** Told when the client has connected. */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /** Told when the client could not connect. */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        /**
         * The listener is dropped; Play services calls it when connecting fails, such as when its
         * app is missing.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            // Connecting never fails here.
            return this;
        }

        public Builder addApi(Api api) {
            // Every API this stand-in knows (fused location) is served by the device itself.
            return this;
        }

        /**
         * Builds even with no API added, where Play services' build throws
         * IllegalArgumentException.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, mCallbacks);
        }
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Runnable mReportConnected = this::onConnected;
    /** How to stop each request made through this client, by the listener it feeds. */
    private final Map<Object, Runnable> mRequests = new HashMap<>();
    private boolean mConnecting;
    private boolean mConnected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        mContext = context;
        mCallbacks = new ArrayList<>(callbacks);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Connects; the connection callbacks hear of it on the main looper. Does nothing while
     * connected or connecting.
     */
    public synchronized void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        mMainHandler.post(mReportConnected);
    }

    private void onConnected() {
        synchronized (this) {
            if (!mConnecting) {
                return;
            }
            mConnecting = false;
            mConnected = true;
        }
        for (ConnectionCallbacks callbacks : mCallbacks) {
            // The hint is always null here.
            callbacks.onConnected(null);
        }
    }

    public synchronized boolean isConnected() {
        return mConnected;
    }

    /**
     * Drops a pending connect and stops every request made through this client.
     */
    public void disconnect() {
        List<Runnable> stops;
        synchronized (this) {
            mMainHandler.removeCallbacks(mReportConnected);
            mConnecting = false;
            mConnected = false;
            stops = new ArrayList<>(mRequests.values());
            mRequests.clear();
        }
        for (Runnable stop : stops) {
            stop.run();
        }
    }

    /**
     * Stand-in's own: keeps how to stop a request that feeds the listener, so that disconnect stops
     * it; it replaces (and runs) a stop kept for the same listener.
     */
    public void keepRequest(Object listener, Runnable stop) {
        Runnable previous;
        synchronized (this) {
            previous = mRequests.put(listener, stop);
        }
        if (previous != null) {
            previous.run();
        }
    }

    /**
     * Stand-in's own: stops the request that feeds the listener, if one is kept.
     */
    public void stopRequest(Object listener) {
        Runnable stop;
        synchronized (this) {
            stop = mRequests.remove(listener);
        }
        if (stop != null) {
            stop.run();
        }
    }
}
