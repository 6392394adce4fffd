package com.brilabex.aura.store.data;

/**
 * An installable store component: the map of one region. progress is the install progress in
 * percent.
 */
public class ComponentEntry extends StoreEntry {

    private final String mRegion;
    private final long mSize;
    /**
     * The only mutable field. It is 0 until setProgress is called.
     */
    private short mProgress;

    /**
     * @param region ISO code of the region the map covers
     * @param size   download size in bytes
     */
    public ComponentEntry(String id, String title, int index, int parentIndex, String region, long size) {
        super(id, title, index, parentIndex);
        mRegion = region;
        mSize = size;
    }

    public String getRegion() {
        return mRegion;
    }

    public long getSize() {
        return mSize;
    }

    public short getProgress() {
        return mProgress;
    }

    public void setProgress(short progress) {
        mProgress = progress;
    }
}
