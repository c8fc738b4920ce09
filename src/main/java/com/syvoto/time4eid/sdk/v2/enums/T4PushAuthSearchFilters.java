/*
 * Lists the filters for a push-auth search: all transactions, pending ones or completed ones.
 */
package com.syvoto.time4eid.sdk.v2.enums;

public enum T4PushAuthSearchFilters {
    ALL,
    PENDING,
    COMPLETED
}
