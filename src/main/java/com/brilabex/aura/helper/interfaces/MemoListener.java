package com.brilabex.aura.helper.interfaces;

import com.brilabex.aura.data.LongPosition;

/**
 * Told about memo changes (home, work, favorites, parking) through MapEventsReceiver.
 */
public interface MemoListener {
    /**
     * Every method here is called on the main looper by MapEventsReceiver.
     */
    void onAddHome(LongPosition longPosition, String address);

    void onAddWork(LongPosition longPosition, String address);

    void onAddParkingLocation(LongPosition longPosition, String address);

    void onAddFavorite(LongPosition longPosition, String address);

    /**
     * Home and work removals carry no memo id.
     */
    void onRemoveHome();

    void onRemoveWork();

    /**
     * @param memoId id of the removed memo
     */
    void onMemoRemoved(Integer memoId);
}
