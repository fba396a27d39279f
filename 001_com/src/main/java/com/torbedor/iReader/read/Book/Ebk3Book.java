package com.torbedor.iReader.read.Book;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.chap.EBK3_ChapterList_XML;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.util.ArrayList;

public class Ebk3Book extends ChapterPatchBook {
    /**
     * Created by the first getChapters call on an online book; until then the count and version
     * getters return 0.
     */
    EBK3_ChapterList_XML chapterList;

    protected Ebk3Book(String str) {
        super(str);
    }

    @Override
    public boolean isEncrypted() {
        return this.mBookItem != null && this.mBookItem.mType == 10;
    }

    @Override
    public int getBookType() {
        return 10;
    }

    /**
     * Opens the book at the saved read position and returns openPosition's result, or false when
     * there is no layout core. It also refreshes mBookProperty and writes the property's author,
     * name, ID and type to the database.
     */
    @Override
    public boolean isFixedLayout() {
        if (this.mLayoutCore == null) {
            return false;
        }
        this.mBookProperty = this.mLayoutCore.getBookProperty();
        if (this.mBookProperty != null) {
            this.mBookItem.mAuthor = this.mBookProperty.getBookAuthor();
            this.mBookItem.mName = this.mBookProperty.getBookName();
            this.mBookItem.mBookID = this.mBookProperty.getBookId();
            this.mBookItem.mType = this.mBookProperty.getBookType();
            DBAdapter.getInstance().updateBook(this.mBookItem);
        }
        applyReadConfig();
        this.mLayoutCore.insertCover(1, PATH.getCoverDir() + "copyright.xhtml");
        this.mLayoutCore.insertCover(2, PATH.getCoverDir() + "copyright.xhtml");
        loadRecommend();
        loadHighLights();
        String position = this.mReadPosition;
        int length;
        // Only EBK3 byte positions and chapter positions get the summary suffix; other positions
        // are opened as stored.
        if (position != null && (position.startsWith("|EBK3_byte_") || position.startsWith("/EBK3_c_"))) {
            // Append at most 64 characters of the read summary to the position
            String summary = this.mBookItem.mReadSumary;
            if (summary != null) {
                length = summary.length();
                // Example: a 100-character summary contributes its first 64 characters, while a
                // 20-character summary is used whole.
                if (length > 64) {
                    length = 64;
                }
                summary = summary.substring(0, length);
                position = position + "_text_" + summary;
            }
        }
        // Null or empty positions skip the chapter lookup and go straight to openPosition.
        if (!(position == null || "".equals(position))) {
            int chapIndex = core.getPositionChapIndex(position);
            // A chapter that the layout lacks but that exists on disk is appended as a type 10
            // chapter before the position is opened.
            if (isChapMissing(chapIndex) && isChapDownloaded(this.mBookProperty, chapIndex)) {
                this.mLayoutCore.appendChap(PATH.getChapPathName(this.mBookItem.mBookID, chapIndex), 10, null);
            }
        }
        return this.mLayoutCore.openPosition(position, this.mOnline);
    }

    @Override
    public void setScrollOffset(float x, float y) {
        // Scrolling resets the new-chapter counter before delegating to the base.
        this.mBookItem.mNewChapCount = 0;
        super.setScrollOffset(x, y);
    }

    @Override
    public ArrayList<ChapterItem> getChapters(boolean fromUI) {
        // Offline books, and books without a property yet, use the base chapter list.
        if (this.mBookProperty == null || !this.mBookProperty.isOnline()) {
            return super.getChapters(fromUI);
        }
        if (this.chapterList == null) {
            this.chapterList = new EBK3_ChapterList_XML(this.mBookItem);
            // The first online call returns the result of init(); later calls query the existing
            // list and pass fromUI through.
            return this.chapterList.init();
        }
        return this.chapterList.getChapters(fromUI);
    }

    @Override
    public int getPageCount() {
        // Returns the chapter list version: the server's when it is positive, otherwise the local
        // one. Returns 0 before the list exists.
        return this.chapterList == null ? 0 : this.chapterList.mServerChapListVersion > 0 ? this.chapterList.mServerChapListVersion : this.chapterList.mLocalChapListVersion;
    }

    @Override
    public int getChapterCount() {
        return this.chapterList == null ? 0 : this.chapterList.mChapListPvs;
    }

