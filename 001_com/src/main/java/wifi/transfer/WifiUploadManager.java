/*
 * Sends local books to a Wi-Fi transfer server over HTTP, one file at a time. connectServer must
 * run first: it stores the base URL that every action URL is built from and opens a socket to the
 * server host. fetchSupportType and fetchBookList query the server, and the book list is matched
 * by name against fileIndexList to flag books already there. startUpload queues selected items as
 * waiting in selectedItems, and uploadNext and uploadItem send the first waiting one, chaining to
 * the next from the OkHttp callbacks. Status, progress, counters and final failures go out as
 * broadcasts posted on the main thread.
 */
package wifi.transfer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.ZipUtil;
import com.torbedor.iReader.wifi.action.GetBookList;
import com.torbedor.iReader.wifi.action.GetSupportType;
import com.torbedor.iReader.wifi.action.UploadFile;
import com.torbedor.iReader.wifi.action.UploadSendList;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONObject;

import wifi.socket.ClientSocket;

/**
 * 上传操作管理<br>
 * 处理所有的上传逻辑
 */

public class WifiUploadManager {
    // 参数的值内容
    public static final String DEVICE_PARAM = "device";
    /**
     * Query parameter name for the action; buildActionUrl appends it as doAction=<action name>.
     */
    public static final String ACTION_PARAM = "doAction";
    // 支持的action请求
    public static final String SUPPORT_TYPE_ACTION = GetSupportType.class.getSimpleName();
    /**
     * Action values are the simple class names of the action types, so renaming those classes
     * changes the URLs sent.
     */
    public static final String BOOK_LIST_ACTION = GetBookList.class.getSimpleName();
    public static final String UPLOAD_SEND_LIST_ACTION = UploadSendList.class.getSimpleName();
    public static final String UPLOAD_FILE_ACTION = UploadFile.class.getSimpleName();

    /**
     * Holds the upload request in flight so that removeFromUpload and reset can cancel it; each
     * uploadItem call replaces it.
     */
    private Call uploadCall;// 当前上传请求
    /**
     * Set and cleared from OkHttp callback threads as well as the caller's thread. Null means
     * nothing is uploading, and uploadNext may start one.
     */
    private volatile FileIndexItem uploadingItem;// 正在上传的item
    // mUploadStatus: 0 未加入, 1 上传中, 3 等待上传, 4 上传失败, 5 上传完成
    private CopyOnWriteArrayList<FileIndexItem> selectedItems = new CopyOnWriteArrayList<>();
    /**
     * allItems is everything counted by the sending-state broadcast, including unselected items.
     * selectedItems is the ordered upload queue. Copy-on-write lists let callback threads iterate
     * while other threads modify.
     */
    private CopyOnWriteArrayList<FileIndexItem> allItems = new CopyOnWriteArrayList<>();
    private String baseUrl;// 上传的url
    /**
     * Filled by fetchBookList. While it is null, startUpload skips the .zyepub duplicate check.
     */
    private volatile List<GetBookList.WifiBook> serverBooks;// 服务器上的书
    private volatile List<FileIndexItem> fileIndexList;
    private ClientSocket socketClient;

    private static WifiUploadManager instance;

    /**
     * Every listener callback and broadcast is posted through this handler, so they run on the
     * main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public static WifiUploadManager getInstance() {
        if (instance == null) {
            synchronized (WifiUploadManager.class) {
                if (instance == null) {
                    instance = new WifiUploadManager();
                }
            }
        }
        return instance;
    }

    private WifiUploadManager() {
    }

    /**
     * The fetch methods always invoke these on the main thread.
     */
    public interface ResultCallback<T> {
        void onSuccess(T result);

        void onError(int code, String msg);
    }

