/*
 * Filters the in-memory store by reflected field values only when run, so an unknown field name
 * fails then, against a stored row, whereas Realm throws in equalTo.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Realm's io.realm.RealmQuery over the in-memory store: conditions on the model
 * class's field names (e.g. "mId").
 */
public class RealmQuery<E extends RealmObject> {
    private final Realm mRealm;
    private final Class<E> mClass;
    private final List<String> mFields = new ArrayList<>();
    private final List<Object> mValues = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        mRealm = realm;
        mClass = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        mFields.add(fieldName);
        mValues.add(value);
        return this;
    }

    public E findFirst() {
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    public E findFirstAsync() {
        mRealm.checkOpen();
        try {
            E pending = mClass.getDeclaredConstructor().newInstance();
            pending.startAsync(this);
            return pending;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + mClass.getName(), e);
        }
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, null, true);
    }

    public RealmResults<E> findAllAsync() {
        return new RealmResults<>(this, null, false);
    }

    boolean isRealmClosed() {
        return mRealm.isClosed();
    }

    List<E> run() {
        mRealm.checkOpen();
        return RealmStore.INSTANCE.query(mClass, mFields, mValues);
    }
}
