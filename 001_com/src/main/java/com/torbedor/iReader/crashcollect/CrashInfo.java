/*
 * Holds the fields of one crash report as strings and turns them into a JSONObject for storage or
 * upload. toJson writes each field under its own key, except that systemVersion is stored under
 * the key "systemVerison", which readers of the JSON must use. Null fields add no key, since
 * putting a null value into a JSONObject removes that key. If building the object throws, toJson
 * returns null, so callers must handle a null result.
 */
package com.torbedor.iReader.crashcollect;

import org.json.JSONObject;

/**
 * crash信息
 */
public class CrashInfo
{
    public String id;
    public String errorMsg;    //异常主要信息
    public String clientVersion;
    public String systemVersion;
    public String phoneModel;
    public String otherMsg;    //异常其余信息
    public String packageName;
    public String versionName;
    public String versionCode;
    public String crashTime;
    public String romName;    //此处存放厂商信息
    public String clientSource; //渠道号
    public String channelId; //渠道ID
    public String lcdType; //MTK signel，Double
    public String screenInsh; // 1,2 寸
    public String userId;

    public JSONObject toJson()
    {
        JSONObject crashJObject;
        try
        {
            crashJObject = new JSONObject();
            crashJObject.put("id", id);
            crashJObject.put("errorMsg", errorMsg);
            crashJObject.put("clientVersion", clientVersion);
            crashJObject.put("systemVerison", systemVersion);
            crashJObject.put("phoneModel", phoneModel);
            crashJObject.put("otherMsg", otherMsg);
            crashJObject.put("packageName", packageName);
            crashJObject.put("versionName", versionName);
            crashJObject.put("versionCode", versionCode);
            crashJObject.put("crashTime", crashTime);
            crashJObject.put("romName", romName);
            crashJObject.put("otherMsg", otherMsg);
            crashJObject.put("clientSource", clientSource);
            crashJObject.put("channelId", channelId);
            crashJObject.put("lcdType", lcdType);
            crashJObject.put("screenInsh", screenInsh);
            crashJObject.put("userId", userId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            crashJObject = null;
        }
        return crashJObject;
    }
}
