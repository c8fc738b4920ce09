// In-memory stand-in of the Realm runtime for the JVM: no proxy classes exist here, so models are never instances of it.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
