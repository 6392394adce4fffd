package io.realm;

/**
 * Stand-in for Realm's io.realm.RealmChangeListener: told on the main looper after a commit.
 */
public interface RealmChangeListener<T> {
    void onChange(T element);
}
