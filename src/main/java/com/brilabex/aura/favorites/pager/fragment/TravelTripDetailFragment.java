/*
 * Shows one stored trip as a list of day headers followed by their itinerary items, keeps that
 * list current, and lets the user open a place, preview a day's route, sync by swiping, and
 * download the maps the trip needs but lacks. onCreate reads the trip id and opens Realm,
 * onViewCreated builds the list and starts an async query, and each Realm change to the trip
 * detail runs onChange, which recomputes missing maps, the button state and the adapter items. A
 * button click requests store entries for the missing ISO codes, onListLoaded offers them in a
 * dialog, and accepted components are tracked in a shared map that component events update.
 * onDestroy cancels a pending list request, removes listeners and closes Realm.
 */
package com.brilabex.aura.favorites.pager.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brilabex.aura.activity.NaviNativeActivity;
import com.brilabex.aura.activity.utils.Fragments;
import com.brilabex.aura.analytics.InfinarioAnalyticsLogger;
import com.brilabex.aura.data.LongPosition;
import com.brilabex.aura.data.PlaceInfo;
import com.brilabex.aura.favorites.pager.trips.TripDayHeader;
import com.brilabex.aura.favorites.pager.trips.TripItineraryAdapter;
import com.brilabex.aura.fragments.AbstractScreenFragment;
import com.brilabex.aura.helper.EventReceivers.ComponentEventsReceiver;
import com.brilabex.aura.helper.SToastError;
import com.brilabex.aura.helper.interfaces.ComponentsListener;
import com.brilabex.aura.map.PositionInfo;
import com.brilabex.aura.map.data.map_selection.MapSelection;
import com.brilabex.aura.network.ComponentManager;
import com.brilabex.aura.network.ConnectionManager;
import com.brilabex.aura.resources.ResourceManager;
import com.brilabex.aura.route.RouteManager;
import com.brilabex.aura.route.RouteSummary;
import com.brilabex.aura.route.data.RouteNavigateData;
import com.brilabex.aura.route.fragment.RouteSelectionBaseFragment;
import com.brilabex.aura.search.FTSFragmentFactory;
import com.brilabex.aura.store.data.ComponentEntry;
import com.brilabex.aura.store.data.ComponentGroupEntry;
import com.brilabex.aura.store.data.OfflineMapEntry;
import com.brilabex.aura.store.data.StoreEntry;
import com.brilabex.aura.tracker.TrackerUtils;
import com.brilabex.aura.travel.BrilabexTravelDownloader;
import com.brilabex.aura.travel.TravelSyncCallback;
import com.brilabex.aura.travel.api.BrilabexTravelItineraryItem;
import com.brilabex.aura.travel.api.BrilabexTravelLocation;
import com.brilabex.aura.travel.api.BrilabexTravelPlace;
import com.brilabex.aura.travel.api.BrilabexTravelTransportDetail;
import com.brilabex.aura.travel.api.BrilabexTravelTripDay;
import com.brilabex.aura.travel.api.BrilabexTravelTripDetail;
import com.brilabex.aura.utils.DownloadProgressManager;
import com.brilabex.aura.utils.RealmUtils;
import com.brilabex.aura.views.DownloadMissingMapsView;
import com.brilabex.aura.views.helper.DividerItemDecoration;
import com.brilabex.aura_voucher.R;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves as its own listener for swipe refresh, adapter clicks, component store events, sync
 * completion and Realm changes of the trip detail object.
 */
