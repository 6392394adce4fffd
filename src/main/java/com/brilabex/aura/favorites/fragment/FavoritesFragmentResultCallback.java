package com.brilabex.aura.favorites.fragment;

import com.brilabex.aura.search.model.data.FavoritesItem;

/**
 * Gets the item picked on the favorites screen.
 */
public interface FavoritesFragmentResultCallback {
    /**
     * Called after the favorites screen has been told to close.
     */
    void onFavoritesFragmentResult(FavoritesItem result);
}
