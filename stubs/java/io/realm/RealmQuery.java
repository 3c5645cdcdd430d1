/*
 * Stand-in for Realm (io.realm): a query over the stored objects of one class; see Realm.java.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E> {
    private final List<E> found;

    RealmQuery(List<E> all) {
        this.found = new ArrayList<>(all);
    }

    /** Keeps the objects whose field has the value. */
    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        found.removeIf(object -> !Objects.equals(Realm.valueOf(object, fieldName), value));
        return this;
    }

    public E findFirst() {
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(found);
    }
}
