/*
 * Lists the user's trips from Realm results that the base adapter keeps updated. When the results
 * are empty, it shows one placeholder row: the empty screen if setTripsSynced was given true,
 * otherwise a tutorial. Trip rows show the trip name, a start-to-end subtitle and a missing-maps
 * mark, checked against the installed ISO codes read once when the adapter is built. Taps report
 * the row position to the OnTripClickListener, and Back or a configuration change is forwarded
 * here by the host.
 */
package com.brilabex.aura.favorites.pager.trips;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilabex.aura.helper.UiUtils;
import com.brilabex.aura.network.ComponentManager;
import com.brilabex.aura.resources.ResourceManager;
import com.brilabex.aura.travel.api.BrilabexTravelTripDetail;
import com.brilabex.aura.views.TutorialView;
import com.brilabex.aura.views.font_specials.SClearableEditText;
import com.brilabex.aura.views.font_specials.STextView;
import com.brilabex.aura_voucher.R;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TripsAdapter extends RealmRecyclerViewAdapter<BrilabexTravelTripDetail, RecyclerView.ViewHolder> {

    /**
     * Read once when the adapter is created and reused for each trip row's missing-maps check.
     */
    private final Set<String> mInstalledIsoCodes = ComponentManager.getInstalledIsoCodes();
    private final OnTripClickListener mTripClickListener;
    private boolean mTripsSynced;
    private SClearableEditText mActualEmailEdit;

    public interface OnTripClickListener {
        void onTripClick(int position);
    }

    public TripsAdapter(OrderedRealmCollection<BrilabexTravelTripDetail> data, OnTripClickListener tripClickListener) {
        // The true argument turns on the base adapter's auto-update, so it listens to the
        // collection itself and refreshes rows on changes.
        super(data, true);
        mTripClickListener = tripClickListener;
    }

    // 0 = trip item, 1 = empty screen, 2 = not synced tutorial
    @Override
    public int getItemViewType(int position) {
        // An empty collection means the single row is a placeholder, and the sync flag chooses
        // which one.
        if (getData() != null && getData().size() <= 0) {
            return mTripsSynced ? 1 : 2;
        } else {
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        // Returns one row for the placeholder when the data is null or empty; otherwise it returns
        // the collection size, for example three trips give three rows of type 0.
        return getData() != null && !getData().isEmpty() ? super.getItemCount() : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context ctx = parent.getContext();
        switch (viewType) {
            case 0: {
                final View view = LayoutInflater.from(ctx).inflate(R.layout.trip_item, parent, false);
                return new TripViewHolder(view);
            }
            case 1:
                final View view = LayoutInflater.from(ctx).inflate(R.layout.layout_trips_no_results, parent, false);
                ((STextView) view.findViewById(R.id.tripsEmptyScreenText)).setText(
                        ResourceManager.getCoreString(ctx, R.string.anui_favorites_trips_empty_text));
                // The empty-screen row is never bound; its text is set once here.
                return new RecyclerView.ViewHolder(view) {};
            case 2:
                final TutorialView tutorialView = new TutorialView(ctx);
                // Makes the tutorial fill the whole list area.
                tutorialView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.MATCH_PARENT));
                tutorialView.setClipToPadding(false);
                return new NotSyncedViewHolder(tutorialView);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only trip rows need binding, because both placeholders are static.
        switch (getItemViewType(position)) {
            case 0:
                ((TripViewHolder)holder).update(getItem(position));
                break;
        }
    }

    public void setTripsSynced(boolean tripsSynced) { mTripsSynced = tripsSynced; }

    private boolean isNotSyncedScreenShown() {
        // The placeholder is always at position 0, so that row's type shows which screen is
        // displayed.
        return getItemViewType(0) == 2;
    }

    public void onConfigurationChanged() {
        if (isNotSyncedScreenShown()) {
            // Marks the tutorial row as changed so the RecyclerView refreshes it for the new
            // configuration; trip rows and the empty screen are left alone.
            notifyItemChanged(0);
        }
    }

    public boolean onBackPressed() {
        // Consumes Back only to clear focus from the email field on the tutorial; returning false
        // lets the host handle it.
        if (isNotSyncedScreenShown() && mActualEmailEdit != null && mActualEmailEdit.hasFocus()) {
            mActualEmailEdit.clearFocus();
            return true;
        }
        return false;
    }

    private class TripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView mTitleView;
        private final TextView mSubtitleView;
        private final View mMissingMapsView;

        private TripViewHolder(View itemView) {
            super(itemView);
            mTitleView = itemView.findViewById(R.id.tripTitle);
            mSubtitleView = itemView.findViewById(R.id.tripSubtitle);
            mMissingMapsView = itemView.findViewById(R.id.tripMissingMaps);
            itemView.setOnClickListener(this);
        }

        public void update(BrilabexTravelTripDetail tripDetail) {
            mTitleView.setText(tripDetail.getName());
            String subtitle = tripDetail.getStart();
            final String endPlace = tripDetail.getEnd();
            if (!TextUtils.isEmpty(endPlace)) {
                // With start "A" and end "B" the subtitle is "A - B"; when the two are equal, or
                // the start is empty, the end is not appended.
                if (!TextUtils.isEmpty(subtitle) && !endPlace.equals(subtitle)) {
                    subtitle += " - " + endPlace;
                }
            }
            mSubtitleView.setText(subtitle);
            // An empty subtitle is hidden instead of leaving a blank line.
            UiUtils.makeViewVisible(mSubtitleView, !TextUtils.isEmpty(subtitle), true);
            // The mark shows when getMissingMaps, checked against the installed codes, returns any
            // entries.
            UiUtils.makeViewVisible(mMissingMapsView, tripDetail.getMissingMaps(mInstalledIsoCodes).size() > 0, true);
        }

        @Override
        public void onClick(View v) {
            // Reads the position at tap time, so it matches the current data after earlier inserts
            // or removals.
            mTripClickListener.onTripClick(getAdapterPosition());
        }
    }

    private static class NotSyncedViewHolder extends RecyclerView.ViewHolder {

        /**
         * The three slides are shown in this order and shared by every tutorial holder.
         */
        private static final List<TutorialView.Slide> TUTORIAL_SLIDES = new ArrayList<TutorialView.Slide>() {{
            add(new TutorialView.Slide(R.string.anui_favorites_trips_travel_not_synced_tutorial_1_text, R.drawable.pc));
            add(new TutorialView.Slide(R.string.anui_favorites_trips_travel_not_synced_tutorial_2_text, R.drawable.pc_to_phone));
            add(new TutorialView.Slide(R.string.anui_favorites_trips_travel_not_synced_tutorial_3_text, R.drawable.phone));
        }};

        NotSyncedViewHolder(TutorialView itemView) {
            super(itemView);
            itemView.setItems(TUTORIAL_SLIDES);
        }
    }
}
