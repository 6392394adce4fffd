package com.brilabex.aura.favorites.fragment;

import com.brilabex.aura.map.data.MemoItem;
import com.brilabex.aura.map.data.map_selection.MapSelection;

/**
 * A location callback that also hears how the location was picked ("search", "map").
 */
public interface SelectLocationResultCallbackNew extends SelectLocationResultCallback {
    /**
     * This overloads the parent method rather than overriding it, so implementers provide both; a
     * String third argument selects this one.
     */
    void onLocationResult(MapSelection selection, MemoItem.EMemoType locationType, String locationCategory, String selectionMethod);
}
