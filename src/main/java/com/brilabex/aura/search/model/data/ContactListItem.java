package com.brilabex.aura.search.model.data;

import com.brilabex.aura.map.data.map_selection.MapSelection;

/**
 * A contact with a postal address in the contacts list of the favorites screen.
 */
public class ContactListItem extends FavoritesItem {

    public ContactListItem(String displayName, String address, MapSelection mapSel, long contactId) {
        super(displayName, address, mapSel, contactId);
    }
}
