/*
 * Displays a trip's itinerary as one RecyclerView list in which day-header rows and place rows are
 * interleaved in whatever order the caller passes to setItems. Each item's Java type decides its
 * view type, and the view type decides both the holder that is created and the cast used when
 * binding. Header rows report show-route taps, and place rows report taps on the whole row,
 * through the OnClickListener given at construction. Place rows mark a place whose country ISO
 * code is in the missing-maps list set through setMissingMaps. When that mark is not shown, they
 * show the country name as a subtitle.
 */
package com.brilabex.aura.favorites.pager.trips;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brilabex.aura.helper.UiUtils;
import com.brilabex.aura.map.PositionInfo;
import com.brilabex.aura.travel.api.BrilabexTravelItineraryItem;
import com.brilabex.aura.travel.api.BrilabexTravelPlace;
import com.brilabex.aura.views.font_specials.STextView;
import com.brilabex.aura_voucher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a flat mixed list in which TripDayHeader objects are day headers and
 * BrilabexTravelItineraryItem objects are entries; any other type gets view type -1 and no holder.
 */
public class TripItineraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<Object> mItems = new ArrayList<>();
    private final OnClickListener mClickListener;
    /**
     * Null means no row is marked. Setting it does not notify the list, so the change shows only
     * on the next bind, for example after setItems.
     */
    private List<String> mMissingMaps = null;

    public interface OnClickListener {
        void onShowRouteClick(TripDayHeader tripDayHeader);
        void onItineraryItemClick(BrilabexTravelItineraryItem brilabexTravelItineraryItem);
    }

    public TripItineraryAdapter(OnClickListener clickListener) {
        mClickListener = clickListener;
    }

    public void setMissingMaps(List<String> missingMaps) {
        mMissingMaps = missingMaps;
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list do not
     * affect the rows until setItems is called again.
     */
    public void setItems(List<Object> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        // The case numbers must match the values returned by getItemViewType.
        switch(viewType) {
            case 0: // day header
                viewHolder = new TripDayHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_day_header_item, parent, false));
                break;

            case 1: // itinerary item
                viewHolder = new TripDayItineraryItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_item, parent, false));
                break;

            default:
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Recomputes the view type from the item at this position, so each cast matches the holder
        // type created for that view type.
        switch(getItemViewType(position)) {
            case 0:
                final TripDayHeaderViewHolder tripDayHeaderViewHolder = (TripDayHeaderViewHolder) holder;
                tripDayHeaderViewHolder.update((TripDayHeader) mItems.get(position));
                break;

            case 1:
                final TripDayItineraryItemViewHolder itineraryItemViewHolder = (TripDayItineraryItemViewHolder) holder;
                itineraryItemViewHolder.update((BrilabexTravelItineraryItem) mItems.get(position));
                break;

            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        final Object object = mItems.get(position);
        if (object instanceof TripDayHeader) {
            return 0;
        } else if (object instanceof BrilabexTravelItineraryItem) {
            return 1;
        } else {
            return -1;
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private class TripDayHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Holders are reused, so the header bound last is kept here and a tap reports the row
         * currently on screen.
         */
        private TripDayHeader mTripDayHeader;
        private final STextView mDateView;
        private final View mShowRouteView;

        TripDayHeaderViewHolder(View itemView) {
            super(itemView);
            mDateView = itemView.findViewById(R.id.tripHeaderDate);
            mShowRouteView = itemView.findViewById(R.id.showRoute);
            // Only the show-route control is clickable; a tap elsewhere on the header does
            // nothing.
            mShowRouteView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            mClickListener.onShowRouteClick(mTripDayHeader);
        }

        public void update(TripDayHeader tripDayHeader) {
            mTripDayHeader = tripDayHeader;
            mDateView.setCoreText(tripDayHeader.getDate());
            UiUtils.makeViewVisible(mShowRouteView, tripDayHeader.isShowRouteVisible(), true);
        }
    }

    private class TripDayItineraryItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private BrilabexTravelItineraryItem mItineraryItem;
        private final View mMissingMapsView;
        private final STextView mTitleView;
        private final STextView mSubtitleView;

        TripDayItineraryItemViewHolder(View itemView) {
            super(itemView);
            ((ImageView)itemView.findViewById(R.id.tripIcon)).setImageResource(R.drawable.ic_pin);
            mMissingMapsView = itemView.findViewById(R.id.tripMissingMaps);
            mTitleView = itemView.findViewById(R.id.tripTitle);
            mSubtitleView = itemView.findViewById(R.id.tripSubtitle);
            // The whole row is clickable and reports the item bound last.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            mClickListener.onItineraryItemClick(mItineraryItem);
        }

        public void update(BrilabexTravelItineraryItem itineraryItem) {
            mItineraryItem = itineraryItem;
            final BrilabexTravelPlace place = itineraryItem.getPlace();
            // An item without a place gets a null title and can never be marked as missing a map.
            final String title = place != null ? place.getName() : null;
            mTitleView.setCoreText(title);
            final String iso = place != null ? place.getIso() : null;
            // A map counts as missing only when a list has been set, the place has an ISO code and
            // the list contains that code.
            boolean mapMissing = mMissingMaps != null && iso != null && mMissingMaps.contains(iso);

            UiUtils.makeViewVisible(mMissingMapsView, mapMissing, true);

            // The missing-map mark and the country subtitle never show together; when the mark is
            // shown, the subtitle is hidden.
            if (mapMissing) {
                UiUtils.makeViewVisible(mSubtitleView, false, true);
            } else {
                // The country name comes from the native lookup by ISO code; a null or empty name
                // hides the subtitle.
                final String country = iso != null ? PositionInfo.nativeGetCountryNameByIso(iso) : null;
                final boolean subtitleVisible = !TextUtils.isEmpty(country);
                UiUtils.makeViewVisible(mSubtitleView, subtitleVisible, true);

                // Text is set only when the subtitle is visible; a hidden subtitle may keep text
                // from a reused holder, but it is not shown.
                if (subtitleVisible) {
                    mSubtitleView.setCoreText(country);
                }
            }
        }
    }
}
