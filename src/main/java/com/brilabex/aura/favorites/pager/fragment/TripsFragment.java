/*
 * Shows the user's trips from a Realm database in a pull-to-refresh list, sorted by start date,
 * and keeps the list in step with a background travel sync. Each time the view is built, it opens
 * an async query, attaches itself as change listener and hands the results to the adapter, then
 * starts a sync. Each completed sync refreshes the screen mode, stops the spinner and posts the
 * next automatic sync on the refresh layout. A manual pull cancels that pending sync before
 * starting its own. The Realm opened in onCreate stays open until onDestroy. State-logging
 * requests that arrive before the first sync completes are queued as a runnable and run on
 * completion.
 */
package com.brilabex.aura.favorites.pager.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilabex.aura.activity.NaviNativeActivity;
import com.brilabex.aura.activity.utils.Fragments;
import com.brilabex.aura.analytics.InfinarioAnalyticsLogger;
import com.brilabex.aura.analytics.providers.TripTabStateInfinarioProvider;
import com.brilabex.aura.favorites.pager.trips.TripsAdapter;
import com.brilabex.aura.fragments.AbstractFragment;
import com.brilabex.aura.helper.interfaces.BackPressedListener;
import com.brilabex.aura.travel.BrilabexTravelDownloader;
import com.brilabex.aura.travel.BrilabexTravelSyncInfo;
import com.brilabex.aura.travel.TravelSyncCallback;
import com.brilabex.aura.travel.api.BrilabexTravelTripDetail;
import com.brilabex.aura.utils.RealmUtils;
import com.brilabex.aura.views.helper.DividerItemDecoration;
import com.brilabex.aura_voucher.R;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.Map;