    /**
     * 初始化链接
     */
    public void connectServer(String url) {
        // Must run before any request, because buildActionUrl reads baseUrl.
        baseUrl = url;
        try {
            Uri parse = Uri.parse(url);
            // The socket goes to the same host as the HTTP URL but on the fixed client port. A
            // failure is only printed, and baseUrl stays set.
            socketClient = new ClientSocket(parse.getHost(), WifiServerManager.CLIENT_PORT);
            socketClient.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取支持的类型
     *
     * @param listener 回调
     */
    public void fetchSupportType(final ResultCallback<List<String>> listener) {
        String supportTypeUrl = buildActionUrl(SUPPORT_TYPE_ACTION);
        HttpChannel httpChannel = new HttpChannel();
        // Only this request retries, up to 3 times.
        httpChannel.setMaxRetryCount(3);
        httpChannel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase absHttpChannel, int connId, Object param) {
                // Event 0 is a failed request and event 5 carries the response string. Other
                // events are ignored and do not call the listener.
                switch (connId) {
                    case 0:// 请求异常
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onError(0, "网络异常");
                                }
                            }
                        });
                        break;
                    case 5: {// 返回数据
                        try {
                            final String jsonStr = (String) param;
                            // The response must be a JSON array of strings; a parse failure
                            // reports code 0 with a JSON-parse error message.
                            final List<String> list = JsonUtil.parseList(jsonStr,
                                    String.class);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onSuccess(list);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onError(0, "json解析异常");
                                    }
                                }
                            });
                        }
                        break;
                    }
                }
            }
        });
        httpChannel.get2(supportTypeUrl);
    }

    /**
     * Reports success only through markServerBooks and sets no retry count.
     */
    public void fetchBookList(final ResultCallback<Void> listener) {
        String bookListUrl = buildActionUrl(BOOK_LIST_ACTION);
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase client, int event, Object param) {
                switch (event) {
                    case 0:// 请求异常
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onError(0, "网络异常");
                                }
                            }
                        });
                        break;
                    case 5:// 返回数据
                        try {
                            // A parse failure is only printed, and the listener gets no callback.
                            serverBooks = JsonUtil.parseList((String) param, GetBookList.WifiBook.class);
                            markServerBooks(listener);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });
        httpChannel.get2(bookListUrl);
    }

    /**
     * Must be set before the book list arrives; otherwise markServerBooks does nothing and the
     * fetchBookList listener is never called.
     */
    public void setFileIndexList(List<FileIndexItem> fileIndexList) {
        this.fileIndexList = fileIndexList;
    }

    /**
     * 比对服务器所有书籍，标记重复书籍
     *
     * @param listener listener
     */
    public void markServerBooks(final ResultCallback<Void> listener) {
        // Only items with mUIType 0 are compared, by exact name equality with each server book
        // name. A match sets mIsInServer; no flag is cleared here, so marks from earlier calls
        // remain.
        if (serverBooks != null && fileIndexList != null) {
            for (int i = 0; i < fileIndexList.size(); i++) {
                FileIndexItem fileIndexItem = fileIndexList.get(i);
                if (fileIndexItem.mUIType == 0) {
                    for (int j = 0; j < serverBooks.size(); j++) {
                        GetBookList.WifiBook wifiBook = serverBooks.get(j);
                        if (wifiBook.bookName.equals(fileIndexItem.mName)) {
                            fileIndexItem.mIsInServer = true;
                            break;
                        }
                    }
                }
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                }
            });
        }
    }

    /**
     * 加入上传队列
     *
     * @param list
     */
    public void addToUploadQueue(List<FileIndexItem> list) {
        if (list != null) {
            // A new batch replaces allItems when it is empty or its last item is done (5) or
            // failed (4). Otherwise the batch is appended to the running session; for example, a
            // last item still waiting (3) keeps the old items in the counter.
            if (allItems.size() == 0) {
                allItems.clear();
                allItems.addAll(list);
            } else {
                FileIndexItem lastItem = allItems.get(allItems.size() - 1);
                if (lastItem.mUploadStatus == 5
                        || lastItem.mUploadStatus == 4) {
                    allItems.clear();
                    allItems.addAll(list);
                } else {
                    allItems.addAll(list);
                }
            }


            for (int i = 0; i < list.size(); i++) {
                FileIndexItem item = list.get(i);
                // Only selected items are queued. Status 0 becomes waiting (3) and is appended,
                // and a failed item (4) is reset to 3 and moved to the end of the queue. Items
                // already waiting, uploading or done keep their place and status.
                if (item.mSelect) {
                    if (item.mUploadStatus == 0) {
                        item.mUploadStatus = 3;
                        selectedItems.add(item);
                    } else if (item.mUploadStatus == 4) {
                        item.mUploadStatus = 3;
                        selectedItems.remove(item);
                        selectedItems.add(item);
                    }
                }
            }
            // Listeners get the changed list and new counts before the server is sent the new send
            // list.
            broadcastDataChanged();
            notifySendingState();
            // 上报
            reportUploadList(selectedItems);
        }
    }

    /**
     * 上报上传的书列表
     *
     * @param list 准备上传的列表
     */
    public void reportUploadList(List<FileIndexItem> list) {
        // Sends the names of selected items that are neither done nor failed, so waiting and
        // uploading items are both included.
        ArrayList<String> uploadList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            FileIndexItem item = list.get(i);
            if (item.mSelect &&
                    item.mUploadStatus != 5 &&
                    item.mUploadStatus != 4) {
                uploadList.add(item.mName);
            }
        }
        MediaType mediaType = MediaType.parse("text/json");
        // The names go as a JSON array string; the response and any failure are ignored.
        RequestBody requestBody = RequestBody.create(mediaType, JSON.toJSONString(uploadList));
        String url = buildActionUrl(UPLOAD_SEND_LIST_ACTION);
        Request request = new Request.Builder().url(url).post(requestBody).build();
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
            }
        });
    }

    public void startUpload(ArrayList<FileIndexItem> list, boolean needConfirm) {
        // A null or empty list is ignored.
        if (list == null || list.size() == 0) {
            return;
        }
        // With needConfirm set and a known server list, each item whose name equals a server book
        // ending in .zyepub is collected. If any match, nothing is queued and the full list plus
        // the matches are broadcast. A later call with needConfirm false queues without the check.
        if (serverBooks != null && needConfirm) {
            ArrayList<FileIndexItem> holdList = null;
            for (FileIndexItem item : list) {
                for (GetBookList.WifiBook wifiBook : serverBooks) {
                    if (wifiBook.bookName.equals(item.mName)) {
                        if (wifiBook.bookName.endsWith(".zyepub")) {
                            if (holdList == null) {
                                holdList = new ArrayList<>();
                            }
                            holdList.add(item);
                        }
                    }
                }
            }
            if (holdList != null && holdList.size() > 0) {
                // 服务器已有同名zyepub书籍时不开始上传，先广播通知
                broadcastDumpEpub(holdList, list);
            } else {
                addToUploadQueue(list);
                uploadNext();
            }
        } else {
            addToUploadQueue(list);
            uploadNext();
        }
    }

    /**
     * Returns the live queue field itself.
     */
    public List<FileIndexItem> getSelectedItems() {
        return selectedItems;
    }

    /**
     * 从上传列表移除
     * <br/>
     *
     * @param item 要移除的item
     */
    public void removeFromUpload(FileIndexItem item) {
        // The item is unselected and set to status 0 whatever its state. Cancelling the current
        // call makes OkHttp report onFailure, whose handler starts the next waiting item. Because
        // the item is already out of selectedItems, its status broadcasts are dropped.
        allItems.remove(item);
        selectedItems.remove(item);
        item.mUploadStatus = 0;
        item.mSelect = false;
        if (item == uploadingItem) {
            uploadingItem = null;
            uploadCall.cancel();
        }
        reportUploadList(selectedItems);
        broadcastDataChanged();
        notifySendingState();
    }


    /**
     * 清除上传列表
     */
    public void clearUpload() {
        // Resets every queued item to unselected status 0 before both lists are emptied and the
        // empty send list is reported.
        for (int i = 0; i < selectedItems.size(); i++) {
            FileIndexItem item = selectedItems.get(i);
            item.mUploadStatus = 0;
            item.mSelect = false;
        }
        selectedItems.clear();
        allItems.clear();
        reportUploadList(selectedItems);
        broadcastDataChanged();
        notifySendingState();
    }

    /**
     * 构造action的url
     *
     * @param action action名
     * @return 完整的url
     */
    private String buildActionUrl(String action) {
        /*
         * 在基础url上补充 ACTION_PARAM 参数
         */
        String paramSep = "&";
        // Uses ? when baseUrl has no query yet, else &. A base without a query gets
        // ?doAction=GetBookList; one already holding x=1 gets &doAction=GetBookList.
        if (baseUrl.contains("?") == false) {
            paramSep = "?";
        }
        StringBuilder reportUrlBuilder = new StringBuilder(baseUrl);
        reportUrlBuilder.append(paramSep).append(ACTION_PARAM).append("=").append(action);
        return reportUrlBuilder.toString();
    }


    private void uploadNext() {
        // Starts at most one upload, and only when nothing is in flight, picking the first item in
        // queue order with status 3. The counter broadcast is sent even when nothing was waiting.
        if (uploadingItem == null) {
            // 开始一次新的上传
            for (int i = 0; i < selectedItems.size(); i++) {
                FileIndexItem item = selectedItems.get(i);
                if (item.mUploadStatus == 3) {
                    uploadItem(item);
                    break;
                }
            }
            notifySendingState();
        }
    }

    private void uploadItem(final FileIndexItem file) {
        // Marked uploading (1) before any file work, so notifySendingState reports this item as
        // the current one.
        uploadingItem = file;
        uploadingItem.mUploadStatus = 1;
        broadcastStatus(file, file.mUploadStatus);
        String url = buildActionUrl(UPLOAD_FILE_ACTION);

        // 准备上传文件body
        File uploadFile = file.getFile();
        // 是文件夹则先压缩 重置存储为压缩过的文件地址
        if (uploadFile.isDirectory()) {
            // A directory is zipped beside itself as <name>.zyepubzip, replacing any older zip,
            // and that file is uploaded instead. A zip failure marks the item failed (4) and moves
            // on to the next waiting item.
            File zipFile = new File(uploadFile.getParent() + File.separator + uploadFile.getName() + ".zyepubzip");
            // 删除已存在
            if (zipFile.exists()) {
                zipFile.delete();
            }
            try {
                ZipUtil.zip(uploadFile.getAbsolutePath(), zipFile.getAbsolutePath());
                uploadFile = zipFile;
            } catch (Exception e) {
                e.printStackTrace();
                // 上传失败
                file.mUploadStatus = 4;
                broadcastStatus(file, file.mUploadStatus);
                uploadingItem = null;
                uploadNext();
                return;
            }

        }
        final File finalUploadFile = uploadFile;
        // okhttp 上传 request
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        // Streams the file into the form part instead of loading it whole; contentLength supplies
        // the file size to the request and to the progress math.
        builder.addFormDataPart("file", finalUploadFile.getName(), new RequestBody() {
            @Override
            public long contentLength() throws IOException {
                return finalUploadFile.length();
            }

            @Override
            public MediaType contentType() {
                return MediaType.parse("application/octet-stream");
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                try {
                    Source source = Okio.source(finalUploadFile);
                    Buffer buf = new Buffer();
                    long len;
                    int count = 0;
                    long remainLen = contentLength();
                    // Reads up to 10 KB per chunk. Progress is broadcast once count passes 10,
                    // which is every 12th chunk: for a 1,000 KB file read in full chunks, the
                    // first update comes after 120 KB and reports 12.
                    while ((len = source.read(buf, 1024 * 10L)) != -1) {
                        sink.write(buf, len);
                        remainLen -= len;
                        // 每写入12次回调一次进度
                        if (count++ > 10) {
                            count = 0;
                            file.mTotalSize = contentLength();
                            file.mUploadSize = file.mTotalSize - remainLen;
                            // The integer percentage is truncated. An empty file never gets here,
                            // because its first read returns -1.
                            int uploadProgress = (int) (100 * file.mUploadSize / file.mTotalSize);
                            broadcastProgress(file, uploadProgress);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // 构造request
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        OkHttpClient client = new OkHttpClient();
        // Stored so that removeFromUpload and reset can cancel this call.
        uploadCall = client.newCall(request);
        uploadCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 上传失败，直接指定上传错误
                file.mUploadStatus = 4;
                file.mSelect = false;
                broadcastStatus(file, file.mUploadStatus);
                uploadingItem = null;

                // If the failed item is last in the queue, a final-failure broadcast goes out with
                // code -1 and a localized message, and the chain stops. Otherwise the next waiting
                // item starts; for example, a failure on item 2 of 3 continues with item 3.
                if (selectedItems.indexOf(file) == selectedItems.size() - 1) {
                    broadcastLastFail(file, -1, APP.getString(R.string.wifi_client_upload_fail_content));
                } else {
                    uploadNext();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // code stays 0 when the body cannot be read or parsed, and 0 is handled as success
                // below.
                int code = 0;
                String msg = "";
                try {
                    String postResult = response.body().string();
                    JSONObject jsonObject = new JSONObject(postResult);
                    code = jsonObject.optInt("code");
                    msg = jsonObject.optString("msg");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // An error code marks the item failed. Only the last item in the queue sends a
                // final-failure broadcast; earlier items advance to the next upload.
                if (code != 0) {
                    file.mUploadStatus = 4;
                    uploadingItem = null;
                    broadcastStatus(file, file.mUploadStatus);
                    if (selectedItems.indexOf(file) == selectedItems.size() - 1) {// 最后一本书返回错误
                        broadcastLastFail(file, code, msg);
                        notifySendingState();
                    } else {
                        uploadNext();
                    }
                } else {
                    // Success marks the item done (5) and starts the next waiting item.
                    file.mUploadStatus = 5;
                    broadcastStatus(file, file.mUploadStatus);
                    uploadingItem = null;
                    uploadNext();
                }
            }
        });
    }

    /**
     * current is the 1-based position in allItems of the uploading item, and with none uploading
     * it is size+1. For example, 4 items with the 2nd uploading and the 1st failed give current 2,
     * total 4, error 1; with all finished, current is 5.
     */
    private void notifySendingState() {
        int current = 0;
        int error = 0;
        for (int i = 0; i < allItems.size(); i++) {
            FileIndexItem item = allItems.get(i);
            if (item.mUploadStatus == 1) {
                current = i + 1;
            } else {
                if (item.mUploadStatus == 4) {
                    error++;
                }
            }
        }
        if (current == 0) {
            current = allItems.size() + 1;
        }
        final int finalCurrent = current;
        final int finalError = error;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("ACTION_WIFI_SENDING");
                intent.putExtra("current", finalCurrent);
                // total is read when the runnable runs on the main thread, not when current and
                // error were counted, so it reflects allItems at that later moment.
                intent.putExtra("total", allItems.size());
                intent.putExtra("error", finalError);
                ActionManager.sendBroadcast(intent);
            }
        });
    }

    private void broadcastProgress(final FileIndexItem item, final int progress) {
        // Progress, status and last-fail broadcasts are dropped for items no longer in
        // selectedItems, for example after removeFromUpload or clearUpload.
        if (selectedItems.contains(item)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("ACTION_WIFI_SENDING_PROGRESS");
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("item", item);
                    bundle.putInt("progress", progress);
                    intent.putExtras(bundle);
                    ActionManager.sendBroadcast(intent);
                }
            });
        }
    }

    private void broadcastStatus(final FileIndexItem item, final int status) {
        if (selectedItems.contains(item)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("ACTION_WIFI_SENDING_STATUS");
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("item", item);
                    bundle.putInt("status", status);
                    intent.putExtras(bundle);
                    ActionManager.sendBroadcast(intent);
                }
            });
        }
    }

    private void broadcastLastFail(final FileIndexItem item, final int code, final String msg) {
        if (selectedItems.contains(item)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("ACTION_WIFI_SENDING_LAST_FAIL");
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("item", item);
                    bundle.putInt("code", code);
                    bundle.putString("msg", msg);
                    intent.putExtras(bundle);
                    // Sent as an ordered broadcast, unlike the other broadcasts here.
                    ActionManager.sendOrderedBroadcast(intent);
                }
            });
        }
    }

    private void broadcastDataChanged() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("ACTION_WIFI_SENDING_DATACHANGED");
                Bundle bundle = new Bundle();
                // Puts the live selectedItems list into the bundle.
                bundle.putSerializable("list", selectedItems);
                intent.putExtras(bundle);
                ActionManager.sendBroadcast(intent);
            }
        });
    }

    /**
     * list is the full requested batch and dumpList holds the items that clash with .zyepub books
     * on the server.
     */
    private void broadcastDumpEpub(final ArrayList<FileIndexItem> dumpList, final ArrayList<FileIndexItem> list) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("ACTION_WIFI_SENDING_DUMPEPUB");
                Bundle bundle = new Bundle();
                bundle.putSerializable("list", list);
                bundle.putSerializable("dumpList", dumpList);
                intent.putExtras(bundle);
                ActionManager.sendBroadcast(intent);
            }
        });
    }

    /**
     * Clearing the singleton makes the next getInstance build a fresh manager; allItems on this
     * instance is left as it is. Expects socketClient to have been set by connectServer.
     */
    public void reset() {
        uploadingItem = null;
        instance = null;
        selectedItems.clear();
        if (uploadCall != null) {
            uploadCall.cancel();
        }
        socketClient.disconnect();
    }

}
