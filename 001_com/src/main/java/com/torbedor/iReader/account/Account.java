/*
 * Keeps one in-memory account whose fields mirror keys in SPHelper. init loads them once, and each
 * mutator writes them back through persist. A change of user name is wrapped in the dispatcher's
 * before and after notifications, and the session fields are cleared in between. Many getters are
 * aliases of one field, and the signing helpers hash content with the current token or user name
 * through MD5.
 */
package com.torbedor.iReader.account;

import android.content.Context;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.MD5;

import org.json.JSONObject;

/**
 * The signed-in user: name, type, nick, avatar, phone, session token and zyeid, kept in the app's
 * preferences (SPHelper) so that they survive a restart. An account made by AutoRegister is a guest
 * account; it counts as logged in once a login flow has set the login info.
 */
public class Account extends AccountUserBase {

    private static final String KEY_NAME = "account_user_name";
    private static final String KEY_TYPE = "account_user_type";
    private static final String KEY_NICK = "account_user_nick";
    private static final String KEY_AVATAR = "account_user_avatar";
    private static final String KEY_TOKEN = "account_user_token";
    private static final String KEY_PHONE = "account_user_phone";
    private static final String KEY_ZYEID = "account_zyeid";
    private static final String KEY_LOGIN_NAME = "account_login_name";
    private static final String KEY_LOGGED_IN = "account_logged_in";
    private static final String KEY_EXT_INFO = "account_ext_info";
    private static final String KEY_CHECK_REAL_NAME = "checkRealName";

    /**
     * Created eagerly through the private constructor, so getInstance never returns null; the
     * fields stay empty until init loads them.
     */
    private static Account instance = new Account();

    private String userType = "";
    private String nickName = "";
    private String avatar = "";
    private String token = "";
    private String phone = "";
    private String zyeid = "";
    private String extInfo = "";
    private boolean loggedIn;
    private boolean newLogin;
    /**
     * Set after the first load, so later init calls only register their callback and never
     * overwrite in-memory changes with saved values.
     */
    private boolean loaded;
    private LoginCallback loginListener;

    private Account() {
        userName = "";
    }

    public static Account getInstance() {
        return instance;
    }

    /**
     * Loads the saved account once and registers callback (if any) for account changes.
     */
    public synchronized void init(Context context, IAccountChangeCallback callback) {
        // The context argument is not read; the values come from SPHelper's own instance.
        if (!loaded) {
            SPHelper sp = SPHelper.getInstance();
            setUserName(sp.getString(KEY_NAME, ""));
            userType = sp.getString(KEY_TYPE, "");
            nickName = sp.getString(KEY_NICK, "");
            avatar = sp.getString(KEY_AVATAR, "");
            token = sp.getString(KEY_TOKEN, "");
            phone = sp.getString(KEY_PHONE, "");
            zyeid = sp.getString(KEY_ZYEID, "");
            extInfo = sp.getString(KEY_EXT_INFO, "");
            loggedIn = sp.getBoolean(KEY_LOGGED_IN, false);
            loaded = true;
        }
        addAccountChangeCallback(callback);
    }

    public void loadAccount(Context context, IAccountChangeCallback callback) {
        init(context, callback);
    }

    /**
     * Replaces the current account, tells the listeners before and after, and saves it. An empty
     * token keeps the one saved for the same user.
     */
    public synchronized void saveAccount(Object unused, String name, String type, String nick, String userToken, String userPhone) {
        String oldName = userName;
        boolean changed = !TextUtils.equals(oldName, name);
        // A different user must not inherit the previous session, so the login flag, token, zyeid
        // and avatar are cleared before the new values go in.
        if (changed) {
            AccountChangeDispatcher.getInstance().notifyBeforeAccountChange(oldName, name);
            loggedIn = false;
            token = "";
            zyeid = "";
            avatar = "";
        }
        setUserName(name);
        userType = type == null ? "" : type;
        nickName = nick == null ? "" : nick;
        // An empty token keeps what is in memory: the saved token for the same user, or the empty
        // one just cleared for a new user.
        if (!TextUtils.isEmpty(userToken)) {
            token = userToken;
        }
        phone = userPhone == null ? "" : userPhone;
        // Saved before the after-notification, so listeners that read preferences see the new
        // account.
        persist();
        if (changed) {
            AccountChangeDispatcher.getInstance().notifyAfterAccountChange(oldName, name);
        }
    }

