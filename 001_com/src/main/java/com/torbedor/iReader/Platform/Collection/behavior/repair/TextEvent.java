/*
 * Event written as one tab-separated text line: formatted local date, topic, a JSON string of
 * common device and account parameters, and the data string. Map data is turned into a JSON object
 * string once, in the constructor; toLine rebuilds the date and common parameters on every call,
 * and toJson always returns null.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import android.text.TextUtils;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.NetInfoUtils;
import com.torbedor.iReader.tools.LOG;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 简单文本编码的事件
 * 每行格式: date \t topic \t json \t data
 */
public class TextEvent extends BaseEvent {

    private String topic;
    private String data;
    private int dataType;

    public TextEvent(String type, int dataType, String topic, String data) {
        super(type);
        this.topic = topic;
        // String data is stored as given, without validation or escaping, so tabs inside it would
        // add fields to the line.
        this.data = data;
        this.dataType = dataType;
    }

    public TextEvent(String type, int dataType, String topic, Map<String, String> data) {
        super(type);
        this.topic = topic;
        this.data = mapToJson(data);
        this.dataType = dataType;
    }

    @Override
    JSONObject toJson() {
        // Always null; this event type is meant to be consumed through toLine only.
        return null;
    }

    @Override
    String toLine() {
        //日期 将!!!毫秒!!!时间戳转化成日期
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // format() accepts a Number, so the boxed millis are formatted as a date in the device's
        // default time zone, e.g. "2000-01-01 12:00:00".
        Long millis = System.currentTimeMillis();
        String date = formatter.format(millis);
        String content;

        // Every branch, including the default, builds the same date\ttopic\tparams\tdata layout;
        // dataType changes nothing in the output.
        switch (dataType) {
            case EventConfig.DATA_COLLECT_APP://TYPE: 为3,DATA_COLLECT_APP
                StringBuilder sb = new StringBuilder();
                //date \t topic \t json \t data
                sb.append(date);
                sb.append("\t");
                sb.append(topic);
                sb.append("\t");
                sb.append(buildCommonParams());
                sb.append("\t");
                sb.append(data);

                content = sb.toString();
                break;
            case EventConfig.DATA_REALTIME_REPAIR:
                StringBuilder realSb = new StringBuilder();
                //date \t topic \t json \t data
                realSb.append(date);
                realSb.append("\t");
                realSb.append(topic);
                realSb.append("\t");
                realSb.append(buildCommonParams());
                realSb.append("\t");
                realSb.append(data);

                content = realSb.toString();
                break;
            case EventConfig.DATA_TYPE_BOOKSTORE:
            default:
                StringBuilder s = new StringBuilder();
                //date \t topic \t json \t data
                s.append(date);
                s.append("\t");
                s.append(topic);
                s.append("\t");
                s.append(buildCommonParams());
                s.append("\t");
                s.append(data);

                content = s.toString();
                break;
        }

        return content;
    }

    /**
     * 构建公共访问参数
     */
    private String buildCommonParams() {

        // Stays "" if any put throws, so the third field of the line is then empty.
        String publicParams = "";
        try {
            JSONObject root = new JSONObject();
            root.put("user_id", Account.getInstance().getUserName());
            root.put("device_id", DeviceInfoHelper.getUtdid(BEvent.getAppContext()));
            root.put("inner_version", Device.APP_UPDATE_VERSION);
            root.put("network", DeviceInfor.getNetAndApnType(BEvent.getAppContext()) + "");
            root.put("channel_id", Device.CHANNEL_ID);
            root.put("app_platform", "501603");
            // A fresh timestamp, stored as a string, read separately from the one used for the
            // line's date.
            root.put("ts", System.currentTimeMillis() + "");
            root.put("model", DeviceInfor.mBrand + " " + DeviceInfor.mModelNumber);
            root.put("version_code", String.valueOf(71002));
            root.put("ip", NetInfoUtils.getLocalIpAddress());
            root.put("imei", DeviceInfor.getOriginIMEI());
            root.put("os_ver", DeviceInfor.mAndroidVersion);
            root.put("os_type", "android");
            publicParams = root.toString();
        } catch (JSONException e) {
            LOG.e("buildPublicParams fail::", e);
        }
        return publicParams;
    }

    /**
     * Map to JSON Object String
     */
    private String mapToJson(Map<String, String> map) {
        // Returns "{}" for a null or empty map and also when any exception occurs, which is
        // swallowed.
        String s = "{}";
        try {
            JSONObject jsonObject = new JSONObject();
            if (map != null && !map.isEmpty()) {
                for (Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator(); iter.hasNext(); ) {
                    Map.Entry<String, String> entry = iter.next();
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // Entries with an empty key or a null value are skipped; e.g. {a=1, ""=x,
                    // b=null} gives {"a":"1"}.
                    if (!TextUtils.isEmpty(key) && value != null) {
                        jsonObject.put(key, value);
                    }
                }
            }
            s = jsonObject.toString();
        } catch (Exception e) {
        }
        return s;
    }
}
