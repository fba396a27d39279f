/*
 * Adapts the app's networking library to the INetBinder contract, so other modules can send
 * requests without using the library directly. Each request method builds a new channel and wraps
 * the caller's IHttpListener, so that library event payloads are copied into the interface's bean
 * types. It then starts the request and returns the channel's hashCode as a session id. That id
 * keys a weak reference in the shared map, which cancelHttpChannel later uses to find and cancel
 * the channel.
 */
package com.torbedor.iReader.module.driver.net;

import android.os.Bundle;

import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.net.IHttpListener;
import com.torbedor.iReader.module.idriver.net.INetBinder;
import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_ERR_STATUS;
import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_FILE;
import com.torbedor.iReader.module.idriver.net.bean.DATA_ON_RECV;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannel2;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.DownloadEventData;
import com.torbedor.net.RangeInfo;
import com.torbedor.net.StatusInfo;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@VersionCode(761)
public class NetBinder implements INetBinder {

    /**
     * Maps session id to channel. The reference is weak, so the map never keeps a channel alive,
     * and a collected channel simply can't be cancelled. Entries leave the map only through
     * cancelHttpChannel. A ConcurrentHashMap lets puts and removes come from different threads
     * without extra locking.
     */
    private ConcurrentHashMap<Integer, WeakReference<HttpClientBase>> channels = new ConcurrentHashMap<>();

    @Override
    public int getUrlString(String url, byte[] sign, int notifyID, IHttpListener mListener) {
        HttpChannel channel = new HttpChannel();
        channel.setEventListener(toHttpListener(mListener));
        // A null sign selects the cached plain request. Any non-null array, even an empty one,
        // goes through postWithCache instead.
        if (sign == null) {
            channel.requestWithCache(URL.appendURLParam(url), notifyID, 0);
        } else {
            channel.postWithCache(URL.appendURLParam(url), sign,
                    notifyID, 0);
        }
        // The returned id is the handle callers later pass to cancelHttpChannel.
        int sessionId = channel.hashCode();
        channels.put(sessionId, new WeakReference<>(channel));
        return sessionId;
    }

    @Override
    public int getUrlString(String url, Map sign, IHttpListener mListener) {
        HttpChannel channel = new HttpChannel();
        channel.setEventListener(toHttpListener(mListener));
        // Unlike most request methods here, the URL is sent exactly as given, without
        // URL.appendURLParam.
        channel.postForm(url, sign);
        int sessionId = channel.hashCode();
        channels.put(sessionId, new WeakReference<>(channel));
        return sessionId;
    }

    @Override
    public int getUrlByteArray(final String url, byte[] postData, IHttpListener mListener) {
        final HttpChannel channel = new HttpChannel();
        channel.setEventListener(toHttpListener(mListener));
        // postData is handed over as-is through postBytesWithoutEncoding, and the reply reaches
        // the caller only through listener events.
        channel.postBytesWithoutEncoding(URL.appendURLParam(url), postData);
        int sessionId = channel.hashCode();
        channels.put(sessionId, new WeakReference<>(channel));
        return sessionId;
    }

    @Override
    public int getUrlFile(String url, String savePath, IHttpListener mListener) {
        HttpChannel channel = new HttpChannel();
        channel.setEventListener(toHttpListener(mListener));
        // savePath is the target of the download, and file details reach the listener as
        // DATA_ON_FILE when event 7 fires.
        channel.downloadFile(URL.appendURLParam(url), savePath);
        int sessionId = channel.hashCode();
        channels.put(sessionId, new WeakReference<>(channel));
        return sessionId;
    }

    @Override
    public int onPost(String oriUrl, Map<String, String> sign, IHttpListener mListener) {
        // HttpChannel2 takes its callback in the constructor rather than through setEventListener,
        // so it needs the HttpCallback adapter. oriUrl is posted unchanged.
        HttpChannel2 channel2 = new HttpChannel2(toPostListener(mListener));
        channel2.post(oriUrl, sign);
        int sessionId = channel2.hashCode();
        // It is stored in the same HttpClientBase map, so cancelHttpChannel treats both channel
        // types alike.
        channels.put(sessionId, new WeakReference<>(channel2));
        return sessionId;
    }

