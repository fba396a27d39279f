/*
 * Parses a JSON response string into a reading-time activity record, or returns null when the text
 * is empty, cannot be parsed, has a non-zero code or has no body. It also returns null when the
 * body's activityId is absent or JSON null.
 */
package com.torbedor.iReader.sign;

import android.text.TextUtils;

import org.json.JSONObject;

public class ReadTimeActivityData {
    public String activityId;
    public String jumpUrl;
    public int readingTime = 0;
    public int totalTime = -1;

    public static ReadTimeActivityData fromJson(String data) {
        ReadTimeActivityData activityData = null;
        if (!TextUtils.isEmpty(data)) {
            try {
                activityData = new ReadTimeActivityData();
                JSONObject json = new JSONObject(data);
                // getInt throws when "code" is missing or not numeric, so the catch below turns
                // that case into a null result.
                int code = json.getInt("code");
                JSONObject body = json.optJSONObject("body");
                if (code == 0 && body != null && !body.isNull("activityId")) {
                    activityData.activityId = body.optString("activityId");
                    activityData.jumpUrl = body.optString("jumpUrl");
                    // Missing keys keep the field defaults, so a body without "totalTime" yields
                    // -1 and one without "readingTime" yields 0.
                    activityData.readingTime = body.optInt("readingTime", 0);
                    activityData.totalTime = body.optInt("totalTime", -1);
                } else {
                    activityData = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                activityData = null;
            }
        }

        return activityData;
    }
}
