/*
 * Exercises the favorites screen end to end inside a NaviNativeActivity. open() replaces the
 * overlay layer with FavoritesFragment, passing a callback that collects picked items into
 * mResults, and returns the child BookmarksFragment page. Helpers read the list rows between
 * header and footer views, drive long-press popup menus, and find dialogs in either the activity's
 * fragment manager or the favorites fragment's child manager. Tests seed data with MemoManager
 * native calls, control installed maps with ComponentManager and the device fix with the shadow
 * LocationManager. They then check list rows, stored memos, widget preferences and the callback
 * results.
 */
package com.brilabex.aura.favorites.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilabex.aura.activity.NaviNativeActivity;
import com.brilabex.aura.activity.utils.Fragments;
import com.brilabex.aura.data.LongPosition;
import com.brilabex.aura.favorites.pager.adapter.BookmarksAdapter;
import com.brilabex.aura.favorites.pager.fragment.BookmarksFragment;
import com.brilabex.aura.map.MemoManager;
import com.brilabex.aura.map.data.MemoItem.EMemoType;
import com.brilabex.aura.network.ComponentManager;
import com.brilabex.aura.search.model.data.BookmarksListItem;
import com.brilabex.aura.search.model.data.FavoritesItem;
import com.brilabex.aura_voucher.R;
import com.brilabex.widget.TrafficWidgetProvider;
import com.brilabex.widget.WidgetDataProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {

    private static final LongPosition BRATISLAVA = LongPosition.fromLatitudeLongitude(48.14, 17.11);
    private static final LongPosition KOSICE = LongPosition.fromLatitudeLongitude(48.72, 21.26);
    private static final LongPosition VIENNA = LongPosition.fromLatitudeLongitude(48.21, 16.37);

    private Application mApp;
    private NaviNativeActivity mActivity;
    private final List<FavoritesItem> mResults = new ArrayList<>();

    @Before
    public void setUp() {
        // The property is set before the activity is built, so anything that reads it during setup
        // already sees this address.
        System.setProperty("travel.api.url", "http://127.0.0.1:1/");
        mApp = RuntimeEnvironment.getApplication();
        // The location permission is granted before the activity exists, so the current-position
        // choices used below can read the device fix.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mActivity = Robolectric.buildActivity(NaviNativeActivity.class).setup().get();
    }

    private BookmarksFragment open() {
        Fragments.getBuilder(mActivity, R.id.layer_overlay)
                .forClass(FavoritesFragment.class)
                .withTag("fragment_favorites_tag")
                .addToBackStack(true)
                .setCallback((FavoritesFragmentResultCallback) mResults::add)
                .replace();
        ShadowLooper.idleMainLooper();
        // The bookmarks page is a child fragment of the favorites screen, not of the activity. If
        // no child is a BookmarksFragment, the helper throws AssertionError.
        for (Fragment page : favorites().getChildFragmentManager().getFragments()) {
            if (page instanceof BookmarksFragment) return (BookmarksFragment) page;
        }
        throw new AssertionError("no bookmarks page");
    }

    private FavoritesFragment favorites() {
        return (FavoritesFragment) mActivity.getSupportFragmentManager().findFragmentByTag("fragment_favorites_tag");
    }

    private static List<String> rows(ListView list) {
        final List<String> names = new ArrayList<>();
        // ListView positions count header views, so the loop starts after them and stops before
        // the footers. Section header rows such as "Travel places" are adapter items, so they are
        // included.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            names.add(((FavoritesItem) list.getItemAtPosition(i)).getDisplayName());
        }
        return names;
    }

    private static int find(ListView list, String name) {
        // If the name is absent, indexOf returns -1, and the result is the position just before
        // the first adapter row.
        return list.getHeaderViewsCount() + rows(list).indexOf(name);
    }

    /** Long-presses and picks the popup entry with the title; returns the entries' titles. */
    private static List<String> longPress(Runnable press, String title) {
        // The loop records every entry's title even after it clicks the matching one. A null title
        // clicks nothing, which is how the tests list a menu without choosing from it. The popup
        // is dismissed afterwards either way.
        press.run();
        ShadowLooper.idleMainLooper();
        final PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        final ListView menu = findList(popup.getContentView());
        final ListAdapter adapter = menu.getAdapter();
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((MenuItem) adapter.getItem(i)).getTitle().toString());
            if (titles.get(i).equals(title)) menu.performItemClick(null, i, 0);
        }
        popup.dismiss();
        ShadowLooper.idleMainLooper();
        return titles;
    }

    private static ListView findList(View view) {
        // This is a depth-first search of the popup's content view for its menu list. It returns
        // null when the view holds no ListView.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    private static List<String> longPressRow(ListView list, String name, String title) {
        final int position = find(list, name);
        // The list's long-click listener is called directly, with a row view freshly built by the
        // adapter, rather than through a simulated touch.
        return longPress(() -> list.getOnItemLongClickListener().onItemLongClick(list,
                list.getAdapter().getView(position, null, list), position, 0), title);
    }

    private void setDeviceFix(LongPosition position) {
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(position.getLatitude());
        fix.setLongitude(position.getLongitude());
        // The last known GPS location is what the "current position" choices pick up.
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private AlertDialog dialog(String tag) {
        ShadowLooper.idleMainLooper();
        Fragment found = mActivity.getSupportFragmentManager().findFragmentByTag(tag);
        // The tabs show their dialogs in the favorites screen's own fragment manager.
        if (found == null) found = favorites().getChildFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, found);
        // The cast assumes each tagged dialog fragment builds an AlertDialog.
        return (AlertDialog) ((DialogFragment) found).getDialog();
    }

    @Test
    public void bookmarksListSearchPickRenameRemoveReorderAndRefresh() {
        // The seed data is one travel plugin item and two ordinary favorites, two of them at the
        // same position.
        MemoManager.nativeAddFavorite(mApp, BRATISLAVA, "Castle", 0);
        MemoManager.nativeAddPlugin(mApp, KOSICE, "Trip hotel", EMemoType.memoTravelFavorites);
        MemoManager.nativeAddFavorite(mApp, KOSICE, "Cathedral", 0);
        final BookmarksFragment bookmarks = open();
        final ListView list = bookmarks.getListView();
        // Travel favorites first, each section under its header row.
        assertEquals(Arrays.asList("Travel places", "Trip hotel", "Places and routes", "Castle", "Cathedral"), rows(list));

        // Travel favorites can't be renamed or removed; other bookmarks can.
        assertEquals(Arrays.asList("Create shortcut"), longPressRow(list, "Trip hotel", null));
        longPressRow(list, "Castle", "Rename");
        // Choosing Rename opens this tagged input dialog, and its positive button stores the new
        // name.
        final AlertDialog rename = dialog("rename_favourite");
        ((EditText) rename.findViewById(R.id.input_dialog_text)).setText("Old town");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        longPressRow(list, "Cathedral", "Remove");
        assertEquals(Arrays.asList("Travel places", "Trip hotel", "Places and routes", "Old town"), rows(list));
        // The stored memo is checked through MemoManager's query, not only through the list.
        assertEquals("Old town", MemoManager.nativeGetBookmarks("old")[0].getDisplayName());

        // Dragging moves by memo id, and the list reloads in the engine's new order.
        MemoManager.nativeAddFavorite(mApp, KOSICE, "Station", 0);
        ShadowLooper.idleMainLooper();
        final int header = list.getHeaderViewsCount();
        // drop takes adapter positions without header views, hence the subtraction. Moving
        // Station, the last row, onto Old town's position puts it before Old town.
        bookmarks.drop(find(list, "Station") - header, find(list, "Old town") - header);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Travel places", "Trip hotel", "Places and routes", "Station", "Old town"), rows(list));

        // Typing filters; the home and work rows leave while a query is typed.
        final SearchView search = (SearchView) ((Toolbar) favorites().getView().findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("stat", false);
        ShadowLooper.idleMainLooper();
        // While a query is typed the list has no header views, so rows() starts at position 0.
        assertEquals(0, list.getHeaderViewsCount());
        assertEquals(Arrays.asList("Places and routes", "Station"), rows(list));

        // Pull-to-refresh runs the travel sync and stops the spinner when it ends.
        final SwipeRefreshLayout refresh = bookmarks.getView().findViewById(R.id.favoritesSwipeRefreshLayout);
        // setRefreshing(true) stands in for the pull gesture. The loop polls up to 100 times at 50
        // ms, about 5 seconds, so the sync can end even if it does not run on the main looper.
        refresh.setRefreshing(true);
        bookmarks.onRefresh();
        for (int i = 0; i < 100 && refresh.isRefreshing(); i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(50); } catch (InterruptedException e) { break; }
        }
        assertFalse(refresh.isRefreshing());

        // Submitting picks the first favorite that matches, not its section's header row.
        search.setQuery("stat", true);
        ShadowLooper.idleMainLooper();
        assertEquals("Station", mResults.get(0).getDisplayName());
        // A null result means the favorites screen closed after handing the pick to the callback.
        assertNull(favorites());
    }

    @Test
    public void headerRowsAreNoBookmarksAndSectionsSplit() {
        // This builds the adapter on its own to check its section logic without the screen.
        final BookmarksAdapter adapter = new BookmarksAdapter(mApp);
        final BookmarksListItem travel = new BookmarksListItem("T", null, null, 1, EMemoType.memoTravelFavorites.getValue(), 0, 0, 0);
        final BookmarksListItem fav = new BookmarksListItem("F", null, null, 2, EMemoType.memoFavorites.getValue(), 0, 0, 1);
        // The items are added favorites first, yet travel ends up at index 1 and fav at index 3.
        // Each gets a header at 0 and 2, so two items give a count of 4.
        adapter.addAll(fav, travel);
        assertEquals(4, adapter.getCount());
        assertTrue(adapter.getItem(1) == travel && adapter.getItem(3) == fav);
        // Headers (0 and 2) are disabled and carry no memo type.
        for (int i = 0; i < 4; i++) assertEquals(i % 2 == 1, adapter.isEnabled(i) && adapter.getItem(i).getMemoType() != null);
        // A section without items loses its header.
        adapter.remove(travel);
        // Removing the only travel item drops its header too, leaving fav's header at 0 and fav at
        // 1.
        assertEquals(2, adapter.getCount());
        assertTrue(adapter.getItem(1) == fav && !adapter.isEnabled(0));
    }

    @Test
    public void homeAndWorkRowsSetPickAndRemove() {
        // Without maps there is no full-text search: the set-location dialog offers the choices.
        for (String iso : ComponentManager.getInstalledIsoCodes()) ComponentManager.nativeUninstall(iso, 0, 0);
        setDeviceFix(BRATISLAVA);
        // Work is placed in Vienna, while the device fix is in Bratislava.
        MemoManager.nativeAddPlugin(mApp, VIENNA, "Work", EMemoType.memoWork);
        final BookmarksFragment bookmarks = open();
        final View home = bookmarks.getView().findViewById(R.id.home_item);
        final View work = bookmarks.getView().findViewById(R.id.work_item);
        home.performClick();
        dialog("location_dialog").findViewById(R.id.setLocationCurrentPosition).performClick();
        ShadowLooper.idleMainLooper();
        // The current-position choice stores home at the device fix, named "Home".
        assertEquals("Home", MemoManager.nativeGetHome().getStrData());
        assertEquals(BRATISLAVA, MemoManager.nativeGetHome().getLongPosition());
        // The row shows the place, and the favorites screen stays.
        assertNotNull(favorites());
        assertEquals("Home", ((TextView) home.findViewById(R.id.text1)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.text2).getVisibility());

        // Work lies where no installed map is: a tap shows the snackbar instead of finishing.
        work.performClick();
        ShadowLooper.idleMainLooper();
        final TextView snack = mActivity.findViewById(R.id.snackbar_text);
        assertEquals("Download the map of this place to navigate there.", snack.getText().toString());
        assertTrue(mResults.isEmpty());

        // Removing work clears the widget's work entry only.
        final SharedPreferences widget = mApp.getSharedPreferences(WidgetDataProvider.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // commit() writes synchronously, so the contains checks below see both keys before the
        // removal.
        widget.edit().putString(TrafficWidgetProvider.PREFERENCE_HOME_KEY, "h").putString(TrafficWidgetProvider.PREFERENCE_WORK_KEY, "w").commit();
        // A set work row offers three entries. Removing work deletes only the work key from the
        // widget preferences.
        assertEquals(Arrays.asList("Edit", "Remove", "Create shortcut"), longPress(work::performLongClick, "Remove"));
        assertNull(MemoManager.nativeGetWork());
        assertEquals("Set work", ((TextView) work.findViewById(R.id.text1)).getText().toString());
        assertTrue(widget.contains(TrafficWidgetProvider.PREFERENCE_HOME_KEY));
        assertFalse(widget.contains(TrafficWidgetProvider.PREFERENCE_WORK_KEY));

        // A set place inside an installed map finishes favorites with it.
        ComponentManager.nativeInstall("SK", 0, 0);
        // Delayed UI tasks are flushed so the screen takes in the newly installed map before home
        // is tapped.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        home.performClick();
        // Home now lies in an installed map, so the tap hands its memo to the callback as a
        // BookmarksListItem.
        assertEquals(EMemoType.memoHome, ((BookmarksListItem) mResults.get(0)).getMemoType());
        assertEquals(BRATISLAVA, mResults.get(0).getLongPosition());
    }

    @Test
    public void setLocationOnMapOrByAddButton() {
        // The fix is Kosice. This test keeps the default installed maps at first, so full-text
        // search is available.
        setDeviceFix(KOSICE);
        final BookmarksFragment bookmarks = open();
        // With full-text search (maps installed) work is picked on the map.
        bookmarks.getView().findViewById(R.id.work_item).performClick();
        ShadowLooper.idleMainLooper();
        // Tapping the unset work row puts a map picker in the overlay layer. Confirming it stores
        // work at the device fix, and the favorites screen stays in the back stack.
        final Fragment picker = mActivity.getSupportFragmentManager().findFragmentById(R.id.layer_overlay);
        picker.getView().findViewById(R.id.select_map_confirm).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(picker instanceof SelectLocationFromMapFragmentNew);
        assertEquals(KOSICE, MemoManager.nativeGetWork().getLongPosition());
        assertNotNull(favorites());

        // With the maps gone, the add button takes the dialog route: location dialog, current
        // position, then a name input.
        for (String iso : ComponentManager.getInstalledIsoCodes()) ComponentManager.nativeUninstall(iso, 0, 0);
        bookmarks.getView().findViewById(R.id.fab).performClick();
        dialog("location_dialog").findViewById(R.id.setLocationCurrentPosition).performClick();
        final AlertDialog name = dialog("input_dialog");
        final EditText text = name.findViewById(R.id.input_dialog_text);
        // An empty name can't be taken.
        text.setText("  ");
        // A whitespace-only name keeps the positive button disabled.
        assertFalse(name.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        text.setText("Cathedral");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The new favorite is saved at the device fix and appears under its section header.
        assertTrue(MemoManager.nativeIsItemFavorite(KOSICE));
        assertEquals(Arrays.asList("Places and routes", "Cathedral"), rows(bookmarks.getListView()));
    }
}
