package com.syvoto.time4eid.sdk.v2.enums;

/**
 * Licence environment, told apart by the endpoint host. Also used by the legacy core licence.
 */
public enum T4LicenseType {
    INTEGRATION,
    COLLAUDO,
    INTEGRATION_IP,
    PRODUCTION
}