public class TravelTripDetailFragment extends AbstractScreenFragment implements SwipeRefreshLayout.OnRefreshListener,
        TripItineraryAdapter.OnClickListener,
        ComponentsListener,
        TravelSyncCallback,
        RealmChangeListener<BrilabexTravelTripDetail> {

    private TripItineraryAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Realm mRealm;
    /**
     * Live result of the latest async query; loadTripAsync replaces it, and it is the only object
     * this fragment adds itself to as change listener.
     */
    private BrilabexTravelTripDetail mTripDetail;

    /**
     * Value matched against the "mId" field; a required argument, so onCreate throws when it is
     * absent.
     */
    private String mTripDetailId;
    private DownloadMissingMapsView mMissingMapsButton;
    /**
     * Passed to getMissingMaps on every valid change.
     */
    private Set<String> mInstalledIsoCodes;
    private CoordinatorLayout mRootView;
    /**
     * ISO codes the trip needs that are not installed; replaced on each valid change, shortened by
     * onMapAdded, and sent as is to the store list request.
     */
    private List<String> mMissingMaps = new ArrayList<>();
    /**
     * Set when an invalid result triggers one more query and cleared when a valid result arrives;
     * a second invalid result while it is set leaves the screen by back press.
     */
    private boolean mCheckingTripValidity = false;
    /**
     * Counts finished installs of the current batch; compared with mTotalMaps in
     * onInstallFinished.
     */
    private int mInstalledMaps = 0;
    private int mTotalMaps = 0;
    /**
     * Component id to entry for the maps of the current download batch; button progress is
     * averaged over these entries, and a click in state 3 uninstalls each of them.
     */
    private final Map<String, ComponentEntry> mInstallingMapsProgress = new HashMap<>();
    /**
     * True only while a store list request is outstanding, so onDestroy knows there is something
     * to cancel.
     */
    private boolean mIsLoadingMissingMaps = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInstalledIsoCodes = ComponentManager.getInstalledIsoCodes();

        // getArguments must not be null here; the id comes under the key "key-trip-detail-id".
        mTripDetailId = getArguments().getString("key-trip-detail-id", null);
        if (mTripDetailId == null) {
            throw new IllegalArgumentException("missing trip detail id");
        }

        // When Realm cannot be opened an error toast shows but the fragment carries on;
        // loadTripAsync then queries nothing and the list stays empty.
        mRealm = RealmUtils.getRealm(getContext());
        if (mRealm == null) {
            SToastError.makeText(getContext(), R.string.anui_webview_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_travel_trip_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRootView = view.findViewById(R.id.trip_detail);
        // The adapter reports item and route clicks back through this fragment's OnClickListener
        // methods.
        mAdapter = new TripItineraryAdapter(this);
        RecyclerView recyclerView = view.findViewById(R.id.recycleView);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(getContext(),
                R.drawable.divider_trips)));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = view.findViewById(R.id.tripDetailSwipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // Component events start arriving from here; the matching unregister call is in onDestroy.
        ComponentEventsReceiver.registerEventsListener(this);

        mMissingMapsButton = view.findViewById(R.id.tripDetailMissingMapsButton);
        mMissingMapsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMissingMapsButtonClicked();
            }
        });

        // Items appear only once onChange fires for the query result.
        loadTripAsync();
    }

    /**
     * We have to first create new list that will persist original order of days and will complete
     * list of items to display.
     *
     * @param tripDetail object with trip data.
     * @return properly ordered list of items to display.
     */
    protected List<Object> loadAdapterItemsFromTripDetail(BrilabexTravelTripDetail tripDetail) {
        List<Object> items = new ArrayList<>();
        RealmList<BrilabexTravelTripDay> tripDaysSorted = tripDetail.getDays();

        // The loop index, not a count of shown days, goes into each header, so skipped days still
        // use up an index: with days A, null, C the header for C receives 2.
        for (int i = 0; i < tripDaysSorted.size(); i++) {
            BrilabexTravelTripDay day = tripDaysSorted.get(i);
            if (day != null && day.getItinerary() != null) {
                // The third argument is true only when the day has at least one itinerary item.
                items.add(new TripDayHeader(
                        tripDetail.getStartCalendar(),
                        i,
                        !day.getItinerary().isEmpty(),
                        day
                ));

                // Items follow their own header, so the flat list reads header, items, header,
                // items in day order.
                for (BrilabexTravelItineraryItem itineraryItem: day.getItinerary()) {
                    items.add(itineraryItem);
                }
            }
        }

        return items;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is set by a successful list request in onMissingMapsButtonClicked and cleared
        // by onListLoaded or a failed request.
        if (mIsLoadingMissingMaps) {
            ComponentManager.nativeCancelRequest();
        }

        ComponentEventsReceiver.unregisterEventsListener(this);

        // The listener is removed before the Realm opened in onCreate is closed, balancing that
        // open: a closed Realm's objects can no longer be used.
        if (mTripDetail != null) {
            mTripDetail.removeChangeListener(this);
        }

        if (mRealm != null) {
            mRealm.close();
        }
    }

    @Override
    public void onChange(BrilabexTravelTripDetail element) {
        // The missing-map set is recomputed against ISO codes captured once in onCreate, so maps
        // installed since then are only reflected through onMapAdded.
        // The fields of an invalid object can't be read, so the last missing maps stay.
        if (element.isValid()) {
            mMissingMaps = element.getMissingMaps(mInstalledIsoCodes);
        }
        // The adapter gets the list even when the element is invalid, so it keeps showing the last
        // known missing maps.
        mAdapter.setMissingMaps(mMissingMaps);
        // Button state: 3 when any missing map is already being installed by the download manager,
        // 1 when maps are missing but none is installing, 0 when nothing is missing.
        if (mMissingMaps.size() > 0) {
            if (checkDownloadingMissingMaps()) {
                mMissingMapsButton.setState(3);
            } else {
                mMissingMapsButton.setState(1);
            }
        } else {
            mMissingMapsButton.setState(0);
        }

        // A valid live trip fills the list; the first invalid result re-runs the query once;
        // anything else, such as a deleted trip or a second invalid result, closes the screen.
        if (element.isValid() && !element.isDeleted()) {
            mCheckingTripValidity = false;
            mAdapter.setItems(loadAdapterItemsFromTripDetail(element));
            updateToolbarTitle();
        } else if (!element.isValid() && !mCheckingTripValidity) {
            mCheckingTripValidity = true;
            mTripDetail.removeChangeListener(this);
            loadTripAsync();
        } else {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onItineraryItemClick(final BrilabexTravelItineraryItem item) {
        // The map check runs asynchronously. The search-result fragment opens only when the
        // position has map data; an item without a place or location opens nothing.
        if (item.getPlace() == null || item.getPlace().getLocation() == null) {
            return;
        }
        final LongPosition position = item.getPlace().getLocation().toLongPosition();
        // The callback runs later, so getView is read at that time and may differ from when the
        // click happened.
        PositionInfo.nativeHasNavSelAsync(position, hasMap -> {
            if (!hasMap) {
                hideKeyboardAndShowMissingMapsSnackBar(getView());
            } else {
                logTravelTripAction("POI detail shown");

                Bundle args = new Bundle();
                args.putString("title", item.getPlace().getName());
                args.putParcelable("search_selection", MapSelection.createSelectionFromPosition(position));
                // The result fragment gets an empty place info together with a selection built
                // from the position itself.
                args.putParcelable("place_info", PlaceInfo.EMPTY);

                // The same value is sent as both the screen source and the analytics source.
                String source = "Trip POI";
                args.putString("source", source);

                args.putString("infinario_source", source);
                args.putString("infinario_category", "POI");

                // Added to the back stack, so going back returns to the trip list.
                Fragments.getBuilder(getActivity(), R.id.layer_overlay)
                        .forClass(FTSFragmentFactory.getFTSResultFragment(false, false))
                        .withTag("full_text_search_result")
                        .setData(args)
                        .addToBackStack(true)
                        .replace();
            }
        });
    }

    @Override
    public void onShowRouteClick(TripDayHeader tripDayHeader) {
        BrilabexTravelTripDay day = tripDayHeader.getBrilabexTravelTripDay();
        // Transport modes are checked before maps, so a day with an unsupported mode shows that
        // message even when maps are also missing.
        if (!routeContainsSupportedTransportModes(day)) {
            showRouteContainsUnsupportedTransportMode();
        } else if (checkMapsForRouteExist(day)) {
            logTravelTripAction("Entire trip preview shown");
            FragmentActivity activity = getActivity();
            // Any running route computation is cancelled before the waypoints are rebuilt.
            RouteSummary.nativeCancelRouteAsync();
            RouteNavigateData rnd = RouteNavigateData.getInstance(activity);
            // Waypoints are cleared and then inserted in itinerary order at indexes 0, 1, 2 and
            // on; items without a place or location were already dropped, so the indexes stay
            // contiguous.
            rnd.clearRouteWaypoints(activity);

            List<MapSelection> spots = getMapSelectionsFromDay(tripDayHeader);
            for (int i = 0; i < spots.size(); i++) {
                rnd.insertNewWaypoint(i, spots.get(i), activity);
            }

            Bundle routeArgs = new Bundle();
            // The compute mode comes from the first itinerary item that has a transport mode.
            routeArgs.putSerializable("compute_mode",
                    getComputeModeForItinerary(tripDayHeader.getBrilabexTravelTripDay().getItinerary()));
            routeArgs.putString("source", "Entire Trip");

            // Entries under the route-selection tag are cleared first, and unlike the place screen
            // this one replaces the base layer without being added to the back stack.
            Fragments.clearBackStack(activity, "fragment_route_selection_tag", true);
            Fragments.getBuilder(activity, R.id.layer_base)
                    .forClass(RouteSelectionBaseFragment.getActiveRouteSelectionClass())
                    .withTag("fragment_route_selection_tag")
                    .setData(routeArgs)
                    .replace();
        } else {
            showHasMissingMaps();
        }
    }

    /**
     * Sends a "Trip opened" event whose only attribute is the given action, such as "POI detail
     * shown".
     */
    private void logTravelTripAction(final String action) {
        InfinarioAnalyticsLogger.getInstance(getContext()).track(
                "Trip opened",
                new InfinarioAnalyticsLogger.AttributeProvider() {
                    @Override
                    public void fillAttributes(Map<String, Object> attributes) {
                        attributes.put("action", action);
                    }
                });
    }

    protected void loadTripAsync() {
        if (mRealm != null) {
            // A view built again replaces the earlier result, which stops calling back.
            if (mTripDetail != null) {
                mTripDetail.removeChangeListener(this);
            }
            // findFirstAsync returns at once with an object that is not yet loaded; onChange fires
            // when the query finishes, and the object is invalid if no row matches the id.
            mTripDetail = mRealm.where(BrilabexTravelTripDetail.class)
                    .equalTo("mId", mTripDetailId)
                    .findFirstAsync();
            mTripDetail.addChangeListener(this);
        }
    }

    /**
     * The first item with a non-null mode decides: "car" gives car, any other value gives
     * pedestrian. With modes null, "pedestrian", "car" the result is pedestrian; with no mode at
     * all it is car.
     */
    private RouteManager.RouteComputeMode getComputeModeForItinerary(RealmList<BrilabexTravelItineraryItem> itinerary) {
        for (BrilabexTravelItineraryItem item : itinerary) {
            BrilabexTravelTransportDetail transportFromPrevious = item.getTransportFromPrevious();

            if (transportFromPrevious != null) {
                String transportMode = transportFromPrevious.getMode();
                if (transportMode != null) {
                    return transportMode.equals("car") ?
                            RouteManager.RouteComputeMode.MODE_CAR :
                            RouteManager.RouteComputeMode.MODE_PEDESTRIAN;
                }
            }
        }

        return RouteManager.RouteComputeMode.MODE_CAR;
    }

    /**
     * One selection per itinerary item that has both a place and a location, in itinerary order.
     */
    protected List<MapSelection> getMapSelectionsFromDay(TripDayHeader tripDayHeader) {
        final List<MapSelection> spots = new ArrayList<>();

        for (BrilabexTravelItineraryItem item: tripDayHeader.getBrilabexTravelTripDay().getItinerary()) {
            if (item.getPlace() != null) {
                BrilabexTravelLocation location = item.getPlace().getLocation();
                if (location != null) {
                    spots.add(MapSelection.createSelectionFromPosition(location.toLongPosition()));
                }
            }
        }

        return spots;
    }

    @Override
    public void onRefresh() {
        // The spinner started by the swipe is stopped in onTravelSyncCompleted.
        BrilabexTravelDownloader.performSync(getActivity(), this);
    }

    @Override
    public void onTravelSyncCompleted(int errorCode) {
        // Stopped whatever the error code is.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private void updateToolbarTitle() {
        if (mTripDetail != null) {
            // mToolbar is inherited from AbstractScreenFragment.
            mToolbar.setTitle(mTripDetail.getName());
        }
    }

    /**
     * A missing transport or a missing mode counts as supported, so a day with no transport
     * details passes.
     */
    private boolean routeContainsSupportedTransportModes(BrilabexTravelTripDay day) {
        for (BrilabexTravelItineraryItem item: day.getItinerary()) {
            BrilabexTravelTransportDetail transport = item.getTransportFromPrevious();
            if (transport != null && !isTransportModeSupported(transport.getMode())) {
                return false;
            }
        }

        return true;
    }

    private boolean isTransportModeSupported(String mode) {
        return mode == null
                || mode.equals("car")
                || mode.equals("pedestrian");
    }

    /**
     * Checks each located place synchronously and stops at the first one without map data, showing
     * a snack bar itself; places without a location are skipped, so an empty day returns true.
     */
    private boolean checkMapsForRouteExist(BrilabexTravelTripDay day) {
        for (BrilabexTravelItineraryItem item: day.getItinerary()) {
            BrilabexTravelPlace place = item.getPlace();
            if (place != null) {
                BrilabexTravelLocation location = place.getLocation();
                if (location != null) {
                    if (!PositionInfo.nativeHasNavSel(location.toLongPosition())) {
                        hideKeyboardAndShowMissingMapsSnackBar(getView());
                        return false;
                    }
                }
            }
        }

        return true;
    }

    protected void showRouteContainsUnsupportedTransportMode() {
        final View snackbarFriendlyView = getSnackbarFriendlyView();
        // With no suitable view the message is simply not shown.
        if (snackbarFriendlyView != null) {
            Snackbar.make(snackbarFriendlyView,
                    ResourceManager.getCoreString(getActivity(), R.string.anui_favorites_trips_unsupportedVehiclesOnRoute),
                    Snackbar.LENGTH_LONG)
                    .show();
        }
    }

    protected void showHasMissingMaps() {
        final View snackbarFriendlyView = getSnackbarFriendlyView();
        if (snackbarFriendlyView != null) {
            Snackbar.make(snackbarFriendlyView,
                    ResourceManager.getCoreString(getActivity(), R.string.anui_favorites_trips_showRouteButMissingMaps),
                    Snackbar.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Only states 1 and 3 react to a click; clicks in other states do nothing.
     */
    @SuppressLint("SwitchIntDef")
    private void onMissingMapsButtonClicked() {
        switch (mMissingMapsButton.getState()) {
            case 1:
                if (ConnectionManager.nativeIsConnected()) {
                    // Set before the request so a callback that arrives quickly still finds it
                    // set; reset below when the request is not accepted.
                    mIsLoadingMissingMaps = true;
                    boolean requested = ComponentManager.nativeRequestListByIsoCodes(mMissingMaps);
                    if (requested) {
                        // State 2 is not clickable until one of the dialog buttons is pressed.
                        mMissingMapsButton.setState(2);
                        mMissingMapsButton.setClickable(false);
                    } else {
                        mIsLoadingMissingMaps = false;
                        Snackbar.make(mRootView, ResourceManager.getCoreString(mRootView.getContext(),
                                R.string.anui_login_connectError),
                                Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Snackbar.make(mRootView, ResourceManager.getCoreString(mRootView.getContext(),
                            R.string.anui_manage_maps_update_button_no_connection),
                            Snackbar.LENGTH_LONG).show();
                }
                break;
            case 3:
                // Each tracked component of the batch gets nativeUninstall with its id, index and
                // parent index.
                for (Map.Entry<String, ComponentEntry> entry : mInstallingMapsProgress.entrySet()) {
                    ComponentEntry componentEntry = entry.getValue();
                    ComponentManager.nativeUninstall(entry.getKey(), componentEntry.getIndex(), componentEntry.getParentIndex());
                }

                mInstallingMapsProgress.clear();
                // With the batch cleared the button goes to 4 if nothing is missing, otherwise
                // back to 1.
                updateMissingMapsButton();

        }
    }

    @Override
    public void onListLoaded(ArrayList<StoreEntry> entries, Boolean more) {
        // The request is no longer pending once its list arrives; the second argument is not used.
        mIsLoadingMissingMaps = false;
        showDownloadAllMissingCountriesDialog(entries);
    }

    /**
     * Records the component in the tracking map and the install list, counts it in the total and
     * returns its size for summing. A repeated id overwrites its map entry but is still listed and
     * counted again.
     */
    private long addComponentToInstall(ComponentEntry component, List<ComponentEntry> entriesToInstall) {
        mInstallingMapsProgress.put(component.getId(), component);
        mTotalMaps++;
        entriesToInstall.add(component);

        return component.getSize();
    }

    private void showDownloadAllMissingCountriesDialog(List<StoreEntry> entries) {
        // Every dialog starts a fresh batch: counters and tracked entries are reset before the
        // entries are read.
        mTotalMaps = 0;
        mInstalledMaps = 0;
        mInstallingMapsProgress.clear();
        final List<ComponentEntry> entriesToInstall = new ArrayList<>();
        long totalSize = 0;
        // Plain components are taken directly and groups contribute each of their sub-components;
        // other store entry types are ignored.
        for (StoreEntry entry : entries) {
            if (entry instanceof ComponentEntry) {
                totalSize += addComponentToInstall((ComponentEntry) entry, entriesToInstall);
            } else if (entry instanceof ComponentGroupEntry) {
                for (ComponentEntry component : ((ComponentGroupEntry) entry).getSubComponents()) {
                    totalSize += addComponentToInstall(component, entriesToInstall);
                }
            }
        }

        final Context context = getContext();
        // Not cancelable, so the button leaves state 2 only through one of the two dialog buttons.
        new AlertDialog.Builder(context)
                .setMessage(String.format(ResourceManager.getCoreString(context,
                        R.string.anui_travel_sync_download_all_missing_countries), TrackerUtils.getSizeInMbString(totalSize)))
                .setCancelable(false)
                .setPositiveButton(ResourceManager.getCoreString(context,
                        R.string.anui_travel_sync_download_all_missing_countries_download),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logToInfinario("Download");
                                // State 3 stays clickable so the whole batch can be uninstalled
                                // with a click.
                                mMissingMapsButton.setState(3);
                                mMissingMapsButton.setClickable(true);
                                // This sum covers the same components as totalSize and is passed
                                // to the download notification.
                                long size = 0;
                                for (ComponentEntry entryToInstall : entriesToInstall) {
                                    ComponentManager.nativeInstall(entryToInstall.getId(), entryToInstall.getIndex(), entryToInstall.getParentIndex());
                                    size += entryToInstall.getSize();
                                }

                                ((NaviNativeActivity) getActivity())
                                        .registerDownloadProgressNotification(entriesToInstall, true,
                                                "Map download",
                                                "trip",
                                                "", "", size);
                            }
                        })
                .setNegativeButton(ResourceManager.getCoreString(context,
                        R.string.anui_travel_sync_download_all_missing_countries_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logToInfinario("Cancel");
                                dialog.dismiss();
                                // Cancel returns the button to state 1 so the list can be
                                // requested again.
                                mMissingMapsButton.setState(1);
                                mMissingMapsButton.setClickable(true);
                            }
                        })
                .show();
    }

    private void logToInfinario(final String action) {
        // Sends a "Download Missing Countries" event with the button chosen in the dialog as its
        // action.
        InfinarioAnalyticsLogger.getInstance(getContext()).track("Download Missing Countries",
                new InfinarioAnalyticsLogger.AttributeProvider() {
                    @Override
                    public void fillAttributes(Map<String, Object> attributes) {
                        attributes.put("action", action);
                    }
                });
    }

    @Override
    public void onInstallWaiting(String componentId) {
        // unused
    }

    @Override
    public void onInstallFinished(String componentId) {
        // Only components of the current batch count. Each one is set to 100 so the progress
        // average includes it; with two maps the second finish gives 2 >= 2 and the batch is
        // reset.
        if (mInstallingMapsProgress.containsKey(componentId)) {
            mInstallingMapsProgress.get(componentId).setProgress((short) 100);
            mInstalledMaps++;
            if (mInstalledMaps >= mTotalMaps) {
                mInstallingMapsProgress.clear();
                mTotalMaps = 0;
                mInstalledMaps = 0;
            }
        }
    }

    @Override
    public void onDownloadProgressUpdated(String componentId, Short progress, Long current, Long total) {
        // The average is read from the progress stored on the tracked entries, not from the
        // arguments of this call.
        if (mInstallingMapsProgress.containsKey(componentId)) {
            int totalProgressPercents = 0;
            for (Map.Entry<String, ComponentEntry> entry : mInstallingMapsProgress.entrySet()) {
                totalProgressPercents += entry.getValue().getProgress();
            }
            // Each entry contributes 0 to 100, so the sum divided by the entry count is the mean.
            // For example, three maps at 100, 50 and 0 give 150 / 3 = 50. The division is integer
            // division, so the fraction is dropped.
            int percents = totalProgressPercents / mInstallingMapsProgress.size();
            mMissingMapsButton.setProgress(percents);
        }
    }

    @Override
    public void onStoreMessage(String message) {
        // unused
    }

    @Override
    public void onUninstallFinished(String componentId) {
        // unused
    }

    @Override
    public void onConnectionChanged(Boolean connected) {
        // unused
    }

    @Override
    public void onMapAdded(OfflineMapEntry map) {
        // Removes at most the first matching code, then refreshes the button; maps that the trip
        // does not need change nothing.
        for (int i = 0; i < mMissingMaps.size(); i++) {
            if (mMissingMaps.get(i).equals(map.getIso())) {
                mMissingMaps.remove(i);
                updateMissingMapsButton();
                break;
            }
        }
    }

    /**
     * When maps are still missing and a batch is running, the state is left as it is, for example
     * 3.
     */
    private void updateMissingMapsButton() {
        if (mMissingMaps.isEmpty()) {
            mMissingMapsButton.setState(4);
            mMissingMapsButton.setClickable(false);
        } else if (mInstallingMapsProgress.isEmpty()) {
            mMissingMapsButton.setState(1);
            mMissingMapsButton.setClickable(true);
        }
    }

    private boolean checkDownloadingMissingMaps() {
        // Assumes the host activity is a NaviNativeActivity.
        final DownloadProgressManager pm = ((NaviNativeActivity) getActivity()).getDownloadProgressManager();
        if (pm == null) {
            return false;
        }

        // The batch is rebuilt from the download manager: mInstalledMaps is not reset here, only
        // the total. With two installing items of which one has a region in the missing list, one
        // entry is tracked and the method returns true.
        mInstallingMapsProgress.clear();
        mTotalMaps = 0;
        for (ComponentEntry installingItem: pm.getInstallingItems()) {
            for (String missingMapIsoCode: mMissingMaps) {
                if (missingMapIsoCode.equals(installingItem.getRegion())) {
                    mInstallingMapsProgress.put(installingItem.getId(), installingItem);
                    mTotalMaps++;
                }
            }
        }

        return !mInstallingMapsProgress.isEmpty();
    }
}
