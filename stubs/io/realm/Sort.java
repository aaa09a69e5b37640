// Stand-in for Realm (io.realm): in-memory replacement of the members the files library calls.
package io.realm;

/** Stand-in for Realm's Sort. */
public enum Sort {
    ASCENDING,
    DESCENDING
}
