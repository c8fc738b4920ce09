// In-memory stand-in of the Realm runtime for the JVM: only the schema a migration edits; never opened by the stand-in.
package io.realm;

public class DynamicRealm {

    private final RealmSchema schema = new RealmSchema();

    public RealmSchema getSchema() {
        return schema;
    }
}
