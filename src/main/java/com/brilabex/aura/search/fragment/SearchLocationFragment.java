/*
 * Shows an address search screen: the typed text goes to the engine's asynchronous address search,
 * the answer fills a plain list, and tapping a row reports the picked place to the opener and then
 * returns home. onCreate reads the memo type, onViewCreated wires the list and input, search runs
 * the lookup and onResultPicked builds the name and chooses the callback form. mEmptyText and
 * search are shared with subclasses, which must call super.onViewCreated before using them.
 */
package com.brilabex.aura.search.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brilabex.aura.activity.NaviNativeActivity;
import com.brilabex.aura.favorites.fragment.SelectLocationResultCallback;
import com.brilabex.aura.favorites.fragment.SelectLocationResultCallbackNew;
import com.brilabex.aura.fragments.AbstractScreenFragment;
import com.brilabex.aura.map.PositionInfo;
import com.brilabex.aura.map.data.MemoItem;
import com.brilabex.aura.resources.ResourceManager;
import com.brilabex.aura.search.model.data.ListItem;
import com.brilabex.aura_voucher.R;

/**
 * Address search: the typed address is looked up through the engine and the picked result goes to
 * the opener's location callback, named "Home" or "Work" for those types, else by the result.
 */
public class SearchLocationFragment extends AbstractScreenFragment {

    /**
     * Read from argument arg_type; null without arguments or without that entry, and then the
     * picked row's own name is used.
     */
    protected MemoItem.EMemoType mType;
    protected TextView mEmptyText;
    private ArrayAdapter<ListItem> mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        mType = args != null ? (MemoItem.EMemoType) args.getParcelable("arg_type") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_location, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEmptyText = (TextView) view.findViewById(R.id.search_location_empty);
        // Rows show ListItem.toString, which is the display name.
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        final ListView results = (ListView) view.findViewById(R.id.search_location_results);
        results.setAdapter(mAdapter);
        results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onResultPicked(mAdapter.getItem(position));
            }
        });
        final EditText input = (EditText) view.findViewById(R.id.search_location_input);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a lookup with the trimmed text;
                // returning false leaves other actions to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(v.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
    }

    protected void search(String text) {
        NaviNativeActivity.hideKeyboard(getView());
        PositionInfo.nativeSearchAddressAsync(getActivity(), text, items -> {
            // The answer arrives later; if the fragment was detached meanwhile, the adapter and
            // views are left untouched.
            if (!isAdded()) return;
            // Old rows are cleared even when items is null, so an empty or null answer shows the
            // no-results text.
            mAdapter.clear();
            if (items != null) {
                mAdapter.addAll(items);
            }
            // Set on every search because a subclass may have put another message here, such as
            // the no-map notice.
            mEmptyText.setText(R.string.anui_search_no_results);
            mEmptyText.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    private void onResultPicked(ListItem item) {
        String name = item.getDisplayName();
        // Home and work get a fixed localized name instead of the result's, so a street picked as
        // Home is named by the home string.
        if (mType == MemoItem.EMemoType.memoHome) {
            name = ResourceManager.getCoreString(getActivity(), R.string.anui_dashboard_home);
        } else if (mType == MemoItem.EMemoType.memoWork) {
            name = ResourceManager.getCoreString(getActivity(), R.string.anui_dashboard_work);
        }
        // With no callback found, the pick is not reported but the screen still goes home below;
        // the SelectLocationResultCallbackNew form also gets the source tag "search".
        final Object callback = retrieveCallback(SelectLocationResultCallback.class, false);
        if (callback instanceof SelectLocationResultCallbackNew) {
            ((SelectLocationResultCallbackNew) callback).onLocationResult(item.getMapSel(), mType, name, "search");
        } else if (callback != null) {
            ((SelectLocationResultCallback) callback).onLocationResult(item.getMapSel(), mType, 0, name);
        }
        // The callback may already have closed this screen along with others.
        if (isAdded() && !isRemoving()) {
            performHomeAction();
        }
    }
}
