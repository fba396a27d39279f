/*
 * Starts a sign-in on an outside platform and keeps the resulting token in the private preferences
 * file "third_author", under keys made of the platform name plus "_uid", "_token" or "_expires".
 * authorize branches on the platform. The weixin path sends an auth request to the WeChat app and
 * reports nothing more through the listener. The qq path reports through onPayResult with
 * RESULT_OK, RESULT_ERROR or RESULT_CANCEL. Every other platform, and qq from a non-Activity
 * context, gets RESULT_ERROR at once. Only a qq success stores a token, through saveToken;
 * isAuthorized, getAccessToken and clearAuthorToken read or remove those same keys.
 */
package com.torbedor.iReader.thirdAuthor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.torbedor.iReader.app.APP;

import org.json.JSONObject;

/**
 * Sign-in on the outside platforms (weixin, qq, weibo) and the tokens they gave. A platform's app
 * id is the manifest meta-data "&lt;platform&gt;_app_id". WeChat sign-in goes through the WeChat
 * app; QQ through the QQ SDK; Weibo has no SDK in this build. A platform that can't be used
 * reports RESULT_ERROR to the listener.
 */
public class ThirdAuthorManager {

    private static final String PREFS = "third_author";

    /**
     * Reads the meta-data value under platform + "_app_id", for example "qq_app_id" for "qq".
     * String.valueOf turns it into text, so a number in the manifest comes back as its digits. No
     * meta-data, no such key, or any exception gives "".
     */
    public static String getAppId(Context context, String platform) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null && meta.get(platform + "_app_id") != null) {
                return String.valueOf(meta.get(platform + "_app_id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void authorize(Context context, final String platform, final NoteActionListener listener) {
        if (PayHelper.WEIXIN_TYPE.equals(platform)) {
            IWXAPI api = WxApiHelper.createRegisteredApi(context);
            if (!api.isWXAppInstalled()) {
                listener.onPayResult(platform, NoteActionListener.RESULT_ERROR, null, "weixin is not installed");
                return;
            }
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // The state is the current time in ms, so each request carries a different value.
            req.state = String.valueOf(System.currentTimeMillis());
            api.sendReq(req);
        } else if ("qq".equals(platform) && context instanceof Activity) {
            Tencent tencent = Tencent.createInstance(getAppId(context, platform), context);
            tencent.login((Activity) context, "all", new IUiListener() {
                @Override
                public void onComplete(Object response) {
                    // A response that is not a JSONObject is replaced by an empty one. The token
                    // fields then come out as "" and 0 instead of throwing.
                    JSONObject json = response instanceof JSONObject ? (JSONObject) response : new JSONObject();
                    ThirdAuthToken token = new ThirdAuthToken(json.optString("openid"), json.optString("access_token"),
                            json.optLong("expires_in"));
                    // The token is stored before the listener hears of it, so isAuthorized already
                    // answers true inside the callback, provided expires_in was above 0.
                    saveToken(platform, token);
                    listener.onPayResult(platform, NoteActionListener.RESULT_OK, token, "");
                }

                @Override
                public void onError(UiError error) {
                    listener.onPayResult(platform, NoteActionListener.RESULT_ERROR, null, error.errorMessage);
                }

                @Override
                public void onCancel() {
                    listener.onPayResult(platform, NoteActionListener.RESULT_CANCEL, null, "");
                }
            });
        } else {
            listener.onPayResult(platform, NoteActionListener.RESULT_ERROR, null, platform + " sign-in is not available");
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void saveToken(String platform, ThirdAuthToken token) {
        // expiresIn is in seconds; for example, an expires_in of 7200 puts the expiry 7,200,000 ms
        // after the current time.
        long expiresAt = System.currentTimeMillis() + token.expiresIn * 1000L;
        // Writes through the application context, whatever context the caller holds. apply updates
        // the in-memory values at once and writes to disk later.
        prefs(APP.getAppContext()).edit()
                .putString(platform + "_uid", token.uid)
                .putString(platform + "_token", token.accessToken)
                .putLong(platform + "_expires", expiresAt)
                .apply();
    }

    public static String getAccessToken(Context context, String platform) {
        return prefs(context).getString(platform + "_token", "");
    }

    /**
     * A token is kept for the platform and has not expired.
     */
    public static boolean isAuthorized(Context context, String platform) {
        SharedPreferences sp = prefs(context);
        // Both parts must hold. A missing token reads as "" and a missing expiry as 0, which is
        // never after the current time.
        return !sp.getString(platform + "_token", "").isEmpty()
                && sp.getLong(platform + "_expires", 0) > System.currentTimeMillis();
    }

    public static void clearAuthorToken(Context context, String platform) {
        // Removes all three keys of the platform in one edit, so isAuthorized turns false
        // afterwards.
        prefs(context).edit().remove(platform + "_uid").remove(platform + "_token").remove(platform + "_expires").apply();
    }
}
