package com.brilabex.aura.search.model.data;

import com.brilabex.aura.map.data.MemoItem;
import com.brilabex.aura.map.data.map_selection.MapSelection;

import java.util.Comparator;

/**
 * A memo shown in the bookmarks list (favorite, travel favorite, home or work).
 */
public class BookmarksListItem extends FavoritesItem {

    /**
     * Kept as the raw int. getMemoType converts it on each call.
     */
    private final int mMemoType;
    private final int mPoiCategory;
    private final int mOrder;

    /**
     * @param memoType    value of the memo's EMemoType
     * @param icon        icon id of the row
     * @param poiCategory category of the place, 0 when it is none
     * @param order       place of the memo in the engine's bookmark order
     */
    public BookmarksListItem(String displayName, String address, MapSelection mapSel, long memoId,
                             int memoType, int icon, int poiCategory, int order) {
        super(displayName, address, mapSel, memoId);
        mMemoType = memoType;
        mPoiCategory = poiCategory;
        mOrder = order;
    }

    /**
     * @return the memo type, or null for a row that is no memo (a section header)
     */
    public MemoItem.EMemoType getMemoType() {
        return MemoItem.EMemoType.fromValue(mMemoType);
    }

    public int getPoiCategory() {
        return mPoiCategory;
    }

    /**
     * Bookmarks in the engine's order; other items after them by name.
     */
    public static Comparator<FavoritesItem> getComparator() {
        return new Comparator<FavoritesItem>() {
            @Override
            public int compare(FavoritesItem a, FavoritesItem b) {
                // Bookmarks always come before any other item, whatever their names.
                final boolean aBookmark = a instanceof BookmarksListItem;
                final boolean bBookmark = b instanceof BookmarksListItem;
                if (aBookmark && bBookmark) {
                    // Integer.compare cannot overflow as a subtraction could. Equal orders fall
                    // through to the name.
                    final int order = Integer.compare(((BookmarksListItem) a).mOrder, ((BookmarksListItem) b).mOrder);
                    if (order != 0) return order;
                } else if (aBookmark != bBookmark) {
                    return aBookmark ? -1 : 1;
                }
                // A null name sorts as "", so before every named item.
                final String aName = a.getDisplayName() == null ? "" : a.getDisplayName();
                final String bName = b.getDisplayName() == null ? "" : b.getDisplayName();
                return aName.compareToIgnoreCase(bName);
            }
        };
    }
}
