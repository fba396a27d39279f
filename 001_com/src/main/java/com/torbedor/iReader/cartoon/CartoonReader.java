/*
 * Keeps the reading state of one cartoon book: its BookItem record, the parsed chapter list and
 * the saved chapter and page position. It drives chapter loading, page preloading and cleanup
 * around that state. The constructor fetches or creates the book record. loadPaintList then starts
 * a background list thread, whose listener fills the chapter list and posts a message, while two
 * HTTP requests refresh the update-notify and gift-box flags. loadPaint passes chapter files to a
 * PaintLoader, and preloadNextPages walks ahead of the reader, submitting pages to the
 * CartoonPageLoader or requesting the next chapter; decoded chapter cores live in a small static
 * cache that close() empties along with loaders and downloads.
 */
package com.torbedor.iReader.cartoon;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.DB.TmpBookPrefs;
import com.torbedor.iReader.JNI.runtime.cartcore;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.CartoonHeadManager;
import com.torbedor.iReader.cartoon.download.PaintHeadCache;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 漫画阅读器（逻辑模型）
 */
public class CartoonReader {

    /**
     * Number of entries CartcoreCache keeps; putCart trims back to this many after each insert, so
     * a third chapter core evicts the least recently used one.
     */
    private static final int CACHE_LIMIT = 2;

    private String bookId;

    private List<CartoonPaint> paints;

    private BookItem bookItem;

    /**
     * Written only by savePosition; the constructor passes its chapter and page to getOrCreateBook
     * instead, so these stay 0 until the first save.
     */
    public  int chapterIndex;
    public  int pageIndex;

    private PaintLoader paintLoader;
    public CartoonPageLoader preloader;

    // 有更新通知
    private boolean updateNotifyOn;
    /**
     * Set to true only by fetchChapterGiftState, and nothing in this class sets it back to false.
     */
    private boolean giftBoxOn = false;

    public CartoonReader(String bookId, int chapterIndex, int pageIndex) {
        this.bookId = bookId;

        paintLoader = new PaintLoader();
        preloader = new CartoonPageLoader();

        // The record is loaded or created here, so later methods that touch bookItem fields
        // directly, such as the bookmark methods, rely on this returning a non-null item.
        bookItem = CartoonUtil.getOrCreateBook(this.bookId, chapterIndex, pageIndex);
    }

    public String getBookId() {
        return bookId;
    }

    public boolean isUpdateNotifyOn() {
        return updateNotifyOn;
    }

    /**
     * Returns -1 when there is no book record, the same sentinel getBookSource uses.
     */
    public long getBookItemId() {
        return bookItem == null ? -1 : bookItem.mID;
    }

    public BookItem getBookItem() {
        return bookItem;
    }

    public int getBookSource() {
        return bookItem == null ? -1 : bookItem.mBookSrc;
    }

    // ==========================================
    // 阅读位置信息
    // ==========================================

    public boolean isAheadOfReadPosition(String position) {
        // A null or empty position counts as ahead. Otherwise positions compare by chapter first,
        // then page: parsed (3, 5) is ahead of a read position (3, 4) and of (2, 9), but not of
        // (3, 5) itself.
        boolean ahead = true;
        if (!StringUtil.isEmpty(position)) {
            int[] pos = CartoonUtil.parseOpenPosition(position);
            int[] readPos = CartoonUtil.parseOpenPosition(getReadPosition());
            ahead = pos[0] > readPos[0] || (pos[0] == readPos[0] && pos[1] > readPos[1]);
        }
        return ahead;
    }

    /**
     * 阅读位置 0开始
     */
    public String getReadPosition() {
        return bookItem == null ? "" : bookItem.mReadPosition;
    }

    /**
     * 当前阅读章节 从0开始
     */
    public int getReadChapterIndex() {
        // Gives -1 when no read position is stored, because parseChapterIndex maps an empty string
        // to -1.
        return parseChapterIndex(getReadPosition());
    }

