/*
 * Sends a single local note to the cloud, either as a backup item or as a delete request, and
 * reports the HTTP outcome on the main thread. uploadIdea and deleteIdea build the JSON body. post
 * gzips its UTF-8 bytes and sends them through an HttpChannel, whose events become onSuccess or
 * onFailure calls posted to mainHandler.
 */
package com.torbedor.iReader.idea;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.vo.BookListSyncRequest;
import com.torbedor.iReader.cloud3.vo.IdeaDeleteRequest;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.ZipUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

public class IdeaUploader {
    private final String tag = "IdeaUploader";
    private BookItem book;
    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whichever thread
     * delivers the HTTP events.
     */
    private Handler mainHandler;

    public IdeaUploader(BookItem b) {
        book = b;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void uploadIdea(LocalIdeaBean item, UploadListener listener) {
        int ideaType = item.getIdeaType();
        // Notes of type 1 and notes without remark text are skipped without calling the listener.
        if (ideaType != 1 && !TextUtils.isEmpty(item.remark)) {
            BookListSyncRequest.BookSyncItem remote = new BookListSyncRequest.BookSyncItem(book);
            // 记录百分比笔记
            if (item.isPercent()) {
                // Percent notes must be PercentIdeaBean and all others BookHighLight, or these
                // casts throw ClassCastException.
                PercentIdeaBean percentBean = (PercentIdeaBean) item;
                remote.addScaleNote(percentBean);
            } else {
                remote.addHighLight((BookHighLight) item);
            }
            BookListSyncRequest cloudBean = new BookListSyncRequest();
            cloudBean.setBook(remote);
            post(cloudBean.getJSONObject().toString(), URL.appendURLParam(URL.URL_BACKUP), listener);
        }
    }

    public void deleteIdea(LocalIdeaBean bookIdea, UploadListener listener) {
        // Only notes with remark text produce a delete request, and otherwise the listener is
        // never called.
        if (!TextUtils.isEmpty(bookIdea.getRemark())) {
            IdeaDeleteRequest delNoteBean = new IdeaDeleteRequest(bookIdea, book);
            post(delNoteBean.getJSONObject().toString(), URL.appendURLParam(URL.URL_CLOUD_DEL), listener);
        }

    }

    private void post(String params, String url, UploadListener listener) {
        // An empty url or body, or a book id of 0, skips the request without notifying the
        // listener. Exceptions during encoding or sending are printed and also leave the listener
        // uncalled.
        if (!StringUtil.isEmpty(url) && !StringUtil.isEmpty(params) && book.mBookID != 0) {
            LOG.I(tag, params);
            try {
                byte[] bytes = params.getBytes("UTF-8");
                byte[] zipByte = ZipUtil.gzip(bytes);
                HttpChannel httpChannel = new HttpChannel();
                httpChannel.setEventListener(new HttpEventListener() {
                    @Override
                    public void onHttpEvent(HttpClientBase absHttpChannel, int msgType, Object paramObject) {
                        // Event type 0 is reported as failure and type 6 as success. Other event
                        // types are ignored.
                        switch (msgType) {
                            case 0:
                                notifyFailed(listener);
                                break;
                            case 6:
                                notifySuccess(listener);
                                break;
                        }

                    }
                });
                // The gzipped bytes are posted as they are, with no further encoding.
                httpChannel.postBytesWithoutEncoding(url, zipByte);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyFailed(final UploadListener listener) {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure();
                }
            });
        }
    }

    private void notifySuccess(final UploadListener listener) {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess();
                }
            });
        }
    }


    /**
     * Both callbacks are delivered on the main thread through mainHandler.
     */
    public interface UploadListener {
        void onSuccess();

        void onFailure();
    }

}
