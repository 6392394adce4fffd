package com.brilabex.aura.helper.interfaces;

/**
 * Follows the loading of a list: start, first non-empty result, end, error.
 */
public interface LoadingStateListener {
    void onLoadingStarted();

    /**
     * The first items arrived while the loading still goes on.
     */
    void onFirstNonEmptyTick();

    /**
     * isEmpty tells whether the finished loading produced no items.
     */
    void onLoadingFinished(boolean isEmpty);

    void onLoadingError();

    void onNoItemsLoaded();
}
