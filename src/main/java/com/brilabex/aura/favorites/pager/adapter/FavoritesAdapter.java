package com.brilabex.aura.favorites.pager.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilabex.aura.helper.ObjectHandler;
import com.brilabex.aura.helper.UiUtils;
import com.brilabex.aura.helper.interfaces.LoadingStateListener;
import com.brilabex.aura.map.MemoManager;
import com.brilabex.aura.search.model.data.FavoritesItem;
import com.brilabex.aura_voucher.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * List adapter of one favorites tab. Its items come from a search (by default the engine's
 * bookmarks) that runs again for each query; listeners hear when loading starts and ends.
 *
 * Item rows keep their holder under the key R.id.favorites_view_holder, so their plain tag stays
 * null; a row with a plain tag (a section header) is no item and offers no popup.
 */
public abstract class FavoritesAdapter<T extends FavoritesItem> extends ArrayAdapter<T> {

    protected final LayoutInflater mInflater;

    /**
     * Listeners are always told from a copy of this list, so one may unregister while it is being
     * told.
     */
    private final List<LoadingStateListener> mLoadingListeners = new ArrayList<>();
    /**
     * Never null, because query() maps null to "".
     */
    private String mQuery = "";
    private boolean mSearchActive;
    /**
     * Counts the searches, so that an answer to a search replaced by a newer one is dropped.
     */
    private int mSearchId;

    public FavoritesAdapter(Context context, int searchType) {
        super(context, 0);
        mInflater = LayoutInflater.from(context);
    }

    protected abstract Class<? extends FavoritesItem> getItemClass();

    protected abstract Comparator<? super FavoritesItem> getComparator();

    protected abstract ViewHolder createViewHolder(View view);

    protected abstract boolean isSortable();

    /**
     * @return false when the listener was registered already
     */
    public boolean registerFavoritesLoadedListener(LoadingStateListener listener) {
        // contains is checked first, so a listener is held only once.
        return !mLoadingListeners.contains(listener) && mLoadingListeners.add(listener);
    }

    public void unregisterFavoritesLoadedListener(LoadingStateListener listener) {
        mLoadingListeners.remove(listener);
    }

    /**
     * (Re)starts the search and loads the items for the current query.
     */
    public void reinitializeCoreSearch() {
        mSearchActive = true;
        search();
    }

    /**
     * Loads the items whose name holds the text.
     */
    public void query(String query) {
        // Before reinitializeCoreSearch, or after a stop, the text is only kept and no search
        // runs.
        mQuery = query == null ? "" : query;
        if (mSearchActive) {
            search();
        }
    }

    /**
     * Stops the search; answers still on their way are dropped.
     */
    public void destroySearchObjectReference() {
        mSearchActive = false;
        // Raising the id makes any answer still on its way fail the check in search().
        mSearchId++;
    }

    @Override
    public T getItem(int position) {
        return super.getItem(position);
    }

    public void deleteAtPosition(int position) {
        remove(getItem(position));
    }

    /**
     * Looks the items up; the answer (null on failure) comes to the listener on the main looper.
     * By default the engine's bookmarks.
     */
    protected void loadItems(String query, ObjectHandler.ResultListener<FavoritesItem[]> listener) {
        MemoManager.nativeGetBookmarksAsync(query, listener::onResult);
    }

    private void search() {
        // Pre-increment, so this search holds the new counter value: after three searches the
        // fourth gets 4.
        final int searchId = ++mSearchId;
        // Told on the main looper, as the engine's search does: a tab starts its search in
        // onCreate, before its views exist.
        ObjectHandler.post(ignored -> {
            // A copy, so a listener may unregister while it is being told.
            for (LoadingStateListener listener : new ArrayList<>(mLoadingListeners)) {
                listener.onLoadingStarted();
            }
        }, null);
        loadItems(mQuery, result -> {
            // A newer search or a stop has changed mSearchId. This answer is dropped, and its
            // listeners get no end for the start they were told.
            if (searchId != mSearchId) {
                return;
            }
            onItemsLoaded(result);
        });
    }

    @SuppressWarnings("unchecked")
    private void onItemsLoaded(FavoritesItem[] result) {
        final List<LoadingStateListener> listeners = new ArrayList<>(mLoadingListeners);
        // null means failure. Listeners hear only onLoadingError, and the list keeps its old
        // items.
        if (result == null) {
            for (LoadingStateListener listener : listeners) {
                listener.onLoadingError();
            }
            return;
        }
        final List<T> items = new ArrayList<>();
        for (FavoritesItem item : result) {
            // Items of any other class in the answer are dropped.
            if (getItemClass().isInstance(item)) {
                items.add((T) item);
            }
        }
        // Sorted before adding, so the list is filled in one batch.
        if (isSortable()) {
            Collections.sort(items, getComparator());
        }
        // The clear and add reach listeners as a single change.
        setNotifyOnChange(false);
        clear();
        addAll(items);
        notifyDataSetChanged();

        // Each listener gets onNoItemsLoaded or onFirstNonEmptyTick first, then onLoadingFinished
        // with the empty flag.
        for (LoadingStateListener listener : listeners) {
            if (items.isEmpty()) {
                listener.onNoItemsLoaded();
            } else {
                listener.onFirstNonEmptyTick();
            }
            listener.onLoadingFinished(items.isEmpty());
        }
    }

    /**
     * View type 0 is an item; other types are headers, which can't be picked.
     */
    @Override
    public boolean isEnabled(int position) {
        // Subclasses with headers must return 0 from getItemViewType for items.
        return getItemViewType(position) == 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Some rows may be disabled, so ListView must ask isEnabled for each.
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only new views get the item layout. A subclass may already have inflated a header view,
        // which skips this.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.favorites_list_item, parent, false);
            convertView.setTag(R.id.favorites_view_holder, createViewHolder(convertView));
        }
        // A ViewHolder in the plain tag marks a header row; otherwise the holder is under the key.
        // Each row must carry one of the two.
        final Object headerHolder = convertView.getTag();
        final ViewHolder holder = headerHolder instanceof ViewHolder
                ? (ViewHolder) headerHolder : (ViewHolder) convertView.getTag(R.id.favorites_view_holder);
        holder.updateView(getItem(position));
        return convertView;
    }

    /**
     * A row showing the item's name.
     */
    public static class ViewHolder<I extends FavoritesItem> {
        protected final TextView vTitle;

        public ViewHolder(View view) {
            vTitle = (TextView) view.findViewById(R.id.text1);
        }

        public void updateView(I item) {
            vTitle.setText(item.getDisplayName());
        }
    }

    /**
     * An item row: name, address, icon and a drag handle (hidden unless the list is reorderable).
     */
    public static class ViewHolderItem<I extends FavoritesItem> extends ViewHolder<I> {
        protected final TextView vSubtitle;
        protected final ImageView vIcon;
        protected final View vDragHandle;

        protected ViewHolderItem(View view) {
            super(view);
            vSubtitle = (TextView) view.findViewById(com.brilabex.traffic.R.id.text2);
            vIcon = (ImageView) view.findViewById(com.brilabex.traffic.R.id.icon);
            vDragHandle = view.findViewById(R.id.drag_handle);
        }

        @Override
        public void updateView(I item) {
            super.updateView(item);
            final String address = item.getAddressSummary(vSubtitle.getContext());
            vSubtitle.setText(address);
            UiUtils.makeViewVisible(vSubtitle, !TextUtils.isEmpty(address), true);
            // The drag handle is always hidden here.
            UiUtils.makeViewVisible(vDragHandle, false, true);
        }
    }
}
