package com.brilabex.aura.travel;

/**
 * Told on the main thread when a travel sync ends.
 */
public interface TravelSyncCallback {
    int SYNC_RESULT_OK = 0;
    /** The server could not be reached or answered with an error; the store is unchanged. */
    int SYNC_RESULT_CONNECTION_ERROR = 1;
    /** An answer could not be read or the store could not be opened; the store is unchanged. */
    int SYNC_RESULT_DATA_ERROR = 2;

    /**
     * syncResult is one of the SYNC_RESULT_ constants above.
     */
    void onTravelSyncCompleted(int syncResult);
}
