/*
 * Realm-persisted record for one stored token: username, tokenData and otpIdAndOtpProvider are
 * @Required and can't be null, while uniqueTokenId is optional.
 */
package com.syvoto.time4eid.sdk.v2.database;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

@RealmClass
public class RToken extends RealmObject {
    @Required
    private String username;
    private String uniqueTokenId;
    /**
     * This is a primitive, so a token saved without a protection group reads back as 0.
     */
    private int protectionGroup;
    @Required
    private String tokenData;
    /**
     * Both parts are kept in one string, and nothing in this class splits them, so callers must
     * agree on the format.
     */
    @Required
    private String otpIdAndOtpProvider;

    public RToken() {
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUniqueTokenId() {
        return uniqueTokenId;
    }

    public void setUniqueTokenId(String uniqueTokenId) {
        this.uniqueTokenId = uniqueTokenId;
    }

    public int getProtectionGroup() {
        return protectionGroup;
    }

    public void setProtectionGroup(int protectionGroup) {
        this.protectionGroup = protectionGroup;
    }

    public String getTokenData() {
        return tokenData;
    }

    public void setTokenData(String tokenData) {
        this.tokenData = tokenData;
    }

    public String getOtpIdAndOtpProvider() {
        return otpIdAndOtpProvider;
    }

    public void setOtpIdAndOtpProvider(String otpIdAndOtpProvider) {
        this.otpIdAndOtpProvider = otpIdAndOtpProvider;
    }
}
