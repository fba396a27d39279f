/*
 * Keeps the current user's avatar frame in a lazily created singleton, backed by SPHelperTemp
 * under a per-user key. requestFrameData fetches the frame from the server. On a "0" code it saves
 * the data object both in memory and in storage, then notifies the single listener. getFrameData
 * rereads storage on every call, so a stored value replaces the in-memory one. A ReentrantLock
 * serializes reading, saving and clearing.
 */
package com.torbedor.iReader.uploadicon;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class AvatarFrameManager {

    private static AvatarFrameManager instance;
    private AvatarFrameData frameData;
    private MineRely.IRequestListener listener;
    private ReentrantLock lock;

    private AvatarFrameManager() {
        frameData = new AvatarFrameData();
        lock = new ReentrantLock();
    }

    public static AvatarFrameManager getInstance() {
        if (instance == null) {
            synchronized (AvatarFrameManager.class) {
                if (instance == null) {
                    instance = new AvatarFrameManager();
                }
            }
        }
        return instance;
    }

    /**
     * If nothing is stored, the in-memory object is returned, which may be a cleared one. If the
     * stored string is not valid JSON, the parse returns null and this method returns null.
     */
    public AvatarFrameData getFrameData() {
        lock.lock();
        try {
            String data = SPHelperTemp.getInstance().getString(AvatarFrameHelper.getCacheKey(), "");
            if (!TextUtils.isEmpty(data)) {
                frameData = AvatarFrameHelper.parseFrameData(data);
            }
            return frameData;
        } finally {
            lock.unlock();
        }
    }

    public void requestFrameData() {
        HttpChannel ch = new HttpChannel();
        ch.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase httpChannel, int msgID, Object obj) {
                switch (msgID) {
                    // Only event 5 is handled, with its payload cast to String; every other event
                    // is ignored.
                    case 5: {
                        String result = (String) obj;
                        try {
                            JSONObject json = new JSONObject(result);
                            // A missing code defaults to "-1", so it counts as a failure. A "0"
                            // response with no data object throws inside the try block, is caught,
                            // and nothing is saved.
                            String code = json.optString("code", "-1");
                            if ("0".equals(code)) {
                                JSONObject data = json.optJSONObject("data");
                                saveFrameData(data.toString());
                                if (listener != null) {
                                    listener.onLoadComplete();
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
        });

        String url = URL.appendURLParam(URL.URL_AVATAR_FRAME);
        // The request is sent here; its result arrives later through the listener set above.
        ch.get2(url);
    }

    public void saveFrameData(String jsonData) {
        lock.lock();
        try {
            // Invalid JSON sets frameData to null, but the raw string is still written to storage.
            frameData = AvatarFrameHelper.parseFrameData(jsonData);
            SPHelperTemp.getInstance().setString(AvatarFrameHelper.getCacheKey(), jsonData);
        } finally {
            lock.unlock();
        }
    }

    public void clearFrameData() {
        lock.lock();
        try {
            // This resets only the in-memory object. The stored string stays, so the next
            // getFrameData reloads it if it is not empty.
            frameData.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only one listener is held, and each call replaces it. It is called only after a successful
     * save.
     */
    public void setRequestListener(MineRely.IRequestListener requestListener) {
        this.listener = requestListener;
    }
}
