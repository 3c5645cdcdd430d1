/*
 * Stand-in for Realm (io.realm): a list field of a stored object; see Realm.java.
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
