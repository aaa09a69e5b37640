// Stand-in for Realm (io.realm): in-memory replacement of the members the files library calls.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for Realm's RealmResults: a live result. Each read runs the query again on the store,
 * and iteration walks a snapshot, so deleting while iterating is safe.
 */
public class RealmResults<E> extends AbstractList<E> {
    private final RealmQuery<E> query;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    List<E> evaluate() {
        return query.evaluate();
    }

    @Override
    public E get(int location) {
        query.realm().checkIfValid();
        return evaluate().get(location);
    }

    @Override
    public int size() {
        query.realm().checkIfValid();
        return evaluate().size();
    }

    @Override
    public Iterator<E> iterator() {
        query.realm().checkIfValid();
        return evaluate().iterator();
    }

    public boolean isValid() {
        return !query.realm().isClosed();
    }

    public boolean isLoaded() {
        return true;
    }

    public List<E> createSnapshot() {
        return new ArrayList<>(evaluate());
    }

    public boolean deleteAllFromRealm() {
        query.realm().checkIfValid();
        List<E> all = evaluate();
        for (E model : all) RealmObject.deleteFromRealm((RealmModel) model);
        return !all.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        query.realm().store.addWatch(query.realm(), this, listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        query.realm().store.removeWatch(this, listener);
    }

    public void removeAllChangeListeners() {
        query.realm().store.removeWatch(this, null);
    }
}
