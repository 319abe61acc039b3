/*
 * Stand-in for io.realm.Realm (Realm's AAR runs only on a device): an in-memory store shared by
 * every instance in the process, with only the members that this app calls.
 */
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    static final Map<Class<?>, List<RealmObject>> STORE = new HashMap<>();

    /** Each start of the app opens an empty store, as an in-memory Realm would. */
    public static void init(Context context) {
        synchronized (STORE) {
            STORE.clear();
        }
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    static List<RealmObject> table(Class<?> clazz) {
        synchronized (STORE) {
            return STORE.computeIfAbsent(clazz, c -> new ArrayList<>());
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    /**
     * Needs no transaction, unlike Realm, which throws on writes outside one.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            synchronized (STORE) {
                table(clazz).add(object);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getName() + " needs a public no-argument constructor", e);
        }
    }

    public void close() {
    }
}
