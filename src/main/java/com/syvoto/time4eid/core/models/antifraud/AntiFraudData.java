/*
 * Base type for timestamped anti-fraud samples; each subclass writes its own fields to JSON
 * through toJson.
 */
package com.syvoto.time4eid.core.models.antifraud;

import org.json.JSONObject;

public abstract class AntiFraudData {

    public static final Long INVALID_TIMESTAMP = -1L;

    public long timestamp;

    public AntiFraudData(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public abstract JSONObject toJson();
}
