// In-memory stand-in of the Realm runtime for the JVM: conditions read the objects' fields by name; AND binds tighter than OR.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class RealmQuery<E> {

    private final Realm realm;
    private final Supplier<List<E>> source;
    /** One entry per open group: its OR-alternatives, each a list of ANDed conditions. */
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();
    private boolean not;
    private Comparator<E> order;

    RealmQuery(Realm realm, Supplier<List<E>> source) {
        this.realm = realm;
        this.source = source;
        beginGroup();
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        return add(o -> Objects.equals(Realm.value(o, fieldName), value));
    }

    public RealmQuery<E> in(String fieldName, Integer[] values) {
        return add(o -> Arrays.asList(values).contains(Realm.value(o, fieldName)));
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return add(o -> ((Number) Realm.value(o, fieldName)).longValue() > value);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return add(o -> Realm.value(o, fieldName) != null);
    }

    public RealmQuery<E> not() {
        not = true;
        return this;
    }

    public RealmQuery<E> beginGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        groups.push(group);
        return this;
    }

    public RealmQuery<E> endGroup() {
        return add(matcher(groups.pop()));
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(new String[]{fieldName}, new Sort[]{Sort.ASCENDING});
    }

    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        order = comparator(fieldNames, sortOrders);
        return this;
    }

    /**
     * Results here are a list copied when the query runs, so later writes never show up in them,
     * unlike Realm, whose results are live and update as the store changes.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(run());
    }

    /** Empty until the query runs on the main looper; then the change listeners are called. */
    public RealmResults<E> findAllAsync() {
        final RealmResults<E> results = new RealmResults<>(new ArrayList<>());
        results.loaded = false;
        Realm.onMain(() -> results.load(run()));
        return results;
    }

    public E findFirst() {
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    public long count() {
        return run().size();
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(not ? condition.negate() : condition);
        not = false;
        return this;
    }

    private static Predicate<Object> matcher(List<List<Predicate<Object>>> group) {
        return o -> group.stream().anyMatch(and -> and.stream().allMatch(c -> c.test(o)));
    }

    private List<E> run() {
        // Only the outermost group is matched, so the conditions of a group opened but never ended
        // are silently dropped, whereas Realm rejects such a query.
        Predicate<Object> matches = matcher(groups.peekLast());
        List<E> found = new ArrayList<>();
        for (E o : source.get()) {
            if (matches.test(o)) {
                found.add(o);
                if (realm != null)
                    ((RealmObject) o).realm = realm;
            }
        }
        if (order != null)
            found.sort(order);
        return found;
    }

    /** Realm's order: nulls first when ascending, last when descending. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <E> Comparator<E> comparator(String[] fieldNames, Sort[] sortOrders) {
        Comparator<E> all = (a, b) -> 0;
        // The two arrays are not checked for equal length: extra sort orders are ignored and too
        // few throw ArrayIndexOutOfBoundsException, whereas Realm throws IllegalArgumentException.
        for (int i = 0; i < fieldNames.length; i++) {
            final String name = fieldNames[i];
            Comparator<E> one = (a, b) -> {
                Object x = Realm.value(a, name);
                Object y = Realm.value(b, name);
                return x == null ? (y == null ? 0 : -1) : y == null ? 1 : ((Comparable) x).compareTo(y);
            };
            all = all.thenComparing(sortOrders[i] == Sort.DESCENDING ? one.reversed() : one);
        }
        return all;
    }
}
