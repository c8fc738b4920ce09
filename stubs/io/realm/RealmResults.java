// In-memory stand-in of the Realm runtime for the JVM: the objects a query matched, in a list.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {

    private final List<E> items;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new ArrayList<>();
    boolean loaded = true;

    RealmResults(List<E> items) {
        this.items = items;
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    public E first() {
        return items.get(0);
    }

    public RealmResults<E> sort(String[] fieldNames, Sort[] sortOrders) {
        List<E> sorted = new ArrayList<>(items);
        sorted.sort(RealmQuery.comparator(fieldNames, sortOrders));
        return new RealmResults<>(sorted);
    }

    /**
     * No write transaction is needed here, unlike Realm, which throws IllegalStateException when
     * this is called outside one.
     */
    public boolean deleteAllFromRealm() {
        boolean any = !items.isEmpty();
        for (E o : items)
            ((RealmObject) o).deleteFromRealm();
        items.clear();
        return any;
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.remove(listener);
    }

    public boolean isLoaded() {
        return loaded;
    }

    void load(List<E> found) {
        items.addAll(found);
        loaded = true;
        for (RealmChangeListener<RealmResults<E>> listener : new ArrayList<>(listeners))
            listener.onChange(this);
    }
}
