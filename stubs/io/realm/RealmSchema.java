// Stand-in for Realm (io.realm): in-memory replacement of the members the files library calls.
package io.realm;

/** Stand-in for Realm's RealmSchema: the classes of a store, by name, as a migration sees them. */
public class RealmSchema {
    private final RealmStore store;

    RealmSchema(RealmStore store) {
        this.store = store;
    }

    /** The class of that name, or null when the store has none. */
    public RealmObjectSchema get(String className) {
        Class<?> clazz = store.classNamed(className);
        return clazz == null ? null : new RealmObjectSchema(store, clazz);
    }

    public RealmObjectSchema create(String className) {
        if (store.classNamed(className) != null) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        throw new IllegalArgumentException("No model class of the configuration is named " + className);
    }
}
