/*
 * Robolectric tests of the contacts page of the favorites screen, run against a fake contacts
 * provider and a shadowed Geocoder. Each test fills ContactsProvider through addContact and
 * registers geocoding results with answer. It then opens favorites on its third page with
 * openContactsTab, whose callback collects every finished pick into mResults. Rows are read back
 * through rows, which joins each adapter item's display name with '|', letter rows included.
 * Clicks go through click, which idles the main looper so the tab's reaction is visible before
 * assertions. setUp clears the static geocoder results and makes AsyncTasks run inline, so contact
 * loads finish before the looper is idled.
 */
package com.brilabex.aura.favorites.pager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;

import com.brilabex.aura.activity.NaviNativeActivity;
import com.brilabex.aura.activity.utils.Fragments;
import com.brilabex.aura.favorites.fragment.FavoritesFragment;
import com.brilabex.aura.favorites.fragment.FavoritesFragmentResultCallback;
import com.brilabex.aura.favorites.pager.adapter.FavoritesAdapter;
import com.brilabex.aura.search.model.data.ContactListItem;
import com.brilabex.aura.search.model.data.FavoritesItem;
import com.brilabex.aura_voucher.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ContactsFragmentTest.AnswersGeocoder.class)
public class ContactsFragmentTest {

    /** The phone's contacts provider: keeps the inserted rows and answers every query with them. */
    public static class ContactsProvider extends ContentProvider {
        /**
         * Rows in insertion order. query ignores uri, selection and sort order, so every query
         * returns all rows in this order, and any sorting seen in the list is done by the tab.
         */
        final List<ContentValues> mRows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the requested columns are copied; a column a row lacks comes out as null,
            // because ContentValues.get returns null for a missing key.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : mRows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the given uri instead of a row URI; nothing in these tests reads it.
            mRows.add(values);
            return uri;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Geocoder answers by address (ShadowGeocoder answers per object, and not the blocking search). */
    @Implements(Geocoder.class)
    public static class AnswersGeocoder {
        /**
         * Static, so it is shared by every Geocoder instance and survives between tests; setUp
         * clears it.
         */
        static final Map<String, Address> ANSWERS = new HashMap<>();

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as available on this device.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            Address address = ANSWERS.get(name);
            // An address with no registered result gives an empty list, not null, and a known one
            // gives exactly one result whatever maxResults is.
            return address == null ? Collections.<Address>emptyList() : Collections.singletonList(address);
        }
    }

    private ActivityController<NaviNativeActivity> mController;
    private NaviNativeActivity mActivity;
    private final List<FavoritesItem> mResults = new ArrayList<>();

