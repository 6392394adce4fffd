/*
 * Inflates a fixed layout and fills it in onViewCreated from the fragment arguments: the toolbar
 * gets the title string, and a TextView gets the address of the parcelled PlaceInfo.
 */
package com.brilabex.aura.search.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilabex.aura.data.PlaceInfo;
import com.brilabex.aura.fragments.AbstractScreenFragment;
import com.brilabex.aura_voucher.R;

/**
 * The place detail screen: shows the title and the address it is given (args "title" and
 * "place_info").
 */
public class FTSResultFragment extends AbstractScreenFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fts_result, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments are required: without them getArguments() returns null and the next line
        // throws.
        final Bundle args = getArguments();
        mToolbar.setTitle(args.getString("title"));
        final PlaceInfo placeInfo = args.getParcelable("place_info");
        final TextView addressView = view.findViewById(R.id.ftsResultAddress);
        // A missing place_info clears the address text instead of failing.
        addressView.setText(placeInfo != null ? placeInfo.getAddress() : null);
    }
}
