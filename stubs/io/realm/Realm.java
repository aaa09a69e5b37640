// Stand-in for Realm (io.realm): Realm's Android library needs native code that does not load on
// this host. The objects of each configuration are kept in memory for the life of the process.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Realm's Realm: an open instance on the in-memory store of its configuration, with
 * write transactions (rolled back when they fail), queries and copies of model objects.
 */
public class Realm implements Closeable {
    private static Context applicationContext;

    final RealmConfiguration configuration;
    final RealmStore store;
    private volatile boolean closed;

    Realm(RealmConfiguration configuration, RealmStore store) {
        this.configuration = configuration;
        this.store = store;
    }

    public static synchronized void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Non-null context required.");
        if (applicationContext == null) applicationContext = context.getApplicationContext();
    }

    /**
     * Opens the store of the configuration. A new store takes the configured schema version; an
     * older one is migrated (or emptied when the configuration allows it).
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        RealmStore store = RealmStore.of(configuration.getPath());
        long newVersion = configuration.getSchemaVersion();
        synchronized (store) {
            for (Class<?> clazz : configuration.modelClasses()) store.table(clazz);
            if (store.schemaVersion == newVersion) return new Realm(configuration, store);
        }
        // A new or older store: set up under the write lock, so no transaction runs meanwhile.
        store.writeLock.lock();
        try {
            for (Class<?> clazz : configuration.modelClasses()) store.table(clazz);
            long oldVersion = store.schemaVersion;
            if (oldVersion == RealmStore.NOT_VERSIONED) {
                store.schemaVersion = newVersion;
            } else if (oldVersion > newVersion) {
                throw new IllegalArgumentException("Provided schema version " + newVersion
                        + " is less than last set version " + oldVersion + ".");
            } else if (oldVersion < newVersion) {
                if (configuration.shouldDeleteRealmIfMigrationNeeded()) {
                    synchronized (store) {
                        for (List<RealmModel> table : store.tables.values()) {
                            for (RealmModel model : new ArrayList<>(table)) store.remove(model);
                        }
                    }
                } else if (configuration.getMigration() == null) {
                    throw new IllegalStateException("Migration is required due to the schema version "
                            + oldVersion + " -> " + newVersion + ".");
                } else {
                    configuration.getMigration().migrate(new DynamicRealm(configuration, store), oldVersion, newVersion);
                }
                store.schemaVersion = newVersion;
            }
        } finally {
            store.writeLock.unlock();
        }
        return new Realm(configuration, store);
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public long getVersion() {
        return store.schemaVersion;
    }

    void checkIfValid() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (closed) return;
        if (store.inTransaction()) store.cancel();
        closed = true;
        store.removeWatches(this);
    }

    /** Nothing to fetch: every instance reads the one in-memory store. */
    public void refresh() {
        checkIfValid();
        if (isInTransaction()) {
            throw new IllegalStateException("Cannot refresh a Realm instance inside a transaction.");
        }
    }

    // --- transactions

    public interface Transaction {
        void execute(Realm realm);
    }

    public void beginTransaction() {
        checkIfValid();
        store.begin();
    }

    public void commitTransaction() {
        checkIfValid();
        store.commit();
    }

    public void cancelTransaction() {
        checkIfValid();
        store.cancel();
    }

    public boolean isInTransaction() {
        checkIfValid();
        return store.inTransaction();
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        beginTransaction();
        try {
            transaction.execute(this);
            if (isInTransaction()) commitTransaction();
        } catch (RuntimeException | Error e) {
            if (isInTransaction()) cancelTransaction();
            throw e;
        }
    }

    // --- objects

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(this, clazz);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        checkIfValid();
        store.checkInTransaction();
        return store.add(this, RealmStore.newInstance(clazz));
    }

    /** Copies an unmanaged object into the store; an object the store already holds is returned as it is. */
    public <E extends RealmModel> E copyToRealm(E object) {
        checkIfValid();
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        store.checkInTransaction();
        if (((RealmObject) object).store == store) return object;
        return store.add(this, RealmStore.copyOf(object));
    }

    /**
     * Copies an unmanaged object into the store, or, when the store holds an object with the same
     * primary key, writes its values into that object.
     */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkIfValid();
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        store.checkInTransaction();
        if (((RealmObject) object).store == store) return object;
        java.lang.reflect.Field key = RealmStore.primaryKey(object.getClass());
        if (key == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        synchronized (store) {
            Object value = store.get(object, key.getName());
            for (RealmModel existing : store.table(object.getClass())) {
                if (java.util.Objects.equals(store.get(existing, key.getName()), value)) {
                    RealmStore.setValues(existing, RealmStore.values(object));
                    ((RealmObject) existing).readThrough(this);
                    @SuppressWarnings("unchecked") E result = (E) existing;
                    return result;
                }
            }
            return store.add(this, RealmStore.copyOf(object));
        }
    }

    /** An unmanaged copy of a managed object, detached from the store. */
    public <E extends RealmModel> E copyFromRealm(E object) {
        checkIfValid();
        if (!RealmObject.isValid(object) || !RealmObject.isManaged(object)) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        synchronized (store) {
            return RealmStore.copyOf(object);
        }
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkIfValid();
        store.checkInTransaction();
        synchronized (store) {
            for (RealmModel model : new ArrayList<>(store.table(clazz))) store.remove(model);
        }
    }
}