    /**
     * 解析章节索引 从0开始
     */
    public int parseChapterIndex(String link) {
        return StringUtil.isEmpty(link) ? -1 : CartoonUtil.parseOpenPosition(link)[0];
    }

    /**
     * 当前阅读页序号 从0开始
     */
    public int getReadPageIndex() {
        return parsePageIndex(getReadPosition());
    }

    /**
     * @return 页序号从0开始
     */
    public int parsePageIndex(String link) {
        return StringUtil.isEmpty(link) ? -1 : CartoonUtil.parseOpenPosition(link)[1];
    }

    /**
     * 保存阅读位置
     * @param chapterIndex 从0开始
     * @param pageIndex 从0开始
     */
    public void savePosition(int chapterIndex, int pageIndex) {
        this.chapterIndex = chapterIndex;
        this.pageIndex = pageIndex;
        // Persists through CartoonUtil onto bookItem, which is where getReadPosition and the
        // bookmark methods read the position back from.
        CartoonUtil.setReadPosition(bookItem, chapterIndex, pageIndex);
    }

    /**
     * 添加书签
     * @param summary 书签摘要文字
     */
    public boolean addBookMark(String summary) {
        BookMark bookMark = new BookMark();
        // Marks the position stored in bookItem.mReadPosition, not the chapterIndex/pageIndex
        // fields, and assumes bookItem is non-null.
        bookMark.mPositon = bookItem.mReadPosition;
        bookMark.mBookID = bookItem.mID;
        bookMark.mSummary = summary;
        bookMark.mDate = System.currentTimeMillis();
        // An insert result of -1 is treated as failure; any other row id counts as success.
        return DBAdapter.getInstance().insertBookMark(bookMark) != -1;
    }

    /**
     * 检查书签是否存在
     */
    public boolean hasBookMark() {
        BookMark bookMark = new BookMark();
        bookMark.mPositon = bookItem.mReadPosition;
        bookMark.mBookID = bookItem.mID;
        // Looks up by book id plus the exact saved position string, so a mark is found only while
        // the read position still equals the one it was added at.
        return DBAdapter.getInstance().queryByUniQuecheckBookMarkExsit(bookMark.mBookID, bookMark.mPositon);
    }

    /**
     * 删除书签
     */
    public boolean removeBookMark() {
        // Deletes by the same book id and position key that hasBookMark checks.
        return DBAdapter.getInstance().deleteBookMark(bookItem.mID, bookItem.mReadPosition);
    }

    // ==========================================
    // 章节信息
    // ==========================================

    /**
     * 查询章节列表
     */
    public void loadPaintList() {
        // The third flag is true only when the record counts new chapters, letting the list
        // request know fresh chapters are expected.
        PaintListThread.ListRequest request = new PaintListThread.ListRequest(true, true, bookItem.mNewChapCount > 0, bookId);
        PaintListThread thread = new PaintListThread(request);
        thread.setListener(paintListListener);
        thread.start();

        // These two requests start right after the list thread and do not wait for it.
        fetchUpdateNotifyState();
        fetchChapterGiftState();
    }

