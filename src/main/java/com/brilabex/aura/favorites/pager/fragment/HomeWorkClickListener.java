/*
 * Handles taps on the home and work header rows of the bookmarks page. A row with a saved place
 * finishes the favorites screen with that place. An unset row starts picking one, through the map
 * picker when full-text search is available and the set-location dialog otherwise.
 */
package com.brilabex.aura.favorites.pager.fragment;

import android.view.View;
import android.widget.TextView;

import com.brilabex.aura.helper.CrashlyticsHelper;
import com.brilabex.aura.helper.BrilabexHelper;
import com.brilabex.aura.helper.tracker.HomeWorkTracker;
import com.brilabex.aura.map.MemoManager;
import com.brilabex.aura.map.data.MemoItem;
import com.brilabex.aura.map.data.map_selection.MapSelection;
import com.brilabex.aura.search.model.data.BookmarksListItem;
import com.brilabex.aura_voucher.R;

class HomeWorkClickListener implements View.OnClickListener {
    final BookmarksFragment fragment;

    HomeWorkClickListener(final BookmarksFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        // The tag names the row's EMemoType; untagged views are ignored, and a tag that is not a
        // constant name makes valueOf throw.
        if (v.getTag() == null) return;

        final MemoItem.EMemoType type = MemoItem.EMemoType.valueOf(v.getTag().toString());

        MemoItem memoItem = null;
        switch (type) {
            case memoHome:
                memoItem = MemoManager.nativeGetHome();
                HomeWorkTracker.trackNavigate(fragment.getContext(), "home", "favorites");
                break;
            case memoWork:
                memoItem = MemoManager.nativeGetWork();
                HomeWorkTracker.trackNavigate(fragment.getContext(), "work", "favorites");
                break;
            default:
                // Only home and work rows are expected here; any other type is logged as a warning
                // and the tap is ignored.
                CrashlyticsHelper.logWarning("Bookmarks - home / work", "Unknown memo type");
                return;
        }

        if (memoItem == null) {
            BrilabexHelper.isFTSAvailableAsync(result -> {
                if (result) {
                    fragment.goToSelectionMap(type);
                } else {
                    fragment.showSetLocationDialog(type);
                }
            });
        } else {
            final MapSelection mapSelection = MemoManager.nativeGetMapSel(memoItem.getId());

            // Finishes only when the stored position is valid for the fragment's view; otherwise
            // the tap does nothing.
            if (fragment.hasValidPosition(fragment.getView(), mapSelection.getPosition())) {
                final TextView text1 = v.findViewById(R.id.text1);
                final TextView text2 = v.findViewById(com.brilabex.traffic.R.id.text2);
                final int icon = type.getValue();

                // The result is built from the row's visible label and address text, with the memo
                // type value used both as type and as icon.
                final BookmarksListItem item = new BookmarksListItem(text1.getText().toString(), text2.getText().toString(), mapSelection, memoItem.getId(), type.getValue(), icon, 0, 0);
                fragment.mFragmentInterface.finish(item);
            }
        }
    }
}
