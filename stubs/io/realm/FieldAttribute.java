// In-memory stand-in of the Realm runtime for the JVM.
package io.realm;

public enum FieldAttribute {
    PRIMARY_KEY
}
