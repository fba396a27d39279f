/*
 * Confirms a scanned QR login for the current account. The caller builds the request parameters,
 * usually through parseParamMap, and startQrLogin adds user name, session id and timestamp. It
 * then signs the sorted parameters and posts them, and the reply maps to an AuthorizeCallback
 * status. Code 0 shows a toast and reports success, an HTTP error or non-zero code reports
 * failure, and unparsable JSON reports an exception. After cancel(), no further status is
 * delivered.
 */
package com.torbedor.iReader.account;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpChannel2;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QrLoginManager {
    private HttpChannel2 httpChannel;
    private AuthorizeCallback authorizeCallback;
    private HashMap<String, String> params;     // 动态参数, 完全依赖此参数发送数据
    /**
     * Once set by cancel() it is never cleared; it blocks callbacks but does not stop a request
     * already sent.
     */
    private boolean cancelled = false;

    /**
     * Holds the caller's map itself, so startQrLogin's added keys also appear in the caller's map.
     */
    public QrLoginManager(HashMap<String, String> params) {
        this.params = params;
    }

    /**
     * With null or empty params nothing is sent and the callback is never called.
     */
    public void startQrLogin(AuthorizeCallback callback) {
        this.authorizeCallback = callback;

        if (params == null || params.isEmpty()) {
            return;
        }

        httpChannel = new HttpChannel2(new HttpCallback() {
            @Override
            public void onHttpEvent(int status, Object result) {
                // 0: error, 5: response
                if (status == 0) {
                    notifyStatus(AuthorizeCallback.STATUS_FAILED);
                } else if (status == 5) {
                    handleResponse((String) result);
                }
            }
        });

        // 增加公共参数
        params.put(QrParamKeys.KEY_USER_NAME, Account.getInstance().getUserName());
        params.put(QrParamKeys.KEY_SESSION_ID, Account.getInstance().getSessionId());
        params.put(QrParamKeys.KEY_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        // The signature covers the sorted parameters without the sign key; the url variable then
        // holds the signature, not a URL.
        String url = Util.getSortedParamStr(params);
        url = Account.getInstance().makeSign(url);
        params.put(QrParamKeys.KEY_SIGN, url);

        httpChannel.post(URL.appendURLParam(URL.URL_ACCOUNT_QR_LOGIN), params);
    }

    public void cancel() {
        cancelled = true;
    }

    private void handleResponse(String result) {
        // This early return also covers the success path, which calls onStatus directly rather
        // than through notifyStatus.
        if (cancelled) {
            return;
        }

        try {
            JSONObject jo = new JSONObject(result);
            int code = jo.getInt("code");
            // A non-zero code is reported to the caller as a failure.
            if (code == 0) {
                // The toast is shown before the callback is told of success.
                APP.showToast(AppStrings.qrLoginSuccess);
                if (authorizeCallback != null) {
                    authorizeCallback.onStatus(AuthorizeCallback.STATUS_SUCCESS);
                }
            } else {
                notifyStatus(AuthorizeCallback.STATUS_FAILED);
            }
        } catch (JSONException e) {
            // A reply that is not JSON or lacks "code" reports STATUS_EXCEPTION.
            notifyStatus(AuthorizeCallback.STATUS_EXCEPTION);
        }
    }

    private void notifyStatus(int status) {
        // Drops the status after cancel() or when no callback was given.
        if (!cancelled && authorizeCallback != null) {
            authorizeCallback.onStatus(status);
        }
    }

    /**
     * 解析数据并构建参数列表
     */
    public static final HashMap<String, String> parseParamMap(JSONObject jo) {
        JSONArray ja;
        JSONObject values;
        int length;
        HashMap<String, String> map = null;
        try {
            ja = jo.getJSONArray("keys");
            values = jo.getJSONObject("values");
            length = ja == null ? 0 : ja.length();
            map = new HashMap<>();

            for (int i = 0; i < length; i++) {
                String k = ja.getString(i);
                map.put(k, values.getString(k));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            map = null;
        }
        return map;
    }

    /**
     * 二维码参数
     */
    private class QrParamKeys {
        final static String KEY_USER_NAME = "user_name";
        final static String KEY_SESSION_ID = "session_id";
        final static String KEY_TIMESTAMP = "timestamp";
        final static String KEY_SIGN = "sign";
    }
}
