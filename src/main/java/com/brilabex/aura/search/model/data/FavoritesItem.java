package com.brilabex.aura.search.model.data;

import android.content.Context;

import com.brilabex.aura.map.data.map_selection.MapSelection;

/**
 * A row of the favorites screen: a bookmark, a saved route or a contact, identified by the id
 * its source gives it (memo id or contact id).
 */
public class FavoritesItem extends ListItem {

    /**
     * A memo id or a contact id, depending on the source. Contact section headers use -1.
     */
    private final long mMemoId;
    private final String mAddress;

    public FavoritesItem(String displayName, String address, MapSelection mapSel, long memoId) {
        super(displayName, mapSel);
        mAddress = address;
        mMemoId = memoId;
    }

    public long getMemoId() {
        return mMemoId;
    }

    /**
     * @return the address shown under the name, or null when the item has none
     */
    public String getAddressSummary(Context context) {
        // Subclasses may override this. ContactListItem returns its requested address.
        return mAddress;
    }
}