    @Override
    public void cancelHttpChannel(int sessionId) {
        // The entry is removed before cancelling, so repeating a cancel with the same id, or
        // passing an unknown id, finds nothing and returns.
        WeakReference<HttpClientBase> clientBaseWeakReference = channels.remove(sessionId);
        // A cleared reference means the channel was already garbage-collected, so there is nothing
        // to cancel.
        if (clientBaseWeakReference == null || clientBaseWeakReference.get() == null) {
            return;
        }
        clientBaseWeakReference.get().cancel();
    }

    /**
     * Returns null when no listener is given, so the channel gets no event listener at all. Events
     * other than 4, 7 and 11 pass their data through unchanged, and the channel argument is
     * dropped.
     */
    private HttpEventListener toHttpListener(IHttpListener mListener) {
        return mListener != null ? new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase absHttpChannel, int event, Object data) {
                // 4: receive progress, 7: file info, 11: error status
                if (event == 4) {
                    // Each converter casts data directly, so the payload must match the type
                    // expected for that event code. Otherwise a ClassCastException is thrown
                    // inside the listener.
                    data = toRecvData(data);
                } else if (event == 7) {
                    data = toFileData(data);
                } else if (event == 11) {
                    data = toErrData(data);
                }
                mListener.onHttpEvent(event, data);
            }
        } : null;
    }

    /**
     * Applies the same event translation as toHttpListener, but for HttpChannel2's callback shape,
     * which carries no channel argument.
     */
    private HttpCallback toPostListener(IHttpListener mListener) {
        return mListener != null ? new HttpCallback() {
            @Override
            public void onHttpEvent(int event, Object data) {
                // 4: receive progress, 7: file info, 11: error status
                if (event == 4) {
                    data = toRecvData(data);
                } else if (event == 7) {
                    data = toFileData(data);
                } else if (event == 11) {
                    data = toErrData(data);
                }
                mListener.onHttpEvent(event, data);
            }
        } : null;
    }


    /**
     * RangeInfo.start is copied to contentLength and end to recvLength. For example, start 5000
     * and end 1200 give contentLength 5000 and recvLength 1200.
     */
    private DATA_ON_RECV toRecvData(Object data) {
        DATA_ON_RECV mData = new DATA_ON_RECV();
        mData.contentLength = ((RangeInfo) data).start;
        mData.recvLength = ((RangeInfo) data).end;
        return mData;
    }

    /**
     * Copies the download record field by field: filePath to filePathName, totalSize to fileSize,
     * downloadedSize to fileWriteLength, with lastModified unchanged.
     */
    private DATA_ON_FILE toFileData(Object data) {
        DATA_ON_FILE mData = new DATA_ON_FILE();
        mData.lastModified = ((DownloadEventData) data).lastModified;
        mData.filePathName = ((DownloadEventData) data).filePath;
        mData.fileSize = ((DownloadEventData) data).totalSize;
        mData.fileWriteLength = ((DownloadEventData) data).downloadedSize;
        return mData;
    }

    /**
     * code becomes statusCode, and message is carried in the generic data field.
     */
    private DATA_ON_ERR_STATUS toErrData(Object data) {
        DATA_ON_ERR_STATUS mData = new DATA_ON_ERR_STATUS();
        mData.statusCode = ((StatusInfo) data).code;
        mData.data = ((StatusInfo) data).message;
        return mData;
    }

    @Override
    public void addSignParam(Map<String, String> sign) {
        // The map is handed to BaseAccountLogin.signParams and nothing is returned, so any entries
        // it adds are read from the same map.
        BaseAccountLogin.signParams(sign);
    }

    @Override
    public String appendURLParamNoSign(String url) {
        return URL.appendURLParamNoSign(url);
    }

    @Override
    public String getPhpBaseUrl() {
        return URL.URL_BASE_PHP;
    }

    @Override
    public Bundle transact(Bundle bundle, Callback callback) {
        // No bundle actions are handled here: every call returns null and the callback is never
        // invoked.
        return null;
    }

    @Override
    public Object transactObject(int actionId, Object object, Callback callback) {
        // Returns null for every actionId, whatever object or callback is passed.
        return null;
    }

}
