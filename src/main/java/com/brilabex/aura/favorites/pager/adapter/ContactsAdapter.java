/*
 * Lists the phone's contacts that have a postal address and lets the user re-sort them by name.
 * loadItems reads the contacts provider on a background thread through readContacts, which merges
 * each contact's address rows into one item and filters by the query. On the main thread it
 * appends one header item per section to those contacts and hands everything to the base adapter,
 * which sorts it with getComparator. Both header building and sorting read the saved sort
 * preference when they run. To change the order, a caller saves the preference, calls
 * recreateHeaders, then sorts.
 */
package com.brilabex.aura.favorites.pager.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.brilabex.aura.helper.AsyncTaskHelper;
import com.brilabex.aura.helper.ObjectHandler;
import com.brilabex.aura.search.model.data.ContactListItem;
import com.brilabex.aura.search.model.data.FavoritesItem;
import com.brilabex.aura_voucher.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The phone's contacts that have postal addresses, read from the contacts provider (one item per
 * contact, holding all its addresses). They are sorted by first or last name, as the saved
 * preference says, and each initial letter gets a section header row.
 */
public class ContactsAdapter extends FavoritesAdapter<ContactListItem> {

    /**
     * Boolean preference key; when it is unset, loadSortPreference treats it as true, so contacts
     * sort by first name.
     */
    private static final String PREF_SORT_BY_FIRSTNAME = "contacts_sort_by_firstname";
    /**
     * readContacts reads these columns by index (0 to 5), so reordering this array changes what
     * each getString or getInt call returns.
     */
    private static final String[] PROJECTION = {
            StructuredPostal.CONTACT_ID,
            StructuredPostal.DISPLAY_NAME_PRIMARY,
            StructuredPostal.DISPLAY_NAME_ALTERNATIVE,
            StructuredPostal.FORMATTED_ADDRESS,
            StructuredPostal.TYPE,
            StructuredPostal.LABEL};

    public ContactsAdapter(Context context) {
        // Contacts come from the contacts provider, not from the engine's search, so no search
        // type is used.
        super(context, 0);
    }

