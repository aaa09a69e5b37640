// Stand-in for Realm (io.realm): in-memory replacement of the members the files library calls.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Realm's RealmObjectSchema: the fields of one stored class, as a migration edits
 * them. The declared fields of the model class are its fields; a field added that the class does
 * not declare is kept per object beside it.
 */
public class RealmObjectSchema {
    /**
     * These flag sets are kept per model class and shared by every store in the process, while
     * Realm keeps required and indexed flags in each file's own schema.
     */
    private static final Map<Class<?>, Set<String>> REQUIRED = new HashMap<>();
    private static final Map<Class<?>, Set<String>> INDEXED = new HashMap<>();

    private final RealmStore store;
    private final Class<?> clazz;

    RealmObjectSchema(RealmStore store, Class<?> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private Set<String> required() {
        synchronized (REQUIRED) {
            Set<String> set = REQUIRED.get(clazz);
            if (set == null) {
                set = new HashSet<>();
                for (Field f : RealmStore.fields(clazz)) {
                    if (f.getType().isPrimitive()) set.add(f.getName());
                }
                REQUIRED.put(clazz, set);
            }
            return set;
        }
    }

    private Set<String> indexed() {
        synchronized (INDEXED) {
            return INDEXED.computeIfAbsent(clazz, c -> new HashSet<>());
        }
    }

    public String getClassName() {
        return clazz.getSimpleName();
    }

    public boolean hasField(String fieldName) {
        if (RealmStore.field(clazz, fieldName) != null) return true;
        synchronized (store) {
            for (Map<String, Object> extra : store.extraFields.values()) {
                if (extra.containsKey(fieldName)) return true;
            }
        }
        return false;
    }

    private void checkField(String fieldName) {
        if (!hasField(fieldName) && !required().contains(fieldName)) {
            throw new IllegalStateException("Field name doesn't exist on object '" + getClassName() + "': " + fieldName);
        }
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        // A name the model class declares is accepted again without error and only gains
        // attributes, unlike Realm, which throws IllegalArgumentException when the field already
        // exists.
        if (RealmStore.field(clazz, fieldName) == null) {
            Object initial = fieldType.isPrimitive() || Number.class.isAssignableFrom(fieldType) ? 0L
                    : fieldType == Boolean.class ? Boolean.FALSE : null;
            for (RealmModel model : objects()) store.set(model, fieldName, initial);
        }
        for (FieldAttribute attribute : attributes) {
            if (attribute == FieldAttribute.REQUIRED || attribute == FieldAttribute.PRIMARY_KEY) required().add(fieldName);
            if (attribute == FieldAttribute.INDEXED || attribute == FieldAttribute.PRIMARY_KEY) indexed().add(fieldName);
        }
        if (fieldType.isPrimitive()) required().add(fieldName);
        return this;
    }

    public RealmObjectSchema removeField(String fieldName) {
        checkField(fieldName);
        // Only values kept beside the object are dropped; a declared field keeps its values,
        // whereas Realm removes the column.
        synchronized (store) {
            for (RealmModel model : objects()) {
                Map<String, Object> extra = store.extraFields.get(model);
                if (extra != null) extra.remove(fieldName);
            }
        }
        required().remove(fieldName);
        indexed().remove(fieldName);
        return this;
    }

    /** Moves the values of one field into another. */
    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        checkField(currentFieldName);
        // An existing field named newFieldName is overwritten here, whereas Realm throws
        // IllegalArgumentException.
        for (RealmModel model : objects()) {
            store.set(model, newFieldName, store.get(model, currentFieldName));
        }
        removeField(currentFieldName);
        return this;
    }

    public RealmObjectSchema addIndex(String fieldName) {
        checkField(fieldName);
        if (!indexed().add(fieldName)) throw new IllegalStateException(fieldName + " already has an index.");
        return this;
    }

    public boolean isRequired(String fieldName) {
        checkField(fieldName);
        return required().contains(fieldName);
    }

    public boolean isNullable(String fieldName) {
        return !isRequired(fieldName);
    }

    public RealmObjectSchema setRequired(String fieldName, boolean required) {
        checkField(fieldName);
        if (required) required().add(fieldName);
        else required().remove(fieldName);
        return this;
    }

    public RealmObjectSchema setNullable(String fieldName, boolean nullable) {
        return setRequired(fieldName, !nullable);
    }

    /** Runs the function on each object of the class, as a DynamicRealmObject. */
    public RealmObjectSchema transform(Function function) {
        for (RealmModel model : objects()) function.apply(new DynamicRealmObject(store, model));
        return this;
    }

    private List<RealmModel> objects() {
        synchronized (store) {
            return new ArrayList<>(store.table(clazz));
        }
    }
}
