// Stand-in for Realm (io.realm): Realm's Android library needs native code that does not load on
// this host. This package keeps the objects of each configuration in memory for the process.
package io.realm;

/** Stand-in for Realm's RealmModel: marks a class whose objects a Realm can hold. */
public interface RealmModel {
}
