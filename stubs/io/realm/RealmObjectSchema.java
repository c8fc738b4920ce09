// In-memory stand-in of the Realm runtime for the JVM: a record of the fields a migration names; never applied to the store.
package io.realm;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class RealmObjectSchema {

    private final Map<String, Class<?>> fields = new LinkedHashMap<>();
    private final Set<String> required = new HashSet<>();
    private String primaryKey;

    public Set<String> getFieldNames() {
        return fields.keySet();
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        fields.put(fieldName, fieldType);
        for (FieldAttribute attribute : attributes)
            if (attribute == FieldAttribute.PRIMARY_KEY)
                primaryKey = fieldName;
        return this;
    }

    /** elementType: the Class of a primitive list or the RealmObjectSchema of an object list. */
    public RealmObjectSchema addRealmListField(String fieldName, Object elementType) {
        fields.put(fieldName, RealmList.class);
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        fields.put(fieldName, RealmObject.class);
        return this;
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        fields.put(newFieldName, fields.remove(currentFieldName));
        return this;
    }

    public RealmObjectSchema setRequired(String fieldName, boolean required) {
        return setNullable(fieldName, !required);
    }

    public RealmObjectSchema setNullable(String fieldName, boolean nullable) {
        if (nullable)
            required.remove(fieldName);
        else
            required.add(fieldName);
        return this;
    }

    public RealmObjectSchema removePrimaryKey() {
        primaryKey = null;
        return this;
    }
}
