package com.brilabex.aura.travel;

import io.realm.RealmObject;

/**
 * The one row kept after a successful sync: the server timestamp the next sync asks changes
 * since. Its presence means the user's travel data has been synced.
 */
public class BrilabexTravelSyncInfo extends RealmObject {
    /**
     * Kept as the server's string and sent back unchanged on the next sync; never parsed here.
     */
    private String mServerTimestamp;

    public String getServerTimestamp() {
        return mServerTimestamp;
    }

    public void setServerTimestamp(String serverTimestamp) {
        mServerTimestamp = serverTimestamp;
    }
}
