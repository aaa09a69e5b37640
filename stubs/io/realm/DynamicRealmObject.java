// Stand-in for Realm (io.realm): in-memory replacement of the members the files library calls.
package io.realm;

/** Stand-in for Realm's DynamicRealmObject: a stored object read and written by field name. */
public class DynamicRealmObject {
    private final RealmStore store;
    private final RealmModel model;

    DynamicRealmObject(RealmStore store, RealmModel model) {
        this.store = store;
        this.model = model;
    }

    public String getString(String fieldName) {
        return (String) store.get(model, fieldName);
    }

    public long getLong(String fieldName) {
        return ((Number) store.get(model, fieldName)).longValue();
    }

    public void set(String fieldName, Object value) {
        store.set(model, fieldName, value);
    }

    public void setLong(String fieldName, long value) {
        store.set(model, fieldName, value);
    }

    public void deleteFromRealm() {
        store.remove(model);
    }
}
