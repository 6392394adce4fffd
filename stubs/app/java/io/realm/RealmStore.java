/*
 * Keeps every stored object of the process in one static set of per-class lists that each query
 * reads whatever its Realm, whereas Realm keeps data per configured file. Change notices here are
 * always posted to the main looper, whereas Realm delivers them on the looper thread where the
 * listener was added.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Part of the io.realm stand-in (Realm's native storage engine does not load on the JVM): the
 * one in-memory store of the process. Writes run one at a time; after a commit, live results and
 * objects with listeners are told on the main looper, which then sees the new state.
 */
final class RealmStore {

    interface Observer {
        void onCommitted();
    }

    static final RealmStore INSTANCE = new RealmStore();

    private final Map<Class<?>, List<RealmObject>> mTables = new LinkedHashMap<>();
    private Map<Class<?>, List<RealmObject>> mBackup;
    private final ReentrantLock mWriteLock = new ReentrantLock();
    private final List<Observer> mObservers = new CopyOnWriteArrayList<>();
    private long mVersion;
    private volatile long mMainVersion;

    private RealmStore() {
    }

    static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The version a reader on the current thread sees: the main looper sees a commit once told. */
    synchronized long visibleVersion() {
        return isMainThread() ? mMainVersion : mVersion;
    }

    @SuppressWarnings("unchecked")
    synchronized <E extends RealmObject> List<E> query(Class<E> clazz, List<String> fields, List<Object> values) {
        List<E> result = new ArrayList<>();
        List<RealmObject> table = mTables.get(clazz);
        if (table != null) {
            for (RealmObject object : table) {
                boolean matches = true;
                for (int i = 0; i < fields.size() && matches; i++) {
                    Object value = fieldValue(object, fields.get(i));
                    matches = value == null ? values.get(i) == null : value.equals(values.get(i));
                }
                if (matches) {
                    result.add((E) object);
                }
            }
        }
        return result;
    }

    void beginWrite() {
        if (mWriteLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        mWriteLock.lock();
        synchronized (this) {
            mBackup = new HashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> entry : mTables.entrySet()) {
                mBackup.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
        }
    }

    void checkInWrite() {
        if (!mWriteLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    boolean isInWrite() {
        return mWriteLock.isHeldByCurrentThread();
    }

    synchronized void add(RealmObject object) {
        checkInWrite();
        if (object.mStored) {
            return;
        }
        List<RealmObject> table = mTables.get(object.getClass());
        if (table == null) {
            table = new ArrayList<>();
            mTables.put(object.getClass(), table);
        }
        table.add(object);
        object.mStored = true;
        object.mManaged = true;
    }

    synchronized void remove(RealmObject object) {
        checkInWrite();
        List<RealmObject> table = mTables.get(object.getClass());
        if (table != null) {
            // By identity: stored classes may define equals on their values.
            for (int i = 0; i < table.size(); i++) {
                if (table.get(i) == object) {
                    table.remove(i);
                    break;
                }
            }
        }
        object.mStored = false;
    }

    synchronized void removeAll(Class<?> clazz) {
        checkInWrite();
        List<RealmObject> table = mTables.remove(clazz);
        if (table != null) {
            for (RealmObject object : table) {
                object.mStored = false;
            }
        }
    }

    synchronized List<Class<?>> tableClasses() {
        return new ArrayList<>(mTables.keySet());
    }

    void commitWrite() {
        checkInWrite();
        final long version;
        synchronized (this) {
            mBackup = null;
            version = ++mVersion;
            if (isMainThread()) {
                mMainVersion = version;
            }
        }
        mWriteLock.unlock();
        postToMain(new Runnable() {
            @Override
            public void run() {
                synchronized (RealmStore.this) {
                    mMainVersion = Math.max(mMainVersion, version);
                }
                for (Observer observer : mObservers) {
                    observer.onCommitted();
                }
            }
        });
    }

    /**
     * Only which objects are in which table is rolled back, from the list copies beginWrite made,
     * so fields set on objects during the write keep their new values, whereas Realm's
     * cancelTransaction discards those changes too.
     */
    void cancelWrite() {
        checkInWrite();
        synchronized (this) {
            for (List<RealmObject> table : mTables.values()) {
                for (RealmObject object : table) {
                    object.mStored = false;
                }
            }
            mTables.clear();
            for (Map.Entry<Class<?>, List<RealmObject>> entry : mBackup.entrySet()) {
                for (RealmObject object : entry.getValue()) {
                    object.mStored = true;
                }
                mTables.put(entry.getKey(), entry.getValue());
            }
            mBackup = null;
        }
        mWriteLock.unlock();
    }

    void addObserver(Observer observer) {
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    void removeObserver(Observer observer) {
        mObservers.remove(observer);
    }

    /** Value of the named field (as declared in the model class, e.g. "mId"). */
    static Object fieldValue(Object object, String name) {
        for (Class<?> c = object.getClass(); c != null && c != RealmObject.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + object.getClass().getSimpleName());
    }

    /** Copies the stored fields of source into target, as a managed proxy would read them. */
    static void copyFields(RealmObject source, RealmObject target) {
        for (Class<?> c = source.getClass(); c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isAnnotationPresent(Ignore.class)) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(target, field.get(source));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
