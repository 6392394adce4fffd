package com.brilabex.aura.helper;

import com.brilabex.aura.network.ComponentManager;

/**
 * Stand-in for the navigation engine's helper bridge (the native engine is not part of this
 * build): full-text search needs map data, so it is available while a map is installed.
 */
public class BrilabexHelper {

    private BrilabexHelper() {
    }

    public static void isFTSAvailableAsync(ObjectHandler.ResultListener<Boolean> listener) {
        ObjectHandler.post(listener, ComponentManager.nativeGetInstalledMapCount() > 0);
    }
}
