/*
 * Fetches an authorization code and blocks the calling thread until the server answers.
 * buildPostData puts user name, session id, timestamp and app id into sorted order, signs them,
 * and posts them through an HttpChannel2. The channel's callback parses the reply into authCode
 * and then sets finished under lock, which releases the waiting fetchAuthCode. The caller gets
 * authCode, which stays null after an HTTP error, a non-zero server code or an unparsable reply.
 * finished is never cleared, so a second call on the same instance does not wait.
 */
package com.torbedor.iReader.account;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpChannel2;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 授权码获取
 */

public class AuthCodeFetcher {
    HttpChannel2 httpChannel;
    AuthTokenCallback callback;
    String authCode;
    /**
     * Server result code from the last parsed reply; it is set even when the code is non-zero and
     * no authCode is read.
     */
    int code;
    /**
     * finished and lock form the handshake between the HTTP callback and the waiting caller;
     * finished covers the case where the reply arrives before the caller starts waiting.
     */
    boolean finished;
    Object lock = new Object();

    public String fetchAuthCode(String appId, String packageName, String packageHash) {
        Map<String, String> data = buildPostData(appId);
        HttpChannel2 channel = new HttpChannel2(new HttpCallback() {
            @Override
            public void onHttpEvent(int eventId, Object data) {
                // 0: error, 5: response
                switch (eventId) {
                    case 5:
                        parseResponse((String) data);
                        notifyFinished();
                        break;
                    // On an error event nothing is parsed, so the caller gets whatever authCode
                    // already holds: null on a fresh instance.
                    case 0:
                        notifyFinished();
                        break;
                }
            }
        });
        channel.post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_AUTH_CODE), data);
        synchronized (lock) {
            // If the callback already ran, its notifyAll has already happened and a wait here
            // would never be woken, so the flag is checked first under the same lock.
            if (!finished) {
                try {
                    // An interrupt is only logged, and the method then returns authCode as it
                    // stands, possibly still null.
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return authCode;
    }

    private void notifyFinished() {
        // Setting the flag and notifying inside the lock keeps this step ordered against the
        // caller's check-then-wait.
        synchronized (lock) {
            finished = true;
            lock.notifyAll();
        }
    }

    /**
     * 返回授权码请求的数据
     *
     * @param appId      第三方应用id, 必须
     */
    protected Map<String, String> buildPostData(String appId) {
        // A TreeMap keeps the keys in sorted order, so getSortedParamStr builds the same string
        // for the same values; the sign is computed before the sign key itself is added.
        SortedMap<String, String> map = new TreeMap<>();
        map.put(AuthCodeParamKeys.KEY_USER_NAME, Account.getInstance().getUserName());
        map.put(AuthCodeParamKeys.KEY_SESSION_ID, Account.getInstance().getSessionId());
        // The timestamp is in epoch milliseconds, so every request signs different content.
        map.put(AuthCodeParamKeys.KEY_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        map.put(AuthCodeParamKeys.KEY_APP_ID, appId);

        String content = Util.getSortedParamStr(map);
        String sign = Account.getInstance().makeSign(content);

        map.put(AuthCodeParamKeys.KEY_SIGN, sign);
        return map;
    }

    /**
     * 解析授权码
     */
    protected boolean parseResponse(String result) {
        // Returns true only when code is 0 and body holds auth_code; for example
        // {"code":0,"body":{"auth_code":"x"}} sets authCode to "x". Any JSON error is logged,
        // yields false and leaves authCode unchanged.
        boolean success = false;
        try {
            JSONObject root = new JSONObject(result);
            code = root.getInt(ResponseKeys.KEY_CODE);
            if (code == 0) {
                JSONObject body = root.getJSONObject(ResponseKeys.KEY_BODY);
                authCode = body.getString(ResponseKeys.KEY_AUTH_CODE);
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Field names read from the JSON reply.
     */
    class ResponseKeys {
        final static String KEY_CODE = "code";
        final static String KEY_MSG = "msg";
        final static String KEY_BODY = "body";
        final static String KEY_AUTH_CODE = "auth_code";
    }

    /**
     * Form field names for the request.
     */
    class AuthCodeParamKeys {
        final static String KEY_APP_ID = "app_id";
        final static String KEY_USER_NAME = "user_name";
        final static String KEY_SESSION_ID = "session_id";
        final static String KEY_TIMESTAMP = "timestamp";
        final static String KEY_PACKAGE_NAME = "package_name";
        final static String KEY_PACKAGE_HASH = "package_hash";
        final static String KEY_SIGN = "sign";
    }
}
