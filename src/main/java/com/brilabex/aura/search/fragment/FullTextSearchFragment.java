package com.brilabex.aura.search.fragment;

import android.os.Bundle;
import android.view.View;

import com.brilabex.aura_voucher.R;

/**
 * Full-text search: finds places by any text through the engine; a picked result goes to the
 * opener's location callback. Without an installed map (argument HAS_INSTALLED_MAP) it says that
 * nothing can be found offline.
 */
public class FullTextSearchFragment extends SearchLocationFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Bundle args = getArguments();
        if (args != null && !args.getBoolean("HAS_INSTALLED_MAP", true)) {
            mEmptyText.setText(R.string.anui_search_fts_no_map);
            mEmptyText.setVisibility(View.VISIBLE);
        }
    }
}
