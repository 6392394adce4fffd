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
import com.brilabex.aura.route.fragment.RouteSelectionBaseFragment;
import com.brilabex.aura.search.fragment.FTSResultFragment;
import com.brilabex.aura.search.model.data.BookmarksListItem;
import com.brilabex.aura.search.model.data.ContactListItem;
import com.brilabex.aura.search.model.data.FavoritesItem;
import com.brilabex.aura.search.model.data.RouteListItem;
import com.brilabex.aura_voucher.R;
import com.getkeepsafe.taptargetview.TapTargetView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TravelSyncTeaserDialogFragmentTest {

    private static final MapSelection BRATISLAVA = MapSelection.createSelectionFromPosition(LongPosition.fromLatitudeLongitude(48.15, 17.11));
    private static final MapSelection KOSICE = MapSelection.createSelectionFromPosition(LongPosition.fromLatitudeLongitude(48.72, 21.26));
    private static final MapSelection VIENNA = MapSelection.createSelectionFromPosition(LongPosition.fromLatitudeLongitude(48.21, 16.37));

    private NaviNativeActivity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(NaviNativeActivity.class).setup().get();
    }

    private Fragment shown(int layerId) {
        ShadowLooper.idleMainLooper();
        return mActivity.getSupportFragmentManager().findFragmentById(layerId);
    }

    private void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void learnMoreTooltipOpensTripsInFavorites() {
        TravelSyncTeaserDialogFragment.newInstance().show(mActivity.getSupportFragmentManager(), "teaser");
        ShadowLooper.idleMainLooper();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mActivity)
                .getBoolean(mActivity.getString(R.string.travel_sync_teaser_dialog), false));
        View teaser = mActivity.getSupportFragmentManager().findFragmentByTag("teaser").getView();
        teaser.findViewById(R.id.teasing_dialog_main_button).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("teaser"));

        // The tooltip lies over the whole window; once it has expanded, a tap on the bookmark action
        // opens favorites on the trips page.
        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        View tooltip = decor.getChildAt(decor.getChildCount() - 1);
        assertTrue(tooltip instanceof TapTargetView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int[] target = new int[2];
        int[] origin = new int[2];
        View bookmark = mActivity.findViewById(R.id.action_bookmark);
        bookmark.getLocationOnScreen(target);
        tooltip.getLocationOnScreen(origin);
        tap(tooltip, target[0] - origin[0] + bookmark.getWidth() / 2f, target[1] - origin[1] + bookmark.getHeight() / 2f);

        FavoritesFragment favorites = (FavoritesFragment) shown(R.id.layer_overlay);
        assertTrue(favorites.getArguments().getBoolean("opened_with_travel_tooltip"));
        assertEquals(1, ((ViewPager) favorites.getView().findViewById(R.id.favorites_pager)).getCurrentItem());
        assertFalse(tooltip.isAttachedToWindow());
    }

    /** Opens favorites through the bookmark action and picks the item there. */
    private Fragment pick(FavoritesItem item) {
        mActivity.findViewById(R.id.action_bookmark).performClick();
        FavoritesFragment favorites = (FavoritesFragment) shown(R.id.layer_overlay);
        favorites.finish(item);
        return shown(R.id.layer_overlay);
    }

    @Test
    public void pickedBookmarkOrContactOpensThePlaceScreen() {
        assertNull(pick(null));
        assertNull(shown(R.id.layer_base));

        Fragment place = pick(new BookmarksListItem("Home", "Main street 1", BRATISLAVA, 7, 0, 0, 0, 0));
        assertTrue(place instanceof FTSResultFragment);
        Bundle args = place.getArguments();
        assertEquals("Home", args.getString("title"));
        assertEquals(BRATISLAVA.getPosition(), ((MapSelection) args.getParcelable("search_selection")).getPosition());
        assertEquals("Main street 1", ((com.brilabex.aura.data.PlaceInfo) args.getParcelable("place_info")).getAddress());

        place = pick(new ContactListItem("Anna", "Side street 2", VIENNA, 3));
        assertEquals("Anna", place.getArguments().getString("title"));
        assertEquals(VIENNA.getPosition(), ((MapSelection) place.getArguments().getParcelable("search_selection")).getPosition());
    }

    @Test
    public void pickedRouteOrPositionOpensRouteSelection() {
        RouteNavigateData data = RouteNavigateData.getInstance(mActivity);
        data.insertNewWaypoint(0, KOSICE, mActivity);

        // A position no installed map covers: an error, nothing changes.
        assertNull(pick(new FavoritesItem("Vienna", null, VIENNA, 1)));
        assertEquals(mActivity.getString(R.string.anui_error_compute_csEDiscontinuousNetwork), ShadowToast.getTextOfLatestToast());
        assertEquals(1, data.getWaypointCount());

        // No route yet: the position becomes the only, terminal waypoint.
        pick(new FavoritesItem("Bratislava", null, BRATISLAVA, 2));
        assertTrue(shown(R.id.layer_base) instanceof RouteSelectionBaseFragment);
        assertEquals("favorites", shown(R.id.layer_base).getArguments().getString("source"));
        assertEquals(1, data.getWaypointCount());
        assertTrue(data.getWaypoint(0).isTerminalBubble());

        // With a valid route, the position is added as a stop on it.
        RouteManager.nativeComputeRouteAsync(new MapSelection[] {KOSICE, BRATISLAVA}, RouteManager.RouteComputeMode.MODE_CAR, valid -> { });
        ShadowLooper.idleMainLooper();
        pick(new FavoritesItem("Bratislava", null, BRATISLAVA, 2));
        assertEquals("search on route", shown(R.id.layer_base).getArguments().getString("source"));
        assertEquals(2, data.getWaypointCount());

        // A saved route replaces the waypoints and the route.
        pick(new RouteListItem("Trip", "itineraries/trip", 5, 0, 0));
        Bundle args = shown(R.id.layer_base).getArguments();
        assertEquals("itineraries/trip", args.getString("itinerary"));
        assertEquals("favorites", args.getString("source"));
        assertEquals(0, data.getWaypointCount());
        assertFalse(RouteManager.nativeExistValidRoute());
    }
}
