/* Stand-in for io.realm.RealmResults: a snapshot of the objects that a query found. */
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Class<E> clazz;
    private final List<E> items;

    RealmResults(Class<E> clazz, List<E> items) {
        this.clazz = clazz;
        this.items = items;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    public E first() {
        return items.get(0);
    }

    /**
     * Fixed true here; Realm's results become invalid once their Realm closes.
     */
    public boolean isValid() {
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        Field field = RealmQuery.field(clazz, fieldName);
        Comparator<E> comparator = Comparator.comparing(object -> {
            try {
                return (Comparable) field.get(object);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }, Comparator.nullsFirst(Comparator.naturalOrder()));
        List<E> sorted = new ArrayList<>(items);
        sorted.sort(sortOrder == Sort.DESCENDING ? comparator.reversed() : comparator);
        return new RealmResults<>(clazz, sorted);
    }

    /**
     * No transaction check here; Realm throws IllegalStateException outside a write transaction.
     */
    public boolean deleteAllFromRealm() {
        synchronized (Realm.STORE) {
            Realm.table(clazz).removeAll(items);
        }
        boolean deleted = !items.isEmpty();
        items.clear();
        return deleted;
    }
}