    @Before
    public void setUp() {
        AnswersGeocoder.ANSWERS.clear();
        // AsyncTasks run on the calling thread as soon as they are executed, so a contacts load
        // has finished once the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registered under the contacts authority, so resolver calls on
        // StructuredPostal.CONTENT_URI reach ContactsProvider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /**
     * Inserts one postal row; calling it twice with the same id gives one contact with two
     * addresses, as contactWithTwoAddressesGoesThroughThePicker does.
     */
    private static void addContact(long id, String name, String nameLastFirst, int type, String address) {
        ContentValues values = new ContentValues();
        values.put(StructuredPostal.CONTACT_ID, id);
        values.put(StructuredPostal.DISPLAY_NAME_PRIMARY, name);
        values.put(StructuredPostal.DISPLAY_NAME_ALTERNATIVE, nameLastFirst);
        values.put(StructuredPostal.TYPE, type);
        values.put(StructuredPostal.FORMATTED_ADDRESS, address);
        RuntimeEnvironment.getApplication().getContentResolver().insert(StructuredPostal.CONTENT_URI, values);
    }

    private static void answer(String address, double latitude, double longitude) {
        // The Address is built with a null locale; only its first line and coordinates are set.
        Address found = new Address(null);
        found.setAddressLine(0, address);
        found.setLatitude(latitude);
        found.setLongitude(longitude);
        AnswersGeocoder.ANSWERS.put(address, found);
    }

    private ContactsFragment openContactsTab() {
        // setup runs the activity through create, start and resume before the favorites screen is
        // added.
        mController = Robolectric.buildActivity(NaviNativeActivity.class).setup();
        mActivity = mController.get();
        Bundle args = new Bundle();
        // Page index 2 is the third page of the favorites pager, the contacts tab.
        args.putInt("page_index", 2);
        // Each item favorites finishes with is appended to mResults, so its size counts delivered
        // picks.
        FavoritesFragmentResultCallback callback = mResults::add;
        Fragment favorites = Fragments.getBuilder(mActivity, R.id.layer_overlay).forClass(FavoritesFragment.class)
                .withTag("favorites").setData(args).setCallback(callback).addToBackStack(true).replace();
        // Runs the committed transaction and lets the pager create its pages, so the child
        // fragment manager below has them.
        ShadowLooper.idleMainLooper();
        for (Fragment page : favorites.getChildFragmentManager().getFragments()) {
            if (page instanceof ContactsFragment) return (ContactsFragment) page;
        }
        // Fails the test when the pager holds no ContactsFragment.
        throw new AssertionError("no contacts tab");
    }

    private static String rows(ContactsFragment tab) {
        ListAdapter adapter = tab.getListView().getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The cast assumes every adapter item, letter rows included, is a ContactListItem.
            rows.append(i > 0 ? "|" : "").append(((ContactListItem) adapter.getItem(i)).getDisplayName());
        }
        return rows.toString();
    }

