// In-memory stand-in of the Realm runtime for the JVM: a stored object is the live Java object itself.
package io.realm;

public abstract class RealmObject {

    /** The Realm this object was created or last found through; null while unmanaged. */
    Realm realm;

    public Realm getRealm() {
        return realm;
    }

    public void deleteFromRealm() {
        realm.remove(this);
    }
}
