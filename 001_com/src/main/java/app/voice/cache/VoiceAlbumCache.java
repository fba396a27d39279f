/*
 * Caches voice album details and chapter lists as files whose paths come from
 * VoiceDownloadManager's path provider for each type, and hands them to PluginRely listeners.
 * loadAlbumInfo and loadChapterList may answer from a cache file that is younger than EXPIRE_TIME,
 * and they fetch from the server over HttpChannel. Results are posted to the application's main
 * handler. Server responses are written back by background threads that share LOCK with the
 * trimming step. getChapterCount reads the same files without any network access, while
 * addBookToShelf and isBookInShelf insert album records into DBAdapter or look them up there.
 */
package app.voice.cache;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.message.data.Result;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.entity.MediaBookItem;
import com.torbedor.iReader.voice.media.VoicePlayManager;
import com.torbedor.iReader.voice.util.DiskCache;
import com.torbedor.iReader.voice.util.TimeUtils;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description：声音书本、专辑章节缓存工具类
 */
public class VoiceAlbumCache {
    /**
     * Both limits are passed only to DiskCache when a write trims the cache directory; their
     * meaning lies in DiskCache.
     */
    private final static int MAX_CACHE_COUNT = 1000;
    private static final int MAX_CACHE_SIZE = 10;
    /**
     * Compared against a cache file's last-modified time, so each rewrite of a file restarts its
     * twelve hours.
     */
    private static final long EXPIRE_TIME = TimeUtils.hour2Millisecond(12);//缓存过期时间  12小时
    /**
     * Shared by writeAndTrimCache and mergeAndSaveAlbumInfo, so one background write and its trim
     * finish before another write starts.
     */
    private static Object LOCK = new Object();

    /**
     * Expired only when strictly more than expireTime has passed: with the 12-hour limit, a file
     * written 13 hours ago is expired and one written exactly 12 hours ago is not. A last-modified
     * time in the future gives a negative difference and counts as fresh.
     */
    private static boolean isExpired(File cache, long expireTime) {
        long now = System.currentTimeMillis();
        long cacheTime = cache.lastModified();
        if (now - cacheTime > expireTime) {
            return true;
        }
        return false;
    }

