package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Realm's io.realm.RealmResults: the live answer of a query. It is run again when
 * read after a commit (on the main looper: once the commit has been told there), sorted by a
 * field if asked. An async answer is empty until it has loaded on the main looper; listeners
 * are told then and after each commit, unless the query's Realm has been closed.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final RealmQuery<E> mQuery;
    private final String mSortField;
    private boolean mLoaded;
    private List<E> mItems = Collections.emptyList();
    private long mSeenVersion = -1;
    private final List<RealmChangeListener<RealmResults<E>>> mListeners = new CopyOnWriteArrayList<>();
    private final RealmStore.Observer mObserver = new RealmStore.Observer() {
        @Override
        public void onCommitted() {
            if (mLoaded) {
                notifyListeners();
            }
        }
    };

    RealmResults(RealmQuery<E> query, String sortField, boolean loaded) {
        mQuery = query;
        mSortField = sortField;
        mLoaded = loaded;
        if (!loaded) {
            RealmStore.postToMain(new Runnable() {
                @Override
                public void run() {
                    mLoaded = true;
                    notifyListeners();
                }
            });
        }
    }

    /** A new result of the same query sorted ascending by the field (nulls first). */
    public RealmResults<E> sort(String fieldName) {
        return new RealmResults<>(mQuery, fieldName, mLoaded);
    }

    @Override
    public E get(int location) {
        return items().get(location);
    }

    @Override
    public int size() {
        return items().size();
    }

    public boolean deleteAllFromRealm() {
        for (E item : new ArrayList<>(items())) {
            item.deleteFromRealm();
        }
        // Always true, even for empty results; Realm returns false when there was nothing to
        // delete.
        return true;
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        mListeners.add(listener);
        RealmStore.INSTANCE.addObserver(mObserver);
    }

    /**
     * A null listener is ignored here, whereas Realm throws IllegalArgumentException.
     */
    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        mListeners.remove(listener);
        if (mListeners.isEmpty()) {
            RealmStore.INSTANCE.removeObserver(mObserver);
        }
    }

    private List<E> items() {
        if (!mLoaded) {
            return Collections.emptyList();
        }
        long version = RealmStore.INSTANCE.visibleVersion();
        if (version != mSeenVersion || RealmStore.INSTANCE.isInWrite()) {
            List<E> items = mQuery.run();
            if (mSortField != null) {
                Collections.sort(items, new Comparator<E>() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public int compare(E first, E second) {
                        Comparable<Object> a = (Comparable<Object>) RealmStore.fieldValue(first, mSortField);
                        Comparable<Object> b = (Comparable<Object>) RealmStore.fieldValue(second, mSortField);
                        if (a == null || b == null) {
                            return a == null ? (b == null ? 0 : -1) : 1;
                        }
                        return a.compareTo(b);
                    }
                });
            }
            mItems = items;
            mSeenVersion = version;
        }
        return mItems;
    }

    private void notifyListeners() {
        if (mQuery.isRealmClosed()) {
            return;
        }
        for (RealmChangeListener<RealmResults<E>> listener : mListeners) {
            listener.onChange(this);
        }
    }
}
