/*
 * Sends one analytics event to the real-time behavior endpoint when run. run takes the event body
 * from the first source that is set: a raw params string, a JSONObject, or a segmentation map (or
 * the EventConfig's param data). The body is wrapped as {"event_id", "params"} in a "data" field,
 * next to a JSON string of public device and account fields, the topic, the sign type, an optional
 * logAdapter and an MD5 sign from DeviceInfoHelper.buildSignature. An HTTP 200 reply with JSON
 * code 0 notifies the config's UploadListener. No network, a non-200 status or an exception go to
 * onUploadError instead. setEventConfig must be called before run for the logAdapter, param data
 * or listener to take effect.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.NetInfoUtils;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import logupload.TopicNames;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RealTimeEventUploader implements Runnable {
    public static final String TOPIC_KEY = "topic";
    /**
     * The topic belongs to this instance. The constructors set it, and buildDataParamsFromMap
     * may replace it with a topic entry from the segmentation map.
     */
    private String topic = TopicNames.REALTIME_EVENT_TOPIC;

    /**
     * Each constructor sets exactly one of rawParams, paramsObject or segmentation as the event's
     * source; the other two stay null.
     */
    private String eventId;
    private Map<String, String> segmentation;
    private EventConfig eventConfig;
    private boolean isNewEvent;
    private String rawParams;
    private JSONObject paramsObject;

    /**
     * The map and string constructors always use the default real-time topic; only the JSONObject
     * constructors accept a topic, falling back to the default when it is empty.
     */
    public RealTimeEventUploader(String eventId, Map<String, String> segmentation) {
        topic = TopicNames.REALTIME_EVENT_TOPIC;
        this.eventId = eventId;
        this.segmentation = segmentation;
    }

    /**
     * isNewEvent makes run send logAdapter "A1" when no EventConfig supplies one.
     */
    public RealTimeEventUploader(String eventId, Map<String, String> segmentation, boolean isNewEvent) {
        topic = TopicNames.REALTIME_EVENT_TOPIC;
        this.segmentation = segmentation;
        this.isNewEvent = isNewEvent;
        this.eventId = eventId;
    }

    public RealTimeEventUploader(String eventId, String params) {
        topic = TopicNames.REALTIME_EVENT_TOPIC;
        this.eventId = eventId;
        this.rawParams = params;
    }

    public RealTimeEventUploader(String topic, String eventId, JSONObject paramJson) {
        if (StringUtil.isEmpty(topic)) {
            this.topic = TopicNames.REALTIME_EVENT_TOPIC;
        } else {
            this.topic = topic;
        }
        this.eventId = eventId;
        this.paramsObject = paramJson;
    }

    public RealTimeEventUploader(String topic, String eventId, JSONObject paramJson, boolean isNewEvent) {
        if (StringUtil.isEmpty(topic)) {
            this.topic = TopicNames.REALTIME_EVENT_TOPIC;
        } else {
            this.topic = topic;
        }
        this.eventId = eventId;
        this.paramsObject = paramJson;
        this.isNewEvent = isNewEvent;
    }

    public void setEventConfig(EventConfig config) {
        this.eventConfig = config;
    }

    /**
     * Method to be invoked when the request occurs.
     */
    public void run() {
        try {
            // 非联网状态直接返回
            if (Device.getNetType() == -1) {
                onUploadError();
                LOG.e("post realTime event fail because of no network");
                return;
            }
            HttpRequester networkHelper = new HttpRequester(1);
            ArrayMap<String, String> paramMap = new ArrayMap<String, String>();

            if (rawParams != null) {
                paramMap.put("data", buildDataParamsFromString(rawParams));
            } else if (paramsObject != null) {
                paramMap.put("data", buildDataParamsFromJson(paramsObject));
            } else {
                paramMap.put("data", buildDataParamsFromMap(segmentation));
            }
            // The sign must be computed after every other field is in paramMap, because
            // buildSignature covers all entries present at that moment, with the topic value
            // reversed.
            paramMap.put("public_params", buildPublicParams());
            paramMap.put(TOPIC_KEY, topic);
            paramMap.put("sign_type", "MD5");
            // The config's logAdapter takes priority over the "A1" default; with neither, no
            // logAdapter key is sent and none is signed.
            if (eventConfig != null && !TextUtils.isEmpty(eventConfig.getLogAdapter())) {
                paramMap.put("logAdapter", String.valueOf(eventConfig.getLogAdapter()));
            } else if (isNewEvent) {
                paramMap.put("logAdapter", "A1");
            }
            String signStr = DeviceInfoHelper.buildSignature(paramMap, TOPIC_KEY);
            paramMap.put("sign", signStr);
            networkHelper.setParams(paramMap);

            HttpResponse networkResponse = networkHelper.request(URL.URL_REALTIME_BEHAVIOR_UPLOAD);
            if (networkResponse != null && networkResponse.statusCode == 200) {
                String responseString = networkResponse.body;
                // A body that is not valid JSON throws JSONException, which the generic catch
                // below turns into onUploadError.
                JSONObject jsonObject = new JSONObject(responseString);
                int code = jsonObject.optInt("code", -1);
                if (code == 0) {
                    LOG.d("post realTime event success ");
                    onUploadSuccess();
                } else {
                    // A 200 reply with a nonzero or missing code (optInt gives -1) is only logged:
                    // neither callback runs and the event is not stored as failed.
                    LOG.e("post realTime event fail because of return code is not zero");
                }
            } else {
                onUploadError();
                LOG.e("post realTime event fail because of http response code  is not 200");
            }
        } catch (IOException e) {
            // IOException is caught on its own so its message is also logged under the "http" tag;
            // both catches end in onUploadError.
            onUploadError();
            LOG.e("post realTime event fail:", e);
            LOG.E("http", e.getMessage());
        } catch (Exception e) {
            onUploadError();
            LOG.e("post realTime event fail:", e);
        }
    }

    /**
     * Builds the shared device and account fields as a JSON string, storing numbers as strings;
     * version_code is the fixed 71002, not getVersionCode. On JSONException the result is an empty
     * string.
     */
    private String buildPublicParams() {
        String result = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", Account.getInstance().getUserName());
            jsonObject.put("device_id", DeviceInfoHelper.getUtdid(BEvent.getAppContext()));
            jsonObject.put("network", DeviceInfor.getNetAndApnType(BEvent.getAppContext()) + "");
            jsonObject.put("channel_id", Device.CHANNEL_ID);
            jsonObject.put("app_platform", "501603");
            jsonObject.put("ts", System.currentTimeMillis() + "");
            jsonObject.put("model", DeviceInfor.mBrand + " " + DeviceInfor.mModelNumber);
            jsonObject.put("version_code", String.valueOf(71002));
            jsonObject.put("ip", NetInfoUtils.getLocalIpAddress());
            jsonObject.put("imei", DeviceInfor.getOriginIMEI());
            jsonObject.put("os_ver", DeviceInfor.mAndroidVersion);
            jsonObject.put("inner_version", Device.APP_UPDATE_VERSION);
            jsonObject.put("app_version", Device.APP_UPDATE_VERSION);
            jsonObject.put("os_type","android");
            result = jsonObject.toString();
        } catch (JSONException e) {
            LOG.e("buildPublicParams fail::", e);
        }
        return result;
    }

    /**
     * Produces {"event_id": id or "", "params": params or "{}"}. params is put as a string, so it
     * travels as an escaped JSON string, not a nested object: {"a":1} becomes
     * "params":"{\"a\":1}".
     */
    private String buildDataParamsFromString(String params) {
        try {
            JSONObject jsonObject = new JSONObject();
            if (!TextUtils.isEmpty(eventId)) {
                jsonObject.put("event_id", eventId);
                if (TextUtils.isEmpty(params)) {
                    jsonObject.put("params", "{}");
                } else {
                    jsonObject.put("params", params);
                }
            }
            jsonObject.put("event_id", TextUtils.isEmpty(eventId) ? "" : eventId);
            jsonObject.put("params", TextUtils.isEmpty(params) ? "{}" : params);
            return jsonObject.toString();
        } catch (JSONException e) {
            LOG.e("buildDataParams fail::", e);
        }
        return "{}";
    }

    private String buildDataParamsFromJson(JSONObject json) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("event_id", TextUtils.isEmpty(eventId) ? "" : eventId);
            // Unlike the string form, params here nests as a real JSON object; a null json gives
            // the string "{}".
            jsonObject.put("params", json == null ? "{}" : json);
            return jsonObject.toString();
        } catch (JSONException e) {
            LOG.e("buildDataParams fail::", e);
        }
        return "{}";
    }

    private String buildDataParamsFromMap(Map<String, String> segmentation) {
        // When the EventConfig carries fastjson param data, that data is sent as params and
        // segmentation is ignored entirely, including any topic entry in it.
        if (eventConfig != null && eventConfig.getParamData() instanceof JSON) {
            com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
            jsonObject.put("event_id", TextUtils.isEmpty(eventId) ? "" : eventId);
            jsonObject.put("params", eventConfig.getParamData());
            return jsonObject.toString();
        } else {
            try {
                JSONObject json = new JSONObject();
                if (segmentation != null && !segmentation.isEmpty()) {
                    for (Map.Entry<String, String> entry : segmentation.entrySet()) {
                        if (!TextUtils.isEmpty(entry.getKey()) && entry.getValue() != null) {
                            // TOPIC_KEY不向外传递，统一处理
                            if (TextUtils.equals(TOPIC_KEY, entry.getKey())) {
                                // A "topic" entry replaces this uploader's topic instead of being
                                // sent as a param; run builds data before putting TOPIC_KEY, so
                                // the replaced topic is the one sent and signed.
                                topic = entry.getValue();
                            } else {
                                json.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("event_id", TextUtils.isEmpty(eventId) ? "" : eventId);
                jsonObject.put("params", json);
                return jsonObject.toString();
            } catch (JSONException e) {
                LOG.e("buildDataParams fail::", e);
            }
            // On JSONException the data field becomes "{}".
            return "{}";
        }
    }

    /**
     * 实时数据上传失败
     */
    protected void onUploadError() {
        LOG.d("realtime2 RealTimeUploader onUploadError mSegmentation: " + segmentation + " mConfig: " + eventConfig);
        // A listener returning true from handleUploadFailure takes over the failure and nothing is
        // stored. Otherwise the event is stored through BEvent.addRealtimeFailedEvent from the
        // segmentation, the paramsObject as text, or a non-empty rawParams, checked in that order;
        // with none of these, nothing is stored.
        if (eventConfig != null && eventConfig.getUploadListener() != null) {
            if (eventConfig.getUploadListener().handleUploadFailure()) {
                return;
            }
        }
        if (segmentation != null) {
            BEvent.addRealtimeFailedEvent(eventId, segmentation);
        } else if (paramsObject != null) {
            BEvent.addRealtimeFailedEvent(eventId, paramsObject.toString());
        } else if (!TextUtils.isEmpty(rawParams)) {
            BEvent.addRealtimeFailedEvent(eventId, rawParams);
        }
    }

    /**
     * 上传成功
     */
    protected void onUploadSuccess() {
        if (eventConfig != null && eventConfig.getUploadListener() != null) {
            // The boolean returned by the listener's onUploadSuccess is not used here.
            eventConfig.getUploadListener().onUploadSuccess();
        }
    }
}