    private static void click(ContactsFragment tab, int position) {
        // No view is passed and the row id is 0; only the position reaches the list's click
        // listener.
        tab.getListView().performItemClick(null, position, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Answers the system's permission screen the tab started, as the system does. */
    private void answerPermission(boolean granted, boolean showRationale) {
        // The runtime permission request appears as an activity started for result;
        // getNextStartedActivityForResult removes it from the queue, so each call needs a fresh
        // request from the tab.
        Intent request = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(Manifest.permission.READ_CONTACTS, names[0]);
        // Granting before the result is delivered keeps checkSelfPermission in step with the
        // result array.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names[0]);
        shadowOf(mActivity.getPackageManager()).setShouldShowRequestPermissionRationale(names[0], showRationale);
        // Delivers a result carrying the same extras the system's permission screen returns: the
        // names and one grant result per name.
        shadowOf(mActivity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        ShadowLooper.idleMainLooper();
    }

    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @Test
    public void pickedContactClosesFavoritesWithItsPositionAndSortIsKept() {
        // Granted before the tab opens, so the tab can load without requesting the permission.
        grant();
        addContact(1, "Zoe Adams", "Adams, Zoe", StructuredPostal.TYPE_HOME, "Obchodna 1");
        addContact(2, "Adam Novak", "Novak, Adam", StructuredPostal.TYPE_WORK, "Hlavna 2");
        // Only the first address gets a geocoding result; the second contact is still listed.
        answer("Obchodna 1", 48.1466, 17.1077);
        ContactsFragment tab = openContactsTab();
        // Sorted by first name, though the provider returns insertion order: the letter row "A"
        // precedes the second contact and "Z" the first.
        assertEquals("A|Adam Novak|Z|Zoe Adams", rows(tab));
        assertEquals(View.VISIBLE, tab.getListView().getVisibility());

        Toolbar toolbar = (Toolbar) tab.getParentFragment().getView().findViewById(R.id.toolbar);
        // Sorting by last name takes letters from the alternative names: "Adams, ..." gives "A"
        // and "Novak, ..." gives "N", so the two contacts swap places.
        toolbar.getMenu().performIdentifierAction(R.id.action_sort_lastname, 0);
        assertEquals("A|Zoe Adams|N|Adam Novak", rows(tab));
        // A new load sorts by the kept choice.
        ((FavoritesAdapter) tab.getListAdapter()).reinitializeCoreSearch();
        // Lets the reload finish before the rows are read again.
        ShadowLooper.idleMainLooper();
        assertEquals("A|Zoe Adams|N|Adam Novak", rows(tab));
        // Going to the bookmarks tab and back rebuilds the tab's view, which shows the rows again.
        ViewPager pager = tab.getParentFragment().getView().findViewById(R.id.favorites_pager);
        // Page 0 is the bookmarks tab; false skips the scroll animation so one idle settles each
        // change.
        pager.setCurrentItem(0, false);
        ShadowLooper.idleMainLooper();
        pager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, tab.getListView().getVisibility());

        // After the last-name sort, position 0 is the letter row "A" and position 1 the contact
        // whose address was geocoded, so its latitude is delivered.
        click(tab, 1);
        assertEquals(1, mResults.size());
        assertEquals("Zoe Adams", mResults.get(0).getDisplayName());
        assertEquals(48.1466, mResults.get(0).getMapSel().getPosition().getLatitude(), 1e-4);
        // Picking a contact removes the favorites fragment.
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("favorites"));
    }

    @Test
    public void deniedPermissionShowsRetryThenSettingsAndLoadsOnceGranted() {
        // No permission is granted, so opening the tab starts a permission request.
        addContact(1, "Adam Novak", "Novak, Adam", StructuredPostal.TYPE_HOME, "Hlavna 2");
        ContactsFragment tab = openContactsTab();
        View denied = tab.getView().findViewById(R.id.permissionDeniedLayout);

        answerPermission(false, true);
        assertEquals(View.VISIBLE, denied.getVisibility());
        // While permission is denied the adapter holds no rows.
        assertEquals(0, tab.getListAdapter().getCount());

        // Retry asks again while the system still shows its dialog; after "don't ask again" it
        // opens the app's settings screen.
        denied.findViewById(R.id.permissionDeniedButton).performClick();
        answerPermission(false, false);
        denied.findViewById(R.id.permissionDeniedButton).performClick();
        // getNextStartedActivity returns the settings screen because the permission requests were
        // already taken from the queue by answerPermission.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(mActivity).getNextStartedActivity().getAction());

        grant();
        // The permission is granted outside the tab; pausing and resuming the activity is what the
        // test relies on for the tab to check again and load.
        mController.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, denied.getVisibility());
        assertEquals("A|Adam Novak", rows(tab));
    }

    @Test
    public void contactWithTwoAddressesGoesThroughThePicker() {
        grant();
        // Both rows share contact id 1, so the list shows one entry for the two addresses.
        addContact(1, "Adam Novak", "Novak, Adam", StructuredPostal.TYPE_HOME, "Ring 1, Wien");
        addContact(1, "Adam Novak", "Novak, Adam", StructuredPostal.TYPE_WORK, "Hlavna 2");
        answer("Ring 1, Wien", 48.2082, 16.3738);
        answer("Hlavna 2", 48.7164, 21.2611);
        ContactsFragment tab = openContactsTab();
        // One letter row and one contact entry.
        assertEquals("A|Adam Novak", rows(tab));

        // No installed map covers the first address: the snackbar offers maps, the screen stays.
        click(tab, 1);
        // A tap on a contact with two addresses opens a dialog listing them instead of finishing.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, picker.getListView().getCount());
        // Each picker entry shows the address type's label, a colon and the formatted address.
        assertEquals("Home: Ring 1, Wien", picker.getListView().getItemAtPosition(0).toString());
        picker.getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertNotNull(mActivity.findViewById(android.support.design.R.id.snackbar_text));
        // The pick that ended in the snackbar delivered nothing to the callback.
        assertEquals(0, mResults.size());

        // The second tap opens the picker again and takes the second address, whose geocoded
        // longitude comes back in the result.
        click(tab, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, mResults.size());
        assertEquals(21.2611, mResults.get(0).getMapSel().getPosition().getLongitude(), 1e-4);
    }
}
