/*
 * Requests VIP information for a book chapter over HTTP and reports the outcome through a
 * VipInfoCallback. fetchVipInfo builds the query URL, registers an event listener on a new
 * HttpChannel and then starts a cached request. The listener turns a response whose JSON code is 0
 * into a VipBean via fastjson and reports failure for failed requests, other codes or unparsable
 * bodies.
 */
package com.torbedor.iReader.ui.fetcher;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import org.json.JSONException;
import org.json.JSONObject;

public class VipInfoFetcher {
    public static final String BOOK_READ_URL =  URL.URL_BASE_PHP + "/zybk/api/book/read";

    /**
     * May be null; every callback site checks it first, so a null listener silently discards
     * results.
     */
    private VipInfoCallback listener;

    public VipInfoFetcher(VipInfoCallback listener) {
        this.listener = listener;
    }

    public void fetchVipInfo(String bookId, String chapterId) {
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase absHttpChannel, int eventType, Object data) {
                // Event types other than 0 and 5 fall through the switch, so the callback hears
                // nothing for them.
                switch (eventType) {
                    // request failed
                    case 0:
                        if (null != listener) {
                            listener.onFailure();
                        }
                        break;
                    // response received
                    case 5:
                        String result = ((String) data);

                        try {
                            // A missing code field yields -1, so such responses count as failures
                            // like any nonzero code.
                            int code = new JSONObject(result).optInt("code", -1);
                            if (code == 0) {
                                // parseVipBean swallows its own errors, so onSuccess can be passed
                                // null when code is 0 but mapping fails.
                                VipBean vip = parseVipBean(result);
                                if (null != listener) {
                                    listener.onSuccess(vip);
                                }
                            }else{
                                if (null != listener) {
                                    listener.onFailure();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (null != listener) {
                                listener.onFailure();
                            }
                        }
                        break;
                }
            }
        });

        httpChannel.requestWithCache(buildReadUrl(bookId, chapterId), 2, 1);
    }

    private String buildReadUrl(String bookid, String chapterId) {
        StringBuilder sb = new StringBuilder(BOOK_READ_URL);
        sb.append("?bid=").append(bookid);
        // Example: bookid 123 with a null or empty chapterId gives ?bid=123&chapterId= with an
        // empty value before URL.appendURLParam runs.
        sb.append("&chapterId=").append(TextUtils.isEmpty(chapterId) ? "" : chapterId);

        return URL.appendURLParam(sb.toString());
    }

    private VipBean parseVipBean(String json){
        VipBean bean = null;

        try {
            bean = JsonUtil.fromJson(json, VipBean.class);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return bean;
    }

    public interface VipInfoCallback {
        void onSuccess(VipBean vipBean);

        void onFailure();
    }
}
