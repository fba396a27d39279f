/*
 * Fetches, for one book and a chapter-id range, the chapter ids the server marks as downloadable
 * assets. File and path handling comes from VoiceDownloadManager, keyed by the base class's
 * downloadType. Call setChapterRange before loadChapterIds; if either bound is still 0, the
 * request is skipped and the callback is never called. loadChapterIds builds a query URL and sends
 * it network-only through HttpChannel. The response body goes to parseChapterIds, and success or
 * failure is posted to the callback through the base class handler. The other overrides are empty
 * or report the book as not downloaded.
 */
package com.torbedor.iReader.cartoon.download;

import android.support.annotation.NonNull;

import app.drasalia.AssetInfo;
import app.callback.ActionCallback;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.logic.AlbumDownloader;
import com.torbedor.iReader.core.download.logic.AlbumFileManager;
import com.torbedor.iReader.core.download.logic.AlbumPathProvider;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartoonAssetLoader extends AlbumDownloader {

    public static final String TAG = CartoonAssetLoader.class.getSimpleName();
    /**
     * Book id kept as text once at construction, because it is only needed for building the query
     * string.
     */
    private String bookIdText;
    /**
     * Bounds sent as sid and eid. Both stay 0 until setChapterRange is called, and a 0 in either
     * makes loadChapterIds return without a request.
     */
    private int startChapterId;
    private int endChapterId;

    public CartoonAssetLoader(int type, int bookId) {
        super(type, bookId);
        this.bookIdText = String.valueOf(bookId);
    }

    @NonNull
    @Override
    public AlbumFileManager getFileManager() {
        // Delegates to the shared VoiceDownloadManager, so this loader keeps no file bookkeeping
        // of its own.
        return VoiceDownloadManager.getInstance().getFileManager(downloadType);
    }

    @NonNull
    @Override
    public AlbumPathProvider getPathProvider() {
        return VoiceDownloadManager.getInstance().getPathProvider(downloadType);
    }

    @Override
    public void addTask(int bookId, String bookName, int type, String author) {

    }

    @Override
    public boolean isDownloaded(int bookId, int type) {
        // Reports every book as not downloaded, whatever the arguments.
        return false;
    }

    @Override
    public void loadBookInfo(int chapterId, PluginRely.OnLoadBookInfoListener callback) {

    }

    @Override
    public void loadChapterList(int cacheMode, PluginRely.OnChapterLoadListener callback) {

    }

    @Override
    public void loadChapter(int cacheMode, int pageCount, String json, PluginRely.OnChapterLoadListener callback) {

    }

    @Override
    public void loadAlbumDetail(boolean isBatch, int chapterId, String fromPage, int action, ActionCallback<AssetInfo> callback) {

    }

    @Override
    public void loadChaptersDetail(boolean isBatch, ArrayList<Integer> chapterId, String fromPage, int action, ActionCallback<AssetInfo> callback) {

    }

    /**
     * Must run before loadChapterIds. The values are stored as given, with no check that the start
     * is not after the end.
     */
    public void setChapterRange(int starChapterId, int endChapterId) {
        this.startChapterId = starChapterId;
        this.endChapterId = endChapterId;
    }

    @Override
    public void loadChapterIds(final ActionCallback<List<Integer>> callback) {
        // Either bound at 0 means no range was set. The method returns without calling the
        // callback, so a caller waiting on it gets no reply.
        if (startChapterId == 0 || endChapterId == 0) {
            return;
        }
        StringBuilder urlBuilder = new StringBuilder();
        // Example: bookId 42 with range 1..30 gives URL_CARTOON_ASSET followed by
        // bookIds=42&sid=1&eid=30, which URL.appendURLParam then processes.
        urlBuilder.append(URL.URL_CARTOON_ASSET)
                .append("bookIds=")
                .append(bookIdText)
                .append("&sid=")
                .append(startChapterId)
                .append("&eid=")
                .append(endChapterId);
        HttpChannel channel = new HttpChannel();
        channel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase absHttpChannel, int eventType, Object data) {
                switch (eventType) {
                    case 0:
                        // Results are posted through the base class handler, so the callback runs
                        // on that handler's thread and not on the HTTP listener's.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onActionFailed(null);
                            }
                        });
                        break;
                    case 5:
                        try {
                            // Event 5 carries the response body. A null parse result counts as
                            // failure, and so does any exception, such as a failed cast of data to
                            // String or a ClassCastException thrown inside the parser.
                            final List<Integer> assetList = parseChapterIds((String) data);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (assetList != null) {
                                        callback.onActionSuccess(assetList);
                                    } else {
                                        callback.onActionFailed(null);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onActionFailed(null);
                                }
                            });
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        channel.requestWithCache(URL.appendURLParam(urlBuilder.toString()), HttpChannel.CacheMode.NET_ONLY.ordinal(), 1);
    }

    /**
     * 漫画请求ChapterId集合
     *
     * @param json 请求结果
     * @return ChapterId集合
     */
    private List<Integer> parseChapterIds(String json) {
        // Expects res.bookAssetList[0].chapterAssetList. Null is returned when any level is
        // missing or empty, so the caller treats missing data and bad data the same way.
        if (StringUtil.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject resObj = jsonObject.optJSONObject("res");
            if (resObj == null) {
                return null;
            }
            JSONArray assetList = resObj.optJSONArray("bookAssetList");
            if (assetList == null || assetList.length() == 0) {
                return null;
            }

            // Only the first book entry is read, matching the single bookIds value in the request.
            // A non-object element throws ClassCastException, which is not a JSONException, so it
            // escapes to the caller's catch.
            JSONObject bookObj = (JSONObject) assetList.get(0);
            if (bookObj == null) {
                return null;
            }
            // A book-level asset flag of true admits every chapter in the list. When the flag is
            // false or missing, each chapter's own asset flag decides.
            boolean assetAll = bookObj.optBoolean("asset");
            JSONArray cpList = bookObj.optJSONArray("chapterAssetList");
            if (cpList == null || cpList.length() == 0) {
                return null;
            }
            List<Integer> ids = new ArrayList<Integer>();
            for (int i = 0; i < cpList.length(); i++) {
                JSONObject cpObj = (JSONObject) cpList.get(i);
                if (cpObj != null) {
                    if (!assetAll) {// assetAll为false时需判断每章
                        boolean asset = cpObj.optBoolean("asset");
                        // Example: with book asset false, entries {cId:3,asset:true} and
                        // {cId:4,asset:false} give [3]; with book asset true they give [3,4]. A
                        // missing cId is added as 0.
                        int chapterId = cpObj.optInt("cId");
                        if (asset) {
                            ids.add(chapterId);
                        }
                    } else {// assetAll为true时所有章都可以下载
                        int chapterId = cpObj.optInt("cId");
                        ids.add(chapterId);
                    }
                }
            }
            // This can be an empty list when no chapter is flagged, and the caller reports that as
            // success.
            return ids;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
