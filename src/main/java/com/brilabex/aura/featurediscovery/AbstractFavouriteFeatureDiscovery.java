/*
 * Handles the item a user picks on the favorites screen and sends it on to the right next screen,
 * and also offers helpers that open that favorites screen and show a highlighting tooltip over a
 * view. goToFavorites registers this object as the screen's callback, so the chosen item comes
 * back through onFavoritesFragmentResult. Saved routes reset the waypoints and open route
 * selection with the itinerary path. Bookmarks and contacts open the full-text search result
 * overlay. Any other item is checked asynchronously, then either searched along the existing route
 * or turned into a single destination waypoint before route selection opens.
 */
package com.brilabex.aura.featurediscovery;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.brilabex.aura.activity.utils.Fragments;
import com.brilabex.aura.data.PlaceInfo;
import com.brilabex.aura.favorites.fragment.FavoritesFragment;
import com.brilabex.aura.favorites.fragment.FavoritesFragmentResultCallback;
import com.brilabex.aura.fragments.AbstractScreenSearchFragment;
import com.brilabex.aura.helper.SToast;
import com.brilabex.aura.map.PositionInfo;
import com.brilabex.aura.map.data.map_selection.MapSelection;
import com.brilabex.aura.resources.ResourceManager;
import com.brilabex.aura.route.RouteManager;
import com.brilabex.aura.route.RouteSummary;
import com.brilabex.aura.route.data.RouteNavigateData;
import com.brilabex.aura.route.fragment.RouteSelectionBaseFragment;
import com.brilabex.aura.search.FTSFragmentFactory;
import com.brilabex.aura.search.model.data.BookmarksListItem;
import com.brilabex.aura.search.model.data.ContactListItem;
import com.brilabex.aura.search.model.data.FavoritesItem;
import com.brilabex.aura.search.model.data.ListItem;
import com.brilabex.aura.search.model.data.RouteListItem;
import com.brilabex.aura.search.model.data.SearchLocationData;
import com.brilabex.aura_voucher.R;

public abstract class AbstractFavouriteFeatureDiscovery implements FavoritesFragmentResultCallback {
    protected final Activity mActivity;

