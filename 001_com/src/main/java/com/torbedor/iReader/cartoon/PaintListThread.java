/*
 * Loads a book's chapter list from its local file, reports it, then may download an update into a
 * sibling ".o" temp file. run parses the local file and deletes it if parsing fails; the finally
 * block downloads when loadOnline is set or when no local list was parsed. The URL asks for
 * chapters after the last local paint id at the local version. A reply with a different version
 * replaces the local file; one with the same version is appended to the local chapters, written
 * back as JSON and renamed over the list. The listener sees START, LOCAL_LOADED, UPDATED and,
 * unless backgroundLoad, FAILED.
 */
package com.torbedor.iReader.cartoon;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaintListThread extends Thread {
    /**
     * loadOnline forces a download, backgroundLoad suppresses FAILED events, hasNewData adds a
     * timestamp query parameter.
     */
    public static class ListRequest {
        public boolean loadOnline;
        public boolean backgroundLoad;
        public String bookId;
        public boolean hasNewData;

        public ListRequest(boolean loadOnline, boolean backgroundLoad, String bookId) {
            this(loadOnline, backgroundLoad, false, bookId);
        }

        public ListRequest(boolean loadOnline, boolean backgroundLoad, boolean hasNewData, String bookId) {
            this.loadOnline = loadOnline;
            this.backgroundLoad = backgroundLoad;
            this.hasNewData = hasNewData;
            this.bookId = bookId;
        }
    }

    private String tempPath;
    private HttpChannel httpChannel;
    private PaintListListener listener;
    private ParserPaints paints;
    private ListRequest request;
    private String listPath;
    /**
     * The local list's timestamp, copied onto the downloaded list so it survives the rewrite.
     */
    private long lastTimeStamp;

    public PaintListThread(ListRequest request) {
        super("---CartoonPaintListThread---");
        listPath = PATH.getPaintListPath(request.bookId);
        tempPath = listPath + ".o";
        this.request = request;
    }

    public void setListener(PaintListListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            paints = CartoonUtil.parsePaints(CartoonUtil.readFileToString(listPath));
            if (paints == null || paints.getSize() == 0) {
                // An empty list is treated like a parse failure, so the local file is deleted
                // below.
                throw new NullPointerException("--List is NUll--");
            }
            lastTimeStamp = paints.timeStamp;
            listener.onListEvent(PaintListListener.EVENT_LOCAL_LOADED, paints, "");
        } catch (Exception e) {
            e.printStackTrace();
            // 异常后直接删除
            FILE.deleteFileSafe(new File(listPath));
        } finally {
            // In finally so the download decision runs whether or not the local load threw.
            if (request.loadOnline) {
                downloadListOnline();
            } else if (paints == null) {
                downloadListOnline();
            }
        }
    }

    /**
     * Any earlier channel is cancelled and the temp file removed before the new download writes to
     * it.
     */
    private void downloadListOnline() {
        listener.onListEvent(PaintListListener.EVENT_START, paints, "");
        FILE.deleteFileSafe(new File(tempPath));
        if (null != httpChannel) {
            httpChannel.cancel();
        }
        FILE.delete(tempPath);
        httpChannel = new HttpChannel();
        httpChannel.setEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpClientBase httpClient, int what, Object obj) {
                switch (what) {
                    // Event 7 with the file on disk is processed; without the file it falls
                    // through into the event 0 failure case.
                    case 7:
                        if (FILE.isExist(tempPath)) {
                            handleOnlineList(tempPath);
                            break;
                        }
                        // 文件不存在时按失败处理
                    case 0:
                        if (!request.backgroundLoad) {
                            listener.onListEvent(PaintListListener.EVENT_FAILED, paints, "");
                        }
                        break;
                }
            }
        });

        httpChannel.downloadFile(buildListUrl(paints), tempPath);
    }

    /**
     * Example: book "100" with last local paint id 57 at version 3 gives "&bid=100&sid=58&vs=3";
     * with no local list, sid is 1 and vs is 0.
     */
    private String buildListUrl(ParserPaints property) {
        String url = URL.URL_CARTOON_CHAPLIST_UPDATE;
        int sid = 1;
        List<CartoonPaint> list = property == null ? null : property.getPaints();
        int version = property == null ? 0 : property.mVersion;
        if (list != null && list.size() > 0) {
            sid = list.get(list.size() - 1).mPaintId + 1;
        }
        url = url + "&bid=" + request.bookId + "&sid=" + sid + "&vs=" + version;
        if (request.hasNewData) {
            url = url + "&timestamp=" + DATE.getFixedTimeStamp();
        }

        return URL.appendURLParam(url);
    }

    private void handleOnlineList(String tempPath) {
        int localVersion = 0;
        if (paints != null) {
            localVersion = paints.mVersion;
        }
        try {
            // This local paints is the downloaded list and shadows the field, which still holds
            // the local list.
            ParserPaints paints = CartoonUtil.parsePaints(CartoonUtil.readFileToString(tempPath));
            if (paints == null) {
                throw new NullPointerException("--List is Null--");
            }
            paints.timeStamp = lastTimeStamp;

            // A version change discards the local list and keeps the downloaded file as is.
            if (localVersion != paints.mVersion) {
                // 如果版本更新，那么本地的列表作废
                FILE.rename(tempPath, listPath);
                listener.onListEvent(PaintListListener.EVENT_UPDATED, paints, "");
            } else {
                List<CartoonPaint> localList = this.paints == null ? null : this.paints
                        .getPaints();
                if (localList != null && !localList.isEmpty()) {
                    // Local chapters go in front, e.g. local 1 to 57 plus downloaded 58 to 60
                    // gives 1 to 60.
                    paints.add(0, localList);
                }
                // The merged list overwrites the temp file before the rename, so listPath only
                // ever receives a complete file.
                FILE.writeFile(toJson(paints).getBytes("UTF-8"), tempPath);
                FILE.rename(tempPath, listPath);
                listener.onListEvent(PaintListListener.EVENT_UPDATED, paints, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the temp file is removed and FAILED carries the unchanged local list.
            FILE.deleteFileSafe(new File(this.tempPath));
            if (!request.backgroundLoad) {
                listener.onListEvent(PaintListListener.EVENT_FAILED, this.paints, "");
            }
        }
    }

    /**
     * Builds the JSON written to listPath: an attr object of book fields, a freecp array of free
     * paint ids and a chapters array of id, name and size. Other paint fields are not written.
     */
    public static String toJson(ParserPaints property) throws JSONException {
        JSONObject obj = new JSONObject();
        JSONObject prop = new JSONObject();
        JSONArray free = new JSONArray();
        JSONArray list = new JSONArray();

        prop.put("bookId",
                property.mCartoonId);
        prop.put("totalcp",
                property.mCartoonTotalPaint);
        prop.put("author",
                property.mCartoonAuthor);
        prop.put("cs",
                property.mCartoonStatus);
        prop.put("version",
                property.mVersion);
        prop.put("bookName",
                property.mCartoonName);
        prop.put("timestamp",
                property.timeStamp);

        int num = property.getPaints().size();
        for (int i = 0; i < num; i++) {
            CartoonPaint paint = property.getPaints().get(i);

            JSONObject propo = new JSONObject();
            propo.put("id", paint.mPaintId);
            propo.put("chapterName", paint.mPaintName);
            propo.put("size", paint.mPaintSize);

            if (paint.isFree) {
                free.put(paint.mPaintId);
            }
            list.put(propo);
        }
        obj.put("attr", prop);
        obj.put("freecp", free);
        obj.put("chapters", list);
        return obj.toString();
    }
}
