/*
 * Holds one user-centre event's key/value fields and its creation time. It renders them as a flat
 * JSON object for upload, and as one line of that JSON for the cache.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import com.torbedor.iReader.tools.LOG;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user-centre event: its fields, the topic it is reported under and the time it happened.
 */
public class UcEvent extends BaseEvent {

    private final Map<String, String> data;
    /**
     * Set when the object is built, not when it is uploaded, so a cached event keeps its original
     * time.
     */
    private final long ts = System.currentTimeMillis();

    public UcEvent(String topic, Map<String, String> data) {
        super(topic);
        this.data = data;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (data != null) {
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    // Null keys are skipped; org.json removes a key whose value is null, so such
                    // entries are left out as well.
                    if (entry.getKey() != null) {
                        json.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            // Written after the fields, so a "ts" entry in data is replaced by the creation time.
            json.put("ts", ts);
        } catch (JSONException e) {
            LOG.e("UcEvent toJson::", e);
        }
        return json;
    }

    @Override
    String toLine() {
        return toJson().toString();
    }
}
