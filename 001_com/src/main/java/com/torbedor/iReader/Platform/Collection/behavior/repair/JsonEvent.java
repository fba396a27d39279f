/*
 * Event whose payload is encoded as JSON. toJson assembles type, the stored session id, the
 * current time, the serial number, the name and a "para" value taken from a string, a map or an
 * empty default; toLine is that object's string form.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.tools.LOG;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * json编码的事件类别
 */
public class JsonEvent extends BaseEvent {

    private String eventName;
    private String params;
    /** 事件发生时的属性 */
    private Map<String, String> segmentation;

    public JsonEvent(String type, String eventName, Map<String, String> segmentation) {
        super(type);
        this.eventName = eventName;
        this.segmentation = segmentation;
    }

    /**
     * Stores params as a raw string; toJson emits it as a JSON string value, not as a nested
     * object.
     */
    public JsonEvent(String type, String eventName, String params) {
        super(type);
        this.eventName = eventName;
        this.params = params;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("type", type);
            // If no session id has been stored, the event carries an empty session_id.
            String sessionId = SPHelperTemp.getInstance().getString(RepairConfig.SESSION_ID_KEY, "");
            jsonObject.put("session_id", sessionId);
            // The timestamp is taken each time toJson runs, so it records serialization time, not
            // construction time.
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("sn", serialNumber);
            jsonObject.put("name", eventName);
            // The string form wins over the map; with neither set, para is the literal string
            // "{}".
            if (params != null) {
                jsonObject.put("para", params);
            } else if (segmentation != null) {
                JSONObject paraObject = new JSONObject();
                Set<String> keySet = segmentation.keySet();
                for (String key : keySet) {
                    // Entries with a null or empty key are skipped; a null value makes org.json's
                    // put drop that key, so such entries vanish too.
                    if (!TextUtils.isEmpty(key)) {
                        paraObject.put(key, segmentation.get(key));
                    }
                }
                if (paraObject != null) {
                    jsonObject.put("para", paraObject);
                }
            } else {
                jsonObject.put("para", "{}");
            }
        } catch (JSONException e) {
            // On JSONException the partially filled object is still returned.
            LOG.e("prepareEventJSON::", e);
        }
        return jsonObject;
    }

    @Override
    String toLine() {
        return toJson().toString();
    }
}
