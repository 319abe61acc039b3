/* Stand-in for io.realm.RealmObject: the base class of the objects kept in the in-memory Realm. */
package io.realm;

public abstract class RealmObject {
}
