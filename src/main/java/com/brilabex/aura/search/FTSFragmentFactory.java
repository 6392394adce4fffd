package com.brilabex.aura.search;

import com.brilabex.aura.fragments.AbstractScreenFragment;
import com.brilabex.aura.search.fragment.FTSResultFragment;

/**
 * Chooses the screen classes of full text search.
 */
public class FTSFragmentFactory {

    /**
     * The place detail screen for a search result. Both variants are served by the same plain
     * screen here.
     */
    public static Class<? extends AbstractScreenFragment> getFTSResultFragment(boolean fromMap, boolean onRoute) {
        // fromMap and onRoute do not change the result; every caller gets the same screen.
        return FTSResultFragment.class;
    }
}
