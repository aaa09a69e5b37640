// Stand-in for Realm (io.realm): Realm's Android library needs native code that does not load on
// this host. This class is the in-memory "file" of one configuration, shared for the process.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The objects of one Realm file, kept in memory: a table (list of managed objects) per model
 * class, the stored schema version, the write lock with the data saved at the start of the open
 * transaction, and the change listeners told after each commit.
 */
final class RealmStore {
    static final long NOT_VERSIONED = -1;

    /**
     * Stores live only in this map for the life of the process and are never written to disk,
     * unlike Realm files, so data does not survive a restart.
     */
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, Field[]> FIELDS = new ConcurrentHashMap<>();

    static synchronized RealmStore of(String name) {
        RealmStore store = STORES.get(name);
        if (store == null) {
            store = new RealmStore();
            STORES.put(name, store);
        }
        return store;
    }

    final ReentrantLock writeLock = new ReentrantLock();
    /**
     * Every Realm instance and thread of the configuration shares the same object instances,
     * whereas Realm confines managed objects to their thread and throws IllegalStateException on
     * access from another.
     */
    final Map<Class<?>, List<RealmModel>> tables = new LinkedHashMap<>();
    /** Values of fields a migration added that the model class does not declare. */
    final Map<RealmModel, Map<String, Object>> extraFields = new IdentityHashMap<>();
    long schemaVersion = NOT_VERSIONED;

    private final List<Watch> watches = new CopyOnWriteArrayList<>();
    private Map<Class<?>, List<RealmModel>> savedTables;
    private Map<RealmModel, Object[]> savedValues;