public class TripsFragment extends AbstractFragment implements SwipeRefreshLayout.OnRefreshListener, TripsAdapter.OnTripClickListener,
        BackPressedListener, TravelSyncCallback, RealmChangeListener<RealmResults<BrilabexTravelTripDetail>> {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Realm mRealm;
    private RealmResults<BrilabexTravelTripDetail> mTrips;
    private TripsAdapter mAdapter;
    /**
     * Mirrors the result of the last updateScreenMode check; getStateForLogging reads it.
     */
    private boolean mTripsSynced = false;

    /**
     * Holds at most one pending logging request; a later logFragmentState call replaces an earlier
     * one that has not run yet.
     */
    private Runnable mStateLoggingRunnable;
    /**
     * False until the first onTravelSyncCompleted, and never reset afterwards.
     */
    private boolean mStateIsReadyForLogging = false;

    /**
     * Posted on the refresh layout so that removeCallbacks in onRefresh and onDestroyView can
     * cancel it; it passes this fragment as the callback, so each automatic sync's completion
     * schedules the next one.
     */
    private final Runnable mAutoRefreshRunnable = () -> BrilabexTravelDownloader.performSync(getContext(), this);

    public static TripsFragment newInstance() {
        return new TripsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Realm must stay open from here until onDestroy, because the trip query,
        // updateScreenMode and the logging state all read through it.
        mRealm = RealmUtils.getRealm(getContext());
        // Assumes the host is a NaviNativeActivity; a non-null host of another type throws
        // ClassCastException on this cast.
        final NaviNativeActivity activity = (NaviNativeActivity) getActivity();
        if (activity != null) {
            activity.registerBackPressedListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trips, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSwipeRefreshLayout = view.findViewById(R.id.tripsSwipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        final RecyclerView recyclerView = view.findViewById(R.id.tripsRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(getContext(), R.drawable.divider_trips)));
        // The async query returns at once, possibly still empty; the change listener updates the
        // screen when results arrive. A view built again replaces the earlier results' listener.
        if (mTrips != null) {
            mTrips.removeChangeListener(this);
        }
        // Results are ordered ascending by the mStartDate field, and adapter positions follow this
        // order, which onTripClick relies on to map a row back to a trip.
        mTrips = mRealm.where(BrilabexTravelTripDetail.class).findAllAsync().sort("mStartDate");
        mTrips.addChangeListener(this);
        mAdapter = new TripsAdapter(mTrips, this);
        recyclerView.setAdapter(mAdapter);
        // Runs before any sync result arrives, so that with no trips yet the adapter can already
        // choose between the empty screen and the tutorial.
        updateScreenMode();
        // The spinner stays visible until onTravelSyncCompleted clears it.
        mSwipeRefreshLayout.setRefreshing(true);
        BrilabexTravelDownloader.performSync(getContext(), this);
    }

    @Override
    public void onDestroyView() {
        // Cancels a pending automatic sync so that it cannot start after the view is gone.
        mSwipeRefreshLayout.removeCallbacks(mAutoRefreshRunnable);
        final NaviNativeActivity activity = (NaviNativeActivity) getActivity();
        if (activity != null) {
            activity.unregisterBackPressedListener(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the listener before the Realm closes so that onChange no longer fires for these
        // results.
        mTrips.removeChangeListener(this);
        mRealm.close();
    }

    @Override
    public void onRefresh() {
        // Drops the scheduled automatic sync so it does not run alongside this manual one; this
        // sync's completion posts a fresh one.
        mSwipeRefreshLayout.removeCallbacks(mAutoRefreshRunnable);
        BrilabexTravelDownloader.performSync(getContext(), this);
    }

    @Override
    public void onChange(RealmResults<BrilabexTravelTripDetail> element) {
        // Called for every change to the trip results, including the first delivery of the async
        // query.
        updateScreenMode();
    }

    /**
     * The user counts as synced once any BrilabexTravelSyncInfo row exists; the adapter uses this to
     * choose between the empty screen and the tutorial.
     */
    private void updateScreenMode() {
        // findFirst returns null when the table has no rows, so any single sync-info row is enough
        // to count as synced.
        mTripsSynced = mRealm.where(BrilabexTravelSyncInfo.class).findFirst() != null;
        mAdapter.setTripsSynced(mTripsSynced);
        // A full refresh is needed because the single placeholder row can switch between view
        // types 1 and 2 even when the trip data has not changed.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTripClick(int position) {
        final Bundle bundle = new Bundle();
        // Works because, while trips exist, adapter row positions map one to one onto mTrips.
        bundle.putString("key-trip-detail-id", mTrips.get(position).getId());
        InfinarioAnalyticsLogger.getInstance(getContext()).track("Trip opened",
                new InfinarioAnalyticsLogger.AttributeProvider() {
                    @Override
                    public void fillAttributes(Map<String, Object> attributes) {
                        attributes.put("action", "Trip detail shown");
                    }
                });
        // Replaces the content of the overlay layer with the trip detail and adds the change to
        // the back stack, so Back returns to this list.
        Fragments.getBuilder(getActivity(), R.id.layer_overlay)
                .forClass(TravelTripDetailFragment.class)
                .withTag("fragment_travel_trip")
                .addToBackStack(true)
                .setData(bundle)
                .replace();
    }

    @Override
    public void onTravelSyncCompleted(int code) {
        // Set before the closed check, so a sync that finishes late still marks logging as ready.
        mStateIsReadyForLogging = true;
        // A sync can finish after onDestroy has closed the Realm, and querying a closed Realm
        // would throw, so the method returns early.
        if (mRealm.isClosed()) {
            return;
        }
        updateScreenMode();
        mSwipeRefreshLayout.setRefreshing(false);
        // schedule the next automatic sync in 5 minutes
        mSwipeRefreshLayout.postDelayed(mAutoRefreshRunnable, 300000L);
        // Runs a logging request that was queued before this sync finished, at most once.
        if (mStateLoggingRunnable != null) {
            mStateLoggingRunnable.run();
            mStateLoggingRunnable = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        mAdapter.onConfigurationChanged();
    }

    @Override
    public boolean onBackPressed() {
        // True means the adapter handled Back by clearing the email field's focus.
        return mAdapter.onBackPressed();
    }

    public String getStateForLogging() {
        // The sync flag is checked first, so a user who is not synced reports "User not synced"
        // even when trip rows exist.
        if (!mTripsSynced) {
            return "User not synced";
        } else if (mTrips.isEmpty()) {
            return "Empty";
        } else {
            return "Trips loaded";
        }
    }

    public void logFragmentState(final String eventName, final boolean fromLocalApp) {
        // The state is read when the runnable runs, not when it is created, so a queued request
        // reports the data as it stands after the sync.
        mStateLoggingRunnable = () -> {
            final String stateName = getStateForLogging();
            InfinarioAnalyticsLogger.getInstance(getContext()).track(eventName, new TripTabStateInfinarioProvider(fromLocalApp) {
                @Override
                protected String getStateName() {
                    return stateName;
                }
            });
        };
        // Before the first sync completes, the request only waits in mStateLoggingRunnable.
        if (mStateIsReadyForLogging) {
            mStateLoggingRunnable.run();
            mStateLoggingRunnable = null;
        }
    }
}