    /**
     * Saves what a login answered.
     */
    public void updateUserInfo(String userAvatar, String name, String type, String nick, String userToken, String userPhone) {
        saveAccount(null, name, type, nick, userToken, userPhone);
        // Set after saveAccount, because a change of user clears the avatar there; the second
        // persist stores it.
        avatar = userAvatar == null ? "" : userAvatar;
        persist();
    }

    /**
     * Marks the account as logged in through loginName and tells the login listener.
     */
    public void setLoginInfo(String loginName, LoginType loginType) {
        // loginType is never read; only loginName is kept, under its own key, next to the
        // persisted flag.
        loggedIn = true;
        newLogin = true;
        SPHelper.getInstance().setString(KEY_LOGIN_NAME, loginName == null ? "" : loginName);
        persist();
        if (loginListener != null) {
            // The callback gets the current user name, token and phone, and fixed 0 and false for
            // the rest.
            loginListener.onResult(true, userName, 0, token, phone, false, false);
        }
    }

    public void setLoginListener(LoginCallback listener) {
        // Holds a single listener; each call replaces the previous one.
        loginListener = listener;
    }

    /**
     * Saves an account handed over by a web page as JSON (name, type, nick, avatar, token, phone);
     * asLogin marks it as logged in.
     */
    public void saveAccountJson(String json, boolean asLogin) {
        try {
            JSONObject obj = new JSONObject(json);
            // Takes name, falling back to userName; with neither present, nothing is saved.
            String name = obj.optString("name", obj.optString("userName", ""));
            if (TextUtils.isEmpty(name)) {
                return;
            }
            // Absent fields keep the current values. The token falls back to empty, so saveAccount
            // keeps the existing token for the same user.
            updateUserInfo(obj.optString("avatar", avatar), name, obj.optString("type", userType), obj.optString("nick", nickName),
                    obj.optString("token", ""), obj.optString("phone", phone));
            if (asLogin) {
                setLoginInfo(name, LoginType.valueOf(0));
            }
        } catch (Exception e) {
            // Any failure, such as malformed JSON, is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Saves the profile fields (nick, avatar, phone) of a user info answer.
     */
    public void saveUserInfo(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            // The user name does not change, so no account-change notification is sent; missing
            // keys keep their current values.
            nickName = obj.optString("nick", nickName);
            avatar = obj.optString("avatar", avatar);
            phone = obj.optString("phone", phone);
            persist();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateExtInfo(String body) {
        extInfo = body == null ? "" : body;
        persist();
    }

    public synchronized void logout() {
        String oldName = userName;
        // Listeners get an empty string as the new name.
        AccountChangeDispatcher.getInstance().notifyBeforeAccountChange(oldName, "");
        setUserName("");
        // The chained assignment sets all seven fields to the same empty string.
        userType = nickName = avatar = token = phone = zyeid = extInfo = "";
        loggedIn = false;
        newLogin = false;
        persist();
        AccountChangeDispatcher.getInstance().notifyAfterAccountChange(oldName, "");
    }

    /**
     * Writes all nine account keys on every call; the login-name and real-name keys are not
     * written here.
     */
    private void persist() {
        SPHelper sp = SPHelper.getInstance();
        sp.setString(KEY_NAME, userName);
        sp.setString(KEY_TYPE, userType);
        sp.setString(KEY_NICK, nickName);
        sp.setString(KEY_AVATAR, avatar);
        sp.setString(KEY_TOKEN, token);
        sp.setString(KEY_PHONE, phone);
        sp.setString(KEY_ZYEID, zyeid);
        sp.setString(KEY_EXT_INFO, extInfo);
        sp.setBoolean(KEY_LOGGED_IN, loggedIn);
    }

    public void addAccountChangeCallback(IAccountChangeCallback callback) {
        // Registration goes to the shared AccountChangeDispatcher; the add and register variants
        // make the same call.
        AccountChangeDispatcher.getInstance().addCallback(callback);
    }

    public void registerAccountChangeCallback(IAccountChangeCallback callback) {
        addAccountChangeCallback(callback);
    }

    public void removeAccountChangeCallback(IAccountChangeCallback callback) {
        AccountChangeDispatcher.getInstance().removeCallback(callback);
    }

    public String getUserName() {
        return userName;
    }

    public String getUserType() {
        return userType;
    }

    /**
     * The registration type (rgt) of the account.
     */
    public String getRgt() {
        return userType;
    }

    public String getNickName() {
        return nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getUserAvatar() {
        return avatar;
    }

    public String getUserIcon() {
        return avatar;
    }

    public String getAvatarUrl() {
        return avatar;
    }

    public String getUserCover() {
        return avatar;
    }

    public String getUserId() {
        return userName;
    }

    public String getUserID() {
        return userName;
    }

    public String getUserPhone() {
        return phone;
    }

    public boolean isBindPhone() {
        // A bound phone means only that the saved phone string is not empty.
        return !TextUtils.isEmpty(phone);
    }

    public boolean isPhoneBound() {
        return isBindPhone();
    }

    /**
     * The session token the server gave at registration or login.
     */
    public String getSessionId() {
        return token;
    }

    public String getZysid() {
        return token;
    }

    public String getUserSSID() {
        return token;
    }

    public String getZyeid() {
        return zyeid;
    }

    public void setZyeid(String id) {
        zyeid = id == null ? "" : id;
        // Writes only its own key, unlike persist.
        SPHelper.getInstance().setString(KEY_ZYEID, zyeid);
    }

    public boolean hasZyeid() {
        return !TextUtils.isEmpty(zyeid);
    }

    public boolean hasZyEid() {
        return hasZyeid();
    }

    public String getDeviceId() {
        return Device.getDeviceId();
    }

    /**
     * The device id sent as p1.
     */
    public String getP1() {
        return Device.getDeviceId();
    }

    public String getClientId() {
        return Device.getDeviceId();
    }

    public boolean hasAccount() {
        return !TextUtils.isEmpty(userName);
    }

    public boolean hasLocalAccount() {
        return hasAccount();
    }

    public boolean isAccountValid() {
        return hasAccount();
    }

    public boolean hasAccountFirstLoad() {
        return hasAccount();
    }

    public boolean isLoggedIn() {
        // Needs both a non-empty name and the flag, so a guest account with a name but no login
        // reads false.
        return hasAccount() && loggedIn;
    }

    public boolean isLogin() {
        return isLoggedIn();
    }

    public boolean hasLoggedIn() {
        return isLoggedIn();
    }

    /**
     * True once after a login, for the first caller that asks.
     */
    public boolean isNewLogin() {
        // Read and clear: the first caller after setLoginInfo gets true, and every later caller
        // gets false until the next login.
        boolean ret = newLogin;
        newLogin = false;
        return ret;
    }

    public boolean hasToken() {
        return !TextUtils.isEmpty(token);
    }

    public boolean isTokenValid() {
        // A token counts only together with a user name; hasToken alone ignores the name.
        return hasAccount() && hasToken();
    }

    public boolean isAuthorized() {
        return isTokenValid();
    }

    public boolean hasSessionInfo() {
        return isTokenValid();
    }

    /**
     * Whether the server's config asks for real-name verification (ConfigMessageHandler saves it).
     */
    public boolean checkRealName() {
        // Reads the saved flag on every call, with false as the default.
        return SPHelper.getInstance().getBoolean(KEY_CHECK_REAL_NAME, false);
    }

    /**
     * Signs content with the session token: MD5 of content, "&" and the token.
     */
    public String sign(String content) {
        // Content a=1 with token t hashes the string a=1&t, and null content hashes &t.
        return MD5.getMD5((content == null ? "" : content) + "&" + token);
    }

    public String makeSign(String content) {
        return sign(content);
    }

    public String getSign(String content) {
        return sign(content);
    }

    public String getRecryptString(String seed) {
        return sign(seed);
    }

    /**
     * The user's id towards another app: MD5 of the app id and the user name.
     */
    public String getAppUid(String appId) {
        // With app id 100 and user u1, the hashed string is 100&u1.
        return MD5.getMD5(appId + "&" + userName);
    }

    public String getAuthUID(String appId) {
        return getAppUid(appId);
    }

    /**
     * The account's request parameters, as HttpChannel2 puts them back into a URL.
     */
    public String getAccountParams() {
        // Values are joined as they are, without URL encoding, and an empty field still gives its
        // key, such as rgt= for an empty type.
        return "usr=" + userName + "&rgt=" + userType + "&zysid=" + token + "&zyeid=" + zyeid + "&p1=" + Device.getDeviceId()
                + "&p3=" + Device.APP_UPDATE_VERSION + "&p21=" + DeviceInfor.getNetAndApnType(APP.getAppContext());
    }

    public String getStatusInfo() {
        // login is 1 only when isLoggedIn holds.
        return "usr=" + userName + "&login=" + (isLoggedIn() ? 1 : 0);
    }
}
