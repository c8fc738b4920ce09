/*
 * Holds a cached PIN together with an authenticatdeUntil value, both null after the no-argument
 * constructor; the class only stores them and checks nothing.
 */
package com.syvoto.time4eid.core.models;

public class CachedPinInfo {
    private String cachedPin;
    /**
     * A boxed Long, so null can mean no value was set.
     */
    private Long authenticatdeUntil;

    public CachedPinInfo() {
        this.cachedPin = null;
        this.authenticatdeUntil = null;
    }

    public CachedPinInfo(String cachedPin, Long authenticatdeUntil) {
        this.cachedPin = cachedPin;
        this.authenticatdeUntil = authenticatdeUntil;
    }

    public Long getAuthenticatdeUntil() {
        return authenticatdeUntil;
    }

    public String getCachedPin() {
        return cachedPin;
    }

    public void setAuthenticatdeUntil(Long authenticatdeUntil) {
        this.authenticatdeUntil = authenticatdeUntil;
    }

    public void setCachedPin(String cachedPin) {
        this.cachedPin = cachedPin;
    }
}
