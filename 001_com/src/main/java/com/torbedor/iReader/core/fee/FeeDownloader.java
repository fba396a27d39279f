/*
 * Fetches a fee URL for one download and, depending on the answer, runs a command, signals the
 * payment page or starts the waiting download. startDownload opens the channel, and onResponse or
 * onFailed handle its result. setDownloadUrl and completeFee finish the paid path, with FeeManager
 * deciding which task is current. An optional whole book set by setBookInfo is queued after the
 * fee's own download.
 */
package com.torbedor.iReader.core.fee;

import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cartoon.download.CartoonHeadManager;
import com.torbedor.iReader.core.download.BaseDownloadManager;
import com.torbedor.iReader.core.ebk3.ChapCacheManager;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.ebk3.ChapDownloadQueue;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fee step of one download (key: the download's file path). It fetches the fee URL: an answer
 * that is a command ({"Action": …}) goes to the JS bridge; an order page is kept and, for the
 * current task, shown by the payment page (message 600). The download waits in its manager until
 * the paid order sends its download URL (setDownloadUrl marks the fee pending) and completeFee
 * starts it; an answer that is itself an order already charged starts it at once.
 * Fee types: 1 book (DownloadManager), 6 chapter package (ChapDownloadQueue), 7 chapter cache
 * (ChapCacheManager), others chapters (ChapDownloadManager).
 */
public class FeeDownloader {

    /**
     * At most one request per instance: startDownload cancels the previous channel before opening
     * a new one.
     */
    private HttpChannel channel;
    private String requestUrl;
    private String filePath;
    private int feeType;
    /**
     * The raw answer, kept even when it is a command, and returned by getResponseData.
     */
    private String responseData;
    private String downloadUrl;

    /** 付费后随之下载的整本书 */
    private int bookId;
    private String bookFilePathName;
    private String bookDownloadUrl;
    private HashMap<String, Object> params;

    /**
     * responseData is cleared, so getResponseData returns null until the new answer arrives. The
     * fee type chosen here later picks the manager in completeFee.
     */
    public void startDownload(String feeUrl, String filePathName, int feeType) {
        cancel();
        this.requestUrl = feeUrl;
        this.filePath = filePathName;
        this.feeType = feeType;
        this.responseData = null;
        channel = new HttpChannel();
        channel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase http, int event, Object data) {
                // Only events 0 and 5 are handled: 0 goes to onFailed and 5 carries the answer
                // string; all other events are ignored.
                switch (event) {
                    case 0:
                        onFailed();
                        break;
                    case 5:
                        onResponse((String) data);
                        break;
                    default:
                        break;
                }
            }
        });
        channel.get2(feeUrl);
    }

    private void onResponse(String data) {
        responseData = data;
        // A null answer is treated as empty text and so takes the non-command branch.
        String text = data == null ? "" : data.trim();
        // The test is textual: an answer that starts with "{" and contains the quoted word Action
        // is sent to do_command.
        if (text.startsWith("{") && text.contains("\"Action\"")) {
            new JavascriptAction().do_command(text);
            // an order already charged (FeeType -1 or 2) has no order page whose closing resumes
            // it: its download starts once the order is done (on the main thread, as do_command)
            if (isCharged(text)) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again inside the runnable because a different task may have
                        // become current between posting and running.
                        if (FeeManager.getInstance().getCurrentTask() == FeeDownloader.this) {
                            FeeManager.getInstance().resumePending();
                        }
                    }
                });
            }
        } else if (FeeManager.getInstance().getCurrentTask() == this) {
            APP.sendEmptyMessage(600);
        }
    }

    /**
     * {"Action":"order","Data":{"Charging":{"FeeType":"2"}}} gives true, FeeType "1" gives false,
     * and a missing Data or Charging object throws JSONException and gives false.
     */
    private static boolean isCharged(String answer) {
        try {
            JSONObject json = new JSONObject(answer);
            String feeType = json.getJSONObject("Data").getJSONObject("Charging").getString("FeeType");
            return "order".equals(json.optString("Action")) && ("-1".equals(feeType) || "2".equals(feeType));
        } catch (JSONException e) {
            return false;
        }
    }

    private void onFailed() {
        APP.hideProgressDialog();
        APP.showToast(R.string.tip_net_error);
        // a comic chapter's head waiting on this fee step fails with it
        CartoonHeadManager.getInstance().resolveTask(null, filePath, false);
        // For the current task FeeManager deletes the book file; for any other task only this
        // entry is removed from FeeManager.
        if (FeeManager.getInstance().getCurrentTask() == this) {
            FeeManager.getInstance().deleteBookFile();
        } else {
            FeeManager.getInstance().removeEntry(filePath);
        }
    }

    public void cancel() {
        // Only the request stops; the fields stay, so the getters still return the last request's
        // data.
        if (channel != null) {
            channel.cancel();
            channel = null;
        }
    }

    /**
     * The paid download's URL (from the order answer); the download starts once the fee finishes.
     */
    public void setDownloadUrl(String url) {
        // The URL is stored for every task, but only the current task marks FeeManager pending.
        // Another task's URL simply waits for completeFee.
        downloadUrl = url;
        if (FeeManager.getInstance().getCurrentTask() == this) {
            FeeManager.getInstance().markPending();
        }
    }

    public void setBookInfo(int bookID, String filePathName, String downloadURL) {
        bookId = bookID;
        bookFilePathName = filePathName;
        bookDownloadUrl = downloadURL;
    }

    public void putParams(HashMap<String, Object> params) {
        this.params = params;
    }

    /**
     * Starts the download that waited on this fee, and the whole book paid with it.
     */
    public void completeFee() {
        BaseDownloadManager manager;
        if (feeType == 1) {
            manager = DownloadManager.getInstance();
        } else if (feeType == 6) {
            manager = ChapDownloadQueue.getInstance();
        } else if (feeType == 7) {
            manager = ChapCacheManager.getInstance();
        } else {
            manager = ChapDownloadManager.getInstance();
        }
        // An empty URL is passed as null, leaving it to the manager how to start the entry at
        // filePath.
        manager.updateUrlAndStart(filePath, TextUtils.isEmpty(downloadUrl) ? null : downloadUrl);
        // The book is queued only while bookId is positive, so clearBookId skips this step. It is
        // added with size 0 and the params given to putParams.
        if (hasBookId()) {
            DownloadManager.getInstance().addDownload(bookId, bookFilePathName, 0, bookDownloadUrl, true, params);
        }
    }

    public boolean hasBookId() {
        return bookId > 0;
    }

    public void clearBookId() {
        bookId = 0;
    }

    public String getBookFilePathName() {
        return bookFilePathName;
    }

    public String getBookDownloadUrl() {
        return bookDownloadUrl;
    }

    public int getFeeType() {
        return feeType;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public String getResponseData() {
        return responseData;
    }
}
