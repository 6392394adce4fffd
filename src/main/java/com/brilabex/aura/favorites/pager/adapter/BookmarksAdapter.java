/*
 * Shows bookmarks in two sections, travel favorites first and all other bookmarks after them, each
 * led by a header row that the adapter builds itself. The two lists are read as one sequence by
 * getCount and getItem, so positions in the travel list come before the rest. Removing the last
 * real item of a section also removes its header. Header positions get their own view type and
 * layout, and the other rows get a holder that shows a drag handle.
 */
package com.brilabex.aura.favorites.pager.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.brilabex.aura.helper.UiUtils;
import com.brilabex.aura.map.data.MemoItem;
import com.brilabex.aura.resources.ResourceManager;
import com.brilabex.aura.search.model.data.BookmarksListItem;
import com.brilabex.aura.search.model.data.FavoritesItem;
import com.brilabex.aura_voucher.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class BookmarksAdapter extends FavoritesAdapter<BookmarksListItem> {

    private final List<BookmarksListItem> mItemsTravel = new ArrayList<>();
    private final List<BookmarksListItem> mItems = new ArrayList<>();

    public BookmarksAdapter(Context context) {
        super(context, 7);
    }

    @Override
    public void addAll(BookmarksListItem... items) {
        addAll(Arrays.asList(items));
    }

    @Override
    public void addAll(Collection<? extends BookmarksListItem> collection) {
        for (BookmarksListItem item : collection) {
            // Each item goes to a list by memo type. A section's header is added only when its
            // list is still empty, so the header always sits at index 0 of its list.
            if (item.getMemoType() == MemoItem.EMemoType.memoTravelFavorites) {
                if (mItemsTravel.isEmpty()) {
                    mItemsTravel.add(new BookmarksListItem(
                            ResourceManager.getCoreString(getContext(), R.string.anui_favorites_places_travel),
                            null, null, 0L, 0, 0, 0, 0));
                }
                mItemsTravel.add(item);
            } else {
                if (mItems.isEmpty()) {
                    mItems.add(new BookmarksListItem(
                            ResourceManager.getCoreString(getContext(), R.string.anui_favorites_places_routes),
                            null, null, 0L, 0, 0, 0, 0));
                }
                mItems.add(item);
            }
        }
    }

    @Override
    public void clear() {
        mItemsTravel.clear();
        mItems.clear();
    }

    @Override
    public void remove(BookmarksListItem object) {
        remove(object, mItemsTravel);
        remove(object, mItems);
    }

    private void remove(BookmarksListItem object, List<BookmarksListItem> items) {
        // The object is tried against both lists. If a section holds [header, A] and A is removed,
        // size drops to 1, the header is cleared too, and getCount falls by 2.
        if (items.remove(object)) {
            // only the section header is left
            if (items.size() == 1) {
                items.clear();
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mItemsTravel.size() + mItems.size();
    }

    @Override
    public BookmarksListItem getItem(int position) {
        // With a travel list of size 3 (header plus two items), position 3 maps to mItems.get(0),
        // the second section's header.
        return position < mItemsTravel.size() ? mItemsTravel.get(position) :
                mItems.get(position - mItemsTravel.size());
    }

    @Override
    public int getItemViewType(int position) {
        return isItemHeader(position) ? 1 : 0;
    }

    private boolean isItemHeader(int position) {
        // Position 0 is the header of whichever section comes first. When travel items exist, the
        // second header sits at the travel list's size, e.g. at 0 and 3 for a travel list of size
        // 3.
        return position == 0 || !mItemsTravel.isEmpty() && position == mItemsTravel.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Headers have their own view type, so only a null view needs the header layout inflated
        // here.
        if (convertView == null && isItemHeader(position)) {
            convertView = mInflater.inflate(R.layout.favorites_header_list_item, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        return super.getView(position, convertView, parent);
    }

    @Override
    protected Class<? extends FavoritesItem> getItemClass() {
        return BookmarksListItem.class;
    }

    @Override
    protected Comparator<? super FavoritesItem> getComparator() {
        return BookmarksListItem.getComparator();
    }

    @Override
    protected ViewHolder createViewHolder(View view) {
        return new BookmarksViewHolderItem(view);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    protected boolean isSortable() {
        return false;
    }

    private static class BookmarksViewHolderItem extends ViewHolderItem<BookmarksListItem> {

        private BookmarksViewHolderItem(View view) {
            super(view);
        }

        @Override
        public void updateView(BookmarksListItem item) {
            super.updateView(item);
            // The drag handle is made visible on every bookmark row after the base class binds the
            // item.
            UiUtils.makeViewVisible(vDragHandle, true, true);
        }
    }
}
