package io.realm;

import android.content.Context;

import java.io.Closeable;

/**
 * Stand-in for Realm's io.realm.Realm (its native storage engine does not load on the JVM).
 * Every instance reads and writes the one in-memory store of the process; data lives as long
 * as the process. Writes happen in a transaction, one at a time; a commit tells live results
 * and objects with listeners on the main looper.
 */
public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static volatile boolean sInitialized;
    private boolean mClosed;

    private Realm() {
    }

    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        sInitialized = true;
    }

    public static Realm getDefaultInstance() {
        if (!sInitialized) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        checkOpen();
        RealmStore.INSTANCE.beginWrite();
    }

    public void commitTransaction() {
        checkOpen();
        RealmStore.INSTANCE.commitWrite();
    }

    public void cancelTransaction() {
        checkOpen();
        RealmStore.INSTANCE.cancelWrite();
    }

    public boolean isInTransaction() {
        return RealmStore.INSTANCE.isInWrite();
    }

    /** Runs the transaction and commits it; if it throws, the changes are dropped and it rethrows. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
    }

    /** Stores the object itself (which becomes managed) and returns it. */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkOpen();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        // Realm stores a managed copy and leaves the argument unmanaged; here the argument itself
        // is kept, so later changes to it reach the store.
        RealmStore.INSTANCE.add(object);
        return object;
    }

    public void delete(Class<? extends RealmObject> clazz) {
        checkOpen();
        RealmStore.INSTANCE.removeAll(clazz);
    }

    public void deleteAll() {
        checkOpen();
        for (Class<?> clazz : RealmStore.INSTANCE.tableClasses()) {
            RealmStore.INSTANCE.removeAll(clazz);
        }
    }

    @Override
    public void close() {
        mClosed = true;
    }

    public boolean isClosed() {
        return mClosed;
    }

    void checkOpen() {
        if (mClosed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }
}
