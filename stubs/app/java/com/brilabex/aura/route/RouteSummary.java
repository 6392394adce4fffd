package com.brilabex.aura.route;

/**
 * Stand-in for the navigation engine's route summary bridge (the native engine is not part of
 * this build): cancelling drops RouteManager's current route.
 */
public class RouteSummary {

    private RouteSummary() {
    }

    public static void nativeCancelRouteAsync() {
        RouteManager.cancelRoute();
    }
}
