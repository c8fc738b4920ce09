// In-memory stand-in of the Realm runtime for the JVM.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
