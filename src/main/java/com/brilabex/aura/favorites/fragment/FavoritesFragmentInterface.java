package com.brilabex.aura.favorites.fragment;

import android.content.Context;

import com.brilabex.aura.favorites.pager.fragment.PagerFavoritesFragment;
import com.brilabex.aura.search.model.data.FavoritesItem;

/**
 * What the favorites tabs ask of the favorites screen that holds them.
 */
public interface FavoritesFragmentInterface {

    /**
     * Implemented by a fragment, whose context is null while it is detached.
     */
    Context getContext();

    /**
     * Closes the favorites screen with the picked item.
     */
    void finish(FavoritesItem item);

    /**
     * A tab was created (or asks to be shown afresh).
     */
    void onFirstFragmentCreated(PagerFavoritesFragment fragment);

    /**
     * Reloads the list of the tab at the page index.
     */
    void requestRefresh(int pageIndex);

    void onRenameItem(long memoId, String name);

    /**
     * @return true when the item was deleted
     */
    boolean onDeleteItem(FavoritesItem item);

    /**
     * Moves the memo with fromMemoId to the place of the memo with toMemoId.
     */
    void onReorderItem(long fromMemoId, long toMemoId);
}