    public AbstractFavouriteFeatureDiscovery(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onFavoritesFragmentResult(final FavoritesItem result) {

        // A null result ends handling with no navigation.
        if (result == null)
            return;

        // Fetched once and captured by the async callbacks below, so the waypoint changes made
        // there act on this same instance.
        final RouteNavigateData data = RouteNavigateData.getInstance(mActivity);
        final Bundle args = new Bundle();
        // "source" is set for every branch, but only the route-selection paths pass args on; the
        // bookmark and contact branches build their own bundle.
        args.putString("source", "favorites");
        if (result instanceof RouteListItem) {
            // Waypoints are cleared and pending route computation is cancelled before the
            // itinerary is handed over, so route selection starts only from the saved route.
            data.clearRouteWaypoints(mActivity);
            RouteSummary.nativeCancelRouteAsync();
            args.putString("itinerary", ((RouteListItem) result).getItinerarPath());
            goToRouteSelectionFragment(args);
        } else if (result instanceof BookmarksListItem) {
            BookmarksListItem bookmarksListItem = (BookmarksListItem) result;
            Bundle bundle = new Bundle();
            bundle.putString("title", bookmarksListItem.getDisplayName());
            // Bookmarks build their selection from the stored position, while contacts below use
            // getMapSel directly.
            MapSelection mapSelection = MapSelection.createSelectionFromPosition(bookmarksListItem.getLongPosition());
            bundle.putParcelable("search_selection", mapSelection);
            bundle.putString("infinario_source", "favorites tab");
            bundle.putString("infinario_category", "POI");
            // The place info carries only the POI category and address summary; the contact branch
            // passes 0 as the category.
            bundle.putParcelable("place_info", new PlaceInfo(null, bookmarksListItem.getPoiCategory(), null, bookmarksListItem.getAddressSummary(mActivity), null, null, null));
            // Opens in the same overlay container as favorites and joins the back stack, so going
            // back returns to the replaced screen.
            Fragments.getBuilder(mActivity, R.id.layer_overlay)
                    .forClass(FTSFragmentFactory.getFTSResultFragment(false,false))
                    .withTag("full_text_search_result")
                    .setData(bundle)
                    .addToBackStack(true)
                    .replace();
        } else if (result instanceof ContactListItem) {
            Bundle bundle = new Bundle();
            bundle.putString("title", result.getDisplayName());
            bundle.putParcelable("search_selection", result.getMapSel());
            bundle.putParcelable("place_info", new PlaceInfo(null, 0, null, result.getAddressSummary(mActivity), null, null, null));
            Fragments.getBuilder(mActivity, R.id.layer_overlay)
                    .forClass(FTSFragmentFactory.getFTSResultFragment(false,false))
                    .withTag("full_text_search_result")
                    .setData(bundle)
                    .addToBackStack(true)
                    .replace();
        } else {
            // If the position has no navigation selection, a long toast reports the error and
            // nothing else happens.
            PositionInfo.nativeHasNavSelAsync(result.getLongPosition(), hasNavSel -> {
                if (!hasNavSel) {
                    SToast.makeText(mActivity, R.string.anui_error_compute_csEDiscontinuousNetwork, Toast.LENGTH_LONG).show();
                    return;
                }

                // With a valid route already present, the item is searched along that route
                // instead of replacing it.
                RouteManager.nativeExistValidRouteAsync(existValid -> {
                    if (existValid) {
                        AbstractScreenSearchFragment.goToSearchOnRoute(mActivity, result.getMapSel());
                    } else {
                        data.clearRouteWaypoints(mActivity);
                        // The returned index is used to fetch the new waypoint; if that gives
                        // null, filling is skipped but route selection still opens.
                        final int insertedIndex = data.insertEmptyWaypoint();
                        final SearchLocationData searchData = data.getWaypoint(insertedIndex);
                        if (searchData != null) {
                            searchData.clearAllLocationData(mActivity);
                            searchData.setAsTerminalBubble(true);

                            // Entries are applied in array order, each selection followed by a
                            // subtype shift, so three entries fill three successive subtypes; a
                            // null array leaves the waypoint cleared.
                            final ListItem[] items = PositionInfo.nativeGetPositionSearchEntries(result.getMapSel());
                            if (items != null) {
                                for (ListItem item : items) {
                                    searchData.setSelectedItem(item);
                                    searchData.shiftToNextSubtype();
                                }
                            }
                        }
                        // args holds only "source" here, so route selection works from the
                        // waypoint set up above.
                        goToRouteSelectionFragment(args);
                    }
                });
            });
        }
    }

    /**
     * Replaces the base layer without a back-stack entry, unlike the overlay screens.
     */
    private void goToRouteSelectionFragment(Bundle args) {
        Fragments.getBuilder(mActivity, R.id.layer_base)
                .forClass(RouteSelectionBaseFragment.getActiveRouteSelectionClass())
                .withTag("fragment_route_selection_tag")
                .setData(args)
                .replace();
    }

    public void goToFavorites() {
        goToFavorites(null);
    }

    /**
     * args may be null, as from goToFavorites(); setCallback(this) is what routes the picked item
     * to onFavoritesFragmentResult.
     */
    protected void goToFavorites(Bundle args) {
        final Fragments.FragmentBuilder builder = Fragments.getBuilder(mActivity, R.id.layer_overlay);
        builder.forClass(FavoritesFragment.class)
                .withTag("fragment_favorites_tag")
                .addToBackStack(true)
                .setCallback(this)
                .setData(args);
        builder.replace();
    }

    /**
     * Looks up menuItemId in the activity's views and draws a cancelable 60-radius target around
     * it, with title and description text taken from core strings at sizes 18 and 16; the listener
     * receives the tap events.
     */
    protected void runTapTarget(final TapTargetView.Listener listener, int menuItemId, int resIdTitle, int resIdDescription) {
        TapTargetView.showFor(mActivity, TapTarget.forView(mActivity.findViewById(menuItemId),
                ResourceManager.getCoreString(mActivity, resIdTitle), ResourceManager.getCoreString(mActivity, resIdDescription))
                .outerCircleColor(R.color.oxford_blue)
                .textColor(R.color.white)
                .titleTextSize(18)
                .descriptionTextColor(R.color.mystic)
                .descriptionTextSize(16)
                .dimColor(R.color.black)
                .drawShadow(false)
                .cancelable(true)
                .tintTarget(true)
                .transparentTarget(true)
                .targetRadius(60), listener);
    }
}
