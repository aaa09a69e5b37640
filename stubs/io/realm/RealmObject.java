// Stand-in for Realm (io.realm): in-memory replacement of the members the files library calls.
package io.realm;

/**
 * Stand-in for Realm's RealmObject: the base of the model classes. A managed object is one the
 * store holds; it stays valid until deleted.
 */
public abstract class RealmObject implements RealmModel {
    transient RealmStore store;
    transient Realm realm;
    transient boolean deleted;
    /** The instance each thread last read this object through: a change listener belongs to its caller's. */
    private transient java.util.Map<Thread, Realm> readers;

    synchronized void readThrough(Realm realm) {
        this.realm = realm;
        if (readers == null) readers = new java.util.WeakHashMap<>();
        readers.put(Thread.currentThread(), realm);
    }

    private synchronized Realm ownRealm() {
        Realm own = readers == null ? null : readers.get(Thread.currentThread());
        return own != null ? own : realm;
    }

    public final boolean isValid() {
        return isValid(this);
    }

    public final boolean isManaged() {
        return isManaged(this);
    }

    public final boolean isLoaded() {
        return true;
    }

    /** The instance this object was last read or written through. */
    public Realm getRealm() {
        if (store == null) return null;
        realm.checkIfValid();
        return realm;
    }

    public final void deleteFromRealm() {
        deleteFromRealm(this);
    }

    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        if (store == null) throw new IllegalArgumentException("Only valid managed objects can be observed.");
        store.addWatch(ownRealm(), this, listener);
    }

    public final <E extends RealmModel> void removeChangeListener(RealmChangeListener<E> listener) {
        if (store != null) store.removeWatch(this, listener);
    }

    public final void removeAllChangeListeners() {
        if (store != null) store.removeWatch(this, null);
    }

    public static <E extends RealmModel> boolean isValid(E object) {
        return !(object instanceof RealmObject) || !((RealmObject) object).deleted;
    }

    public static <E extends RealmModel> boolean isManaged(E object) {
        return object instanceof RealmObject && ((RealmObject) object).store != null;
    }

    public static <E extends RealmModel> void deleteFromRealm(E object) {
        if (!isManaged(object)) throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        RealmObject realmObject = (RealmObject) object;
        if (realmObject.deleted) throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        realmObject.store.checkInTransaction();
        realmObject.store.remove(object);
    }
}
