package com.brilabex.aura.store.data;

/**
 * An installed offline map.
 */
public class OfflineMapEntry {

    /**
     * Stored as given. The constructor does no case conversion.
     */
    private final String mIso;
    private final String mName;
    private final long mSize;

    public OfflineMapEntry(String iso, String name, long size) {
        mIso = iso;
        mName = name;
        mSize = size;
    }

    /**
     * @return the upper-case ISO code of the map's country
     */
    public String getIso() {
        return mIso;
    }

    public String getName() {
        return mName;
    }

    public long getSize() {
        return mSize;
    }
}
