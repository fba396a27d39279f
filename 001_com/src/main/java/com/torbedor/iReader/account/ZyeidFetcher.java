/*
 * Asks the server for the zyeid of a user and stores it in the Account singleton. Requests are
 * throttled for the whole process through the static lastRequestTime, so at most one is sent every
 * two minutes whatever the number of instances. The optional listener hears when a request starts
 * and whether it succeeded.
 */
package com.torbedor.iReader.account;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpChannel2;

import java.util.Map;

import org.json.JSONObject;

public class ZyeidFetcher
{
    private static final int REQUEST_INTERVAL = 120000;
    /**
     * Shared by all instances, so a fetch from one instance also throttles the others.
     */
    private static long lastRequestTime;
    private HttpChannel2 client;
    private int resultCode;
    private SyncCallback listener;

    public ZyeidFetcher() {
    }

    public void fetchZyeid(final String userName) {
        final long currentTimeMillis = System.currentTimeMillis();
        // A throttled call returns silently, e.g. 50 s after the last request no request is sent
        // and no callback is made. Math.abs also lets a request through when the clock has moved
        // back by two minutes or more.
        if (Math.abs(currentTimeMillis - ZyeidFetcher.lastRequestTime) >= REQUEST_INTERVAL) {
            // Stored before the request is sent, so failed requests count against the interval
            // too.
            ZyeidFetcher.lastRequestTime = currentTimeMillis;
            this.client = new HttpChannel2(new HttpCallback() {
                @Override
                public void onHttpEvent(final int event, final Object data) {
                    switch (event) {
                        // Event 5 carries the response text; the parse result and the server code
                        // go to the listener.
                        case 5: {
                            final boolean parseZyeidResponse = ZyeidFetcher.this.parseZyeidResponse((String)data);
                            if (ZyeidFetcher.this.listener != null) {
                                ZyeidFetcher.this.listener.onSyncResult(parseZyeidResponse, ZyeidFetcher.this.resultCode);
                                return;
                            }
                            break;
                        }
                        // Event 0 is reported as failure with code -1.
                        case 0: {
                            if (ZyeidFetcher.this.listener != null) {
                                ZyeidFetcher.this.listener.onSyncResult(false, -1);
                                return;
                            }
                            break;
                        }
                    }
                }
            });
            final Map<String, String> postData = this.buildPostData(userName);
            if (this.listener != null) {
                this.listener.onSyncStart();
            }
            this.client.postForm(URL.appendURLParamNoSign(URL.URL_ACCOUNT_ZYEID), postData);
        }
    }

    /**
     * signParams adds the timestamp and a signature over user_name and timestamp.
     */
    private Map<String, String> buildPostData(final String userName) {
        final ArrayMap<String, String> arrayMap = new ArrayMap<String, String>();
        arrayMap.put("user_name", userName);
        BaseAccountLogin.signParams(arrayMap);
        return arrayMap;
    }

    /**
     * True only when code is 0 and body.zyeid is non-empty; resultCode is kept for the listener,
     * and parse errors give false.
     */
    private boolean parseZyeidResponse(final String response) {
        boolean fetched = false;
        try {
            final JSONObject jsonObject = new JSONObject(response);
            this.resultCode = jsonObject.getInt("code");
            if (this.resultCode == 0) {
                final String zyeid = jsonObject.getJSONObject("body").getString("zyeid");
                if (!TextUtils.isEmpty((CharSequence)zyeid)) {
                    Account.getInstance().setZyeid(zyeid);
                    fetched = true;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return fetched;
    }

    class ZyeidResponseKeys
    {
        static final String CODE = "code";
        static final String BODY = "body";
        static final String ZYEID = "zyeid";
    }

    class UserNameParamKeys
    {
        static final String USER_NAME = "user_name";
    }
}
