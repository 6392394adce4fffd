package com.brilabex.aura.drive;

import android.app.Activity;
import android.os.Bundle;

import com.brilabex.aura.activity.utils.Fragments;
import com.brilabex.aura.map.data.map_selection.MapSelection;
import com.brilabex.aura.route.RouteManager;
import com.brilabex.aura.route.RouteSummary;
import com.brilabex.aura.route.data.RouteNavigateData;
import com.brilabex.aura.route.fragment.RouteSelectionBaseFragment;
import com.brilabex.aura_voucher.R;

/**
 * Drives to home or work: a car route from one place to the other on the route screen.
 */
public final class HomeWorkDriveUtils {

    private HomeWorkDriveUtils() {
    }

    /**
     * Replaces the waypoints with from and to, and opens route selection in the base layer.
     *
     * @param source where the drive was started, handed to route selection
     */
    public static void computeRoute(Activity activity, MapSelection from, MapSelection to, String source) {
        // A route being computed or driven is dropped first, so the route holds only these two.
        RouteSummary.nativeCancelRouteAsync();
        // Cancelling comes first so that the cleared waypoint list is not used by an earlier
        // computation.
        final RouteNavigateData data = RouteNavigateData.getInstance(activity);
        // Cleared first so that indexes 0 and 1 are the only waypoints.
        data.clearRouteWaypoints(activity);
        data.insertNewWaypoint(0, from, activity);
        data.insertNewWaypoint(1, to, activity);

        final Bundle args = new Bundle();
        // The compute mode is always car, whatever the source.
        args.putSerializable("compute_mode", RouteManager.RouteComputeMode.MODE_CAR);
        args.putString("source", source);

        // Only one route selection screen stays on the back stack.
        Fragments.clearBackStack(activity, "fragment_route_selection_tag", true);
        // The tag must match the one cleared above. This screen replaces whatever is in the base
        // layer and is not itself added to the back stack.
        Fragments.getBuilder(activity, R.id.layer_base)
                .forClass(RouteSelectionBaseFragment.getActiveRouteSelectionClass())
                .withTag("fragment_route_selection_tag")
                .setData(args)
                .replace();
    }
}
