package io.realm;

import android.support.v7.widget.RecyclerView;

/**
 * Stand-in for io.realm:android-adapters' RealmRecyclerViewAdapter (not served by the registry):
 * a support RecyclerView adapter over an ordered Realm collection. With autoUpdate, while it is
 * attached to a RecyclerView, a change of live results refreshes the whole list.
 */
public abstract class RealmRecyclerViewAdapter<T extends RealmObject, S extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<S> {
    private final boolean mAutoUpdate;
    private OrderedRealmCollection<T> mData;
    private final RealmChangeListener<RealmResults<T>> mListener = new RealmChangeListener<RealmResults<T>>() {
        @Override
        public void onChange(RealmResults<T> results) {
            notifyDataSetChanged();
        }
    };

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate) {
        mData = data;
        mAutoUpdate = autoUpdate;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Only RealmResults are watched here, with whole-list refreshes; Realm's adapter also
        // watches RealmList, per item.
        if (mAutoUpdate && mData instanceof RealmResults) {
            ((RealmResults<T>) mData).addChangeListener(mListener);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (mAutoUpdate && mData instanceof RealmResults) {
            ((RealmResults<T>) mData).removeChangeListener(mListener);
        }
    }

    @Override
    public int getItemCount() {
        return mData != null ? mData.size() : 0;
    }

    public T getItem(int index) {
        return mData != null && index >= 0 && index < mData.size() ? mData.get(index) : null;
    }

    public OrderedRealmCollection<T> getData() {
        return mData;
    }
}
