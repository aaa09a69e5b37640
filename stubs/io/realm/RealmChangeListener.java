// Stand-in for Realm (io.realm): in-memory replacement of the members the files library calls.
package io.realm;

/** Stand-in for Realm's RealmChangeListener: told after a commit that changed what it watches. */
public interface RealmChangeListener<T> {
    void onChange(T t);
}
