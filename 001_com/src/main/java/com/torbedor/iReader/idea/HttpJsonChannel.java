/*
 * Runs HTTP requests and turns each String response of event type 5 into a JsonResponse. The code,
 * msg and body fields are read, the body is handed to the subclass's parseBody, and the result
 * passes through the listener's transformResult. Success, server errors, JSON failures and other
 * channel events all reach the JsonResponseListener on the main thread. The listener is read when
 * an event arrives, so it must be set before the response comes back or the event is dropped.
 */
package com.torbedor.iReader.idea;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第一层解析，获取返回结果
 *
 * @param <T>
 */
public abstract class HttpJsonChannel<T> extends HttpChannel {

    private static final String TAG = "HttpJsonChannel";
    private Handler mainHandler;
    private JsonResponseListener<T> listener;

    public HttpJsonChannel() {

        // Callbacks are posted through this handler so they run on the main thread, whatever
        // thread delivers the HTTP event.
        mainHandler = new Handler(Looper.getMainLooper());
        super.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase absHttpChannel, int eventType, Object data) {
                if(listener == null){
                    return;
                }
                if (5 == eventType && data instanceof String) {
                    try {
                        /*外层自带解析，解析三个参数code 、msg 、body*/
                        JSONObject jsonObject = new JSONObject((String) data);
                        // A missing code or msg throws JSONException and lands in the invalid-JSON
                        // branch. For example, {"code":3,"msg":"x"} yields onError(3, "x") and the
                        // body is never read.
                        int code = jsonObject.getInt(IdeaConstants.CODE);
                        String msg = jsonObject.getString(IdeaConstants.MSG);
                        if (code == IdeaConstants.SUCCESS_CODE) {
                            String body = jsonObject.getString(IdeaConstants.BODY);
                            JsonResponse<T> response = new JsonResponse<>();
                            response.code = code;
                            response.msg = msg;
                            // parseBody may also throw JSONException, which is reported the same
                            // way as malformed JSON.
                            response.body = parseBody(body);

                            notifySuccess(transformResult(response));
                        } else {
                            notifyError(code, msg);
                        }
                    } catch (JSONException e) {
                        notifyError(IdeaConstants.ERROR_INVALID_JSON, "invalid json"+e.getMessage());
                        Log.v(TAG,e.getMessage());
                    }
                }  else if(eventType == 0){
                    // Event type 0 reaches onError with 0 as the code.
                    notifyError(eventType, "EVENT_ON_ERROR");
                }else {
                    // Any other event is forwarded to the listener's onHttpEvent on the main
                    // thread.
                    notifyHttpEvent(absHttpChannel,eventType,data);
                }
            }
        });
    }

    public void setListener(JsonResponseListener<T> l) {
        listener = l;
    }

    protected abstract T parseBody(String json) throws JSONException;

    /**
     * A null or empty URL is dropped without any request or callback, so the listener hears
     * nothing.
     */
    @Override
    public void get2(String url) {
        if (!TextUtils.isEmpty(url)) {
            super.get2(url);
        }
    }

    @Override
    public void postBytes(String url, byte[] postData) {
        if (!TextUtils.isEmpty(url)) {
            super.postBytes(url, postData);
        }
    }


    private JsonResponse<T> transformResult(JsonResponse<T> result) {
        return listener!=null?listener.transformResult(result):null;
    }

    private void notifySuccess(final JsonResponse<T> result) {
        if(listener != null){
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(result);
                }
            });
        }
    }

    private void notifyError(final int errorCode, final String msg) {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(errorCode, msg);
                }
            });
        }
    }

    private void notifyHttpEvent(final HttpClientBase channel, final int eventType, final Object data) {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onHttpEvent(channel, eventType, data);
                }
            });
        }
    }

}
