package com.brilabex.aura.search.model.data;

import android.content.Context;
import android.text.TextUtils;

import com.brilabex.aura.map.PositionInfo;
import com.brilabex.aura.map.data.map_selection.MapSelection;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A contact with a postal address in the contacts list of the favorites screen.
 */
public class ContactListItem extends FavoritesItem {

    /**
     * These two lists are parallel: index i of both belongs to the same address. addAddress is the
     * only method that adds, and it keeps them aligned.
     */
    private final List<String> mAddresses = new ArrayList<>();
    private final List<String> mAddressDescriptions = new ArrayList<>();
    /**
     * The name in "last, first" order, used when sorting by last name.
     */
    private String mAlternativeName;
    /**
     * Index into mAddresses, starting at 0. Callers must keep it below the number of addresses, or
     * getAddressSummary and getMapSel throw.
     */
    private int mRequestedAddress;
    private boolean mHeader;

    public ContactListItem(String displayName, String address, MapSelection mapSel, long contactId) {
        super(displayName, address, mapSel, contactId);
    }

    /**
     * A section header row, titled with the section letter.
     */
    public static ContactListItem createHeader(String section) {
        // A header has no address or selection, and its id is -1.
        final ContactListItem header = new ContactListItem(section, null, null, -1);
        header.mHeader = true;
        return header;
    }

    public boolean isHeader() {
        return mHeader;
    }

    public void setAlternativeName(String alternativeName) {
        mAlternativeName = alternativeName;
    }

    /**
     * @param label the address type ("Home", "Work", ...), shown before the address in the picker
     */
    public void addAddress(String address, CharSequence label) {
        mAddresses.add(address);
        // With label "Home", the picker shows "Home: Main St 1". With an empty or null label, it
        // shows the bare address.
        mAddressDescriptions.add(TextUtils.isEmpty(label) ? address : label + ": " + address);
    }

    public boolean hasOnlyOneAddress() {
        // A contact with no address also counts as having only one.
        return mAddresses.size() < 2;
    }

    public String[] getAddressDescriptions() {
        return mAddressDescriptions.toArray(new String[0]);
    }

    /**
     * Picks the address the position is looked up for; a position found for another address is
     * dropped.
     */
    public void setRequestedAddress(int index) {
        if (index != mRequestedAddress) {
            mRequestedAddress = index;
            // Clearing the cached selection makes the next getMapSel look the new address up.
            mMapSel = null;
        }
    }

    @Override
    public String getAddressSummary(Context context) {
        // A contact with no address list falls back to the address given to the constructor.
        return mAddresses.isEmpty() ? super.getAddressSummary(context) : mAddresses.get(mRequestedAddress);
    }

    /**
     * The position of the requested address, looked up through the engine's address search on
     * first use (a blocking call: not on the main thread) and kept once found.
     *
     * @return the selection, whose position is null when the address is not found
     */
    @Override
    public MapSelection getMapSel() {
        if (mMapSel == null && !mAddresses.isEmpty()) {
            final ListItem[] found = PositionInfo.nativeSearchAddress(mAddresses.get(mRequestedAddress));
            // The first hit is kept. With no hit, mMapSel stays null, so every later call repeats
            // the blocking search.
            mMapSel = found.length > 0 ? found[0].getMapSel() : null;
        }
        // Never returns null: callers get a selection with a null position instead.
        return mMapSel != null ? mMapSel : MapSelection.createSelectionFromPosition(null);
    }

    private String getSortName(boolean byFirstname) {
        // Last-name order uses the alternative name only when one was set. Otherwise it uses the
        // display name.
        final String name = !byFirstname && mAlternativeName != null ? mAlternativeName : getDisplayName();
        return name == null ? "" : name;
    }

    /**
     * @return the upper-case first letter of the name the list is sorted by, "#" when it is no
     * letter; a header's own title
     */
    public String getSection(boolean byFirstname) {
        if (mHeader) {
            return getDisplayName();
        }
        final String name = getSortName(byFirstname).trim();
        // Code points are used so a letter outside the BMP counts as one letter. "42nd Street"
        // goes under "#".
        if (name.isEmpty() || !Character.isLetter(name.codePointAt(0))) {
            return "#";
        }
        // charCount keeps both chars of a surrogate pair. Upper-casing follows the device locale.
        return name.substring(0, Character.charCount(name.codePointAt(0))).toUpperCase(Locale.getDefault());
    }

    /**
     * Orders by section, each header before its contacts, then by name (first or last name
     * first).
     */
    public static Comparator<FavoritesItem> getComparator(final boolean byFirstname) {
        final Collator collator = Collator.getInstance();
        return new Comparator<FavoritesItem>() {
            @Override
            public int compare(FavoritesItem a, FavoritesItem b) {
                // Every item compared must be a ContactListItem, or the cast throws
                // ClassCastException.
                final ContactListItem contactA = (ContactListItem) a;
                final ContactListItem contactB = (ContactListItem) b;
                // A header sorts with its contacts only if its title equals their getSection
                // result, e.g. "A". The collator uses the device locale.
                final int section = collator.compare(contactA.getSection(byFirstname), contactB.getSection(byFirstname));
                if (section != 0) return section;
                if (contactA.mHeader != contactB.mHeader) return contactA.mHeader ? -1 : 1;
                return collator.compare(contactA.getSortName(byFirstname), contactB.getSortName(byFirstname));
            }
        };
    }
}
