package com.brilabex.aura.store.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A store entry grouping several components (e.g. the regions of one country).
 */
public class ComponentGroupEntry extends StoreEntry {

    private final List<ComponentEntry> mSubComponents = new ArrayList<>();

    public ComponentGroupEntry(String id, String title, int index, int parentIndex) {
        super(id, title, index, parentIndex);
    }

    public void addSubComponent(ComponentEntry component) {
        mSubComponents.add(component);
    }

    public List<ComponentEntry> getSubComponents() {
        // Returns the group's own list. Changes made through it change the group.
        return mSubComponents;
    }
}
