package com.brilabex.aura.helper.interfaces;

import com.brilabex.aura.store.data.OfflineMapEntry;
import com.brilabex.aura.store.data.StoreEntry;

import java.util.ArrayList;

/**
 * Told about the map store and map installs through ComponentEventsReceiver.
 */
public interface ComponentsListener {
    /**
     * @param more true when the store has further entries to send for the same request
     */
    void onListLoaded(ArrayList<StoreEntry> entries, Boolean more);

    /**
     * Every method here is called on the main looper by ComponentEventsReceiver.
     */
    void onInstallWaiting(String componentId);

    /**
     * Called once for each progress step the store reports for componentId.
     */
    void onDownloadProgressUpdated(String componentId, Short progress, Long current, Long total);

    void onInstallFinished(String componentId);

    void onUninstallFinished(String componentId);

    void onStoreMessage(String message);

    void onConnectionChanged(Boolean connected);

    void onMapAdded(OfflineMapEntry map);
}
