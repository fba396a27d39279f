// Stand-in for the Umeng push SDK's UMessage (not served by any registry): a push message built
// from its JSON; "custom" is the app's own payload.
package com.umeng.message.entity;

import org.json.JSONObject;

public class UMessage {

    public String msg_id;
    public String custom;
    private final JSONObject raw;

    public UMessage(JSONObject json) {
        raw = json;
        // Reads msg_id and custom only; the SDK also reads title, text.
        msg_id = json.optString("msg_id");
        JSONObject body = json.optJSONObject("body");
        custom = body != null ? body.optString("custom") : json.optString("custom");
    }

    public JSONObject getRaw() {
        return raw;
    }
}
