/*
 * Checks the navigation activity's screen handling under Robolectric: opening a fragment in the
 * overlay layer with a tag, a back stack entry and a callback, back presses that a listener can
 * absorb, the home action, clearing the back stack by tag, and a launcher shortcut that opens
 * route selection from the current position to a stored place. After fragment transactions the
 * tests drain the main looper, so the transactions are committed before anything is asserted.
 */
package com.brilabex.aura.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.brilabex.aura.activity.utils.Fragments;
import com.brilabex.aura.data.LongPosition;
import com.brilabex.aura.fragments.AbstractScreenFragment;
import com.brilabex.aura.helper.interfaces.BackPressedListener;
import com.brilabex.aura.map.data.MemoItem;
import com.brilabex.aura.route.RouteManager;
import com.brilabex.aura.route.data.RouteNavigateData;
import com.brilabex.aura.utils.ShortcutDialog;
import com.brilabex.aura_voucher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NaviNativeActivityTest {

    /**
     * A minimal concrete screen that exposes retrieveCallback, so the tests can read back the
     * callback passed to the fragment builder.
     */
    public static class ScreenFragment extends AbstractScreenFragment {
        Runnable callback() {
            return retrieveCallback(Runnable.class, false);
        }

        String wrongType() {
            // Asks for a type the stored callback doesn't have, and the test expects null rather
            // than an exception.
            return retrieveCallback(String.class, false);
        }
    }

    @Test
    public void opensScreenInOverlayWithCallbackAndGoesBack() {
        ActivityController<NaviNativeActivity> controller = Robolectric.buildActivity(NaviNativeActivity.class).setup();
        NaviNativeActivity activity = controller.get();
        // Confirms that setup inflated the layout holding the screen layers.
        assertNotNull(activity.findViewById(R.id.layer_base));
        Runnable callback = () -> { };

        Fragments.getBuilder(activity, R.id.layer_overlay)
                .forClass(ScreenFragment.class)
                .withTag("screen")
                .addToBackStack(true)
                .setCallback(callback)
                .replace();
        // replace only schedules the transaction, and idling the main looper commits it before the
        // lookup.
        ShadowLooper.idleMainLooper();
        FragmentManager manager = activity.getSupportFragmentManager();
        ScreenFragment screen = (ScreenFragment) manager.findFragmentById(R.id.layer_overlay);
        assertNotNull(screen);
        assertSame(callback, screen.callback());
        assertNull(screen.wrongType());

        // A listener that takes the press keeps the screen open.
        final int[] asked = {0};
        // Counts each call and always returns true, which marks the press as taken.
        BackPressedListener taking = () -> ++asked[0] > 0;
        activity.registerBackPressedListener(taking);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // A count of exactly one shows the activity asked the listener once and did nothing more
        // with the press.
        assertEquals(1, asked[0]);
        assertSame(screen, manager.findFragmentById(R.id.layer_overlay));

        // Once it is gone, back pops the screen.
        activity.unregisterBackPressedListener(taking);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(manager.findFragmentById(R.id.layer_overlay));
        // Popping the only screen must not close the activity itself.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void homeActionAndClearBackStackCloseScreens() {
        NaviNativeActivity activity = Robolectric.buildActivity(NaviNativeActivity.class).setup().get();
        FragmentManager manager = activity.getSupportFragmentManager();
        // replace returns the new fragment, so the test can call its home action directly.
        Fragment first = Fragments.getBuilder(activity, R.id.layer_overlay).forClass(ScreenFragment.class)
                .withTag("first").addToBackStack(true).replace();
        ShadowLooper.idleMainLooper();
        ((ScreenFragment) first).performHomeAction();
        ShadowLooper.idleMainLooper();
        // The home action has closed the overlay screen.
        assertNull(manager.findFragmentById(R.id.layer_overlay));

        Fragments.getBuilder(activity, R.id.layer_overlay).forClass(ScreenFragment.class)
                .withTag("first").addToBackStack(true).replace();
        Fragments.getBuilder(activity, R.id.layer_overlay).forClass(ScreenFragment.class)
                .withTag("second").addToBackStack(true).replace();
        ShadowLooper.idleMainLooper();
        // Each replacement added to the back stack counts as one entry.
        assertEquals(2, manager.getBackStackEntryCount());
        Fragments.clearBackStack(activity, "first", true);
        // Checked without idling, so the clear must take effect at once; clearing from the first
        // tag with the inclusive flag removes both entries.
        assertTrue(manager.getBackStackEntryCount() == 0);
    }

    @Test
    public void shortcutOpensRouteFromPositionToPlace() {
        final Application app = RuntimeEnvironment.getApplication();
        // The shortcut's route starts at the device position, so the location permission and a GPS
        // fix are provided before the activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.15);
        fix.setLongitude(17.11);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        final LongPosition kosice = LongPosition.fromLatitudeLongitude(48.72, 21.26);
        // The favourites type with one destination, packed as the long value of a LongPosition.
        final Intent shortcut = new Intent(app, NaviNativeActivity.class).setAction(ShortcutDialog.ACTION_SHORTCUT)
                .putExtra(ShortcutDialog.EXTRA_TYPE, MemoItem.EMemoType.memoFavorites.getValue())
                .putExtra(ShortcutDialog.EXTRA_POSITIONS, new long[] {kosice.getValue()});

        NaviNativeActivity activity = Robolectric.buildActivity(NaviNativeActivity.class, shortcut).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_route_selection_tag"));
        final RouteNavigateData data = RouteNavigateData.getInstance(activity);
        // There are two waypoints: the simulated fix first and the shortcut's place second.
        assertEquals(2, data.getWaypointCount());
        assertEquals(LongPosition.fromLatitudeLongitude(48.15, 17.11), data.getWaypoint(0).getMapSel().getPosition());
        assertEquals(kosice, data.getWaypoint(1).getMapSel().getPosition());
        // The native route engine must also hold a valid route afterwards.
        assertTrue(RouteManager.nativeExistValidRoute());
    }
}
