/*
 * Robolectric tests of two paths through favorites on NaviNativeActivity: the travel sync teaser,
 * whose main button leads through a tooltip to the trips page, and what the activity opens once
 * favorites finishes with a picked item. Each test gets its own activity, built and resumed when
 * the test instance is created. shown idles the main looper before looking up the fragment in a
 * layer, so committed transactions have run. pick opens favorites through the bookmark action and
 * calls finish with the item directly instead of tapping a row.
 */
package com.brilabex.aura.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brilabex.aura.activity.NaviNativeActivity;
import com.brilabex.aura.data.LongPosition;
import com.brilabex.aura.favorites.fragment.FavoritesFragment;
import com.brilabex.aura.map.data.map_selection.MapSelection;
import com.brilabex.aura.route.RouteManager;
import com.brilabex.aura.route.data.RouteNavigateData;
import com.brilabex.aura.search.model.data.BookmarksListItem;
import com.brilabex.aura.search.model.data.ContactListItem;
import com.brilabex.aura.search.model.data.FavoritesItem;
import com.brilabex.aura.search.model.data.RouteListItem;
import com.brilabex.aura_voucher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TravelSyncTeaserDialogFragmentTest {

    /**
     * VIENNA is the position the picks below expect no installed map to cover; BRATISLAVA and
     * KOSICE are used for waypoints and routes.
     */
    private static final MapSelection BRATISLAVA = at(48.15, 17.11);
    private static final MapSelection KOSICE = at(48.72, 21.26);
    private static final MapSelection VIENNA = at(48.21, 16.37);

    /**
     * JUnit builds a new test instance for each test method, so each test starts with a freshly
     * resumed activity.
     */
    private final NaviNativeActivity mActivity = Robolectric.buildActivity(NaviNativeActivity.class).setup().get();

    private static MapSelection at(double latitude, double longitude) {
        return MapSelection.createSelectionFromPosition(LongPosition.fromLatitudeLongitude(latitude, longitude));
    }

    private Fragment shown(int layerId) {
        ShadowLooper.idleMainLooper();
        return mActivity.getSupportFragmentManager().findFragmentById(layerId);
    }

    @Test
    public void learnMoreTooltipOpensTripsInFavorites() {
        TravelSyncTeaserDialogFragment.newInstance().show(mActivity.getSupportFragmentManager(), "teaser");
        ShadowLooper.idleMainLooper();
        // Showing the teaser stores true under this preference key.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mActivity)
                .getBoolean(mActivity.getString(R.string.travel_sync_teaser_dialog), false));
        mActivity.getSupportFragmentManager().findFragmentByTag("teaser").getView()
                .findViewById(R.id.teasing_dialog_main_button).performClick();

        // The tooltip covers the window; once expanded, a tap on the bookmark action opens trips.
        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        // The tooltip is taken as the last child added to the decor view, drawn over everything
        // else.
        View tooltip = decor.getChildAt(decor.getChildCount() - 1);
        // A second of looper time lets the tooltip expand and the teaser dismiss itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("teaser"));
        View bookmark = mActivity.findViewById(R.id.action_bookmark);
        int[] at = new int[2];
        bookmark.getLocationInWindow(at);
        // The centre of the bookmark action in window coordinates; the touch goes to the tooltip,
        // which covers the window.
        float x = at[0] + bookmark.getWidth() / 2f;
        float y = at[1] + bookmark.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and, 10 ms later, an up at the same point make a tap.
        tooltip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        tooltip.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));

        FavoritesFragment favorites = (FavoritesFragment) shown(R.id.layer_overlay);
        assertTrue(favorites.getArguments().getBoolean("opened_with_travel_tooltip"));
        // Item 1 of the pager is the trips page.
        assertEquals(1, ((ViewPager) favorites.getView().findViewById(R.id.favorites_pager)).getCurrentItem());
        // The tooltip removes itself after the tap.
        assertFalse(tooltip.isAttachedToWindow());
    }

    /** Opens favorites through the bookmark action and picks the item there. */
    private Bundle pick(FavoritesItem item, int layerId) {
        mActivity.findViewById(R.id.action_bookmark).performClick();
        ((FavoritesFragment) shown(R.id.layer_overlay)).finish(item);
        Fragment opened = shown(layerId);
        // Null when nothing is shown in the given layer.
        return opened == null ? null : opened.getArguments();
    }

    @Test
    public void pickedFavoriteOpensPlaceOrRouteScreen() {
        // Finishing with no item closes favorites and puts nothing in the overlay.
        assertNull(pick(null, R.id.layer_overlay));

        // A bookmark opens a place screen whose title argument is the bookmark's name.
        Bundle args = pick(new BookmarksListItem("Home", "Main street 1", BRATISLAVA, 7, 0, 0, 0, 0), R.id.layer_overlay);
        assertEquals("Home", args.getString("title"));

        // A contact opens a screen carrying its position as the search selection.
        args = pick(new ContactListItem("Anna", "Side street 2", VIENNA, 3), R.id.layer_overlay);
        assertEquals(VIENNA, args.getParcelable("search_selection"));

        // Positions and saved routes go to route selection.
        RouteNavigateData data = RouteNavigateData.getInstance(mActivity);
        // One waypoint exists before the position picks.
        data.insertNewWaypoint(0, KOSICE, mActivity);

        // A position no installed map covers: an error, nothing changes.
        assertNull(pick(new FavoritesItem("Vienna", null, VIENNA, 1), R.id.layer_base));
        assertEquals(mActivity.getString(R.string.anui_error_compute_csEDiscontinuousNetwork), ShadowToast.getTextOfLatestToast());
        // The failed pick leaves the one waypoint in place.
        assertEquals(1, data.getWaypointCount());

        // No route yet: the position becomes the only, terminal waypoint.
        assertEquals("favorites", pick(new FavoritesItem("Bratislava", null, BRATISLAVA, 2), R.id.layer_base).getString("source"));
        // Without a route the count stays 1: the picked position takes the place of the earlier
        // waypoint.
        assertEquals(1, data.getWaypointCount());
        assertTrue(data.getWaypoint(0).isTerminalBubble());

        // With a valid route, the position is added as a stop on it.
        RouteManager.nativeComputeRouteAsync(new MapSelection[] {KOSICE, BRATISLAVA}, RouteManager.RouteComputeMode.MODE_CAR, valid -> { });
        // With that route the source changes and the position is added, giving two waypoints.
        assertEquals("search on route", pick(new FavoritesItem("Bratislava", null, BRATISLAVA, 2), R.id.layer_base).getString("source"));
        assertEquals(2, data.getWaypointCount());

        // A saved route replaces the waypoints and the route.
        args = pick(new RouteListItem("Trip", "itineraries/trip", 5, 0, 0), R.id.layer_base);
        assertEquals("itineraries/trip", args.getString("itinerary"));
        assertEquals("favorites", args.getString("source"));
        // Opening a saved route clears every waypoint and removes the valid route.
        assertEquals(0, data.getWaypointCount());
        assertFalse(RouteManager.nativeExistValidRoute());
    }
}
