package com.brilabex.aura.route;

import com.brilabex.aura.engine.NativeEngine;
import com.brilabex.aura.helper.ObjectHandler;
import com.brilabex.aura.map.PositionInfo;
import com.brilabex.aura.map.data.map_selection.MapSelection;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the navigation engine's route bridge (the native engine is not part of this
 * build). It keeps the saved itineraries (waypoints by itinerary path) and the current route in
 * memory; a route is valid when it has at least two waypoints and installed maps cover each of
 * them. RouteSummary cancels it.
 */
public class RouteManager {

    public enum RouteComputeMode {
        MODE_CAR,
        MODE_PEDESTRIAN
    }

    private static final Map<String, MapSelection[]> sItineraries = new HashMap<>();
    private static MapSelection[] sRoute;

    static {
        NativeEngine.registerState(() -> {
            sItineraries.clear();
            sRoute = null;
        });
    }

    private RouteManager() {
    }

    public static synchronized boolean nativeExistValidRoute() {
        NativeEngine.getContext();
        return sRoute != null;
    }

    public static void nativeExistValidRouteAsync(ObjectHandler.ResultListener<Boolean> listener) {
        ObjectHandler.post(listener, nativeExistValidRoute());
    }

    /**
     * Computes the route through the waypoints; it becomes the current route when valid.
     *
     * @param listener told on the main looper whether the route is valid
     */
    public static void nativeComputeRouteAsync(MapSelection[] waypoints, RouteComputeMode mode,
                                               ObjectHandler.ResultListener<Boolean> listener) {
        final boolean valid = waypoints != null && waypoints.length >= 2 && firstWithoutMap(waypoints) == -1;
        synchronized (RouteManager.class) {
            NativeEngine.getContext();
            sRoute = valid ? waypoints.clone() : null;
        }
        ObjectHandler.post(listener, valid);
    }

    static synchronized void cancelRoute() {
        NativeEngine.getContext();
        sRoute = null;
    }

    /**
     * Saves the waypoints as the itinerary at the path, replacing what it held.
     */
    public static synchronized void nativeWriteIntineraryWaypoints(String path, MapSelection[] waypoints) {
        NativeEngine.getContext();
        sItineraries.put(path, waypoints.clone());
    }

    /**
     * @return the itinerary's waypoints, none for an unknown path
     */
    public static synchronized MapSelection[] nativeReadIntineraryWaypoints(String path) {
        NativeEngine.getContext();
        final MapSelection[] waypoints = sItineraries.get(path);
        return waypoints != null ? waypoints.clone() : new MapSelection[0];
    }

    /**
     * @return -1 when installed maps cover every waypoint of the itinerary, else the index of the
     * first waypoint they do not cover (0 for an empty or unknown itinerary)
     */
    public static int nativeItinerarHasValidPos(String path) {
        final MapSelection[] waypoints = nativeReadIntineraryWaypoints(path);
        return waypoints.length == 0 ? 0 : firstWithoutMap(waypoints);
    }

    private static int firstWithoutMap(MapSelection[] waypoints) {
        for (int i = 0; i < waypoints.length; i++) {
            if (waypoints[i] == null || !PositionInfo.nativeHasNavSel(waypoints[i].getPosition())) {
                return i;
            }
        }
        return -1;
    }
}
