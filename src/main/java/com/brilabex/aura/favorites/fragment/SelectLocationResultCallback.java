package com.brilabex.aura.favorites.fragment;

import com.brilabex.aura.map.data.MemoItem;
import com.brilabex.aura.map.data.map_selection.MapSelection;

/**
 * Gets a location picked for home, work or a favorite.
 */
public interface SelectLocationResultCallback {
    /**
     * @param categoryName the name to store the location under
     */
    void onLocationResult(MapSelection selection, MemoItem.EMemoType locationType, int categoryId, String categoryName);
}
