/*
 * Keeps a persisted record of each shelf book's price and polls a book-detail endpoint for current
 * prices. Drops of more than 20 percent become three things: a price-drop list, a smaller remind
 * list that flags shelf items, and a tip inserted into the sign data. shelfBooks is read from a
 * backup file on a pool thread and rewritten after merges and removals, while the last remind list
 * is kept in shared preferences to detect change. Price and refresh requests run as chains of
 * batches of up to 12 ids, each batch sent only after the previous callback reaches the UI thread.
 * Results reach registered listeners or the refresh callback.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.AddShelfBookInfo;
import com.torbedor.iReader.bookshelf.item.PriceRemindBook;
import com.torbedor.iReader.bookshelf.item.PriceRemindList;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.sign.SignData;
import com.torbedor.iReader.threadpool.ThreadPoolHelper;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton: the holder class is initialized on the first getInstance call, and class
 * initialization creates the one instance exactly once.
 */
public class PriceRemindManager {
    private static class InstanceHolder {
        private static PriceRemindManager instance = new PriceRemindManager();
    }

    private PriceRemindManager() {

    }

    public static PriceRemindManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Per-book price records read from and written to shelfCachePath. Null means not yet loaded,
     * which readShelfCache relies on to decide whether to read the file. The copy-on-write list
     * lets one thread iterate a snapshot while another removes entries.
     */
    private CopyOnWriteArrayList<AddShelfBookInfo> shelfBooks;
    /**
     * Every book whose price fell by more than discountThreshold in the last poll, later trimmed
     * by refreshRemindBooks to books still on the shelf.
     */
    private List<PriceRemindBook> priceDropBooks;
    /**
     * Subset of the price drops allowed to show a remind tag on the shelf; it drives each book's
     * isNew flag and the change check against lastRemindBooks.
     */
    private List<PriceRemindBook> remindBooks;
    /**
     * Remind list as of the last time the tip was shown, persisted under LAST_BOOKS_KEY so
     * hasRemindChanged can compare across restarts.
     */
    private List<PriceRemindBook> lastRemindBooks;
    /**
     * Results of startRefresh, built batch by batch by applyRefresh.
     */
    private List<PriceRemindBook> refreshedBooks;
    /**
     * Batch index to books for the current poll chain; requestNextBatch ends the chain when the
     * next index has no entry.
     */
    private ConcurrentHashMap<Integer, List<AddShelfBookInfo>> shelfRequestBatches;
    private ConcurrentHashMap<Integer, List<PriceRemindBook>> refreshRequestBatches;
    private PriceRemindListener priceRemindListener;
    private List<PriceRemindListener> listeners;
    private PriceRemindCallback callback;
    /**
     * The single tip object shared by attachSignTip and removeSignTip, so both work on the same
     * instance.
     */
    private SignData.SignTip signTip;
    private String orderUrl;
    /**
     * Last user name passed to onUserChanged; null until then.
     */
    private String currentUser;
    /**
     * Message from the latest applied reply, cleared at the start of each poll; it becomes the tip
     * text.
     */
    private String refreshMsg;
    /**
     * Full cache file path, the backup directory plus shelfCacheName, set by loadBookCache.
     */
    private String shelfCachePath;
    /**
     * A drop must exceed this fraction of the recorded price, so 0.2 means more than 20 percent
     * off.
     */
    private final float discountThreshold = 0.2F;
    private final int PAGE_SIZE = 12;
    /**
     * Ids per request and a cap on full batches, so a chain covers at most 60 books; for 100 books
     * only the first 60 are requested.
     */
    private final int MAX_REQUESTS = 5;
    private String shelfCacheName = "remindbookcache";

    private static final String SWITCH_KEY = "key_switch_price_remind";
    private static final String LAST_BOOKS_KEY = "key_last_price_remind_books";
    private static final String SIGN_TIP_KEY = "key_price_remind_sign_tip_show";
    /**
     * Tip id given to the price tip placed in the sign data.
     */
    public static final String NO_SIGN_ID = "-1";

    public static final String BOOK_DETAIL_URL = PluginRely.URL_BASE_PHP + "/zyapi/bookstore/getBookDetail?";
    public static final String BOOK_DETAIL_URL_ZYBK = PluginRely.URL_BASE_PHP + "/zybk/api/book/detail?";
    /**
     * 书架缓存过期时间（毫秒）
     */
    public static final long SHELF_EXPIRY_MILLIS = 60L * 24 * 60 * 60 * 1000;
    /**
     * Minimum gap between polls, compared against seconds in shouldPoll. It is -1 until
     * isPollingEnabled reads it from preferences, and 0 or less means polling is off.
     */
    private long pollingTime = -1;
    /**
     * Seconds since the epoch of the last accepted poll; starting at 0, the first shouldPoll check
     * passes for any interval shorter than the current epoch seconds.
     */
    private long lastPollTime = 0;

    private boolean signTipShown = false;

    /**
     * Receives the end of a startRefresh chain: onComplete when at least one book was refreshed,
     * otherwise onEmpty with an empty message.
     */
    public interface PriceRemindCallback {
        void onEmpty(String msg);

        void onComplete();
    }

    /**
     * Receives poll outcomes through notifyListeners; onSuccess may be given a null list, as
     * notifyRefreshed does.
     */
    public interface PriceRemindListener {
        void onSuccess(List<PriceRemindBook> priceDrops, String msg);

        void onFailure();
    }

