/*
 * Robolectric tests of the trips tab in favorites and of the trip detail screen, driven by local
 * HTTP servers for the travel API and the country-code catalogue. setUp writes a JSON file that
 * TravelApiServer serves, puts both servers' URLs into the system properties travel.api.url and
 * isocodes.api.url, starts the activity and empties the Realm database. Tests rewrite the file
 * with writeData and then run sync, refresh a screen or let the tab sync by itself, read rows
 * through list, row and texts, and wait for background work with waitFor. tearDown runs one last
 * sync before stopping the servers and deleting the file.
 */
package com.brilabex.aura.favorites.pager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.brilabex.aura.activity.NaviNativeActivity;
import com.brilabex.aura.activity.utils.Fragments;
import com.brilabex.aura.data.LongPosition;
import com.brilabex.aura.favorites.fragment.FavoritesFragment;
import com.brilabex.aura.helper.EventReceivers.ComponentEventsReceiver;
import com.brilabex.aura.map.MemoManager;
import com.brilabex.aura.map.data.MemoItem.EMemoType;
import com.brilabex.aura.network.ComponentManager;
import com.brilabex.aura.route.RouteManager;
import com.brilabex.aura.route.data.RouteNavigateData;
import com.brilabex.aura.route.fragment.RouteSelectionBaseFragment;
import com.brilabex.aura.servers.IsoCodesServer;
import com.brilabex.aura.servers.TravelApiServer;
import com.brilabex.aura.store.data.OfflineMapEntry;
import com.brilabex.aura.travel.BrilabexTravelDownloader;
import com.brilabex.aura.utils.RealmUtils;
import com.brilabex.aura.views.DownloadMissingMapsView;
import com.brilabex.aura.views.TutorialView;
import com.brilabex.aura_voucher.R;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The 2000dp screen height gives the lists room to lay out their rows; row looks them up through
 * findViewHolderForAdapterPosition, which yields null for a row not laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class TripsFragmentTest {
    // Bratislava and Kosice lie in Slovakia (installed), Salzburg in Austria, Budapest in Hungary.
    private static final String PLACES = "'places':[{'id':'ba','name':'Bratislava','location':{'lat':48.14,'lng':17.11}},"
            + "{'id':'ke','name':'Kosice','location':{'lat':48.72,'lng':21.26}},{'id':'sz','name':'Salzburg','location':{'lat':47.8,'lng':13.04}},"
            + "{'id':'bu','name':'Budapest','location':{'lat':47.5,'lng':19.04}},{'id':'nl','name':'Nowhere'}]";
    /**
     * Single quotes keep the JSON readable inside Java strings; writeData turns them into double
     * quotes. The first trip has four day entries: two items, an empty object, two items and an
     * empty itinerary. The second has two days of two items. The %s sits just before the second
     * trip's days, so String.format can add a field to that trip alone.
     */
    private static final String TRIPS = "{'id':'t1','name':'Summer','starts_on':'2019-07-01','ends_on':'2019-07-04','days':[{'itinerary':["
            + item("ba", "car") + "," + item("ke", "pedestrian") + "]},{},{'itinerary':[" + item("sz", null) + "," + item("bu", null)
            + "]},{'itinerary':[]}]},{'id':'t2','name':'Weekend','starts_on':'2019-06-01','ends_on':'2019-06-01',%s'days':[{'itinerary':["
            + item("ba", null) + "," + item("ke", "pedestrian") + "]},{'itinerary':[" + item("ba", null) + "," + item("ke", "bus") + "]}]}";

    /**
     * The temporary file TravelApiServer serves; rewritten by writeData and deleted in tearDown.
     */
    private File mData;
    private TravelApiServer mTravelServer;
    private IsoCodesServer mIsoServer;
    private NaviNativeActivity mActivity;

    /**
     * A null mode leaves out transport_from_previous entirely: item("ke", "bus") gives
     * {'place_id':'ke','transport_from_previous':{'mode':'bus'}}, item("ba", null) gives
     * {'place_id':'ba'}.
     */
    private static String item(String placeId, String mode) {
        return "{'place_id':'" + placeId + "'" + (mode == null ? "" : ",'transport_from_previous':{'mode':'" + mode + "'}") + "}";
    }

    private void writeData(String timestamp, String trips, String changes) throws Exception {
        // Places always come from PLACES and favorites are always empty. Every single quote
        // becomes a double quote, so no value written here may contain an apostrophe.
        Files.write(mData.toPath(), ("{'server_timestamp':'" + timestamp + "','trips':[" + trips + "]," + PLACES
                + ",'favorites':[],'changes':[" + changes + "]}").replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void setUp() throws Exception {
        mData = File.createTempFile("trips", ".json");
        // A first document with no trips and no changes, served until a test writes its own.
        writeData("1", "", "");
        mTravelServer = new TravelApiServer(mData);
        // start returns the server's base URL.
        System.setProperty("travel.api.url", mTravelServer.start());
        mIsoServer = new IsoCodesServer(IsoCodesServer.readCatalogue());
        System.setProperty("isocodes.api.url", mIsoServer.start());
        mActivity = Robolectric.buildActivity(NaviNativeActivity.class).setup().get();
        final Realm realm = RealmUtils.getRealm(mActivity);
        // Deletes everything stored by earlier tests so each test starts from an empty database;
        // the instance is closed afterwards.
        realm.executeTransaction(r -> r.deleteAll());
        realm.close();
    }

    @After
    public void tearDown() throws Exception {
        // No sync may outlive the test: it would answer on a looper that is gone.
        sync();
        mTravelServer.stop();
        mIsoServer.stop();
        mData.delete();
    }

    /**
     * Polls up to 2000 times, sleeping 5 ms and running due main-looper work each time, roughly 10
     * seconds at most. The idling lets callbacks posted from background threads run. It fails
     * through assertTrue if the condition still does not hold, then idles once more to run what
     * the last step posted.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
        idleMainLooper();
    }

    private void sync() throws Exception {
        // A one-element array, because a lambda can only capture an effectively final local.
        final boolean[] done = {false};
        // The callback's result code is ignored; only its arrival counts.
        BrilabexTravelDownloader.performSync(mActivity, code -> done[0] = true);
        waitFor(() -> done[0]);
    }

    private Fragment fragment(String tag) {
        return mActivity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Depth-first, in child order. Only TextViews currently shown contribute, so hidden rows and
     * views in hidden containers add nothing.
     */
    private static List<String> texts(View view) {
        final List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private RecyclerView list(Fragment fragment, int id) {
        // Advances the main looper's clock by 20 ms and runs what falls due, so posted list
        // updates are applied before the view is read.
        idleMainLooper(20, TimeUnit.MILLISECONDS);
        return fragment.getView().findViewById(id);
    }

    private static CharSequence title(Fragment fragment) {
        return ((Toolbar) fragment.getView().findViewById(R.id.toolbar)).getTitle();
    }

    private static void answerDialog(int button) {
        idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idleMainLooper();
    }

    private static String lastLog() {
        final List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("InfinarioAnalytics");
        // Throws when nothing was logged under that tag.
        return logs.get(logs.size() - 1).msg;
    }

    private boolean shows(int text) {
        // Searches the whole window, so snackbars count as well as the screen in front.
        return texts(mActivity.getWindow().getDecorView()).contains(mActivity.getString(text));
    }

    private View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private TravelTripDetailFragment openDetail(String tripId) throws Exception {
        // Writes both trips unchanged and syncs before the detail opens, so it reads the trip from
        // local data.
        writeData("1", String.format(TRIPS, ""), "");
        sync();
        final Bundle bundle = new Bundle();
        bundle.putString("key-trip-detail-id", tripId);
        Fragments.getBuilder(mActivity, R.id.layer_overlay).forClass(TravelTripDetailFragment.class)
                .withTag("fragment_travel_trip").addToBackStack(true).setData(bundle).replace();
        idleMainLooper();
        return (TravelTripDetailFragment) fragment("fragment_travel_trip");
    }

    private RouteSelectionBaseFragment showRoute(RecyclerView list, int headerPosition) {
        // Clicks the route button on a day's header row; the result is null when route selection
        // did not open.
        row(list, headerPosition).findViewById(R.id.showRoute).performClick();
        idleMainLooper();
        return (RouteSelectionBaseFragment) fragment("fragment_route_selection_tag");
    }

    @Test
    public void tripsTabShowsTutorialEmptyTextAndSortedTripsAndOpensDetail() throws Exception {
        final String url = System.getProperty("travel.api.url");
        // The first sync goes to a changed URL, restored below; after it the tab is expected to
        // log itself as not synced and show its tutorial.
        System.setProperty("travel.api.url", url + "/down");
        // One travel favorite is present while the bookmarks count of 2 is taken; after a sync
        // whose favorites list is empty the count drops to 0.
        MemoManager.nativeAddPlugin(mActivity, LongPosition.fromLatitudeLongitude(47.5, 19.04), "Budapest", EMemoType.memoTravelFavorites);
        idleMainLooper();
        final Bundle args = new Bundle();
        // Page index 1 is the trips tab.
        args.putInt("page_index", 1);
        Fragments.getBuilder(mActivity, R.id.layer_overlay).forClass(FavoritesFragment.class).withTag("favorites").setData(args).replace();
        // Runs the transaction now, so the favorites view exists before the pager is measured.
        mActivity.getSupportFragmentManager().executePendingTransactions();
        // The pager makes its pages when measured; the trips page then starts its first sync.
        final View pager = fragment("favorites").getView().findViewById(R.id.favorites_pager);
        pager.measure(0, 0);
        // A FragmentPagerAdapter tags each page "android:switcher:" plus the pager's id, a colon
        // and the position.
        final TripsFragment trips = (TripsFragment) fragment("favorites").getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.favorites_pager + ":1");
        final ListAdapter bookmarks = ((ListFragment) fragment("favorites").getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.favorites_pager + ":0")).getListAdapter();
        final SwipeRefreshLayout refresh = trips.getView().findViewById(R.id.tripsSwipeRefreshLayout);
        // The favorites screen logs the tab's state once the first sync has ended.
        waitFor(() -> !refresh.isRefreshing());
        assertEquals(2, bookmarks.getCount());
        assertEquals("Trips tab {state=User not synced, from local app=true}", lastLog());
        final RecyclerView list = list(trips, R.id.tripsRecyclerView);
        assertTrue(row(list, 0) instanceof TutorialView);

        System.setProperty("travel.api.url", url);
        // onRefresh called directly does not show the indicator, so it is set first; otherwise the
        // wait below could end before the sync starts.
        refresh.setRefreshing(true);
        trips.onRefresh();
        waitFor(() -> !refresh.isRefreshing());
        assertEquals(mActivity.getString(R.string.anui_favorites_trips_empty_text), texts(list(trips, R.id.tripsRecyclerView)).get(0));
        // The sync left no travel favorite: the bookmarks tab drops its travel rows.
        assertEquals(0, bookmarks.getCount());

        // The next sync runs by itself five minutes later.
        writeData("3", String.format(TRIPS, ""),
                "{'timestamp':'2','type':'trip','id':'t1'},{'timestamp':'2','type':'trip','id':'t2'}");
        idleMainLooper(5, TimeUnit.MINUTES);
        // The list holds two items, one per trip.
        waitFor(() -> list.getAdapter().getItemCount() == 2 && !refresh.isRefreshing());
        // The second trip in the data is listed first; only the first trip, with places outside
        // the installed country, shows the missing-maps text.
        assertEquals(Arrays.asList("Weekend", "Jun 1, 2019", "Summer", "Jul 1, 2019 - Jul 4, 2019", "Missing maps"),
                texts(list(trips, R.id.tripsRecyclerView)));

        // Row 0 is the first listed trip, row 1 the trip with four days.
        row(list, 1).performClick();
        idleMainLooper();
        assertEquals("Summer", title(fragment("fragment_travel_trip")));
    }

    @Test
    public void detailShowsDaysOpensPlacesAndShowsCarRoute() throws Exception {
        // Rows are 0 first header, 1 and 2 its places, 3 third-day header, 4 and 5 its places, 6
        // last header. Its itinerary is empty, so it gets no route button.
        final RecyclerView list = list(openDetail("t1"), R.id.recycleView);
        // The day without itinerary gets no header but still counts; the empty day has no route.
        assertEquals(Arrays.asList("Monday, 01 Jul", "Show route", "Bratislava", "Slovakia", "Kosice", "Slovakia",
                "Wednesday, 03 Jul", "Show route", "Salzburg", "Missing maps", "Budapest", "Missing maps", "Thursday, 04 Jul"),
                texts(list));

        // Row 4 is a place in a country with no installed map: a snackbar instead of a search
        // result.
        row(list, 4).performClick();
        idleMainLooper();
        assertTrue(shows(R.string.anui_search_fts_snackbar_download_missing_map));
        assertNull(fragment("full_text_search_result"));
        row(list, 1).performClick();
        idleMainLooper();
        assertEquals("Bratislava", title(fragment("full_text_search_result")));
        // Back returns from the place screen to the detail.
        mActivity.onBackPressed();
        idleMainLooper();

        // Header 3's day has places only in countries without installed maps, so no route opens.
        assertNull(showRoute(list, 3));
        assertTrue(shows(R.string.anui_favorites_trips_showRouteButMissingMaps));
        // Header 0's day starts with a car item, so the route is computed by car with one waypoint
        // per item.
        final RouteSelectionBaseFragment route = showRoute(list, 0);
        assertEquals(RouteManager.RouteComputeMode.MODE_CAR, route.getArguments().getSerializable("compute_mode"));
        // Opening route selection closes the detail.
        assertNull(fragment("fragment_travel_trip"));
        assertEquals(2, RouteNavigateData.getInstance(mActivity).getWaypointCount());
    }

    @Test
    public void transportModesChooseRouteModeOrRefuseAndDeletedTripClosesDetail() throws Exception {
        final RecyclerView list = list(openDetail("t2"), R.id.recycleView);
        // The first mode given decides: anything but car is a walk; a bus can't be navigated.
        assertNull(showRoute(list, 3));
        assertTrue(shows(R.string.anui_favorites_trips_unsupportedVehiclesOnRoute));
        // The first day gives pedestrian as its first mode, so it is walked; the second day's bus
        // refuses the route above.
        assertEquals(RouteManager.RouteComputeMode.MODE_PEDESTRIAN, showRoute(list, 0).getArguments().getSerializable("compute_mode"));

        // The route closed the detail; opened again, it closes when a sync deletes its trip.
        final TravelTripDetailFragment detail = openDetail("t2");
        // The second trip is marked deleted through the %s slot and listed as a deleted change.
        writeData("3", String.format(TRIPS, "'is_deleted':true,"),
                "{'timestamp':'2','type':'trip','id':'t2','is_deleted':true}");
        detail.onRefresh();
        // The detail removes itself once the refresh's sync drops its trip.
        waitFor(() -> fragment("fragment_travel_trip") == null);
    }

    @Test
    public void itemsWithoutPlaceOrLocationOpenNothingAndAMapAddedWhileTheTripLoadsIsTaken() throws Exception {
        // The extra trip has one day: an item whose place has no location, and an item with no
        // place at all.
        writeData("1", String.format(TRIPS, "") + ",{'id':'t3','name':'Lost','starts_on':'2019-08-01','ends_on':'2019-08-01',"
                + "'days':[{'itinerary':[" + item("nl", null) + ",{}]}]}", "");
        sync();
        final Bundle bundle = new Bundle();
        bundle.putString("key-trip-detail-id", "t3");
        Fragments.getBuilder(mActivity, R.id.layer_overlay).forClass(TravelTripDetailFragment.class)
                .withTag("fragment_travel_trip").addToBackStack(true).setData(bundle).replace();
        // Sent right after the transaction is queued, before the looper has run it, so the event
        // arrives while the detail is still loading.
        ComponentEventsReceiver.onMapAdded(new OfflineMapEntry("AT", "Austria", 1));
        idleMainLooper();
        final RecyclerView list = list(fragment("fragment_travel_trip"), R.id.recycleView);
        assertEquals(Arrays.asList("Thursday, 01 Aug", "Show route", "Nowhere", ""), texts(list));
        // Rows 1 and 2 are the two items; neither click opens a place screen.
        row(list, 1).performClick();
        row(list, 2).performClick();
        idleMainLooper();
        assertNull(fragment("full_text_search_result"));
    }

    @Test
    public void missingMapsDownloadCancelsAveragesProgressAndInstalls() throws Exception {
        final DownloadMissingMapsView button = openDetail("t1").getView().findViewById(R.id.tripDetailMissingMapsButton);
        // The numbers are the view's own states; the test checks that the first click moves it
        // from 1 to 2, a declined dialog back to 1, and a confirmed one to 3.
        assertEquals(1, button.getState());
        button.performClick();
        assertEquals(2, button.getState());
        idleMainLooper();
        // The dialog names the total size of all missing countries.
        assertEquals("Download all missing countries (466.0 MB)?", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        answerDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, button.getState());

        button.performClick();
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, button.getState());
        // Two countries download at 100 and 50 percent; the button shows their average, (100 + 50)
        // / 2 = 75.
        ComponentEventsReceiver.onDownloadProgressUpdated("AT", (short) 100, 0L, 0L);
        ComponentEventsReceiver.onDownloadProgressUpdated("HU", (short) 50, 0L, 0L);
        idleMainLooper();
        assertEquals(75, button.getProgress());
        // A tap while downloading cancels the installs.
        button.performClick();
        assertEquals(1, button.getState());
        // Two seconds of looper time after the cancel; Austria is still not installed.
        idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(ComponentManager.getInstalledIsoCodes().contains("AT"));

        button.performClick();
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        // Left to run, both countries are installed and the button reaches state 4.
        idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(4, button.getState());
        assertTrue(ComponentManager.getInstalledIsoCodes().containsAll(Arrays.asList("AT", "HU")));
    }

    private TripsFragment openTripsTab() {
        // Opens favorites the way a user does, through the bookmark action, which tags it
        // "fragment_favorites_tag".
        mActivity.findViewById(R.id.action_bookmark).performClick();
        idleMainLooper();
        final View favorites = fragment("fragment_favorites_tag").getView();
        ((TabLayout) favorites.findViewById(R.id.favorites_tabs)).getTabAt(1).select();
        // Selecting the tab alone leaves the pager's pages uncreated; measuring creates them so
        // the trips page can be found by tag.
        favorites.findViewById(R.id.favorites_pager).measure(0, 0);
        return (TripsFragment) fragment("fragment_favorites_tag").getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.favorites_pager + ":1");
    }

    @Test
    public void tripsTabClosedAfterItsViewWasRebuiltIgnoresLaterSyncs() throws Exception {
        // Data with trips is written before the tab opens, so its first sync fills the list.
        writeData("1", String.format(TRIPS, ""), "");
        TripsFragment trips = openTripsTab();
        waitFor(() -> !((SwipeRefreshLayout) trips.getView().findViewById(R.id.tripsSwipeRefreshLayout)).isRefreshing());
        // The trip detail replaces the favorites screen; Back builds the tab's view again.
        row(list(trips, R.id.tripsRecyclerView), 1).performClick();
        idleMainLooper();
        assertEquals("Summer", title(fragment("fragment_travel_trip")));
        mActivity.onBackPressed();
        idleMainLooper();
        // Looked up again because the view was rebuilt after Back; a reference taken before would
        // belong to the old view.
        final SwipeRefreshLayout refresh = trips.getView().findViewById(R.id.tripsSwipeRefreshLayout);
        waitFor(() -> !refresh.isRefreshing());
        // The second Back closes favorites with the trips fragment in it.
        mActivity.onBackPressed();
        idleMainLooper();
        assertNull(fragment("fragment_favorites_tag"));

        // The first trip is renamed and listed as changed, then synced while the tab is closed.
        writeData("3", String.format(TRIPS, "").replace("Summer", "Winter"), "{'timestamp':'2','type':'trip','id':'t1'}");
        sync();
        final TripsFragment reopened = openTripsTab();
        // A newly opened tab shows the new name.
        waitFor(() -> texts(list(reopened, R.id.tripsRecyclerView)).contains("Winter"));
    }
}