    /**
     * apply writes to disk later, but the in-memory value changes at once, so a recreateHeaders or
     * getComparator call right after this sees the new choice.
     */
    public void saveSortPreference(boolean byFirstname) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putBoolean(PREF_SORT_BY_FIRSTNAME, byFirstname).apply();
    }

    private boolean loadSortPreference() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(PREF_SORT_BY_FIRSTNAME, true);
    }

    /**
     * Replaces the section headers with those of the saved sort preference. The caller sorts the
     * list afterwards.
     */
    public void recreateHeaders() {
        // Only real contacts are kept; the old headers are dropped because the new preference can
        // group the contacts into different sections.
        final List<ContactListItem> contacts = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            if (!getItem(i).isHeader()) {
                contacts.add(getItem(i));
            }
        }
        // Without this, clear and each addAll would each refresh the list; the single
        // notifyDataSetChanged below redraws once with the final content.
        setNotifyOnChange(false);
        clear();
        addAll(contacts);
        addAll(createHeaders(contacts, loadSortPreference()));
        notifyDataSetChanged();
    }

    /**
     * The LinkedHashSet drops repeated sections and keeps the first-seen order: sections "A", "B",
     * "A" give two headers, "A" then "B". No contacts give no headers.
     */
    private static List<ContactListItem> createHeaders(Collection<ContactListItem> contacts, boolean byFirstname) {
        final Set<String> sections = new LinkedHashSet<>();
        for (ContactListItem contact : contacts) {
            sections.add(contact.getSection(byFirstname));
        }
        final List<ContactListItem> headers = new ArrayList<>();
        for (String section : sections) {
            headers.add(ContactListItem.createHeader(section));
        }
        return headers;
    }

    /**
     * Reads the contacts whose name holds the query off the main thread.
     */
    @Override
    protected void loadItems(final String query, final ObjectHandler.ResultListener<FavoritesItem[]> listener) {
        // The context is taken here on the main thread and captured, so the background task never
        // calls back into the adapter.
        final Context context = getContext();
        AsyncTaskHelper.execute(new AsyncTask<Void, Void, List<ContactListItem>>() {
            @Override
            protected List<ContactListItem> doInBackground(Void... voids) {
                // The query is never null here, because the base adapter stores "" in place of a
                // null query.
                return readContacts(context, query);
            }

            @Override
            protected void onPostExecute(List<ContactListItem> contacts) {
                // A null list, from a missing cursor, is passed on as null so that the base
                // adapter reports a loading error.
                if (contacts == null) {
                    listener.onResult(null);
                    return;
                }
                // Headers follow the preference at the time the list is shown, which may have
                // changed while the contacts were read.
                final List<FavoritesItem> items = new ArrayList<FavoritesItem>(contacts);
                items.addAll(createHeaders(contacts, loadSortPreference()));
                listener.onResult(items.toArray(new FavoritesItem[0]));
            }
        });
    }

    /**
     * @return the contacts with their addresses, or null when the contacts provider is missing
     */
    private static List<ContactListItem> readContacts(Context context, String query) {
        // Every postal row of every contact is fetched, with no selection or order; the name
        // filtering is done in Java below.
        final Cursor cursor = context.getContentResolver().query(StructuredPostal.CONTENT_URI, PROJECTION, null, null, null);
        if (cursor == null) {
            return null;
        }
        final String filter = query.toLowerCase(Locale.getDefault());
        final Map<Long, ContactListItem> contacts = new LinkedHashMap<>();
        try {
            while (cursor.moveToNext()) {
                final String name = cursor.getString(1);
                final String address = cursor.getString(3);
                // A row is skipped when it has no address, or, with a non-empty filter, when its
                // name is null or lacks the filter. For example, query "An" becomes "an", which
                // matches "Joanna".
                if (TextUtils.isEmpty(address)
                        || !filter.isEmpty() && (name == null || !name.toLowerCase(Locale.getDefault()).contains(filter))) {
                    continue;
                }
                // Each address of a contact is its own row, so the map keyed by contact id merges
                // them. It keeps the order in which each contact first appears.
                final long contactId = cursor.getLong(0);
                ContactListItem contact = contacts.get(contactId);
                if (contact == null) {
                    // The name and alternative name come from the contact's first matching row;
                    // later rows only add addresses.
                    contact = new ContactListItem(name, null, null, contactId);
                    contact.setAlternativeName(cursor.getString(2));
                    contacts.put(contactId, contact);
                }
                // getTypeLabel gives the localized label for the address type, or the row's own
                // LABEL text for a custom type.
                contact.addAddress(address, StructuredPostal.getTypeLabel(context.getResources(),
                        cursor.getInt(4), cursor.getString(5)));
            }
        } finally {
            // The cursor is closed in finally, so it is also released when reading throws.
            cursor.close();
        }
        return new ArrayList<>(contacts.values());
    }

    @Override
    public int getItemViewType(int position) {
        // Header rows are type 1, so the base isEnabled, which allows only type 0, makes them
        // unclickable.
        return getItem(position).isHeader() ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new header row gets its own layout, with its holder under the plain tag; the base
        // getView finds that tag and uses it. Item rows fall through to the base inflation.
        // Recycled views match the row's type because there are two view types.
        if (convertView == null && getItem(position).isHeader()) {
            convertView = mInflater.inflate(R.layout.favorites_header_list_item, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        return super.getView(position, convertView, parent);
    }

    @Override
    protected Class<? extends FavoritesItem> getItemClass() {
        return ContactListItem.class;
    }

    @Override
    protected Comparator<? super FavoritesItem> getComparator() {
        // The preference is read on every call, so a sort always follows the choice saved last.
        return ContactListItem.getComparator(loadSortPreference());
    }

    @Override
    protected ViewHolder createViewHolder(View view) {
        // Item rows get the full holder with address and icon; header rows use the plain holder
        // set up in getView.
        return new ViewHolderItem<ContactListItem>(view);
    }

    @Override
    protected boolean isSortable() {
        return true;
    }
}