    /**
     * 读取书架缓存
     */
    public void loadBookCache() {
        try {
            shelfCachePath = PATH.getBackupDir() + shelfCacheName;
            // Clearing shelfBooks first makes readShelfCache reread the file, since it only reads
            // while the field is null.
            shelfBooks = null;
            ThreadPoolHelper.execute(new Runnable() {
                @Override
                public void run() {
                    // Expired entries are pruned only after the file has been read, and the pruned
                    // list is not written back here, so the file keeps them until the next save.
                    readShelfCache();
                    removeExpiredBooks();
                    readLastRemindBooks();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            LOG.D("readBookCache", e.getMessage());
        }
    }

    /**
     * Synchronized with the save methods so a read does not interleave with a write. A parse error
     * deletes the file and leaves shelfBooks null, and an empty JSON array also leaves it null.
     */
    private synchronized void readShelfCache() {
        if (shelfBooks == null) {
            final String json = FILE.read(shelfCachePath);
            LOG.D("readBookCache", json);
            if (json != null) {
                try {
                    List<AddShelfBookInfo> tempBooks = JSONArray.parseArray(json, AddShelfBookInfo.class);
                    if (tempBooks != null && tempBooks.size() > 0) {
                        if (shelfBooks == null) shelfBooks = new CopyOnWriteArrayList<>();
                        shelfBooks.clear();
                        shelfBooks.addAll(tempBooks);
                    }
                } catch (Exception e) {
                    shelfBooks = null;
                    FILE.delete(shelfCachePath);
                }
            }
        }
    }

    private synchronized void readLastRemindBooks() {
        try {
            final String json = SPHelper.getInstance().getString(LAST_BOOKS_KEY, null);
            if (json != null) {
                lastRemindBooks = JSONArray.parseArray(json, PriceRemindBook.class);
            }
        } catch (Exception e) {
            // A stored value that fails to parse clears the list rather than keeping a partial
            // one.
            lastRemindBooks = null;
        }
    }

    private synchronized void saveLastRemindBooks() {
        // An empty remind list is not written, so the previously stored JSON stays in preferences.
        if (lastRemindBooks != null && lastRemindBooks.size() > 0) {
            String json = JSONArray.toJSONString(lastRemindBooks);
            if (!TextUtils.isEmpty(json)) {
                SPHelper.getInstance().setString(LAST_BOOKS_KEY, json);
            }
        }
    }

    private synchronized void saveShelfCache() {
        if (shelfBooks != null) {
            // The whole list is written as one JSON array that replaces the file.
            final String json = JSONArray.toJSONString(shelfBooks);
            if (json != null) {
                FILE.writeFile(json.getBytes(), shelfCachePath);
            }
        }
    }

    public void addBook(final String bookId) {
        // Ids already tracked are ignored, so a book keeps the price recorded when it was first
        // added; matching compares the text form of the numeric id.
        if (TextUtils.isEmpty(bookId) || containsBook(bookId)) return;
        List<String> bookIds = new ArrayList<>();
        bookIds.add(bookId);
        // A single-id request whose reply is merged into shelfBooks by mergeRemindList.
        fetchBookPrices(bookIds);
    }

    private boolean containsBook(String bookId) {
        boolean isContains = false;
        if (shelfBooks == null || shelfBooks.size() == 0) return isContains;
        for (int i = 0; i < shelfBooks.size(); i++) {
            if (TextUtils.equals(bookId, shelfBooks.get(i).bookId + "")) {
                isContains = true;
                break;
            }
        }
        return isContains;
    }

    public void fetchBookPrices(final List<String> boodIdList) {
        // Runs requestPrices on the thread pool; a null or empty list does nothing.
        if (boodIdList == null || boodIdList.size() <= 0) return;
        ThreadPoolHelper.execute(new Runnable() {
            @Override
            public void run() {
                requestPrices(boodIdList);
            }
        });
    }

    public void removeBook(final String bookId) {
        if (TextUtils.isEmpty(bookId)) return;
        List<String> ids = new ArrayList<>();
        ids.add(bookId);
        removeBooks(ids);
    }

    public void removeBooks(final List<String> bookIds) {
        // Returns before scheduling when nothing is tracked, so no pool work is queued for
        // untracked ids.
        if (bookIds == null || bookIds.size() == 0
                || shelfBooks == null || shelfBooks.size() == 0
        ) return;
        ThreadPoolHelper.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Iterating from the end lets remove(i) run without shifting the indexes still
                    // to be visited.
                    for (int i = shelfBooks.size() - 1; i >= 0; i--) {
                        AddShelfBookInfo shelfBook = shelfBooks.get(i);
                        for (int j = 0, count = bookIds.size(); j < count; j++) {
                            if (!TextUtils.isEmpty(bookIds.get(j)) && TextUtils.equals(String.valueOf(shelfBook.bookId), bookIds.get(j))) {
                                shelfBooks.remove(i);
                            }
                        }
                    }
                    // The file is rewritten on the pool thread, while the in-memory result lists
                    // are changed on the UI thread, where the poll chain also touches them.
                    saveShelfCache();
                    PluginRely.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (remindBooks != null && remindBooks.size() > 0) {
                                for (int i = remindBooks.size() - 1; i >= 0; i--) {
                                    if (bookIds.contains(remindBooks.get(i).bookId + "")) {
                                        remindBooks.remove(i);
                                    }
                                }
                            }
                            if (priceDropBooks != null && priceDropBooks.size() > 0) {
                                for (int i = priceDropBooks.size() - 1; i >= 0; i--) {
                                    if (bookIds.contains(priceDropBooks.get(i).bookId + "")) {
                                        priceDropBooks.remove(i);
                                    }
                                }
                            }
                            if (lastRemindBooks != null && lastRemindBooks.size() > 0) {
                                for (int i = lastRemindBooks.size() - 1; i >= 0; i--) {
                                    if (bookIds.contains(lastRemindBooks.get(i).bookId + "")) {
                                        lastRemindBooks.remove(i);
                                    }
                                }
                            }
                            // After pruning, refreshRemindBooks recomputes the shelf flags and
                            // snapshot, and updateSignTip adds or removes the tip, before
                            // listeners receive the shortened remindBooks.
                            refreshRemindBooks();
                            updateSignTip();
                            notifyListeners(true, remindBooks, "");
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void removeExpiredBooks() {
        if (shelfBooks != null && shelfBooks.size() > 0) {
            long curTime = System.currentTimeMillis();
            for (int i = shelfBooks.size() - 1; i >= 0; i--) {
                AddShelfBookInfo shelfBook = shelfBooks.get(i);
                // An entry expires 60 days after its time stamp: 60 x 24 x 60 x 60 x 1000 =
                // 5,184,000,000 ms, written with a long literal because the product exceeds int
                // range. Entries without a positive price are also dropped, since applyPrices
                // skips them and they can never yield a drop.
                if ((curTime - shelfBook.time) > SHELF_EXPIRY_MILLIS || shelfBook.price <= 0) {
                    shelfBooks.remove(i);
                }
            }
        }
    }

    private void mergeRemindList(PriceRemindList remindList) {
        // Adds or refreshes a shelf record for each book in a reply, stamping it with the current
        // time. Every matching record of a known book is updated, and an unknown book is appended.
        // An empty reply does nothing.
        if (remindList == null || remindList.bookLists == null || remindList.bookLists.size() <= 0) return;
        if (shelfBooks == null) shelfBooks = new CopyOnWriteArrayList<>();
        AddShelfBookInfo shelfBook;
        boolean update;
        for (int i = 0, count = remindList.bookLists.size(); i < count; i++) {
            PriceRemindBook newRemindBook = remindList.bookLists.get(i);
            update = false;
            for (int j = 0, size = shelfBooks.size(); j < size; j++) {
                shelfBook = shelfBooks.get(j);
                if (shelfBook.bookId == newRemindBook.bookId) {
                    shelfBook.setFullBookInfo(newRemindBook.bookId, newRemindBook.price, newRemindBook.feeUnit, newRemindBook.isAsset, System.currentTimeMillis(), newRemindBook.price, true);
                    update = true;
                }
            }
            if (!update) {
                shelfBook = new AddShelfBookInfo(newRemindBook.bookId, newRemindBook.price, newRemindBook.feeUnit, newRemindBook.isAsset, System.currentTimeMillis(), newRemindBook.price, true);
                shelfBooks.add(shelfBook);
            }
        }
        // Saved once, after every book in the reply has been merged.
        saveShelfCache();
    }

    /**
     * Stores the gap in preferences so isPollingEnabled, which rereads it, sees the new value; a
     * value of 0 or less turns polling off.
     */
    public void setPollingTime(long time) {
        pollingTime = time;
        SPHelper.getInstance().setLong(SWITCH_KEY, pollingTime);
    }

    /**
     * 是否开启降价提醒轮询
     */
    public boolean isPollingEnabled() {
        // Reloads from preferences on every call, defaulting to 0 (off), and leaves the value in
        // pollingTime for shouldPoll.
        pollingTime = SPHelper.getInstance().getLong(SWITCH_KEY, 0);
        return pollingTime > 0;
    }

    public boolean shouldPoll() {
        boolean success = false;
        // Time is in whole seconds, so pollingTime is read as seconds here. Example: with
        // pollingTime 3600 and the last poll at second 1000, the next poll is allowed from second
        // 4601. The stamp advances only when a poll is allowed.
        long curTime = System.currentTimeMillis() / 1000;
        if (curTime - lastPollTime > pollingTime) {
            success = true;
            lastPollTime = curTime;
        }
        return success;
    }

    public void setCallback(PriceRemindCallback listener) {
        this.callback = listener;
    }

    public void setListener(PriceRemindListener listener) {
        this.priceRemindListener = listener;
    }

    /**
     * Adds a listener once, since one already present is not added again; the list lives until
     * release.
     */
    public void addListener(PriceRemindListener listener) {
        if (this.listeners == null) {
            listeners = new ArrayList<>();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Calls listeners in the order added, skipping null entries; isSuccess chooses between
     * onSuccess with the given list and message, and onFailure.
     */
    private void notifyListeners(boolean isSuccess, List<PriceRemindBook> remindBooks, String msg) {
        if (listeners == null || listeners.size() <= 0) return;
        for (PriceRemindListener listener : listeners) {
            if (listener != null) {
                if (isSuccess) {
                    listener.onSuccess(remindBooks, msg);
                } else {
                    listener.onFailure();
                }
            }
        }
    }

    /**
     * Drops every listener and writes the cache from the pool; the next addListener creates a
     * fresh list.
     */
    public void release() {
        if (listeners != null) {
            listeners.clear();
            listeners = null;
        }
        saveShelfCacheAsync();
    }

    private void saveShelfCacheAsync() {
        ThreadPoolHelper.execute(new Runnable() {
            @Override
            public void run() {
                saveShelfCache();
            }
        });
    }

    public void startPriceRequests() {
        // isPollingEnabled runs first because it loads pollingTime, which shouldPoll then
        // compares. shouldPoll also stamps lastPollTime, and the network and shelf checks come
        // after it, so a poll skipped for those reasons still counts toward the interval.
        if (!isPollingEnabled() || !shouldPoll()
                || PluginRely.getNetTypeImmediately() == -1
                || shelfBooks == null || shelfBooks.size() == 0) return;
        if (shelfRequestBatches == null) shelfRequestBatches = new ConcurrentHashMap<>();
        shelfRequestBatches.clear();
        refreshMsg = null;
        int totalCount = shelfBooks.size();
        // Splits the shelf into full pages, then one partial page. Example: 30 books give min(30 /
        // 12, 5) = 2 full batches at indexes 0 and 1, holding books 0-11 and 12-23, plus batch 2
        // holding the 6 books 24-29. With 5 full pages, no partial page is added.
        int requestCount = Math.min(totalCount / PAGE_SIZE, MAX_REQUESTS);
        for (int i = 0; i < requestCount; i++) {
            ArrayList<AddShelfBookInfo> temp = new ArrayList<>();
            // Each batch copies its slice into its own list, so later removals from shelfBooks do
            // not change a batch in flight.
            temp.addAll(shelfBooks.subList(i * PAGE_SIZE, (i + 1) * PAGE_SIZE));
            shelfRequestBatches.put(i, temp);
        }
        if (requestCount < MAX_REQUESTS && totalCount % PAGE_SIZE > 0) {
            ArrayList<AddShelfBookInfo> temp = new ArrayList<>();
            temp.addAll(shelfBooks.subList(requestCount * PAGE_SIZE, shelfBooks.size()));
            // The partial batch takes the next free index, which equals requestCount since keys 0
            // to requestCount - 1 are filled.
            shelfRequestBatches.put(shelfRequestBatches.size(), temp);
        }
        // Results start empty for this poll, and applyPrices refills them batch by batch.
        if (remindBooks != null) remindBooks.clear();
        if (priceDropBooks != null) priceDropBooks.clear();
        // Batch 0 always exists here because the shelf has at least one book; each later batch is
        // started from the callback of the one before.
        requestBatch(shelfRequestBatches.get(0), 0);
    }

    /**
     * Either starts the batch at index or, when no batch has that index, finishes the chain: it
     * flags shelf items, updates the tip, saves the cache, and passes the price-drop list and last
     * reply message to listeners.
     */
    private void requestNextBatch(int index) {
        if (shelfRequestBatches == null || shelfRequestBatches.size() == 0) {
            // An empty or missing batch map reports failure instead.
            notifyListeners(false, null, null);
        } else {
            final List<AddShelfBookInfo> list = shelfRequestBatches.get(index);
            if (list == null) {
                refreshRemindBooks();
                updateSignTip();
                saveShelfCacheAsync();
                notifyListeners(true, getPriceDropBooks(), refreshMsg);
            } else {
                requestBatch(list, index);
            }

        }
    }

    /**
     * Fetches current prices for a comma-joined id list, such as 12,34, and merges them into
     * shelfBooks. Unlike requestBatch, it looks for no drops and chains no further request.
     */
    public void requestPrices(final List<String> bookIdList) {
        if (bookIdList != null && bookIdList.size() > 0) {
            Map<String, String> params = new ArrayMap<>();
            params.put("usr", Account.getInstance().getUserName());
            // The user name goes into params, which signParams receives before params is encoded
            // as the POST body; the ids travel in the URL.
            BaseAccountLogin.signParams(params);
            ArrayMap<String, String> postData = new ArrayMap<>();
            StringBuilder ids = new StringBuilder();
            for (int i = 0, count = bookIdList.size(); i < count; i++) {
                ids.append(bookIdList.get(i));
                if (i != count - 1) {
                    ids.append(",");
                }
            }
            postData.put("bookIds", ids.toString());
            final PluginRely.IPluginHttpListener httpListener = new PluginRely.IPluginHttpListener() {
                @Override
                public <T> void onHttpEvent(int event, Object msg, Object... attach) {
                    // 5: 请求成功
                    switch (event) {
                        // Only event 5 is handled; other events, including failures, leave
                        // shelfBooks unchanged.
                        case 5:
                            PriceRemindList remindList;
                            if (msg != null && msg instanceof String) {
                                remindList = parsePriceRemindList((String) msg);
                                mergeRemindList(remindList);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            try {
                PluginRely.postUrlString(false, PluginRely.appendURLParam(BOOK_DETAIL_URL + "bookIds=" + ids.toString()), httpListener, null, Util.getUrledParamStr(params, ""));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests one poll batch, where tag is the batch index; a negative tag applies the prices
     * without continuing the chain.
     */
    public void requestBatch(final List<AddShelfBookInfo> list, final int tag) {
        if (list != null && list.size() > 0) {
            Map<String, String> params = new ArrayMap<>();
            params.put("usr", Account.getInstance().getUserName());
            BaseAccountLogin.signParams(params);
            ArrayMap<String, String> postData = new ArrayMap<>();
            StringBuilder ids = new StringBuilder();
            for (int i = 0, count = list.size(); i < count; i++) {
                // Null entries and ids of 0 or less are left out of the id list.
                if (list.get(i) != null && list.get(i).bookId > 0) {
                    ids.append(list.get(i).bookId);
                    if (i != count - 1) {
                        ids.append(",");
                    }
                }
            }
            postData.put("bookIds", ids.toString());
            final PluginRely.IPluginHttpListener httpListener = new PluginRely.IPluginHttpListener() {
                @Override
                public <T> void onHttpEvent(int event, Object msg, Object... attach) {
                    // 5: 请求成功，-1/0: 请求失败
                    switch (event) {
                        case 5:
                            final PriceRemindList remindList;
                            if (msg != null && msg instanceof String) {
                                remindList = parsePriceRemindList((String) msg);
                                // Prices are applied and the next batch is requested on the UI
                                // thread, which keeps the result lists and the chain on one
                                // thread.
                                PluginRely.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        applyPrices(list, remindList);
                                        if (tag >= 0) {
                                            requestNextBatch(tag + 1);
                                        }
                                    }
                                });
                            }
                            break;
                        // A failed batch is skipped rather than retried; the chain moves to the
                        // next index so the poll still finishes.
                        case -1:
                        case 0:
                            PluginRely.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (tag >= 0) {
                                        requestNextBatch(tag + 1);
                                    }
                                }
                            });
                            break;
                        default:
                            break;
                    }
                }
            };
            try {
                PluginRely.postUrlString(false, PluginRely.appendURLParam(BOOK_DETAIL_URL + "bookIds=" + ids.toString()), httpListener, null, Util.getUrledParamStr(params, ""));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null for empty text, a reply without a body object, or invalid JSON. bookLists stays
     * null when the body holds no books, which applyPrices and mergeRemindList treat as nothing to
     * do. Missing book fields take the opt defaults.
     */
    private PriceRemindList parsePriceRemindList(String json) {
        PriceRemindList priceRemindList = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject != null) {
                    JSONObject bodyObject = jsonObject.optJSONObject("body");
                    if (bodyObject != null) {
                        priceRemindList = new PriceRemindList();
                        priceRemindList.msg = bodyObject.optString("msg");
                        org.json.JSONArray bookArray = bodyObject.optJSONArray("bookLists");
                        PriceRemindBook priceRemindBook;
                        JSONObject bookItem;
                        if (bookArray != null && bookArray.length() > 0) {
                            priceRemindList.bookLists = new ArrayList<PriceRemindBook>();
                            for (int i = 0, count = bookArray.length(); i < count; i++) {
                                bookItem = bookArray.optJSONObject(i);
                                if (bookItem != null) {
                                    priceRemindBook = new PriceRemindBook();
                                    priceRemindBook.bookId = bookItem.optInt("bookId");
                                    priceRemindBook.bookName = bookItem.optString("bookName");
                                    priceRemindBook.bookType = bookItem.optInt("bookType");
                                    priceRemindBook.pic = bookItem.optString("pic");
                                    priceRemindBook.isAsset = bookItem.optBoolean("isAsset");
                                    priceRemindBook.feeUnit = bookItem.optInt("feeUnit");
                                    priceRemindBook.author = bookItem.optString("author");
                                    priceRemindBook.buyStr = bookItem.optString("buyStr");
                                    priceRemindBook.readStr = bookItem.optString("readStr");
                                    priceRemindBook.price = (float) bookItem.optDouble("price");
                                    priceRemindBook.url = bookItem.optString("url");
                                    priceRemindList.bookLists.add(priceRemindBook);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return priceRemindList;
    }

    /**
     * Compares each batch record with the reply and records drops. Example: a recorded price of
     * 100 and a new price of 70 give (100 - 70) / 100 = 0.3, above 0.2, so the book is added with
     * remindPrice 30. A new price of 85 gives 0.15 and is skipped.
     */
    private void applyPrices(List<AddShelfBookInfo> list, PriceRemindList remindList) {
        if (list == null || remindList == null || remindList.bookLists == null) return;
        refreshMsg = remindList.msg;
        if (remindBooks == null) remindBooks = new ArrayList<>();
        if (priceDropBooks == null) priceDropBooks = new ArrayList<>();
        try {
            AddShelfBookInfo shelfBook;
            PriceRemindBook remindBook;
            float discount;
            for (int i = 0, count = list.size(); i < count; i++) {
                shelfBook = list.get(i);
                // Records without a positive price are skipped, which keeps the division below
                // defined.
                if ((shelfBook.price <= 0)) continue;
                for (int j = 0, size = remindList.bookLists.size(); j < size; j++) {
                    remindBook = remindList.bookLists.get(j);
                    // Only books with isAsset false and feeUnit equal to 10 are compared.
                    if (shelfBook.bookId == remindBook.bookId
                            && !remindBook.isAsset
                            && remindBook.feeUnit == 10) {
                        discount = (shelfBook.price - remindBook.price) / shelfBook.price;
                        if (discount <= discountThreshold) continue;
                        remindBook.remindPrice = shelfBook.price - remindBook.price;
                        remindBook.add2ShelfTime = shelfBook.time;
                        priceDropBooks.add(remindBook);
                        // A record whose tag was cleared, as removeRemindBook does, returns to the
                        // remind list only when the new price is below curPrice, the price at
                        // which it was last reminded; it still counts as a price drop either way.
                        if (!shelfBook.isCanShowRemindTag) {
                            shelfBook.isCanShowRemindTag = remindBook.price < shelfBook.curPrice;
                            if (!shelfBook.isCanShowRemindTag) continue;
                        }
                        remindBooks.add(remindBook);
                        // curPrice now holds this price, so once the tag is cleared, a later poll
                        // tags the book again only for a lower price.
                        shelfBook.curPrice = remindBook.price;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public List<PriceRemindBook> getPriceDropBooks() {
        return priceDropBooks;
    }

    /**
     * Sorts the list in place by PriceRemindBook's own ordering and returns it, or returns null
     * when nothing was refreshed.
     */
    public List<PriceRemindBook> getRefreshedBooks() {
        List<PriceRemindBook> temp = null;
        if (refreshedBooks != null && refreshedBooks.size() > 0) {
            Collections.sort(refreshedBooks);
            temp = refreshedBooks;
        }
        return temp;
    }

    /**
     * Tells listeners to redraw, passing a null list and message.
     */
    public void notifyRefreshed() {
        notifyListeners(true, null, null);
    }

    /**
     * Walks every shelf entry, expanding folders, to set each book's isNew flag from remindBooks.
     * It then trims both result lists to books still present and saves a new remind snapshot when
     * the tip should show.
     */
    public synchronized void refreshRemindBooks() {
        if (BookshelfSyncManager.getInstance().getShelfCount() <= 0
                || priceDropBooks == null || priceDropBooks.size() <= 0
        ) return;
        int size = BookshelfSyncManager.getInstance().getShelfCount();
        List<Integer> ids = new ArrayList<>();
        List<Integer> shelfIds = new ArrayList<>();
        ShelfBook shelfBook;
        for (int i = 0; i < size; i++) {
            BookshelfSyncManager.ShelfBean shelfBean = BookshelfSyncManager.getInstance().getShelfBean(i);
            if (shelfBean == null || shelfBean.item == null) continue;
            // 2 表示文件夹
            if (shelfBean.item.bookType == 2) {
                // Folder contents are looked up by the folder's name.
                CopyOnWriteArrayList<ShelfBook> childs = BookshelfSyncManager.getInstance().getFolderBooks(shelfBean.item.bookName);
                if (childs != null && childs.size() > 0) {
                    for (int j = 0, count = childs.size(); j < count; j++) {
                        shelfBook = childs.get(j);
                        if (shelfBook != null) {
                            shelfIds.add(shelfBook.bookId);
                            shelfBook.isNew = hasRemindBook(shelfBook.bookId);
                            if (shelfBook.isNew) {
                                ids.add(shelfBook.bookId);
                            }
                        }
                    }
                }
            } else {
                if (shelfBean.book != null) {
                    shelfBean.book.isNew = hasRemindBook(shelfBean.book.bookId);
                    shelfIds.add(shelfBean.book.bookId);
                    if (shelfBean.book.isNew) {
                        ids.add(shelfBean.book.bookId);
                    }
                }
            }
        }
        // Price drops for books no longer on the shelf are removed; when the walk found no books,
        // the list is left as is.
        if (priceDropBooks != null && priceDropBooks.size() > 0 && shelfIds.size() > 0) {
            for (int i = priceDropBooks.size() - 1; i >= 0; i--) {
                if (!shelfIds.contains(priceDropBooks.get(i).bookId)) {
                    priceDropBooks.remove(i);
                }
            }
        }
        // ids holds flagged shelf books, each of which is in remindBooks, so this removes reminds
        // for books no longer on the shelf; with no flagged book, the list is left unchanged.
        if (remindBooks != null && remindBooks.size() > 0 && ids.size() > 0) {
            for (int i = remindBooks.size() - 1; i >= 0; i--) {
                if (!ids.contains(remindBooks.get(i).bookId)) {
                    remindBooks.remove(i);
                }
            }
        }
        // isSignTipShown runs first, so hasRemindChanged, which sorts both lists, is only called
        // when the tip is currently off; a tip already on stays on.
        boolean needShowTip = isSignTipShown() || hasRemindChanged();
        setSignTipShown(needShowTip);
        if (needShowTip) {
            // The snapshot copies remindBooks even when empty, but saveLastRemindBooks writes only
            // a non-empty one.
            if (lastRemindBooks == null)
                lastRemindBooks = new ArrayList<>();
            lastRemindBooks.clear();
            if (remindBooks != null && remindBooks.size() > 0) {
                lastRemindBooks.addAll(remindBooks);
            }
            saveLastRemindBooks();
        }
    }

    private boolean hasRemindBook(int bookId) {
        boolean hasId = false;
        if (remindBooks != null && remindBooks.size() > 0) {
            for (PriceRemindBook remindBook : remindBooks) {
                if (bookId == remindBook.bookId) {
                    hasId = true;
                    break;
                }
            }
        }
        return hasId;
    }

    /**
     * Reports whether the remind list differs from the snapshot in ids and prices. An empty remind
     * list counts as unchanged, while an empty snapshot or a size difference counts as changed.
     */
    private boolean hasRemindChanged() {
        boolean isChanged = true;
        if (remindBooks == null || remindBooks.size() == 0) return false;
        if (lastRemindBooks == null || lastRemindBooks.size() == 0) return true;
        if (remindBooks.size() == lastRemindBooks.size()) {
            String realBookIds = "", realPrices = "", lastBookIds = "", lastPrices = "";
            PriceRemindBook priceRemindBook;
            // Both lists are sorted in place before their keys are built, so the original order
            // does not matter. For example, if sorting puts book 3 before book 7, prices 2.5 and
            // 5.0 give the keys 3-7- and 2.5-5.0-.
            Collections.sort(remindBooks);
            for (int i = 0, count = remindBooks.size(); i < count; i++) {
                priceRemindBook = remindBooks.get(i);
                realBookIds += priceRemindBook.bookId + "-";
                realPrices += priceRemindBook.price + "-";
            }
            Collections.sort(lastRemindBooks);
            for (int i = 0, count = lastRemindBooks.size(); i < count; i++) {
                priceRemindBook = lastRemindBooks.get(i);
                lastBookIds += priceRemindBook.bookId + "-";
                lastPrices += priceRemindBook.price + "-";
            }
            if (TextUtils.equals(realBookIds, lastBookIds)
                    && TextUtils.equals(realPrices, lastPrices)) {
                isChanged = false;
            }
        }
        return isChanged;
    }

    /**
     * Adds the price tip to signData only when the tip flag is on, the last poll returned a
     * message, drops exist and the shelf is not empty. The one signTip object is reused and
     * rewritten, and it is inserted at index 0 unless the list already contains it.
     */
    public SignData attachSignTip(SignData signData) {
        if (isSignTipShown() && signData != null && !TextUtils.isEmpty(refreshMsg) && priceDropBooks != null && priceDropBooks.size() > 0 && BookshelfSyncManager.getInstance().getShelfCount() > 0) {
            if (signTip == null) {
                signTip = new SignData.SignTip(NO_SIGN_ID, refreshMsg, UrlRouter.buildPageUrl("PriceRemindFragment"));
            } else {
                signTip.tipId = NO_SIGN_ID;
                signTip.tipName = refreshMsg;
                signTip.tipUrl = UrlRouter.buildPageUrl("PriceRemindFragment");
            }
            if (signData.tipList != null && !signData.tipList.contains(signTip)) {
                signData.addTip(signTip, 0);
            }
        }
        return signData;
    }

    /**
     * Saves sign data with the tip attached when the flag is on, and removes the tip otherwise.
     */
    public void updateSignTip() {
        if (isSignTipShown()) {
            SignData signData = SignController.getInstance().getSignData();
            signData = attachSignTip(signData);
            SignController.getInstance().saveSignData(signData);
        } else {
            removeSignTip();
        }
    }

    /**
     * Only a tip created by attachSignTip can be removed, and the flag is cleared only when that
     * removal is saved.
     */
    public void removeSignTip() {
        SignData signData = SignController.getInstance().getSignData();
        if (signData != null && signTip != null) {
            signData.removeTip(signTip);
            SignController.getInstance().saveSignData(signData);
            setSignTipShown(false);
        }
    }

    /**
     * Sends a GET to the read-book URL with buyString as dk and the user name as usr, showing a
     * progress dialog until a reply or failure event. Code 0 passes body to the JavaScript command
     * handler, code 50000 opens login on the UI thread while the activity is alive, and any other
     * code shows the reply message or a default error.
     */
    public void buyBook(final Activity activity, String bookId, String buyString) {
        StringBuilder postUrl = new StringBuilder(URL.URL_READ_BOOK);
        postUrl.append("?dk=").append(buyString).append("&usr=").append(PluginRely.getUserName());

        final PluginRely.IPluginHttpListener httpListener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int event, Object msg, Object... attach) {
                // 5: 请求成功，-1/0: 请求失败
                switch (event) {
                    case 5:
                        PluginRely.hideProgressDialog();
                        // Apart from hiding the dialog, a reply is ignored when the activity is
                        // missing or finishing.
                        if (activity != null && !activity.isFinishing()
                                && msg != null && msg instanceof String) {
                            try {
                                JSONObject json = new JSONObject(msg.toString());
                                if (json != null) {
                                    int code = json.optInt("code");
                                    String message = json.optString("msg");
                                    if (code == 0) {
                                        String body = json.optString("body");
                                        PluginRely.invokeJavascriptActionDoCommend(body);
                                    } else if (code == 50000) {
                                        PluginRely.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (activity != null && !activity.isFinishing()) {
                                                    PluginRely.login(activity);
                                                }
                                            }
                                        });
                                    } else {
                                        PluginRely.showToast(TextUtils.isEmpty(message) ? activity.getString(R.string.chapter_page_load_error) : message);
                                    }
                                }
                            } catch (JSONException e) {
                                PluginRely.showToast(activity.getString(R.string.chapter_page_load_error));
                                e.printStackTrace();
                            }
                        }
                        break;
                    case -1:
                    case 0:
                        PluginRely.hideProgressDialog();
                        PluginRely.showToast(activity.getString(R.string.chapter_page_load_error));
                        break;
                    default:
                        break;
                }
            }
        };
        PluginRely.showProgressDialog("加载中...");
        PluginRely.getUrlString(false, PluginRely.appendURLParam(postUrl.toString()), httpListener, null);
    }

    private void parseOrderUrl(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject data = new JSONObject(json);
                JSONObject dataObj = data.optJSONObject("Data");
                if (dataObj != null) {
                    JSONObject chargeObj = dataObj.optJSONObject("Charging");
                    if (chargeObj != null) {
                        orderUrl = chargeObj.optString("OrderUrl");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void openOrderPage() {
        if (!TextUtils.isEmpty(orderUrl)) {
            Intent intent = new Intent(APP.getCurrActivity(), ActivityFee.class);
            intent.putExtra("start_from", 1);
            intent.putExtra("feeUrl", orderUrl);
            APP.getCurrActivity().startActivityForResult(intent, 4096);
            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.slide_in_bottom_500, 0);
        }
    }

    /**
     * Requests fresh prices for the current price drops in batches of up to 12, at most 5, then
     * reports through callback. A null list does nothing. With an empty list no batch is created,
     * so requestRefreshBatch receives null and only hides the dialog, and callback is not called.
     */
    public void startRefresh() {
        if (getPriceDropBooks() == null) return;
        if (refreshRequestBatches == null)
            refreshRequestBatches = new ConcurrentHashMap<>();
        refreshRequestBatches.clear();
        int totalCount = getPriceDropBooks().size();
        int requestCount = Math.min(totalCount / PAGE_SIZE, MAX_REQUESTS);
        for (int i = 0; i < requestCount; i++) {
            List<PriceRemindBook> temp = new ArrayList<>();
            temp.addAll(getPriceDropBooks().subList(i * PAGE_SIZE, (i + 1) * PAGE_SIZE));
            refreshRequestBatches.put(i, temp);
        }

        if (requestCount < MAX_REQUESTS && totalCount % PAGE_SIZE > 0) {
            List<PriceRemindBook> temp = new ArrayList<PriceRemindBook>();
            temp.addAll(getPriceDropBooks().subList(requestCount * PAGE_SIZE, getPriceDropBooks().size()));
            refreshRequestBatches.put(refreshRequestBatches.size(), temp);
        }
        // refreshedBooks is cleared before the chain starts so applyRefresh collects only this
        // run.
        if (refreshedBooks != null) refreshedBooks.clear();
        PluginRely.showProgressDialog("加载中...");
        requestRefreshBatch(refreshRequestBatches.get(0), 0);

    }

    /**
     * Same batching and id rules as requestBatch, against the second book-detail endpoint; a null
     * or empty batch just hides the progress dialog.
     */
    private void requestRefreshBatch(final List<PriceRemindBook> list, final int tag) {
        if (list != null && list.size() > 0) {
            Map<String, String> params = new ArrayMap<>();
            params.put("usr", Account.getInstance().getUserName());
            BaseAccountLogin.signParams(params);
            ArrayMap<String, String> postData = new ArrayMap<>();
            StringBuilder ids = new StringBuilder();
            for (int i = 0, count = list.size(); i < count; i++) {
                if (list.get(i) != null && list.get(i).bookId > 0) {
                    ids.append(list.get(i).bookId);
                    if (i != count - 1) {
                        ids.append(",");
                    }
                }
            }
            postData.put("bookIds", ids.toString());
            final PluginRely.IPluginHttpListener httpListener = new PluginRely.IPluginHttpListener() {
                @Override
                public <T> void onHttpEvent(int event, Object msg, Object... attach) {
                    // 5: 请求成功，-1/0: 请求失败
                    switch (event) {
                        case 5:
                            if (msg != null && msg instanceof String) {
                                final PriceRemindList bookList = parsePriceRemindList((String) msg);
                                PluginRely.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        applyRefresh(list, bookList);
                                        if (tag >= 0) {
                                            nextRefreshBatch(tag + 1);
                                        } else {
                                            PluginRely.hideProgressDialog();
                                        }
                                    }
                                });
                            }
                            break;
                        case -1:
                        case 0:
                            PluginRely.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (tag >= 0) {
                                        nextRefreshBatch(tag + 1);
                                    } else {
                                        PluginRely.hideProgressDialog();
                                    }
                                }
                            });
                            break;
                        default:
                            break;
                    }
                }
            };
            try {
                PluginRely.postUrlString(false, PluginRely.appendURLParam(BOOK_DETAIL_URL_ZYBK + "bookIds=" + ids.toString()), httpListener, null, Util.getUrledParamStr(params, ""));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            PluginRely.hideProgressDialog();
        }
    }

    /**
     * Finishing the chain hides the dialog, then calls onComplete if any book was refreshed, or
     * onEmpty with an empty message.
     */
    private void nextRefreshBatch(int index) {
        if (refreshRequestBatches == null || refreshRequestBatches.size() == 0) {
            notifyListeners(false, null, null);
            PluginRely.hideProgressDialog();
        } else {
            final List<PriceRemindBook> list = refreshRequestBatches.get(index);
            if (list == null) {
                PluginRely.hideProgressDialog();
                if (refreshedBooks != null && refreshedBooks.size() > 0) {
                    if (callback != null) callback.onComplete();
                } else {
                    if (callback != null) callback.onEmpty("");
                }
            } else {
                requestRefreshBatch(list, index);
            }
        }
    }

    /**
     * Recomputes each book's saving against its original recorded price, which is the old price
     * plus the old remindPrice. Example: a book recorded at 100 that had dropped to 70
     * (remindPrice 30) and now costs 80 gets remindPrice 20; at 100 or more it gets -1.
     */
    private void applyRefresh(List<PriceRemindBook> list, PriceRemindList remindList) {
        if (list == null || remindList == null || remindList.bookLists == null) return;
        if (refreshedBooks == null) refreshedBooks = new ArrayList<>();
        PriceRemindBook oldPriceRemindBook;
        PriceRemindBook priceRemindBook;
        for (int i = 0, count = list.size(); i < count; i++) {
            oldPriceRemindBook = list.get(i);
            for (int j = 0, size = remindList.bookLists.size(); j < size; j++) {
                priceRemindBook = remindList.bookLists.get(j);
                if (oldPriceRemindBook.bookId == priceRemindBook.bookId) {
                    priceRemindBook.add2ShelfTime = oldPriceRemindBook.add2ShelfTime;
                    if (priceRemindBook.price >= (oldPriceRemindBook.price + oldPriceRemindBook.remindPrice)) {
                        priceRemindBook.remindPrice = -1;
                    } else {
                        priceRemindBook.remindPrice = oldPriceRemindBook.price + oldPriceRemindBook.remindPrice - priceRemindBook.price;
                    }
                    refreshedBooks.add(priceRemindBook);
                }
            }
        }
    }

    /**
     * Reloads the cache when the user name differs from the last one seen, including the first
     * non-null user.
     */
    public void onUserChanged(String currentUsr) {
        if (!TextUtils.equals(currentUser, currentUsr)) {
            currentUser = currentUsr;
            shelfBooks = null;
            loadBookCache();
        }
    }

    /**
     * Drops the book from remindBooks and clears the tag flag on its shelf records, so applyPrices
     * re-adds it to the remind list only at a price below its curPrice. The cache is saved only
     * when a remind entry was removed.
     */
    public void removeRemindBook(int bookId) {
        if (shelfBooks == null || shelfBooks.size() == 0) return;
        boolean isContains = false;
        if (remindBooks != null && remindBooks.size() > 0) {
            for (int i = remindBooks.size() - 1; i >= 0; i--) {
                if (remindBooks.get(i).bookId == bookId) {
                    isContains = true;
                    remindBooks.remove(i);
                }
            }
        }
        if (isContains) {
            for (AddShelfBookInfo shelfBook : shelfBooks) {
                if (shelfBook.bookId == bookId) {
                    shelfBook.isCanShowRemindTag = false;
                }
            }
            saveShelfCacheAsync();
        }
    }

    /**
     * Kept in preferences so the tip state survives restarts.
     */
    public void setSignTipShown(boolean show) {
        signTipShown = show;
        SPHelper.getInstance().setBoolean(SIGN_TIP_KEY, show);
    }

    public boolean isSignTipShown() {
        // Read fresh on every call; with nothing stored, the tip counts as shown.
        signTipShown = SPHelper.getInstance().getBoolean(SIGN_TIP_KEY, true);
        return signTipShown;
    }
}
