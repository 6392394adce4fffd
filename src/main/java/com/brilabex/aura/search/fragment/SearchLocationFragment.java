package com.brilabex.aura.search.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilabex.aura.fragments.AbstractScreenFragment;
import com.brilabex.aura_voucher.R;

/**
 * Address search: the typed address is looked up through the engine and the picked result goes to
 * the opener's location callback.
 */
public class SearchLocationFragment extends AbstractScreenFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_location, container, false);
    }
}
