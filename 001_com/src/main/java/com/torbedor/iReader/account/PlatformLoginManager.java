/*
 * Sends a third-party platform login or bind request for the current account and reports the
 * outcome to a ResultCallback. login rejects a missing platform, uid or token, then calls the
 * inherited cancel() and builds the form through buildRequestData. That method puts the platform
 * credentials, plus any nick, avatar and refresh values, in a JSON object. The JSON is
 * AES-encrypted under a newly generated key, and that key is RSA-encrypted with a fixed key
 * string. Both go into the bindinfo field with device, channel, version and user fields, and the
 * form is signed. setNick, setAvatar and setMerged must be called before login, because
 * buildRequestData reads them when it builds the request.
 */
package com.torbedor.iReader.account;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.AesCipher;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.RsaCipher;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpChannel2;

import java.util.Map;

import org.json.JSONObject;

/**
 * 第三方登陆的时候，或者绑定账号的时候，传递数据方式相同<br>
 * bindinfo<br>
 */
public class PlatformLoginManager extends BaseAccountLogin {
    /**
     * Replaced by a new channel on every login; all channels share eventListener.
     */
    private HttpChannel2 loginChannel;
    /**
     * Optional; each is sent only when non-empty and stays set for later logins.
     */
    private String nick, avatar;
    private ResultCallback callback;
    /**
     * When true, the form also carries is_mergeme=1; it stays set until changed.
     */
    private boolean merged;

