package com.brilabex.aura.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brilabex.aura.engine.NativeEngine;

/**
 * Stand-in for the navigation engine's connection bridge (the native engine is not part of this
 * build): the device's connectivity from Android's ConnectivityManager.
 */
public class ConnectionManager {

    private ConnectionManager() {
    }

    public static boolean nativeIsConnected() {
        final ConnectivityManager manager = (ConnectivityManager) NativeEngine.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        final NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
