/*
 * Runs on a worker and uploads user-centre events as a signed form. The payload is either one
 * UcEvent wrapped in a one-element JSON array, or a ready JSON array string taken from the cache.
 * Public parameters about user, device, channel, version and time travel with the topic from the
 * EventConfig. If a batch upload succeeds, the listener is told. If a single event fails, it goes
 * back to BEvent for caching, unless the listener's handleUploadFailure returns true.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends user-centre events under the topic of their config: one event as it happens, or the
 * cached ones as a JSON array. A single event that cannot be sent is kept in the event cache
 * (BEvent.postUcEvent) for the next cache upload; the config's listener hears of the outcome.
 */
public class PostEventTask implements Runnable {

    /**
     * The constructor sets exactly one of event and data, and run tests event to choose the mode.
     */
    private final UcEvent event;
    private final String data;
    private final EventConfig config;

    public PostEventTask(UcEvent event, EventConfig config) {
        this.event = event;
        this.data = null;
        this.config = config;
    }

    public PostEventTask(String data, EventConfig config) {
        this.event = null;
        this.data = data;
        this.config = config;
    }

    @Override
    public void run() {
        String payload = event != null ? new JSONArray().put(event.toJson()).toString() : data;
        boolean success = false;
        // No request is made when Device.getNetType() returns -1; success then stays false and the
        // failure path below runs.
        if (Device.getNetType() != -1) {
            try {
                ArrayMap<String, String> params = new ArrayMap<>();
                params.put("data", payload);
                params.put("public_params", buildPublicParams());
                params.put("topic", config.getTopic());
                params.put("sign_type", "MD5");
                // The signature is added last, so it covers data, public_params, topic and
                // sign_type; "topic" is passed to buildSignature as given.
                params.put("sign", DeviceInfoHelper.buildSignature(params, "topic"));
                // One try only; a failed single event goes to the cache instead of being retried
                // here.
                HttpRequester requester = new HttpRequester(1);
                requester.setParams(params);
                HttpResponse response = requester.request(URL.URL_REALTIME_BEHAVIOR_UPLOAD);
                // Success needs HTTP 200 and a JSON body whose "code" is 0. A missing code reads
                // as -1, so both {"code":1} and {} fail.
                success = response != null && response.statusCode == 200
                        && new JSONObject(response.body).optInt("code", -1) == 0;
            } catch (Exception e) {
                LOG.e("PostEventTask fail::", e);
            }
        }
        UploadListener listener = config.getUploadListener();
        if (success) {
            // A single event never went to the cache, so the cache stays as it is.
            if (event == null && listener != null) {
                listener.onUploadSuccess();
            }
        } else if (listener == null || !listener.handleUploadFailure()) {
            if (event != null) {
                BEvent.postUcEvent(event);
            }
        }
    }

    private String buildPublicParams() {
        JSONObject json = new JSONObject();
        try {
            // Each put may throw; if one does, the fields put so far are still returned, so
            // public_params may be partial.
            json.put("user_id", Account.getInstance().getUserName());
            json.put("device_id", DeviceInfoHelper.getUtdid(BEvent.getAppContext()));
            json.put("channel_id", Device.CHANNEL_ID);
            json.put("app_version", Device.APP_UPDATE_VERSION);
            json.put("ts", String.valueOf(System.currentTimeMillis()));
        } catch (Exception e) {
            LOG.e("buildPublicParams fail::", e);
        }
        return json.toString();
    }
}
