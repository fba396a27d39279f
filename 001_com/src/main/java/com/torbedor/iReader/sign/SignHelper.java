/*
 * Builds sign-in data from a server JSON reply, creates placeholder sign and digest objects,
 * derives a per-device, per-user backup file path, and keeps an estimate of server time.
 * parseSignData reads "body" only when "code" is 0. It fills the button fields from the first
 * "button" element and passes the "tip" text to parseTipList. Server time is held in two static
 * fields: setServerTime stores the server value together with the local clock at that moment, and
 * getServerTime adds the local time elapsed since then.
 */
package com.torbedor.iReader.sign;

import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.ApkInstallUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignHelper {
    /**
     * A value of 0 means setServerTime has not been called, and getServerTime then falls back to
     * the local clock.
     */
    private static long serverTime = 0; //服务器时间
    private static long localSyncTime = 0; //最近一次同步的本地时间

    public static String getSignFilePath() {
        // The path is the backup directory, then the MD5 of the device id, then the user key, then
        // ".sign", so each user on a device gets a separate file.
        return PATH.getBackupDir() + getDeviceMd5() + getUserKey() + ".sign";
    }

    private static final String getDeviceMd5() {
        return MD5.getMD5(ApkInstallUtil.getDeviceId(APP.getAppContext()));
    }

    private static final String getUserKey() {
        String user = Account.getInstance().getUserName();
        // A missing user name becomes "", so the key for a logged-out user is "&" followed by
        // Device.ID.
        if (StringUtil.isEmpty(user)) {
            user = "";
        }
        return user + "&" + Device.ID;
    }

    /**
     * Returns null for empty input, for a non-zero code, for a missing body, or when the parse
     * fails before the object is created. An exception after creation returns the partly filled
     * object.
     */
    public static SignData parseSignData(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        SignData signData = null;
        try {
            JSONObject jObject = new JSONObject(json);
            // getInt throws when "code" is absent, and the catch then leaves the result null.
            int code = jObject.getInt("code");
            JSONObject jsonData = jObject.optJSONObject("body");
            if (code == 0 && jsonData != null) {
                signData = new SignData();
                signData.is_signed = jsonData.optInt("isSigned") == 1;
                signData.userId    = getCurrentUserName();
                signData.cacheTime = jsonData.optInt("cacheTime");
                signData.current_ts = jsonData.optLong("currentTs");
                // currentTs is in seconds and is scaled to milliseconds before it is formatted as
                // yyyyMMdd.
                signData.formatDate = formatDate(signData.current_ts * 1000L);
                JSONArray buttonJsonArray = jsonData.optJSONArray("button");
                if (buttonJsonArray != null && buttonJsonArray.length() != 0) {
                    // Only the first button is read, and getString throws if icon, text or url is
                    // missing, which also skips the tip parsing below.
                    JSONObject jsonObject = buttonJsonArray.getJSONObject(0);
                    if(jsonObject != null){
                        signData.buttonIconUrl = jsonObject.getString("icon");
                        signData.buttonText = jsonObject.getString("text");
                        signData.buttonUrl = jsonObject.getString("url");
                    }
                }
                // The tip value is read as text and parsed again as an array, and a missing "tip"
                // throws, so tipList stays unset.
                parseTipList(signData, jsonData.getString("tip"));
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return signData;
    }

    /**
     * Does nothing for null data or empty text, and an empty array leaves tipListStr and tipList
     * untouched.
     */
    public static void parseTipList(SignData signData, String tipJsonStr) {
        if (signData == null || TextUtils.isEmpty(tipJsonStr)) {
            return;
        }
        try {
            JSONArray tipJsonArray = new JSONArray(tipJsonStr);
            if(tipJsonArray.length() > 0){
                // Set before the loop, so a failure partway through keeps tipListStr but leaves
                // tipList unassigned.
                signData.tipListStr = tipJsonArray.toString();  
                List<SignData.SignTip> list = new ArrayList<>();
                for (int i = 0; i < tipJsonArray.length(); i++) {
                    JSONObject jsonObject = tipJsonArray.getJSONObject(i);
                    if(jsonObject != null){
                        // optString gives "" for a missing id, name or url, so a partial tip is
                        // still added and null elements are skipped.
                        SignData.SignTip tip = new SignData.SignTip(jsonObject.optString("id"), jsonObject.optString("name"), jsonObject.optString("url"));
                        list.add(tip);
                    }
                }
                signData.tipList = list;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }
    
    public static SignData createDefaultSignData() {
        SignData data = new SignData();
        // isDefault marks a placeholder, not data from the server.
        data.isDefault = true;
        return data;
    }

    public static DigestData createDefaultDigest() {
        DigestData bookDigest = new DigestData();
        // The digest text comes from a string resource, and the name and picture are empty.
        bookDigest.mDigest = APP.getString(R.string.sign_default_text1);
        bookDigest.mName = "";
        bookDigest.isDefault = true;
        bookDigest.mPic = "";
        return bookDigest;
    }

    public static String getCurrentUserName() {
        return Account.getInstance().getUserName();
    }

    public static void logWithTag(String fName, String log) {

    }

    public static void logMessage(String log) {

    }

    public static void setServerTime(long serverTime) {
        SignHelper.serverTime = serverTime;
        SignHelper.localSyncTime = System.currentTimeMillis();
    }

    public static long getServerTime() {
        // Example: setServerTime(1000000) when the local clock reads 500000, then a call at local
        // 503000 returns 1003000.
        return serverTime != 0 ? serverTime + (System.currentTimeMillis() - localSyncTime) : System.currentTimeMillis();
    }

    public static String getTodayDate() {
        // Uses the local clock, not getServerTime.
        return formatDate(System.currentTimeMillis());
    }

    public static String formatDate(long time) {
        // A new formatter per call means no formatter instance is shared between threads, and the
        // day follows the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        return sdf.format(new Date(time));
    }
}
