package io.realm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Realm's io.realm.RealmObject, base of stored classes. An object not yet stored
 * is valid; a stored one stays valid until deleted. The object findFirstAsync returns is invalid
 * until its query has run on the main looper and found a match; it then shows that match's
 * fields, read again after each commit, and turns invalid when the match is deleted.
 * The fields here are transient so Gson leaves them alone.
 */
public abstract class RealmObject {
    transient volatile boolean mStored;
    transient volatile boolean mManaged;
    private transient RealmQuery<?> mAsyncQuery;
    private transient boolean mLoaded = true;
    private transient RealmObject mTarget;
    private final transient List<RealmChangeListener<RealmObject>> mListeners = new CopyOnWriteArrayList<>();
    private final transient RealmStore.Observer mObserver = new RealmStore.Observer() {
        @Override
        public void onCommitted() {
            if (!mLoaded || (mAsyncQuery != null && mAsyncQuery.isRealmClosed())) {
                return;
            }
            if (mTarget != null && mTarget.mStored) {
                RealmStore.copyFields(mTarget, RealmObject.this);
            }
            notifyListeners();
        }
    };

    public final boolean isValid() {
        if (mAsyncQuery != null) {
            return mLoaded && mTarget != null && mTarget.mStored;
        }
        return !mManaged || mStored;
    }

    @SuppressWarnings("unchecked")
    public final <E extends RealmObject> void addChangeListener(RealmChangeListener<E> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        if (!mManaged) {
            throw new IllegalArgumentException("Only managed objects can have listeners");
        }
        mListeners.add((RealmChangeListener<RealmObject>) (RealmChangeListener<?>) listener);
        RealmStore.INSTANCE.addObserver(mObserver);
    }

    /**
     * Null is ignored here; Realm throws IllegalArgumentException for a null listener or an
     * unmanaged object.
     */
    public final void removeChangeListener(RealmChangeListener listener) {
        mListeners.remove(listener);
        if (mListeners.isEmpty()) {
            RealmStore.INSTANCE.removeObserver(mObserver);
        }
    }

    public final void deleteFromRealm() {
        if (!mStored) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        RealmStore.INSTANCE.remove(this);
    }

    /** Makes this object the pending answer of an asynchronous findFirst. */
    final void startAsync(final RealmQuery<?> query) {
        mManaged = true;
        mAsyncQuery = query;
        mLoaded = false;
        RealmStore.postToMain(new Runnable() {
            @Override
            public void run() {
                if (query.isRealmClosed()) {
                    return;
                }
                List<?> found = query.run();
                mTarget = found.isEmpty() ? null : (RealmObject) found.get(0);
                if (mTarget != null) {
                    // These are copies: setting them changes nothing stored, unlike a Realm proxy,
                    // which writes through.
                    RealmStore.copyFields(mTarget, RealmObject.this);
                }
                mLoaded = true;
                notifyListeners();
            }
        });
    }

    private void notifyListeners() {
        for (RealmChangeListener<RealmObject> listener : mListeners) {
            listener.onChange(this);
        }
    }
}
