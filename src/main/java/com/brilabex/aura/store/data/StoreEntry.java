package com.brilabex.aura.store.data;

/**
 * One entry of the map store. index is its place in the store, parentIndex the place of its
 * group, or -1 for an entry outside a group.
 */
public abstract class StoreEntry {

    private final String mId;
    private final String mTitle;
    private final int mIndex;
    private final int mParentIndex;

    /**
     * All fields are final, so an entry never changes after construction.
     */
    protected StoreEntry(String id, String title, int index, int parentIndex) {
        mId = id;
        mTitle = title;
        mIndex = index;
        mParentIndex = parentIndex;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getIndex() {
        return mIndex;
    }

    /**
     * Is -1 for an entry outside a group.
     */
    public int getParentIndex() {
        return mParentIndex;
    }
}
