/*
 * Converts the frame JSON into AvatarFrameData and builds the preferences key under which that
 * JSON is stored.
 */
package com.torbedor.iReader.uploadicon;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;

import org.json.JSONObject;

public class AvatarFrameHelper {

    static final String KEY_PREFIX = "avatarFrameInfo";

    /**
     * Returns null if the string is not valid JSON. Missing fields fall back to 0 or an empty
     * string, and only an isFree value of exactly 1 makes the frame free.
     */
    static AvatarFrameData parseFrameData(String jsonData) {
        AvatarFrameData data = null;
        try {
            JSONObject json = new JSONObject(jsonData);
            data = new AvatarFrameData();
            data.deadline = json.optLong("deadline");
            data.avatarId = json.optString("avatarId");
            int isFree = json.optInt("isFree",0);
            data.free = (isFree == 1);
            data.avatarIcon = json.optString("avatarIcon");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    static String getCacheKey() {
        // The key joins the prefix, the current user name and the package-name hash, so each
        // account gets a separate entry.
        return KEY_PREFIX + Account.getInstance().getUserName() + APP.getPackageName().hashCode();
    }

}
