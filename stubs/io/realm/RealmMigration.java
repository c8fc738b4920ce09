// In-memory stand-in of the Realm runtime for the JVM: migrations are never run, as the in-memory store has no older version.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
