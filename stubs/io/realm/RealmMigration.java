// Stand-in for Realm (io.realm): in-memory replacement of the members the files library calls.
package io.realm;

/** Stand-in for Realm's RealmMigration: run when a stored schema version is older than the configured one. */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
