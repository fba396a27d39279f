/*
 * Bound service that lets other apps on the device get this app's account identity through the
 * AccountProvider interface. Each call first resolves the calling package from the binder pid, or
 * from the uid on newer Android, together with its package signature. getUserInfo and getUserName
 * also require that signature to equal a fixed string. Token calls either return a token cached in
 * the "auth" preferences or start AuthorActivity and block the binder thread on authLock until it
 * is notified. The result is then read from the static authAccepted and authTokens, which are the
 * only way it reaches the waiting call.
 */
package com.torbedor.iReader.account;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.account.Login.ui.AuthorActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import org.json.JSONObject;

public class AccountService extends Service {


    /**
     * Read after authLock.wait returns, so it has to be written before authLock is notified for
     * the waiter to see the result.
     */
    public static boolean authAccepted;
    /**
     * Keyed by appId; after waking, a waiter copies only the entry for its own appId.
     */
    public static ArrayMap<String, AuthToken> authTokens = new ArrayMap<>();
    /**
     * Monitor that refreshAuthToken and checkAuthToken wait on; each waiting call needs a notify
     * or notifyAll on this object to continue.
     */
    public static Object authLock = new Object();
    private static final String AUTH_PREFS_NAME = "auth";

    /**
     * Expected signature strings for callers of getUserInfo (AUTH) and getUserName (USER),
     * compared as exact strings.
     */
    private final static String CALLER_SIGN_AUTH = "7934ddf98821f51128f8cdeda3171277";
    private final static String CALLER_SIGN_USER = "669f6cf679b3865988a6eb4173d0b909";

    /**
     * APP.initAPPData runs when the service object is constructed, before onBind can hand out the
     * stub.
     */
    public AccountService() {
        APP.initAPPData();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every binding gets this same stub instance, so showLogin and the stub's lock are shared
        // by all clients.
        return authStub;
    }

