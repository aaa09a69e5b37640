// Stand-in for Realm (io.realm): in-memory replacement of the members the files library calls.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Stand-in for Realm's RealmQuery: conditions on the fields of one model class, joined by AND
 * (or() starts another alternative), each condition negated by a not() before it.
 */
public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<List<Predicate<Object>>> alternatives = new ArrayList<>();
    private boolean negateNext;
    private Comparator<Object> order;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        alternatives.add(new ArrayList<>());
    }

    private void checkField(String fieldName) {
        // Only fields the class declares pass, so dotted link paths and fields a migration added
        // fail here, though Realm queries accept link paths such as a.b.
        if (RealmStore.field(clazz, fieldName) == null) {
            throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '"
                    + clazz.getSimpleName() + "'.");
        }
    }

    private RealmQuery<E> add(String fieldName, Predicate<Object> valueTest) {
        realm.checkIfValid();
        checkField(fieldName);
        // The stored value is compared without checking its type against the field's, whereas
        // Realm rejects a value of the wrong type with IllegalArgumentException.
        Predicate<Object> test = model -> valueTest.test(realm.store.get((RealmModel) model, fieldName));
        if (negateNext) {
            test = test.negate();
            negateNext = false;
        }
        alternatives.get(alternatives.size() - 1).add(test);
        return this;
    }

    private static boolean same(Object stored, Object value) {
        if (stored instanceof Number && value instanceof Number) {
            return ((Number) stored).longValue() == ((Number) value).longValue();
        }
        return Objects.equals(stored, value);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        if (values == null || values.length == 0) {
            return add(fieldName, v -> false);
        }
        List<String> list = Arrays.asList(values);
        return add(fieldName, list::contains);
    }

    public RealmQuery<E> not() {
        realm.checkIfValid();
        negateNext = true;
        return this;
    }

    public RealmQuery<E> and() {
        realm.checkIfValid();
        return this;
    }

    public RealmQuery<E> or() {
        realm.checkIfValid();
        alternatives.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    /** Orders the results by the field; objects with equal values keep their stored order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        realm.checkIfValid();
        checkField(fieldName);
        Comparator<Object> byField = Comparator.comparing(
                model -> (Comparable) realm.store.get((RealmModel) model, fieldName),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        if (sortOrder == Sort.DESCENDING) byField = byField.reversed();
        order = order == null ? byField : order.thenComparing(byField);
        return this;
    }

    boolean matches(Object model) {
        for (List<Predicate<Object>> all : alternatives) {
            boolean ok = true;
            for (Predicate<Object> test : all) {
                if (!test.test(model)) {
                    ok = false;
                    break;
                }
            }
            if (ok) return true;
        }
        return false;
    }

    /** The matching objects now, in the sort order or else in insertion order. */
    @SuppressWarnings("unchecked")
    List<E> evaluate() {
        List<E> result = new ArrayList<>();
        synchronized (realm.store) {
            for (RealmModel model : realm.store.table(clazz)) {
                if (matches(model)) {
                    ((RealmObject) model).readThrough(realm);
                    result.add((E) model);
                }
            }
        }
        if (order != null) result.sort(order);
        return result;
    }

    Realm realm() {
        return realm;
    }

    public RealmResults<E> findAll() {
        realm.checkIfValid();
        return new RealmResults<>(this);
    }

    public E findFirst() {
        realm.checkIfValid();
        List<E> all = evaluate();
        return all.isEmpty() ? null : all.get(0);
    }

    public long count() {
        realm.checkIfValid();
        return evaluate().size();
    }
}
