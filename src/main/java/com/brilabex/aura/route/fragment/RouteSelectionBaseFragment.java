package com.brilabex.aura.route.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilabex.aura.fragments.AbstractScreenFragment;
import com.brilabex.aura.helper.SToast;
import com.brilabex.aura.map.data.map_selection.MapSelection;
import com.brilabex.aura.route.RouteManager;
import com.brilabex.aura.route.data.RouteNavigateData;
import com.brilabex.aura.search.model.data.SearchLocationData;
import com.brilabex.aura_voucher.R;

/**
 * The route screen: lists the waypoints of the planned route (RouteNavigateData), or of the saved
 * itinerary it was opened with, in order, and computes the route through them with the compute
 * mode it was opened with (car when none). The map is not rebuilt.
 */
public class RouteSelectionBaseFragment extends AbstractScreenFragment {

    /**
     * @return the route screen class to open
     */
    public static Class<? extends RouteSelectionBaseFragment> getActiveRouteSelectionClass() {
        // Always this class.
        return RouteSelectionBaseFragment.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screens above in the overlay layer close, so the route is what the user sees.
        if (!getFragmentManager().isStateSaved()) {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // Missing arguments count as empty: no itinerary, and car mode.
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final RouteNavigateData data = RouteNavigateData.getInstance(getActivity());
        if (args.getString("itinerary") != null) {
            // Saved waypoint i goes in at index i, so the itinerary comes first, in its order,
            // ahead of any waypoints already planned.
            final MapSelection[] saved = RouteManager.nativeReadIntineraryWaypoints(args.getString("itinerary"));
            for (int i = 0; i < saved.length; i++) {
                data.insertNewWaypoint(i, saved[i], getActivity());
            }
        }
        // A snapshot of the waypoints at this point; later changes to the data do not alter this
        // computation.
        final MapSelection[] waypoints = new MapSelection[data.getWaypointCount()];
        for (int i = 0; i < waypoints.length; i++) {
            waypoints[i] = data.getWaypoint(i).getMapSel();
        }
        // Null when no mode was given, in which case car is used.
        final RouteManager.RouteComputeMode mode = (RouteManager.RouteComputeMode) args.getSerializable("compute_mode");
        RouteManager.nativeComputeRouteAsync(waypoints, mode != null ? mode : RouteManager.RouteComputeMode.MODE_CAR, valid -> {
            // The callback may arrive after the fragment has left its activity, so getActivity()
            // is checked before showing the toast.
            if (!valid && getActivity() != null) {
                SToast.makeText(getActivity(), R.string.anui_error_compute_csEDiscontinuousNetwork, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_route_selection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mToolbar.setTitle(R.string.anui_route_selection_title);
        final Bundle args = getArguments();
        if (args != null && args.getSerializable("compute_mode") != null) {
            // The subtitle is the mode's toString().
            mToolbar.setSubtitle(String.valueOf(args.getSerializable("compute_mode")));
        }
        final LinearLayout waypointsView = view.findViewById(R.id.routeWaypoints);
        final RouteNavigateData data = RouteNavigateData.getInstance(getActivity());
        // Rows are built once, from the data as it is when the view is created.
        for (int i = 0; i < data.getWaypointCount(); i++) {
            final TextView waypointView = new TextView(getContext());
            // These values are pixels, not dp.
            waypointView.setPadding(0, 16, 0, 16);
            waypointView.setTextColor(ContextCompat.getColor(getContext(), R.color.oxford_blue));
            waypointView.setText(getWaypointText(data.getWaypoint(i)));
            waypointsView.addView(waypointView);
        }
    }

    /**
     * The waypoint's chosen name, else its position, else empty for a waypoint not chosen yet.
     */
    private static String getWaypointText(SearchLocationData waypoint) {
        if (waypoint.getDisplayName() != null) {
            return waypoint.getDisplayName();
        }
        final MapSelection mapSel = waypoint.getMapSel();
        return mapSel != null && mapSel.getPosition() != null ? mapSel.getPosition().toString() : "";
    }
}
