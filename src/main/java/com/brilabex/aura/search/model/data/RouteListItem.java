package com.brilabex.aura.search.model.data;

import com.brilabex.aura.map.data.MemoItem;

/**
 * A saved route in the bookmarks list. Its waypoints live in the itinerary the path names
 * (RouteManager reads them), so the item has no single map selection.
 */
public class RouteListItem extends BookmarksListItem {

    private final String mItinerarPath;

    public RouteListItem(String displayName, String itinerarPath, long memoId, int icon, int order) {
        // A route has no address and no selection, so getLongPosition returns null. The memo type
        // is always memoRoute, and the POI category is 0.
        super(displayName, null, null, memoId, MemoItem.EMemoType.memoRoute.getValue(), icon, 0, order);
        mItinerarPath = itinerarPath;
    }

    public String getItinerarPath() {
        return mItinerarPath;
    }
}
