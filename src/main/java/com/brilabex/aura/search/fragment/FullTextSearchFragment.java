package com.brilabex.aura.search.fragment;

/**
 * Full-text search: finds places by any text through the engine; picked results go to the
 * opener's location callback.
 */
public class FullTextSearchFragment extends SearchLocationFragment {
}
