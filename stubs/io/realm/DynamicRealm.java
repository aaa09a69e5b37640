// Stand-in for Realm (io.realm): in-memory replacement of the members the files library calls.
package io.realm;

import java.io.Closeable;

/**
 * Stand-in for Realm's DynamicRealm: the store of a configuration read without its model
 * classes: the stored schema version, and the schema a migration edits.
 */
public class DynamicRealm implements Closeable {
    private final RealmConfiguration configuration;
    private final RealmStore store;
    private boolean closed;

    DynamicRealm(RealmConfiguration configuration, RealmStore store) {
        this.configuration = configuration;
        this.store = store;
    }

    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        return new DynamicRealm(configuration, RealmStore.of(configuration.getPath()));
    }

    /** The schema version stored, or -1 for a store that was never opened with a schema. */
    public long getVersion() {
        checkIfValid();
        return store.schemaVersion;
    }

    public RealmSchema getSchema() {
        checkIfValid();
        return new RealmSchema(store);
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    private void checkIfValid() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
