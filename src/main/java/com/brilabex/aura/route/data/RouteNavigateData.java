package com.brilabex.aura.route.data;

import android.content.Context;

import com.brilabex.aura.map.data.map_selection.MapSelection;
import com.brilabex.aura.search.model.data.SearchLocationData;

import java.util.ArrayList;
import java.util.List;

/**
 * The waypoints of the route being planned, shared by the screens of one application.
 */
public class RouteNavigateData {

    private static RouteNavigateData sInstance;
    private static Context sApplicationContext;

    private final List<SearchLocationData> mWaypoints = new ArrayList<>();

    private RouteNavigateData() {
    }

    public static synchronized RouteNavigateData getInstance(Context context) {
        final Context applicationContext = context.getApplicationContext();
        // A different application context gets a fresh, empty instance and the old waypoints are
        // dropped.
        if (sInstance == null || sApplicationContext != applicationContext) {
            sInstance = new RouteNavigateData();
            sApplicationContext = applicationContext;
        }
        return sInstance;
    }

    public void clearRouteWaypoints(Context context) {
        mWaypoints.clear();
    }

    /**
     * Inserts a waypoint at the given place of the route; an index past the end appends it.
     */
    public void insertNewWaypoint(int index, MapSelection selection, Context context) {
        // The index is clamped: a negative index inserts at the front and one past the end
        // appends; for example, with size 2 an index of 5 gives 2.
        final int at = Math.max(0, Math.min(index, mWaypoints.size()));
        mWaypoints.add(at, new SearchLocationData(selection));
    }

    /**
     * Appends a waypoint with no location yet.
     *
     * @return its index
     */
    public int insertEmptyWaypoint() {
        mWaypoints.add(new SearchLocationData());
        return mWaypoints.size() - 1;
    }

    /**
     * @return the waypoint at the index, or null when there is none
     */
    public SearchLocationData getWaypoint(int index) {
        return index >= 0 && index < mWaypoints.size() ? mWaypoints.get(index) : null;
    }

    public int getWaypointCount() {
        return mWaypoints.size();
    }
}