    private PaintListListener paintListListener = new PaintListListener() {

        @Override
        public void onListEvent(int state, ParserPaints data, String msg) {
            // States 2, 3 and 4 all apply the parsed data to this reader before posting; state 2
            // posts 910009, states 3 and 4 post 910008, and any other state is ignored.
            switch (state) {
                case 2:
                    // 将数据应用到上下文模型
                    applyParsedPaints(data);
                    // 通知界面更新
                    APP.sendMessage(910009, data);
                    break;
                case 3:
                case 4:
                    applyParsedPaints(data);
                    APP.sendMessage(910008, data);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 按照章节id获取对应的章节
     */
    public CartoonPaint getPaint(int paintId) {
        // paintId is used directly as a 0-based index into the parsed list; it yields null outside
        // 0..size-1 or before any list has been applied.
        int size = paints == null ? 0 : paints.size();
        return paintId >= 0 && paintId < size ? paints.get(paintId) : null;

    }

    public String getPaintName(int paintId) {
        CartoonPaint paint = getPaint(paintId);
        // An unknown chapter yields an empty name rather than null.
        return paint == null ? "" : paint.mPaintName;
    }

    /**
     * 释放资源
     */
    public void close() {
        // Loaders are shut down first so no new pages or chapters are queued while downloads and
        // caches are being wound down below.
        if (paintLoader != null) {
            paintLoader.shutdown();
        }
        if (preloader != null) {
            preloader.shutdown();
        }

        // The download is paused before the head cache is saved and the task cancelled, so the
        // saved head data reflects a stopped download.
        CartoonDownloadManager.getInstance().pauseCartoon(String.valueOf(bookId));
        PaintHeadCache.getInstance().save(bookId);
        CartoonDownloadManager.getInstance().cancelTask(bookId);

        CartoonHeadManager.getInstance().cancelAllTasks();

        // Closes every cached core and empties the static cache, which is shared by all reader
        // instances, not just this one.
        CartcoreCache.clearCarts();
    }

    public void stopPreload() {
        if (preloader != null) {
            // Only clears queued preload tasks; unlike close, the preloader stays usable
            // afterwards.
            preloader.clearTasks();
        }
    }

    /**
     * 加载章节数据
     * @param path 章节文件路径
     * @param paintId 章节id号，从1开始
     * @param pageIndex 目标页索引
     * @param feeTyp 计费类型
     */
    public void loadPaint(String path, int paintId, int pageIndex, int feeTyp) {
        // A paintId below 1 never loads; for a fee type it posts 910020 carrying whether the book
        // is finished.
        if (paintId < 1) {
            if (CartoonUtil.isFeeType(feeTyp)) {
                APP.sendMessage(910020, isBookOver());
            }

        } else {
            int totalPaint = getTotalPaintCount();
            // A total of 0 means the count is not yet known, so the load goes ahead. With a total
            // of 12, paintId 12 loads, while 13 does not and, for a fee type, posts 910019
            // instead.
            if (totalPaint == 0 || paintId <= totalPaint) {
                String headPath = PATH.getCartoonPaintHeadPath(bookId, String.valueOf(paintId));
                // The head file path is derived from the book and chapter id, and both paths go to
                // the loader together with the target page.
                paintLoader.addTask(path, headPath, bookId, paintId, pageIndex, feeTyp);

            } else {
                if (CartoonUtil.isFeeType(feeTyp)) {
                    APP.sendMessage(910019, isBookOver());
                }
            }
        }
    }

    private boolean isPaintAvailable(String paintPath, int paintId) {
        // A chapter counts as available only when its file exists and its id is not among
        // CartoonHeadManager's pendingPaintIds.
        boolean pendingDRM = CartoonHeadManager.getInstance().pendingPaintIds.contains(paintId);
        return FILE.isExist(paintPath) && !pendingDRM;
    }

    public void preloadPage(CartoonPaintHead.Page page, int feeType) {
        // Pages without a head cannot be preloaded, so they are skipped along with a missing
        // preloader or page.
        if (preloader == null || page == null || page.head == null) {
            return;
        }
        preloader.submitPage(page, bookId, feeType);
    }

    // 已提交预加载的页缓存key
    private ArrayList<String> cacheKeys = new ArrayList<String>();

    /**
     * Preloads a window of five pages after pageIndex, spilling into the next chapter when the
     * current one runs out. cacheKeys holds the keys submitted for the previous window, so each
     * call submits only pages that are new to the window.
     */
    public void preloadNextPages(CartoonPaintHead paintHead, String bookId, int chapterIndex, int pageIndex) {

        LOG.I("LOG","PostionCache:"+chapterIndex+"  "+pageIndex);

        if (paintHead != null) {

            // i starts at the page after the current one, and len is the exclusive end of the
            // five-page window.
            int i = pageIndex + 1;
            int len = i + 5;
            int pageCount = paintHead.getPageSize();
            int lastChapterIndex = chapterIndex - 1;
            int nextChapterIndex = chapterIndex + 1;
            String paintPath;
            String headCacheKey;
            CartoonPaintHead.Page page = null;
            CartoonPaintHead head;

            //新的页缓存key
            ArrayList<String> newCacheKeys = new ArrayList<String>();
            //缓存当前章节接下来的页
            for (; i < len && i < pageCount; i++) {
                page = paintHead.getPage(i);
                headCacheKey = CartoonUtil.getPageCacheKey(bookId, chapterIndex, page.index);
                newCacheKeys.add(headCacheKey);
                //如果之前没有缓存过，就缓存此页
                if (!cacheKeys.contains(headCacheKey)) {
                    cacheKeys.add(headCacheKey);
                    preloadPage(page, 10);
                }
            }

            // Example: with pageIndex 3 and pageCount 6, the loop covers pages 4 and 5 and stops
            // at i=6, so remain is 9-6=3 and pages 1 to 3 of the next chapter are wanted.
            int remain = len - i;
            if (remain > 0) {
                //准备加载下一章节的paint
                paintPath = PATH.getPaintPath(bookId, String.valueOf(nextChapterIndex));
                // Pages of the next chapter are counted from 1 in this loop, both for cache keys
                // and for head.getPage.
                int j = 1;
                //开始按照页遍历
                while (j <= remain) {
                    headCacheKey = CartoonUtil.getPageCacheKey(bookId, nextChapterIndex, j);
                    //将页放到新的页缓存中
                    newCacheKeys.add(headCacheKey);
                    //如果之前没有缓存过，就缓存
                    if (!cacheKeys.contains(headCacheKey)) {
                        cacheKeys.add(headCacheKey);
                        // The next chapter's head is looked up by its head file path in
                        // CartoonHeadManager's cache.
                        head = CartoonHeadManager.getInstance().getCachedHead(PATH.getCartoonPaintHeadPath(bookId, String.valueOf(nextChapterIndex)));
                        if (null == head) {
                            // With no cached head but an available chapter, the whole chapter is
                            // requested through loadPaint with target page j and fee type 10, and
                            // the loop stops, so the rest of the window gets no keys this pass. If
                            // the chapter is not available, the key is still recorded and the loop
                            // moves on without loading anything.
                            if (CartoonHeadManager.getInstance().isPaintAvailable(bookId, nextChapterIndex)) {
                                //加载下一章节的paint
                                loadPaint(paintPath, nextChapterIndex, j, 10);
                                LOG.I("LOG","PostionCache nextPaint:"+nextChapterIndex+"  PageIndex:"+j);
                                break;
                            }
                        } else {
                            // With the head already cached, page j of the next chapter is
                            // submitted directly.
                            page = head.getPage(j);
                            if (page == null || page.head == null) {
                                return;
                            }
                            //缓存此页
                            preloadPage(page, 10);
                        }
                    }
                    j++;
                }
            }
            // The list is replaced rather than merged, so keys that left the window are forgotten
            // and such pages are submitted again if they come back into range.
            cacheKeys = newCacheKeys;
        }
    }

    public static class CartcoreCache {

        /**
         * Access order is on, so each get or put moves the entry to the end and the first entry in
         * iteration order is always the least recently used.
         */
        private static Map<String, cartcore> cache = new LinkedHashMap<String, cartcore>(0, 1f, true);

        public static final String buildCacheKey(String bookId, int paintId, boolean isOnline) {
            return CartoonUtil.getCoreKey(bookId, paintId, isOnline);
        }

        public static final cartcore getCart(String cacheKey) {
            cartcore cart = null;
            // An empty or null key returns null without taking the lock.
            if (!TextUtils.isEmpty(cacheKey)) {
                synchronized (cache) {
                    cart = cache.get(cacheKey);
                }
            }
            return cart;
        }

        public static final void putCart(String cacheKey, cartcore cart) {
            synchronized (cache) {
                // A null core is ignored, so the cache never stores null values through this
                // method.
                if (cart != null) {
                    cache.put(cacheKey, cart);
                    trimCache(cache, CACHE_LIMIT);
                }
            }
        }

        public static void clearCarts() {
            synchronized (cache) {
                for (cartcore cart : cache.values()) {
                    if (cart != null) {
                        cart.closeCart();
                    }
                }
                cache.clear();
            }
        }

        /**
         * Removes entries from the front of iteration order until the size is at most limit; the
         * lock is re-entrant and taken once per removal. Example: with limit 2, putting a third
         * key leaves the two most recently used.
         */
        private static void trimCache(Map<String,cartcore> cache, int limit) {
            if (cache != null && limit >= 0) {
                while (true) {
                    synchronized (CartcoreCache.cache) {
                        int count = cache.size();
                        if (count <= limit) {
                            return;
                        }
                        Map.Entry<String, cartcore> entry = cache.entrySet().iterator().next();
                        if (entry == null) {
                            return;
                        }
                        cache.remove(entry.getKey());
                    }
                }
            }
        }
    }

    // ==========================================
    // 刷新阅读位置信息
    // ==========================================

    /**
     * 重置更新计数
     */
    public void resetNewChapterCount() {
        // Zeroes the new-chapter count, which loadPaintList passes to the list request, and then
        // hands the record to CartoonUtil.updateBookPinyinAndTime.
        bookItem.mNewChapCount = 0;

        CartoonUtil.updateBookPinyinAndTime(bookItem);
    }

    // ==========================================
    // 清理缓存
    // ==========================================

    /**
     * 删除书籍信息记录
     */
    public void deleteBook() {
        // bookId must parse as an int, otherwise Integer.parseInt throws NumberFormatException
        // before anything is deleted.
        DBAdapter.getInstance().deleteBookByBookId(Integer.parseInt(bookId));
        BaseBook.deleteBook(bookItem, false);
    }

    // ==========================================
    // 获取总章节数
    // ==========================================

    /**
     * 解析得到章节列表后，将数据应用到现有上下文，但不通知更新
     */
    private void applyParsedPaints(ParserPaints data) {

        if (data != null) {
            // The chapter list is replaced wholesale, which is what getPaint and
            // getTotalPaintCount read from.
            this.paints =data.getPaints();

            if (!StringUtil.isEmpty(data.mCartoonName)) {
                bookItem.mName = data.mCartoonName;
            }

            if (!StringUtil.isEmpty(data.mCartoonAuthor)) {
                bookItem.mAuthor = data.mCartoonAuthor;
            }

            // Any status other than exactly "Y", including null, marks the book as not finished.
            bookItem.mBookOverStatus = data.mCartoonStatus != null && data.mCartoonStatus.equals("Y") ? 1 : 0;

            CartoonUtil.updateBookPinyinAndTime(bookItem);
        }
    }

    public boolean isBookOver() {
        return bookItem == null ? false : bookItem.mBookOverStatus == 1;
    }

    /**
     * 章节总数
     */
    private int getTotalPaintCount() {
        int localSize = paints == null ? 0 : paints.size();
        // Takes the larger of the parsed list size and the count stored under "bookKey" plus
        // bookId (default 0), so a stored count still bounds loadPaint before the list arrives.
        return Math.max(localSize, TmpBookPrefs.getInstance().getInt("bookKey" + bookId, 0));
    }

    public void toggleUpdateNotify() {
        if (StringUtil.isEmpty(bookId))
            return;

        // Requests the opposite of the current flag: set=0 when notify is on, set=1 when it is
        // off.
        String url = URL.URL_CHANGE_UPDATE_NOTIFY
                + "&bookId=" + bookId
                + "&set=" + (updateNotifyOn ? 0 : 1);
        PluginRely.IPluginHttpListener netListener = new PluginRely.IPluginHttpListener() {

            @Override
            public <T> void onHttpEvent(int what, Object msg, Object... objs) {
                // Event 5 carries the response text to parse; event 0 shows the no-network toast;
                // other events are ignored.
                String txt = String.valueOf(msg);
                switch (what) {
                    case 5:
                        if (txt != null) {
                            try {
                                JSONObject js = new JSONObject(txt);
                                int code = js.optInt("code");
                                if (code == 0) {
                                    JSONObject jsonObject = js.optJSONObject("body");
                                    if (jsonObject != null) {

                                        // The flag takes the state the server reports, not the one
                                        // requested, and is then saved to the local list and
                                        // logged as a click.
                                        updateNotifyOn = jsonObject.optBoolean("state");
                                        saveUpdateNotifyState(bookId, updateNotifyOn);

                                        logUpdateNotifyClick(bookId, bookItem.mName, updateNotifyOn);
                                    }

                                    // On code 0 the toast reflects the flag's current value, even
                                    // if the body was missing and the flag was left unchanged.
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            APP.showToast(updateNotifyOn ? R.string.toast_update_notify_on : R.string.toast_update_notify_off);
                                        }
                                    });

                                } else {
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            APP.showToast(R.string.toast_update_notify_failed);
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();

                                // A response that cannot be parsed as JSON ends with the same
                                // failure toast as a non-zero code.
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        APP.showToast(R.string.toast_update_notify_failed);
                                    }
                                });
                            }
                        }
                        break;
                    case 0:
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                APP.showToast(R.string.open_book_drm_no_net);
                            }
                        });

                        break;
                    default:
                        break;
                }
            }
        };

        PluginRely.getUrlString(false, PluginRely.appendURLParam(url), netListener, null);
    }

    private void fetchUpdateNotifyState() {
        if (StringUtil.isEmpty(bookId))
            return;

        // A network type of -1 is treated as offline, in which case the state comes from the
        // locally saved list instead.
        boolean connected = Device.getNetType() != -1;
        if (connected) {
            String url = URL.URL_GET_UPDATE_NOTIFY
                    + "&bookId=" + this.bookId;
            PluginRely.IPluginHttpListener netListener = new PluginRely.IPluginHttpListener() {

                @Override
                public <T> void onHttpEvent(int what, Object msg, Object... objs) {
                    String txt = String.valueOf(msg);
                    switch (what) {
                        case 5:
                            if (txt != null) {
                                try {
                                    JSONObject js = new JSONObject(txt);
                                    int code = js.optInt("code");
                                    if (code == 0) {
                                        JSONObject jsonObject = js.optJSONObject("body");
                                        if (jsonObject != null) {
                                            // Only a code of 0 with a body updates the flag;
                                            // errors and parse failures leave it as it was.
                                            updateNotifyOn = jsonObject.optBoolean("state");
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                }
            };

            PluginRely.getUrlString(false, PluginRely.appendURLParam(url), netListener, null);
        } else {
            loadUpdateNotifyState();
        }
    }

    public void loadUpdateNotifyState() {
        // The saved list is a comma-separated string of ids, each the hash of bookId joined with
        // the user name.
        String ids = SPHelperTemp.getInstance().getString("serialNotify", "");
        if (StringUtil.isEmpty(ids)) {
            updateNotifyOn = false;

        } else {
            String[] data = ids.split(",");
            if (data.length == 0) {
                updateNotifyOn = false;
            } else {
                // With no user name the flag keeps its previous value, since no id can be built to
                // look up.
                String name = Account.getInstance().getUserName();
                if (!StringUtil.isEmpty(name)) {
                    // Same compound id that saveUpdateNotifyState writes, so a match means this
                    // user turned notify on for this book.
                    int compoundId = (bookId + name).hashCode();
                    for (String str : data) {
                        if (str.equals(String.valueOf(compoundId))) {
                            updateNotifyOn = true;
                            return;
                        }
                    }
                    updateNotifyOn = false;
                }
            }
        }
    }

    public static void saveUpdateNotifyState(String bookId, boolean notify) {
        String ids = SPHelperTemp.getInstance().getString("serialNotify", "");
        String name = Account.getInstance().getUserName();
        if (StringUtil.isEmpty(name))
            return;

        // The id depends on both book and account, so each user keeps separate notify choices on
        // one device.
        int compoundId = (bookId + name).hashCode();

        List<String> idList = new ArrayList<String>();
        if (!StringUtil.isEmpty(ids) && !StringUtil.isEmpty(ids.trim())) {
            idList.addAll(Arrays.asList(ids.split(",")));
        }

        // 移除已有记录，add表示之前未记录过
        boolean add = !idList.remove(String.valueOf(compoundId));
        if (notify) {
            // 只允许20个通知
            int maxNotifyCount = 20;
            // A new id on a list of 20 first drops the entry at index 19, so after the insert at
            // index 0 the list is back to 20 with the most recent first; turning notify off only
            // removes the id.
            if (add &&  idList.size() >= maxNotifyCount) {
                idList.remove(maxNotifyCount - 1);
            }

            // 最近操作置顶
            idList.add(0, String.valueOf(compoundId));
        }

        StringBuilder sbuilder = new StringBuilder();
        // Joins the ids with commas and no trailing separator; an empty list stores an empty
        // string.
        for (int i = 0; i < idList.size(); i++) {
            if (i != 0) {
                sbuilder.append(",");
            }
            sbuilder.append(idList.get(i));
        }

        SPHelperTemp.getInstance().setString("serialNotify", sbuilder.toString());
    }

    public static void logUpdateNotifyClick(String bookId, String bookName, boolean isOpen) {
        // Builds a click event for the reading page, keyed by book id, whose extra "type" records
        // whether notify was opened or closed.
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_name = bookName;
        data.page_key = bookId;
        data.cli_res_type = "update_notice";

        ArrayMap<String,String> ext = new ArrayMap<String,String>();
        ext.put("type", isOpen ? "open" : "close");
        data.ext = ext;
        Util.clickEvent(data);
    }

    public void fetchChapterGiftState() {
        boolean connected = Device.getNetType() != -1;
        // When offline no request is made and the gift-box flag keeps its current value.
        if (connected) {
            String url = URL.URL_CHAP_GIFT
                    + "&bookId=" + this.bookId;
            PluginRely.IPluginHttpListener netListener = new PluginRely.IPluginHttpListener() {

                @Override
                public <T> void onHttpEvent(int what, Object msg, Object... objs) {
                    String txt = String.valueOf(msg);
                    switch (what) {
                        case 5:
                            if (txt != null) {
                                try {
                                    JSONObject js = new JSONObject(txt);
                                    int code = js.optInt("code");
                                    if (code == 0) {
                                        JSONObject jsonObject = js.optJSONObject("body");
                                        if (jsonObject != null) {
                                            JSONObject giftBox = jsonObject.optJSONObject("giftBox");
                                            if (giftBox != null) {
                                                // Only a giftSwitch of 1 turns the flag on; other
                                                // values leave it unchanged, and any exception
                                                // during parsing is swallowed.
                                                int giftSwitch = giftBox.optInt("giftSwitch");
                                                if (giftSwitch == 1)
                                                    giftBoxOn = true;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                }
            };

            PluginRely.getUrlString(false, PluginRely.appendURLParam(url), netListener, null);
        }
    }

    public boolean isGiftBoxOn() {
        return giftBoxOn;
    }
}
