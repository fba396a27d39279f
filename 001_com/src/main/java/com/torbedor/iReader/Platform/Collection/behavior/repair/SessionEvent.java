/*
 * Represents a "sessions" event. Constructing one generates and stores a new session id; toJson
 * reads that stored id back together with a fresh timestamp, BaseEvent's serialNumber and app,
 * device, user and channel fields. toLine is the text of toJson, so each call carries a new ts.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionEvent extends BaseEvent {

    public SessionEvent() {
        super("sessions");
        // The id is shared through SPHelperTemp, so creating a newer SessionEvent changes the
        // session_id that an older one's toJson reports.
        DeviceInfoHelper.generateSessionId(BEvent.getAppContext());
    }


    @Override
    JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "sessions");
            String sessionId = SPHelperTemp.getInstance().getString("session_id", "");
            jsonObject.put("session_id", sessionId);
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("sn", serialNumber);
            jsonObject.put("package_name", DeviceInfoHelper.getPackageName(BEvent.getAppContext()));
            jsonObject.put("app_version", Device.APP_UPDATE_VERSION);
            jsonObject.put("device_id", Account.getInstance().getDeviceId());
            jsonObject.put("user_id", Account.getInstance().getUserName());
            jsonObject.put("rgt", "7");
            jsonObject.put("channel_id", Device.CHANNEL_ID);
            jsonObject.put("channel_id2", "");
            jsonObject.put("channel_inner", "");
        } catch (JSONException e) {
            LOG.e("prepareEventJSON::", e);
        }
        return jsonObject;
    }

    @Override
    String toLine() {
        return toJson().toString();
    }
}