    /**
     * 本地服务后台登陆验证实现
     */
    private final AccountProvider.AccountProviderStub authStub = new AccountProvider.AccountProviderStub() {

        // Set by setAutoRefresh and forwarded to AuthorActivity as the "showLogin" extra; starts
        // as true.
        private boolean showLogin = true;

        @Override
        public synchronized String getAccessToken(String appId) throws RemoteException {
            return Account.getInstance().getAppUid(appId);
        }

        @Override
        public synchronized String getUserInfo(String appId) throws RemoteException {
            // A null package name, or a signature other than CALLER_SIGN_AUTH, yields null rather
            // than an exception.
            String packageName = getCallingPackageName();
            if (packageName == null) return null;
            String packageSign = Util.getPackageSignatureByPackageName(AccountService.this, packageName);
            if (packageSign == null || !CALLER_SIGN_AUTH.equals(packageSign)) return null;

            OpenAuthCodeRequest auther = new OpenAuthCodeRequest();
            return auther.requestAuthCode(appId, packageName, packageSign);
        }

        @Override
        public synchronized String getUserName(String appId) throws RemoteException {
            String packageName = getCallingPackageName();
            if (packageName == null) return null;
            String packageSign = Util.getPackageSignatureByPackageName(AccountService.this, packageName);
            if (packageSign == null || !CALLER_SIGN_USER.equals(packageSign)) return null;

            return Account.getInstance().getUserName();
        }

        @Override
        public synchronized void setAutoRefresh(boolean enable) throws RemoteException {
            showLogin = enable;
        }

        @Override
        public synchronized boolean refreshAuthToken(String appId, boolean forceLogin, AuthToken token) throws RemoteException {
            String packageName = getCallingPackageName();
            if (packageName == null) return false;
            String packageSign = Util.getPackageSignatureByPackageName(AccountService.this, packageName);
            if (packageSign == null) return false;

            // forceLogin bypasses the cache. Otherwise a cache hit fills token and returns true
            // without any screen being shown.
            if (forceLogin || !loadCachedToken(appId, packageName, packageSign, token)) {
                // 如果没有有效的appId对于的accesstoken，则通知需要且等待登陆结果
                Intent intent = new Intent(AccountService.this, AuthorActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("appId", appId);
                intent.putExtra("packageSign", packageSign);
                intent.putExtra("packageName", packageName);
                intent.putExtra("showLogin", showLogin);
                // authFlag 1 marks this refresh path; checkAuthToken sends 0.
                intent.putExtra("authFlag", 1);
                startActivity(intent);
                boolean ret = false;
                // Blocks this binder thread until another thread notifies authLock; an interrupt
                // leaves ret false.
                synchronized (authLock) {
                    try {
                        authLock.wait();
                        ret = authAccepted;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // On acceptance a valid stored entry is copied into the caller's token field by
                // field; an invalid entry passes on only its error number.
                if (ret) {
                    AuthToken tmp = authTokens.get(appId);
                    if (tmp != null && tmp.isValid()) {
                        token.setUid(tmp.getUid());
                        token.setToken(tmp.getToken());
                        token.setExpire(tmp.getExpire());
                        token.setErrorno(tmp.getErrorno());
                    } else if (tmp != null) {
                        token.setErrorno(tmp.getErrorno());
                    }
                }

                // Only a token with both uid and token text is written to the cache for later
                // calls.
                ret = token.isValid();
                if (ret) {
                    saveToken(appId, packageName, packageSign, token);
                }
                return ret;
            }
            return true;
        }

        @Override
        public synchronized boolean checkAuthToken(String appId, AuthToken token) throws RemoteException {
            String packageName = getCallingPackageName();
            if (packageName == null) return false;
            String packageSign = Util.getPackageSignatureByPackageName(AccountService.this, packageName);
            if (packageSign == null) return false;

            // 通知需要授权且等待登陆结果
            Intent intent = new Intent(AccountService.this, AuthorActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("appId", appId);
            intent.putExtra("packageSign", packageSign);
            intent.putExtra("packageName", packageName);
            intent.putExtra("showLogin", showLogin);
            intent.putExtra("authFlag", 0);
            startActivity(intent);
            boolean ret = false;
            synchronized (authLock) {
                try {
                    authLock.wait();
                    ret = authAccepted;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (ret) {
                AuthToken tmp = authTokens.get(appId);
                if (tmp != null && tmp.isValid()) {
                    token.setUid(tmp.getUid());
                    token.setToken(tmp.getToken());
                    token.setExpire(tmp.getExpire());
                    token.setErrorno(tmp.getErrorno());
                } else if (tmp != null) {
                    token.setErrorno(tmp.getErrorno());
                }
            }
            return token.isValid();
        }

        /**
         * get client app packageName whith calling pid.
         */
        private final String getCallingPackageName() {
            String packageName = Util.getPackageNameByPid(AccountService.this, getCallingPid());
            // If the pid lookup returns null on an API level above 20, a uid-based lookup is
            // tried; on older levels null is returned as is.
            if (packageName == null && Build.VERSION.SDK_INT > 20) {
                packageName = Util.getPackageNameByUidForZyGame(AccountService.this, getCallingUid());
            }
            return packageName;
        }

        // Each appId maps to one JSON string in the "auth" preferences. It is used only when uid,
        // package name and signature all match the current ones and the stored absolute expiry has
        // not passed. Missing keys or a null uid throw and give false.
        private final boolean loadCachedToken(String appId, String packageName, String packageSign, AuthToken token) {
            try {
                SharedPreferences share = AccountService.this.getSharedPreferences(AUTH_PREFS_NAME, MODE_PRIVATE);
                String cache = share.getString(appId, null);
                String uid = Account.getInstance().getAppUid(appId);
                if (!TextUtils.isEmpty(cache)) {
                    JSONObject obj = new JSONObject(cache);
                    String cache_uid = obj.getString(AuthCacheKeys.UID);
                    String cache_name = obj.getString(AuthCacheKeys.NAME);
                    String cache_sign = obj.getString(AuthCacheKeys.SIGN);
                    String cache_token = obj.getString(AuthCacheKeys.TOKEN);
                    long cache_expires = obj.getLong(AuthCacheKeys.EXPIRES);
                    if (uid.equals(cache_uid) && packageName.equals(cache_name) && packageSign.equals(cache_sign)
                            && cache_expires >= System.currentTimeMillis()) {
                        token.setUid(cache_uid);
                        token.setToken(cache_token);
                        // Converts the absolute expiry back to remaining seconds. For example, an
                        // expiry of now plus 3,600,000 ms read 600,000 ms later gives 3000.
                        token.setExpire((cache_expires - System.currentTimeMillis()) / 1000L);
                        return true;
                    }
                }
            } catch (Exception ignore) {
            }
            return false;
        }

        private final boolean saveToken(String appId, String packageName, String packageSign, AuthToken token) {
            try {
                SharedPreferences share = AccountService.this.getSharedPreferences(AUTH_PREFS_NAME, MODE_PRIVATE);
                JSONObject obj = new JSONObject();
                obj.put(AuthCacheKeys.NAME, packageName);
                obj.put(AuthCacheKeys.SIGN, packageSign);
                obj.put(AuthCacheKeys.UID, token.getUid());
                obj.put(AuthCacheKeys.TOKEN, token.getToken());
                // Stores the expiry as absolute epoch milliseconds: a 7200-second token saved at
                // time T is stored as T + 7,200,000.
                obj.put(AuthCacheKeys.EXPIRES, System.currentTimeMillis() + 1000L * token.getExpire());
                Util.setSetting(share, appId, obj.toString());
                return true;
            } catch (Exception ignore) {
            }
            return false;
        }

        // JSON keys of a cached token entry; loadCachedToken and saveToken must use the same set.
        class AuthCacheKeys {
            public static final String NAME = "name";
            public static final String SIGN = "sign";
            public static final String UID = "uid";
            public static final String TOKEN = "token";
            public static final String EXPIRES = "expires";
        }

    };


}
