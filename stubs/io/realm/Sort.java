// In-memory stand-in of the Realm runtime for the JVM.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
