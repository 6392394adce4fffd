package com.brilabex.aura.fragments;

import android.app.Activity;
import android.os.Bundle;

import com.brilabex.aura.activity.utils.Fragments;
import com.brilabex.aura.map.data.map_selection.MapSelection;
import com.brilabex.aura.route.data.RouteNavigateData;
import com.brilabex.aura.route.fragment.RouteSelectionBaseFragment;
import com.brilabex.aura_voucher.R;

/**
 * Base of the search screens.
 */
public abstract class AbstractScreenSearchFragment extends AbstractScreenFragment {

    /**
     * Adds the selection to the route being planned as a stop before its destination and opens
     * the route screen with it.
     */
    public static void goToSearchOnRoute(Activity activity, MapSelection mapSel) {
        final RouteNavigateData data = RouteNavigateData.getInstance(activity);
        // Inserts one before the last waypoint, so the destination stays last. Three waypoints
        // give index 2, and max keeps an empty route at 0.
        data.insertNewWaypoint(Math.max(0, data.getWaypointCount() - 1), mapSel, activity);
        final Bundle args = new Bundle();
        args.putString("source", "search on route");
        // The route screen's entries under this tag are cleared before it is added again under the
        // same tag.
        Fragments.clearBackStack(activity, "fragment_route_selection_tag", true);
        Fragments.getBuilder(activity, R.id.layer_base)
                .forClass(RouteSelectionBaseFragment.getActiveRouteSelectionClass())
                .withTag("fragment_route_selection_tag")
                .setData(args)
                .replace();
    }
}
