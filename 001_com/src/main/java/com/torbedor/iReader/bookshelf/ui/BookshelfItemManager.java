/*
 * Keeps the bookshelf's in-memory book entries in a process-wide singleton, keyed by each entry's
 * addTime. A second map holds the subset whose fileSuffix DBAdapter reports as folder type.
 * Mutating methods are synchronized on the instance, and when the book map changes they post its
 * size to every registered BookCountListener on the main looper. Folder entries are kept only for
 * keys also in the book map: addBook and addFolder insert them, and removing a book drops its
 * folder entry too. The remaining methods answer questions about the current entries, such as
 * share candidates, whether all entries have certain book types, or whether the playing book is
 * among them.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.os.Handler;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.VoicePlayManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BookshelfItemManager {
    private static BookshelfItemManager instance;
    /**
     * 批量分享的书本数量上限
     */
    private final static int MAX_SHARE_COUNT = 100;
    /**
     * 最后一次添加的书本ID
     */
    private long lastAddedId = -1L;

    /**
     * 所有书本<p>
     * key 是书的addTime,value是对应的ShelfBook对象
     */
    private ConcurrentHashMap<Long, ShelfBook> bookHolders;
    /**
     * 所有文件夹<p>
     * key 是文件夹的addTime,value是对应的ShelfBook对象
     */
    private ConcurrentHashMap<Long, ShelfBook> folderHolders;

    /**
     * Guarded by the instance monitor; notifyListeners iterates it while holding that lock.
     */
    private final LinkedList<BookCountListener> listeners;
    private BookShelfFragment.ShelfMode shelfMode;
    public boolean selectMode;

    /**
     * Private, so instances come only from getInstance. A new instance starts in Normal mode with
     * empty maps.
     */
    private BookshelfItemManager() {
        bookHolders = new ConcurrentHashMap<>();
        folderHolders = new ConcurrentHashMap<>();
        listeners = new LinkedList<>();
        shelfMode = BookShelfFragment.ShelfMode.Normal;
    }

    /**
     * Double-checked locking on the class object creates the single instance on the first call.
     */
    public static BookshelfItemManager getInstance() {
        if (instance == null) {
            synchronized (BookshelfItemManager.class) {
                if (instance == null) {
                    instance = new BookshelfItemManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns false with no notification for null or a duplicate addTime. On success it records
     * the key as lastAddedId, adds the entry to the folder map when the suffix is folder type, and
     * notifies.
     */
    public synchronized boolean addBook(ShelfBook bookholder) {
        if (bookholder == null || bookHolders.containsKey(bookholder.addTime)) {
            return false;
        }
        lastAddedId = bookholder.addTime;
        bookHolders.put(bookholder.addTime, bookholder);
        if (DBAdapter.isFolderTypeBookShelf(bookholder.fileSuffix)) {
            folderHolders.put(bookholder.addTime, bookholder);
        }
        notifyListeners();

        return true;
    }

    /**
     * 根据书籍的addtime删除
     */
    public synchronized void removeBookById(Long addtime) {
        // addtime must not be null, since ConcurrentHashMap rejects null keys. An unknown key
        // changes nothing and sends no notification.
        if (bookHolders.containsKey(addtime)) {
            if (lastAddedId == addtime)
                lastAddedId = -1L;
            bookHolders.remove(addtime);
            if (folderHolders.containsKey(addtime))
                folderHolders.remove(addtime);
            notifyListeners();
        }
    }

    /**
     * Same removal as removeBookById but starting from a holder; it returns whether anything was
     * removed, and null gives false.
     */
    public synchronized boolean removeBook(ShelfBook bookholder) {
        if (bookholder != null && bookHolders.containsKey(bookholder.addTime)) {
            if (lastAddedId == bookholder.addTime)
                lastAddedId = -1L;
            bookHolders.remove(bookholder.addTime);
            if (folderHolders.containsKey(bookholder.addTime))
                folderHolders.remove(bookholder.addTime);
            notifyListeners();
            return true;
        }
        return false;
    }

    /**
     * Only priceLimit, fileSuffix and syncLimit are copied into the stored instance, which stays
     * in the map. The folder map is not re-evaluated even if fileSuffix changes, and no listener
     * is notified.
     */
    public synchronized void updateBook(ShelfBook bookholder) {
        if (bookholder == null || bookHolders == null)
            return;
        ShelfBook boolkHolder = bookHolders.get(bookholder.addTime);
        if (boolkHolder != null && boolkHolder.addTime == bookholder.addTime) {
            boolkHolder.priceLimit = bookholder.priceLimit;
            boolkHolder.fileSuffix = bookholder.fileSuffix;
            boolkHolder.syncLimit = bookholder.syncLimit;
        }

    }

    /**
     * 从文件夹列表删除
     */
    public synchronized void removeFolderById(Long addtime) {
        // Touches only the folder map: the entry stays in the book map and no notification is
        // sent.
        if (folderHolders.containsKey(addtime)) {
            folderHolders.remove(addtime);
        }
    }

    /**
     * 从文件夹列表添加
     */
    public synchronized void addFolder(ShelfBook item) {
        // Adds only entries already in the book map whose suffix is folder type, which keeps the
        // folder map a subset. No notification is sent.
        if (item != null && !folderHolders.containsKey(item.addTime) && bookHolders.containsKey(item.addTime)) {
            if (DBAdapter.isFolderTypeBookShelf(item.fileSuffix)) {
                folderHolders.put(item.addTime, item);
            }
        }
    }

    /**
     * 判断addtime的书是否存在
     *
     * @return true:存在，false:不存在
     */
    public synchronized boolean containsBook(Long addtime) {
        return bookHolders.containsKey(addtime) ? true : false;
    }

    /**
     * Empties both maps and notifies; listeners see the size read when their posted task runs.
     */
    public synchronized void clearBooks() {
        bookHolders.clear();
        folderHolders.clear();
        notifyListeners();
    }

    public synchronized int getBookCount() {
        return bookHolders.size();
    }

    public synchronized int getFolderCount() {
        return folderHolders.size();
    }

    /**
     * 拿到书籍的总数
     */
    public synchronized int getTotalBookCount() {
        return bookHolders == null ? 0 : bookHolders.size();
    }

    /**
     * @return 所有书籍的bookHolder
     */
    public ConcurrentHashMap<Long, ShelfBook> getBookHolderMap() {
        // Returns the live map, so changes made through it skip notifyListeners and the folder-map
        // bookkeeping.
        return bookHolders;
    }

    public ConcurrentHashMap<Long, ShelfBook> copyBookHolders() {
        // The copy takes no lock and holds the same ShelfBook references as the manager, so edits
        // to those objects are shared.
        ConcurrentHashMap<Long, ShelfBook> bkHolders = new ConcurrentHashMap<>();
        bkHolders.putAll(bookHolders);
        return bkHolders;
    }

    public synchronized void addListener(BookCountListener l) {
        listeners.add(l);
    }

    public synchronized void removeListener(BookCountListener l) {
        listeners.remove(l);
    }

    /**
     * Each call creates a main-looper Handler and posts one task per listener. Each task reads
     * bookHolders.size() when it runs, not when it was posted. So after an add followed quickly by
     * a remove, both tasks may report the same final count.
     */
    private synchronized void notifyListeners() {
        final Handler mHandler = new Handler(APP.getAppContext().getMainLooper());
        for (final BookCountListener l : listeners) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    l.onCountChanged(bookHolders.size());
                }
            });
        }
    }

    /**
     * 获取所有书籍的addTime列表
     *
     * @return List
     */
    public synchronized List<Long> getBookIds() {
        // Key order follows ConcurrentHashMap iteration, not insertion order.
        List<Long> keyList = new ArrayList<>();
        for (Map.Entry<Long, ShelfBook> map : bookHolders.entrySet()) {
            keyList.add(map.getKey());
        }
        return keyList;
    }

    /**
     * 获取书框列表
     *
     * @return List
     */
    public synchronized List<ShelfBook> getBookHolders() {
        List<ShelfBook> valueList = new ArrayList<>();
        for (Map.Entry<Long, ShelfBook> map : bookHolders.entrySet()) {
            valueList.add(map.getValue());
        }
        return valueList;
    }

    /**
     * 获取书框列表
     *
     * @return List
     */
    public synchronized LinkedList<ShelfBook> getBookHolderList() {
        LinkedList<ShelfBook> bookHolderList = new LinkedList<ShelfBook>();
        for (ShelfBook item : bookHolders.values()) {
            bookHolderList.add(item);
        }
        return bookHolderList;
    }

    /**
     * 获得ShelfMode状态
     *
     * @return shelfMode
     */
    public synchronized BookShelfFragment.ShelfMode getShelfMode() {
        return shelfMode;
    }

    /**
     * 设置ShelfMode状态
     */
    public synchronized void setShelfMode(BookShelfFragment.ShelfMode shelfMode) {
        this.shelfMode = shelfMode;
    }

    /**
     * 批量分享，获取可分享的书籍（有书籍id，最多MAX_SHARE_COUNT本）
     *
     * @return ArrayList
     */
    public synchronized ArrayList<ShelfBook> getShareableBooks() {
        // Entries whose bookId renders as "0" are skipped. Once 100 are collected, the next
        // non-zero entry shows a toast and ends the scan. With exactly 100 shareable entries no
        // toast appears; with 150, the first 100 in iteration order are returned.
        ArrayList<ShelfBook> shareableBooks = new ArrayList<>();

        Set<Map.Entry<Long, ShelfBook>> entrySet = bookHolders.entrySet();
        Iterator<Map.Entry<Long, ShelfBook>> it = entrySet.iterator();
        while (it.hasNext()) {
            ShelfBook item = it.next().getValue();
            if ("0".equalsIgnoreCase(String.valueOf(item.bookId))) {
                continue;
            } else if (shareableBooks.size() >= MAX_SHARE_COUNT) {
                APP.showToast(APP.getString(R.string.bookshelf_share_most_book));
                break;
            }
            shareableBooks.add(item);
        }
        return shareableBooks;
    }

    /**
     * 书籍是否都没有书籍id，或都是有书籍id的听书
     */
    public boolean isAllRemovable() {
        // Gives true for an empty map. The scan stops at the first entry that has neither bookId 0
        // nor bookType 26 or 27 with a positive bookId. It runs without taking the lock.
        boolean isAllRemovable = false;
        if (bookHolders != null) {
            isAllRemovable = true;
            Iterator<ShelfBook> iterator = bookHolders.values().iterator();
            while (isAllRemovable && iterator.hasNext()) {
                ShelfBook item = iterator.next();
                if (item == null) {
                    isAllRemovable = false;
                } else if (item.bookId == 0 ||
                        ((item.bookType == 26 || item.bookType == 27) && item.bookId > 0)) {
                    isAllRemovable = true;
                } else {
                    isAllRemovable = false;
                }
            }
        }
        return isAllRemovable;
    }

    /**
     * 书籍是否都是听书
     */
    public boolean isAllVoiceBooks() {
        // Same scan as isAllRemovable without the bookId 0 allowance. An empty map yields true,
        // which showDeleteBooksDialog treats as voice-only.
        boolean isAllVoiceBooks = false;
        if (bookHolders != null) {
            isAllVoiceBooks = true;
            Iterator<ShelfBook> iterator = bookHolders.values().iterator();
            while (isAllVoiceBooks && iterator.hasNext()) {
                ShelfBook item = iterator.next();
                if (item == null) {
                    isAllVoiceBooks = false;
                } else if ((item.bookType == 26 || item.bookType == 27) && item.bookId > 0) {
                    isAllVoiceBooks = true;
                } else {
                    isAllVoiceBooks = false;
                }
            }
        }
        return isAllVoiceBooks;
    }

    /**
     * 书籍是否都没有书籍id或都是29类型
     **/
    public boolean isAllSelectable() {
        // Returns false at once on a null entry. Otherwise every entry must have bookId 0 or
        // bookType 29, and an empty map gives true.
        boolean selectable = false;
        if (bookHolders != null) {

            selectable = true;

            Iterator<ShelfBook> iterator = bookHolders.values().iterator();
            while (selectable && iterator.hasNext()) {
                ShelfBook book = iterator.next();
                if (book == null) {
                    return false;
                } else {
                    selectable = book.bookId == 0 || book.bookType == 29;
                }
            }
        }
        return selectable;
    }

    /**
     * 判断是否能全选
     */
    public boolean canSelectAll() {
        // Always false, whatever the entries.
        return false;
    }

    /**
     * 如果当前播放的书本在书籍中，返回true
     */
    public boolean isPlayingBookOnShelf() {
        // False when VoicePlayManager has no current chapter. Otherwise it scans until an entry's
        // bookId equals the chapter's mBookId.
        boolean playingBookOnShelf = false;
        if (bookHolders != null) {
            ChapterBean mPlayTasker = VoicePlayManager.getInstance().currentChapter;
            if (mPlayTasker != null) {
                long mPlayBookId = mPlayTasker.mBookId;
                Iterator<ShelfBook> iterator = bookHolders.values().iterator();
                while (!playingBookOnShelf && iterator.hasNext()) {
                    ShelfBook holder = iterator.next();
                    if (holder == null) {
                        playingBookOnShelf = false;
                    } else if (holder.bookId == mPlayBookId) {
                        playingBookOnShelf = true;
                    } else {
                        playingBookOnShelf = false;
                    }
                }
            }
        }
        return playingBookOnShelf;
    }

    /**
     * 拿到非听书的书籍数量
     */
    public int getNormalBookCount() {
        // Counts entries whose bookType is neither 26 nor 27, so entries of types 1, 26 and 5 give
        // 2.
        int index = 0;
        if (bookHolders == null) {
            index = 0;
        } else {
            Iterator<ShelfBook> iterator = bookHolders.values().iterator();
            while (iterator.hasNext()) {
                ShelfBook holder = iterator.next();
                if (holder != null && !(holder.bookType == 26 || holder.bookType == 27)) {
                    index++;
                }
            }
        }

        return index;
    }

    /**
     * 拿到书籍的总数
     */
    public int getBookSize() {
        return bookHolders == null ? 0 : bookHolders.size();
    }

    /**
     * 拿到第一本书的addTime 包括听书
     */
    public long getFirstBookId() {
        // Returns the addTime of whichever entry iteration yields first, which is not necessarily
        // the earliest added, or -1 when the map is empty.
        long firstBookId = -1;
        if (bookHolders != null) {
            Iterator<ShelfBook> iter = bookHolders.values().iterator();
            while (iter.hasNext()) {
                ShelfBook holder = iter.next();
                if (holder != null) {
                    firstBookId = holder.addTime;
                    break;
                }
            }
        }
        return firstBookId;
    }

    public long getLastAddedId() {
        return lastAddedId;
    }

    /**
     * Called on the main thread, through notifyListeners, with the book map's size.
     */
    public interface BookCountListener {
        void onCountChanged(int count);
    }

}
