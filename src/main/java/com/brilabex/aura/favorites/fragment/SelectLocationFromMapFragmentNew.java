package com.brilabex.aura.favorites.fragment;

import com.brilabex.aura.map.data.map_selection.MapSelection;

/**
 * The map picker for a SelectLocationResultCallbackNew, which also hears that the place was
 * picked on the map.
 */
public class SelectLocationFromMapFragmentNew extends SelectLocationFromMapFragment {

    @Override
    protected void deliverResult(MapSelection selection, String name) {
        // Not required, so an opener without the New callback gets the parent's delivery instead
        // of an exception.
        final SelectLocationResultCallbackNew callback = retrieveCallback(SelectLocationResultCallbackNew.class, false);
        if (callback != null) {
            // The name goes in as the location category and "map" as the selection method.
            callback.onLocationResult(selection, mType, name, "map");
        } else {
            super.deliverResult(selection, name);
        }
    }
}