    synchronized List<RealmModel> table(Class<?> clazz) {
        List<RealmModel> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(clazz, table);
        }
        return table;
    }

    synchronized Class<?> classNamed(String simpleName) {
        for (Class<?> clazz : tables.keySet()) {
            if (clazz.getSimpleName().equals(simpleName)) return clazz;
        }
        return null;
    }

    // --- transactions

    void begin() {
        if (writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        writeLock.lock();
        synchronized (this) {
            savedTables = new LinkedHashMap<>();
            savedValues = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, List<RealmModel>> e : tables.entrySet()) {
                savedTables.put(e.getKey(), new ArrayList<>(e.getValue()));
                // Field values are saved by reference, so cancel() does not restore a list or
                // other mutable value changed in place, unlike Realm, which rolls back every
                // change of the transaction.
                for (RealmModel model : e.getValue()) savedValues.put(model, values(model));
            }
        }
    }

    boolean inTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    void checkInTransaction() {
        if (!inTransaction()) {
            throw new IllegalStateException(
                    "Cannot modify managed objects outside of a write transaction.");
        }
    }

    void commit() {
        checkInTransaction();
        synchronized (this) {
            savedTables = null;
            savedValues = null;
        }
        writeLock.unlock();
        notifyWatches();
    }

    void cancel() {
        checkInTransaction();
        synchronized (this) {
            for (List<RealmModel> table : tables.values()) {
                for (RealmModel model : table) {
                    if (!savedValues.containsKey(model)) ((RealmObject) model).deleted = true;
                }
            }
            tables.clear();
            tables.putAll(savedTables);
            for (Map.Entry<RealmModel, Object[]> e : savedValues.entrySet()) {
                setValues(e.getKey(), e.getValue());
                ((RealmObject) e.getKey()).deleted = false;
            }
            savedTables = null;
            savedValues = null;
        }
        writeLock.unlock();
    }

    // --- objects

    synchronized <E extends RealmModel> E add(Realm realm, E model) {
        Field key = primaryKey(model.getClass());
        if (key != null) {
            Object value = get(model, key.getName());
            for (RealmModel existing : table(model.getClass())) {
                if (Objects.equals(get(existing, key.getName()), value)) {
                    throw new IllegalArgumentException("Primary key value already exists: " + value);
                }
            }
        }
        RealmObject object = (RealmObject) model;
        object.store = this;
        object.readThrough(realm);
        object.deleted = false;
        table(model.getClass()).add(model);
        return model;
    }

    synchronized void remove(RealmModel model) {
        List<RealmModel> table = tables.get(model.getClass());
        if (table != null) table.remove(model);
        extraFields.remove(model);
        ((RealmObject) model).deleted = true;
    }

    static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an object of " + clazz.getName(), e);
        }
    }

    static <E extends RealmModel> E copyOf(E model) {
        @SuppressWarnings("unchecked")
        E copy = (E) newInstance(model.getClass());
        setValues(copy, values(model));
        return copy;
    }

    // --- fields

    /** The persisted fields of a model class: its own and its superclasses' up to RealmObject. */
    static Field[] fields(Class<?> clazz) {
        Field[] cached = FIELDS.get(clazz);
        if (cached != null) return cached;
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                // Fields annotated @Ignore are not skipped, so a transaction saves and restores
                // them here, while Realm does not persist them.
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) continue;
                f.setAccessible(true);
                fields.add(f);
            }
        }
        Field[] result = fields.toArray(new Field[0]);
        FIELDS.put(clazz, result);
        return result;
    }

    /** The field marked @PrimaryKey, or null. */
    static Field primaryKey(Class<?> clazz) {
        for (Field f : fields(clazz)) {
            if (f.isAnnotationPresent(io.realm.annotations.PrimaryKey.class)) return f;
        }
        return null;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz)) {
            if (f.getName().equals(name)) return f;
        }
        return null;
    }

    static Object[] values(RealmModel model) {
        Field[] fields = fields(model.getClass());
        Object[] values = new Object[fields.length];
        try {
            for (int i = 0; i < fields.length; i++) values[i] = fields[i].get(model);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    static void setValues(RealmModel model, Object[] values) {
        Field[] fields = fields(model.getClass());
        try {
            for (int i = 0; i < fields.length; i++) fields[i].set(model, values[i]);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized Object get(RealmModel model, String name) {
        Field f = field(model.getClass(), name);
        if (f == null) {
            Map<String, Object> extra = extraFields.get(model);
            if (extra == null || !extra.containsKey(name)) {
                throw new IllegalArgumentException("Field not found: " + name);
            }
            return extra.get(name);
        }
        try {
            return f.get(model);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized void set(RealmModel model, String name, Object value) {
        Field f = field(model.getClass(), name);
        if (f == null) {
            Map<String, Object> extra = extraFields.get(model);
            if (extra == null) {
                extra = new HashMap<>();
                extraFields.put(model, extra);
            }
            extra.put(name, value);
            return;
        }
        try {
            f.set(model, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- change listeners

    private static final class Watch {
        final Realm realm;
        final Object target;
        final RealmChangeListener<Object> listener;
        final Handler handler;
        Object seen;

        Watch(Realm realm, Object target, RealmChangeListener<Object> listener, Handler handler, Object seen) {
            this.realm = realm;
            this.target = target;
            this.listener = listener;
            this.handler = handler;
            this.seen = seen;
        }
    }

    @SuppressWarnings("unchecked")
    void addWatch(Realm realm, Object target, RealmChangeListener<?> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException(
                    "Realm cannot be automatically updated on a thread without a looper.");
        }
        watches.add(new Watch(realm, target, (RealmChangeListener<Object>) listener,
                new Handler(looper), state(target)));
    }

    void removeWatch(Object target, RealmChangeListener<?> listener) {
        for (Watch w : watches) {
            // A null listener removes every watch of the target, so removeChangeListener(null)
            // clears them all rather than throwing IllegalArgumentException as Realm does.
            if (w.target == target && (listener == null || w.listener == listener)) watches.remove(w);
        }
    }

    void removeWatches(Realm realm) {
        for (Watch w : watches) {
            if (w.realm == realm) watches.remove(w);
        }
    }

    /** What a listener watches: the objects of a result and their values, or one object's values. */
    private synchronized Object state(Object target) {
        if (target instanceof RealmResults) {
            List<Object> state = new ArrayList<>();
            for (Object model : ((RealmResults<?>) target).evaluate()) {
                state.add(model);
                state.add(Arrays.asList(values((RealmModel) model)));
            }
            return state;
        }
        RealmObject object = (RealmObject) target;
        return object.deleted ? null : Arrays.asList(values(object));
    }

    private void notifyWatches() {
        for (final Watch w : watches) {
            Object now = state(w.target);
            if (Objects.equals(now, w.seen)) continue;
            w.seen = now;
            w.handler.post(() -> {
                if (!w.realm.isClosed() && watches.contains(w)) w.listener.onChange(w.target);
            });
        }
    }
}
