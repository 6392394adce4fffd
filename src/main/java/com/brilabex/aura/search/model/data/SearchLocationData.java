package com.brilabex.aura.search.model.data;

import android.content.Context;

import com.brilabex.aura.map.data.map_selection.MapSelection;

/**
 * The location of one route waypoint, chosen level by level: country, city, street, house number.
 * setSelectedItem fills the current level and shiftToNextSubtype moves to the next one.
 */
public class SearchLocationData {

    public static final int SUBTYPE_COUNTRY = 0;
    public static final int SUBTYPE_CITY = 1;
    public static final int SUBTYPE_STREET = 2;
    public static final int SUBTYPE_HOUSE_NUMBER = 3;
    private static final int SUBTYPE_COUNT = 4;

    /**
     * Indexed by the SUBTYPE_* constants, 0 to 3.
     */
    private final ListItem[] mSelectedItems = new ListItem[SUBTYPE_COUNT];
    private int mSubtype = SUBTYPE_COUNTRY;
    private MapSelection mMapSel;
    /**
     * This flag is not reset by clearAllLocationData.
     */
    private boolean mTerminalBubble;

    public SearchLocationData() {
    }

    public SearchLocationData(MapSelection mapSel) {
        mMapSel = mapSel;
    }

    /**
     * Forgets the chosen levels and the selection, back to the first level.
     */
    public void clearAllLocationData(Context context) {
        for (int i = 0; i < SUBTYPE_COUNT; i++) {
            mSelectedItems[i] = null;
        }
        mSubtype = SUBTYPE_COUNTRY;
        mMapSel = null;
    }

    /**
     * Marks the waypoint as the route's destination.
     */
    public void setAsTerminalBubble(boolean terminal) {
        mTerminalBubble = terminal;
    }

    public boolean isTerminalBubble() {
        return mTerminalBubble;
    }

    public int getSubtype() {
        return mSubtype;
    }

    /**
     * Fills the current level; a level with a map selection also becomes the waypoint's place.
     */
    public void setSelectedItem(ListItem item) {
        // Overwrites the current level. A null item clears the level but keeps the selection taken
        // from an earlier one.
        mSelectedItems[mSubtype] = item;
        // An item without a selection keeps the earlier place. For example, a city without a
        // selection leaves the country's selection in place.
        if (item != null && item.getMapSel() != null) {
            mMapSel = item.getMapSel();
        }
    }

    public ListItem getSelectedItem(int subtype) {
        // subtype must be between 0 and 3, or the array access throws.
        return mSelectedItems[subtype];
    }

    /**
     * Moves on to the next level; after the last level it stays there.
     */
    public void shiftToNextSubtype() {
        // Once at SUBTYPE_HOUSE_NUMBER, further calls change nothing.
        if (mSubtype < SUBTYPE_COUNT - 1) {
            mSubtype++;
        }
    }

    public MapSelection getMapSel() {
        return mMapSel;
    }

    /**
     * @return the chosen levels from the most detailed one, comma separated, or null if none is
     * chosen
     */
    public String getDisplayName() {
        final StringBuilder builder = new StringBuilder();
        // Runs from house number down to country. House "12", street "Main St", city "Berlin" and
        // country "Germany" give "12, Main St, Berlin, Germany".
        for (int i = SUBTYPE_COUNT - 1; i >= 0; i--) {
            final ListItem item = mSelectedItems[i];
            if (item != null && item.getDisplayName() != null && !item.getDisplayName().isEmpty()) {
                if (builder.length() > 0) builder.append(", ");
                builder.append(item.getDisplayName());
            }
        }
        return builder.length() > 0 ? builder.toString() : null;
    }
}
