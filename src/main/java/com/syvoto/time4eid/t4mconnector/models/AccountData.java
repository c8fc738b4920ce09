/*
 * Plain holder for an account's login, nickname, description, external id, auth mode and status,
 * filled from a JSON object by fromJSON. Every field starts null and stays null when its key is
 * absent.
 */
package com.syvoto.time4eid.t4mconnector.models;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountData {

    private String login = null;
    private String nickname = null;
    private String description = null;
    private String externalUid = null;
    private String authmode = null;
    private String accountStatus = null;

    /**
     * Each field is read only when its key exists. The test is has(), not isNull(), so a key
     * present with a JSON null value still reaches getString, unlike AccountAuthInfo. If any
     * getString throws, the stack trace is printed and the whole result is null, even when other
     * fields had already been read.
     */
    public static AccountData fromJSON(JSONObject jsonObject) {
        try {
            AccountData account = new AccountData();

            if (jsonObject.has("login")) {
                account.setLogin(jsonObject.getString("login"));
            }
            if (jsonObject.has("nickname")) {
                account.setNickname(jsonObject.getString("nickname"));
            }
            if (jsonObject.has("description")) {
                account.setDescription(jsonObject.getString("description"));
            }
            if (jsonObject.has("externalUid")) {
                account.setExternalUid(jsonObject.getString("externalUid"));
            }
            // The server's authMode key is kept as a raw string here; AccountAuthInfo instead
            // reads an integer authModeInt into an enum.
            if (jsonObject.has("authMode")) {
                account.setAuthmode(jsonObject.getString("authMode"));
            }
            if (jsonObject.has("accountStatus")) {
                account.setAccountStatus(jsonObject.getString("accountStatus"));
            }
            return account;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getAccountStatus() {
        return accountStatus;
    }

    public String getAuthmode() {
        return authmode;
    }

    public String getDescription() {
        return description;
    }

    public String getExternalUid() {
        return externalUid;
    }

    public String getLogin() {
        return login;
    }

    public String getNickname() {
        return nickname;
    }

    public void setAccountStatus(String accountStatus) {
        this.accountStatus = accountStatus;
    }

    public void setAuthmode(String authmode) {
        this.authmode = authmode;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExternalUid(String externalUid) {
        this.externalUid = externalUid;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
