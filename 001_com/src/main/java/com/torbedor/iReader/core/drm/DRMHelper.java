/*
 * Fetches a DRM time stamp from a server and keeps byte blobs for native code in preferences.
 * fetchTimeStamp checks connectivity, then sends an asynchronous GET. Its handler parses the JSON
 * reply and reports through the DrmCallback given to setListener, so setListener must be called
 * first. The static getDrmCore and setDrmCore share only the preferences store, where each blob is
 * Base64 text under PREFIX_KEY plus the caller's key.
 */
package com.torbedor.iReader.core.drm;

import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.Base64;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import org.json.JSONObject;

import dns.DnsManager;

/**
 * 工具类
 */
public class DRMHelper
{
    /**
     * 获取DRM的key前缀
     */
    public static final String PREFIX_KEY = "DRM_CORE_PREFIX_";

    private DrmCallback listener;
    private HttpChannel mHttpChannel;

    /**
     * 获取时间戳
     */
    public void fetchTimeStamp()
    {
        LOG.time("DRMHelper getTimeStamp 1");

        // With no network the listener gets onResult(null) synchronously and no request is made.
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1)
        {
            if (listener != null)
                listener.onResult(null);
            return;
        }

        LOG.time("DRMHelper getTimeStamp 2");
        mHttpChannel = new HttpChannel();
        LOG.time("DRMHelper getTimeStamp 2.1");
        mHttpChannel.setEventListener(new HttpEventListener()
        {
            @Override
            public void onHttpEvent(HttpClientBase client, int event, Object obj)
            {
                switch (event)
                {
                    case 5:
                    {
                        String result = null;
                        // On event 5 obj is treated as the response body: a non-empty parsed stamp
                        // goes to onTimeStamp, otherwise the raw body (or null) goes to onResult.
                        String timeStamp = parseTimeStamp((String) obj);
                        if (!TextUtils.isEmpty(timeStamp) && listener != null)
                        {
                            listener.onTimeStamp(timeStamp);
                        } else if (listener != null)
                        {
                            listener.onResult(obj == null ? result : (String) obj);
                        }
                    }
                    break;
                    case 0:
                    {
                        if (listener != null)
                            listener.onResult(obj == null ? null : (String) obj);
                    }
                    break;
                }
            }
        });

        LOG.time("DRMHelper getTimeStamp 2.2");
        String url = URL.appendURLParamNoSign(URL.URL_DRM_TIMESTAMP);
        LOG.time("DRMHelper getTimeStamp 2.3");
        // Parameters are appended without a signature, then DnsManager rewrites the URL before
        // get2 sends it.
        url = DnsManager.getInstance().resolveUrl(url);
        LOG.time("DRMHelper getTimeStamp 2.4");
        mHttpChannel.get2(url);
        LOG.time("DRMHelper getTimeStamp 3");
    }

    public void setListener(DrmCallback listener) {
        this.listener = listener;
    }

    /**
     * Yields body.timeStamp only when code is 0; another code, malformed or null data, or a
     * missing field gives null because every exception is caught.
     */
    private String parseTimeStamp(String data)
    {
        String timePramas = null;
        try
        {
            JSONObject object = new JSONObject(data);
            int code = object.getInt("code");
            if (code == 0)
            {
                JSONObject body = object.getJSONObject("body");
                timePramas = body.getString("timeStamp");
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return timePramas;
    }


    /**
     * drm so需要用到的方法，不能删除，不能混淆
     */
    @Keep
    public static boolean getDrmCore(String key, byte[] core)
    {
        boolean result = false;
        if (!TextUtils.isEmpty(key) && core != null)
        {
            key = PREFIX_KEY + key;
            // For key "abc" the entry "DRM_CORE_PREFIX_abc" is read. A value decoding to 16 bytes
            // fills a 16-byte core and returns true, while a 32-byte core stays untouched and
            // false is returned, as for a null or empty key, a null core or an absent entry.
            String core64 = SPHelper.getInstance().getString(key, null);
            if (core64 != null)
            {
                byte[] array64 = Base64.decode(core64, Base64.DEFAULT);
                if (array64.length == core.length)
                {
                    System.arraycopy(array64, 0, core, 0, core.length);
                    result = true;
                }
            }
        }
        return result;
    }


    /**
     * drm so需要用到的方法，不能删除，不能混淆
     */
    @Keep
    public static void setDrmCore(String key, byte[] core)
    {
        key = PREFIX_KEY + key;
        // Overwrites any earlier value under the prefixed key; getDrmCore decodes it back.
        SPHelper.getInstance().setString(key, new String(Base64.encode(core, Base64.DEFAULT)));
    }
}
