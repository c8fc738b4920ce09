/*
 * Holds one constant, a 64-character hex string named as the license root certificate hash.
 */
package com.syvoto.time4eid.core.constants;

public class LicenseCert {
    public static final String CERT_ROOT_HASH = "e67d254cec60400ec6021526810980ceab92e863b9b21dec168840d2c764c10f";
}
