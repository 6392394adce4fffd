package com.brilabex.aura.search.model.data;

import com.brilabex.aura.data.LongPosition;
import com.brilabex.aura.map.data.map_selection.MapSelection;

/**
 * One row of a search or favorites list: a name and the map selection it stands for.
 */
public class ListItem {

    private String mDisplayName;
    /**
     * Protected so ContactListItem can fill it lazily and reset it.
     */
    protected MapSelection mMapSel;

    public ListItem(String displayName, MapSelection mapSel) {
        mDisplayName = displayName;
        mMapSel = mapSel;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public MapSelection getMapSel() {
        return mMapSel;
    }

    /**
     * @return the position of the map selection, or null when the item has none
     */
    public LongPosition getLongPosition() {
        // This goes through getMapSel, so overrides apply. For a contact, that is a blocking
        // address lookup.
        final MapSelection mapSel = getMapSel();
        return mapSel != null ? mapSel.getPosition() : null;
    }

    @Override
    public String toString() {
        // ArrayAdapter shows this text as the row label.
        return mDisplayName;
    }
}
