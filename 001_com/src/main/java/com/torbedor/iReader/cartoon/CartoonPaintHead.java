/*
 * Serializable header for one cartoon chapter: reading mode, ids, names and an ordered list of
 * Page objects. Each Page lazily creates a transient DanmuController and consults the head's
 * shared count map, keyed by page index, to decide whether to fetch chapter danmu info and whether
 * to load the page's danmu. A null map means counts are not loaded and reads give -1; a missing
 * key reads as 0. Access to the page list is synchronized on mPages.
 */
package com.torbedor.iReader.cartoon;

import app.danmu.view.DanmuController;
import danmuutil.DanmuUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CartoonPaintHead implements Serializable {

    /**
     * 2 is line mode, as tested by isCartoonLine and set by changeReaderTypeToLine.
     */
    public int mReadType; // 阅读模式
    public int mChapID;
    public String mBookId;
    /**
     * getDanmu refetches once this time is more than five minutes old.
     */
    public long mFetchChapterDanmuInfoTime;
    public int mOpenType;
    public String mChapName;
    public String mEpubURL;
    public String mBookName;
    public int mSize;

    public List<Page> mPages = new ArrayList<Page>();
    /**
     * Page index to danmu count; while null, reads return -1 and increments are dropped.
     */
    public ConcurrentHashMap<Integer, Integer> mChapteDanmuCounts;

    public boolean isCartoonLine() {
        return mReadType == 2;
    }

    public static class Page implements Serializable {

        public int type;
        public String title;
        public int offset;
        public int sequence;
        public int width;
        public int height;
        /**
         * Key into the head's count map and the duplicate check used by addPage.
         */
        public int index;

        public int fileSize;
        public String imageUrl;

        public long lastTouchTime;

        public boolean isLongPage() {
            // A page 2000 or more high counts as long.
            return height >= 2000;
        }

        /**
         * Transient, so a deserialized page starts with null and recreates it on demand.
         */
        private transient DanmuController danmu;
        public CartoonPaintHead head;

        public Page(CartoonPaintHead head) {
            this.head = head;
        }

        /**
         * Example: with a null count map the count is -1, so fetchDanmu runs; if the map is still
         * null afterwards, -1 passes the != 0 check and danmu loads when needShowDanmu is true.
         */
        public synchronized DanmuController getDanmu(boolean needShowDanmu) {
            if (danmu == null) {
                danmu = new DanmuController();
            }

            // 没有 head 时不加载弹幕
            if (head == null) {
                return danmu;
            }
            // 5 * 60 * 1000 is 300000 ms.
            if (head.getPageDanmuCount(index) == -1
                    || DanmuUtil.isExpired(head.mFetchChapterDanmuInfoTime, 5 * 60 * 1000L)) {
                fetchDanmu();
            }
            if (head.getPageDanmuCount(index) != 0) {
                if (needShowDanmu)
                    danmu.loadDanmus(this);
            }

            return danmu;
        }

        public DanmuController getOrCreateDanmu() {
            if (danmu == null)
                danmu = new DanmuController();
            return danmu;
        }

        private void fetchDanmu() {
            if (danmu == null) {
                danmu = new DanmuController();
            }
            // Without a head nothing is fetched, but the controller still exists.
            if (head != null)
                danmu.loadChapterDanmuInfo(this);

        }

        public void setDanmuContent(String danmuContent) {
            if (danmu == null) {
                danmu = new DanmuController();
            }
            if (head != null)
                danmu.sendDanmu(danmuContent, this);

        }

        public void recycle() {
            if (null != danmu)
                danmu.cancelSend();
        }

        /**
         * Requires a non-null head; adds one to this page's count.
         */
        public void markDanmuShown() {
            lastTouchTime = 0;
            head.addPageDanmuCount(index);
        }

        public int getDanmuCount() {
            return head != null ? head.getPageDanmuCount(index) : -1;
        }

        public int getMaxDanmuCount() {
            return 1000;
        }

        /**
         * After release, the next getDanmu or getOrCreateDanmu builds a new controller.
         */
        public synchronized void releaseDanmu() {
            if (null != danmu) {
                danmu.pause();
                danmu = null;
            }
        }
    }

    public CartoonPaintHead() {
    }

    /**
     * 根据页码找到对应弹幕数量
     *
     * @param cid 页码
     * @return 该页对应弹幕数量，未加载时返回-1
     */
    private int getPageDanmuCount(int cid) {
        // Any Throwable while reading is reported as -1, same as counts not loaded.
        try {
            if (mChapteDanmuCounts != null) {
                return mChapteDanmuCounts.get(cid) == null ? 0 : mChapteDanmuCounts.get(cid);
            }
            return -1;
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * 页面弹幕数量+1
     *
     * @param cid 页码
     */
    private void addPageDanmuCount(int cid) {
        if (mChapteDanmuCounts != null) {
            // An absent key becomes 1, otherwise count plus one, e.g. 4 becomes 5.
            int tmp = (mChapteDanmuCounts.get(cid) == null ? 1 : mChapteDanmuCounts.get(cid) + 1);
            mChapteDanmuCounts.put(cid, tmp);
        }
    }

    public void changeReaderTypeToLine() {
        mReadType = 2;
    }

    /**
     * Returns the live list; the lock is released on return, so the caller's iteration runs
     * outside it.
     */
    public List<Page> getPages() {
        synchronized (mPages) {
            return mPages;
        }

    }

    public int getPageSize() {
        synchronized (mPages) {
            return mPages.size();
        }
    }

    /**
     * Skips a page whose index is already present, checked by linear scan.
     */
    public void addPage(Page page) {
        synchronized (mPages) {
            int size = mPages.size();
            for (int i = 0; i < size; i++) {
                Page p = mPages.get(i);
                if (p.index == page.index) {
                    return;
                }
            }

            mPages.add(page);
        }
    }

    /**
     * Looks up by list position, not Page.index; out-of-range positions give null.
     */
    public Page getPage(int index) {
        synchronized (mPages) {
            Page p = null;
            int size = mPages.size();
            if (index < size && index >= 0) {
                p = mPages.get(index);
            }
            return p;
        }
    }
}