    /**
     * 加载书本
     */
    public static void loadAlbumInfo(final int type, final int bookId, final int chapterId, final PluginRely.OnLoadBookInfoListener callback) {
        final String path = VoiceDownloadManager.getInstance().getPathProvider(type).getBkInfoPath(String.valueOf(bookId));
        File cache = new File(path);//缓存文件
        if (cache.exists() && (!isExpired(cache, EXPIRE_TIME) || PluginRely.getNetType() == -1)) {
            //读取缓存
            final String data = FILE.read(path);
            // An empty file produces no cache callback, so the answer comes only from the network.
            if (!TextUtils.isEmpty(data)) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFinish(type, bookId, data);
                        }
                    }
                });
            }
        }
        //加载网络数据
        HttpChannel pluginHttp = new HttpChannel();
        pluginHttp.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase client, int eventType, Object param) {
                // Only event 0 and event 5 are handled; any other event type from HttpChannel is
                // ignored.
                switch (eventType) {
                    case 0://请求错误
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    // A -1 from getNetType selects NetworkErrorException, so
                                    // callers can tell a missing connection from a failed request.
                                    if (PluginRely.getNetType() == -1) {
                                        callback.onError(new NetworkErrorException("\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5\u662f\u5426\u6b63\u5e38"));
                                    } else {
                                        callback.onError(new Exception("\u4e13\u8f91\u4fe1\u606f\u8bf7\u6c42\u9519\u8bef"));
                                    }
                                }
                            }
                        });
                        break;
                    case 5://收到数据
                        try {
                            String body = (String) param;
                            // Only body.playInfo.commonInfo of the response is kept, stamped with
                            // the current time. If a level is missing, optJSONObject returns null,
                            // the chained call throws, and the catch reports onError.
                            final String data = new JSONObject(body).optJSONObject("body")
                                    .optJSONObject("playInfo").optJSONObject("commonInfo")
                                    .put("timeStamp", System.currentTimeMillis()).toString();//增加时间戳
                            JSONObject jsonObject = new JSONObject(data);
                            // The request type is stored in the JSON itself, so the same text
                            // reaches both the callback and the file.
                            jsonObject.put("mAlbumType", type);
                            final String j = jsonObject.toString();
                            // The write runs on its own thread, so the callback below may run
                            // before the file is updated.
                            mergeAndSaveAlbumInfo(path, j);
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onFinish(type, bookId, j);
                                    }
                                }
                            });
                        } catch (final Exception e) {
                            e.printStackTrace();
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onError(e);
                                    }
                                }
                            });
                        }
                        break;
                }
            }
        });
        // Each parameter is appended with a leading & after the query that appendURLParamNoSign
        // produces. plug carries the bookstore plugin's version narrowed to int, and the timestamp
        // makes every request URL distinct.
        String url = URL.appendURLParamNoSign(URL.URL_VOICE_ALBUM_INFO);
        StringBuilder builder = new StringBuilder(url);
        builder.append("&id=").append(bookId);
        builder.append("&reqType=").append(type);
        builder.append("&plug=").append((int) PluginManager.getPluginVersion("pluginwebdiff_bookstore"));
        builder.append("&programId=").append(chapterId);
        builder.append("&timestamp=").append(System.currentTimeMillis());
        url = builder.toString();
        pluginHttp.get2(url);
    }

    /**
     * @param pageNo -1 获取全部
     */
    public static void loadChapterList(final int type, final int bookId, final int pageNo, final int hasHeader, final PluginRely.OnChapterLoadListener callback, final int cacheMode) {
        final String path = VoiceDownloadManager.getInstance().getPathProvider(type).getCpInfoPath(String.valueOf(bookId));
        File cache = new File(path);//缓存文件
        boolean readCache = false;
        if (cacheMode == HttpChannel.CacheMode.CACHE_ELSE_NET.getRequstType() || cacheMode == HttpChannel.CacheMode.CACHE_ONLE.getRequstType()) {
            readCache = true;
        }
        // Example: CACHE_ELSE_NET with a 20-hour-old file and a working connection skips the cache
        // and goes straight to the network, while the same file under CACHE_ONLE is read.
        if (cache.exists() && readCache && (!isExpired(cache, EXPIRE_TIME) || PluginRely.getNetType() == -1 || cacheMode == HttpChannel.CacheMode.CACHE_ONLE.getRequstType())) {
            //读取缓存
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String data = FILE.read(path);
                    if (!TextUtils.isEmpty(data)) {
                        try {
                            final ArrayList<ChapterBean> chapters = parseChapters(data);
                            // A cache that fails to parse is passed over: the list is requested
                            // from the network, which answers the caller with the list or onError.
                            if (chapters == null) {
                                loadChapterList(type, bookId, pageNo, hasHeader, callback, HttpChannel.CacheMode.NET_ONLY.getRequstType());
                                return;
                            }
                            if ((cacheMode == HttpChannel.CacheMode.NET_ONLY.getRequstType()) && chapters.size() < pageNo) {
                            } else {
                                // Each chapter gets the book id, the type and its file path from
                                // the path provider here before delivery, exactly as the network
                                // branch does.
                                for (ChapterBean chapterBean : chapters) {
                                    if (chapterBean != null) {
                                        chapterBean.mBookId = bookId;
                                        chapterBean.mType = type;
                                        chapterBean.mFilePath = VoiceDownloadManager.getInstance().getPathProvider(type).getAbkPath(String.valueOf(bookId), chapterBean.mChapterId);
                                    }
                                }
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onFinish(bookId, type, data, chapters);
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
            if (cacheMode == HttpChannel.CacheMode.CACHE_THEN_NET.ordinal()) {
            } else {
                return;
            }
        }
        //加载网络数据
        HttpChannel pluginHttp = new HttpChannel();
        pluginHttp.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase client, int eventType, Object param) {
                switch (eventType) {
                    case 0://请求错误
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    if (PluginRely.getNetType() == -1) {
                                        callback.onError(new NetworkErrorException("\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5\u662f\u5426\u6b63\u5e38"));
                                    } else {
                                        callback.onError(new Exception("\u7ae0\u8282\u8bf7\u6c42\u9519\u8bef"));
                                    }
                                }
                            }
                        });
                        break;
                    case 5://收到数据
                        try {
                            final String data = (String) param;
                            final ArrayList<ChapterBean> chapters = parseChapters(data);
                            // An empty list counts as a failure, so it reaches onError and is
                            // never written over the existing cache.
                            if (chapters == null || chapters.size() == 0) {//获取可能错误
                                throw new JSONException("\u7ae0\u8282\u4e2a\u6570\u4e3a0");
                            }
                            for (ChapterBean chapterBean : chapters) {
                                if (chapterBean != null) {
                                    chapterBean.mBookId = bookId;
                                    chapterBean.mType = type;
                                    chapterBean.mFilePath = VoiceDownloadManager.getInstance().getPathProvider(type).getAbkPath(String.valueOf(bookId), chapterBean.mChapterId);
                                }
                            }
                            // The raw response body is stored rather than the chapter list, so
                            // later reads go back through parseChapters.
                            writeAndTrimCache(path, data);
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onFinish(bookId, type, data, chapters);
                                    }
                                }
                            });
                        } catch (final Exception e) {
                            e.printStackTrace();
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onError(e);
                                    }
                                }
                            });
                        }
                        break;
                }
            }
        });
        // pageNo is sent as pageSize with page fixed at 1, so the first pageNo chapters are
        // requested. For example, pageNo 50 gives pageSize=50&isAll=0, while -1 gives
        // pageSize=-1&isAll=1.
        String url = URL.appendURLParamNoSign(URL.URL_VOICE_CHAPTER_LIST);
        StringBuilder builder = new StringBuilder(url);
        builder.append("&id=").append(bookId);
        builder.append("&type=2");
        builder.append("&hasHeader=").append(hasHeader);
        builder.append("&reqType=").append(type);
        builder.append("&page=").append("1");
        builder.append("&pageSize=").append(pageNo);
        builder.append("&isAll=").append(pageNo != -1 ? 0 : 1);
        builder.append("&timestamp=").append(System.currentTimeMillis());
        builder.append("&plug=").append((int) PluginManager.getPluginVersion("pluginwebdiff_bookstore"));
        url = builder.toString();
        pluginHttp.get2(url);
    }

    /**
     * Expects body.detail.programList to be a JSON array and maps it with fastjson to ChapterBean.
     * Any failure, including a missing level that makes optJSONObject return null, is caught and
     * becomes a null result, so callers must check for null.
     */
    public static ArrayList<ChapterBean> parseChapters(final String data) {
        ArrayList<ChapterBean> chapters = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            String json = jsonObject.optJSONObject("body").optJSONObject("detail")
                    .optJSONArray("programList").toString();
            // The List from parseArray is cast to ArrayList; if the cast fails, the
            // ClassCastException is caught like any other failure and null is returned.
            chapters = (ArrayList<ChapterBean>) com.alibaba.fastjson.JSON.parseArray(json, ChapterBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chapters;
    }

    /**
     * 缓存目录做裁剪操作
     */
    private static void writeAndTrimCache(final String path, final String data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    File file = FILE.createDirWithFile(path);
                    FILE.writeFile(data.getBytes(), path);
                    DiskCache diskCache = new DiskCache(file, ".a", MAX_CACHE_COUNT, MAX_CACHE_SIZE);
                    diskCache.trimOldFiles();
                }
            }
        }).start();
    }

    /**
     * 缓存目录做裁剪操作
     */
    private static void mergeAndSaveAlbumInfo(final String path, final String data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    File file = FILE.createDirWithFile(path);
                    String cacheData = FILE.read(path);
                    try {
                        VoiceAlbumInfo cache = PluginRely.jsonToObject(cacheData, VoiceAlbumInfo.class);
                        long timeStamp = cache.timeStamp;
                        VoiceAlbumInfo net = PluginRely.jsonToObject(data, VoiceAlbumInfo.class);
                        net.timeStamp = timeStamp;
                        // The file then holds VoiceAlbumInfo's fastjson serialization rather than
                        // the response text.
                        FILE.writeFile(JSON.toJSONString(net).getBytes(), path);
                    } catch (JSONCodeException e) {
                        FILE.writeFile(data.getBytes(), path);
                        e.printStackTrace();
                    } catch (JSONException e) {
                        FILE.writeFile(data.getBytes(), path);
                        e.printStackTrace();
                    }
                    DiskCache diskCache = new DiskCache(file, ".a", MAX_CACHE_COUNT, MAX_CACHE_SIZE);
                    diskCache.trimOldFiles();
                }
            }
        }).start();
    }

    /**
     * 章节列表个数
     * result >0 有缓存 否则无缓存
     */
    public static int getChapterCount(int type, int bookId) {
        String path = VoiceDownloadManager.getInstance().getPathProvider(type).getCpInfoPath(String.valueOf(bookId));
        File cache = new File(path);//缓存文件
        int result = 0;
        if (cache.exists()) {
            String data = FILE.read(path);
            if (!TextUtils.isEmpty(data)) {
                try {
                    ArrayList<ChapterBean> chapters = parseChapters(data);
                    if (chapters != null) {
                        return chapters.size();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (type == 26) {
            result = getAudioChapterCount(bookId);
        } else if (type == 27) {
            result = getTextChapterCount(bookId);
        }
        return result;
    }

    /**
     * 听书章节个数
     */
    private static int getAudioChapterCount(int bookId) {
        String path = VoiceDownloadManager.getInstance().getPathProvider(26).getBkInfoPath(String.valueOf(bookId));
        File cache = new File(path);//缓存文件
        try {
            if (cache.exists()) {
                Result<MediaBookItem> result = new Result<>();
                String data = FILE.read(path);
                result.data = JsonUtil.fromJson(data, MediaBookItem.class);
                return result.data.mChapterCount;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Reads the type 27 chapter-list file as a bare JSON array and returns its length. A file in
     * the body.detail.programList object form makes the JSONArray constructor throw, which is
     * caught, giving 0.
     */
    private static int getTextChapterCount(int bookId) {
        String path = VoiceDownloadManager.getInstance().getPathProvider(27).getCpInfoPath(String.valueOf(bookId));
        File cache = new File(path);//缓存文件
        try {
            if (cache.exists()) {
                String data = FILE.read(path);
                JSONArray array = new JSONArray(data);
                if (array != null) {
                    return array.length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 加入书架
     */
    public static void addBookToShelf(final int type, HashMap<String, String> maps) {
        final int albumId = Integer.parseInt(maps.get("albumId"));
        long id;
        BookItem bookItem = DBAdapter.getInstance().queryBookID(albumId, type);
        if (bookItem != null) {
            id = bookItem.mID;
        } else {
            bookItem = new BookItem();
            bookItem.mBookID = Integer.parseInt(maps.get("albumId"));
            bookItem.mAuthor = maps.get("player");
            bookItem.mName = maps.get("albumName");
            bookItem.mType = type;
            bookItem.mPicUrl = maps.get("pic");
            bookItem.mCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(bookItem.mPicUrl);
            bookItem.mFile = FileDownloadManager.getFilePath(type, String.valueOf(bookItem.mBookID));
            bookItem.mReadTime = System.currentTimeMillis();
            if (maps.containsKey("bookSrc")) {
                try {
                    // A bookSrc that is not a number is ignored, and mBookSrc keeps its default.
                    int bookSrc = Integer.parseInt(maps.get("bookSrc"));
                    bookItem.mBookSrc = bookSrc;
                } catch (Exception e) {
                }
            }
            // The read position is copied only when the chapter playing now belongs to this book
            // and type; otherwise mReadPosition keeps its default.
            ChapterBean chapterBean = VoicePlayManager.getInstance().currentChapter;
            if (chapterBean != null && chapterBean.mBookId == bookItem.mBookID
                    && chapterBean.mType == type) {
                bookItem.mReadPosition = chapterBean.getReadPosition();
            }
            id = DBAdapter.getInstance().insertBook(bookItem);
        }
        if (BookSHUtil.isTimeSort()) {
            DBAdapter.getInstance().pushBookToFirstOrder(id);
        }
    }

    /**
     * 是否在书架
     */
    public static boolean isBookInShelf(int bookId, int type) {
        // Uses the same lookup as addBookToShelf, which reuses an existing row instead of
        // inserting a second one.
        BookItem bookItem = DBAdapter.getInstance().queryBookID(bookId, type);
        return bookItem != null;
    }
}
