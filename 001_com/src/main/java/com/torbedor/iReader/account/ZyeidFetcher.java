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
    private static long lastRequestTime;
    private HttpChannel2 client;
    private int resultCode;
    private SyncCallback listener;

    public ZyeidFetcher() {
    }

    public void fetchZyeid(final String s) {
        final long currentTimeMillis = System.currentTimeMillis();
        if (Math.abs(currentTimeMillis - ZyeidFetcher.lastRequestTime) >= 120000L) {
            ZyeidFetcher.lastRequestTime = currentTimeMillis;
            this.client = new HttpChannel2(new HttpCallback() {
                @Override
                public void onHttpEvent(final int n, final Object obj) {
                    switch (n) {
                        case 5: {
                            final String s = (String)obj;
                            final boolean parseZyeidResponse = ZyeidFetcher.this.parseZyeidResponse(s);
                            if (ZyeidFetcher.this.listener != null) {
                                ZyeidFetcher.this.listener.onSyncResult(parseZyeidResponse, ZyeidFetcher.this.resultCode);
                                return;
                            }
                            break;
                        }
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
            final Map<String, String> postData = this.buildPostData(s);
            if (this.listener != null) {
                this.listener.onSyncStart();
            }
            this.client.postForm(URL.appendURLParamNoSign(URL.URL_ACCOUNT_ZYEID), postData);
        }
    }

    private Map<String, String> buildPostData(final String s) {
        final ArrayMap<String, String> arrayMap = new ArrayMap<String, String>();
        arrayMap.put("user_name", s);
        BaseAccountLogin.signParams(arrayMap);
        return arrayMap;
    }

    private boolean parseZyeidResponse(final String s) {
        boolean b = false;
        try {
            final JSONObject jsonObject = new JSONObject(s);
            this.resultCode = jsonObject.getInt("code");
            if (this.resultCode == 0) {
                final String string = jsonObject.getJSONObject("body").getString("zyeid");
                if (!TextUtils.isEmpty((CharSequence)string)) {
                    Account.getInstance().setZyeid(string);
                    b = true;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return b;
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
