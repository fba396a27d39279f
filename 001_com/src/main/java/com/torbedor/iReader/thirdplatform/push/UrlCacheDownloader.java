/*
 * Makes sure every URL in a set has a local file in the cache directory, downloading the ones not
 * yet there. Once all files are present, it reports the whole url-to-path map to the listener.
 * Files are named by the MD5 of the URL, so an existing file is reused without a request. Cached
 * hits and download callbacks add to one shared map under a class-level lock. Whichever addition
 * brings the map up to the URL count triggers the callback.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.util.HashSet;
import java.util.Map;

/**
 * description: 下载远程资源
 */
public class UrlCacheDownloader {
    public interface DownloadListener {
        void onDownloadComplete(Map<String, String> fileMap);
    }

    public static void downloadToCache(Context context,
                                       DownloadListener listener,
                                       HashSet<String> urls) {
        // A null or empty set reports null to the listener rather than an empty map.
        if ((urls == null) || (urls.isEmpty())) {
            if (listener != null) {
                listener.onDownloadComplete(null);
            }
            return;
        }

        final ArrayMap<String, String> filePaths = new ArrayMap<>();
        final int urlCount = urls.size();
        for (final String url : urls) {
            // The cache name comes from the URL as given, while the request below uses the URL
            // with extra parameters appended.
            final String filePath = PATH.getCacheDir() + MD5.getMD5(url);
            if (FILE.isExist(filePath)) {
                synchronized (UrlCacheDownloader.class) {
                    filePaths.put(url, filePath);
                    // Example: with three URLs of which two are cached, the map reaches 2 here and
                    // the callback waits for the download to add the third.
                    if ((filePaths.size() == urlCount) && (listener != null)) {
                        listener.onDownloadComplete(filePaths);
                    }
                }
                continue;
            }

            HttpChannel httpChannel = new HttpChannel();
            httpChannel.setEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpClientBase absHttpChannel,
                                        int event,
                                        Object data) {
                    switch (event) {
                        // 文件下载完成
                        case 7:
                            synchronized (UrlCacheDownloader.class) {
                                filePaths.put(url, filePath);
                                if ((filePaths.size() == urlCount) && (listener != null)) {
                                    listener.onDownloadComplete(filePaths);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            httpChannel.downloadFile(URL.appendURLParam(url), filePath);
        }
    }
}
