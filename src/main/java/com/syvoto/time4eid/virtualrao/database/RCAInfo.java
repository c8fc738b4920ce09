/*
 * Persists a remote certification authority as a Realm object keyed by office name, holding
 * descriptive strings, an icon image and a list of RCATemplate records. objectForJSON builds it
 * from a JSON object: it looks the office name up first and returns any stored record untouched.
 * Otherwise it creates a managed row and fills only the fields the JSON supplies. The public
 * getters and setters go through the realmGet$/realmSet$ accessors at the end, which read and
 * write the plain fields.
 */
package com.syvoto.time4eid.virtualrao.database;

import com.syvoto.time4eid.sdk.v2.utils.T4Utils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_syvoto_time4eid_virtualrao_database_RCAInfoRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.util.encoders.Base64;

/**
 * Class that represents a Remote Certification Authority.
 */
public class RCAInfo extends RealmObject
        implements com_syvoto_time4eid_virtualrao_database_RCAInfoRealmProxyInterface {

    /**
     * Primary key that objectForJSON uses to find an existing authority, so two JSON objects with
     * the same officeName map to one row.
     */
    @PrimaryKey
    private String officeName;
    private String desc;
    /**
     * Raw image bytes decoded from the Base64 "icon" string; stays unset when the JSON has no
     * icon.
     */
    private byte[] icon;
    private String officeLabel;
    private String providerName;
    private String providerLabel;
    /**
     * Supplied by the caller of objectForJSON, not parsed from the authority JSON itself.
     */
    private RealmList<RCATemplate> templates;

    /**
     * Realm instantiates proxy subclasses through this constructor; the instanceof check means a
     * plain new RCAInfo() does not touch proxy state.
     */
    public RCAInfo() {
        // Realm proxies need their object context injected
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getDesc() {
        return realmGet$desc();
    }

    public void setDesc(String desc) {
        realmSet$desc(desc);
    }

    public byte[] getIcon() {
        return realmGet$icon();
    }

    public void setIcon(byte[] icon) {
        realmSet$icon(icon);
    }

    public String getOfficeLabel() {
        return realmGet$officeLabel();
    }

    public void setOfficeLabel(String officeLabel) {
        realmSet$officeLabel(officeLabel);
    }

    public String getOfficeName() {
        return realmGet$officeName();
    }

    public void setOfficeName(String officeName) {
        realmSet$officeName(officeName);
    }

    public String getProviderLabel() {
        return realmGet$providerLabel();
    }

    public void setProviderLabel(String providerLabel) {
        realmSet$providerLabel(providerLabel);
    }

    public String getProviderName() {
        return realmGet$providerName();
    }

    public void setProviderName(String providerName) {
        realmSet$providerName(providerName);
    }

    public RealmList<RCATemplate> getTemplates() {
        return realmGet$templates();
    }

    public void setTemplates(RealmList<RCATemplate> templates) {
        realmSet$templates(templates);
    }

    /**
     * Must run inside a Realm write transaction because it may call createObject. A missing
     * "officeName" raises JSONException before any lookup. An existing row with that name is
     * returned as is, so a later JSON for the same office changes neither its fields nor its
     * templates.
     */
    public static RCAInfo objectForJSON(Realm realm, JSONObject json, RealmList<RCATemplate> templates) throws JSONException {
        if (!json.has("officeName")) {
            throw new JSONException("officeName is mandatory in CAInfo!");
        }
        String officeName =  json.getString("officeName");

        // see if we already have this element
        RCAInfo ca = realm.where(RCAInfo.class).equalTo("officeName", officeName).findFirst();
        if (ca == null) {
            // The primary key is set when the row is created, which is why no setOfficeName call
            // follows.
            ca = realm.createObject(RCAInfo.class, officeName);
        } else {
            // Already inside realm: no need to modify it!
            return ca;
        }

        if (!T4Utils.isNull(json, "desc")) {
            ca.setDesc(json.getString("desc"));
        }
        // Only a non-null "icon" value is decoded, and a null decoder result leaves the icon
        // unset.
        if (!T4Utils.isNull(json, "icon")) {
            byte[] imageAsBytes = Base64.decode(json.getString("icon"));
            if (imageAsBytes != null) {
                ca.setIcon(imageAsBytes);
            }
        }
        if (!T4Utils.isNull(json, "officeLabel")) {
            ca.setOfficeLabel(json.getString("officeLabel"));
        }
        if (!T4Utils.isNull(json, "providerName")) {
            ca.setProviderName(json.getString("providerName"));
        }
        if (!T4Utils.isNull(json, "providerLabel")) {
            ca.setProviderLabel(json.getString("providerLabel"));
        }

        // Assigned on every newly created row, whatever list the caller passes.
        ca.setTemplates(templates);

        return ca;
    }

    /**
     * These accessors implement the Realm proxy interface; a managed object's proxy subclass
     * overrides them, which is why the public getters and setters call them instead of touching
     * the fields.
     */
    @Override
    public String realmGet$desc() {
        return desc;
    }

    @Override
    public byte[] realmGet$icon() {
        return icon;
    }

    @Override
    public String realmGet$officeLabel() {
        return officeLabel;
    }

    @Override
    public String realmGet$officeName() {
        return officeName;
    }

    @Override
    public String realmGet$providerLabel() {
        return providerLabel;
    }

    @Override
    public String realmGet$providerName() {
        return providerName;
    }

    @Override
    public RealmList realmGet$templates() {
        return templates;
    }

    @Override
    public void realmSet$desc(String desc) {
        this.desc = desc;
    }

    @Override
    public void realmSet$icon(byte[] icon) {
        this.icon = icon;
    }

    @Override
    public void realmSet$officeLabel(String officeLabel) {
        this.officeLabel = officeLabel;
    }

    @Override
    public void realmSet$officeName(String officeName) {
        this.officeName = officeName;
    }

    @Override
    public void realmSet$providerLabel(String providerLabel) {
        this.providerLabel = providerLabel;
    }

    @Override
    public void realmSet$providerName(String providerName) {
        this.providerName = providerName;
    }

    @Override
    public void realmSet$templates(RealmList templates) {
        this.templates = templates;
    }
}
