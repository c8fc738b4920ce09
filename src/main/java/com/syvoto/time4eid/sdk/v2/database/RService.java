/*
 * Realm-persisted record for one service: three @Required strings identify it (ctxNode, service,
 * serviceKey), and optional fields carry display data (label, description, icon bytes with their
 * content type, color, domain, company URL) plus two int settings, a boolean flag and a hash
 * string. Realm stores each private field as a column and routes the accessors of managed
 * instances through the database, so changes to a managed copy must happen inside a write
 * transaction.
 */
package com.syvoto.time4eid.sdk.v2.database;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

@RealmClass
public class RService extends RealmObject {
    @Required
    private String ctxNode;
    @Required
    private String service;
    @Required
    private String serviceKey;
    private String serviceLabel;
    private String serviceDescription;
    /**
     * The icon is kept inline as raw bytes, and iconContentType says how to read them; both may be
     * null.
     */
    private byte[] icon;
    private String iconContentType;
    private String color;
    private String domain;
    private String companyUrl;
    /**
     * Primitive fields can't be null, so a record saved without these values reads back as 0 or
     * false.
     */
    private int minProtection;
    private boolean requireTouchId;
    private int minPinLength;
    private String hash;

    /**
     * Realm needs a public no-argument constructor to build instances when it reads records.
     */
    public RService() {
    }

    public String getCtxNode() {
        return ctxNode;
    }

    public void setCtxNode(String ctxNode) {
        this.ctxNode = ctxNode;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getServiceKey() {
        return serviceKey;
    }

    public void setServiceKey(String serviceKey) {
        this.serviceKey = serviceKey;
    }

    public String getServiceLabel() {
        return serviceLabel;
    }

    public void setServiceLabel(String serviceLabel) {
        this.serviceLabel = serviceLabel;
    }

    public String getServiceDescription() {
        return serviceDescription;
    }

    public void setServiceDescription(String serviceDescription) {
        this.serviceDescription = serviceDescription;
    }

    public byte[] getIcon() {
        return icon;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public String getIconContentType() {
        return iconContentType;
    }

    public void setIconContentType(String iconContentType) {
        this.iconContentType = iconContentType;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getCompanyUrl() {
        return companyUrl;
    }

    public void setCompanyUrl(String companyUrl) {
        this.companyUrl = companyUrl;
    }

    public int getMinProtection() {
        return minProtection;
    }

    public void setMinProtection(int minProtection) {
        this.minProtection = minProtection;
    }

    public boolean isRequireTouchId() {
        return requireTouchId;
    }

    public void setRequireTouchId(boolean requireTouchId) {
        this.requireTouchId = requireTouchId;
    }

    public int getMinPinLength() {
        return minPinLength;
    }

    public void setMinPinLength(int minPinLength) {
        this.minPinLength = minPinLength;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
