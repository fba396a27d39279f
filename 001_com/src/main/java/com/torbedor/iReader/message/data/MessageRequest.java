/*
 * Builds a signed request to a message endpoint and sends it over HttpChannel, turning channel
 * events into ResponseCallback calls. The constructor copies the caller's parameters and signs the
 * copy, so post and get send the same signed set to URL.URL_BASE_PHP plus the action path. post
 * sends the parameters as a UTF-8 body, while get appends them to the URL. Both return 0 whatever
 * happens, so results arrive only through the callback.
 */
package com.torbedor.iReader.message.data;

import android.accounts.NetworkErrorException;

import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class MessageRequest {
    public static final String INIT_PATH = "/zybk/api/message/init";
    public static final String DELETE_PATH = "/zybk/api/message/delete";
    public static final String SET_READ_PATH = "/zybk/api/message/setRead";
    public static final String SET_READ_ALL_PATH = "/zybk/api/message/setReadAll";
    public static final String HAS_NEW_PATH = "/zybk/api/message/hasNew";
    public static final String LIST_BY_GROUP_PATH = "/zybk/api/message/listByGroup";
    public static final String GROUPS_PATH = "/zybk/api/message/groups";
    public static final String DEL_BATCH_PARAM = "?ca=ClientApi_Message.DelBatch";
    public static final String DEL_ALL_PARAM = "?ca=ClientApi_Message.DelAll";
    /**
     * Sent as the size parameter by MessageGroupFetcher.getGroupMessages; it is a String because
     * all parameter values are Strings.
     */
    public static final String PAGE_SIZE = "20";
    /**
     * Owned copy of the parameters; signing works on this map, never on the caller's map.
     */
    private Map<String, String> mParams = new HashMap();
    private String mAction;

    public MessageRequest(String action, Map<String, String> params) {
        this.mAction = action;
        // A null params map leaves only what signParams puts in.
        if (params != null) {
            this.mParams.putAll(params);
        }

        BaseAccountLogin.signParams(this.mParams);
    }

    public int post(final ResponseCallback<String> callback) {
        // Parameters are serialized by Util.getUrledParamStr and sent as the request body rather
        // than in the URL.
        String param = Util.getUrledParamStr(this.mParams);
        HttpChannel channel = new HttpChannel();

        try {
            channel.setEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpClientBase httpClient, int eventType, Object msg) {
                    // Event type 5 passes the response to onSuccess as a String, and event type 0
                    // reports a new NetworkErrorException. Case 0 falls through to the break in
                    // default, so it never reaches case 5. All other event types are ignored.
                    switch (eventType) {
                        case 0:
                            callback.onError(new NetworkErrorException());
                        default:
                            break;
                        case 5:
                            callback.onSuccess((String) msg);
                    }

                }
            });
            channel.postBytes(URL.appendURLParamNoSign(URL.URL_BASE_PHP + this.mAction), param.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            callback.onError(e);
        }

        return 0;
    }

    public int get(final ResponseCallback<String> callback) {
        String param = Util.getUrledParamStr(this.mParams);
        HttpChannel channel = new HttpChannel();
        channel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase httpClient, int eventType, Object msg) {
                // Same event mapping as post: 5 goes to onSuccess, 0 to onError, and anything else
                // is ignored.
                switch (eventType) {
                    case 0:
                        callback.onError(new NetworkErrorException());
                    default:
                        break;
                    case 5:
                        callback.onSuccess((String) msg);
                }

            }
        });
        // The serialized parameters are joined with "&" to the URL returned by
        // appendURLParamNoSign.
        channel.get2(URL.appendURLParamNoSign(URL.URL_BASE_PHP + this.mAction) + "&" + param);
        return 0;
    }
}
