package io.realm;

import java.util.ArrayList;

/**
 * Stand-in for Realm's io.realm.RealmList: a plain list held by a stored object. Gson fills it
 * through its no-argument constructor.
 */
public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {

    public RealmList() {
        super();
    }
}
