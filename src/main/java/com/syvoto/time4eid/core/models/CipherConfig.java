/*
 * Carries the PBKDF2 salt, round count and key length that OtpSeedManagerImpl passes to
 * CryptoUtils.pbkdf2KeyFromPassword when deriving a seed key from a PIN.
 */
package com.syvoto.time4eid.core.models;

public class CipherConfig {
    private int keyLength;
    private int pbkdfCount;
    private byte[] pbkdfSalt;

    public int getKeyLength() {
        return keyLength;
    }

    public int getPbkdfRoundCount() {
        return pbkdfCount;
    }

    public byte[] getPbkdfSalt() {
        return pbkdfSalt;
    }

    public void setKeyLength(int keyLength) {
        this.keyLength = keyLength;
    }

    /**
     * Writes the field that getPbkdfRoundCount reads.
     */
    public void setPbkdfCount(int count) {
        this.pbkdfCount = count;
    }

    public void setPbkdfSalt(byte[] pbkdfSalt) {
        this.pbkdfSalt = pbkdfSalt;
    }
}
