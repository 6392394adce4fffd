/*
 * Robolectric tests for the route selection screen opened from favorites, first for a saved
 * itinerary and then for home and work drives computed between two places. openFavorites clicks
 * the bookmark action to put the favorites screen in the overlay layer. routeScreen then checks
 * that opening the route screen has emptied that layer and reads the waypoint texts it shows. The
 * expected texts are built with LongPosition.toString, so the screen must render waypoints in that
 * form.
 */
package com.brilabex.aura.route.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.brilabex.aura.activity.NaviNativeActivity;
import com.brilabex.aura.data.LongPosition;
import com.brilabex.aura.drive.HomeWorkDriveUtils;
import com.brilabex.aura.favorites.fragment.FavoritesFragment;
import com.brilabex.aura.map.data.map_selection.MapSelection;
import com.brilabex.aura.route.RouteManager;
import com.brilabex.aura.search.model.data.RouteListItem;
import com.brilabex.aura_voucher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RouteSelectionBaseFragmentTest {

    // Bratislava and Kosice lie in installed maps, Vienna does not.
    private static final LongPosition BRATISLAVA = LongPosition.fromLatitudeLongitude(48.15, 17.11);
    private static final LongPosition KOSICE = LongPosition.fromLatitudeLongitude(48.72, 21.26);
    private static final LongPosition VIENNA = LongPosition.fromLatitudeLongitude(48.21, 16.37);

    /**
     * JUnit makes a new instance for each test, so each test gets its own fully set up activity.
     */
    private final NaviNativeActivity mActivity = Robolectric.buildActivity(NaviNativeActivity.class).setup().get();

    private static MapSelection at(LongPosition position) {
        return MapSelection.createSelectionFromPosition(position);
    }

    /** The waypoints the route screen lists once it has opened; the overlay layer is then empty. */
    private List<String> routeScreen() {
        ShadowLooper.idleMainLooper();
        assertNull(mActivity.getSupportFragmentManager().findFragmentById(R.id.layer_overlay));
        // Fails with a NullPointerException if no fragment carries the route selection tag.
        final ViewGroup waypoints = mActivity.getSupportFragmentManager().findFragmentByTag("fragment_route_selection_tag")
                .getView().findViewById(R.id.routeWaypoints);
        final List<String> texts = new ArrayList<>();
        // Every child of the waypoint list is taken to be a TextView, in order from start to
        // destination.
        for (int i = 0; i < waypoints.getChildCount(); i++) {
            texts.add(((TextView) waypoints.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private FavoritesFragment openFavorites() {
        mActivity.findViewById(R.id.action_bookmark).performClick();
        ShadowLooper.idleMainLooper();
        return (FavoritesFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.layer_overlay);
    }

    @Test
    public void savedRouteAndHomeDriveAreComputedAndShownAboveTheOverlay() {
        // The itinerary is stored with Kosice first, and the screen must list the waypoints in
        // that same order.
        RouteManager.nativeWriteIntineraryWaypoints("itineraries/trip", new MapSelection[] {at(KOSICE), at(BRATISLAVA)});
        openFavorites().finish(new RouteListItem("Trip", "itineraries/trip", 5, 0, 0));
        assertEquals(Arrays.asList(KOSICE.toString(), BRATISLAVA.toString()), routeScreen());
        assertTrue(RouteManager.nativeExistValidRoute());

        // Favorites is opened again so routeScreen can confirm that computing a drive closes the
        // overlay.
        openFavorites();
        HomeWorkDriveUtils.computeRoute(mActivity, at(KOSICE), at(BRATISLAVA), "favorites");
        assertEquals(Arrays.asList(KOSICE.toString(), BRATISLAVA.toString()), routeScreen());
        assertTrue(RouteManager.nativeExistValidRoute());

        // No installed map covers the destination: no route, and the screen says so.
        HomeWorkDriveUtils.computeRoute(mActivity, at(KOSICE), at(VIENNA), "favorites");
        // Both waypoints are still listed when no installed map reaches the destination; only the
        // route is missing and an error toast names the cause.
        assertEquals(Arrays.asList(KOSICE.toString(), VIENNA.toString()), routeScreen());
        assertFalse(RouteManager.nativeExistValidRoute());
        assertEquals(mActivity.getString(R.string.anui_error_compute_csEDiscontinuousNetwork), ShadowToast.getTextOfLatestToast());
    }
}