    /**
     * A chapter counts as downloaded when its file exists at the path built from the book ID and
     * index; returns false without a property.
     */
    private static boolean isChapDownloaded(Book_Property property, int i) {
        return property == null ? false : new File(PATH.getChapPathName(property.getBookId(), i)).exists();
    }

    /**
     * Static check on a book file given by path. If the book file is absent, the chapter counts as
     * missing. Otherwise the chapter is present if the core finds it inside the file or its
     * downloaded chapter file exists.
     */
    public static boolean isChapMissingInFile(String str, int i) {
        boolean missing = true;
        Book_Property fileBookProperty = LayoutCore.getFileBookProperty(str);
        if (new File(str).exists()) {
            if (core.hasChap(str, i)) {
                missing = false;
            } else {
                missing = isChapDownloaded(fileBookProperty, i) ? false : true;
            }
        }
        return missing;
    }

    @Override
    public void gotoChapter(int i) {
        // Navigation only triggers prefetching of the chapters after i.
        cacheChaptersAhead(i);
    }

    private boolean isChapMissing(int i) {
        return this.mLayoutCore.isMissingChap(i);
    }

    /**
     * True when the layout lacks chapter i and no downloaded file exists for it.
     */
    public boolean needsCache(int i) {
        return isChapMissing(i) && !isChapDownloaded(this.mBookProperty, i);
    }

    /**
     * Prefetches up to mEbk3CacheChapLen chapters after i. Example: i = 4 with a cache length of
     * 10 covers indices 5 to 14. With cacheMaxNum 3 on a fee book, indices 5 to 7 are prepared
     * through the fee cache and 8 to 14 are requested from the download manager. On a non-fee book
     * the first loop does not run, so all of 5 to 14 become download requests.
     */
    public void cacheChaptersAhead(int i) {
        if (this.mBookProperty != null) {
            LOG.E("LOG", "try cache:" + i);
            int startIndex = i + 1;
            int maxCache = ConfigMgr.getInstance().getReadConfig().mEbk3CacheChapLen + startIndex;
            // Pending downloads for this book and the fee cache's downloads are cleared first, so
            // only the new window is queued.
            com.torbedor.iReader.core.ebk3.ChapDownloadManager.getInstance().removeWaitingByBook(this.mBookProperty.getBookId(), 1);
            com.torbedor.iReader.core.ebk3.ChapCacheManager.getInstance().clearDownloads();
            ArrayList<Integer> arrayList = new ArrayList<>();
            int maxFeeChapNum = com.torbedor.iReader.core.ebk3.ChapCacheManager.getInstance().cacheMaxNum;
            int cacheIndex = startIndex;
            // The fee state is refreshed before the loop reads isFeeBook, which is checked on
            // every iteration.
            com.torbedor.iReader.core.ebk3.ChapCacheManager.getInstance().updateFeeState(this.mBookProperty.getBookId());
            // Fee chapters go through the fee cache first, the rest become download tasks
            for (; cacheIndex < maxFeeChapNum + startIndex && cacheIndex < maxCache
                    && com.torbedor.iReader.core.ebk3.ChapCacheManager.getInstance().isFeeBook(); cacheIndex++) {
                if (isChapMissing(cacheIndex) && !isChapDownloaded(this.mBookProperty, cacheIndex)) {
                    com.torbedor.iReader.core.ebk3.ChapCacheManager.getInstance().prepareChap(this.mBookProperty.getBookId(), cacheIndex);
                }
            }
            // Continues from the index where the fee loop stopped, so no index is handled twice.
            for (; cacheIndex < maxCache; cacheIndex++) {
                if (isChapMissing(cacheIndex) && !isChapDownloaded(this.mBookProperty, cacheIndex)) {
                    arrayList.add(Integer.valueOf(cacheIndex));
                }
            }
            for (int taskIndex = 0; taskIndex < arrayList.size(); taskIndex++) {
                LOG.E("LOG", "cache" + String.valueOf(arrayList.get(taskIndex)));
                com.torbedor.iReader.core.ebk3.ChapDownloadManager.getInstance().requestChap(this.mBookProperty.getBookId(), arrayList.get(taskIndex).intValue(), 1);
            }
        }
    }
}
