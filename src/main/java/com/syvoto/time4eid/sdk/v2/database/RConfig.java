/*
 * Realm model for one string key and value pair with no primary key, so several rows may share a
 * key and lookups must choose among them.
 */
package com.syvoto.time4eid.sdk.v2.database;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

@RealmClass
public class RConfig extends RealmObject {

    @Required
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
