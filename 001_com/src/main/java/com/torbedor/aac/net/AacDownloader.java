/*
 * Downloads one URL into an AacBuffer backed by the file that AacCache assigns to it, using HTTP
 * Range requests through OkHttp. startDownload asks the buffer which range is missing and issues
 * the request. When a bounded range has been read, it chains the next missing range. Progress goes
 * to the state listener, and connection failures are posted to the main thread. One call is
 * tracked at a time: a new request cancels the previous one, and mDownloadingBuffer marks the
 * range in flight. File observers on the cache file and its parent directories cancel the download
 * and notify the buffer when the file or a directory on its path is deleted or moved away.
 */
package com.torbedor.aac.net;

import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;

import app.filelog.FileLogger;

import com.torbedor.aac.datasource.AacNetDataSource;
import com.torbedor.aac.player.AacError;
import com.torbedor.aac.player.EnumError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AacDownloader {

    private AacBuffer mBuffer;
    private String mUrl;
    private Call mCall;
    private OkHttpClient mOkHttp;
    private Handler mHandler;
    /**
     * The range currently being fetched. It is written from the caller's thread, OkHttp callback
     * threads and the file observer thread.
     */
    private volatile AacBuffer.BufferInfo mDownloadingBuffer;

    private FileObserver mFileObserver;

    private AacNetDataSource.OnStateChangeListener mStateListener;
    private AacError mError;

    public AacDownloader(String url, byte[] version) {
        mUrl = url;
        // Asking the cache for this URL's file may evict, and delete, an older cached file.
        File cacheFile = AacCache.instance().get(url, version);
        mBuffer = new AacBuffer(cacheFile);
        mFileObserver = new FileListener(cacheFile.getAbsolutePath());
        mFileObserver.startWatching();

        // Used to deliver failure callbacks on the main thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * start is used as both ends of the requested range, and the buffer decides the actual missing
     * range. If everything is already downloaded, the full size is reported right away.
     */
    public void startDownload(int start) {
        FileLogger.logError("Chw4", "startDownload " + start);
        startDownload(mBuffer.getDownloadBuffer(new AacBuffer.BufferInfo(start, start)));
        if (mBuffer.isDownloadAll()) {
            if (mStateListener != null) {
                int size = mBuffer.getContentLength();
                mStateListener.onDownloadData(null, 0, size, size, size);
            }
        }
    }

    public void startDownload(final AacBuffer.BufferInfo bufferInfo) {
        // Requests are deduplicated by start offset only, so a repeat request for the range in
        // flight is ignored.
        if (bufferInfo == null || isDownloadingBuffer(bufferInfo))
            return;

        if (mCall != null) {
            mCall.cancel();
        }

        final String range;
        // An mEnd of Integer.MAX_VALUE means open-ended. For example, start 1000 and end 4999 give
        // "bytes=1000-4999", while an open end gives "bytes=1000-".
        if (bufferInfo.mEnd != Integer.MAX_VALUE)
            range = "bytes=" + bufferInfo.mStart + "-" + bufferInfo.mEnd;
        else
            range = "bytes=" + bufferInfo.mStart + "-";

        FileLogger.logError("Chw4", "startDownload  req " + bufferInfo + " download " + mBuffer.getCacheInfo().mBufferList + " " + range);
        mDownloadingBuffer = bufferInfo;
        Request request = new Request.Builder().url(mUrl).addHeader("RANGE", range).build();
        mOkHttp = new OkHttpClient();
        mCall = mOkHttp.newCall(request);

        // OkHttp runs these callbacks on its own background threads.
        mCall.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                FileLogger.logError("Chw", "onFailure " + e.getMessage());
                // Cancelled calls are dropped silently; the code that cancelled them has already
                // reset state.
                if (call.isCanceled())
                    return;
                mDownloadingBuffer = null;
                mError = new AacError(EnumError.NET_CONNECT_FAIL);
                if (mStateListener != null) {
                    mHandler.post(new Runnable() {
                        @Override public void run() {
                            mStateListener.onFail(mError);
                        }
                    });
                }
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                mError = null;
                InputStream is = null;
                byte[] buf = new byte[8192];
                try {
                    is = response.body().byteStream();
                    // A nonzero start must be answered with 206 Partial Content. Otherwise the
                    // body would start at byte 0 and be written at the wrong offset.
                    if (!response.isSuccessful() || (response.code() != 206 && bufferInfo.mStart != 0)) {
                        mError = new AacError(EnumError.NET_CONNECT_FAIL);
                        return;
                    }
                    // The body length plus the start gives the total size. It is stored only for
                    // open-ended ranges, whose body runs to the end of the resource.
                    int contentLength = (int) response.body().contentLength() + bufferInfo.mStart;
                    FileLogger.logError("Chw4", "contentLength " + contentLength + " range " + range + " start " + bufferInfo.mStart);
                    if (bufferInfo.mEnd == Integer.MAX_VALUE) {
                        mBuffer.setContentLength(contentLength);
                    }
                    long sum = 0;
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        // Each chunk is written at its absolute offset, start plus bytes received
                        // so far.
                        mBuffer.write((int) (bufferInfo.mStart + sum), buf, 0, len);
                        sum += len;
                        // Progress is reported from this background thread, not posted. Reports
                        // begin once 32 KiB has arrived, or immediately when less than 32 KiB
                        // remains after start.
                        if (mStateListener != null && (sum >= 32768L || mBuffer.getContentLength() - bufferInfo.mStart < 32768)) {
                            mStateListener.onDownloadData(null, bufferInfo.mStart, (int) sum, (int) sum + bufferInfo.mStart, mBuffer.getContentLength());
                        }
                    }
                    if (bufferInfo.mEnd != Integer.MAX_VALUE) {
                        // A completed bounded range chains the next missing range. That call
                        // replaces mDownloadingBuffer, so the finally block below leaves it in
                        // place.
                        startDownload(mBuffer.getDownloadBuffer(bufferInfo));
                    }
                } catch (Exception e) {
                    if (e != null)
                        FileLogger.logError("Chw", e.getMessage());
                    // Any exception while reading is recorded as a connection failure. It is not
                    // posted to the listener here, so callers see it through getError.
                    mError = new AacError(EnumError.NET_CONNECT_FAIL);
                    e.printStackTrace();
                } finally {
                    if (is != null)
                        try {
                            is.close();
                        } catch (IOException ignore) {
                        }
                    // Cleared only if no newer request has taken over the marker.
                    if (mDownloadingBuffer == bufferInfo)
                        mDownloadingBuffer = null;
                }
            }
        });
    }

    private boolean isDownloadingBuffer(AacBuffer.BufferInfo bufferInfo) {
        // Compares start offsets only, not ends.
        return mDownloadingBuffer != null && mDownloadingBuffer.mStart == bufferInfo.mStart;
    }

    public void release() {
        cancelDownload();
        mBuffer.release();
        mFileObserver.stopWatching();
    }

    public void cancelDownload() {
        if (mCall != null)
            mCall.cancel();
        // Clearing the marker lets a later request with the same start go through.
        mDownloadingBuffer = null;
    }

    public void setOnStateChangeListener(AacNetDataSource.OnStateChangeListener listener) {
        mStateListener = listener;

        // A listener set after the download finished still receives the full-size report.
        if (mBuffer.isDownloadAll()) {
            if (mStateListener != null) {
                int size = mBuffer.getContentLength();
                mStateListener.onDownloadData(null, 0, size, size, size);
            }
        }
    }

    /**
     * Returns -1 if the buffer throws; otherwise it returns whatever AacBuffer.read returns.
     */
    public int read(int offset, byte[] buff) {
        int readLen = -1;
        try {
            readLen = mBuffer.read(offset, buff);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return readLen;
    }

    public AacError getError() {
        return mError;
    }

    // Watches the cache file and each of its parent directories for deletion or moves.
    private class FileListener extends FileObserver {

        private ArrayList<SubFileListener> mSubListener;

        public FileListener(String path) {
            super(path);
            mSubListener = initSubListener(path);
        }

        /**
         * Only the sub-listeners are started. This observer's own watch is never started, which is
         * why its onEvent is empty.
         */
        @Override public void startWatching() {
            if (mSubListener != null)
                for (SubFileListener subListener : mSubListener) {
                    subListener.startWatching();
                }
        }

        @Override public void stopWatching() {
            if (mSubListener != null)
                for (SubFileListener subListener : mSubListener) {
                    subListener.stopWatching();
                }
        }

        @Override public void onEvent(int event, String path) {

        }

        /**
         * Builds one observer for the file itself, with no name filter, and one for each ancestor
         * up to and including the external storage root, each filtered on the child on the path.
         * For root /storage/emulated/0 and file .../iReader/voiceCache/NON_1, the parts are
         * [iReader, voiceCache, NON_1]. That yields watchers on the file, voiceCache (filter
         * NON_1), iReader (filter voiceCache) and the root (filter iReader).
         */
        private ArrayList<SubFileListener> initSubListener(String path) {
            ArrayList<SubFileListener> result = new ArrayList<>();
            // Rewrites the fixed /mnt/sdcard prefix to the real storage path, so the root's length
            // can be cut off below.
            String curPath = path.replace("/mnt/sdcard", Environment.getExternalStorageDirectory().getAbsolutePath());

            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            String[] subs = curPath.substring(root.length() + 1).split(File.separator);

            String subDir = null;

            for (int i = subs.length - 1; i >= 0; i--) {
                result.add(new SubFileListener(curPath, subDir));
                curPath = curPath.substring(0, curPath.lastIndexOf(File.separator));
                subDir = subs[i];
            }

            // The loop leaves curPath at the root, which gets the last watcher.
            result.add(new SubFileListener(curPath, subDir));

            return result;
        }
    }

    private class SubFileListener extends FileObserver {

        private String mSubDir;

        public SubFileListener(String path, String subDir) {
            super(path);
            mSubDir = subDir;
        }

        @Override
        public void onEvent(int event, final String path) {
            // A directory watcher reacts only to its own child on the path. The file's own watcher
            // has a null filter and takes every event.
            if (mSubDir != null && !mSubDir.equals(path))
                return;
            // Masking with ALL_EVENTS strips flag bits such as the directory flag, so the cases
            // match.
            switch (event & FileObserver.ALL_EVENTS) {
                case FileObserver.MOVED_FROM:
                case FileObserver.DELETE:
                case FileObserver.DELETE_SELF:
                case FileObserver.MOVE_SELF:
                    FileLogger.logInfo("Chw", "DELETE " + path + " " + Integer.toHexString(event));
                    cancelDownload();
                    mDownloadingBuffer = null;
                    // The buffer is told the backing file is gone after the transfer is cancelled,
                    // so no more writes arrive for the old file.
                    mBuffer.onFileDeleted();
                    break;
            }
        }
    }

}