    public PlatformLoginManager() {

    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * The refresh token and its expiry are passed as null, so they are left out of the bind info.
     */
    public void login(String platform, int authMode, String uid, String token, String expires) {
        login(platform, authMode, uid, token, expires, null, null);
    }

    /**
     * 第三方登陆，或者绑定第三方账号
     *
     * @param platform
     * @param authMode
     * @param uid
     * @param token
     * @param expires
     * @param refreshToken
     * @param refreshExpireIn
     */
    public void login(String platform, int authMode, String uid, String token, String expires, String refreshToken, String refreshExpireIn) {
        // Without platform, uid or token, onError is reported and nothing is sent; empty expires
        // values are still accepted.
        if (TextUtils.isEmpty(platform) || TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)) {
            if (callback != null) {
                callback.onError();
            }
            return;
        }
        // Order: cancel any earlier request, build the form, create the channel, report onStart,
        // log, then post.
        cancel();
        Map<String, String> data = buildRequestData(platform, authMode, uid, token, expires, refreshToken, refreshExpireIn);
        loginChannel = new HttpChannel2(eventListener);
        if (callback != null) {
            callback.onStart();
        }
        // The unencrypted outer form, including the encrypted bindinfo, is written to the log file
        // before posting.
        LOG.log2File(URL.URL_ACCOUNT_PLATFORM_LOGIN, data);
        loginChannel.post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_PLATFORM_LOGIN), data);
    }

    /**
     * 如果需要在第三方登陆或者绑定的时候，直接进行账号合并，需要设置当前标志为true
     *
     * @param merged
     */
    public void setMerged(boolean merged) {
        this.merged = merged;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Returns the complete signed form, or null if any step throws.
     */
    private Map<String, String> buildRequestData(String platform, int authMode, String uid, String token, String expires, String refreshToken, String refreshExpireIn) {
        Map<String, String> data = new ArrayMap<>();
        try {
            JSONObject objBundInfo = new JSONObject();
            objBundInfo.put(BindInfoKeys.KEY_PKG_NAME, DeviceInfor.getApkPackageName());
            objBundInfo.put(BindInfoKeys.KEY_PLATFORM, platform);
            objBundInfo.put(BindInfoKeys.KEY_AUTH_MODE, authMode);
            objBundInfo.put(BindInfoKeys.KEY_UID, uid);
            objBundInfo.put(BindInfoKeys.KEY_AUTH_TOKEN, token);
            objBundInfo.put(BindInfoKeys.KEY_EXPIRES_IN, expires);

            // Optional fields are left out entirely rather than sent as empty strings.
            if (!TextUtils.isEmpty(nick)) {
                objBundInfo.put(BindInfoKeys.KEY_NICK, nick);
            }
            if (!TextUtils.isEmpty(avatar)) {
                objBundInfo.put(BindInfoKeys.KEY_AVATAR, avatar);
            }
            if (!TextUtils.isEmpty(refreshToken)) {
                objBundInfo.put(BindInfoKeys.KEY_REFRESH_TOKEN, refreshToken);
            }
            if (!TextUtils.isEmpty(refreshExpireIn)) {
                objBundInfo.put(BindInfoKeys.KEY_REFRESH_EXPIRES_IN, refreshExpireIn);
            }

            // Hybrid encryption: the JSON text is AES-encrypted under a fresh key, and only that
            // key is RSA-encrypted, placed under AesKey beside the ciphertext under Data.
            String sBundInfo = objBundInfo.toString();
            String desKey = AesCipher.generateKey();
            String aesKey = RsaCipher.encrypt(desKey,
                    "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCAqSnnZ9BVOZjIMTkATIn29nM0hLOsQsXlPbqrGE4CUmDCncVBHdkfEIF73tSKjhYfLuPH1gDtHRKeCC1DQ4uYJL83oeHtXSldGUlfuv9rh0Q/2Hxl3iG8TUc1drTKTZFfkQWWseTb3vAx8Ggse9xZNTjI6enOEjNyGlAIF+RKrwIDAQAB");
            JSONObject objBundMain = new JSONObject();
            objBundMain.put(BindInfoKeys.KEY_AES_KEY, aesKey);
            objBundMain.put(BindInfoKeys.KEY_DATA, AesCipher.encrypt(sBundInfo, desKey));
            String sBundMain = objBundMain.toString();

            // Only bindinfo carries encrypted content; the other form fields are sent as plain
            // values.
            data.put(BindRequestKeys.KEY_BIND_INFO, sBundMain);
            data.put(BindRequestKeys.KEY_IMEI, DeviceInfor.getIMEI());
            data.put(BindRequestKeys.KEY_VER, "1.0");
            data.put(BindRequestKeys.KEY_ENCRYPT_METHOD, "1");
            data.put(BindRequestKeys.KEY_CHANNEL_ID, Device.CHANNEL_ID);
            data.put(BindRequestKeys.KEY_VERSION_ID, Device.APP_UPDATE_VERSION);
            data.put(BindRequestKeys.KEY_DEVICE, DeviceInfor.mModelNumber);
            // The current account's user name tells the server which account to bind.
            data.put(BindRequestKeys.KEY_USER_NAME, Account.getInstance().getUserName());
            data.put(BindRequestKeys.KEY_IS_BINDME, "1");
            if (merged) {
                data.put(BindRequestKeys.KEY_IS_MERGEME, "1");
            }
            // Signing runs last, after every field is in the map.
            signParams(data);
        } catch (Exception e) {
            // Any failure discards the partly built form.
            data = null;
        }
        return data;
    }

    /**
     * Shared listener that turns HTTP events into ResultCallback calls for every channel this
     * instance creates.
     */
    private HttpCallback eventListener = new HttpCallback() {
        @Override
        public void onHttpEvent(int status, Object result) {
            // 0: error, 5: response
            switch (status) {
                case 0:
                    LOG.I("LOG", "---HTTP.EVENT_ON_ERROR---");
                    if (isCancelled()) {
                        if (callback != null) {
                            callback.onResult(false, -1);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError();
                        }
                    }
                    break;

                case 5:
                    if (!isCancelled()) {
                        if (callback != null) {
                            callback.onError();
                        }
                        return;
                    }
                    // The inherited parseLoginResponse yields the success flag, and the inherited
                    // resultCode is passed with it to onResult.
                    boolean ret = parseLoginResponse((String) result);
                    LOG.I("LOG", "Ret:" + ret + " " + "mErrorno:" + resultCode);
                    if (callback != null) {
                        callback.onResult(ret, resultCode);
                    }
                    break;
            }
        }
    };

    /**
     * Keys of the outer JSON (AesKey, Data) and of the encrypted inner bind info.
     */
    class BindInfoKeys {
        final static String KEY_AES_KEY = "AesKey";                     // 加密后的des密钥
        final static String KEY_DES_KEY = "DesKey";                     // des密钥(旧版)
        final static String KEY_DATA = "Data";                          // 加密数据

        final static String KEY_UID = "uid";
        final static String KEY_PKG_NAME = "pkg_name";
        final static String KEY_PLATFORM = "platform";                      // 平台类型
        final static String KEY_AUTH_MODE = "auth_mode";
        final static String KEY_AUTH_TOKEN = "auth_token";                  // AccessToken
        final static String KEY_EXPIRES_IN = "expires_in";                  // 过期时间
        final static String KEY_REFRESH_TOKEN = "refresh_token";            // 刷新token, 可选
        final static String KEY_REFRESH_EXPIRES_IN = "refresh_expires_in";  // 刷新token过期时间,可选
        final static String KEY_NICK = "nick";                              // 昵称, 可选
        final static String KEY_AVATAR = "avatar";                          // 头像URL, 可选
    }

    /**
     * Form field names of the request.
     */
    class BindRequestKeys {
        final static String KEY_BIND_INFO = "bindinfo";                     // 绑定信息,除imei外都是encrypt参数
        final static String KEY_IMEI = "imei";                              // 手机的imei
        final static String KEY_DEVICE = "device";
        final static String KEY_CHANNEL_ID = "channel_id";
        final static String KEY_VERSION_ID = "version_id";
        final static String KEY_VER = "ver";
        final static String KEY_USER_NAME = "user_name";                    // userName
        final static String KEY_IS_BINDME = "is_bindme";                    // 是否绑定我
        final static String KEY_IS_MERGEME = "is_mergeme";                  // 如果设置为1,直接合并两个帐号
        final static String KEY_ENCRYPT_METHOD = "encrypt_method";          // 加密方式，1表示新的加密方式
    }
}
