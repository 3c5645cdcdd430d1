/*
 * Stand-in for Realm (io.realm): the base class of the objects the store keeps; see Realm.java.
 */
package io.realm;

public abstract class RealmObject {
}
