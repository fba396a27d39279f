/*
 * Shared base for chapter-based books that adds extra blocks after each chapter: a community link
 * page, a chapter vote, and either a gift panel or a chapter advertisement. The vote, gift and
 * advertisement managers are created lazily by whichever method needs one first, then kept for the
 * book's lifetime, and each is keyed by the book ID as a string. Opening registers this object as
 * the layout core's chapter patch callback, and loadChapterFooter supplies the footer items for
 * each chapter. Books whose property marks them as fine books not from EBK skip advertisements,
 * gifts and most vote calls.
 */
package com.torbedor.iReader.read.Book;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.util.ScanTool;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.Util;
import app.util.TemplateUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class ChapterPatchBook extends LocalBookBase implements JNIChapterPatchLoadCallback {
    /**
     * Upper bound on files in the chapter directory; when the count is above it, cleanOldChapFiles
     * deletes the directory's files.
     */
    private static final int MAX_CHAP_FILE_COUNT = 15000;
    private com.torbedor.iReader.chapadv.ChapterAdvController chapAdvManager;
    private galvono.GalvoNoManager giftManager;
    /**
     * Chapter index whose gift patch was last reported. The initial value of -1 ensures the first
     * chapter that has a gift is reported.
     */
    private int lastGiftChapIndex = -1;
    private chapter.vote.VoteManager voteManager;

    protected ChapterPatchBook(String str) {
        super(str);
    }

    /**
     * Returns 0 when there is no layout core. For book types 5 and 24 the base index is translated
     * to a catalog index, and a negative result is clamped to 0. Other types return the base index
     * unchanged.
     */
    @Override
    public int getChapIndex() {
        int i = 0;
        if (mLayoutCore != null) {
            i = super.getChapIndex();
            if (!(mLayoutCore.getBookInfo() == null || (mLayoutCore.getBookInfo().mBookType != 5 && mLayoutCore.getBookInfo().mBookType != 24))) {
                i = mLayoutCore.getChapterCatalogIndex(i);
                if (i < 0) {
                    return 0;
                }
            }
        }
        return i;
    }

    /**
     * Runs only for books with an ID that are not fine-book-only. It loads the controller's data,
     * hands it the layout core, and reports the current chapter as a 1-based number (index + 1).
     */
    public void startChapAdvertise() {
        if (mBookProperty != null && this.mBookItem.mBookID != 0 && !isFineBookOnly()) {
            if (this.chapAdvManager == null) {
                this.chapAdvManager = new com.torbedor.iReader.chapadv.ChapterAdvController(String.valueOf(this.mBookItem.mBookID));
            }
            this.chapAdvManager.load();
            this.chapAdvManager.setReaderCore(this.mLayoutCore);
            this.chapAdvManager.onChapterChanged(getChapIndex() + 1);
        }
    }

    /**
     * Unlike the vote and advertisement paths, this does not check isFineBookOnly, so fine books
     * still refresh gift data.
     */
    public void loadDanMu(boolean forceRefresh, galvono.GiftResponse.GiftItem giftItem) {
        if (mBookProperty != null && this.mBookItem.mBookID != 0) {
            if (this.giftManager == null) {
                this.giftManager = new galvono.GalvoNoManager(String.valueOf(this.mBookItem.mBookID));
            }
            this.giftManager.refresh(forceRefresh, giftItem);
        }
    }

    /**
     * Refreshes vote data for the current chapter, which is passed 1-based like it is to the
     * advertisement controller.
     */
    public void loadChapterVote() {
        if (mBookProperty != null && this.mBookItem.mBookID != 0 && !isFineBookOnly()) {
            if (this.voteManager == null) {
                this.voteManager = new chapter.vote.VoteManager(String.valueOf(this.mBookItem.mBookID));
            }
            this.voteManager.refreshVotes(getChapIndex() + 1);
        }
    }

    /**
     * Registers this object as the chapter patch callback before the base open runs. It then
     * prunes the chapter cache and, when no cover path is set, adopts an existing cover file. The
     * base result is returned unchanged.
     */
    @Override
    protected int openBook() {
        this.mLayoutCore.setChapterPatchLoadCallback(this);
        int openBook = super.openBook();
        cleanOldChapFiles();
        String coverPathName;
        if (this.mBookItem.mCoverPath == null) {
            coverPathName = PATH.getCoverPathName(this.mBookItem.mFile);
            if (new File(coverPathName).exists()) {
                this.mBookItem.mCoverPath = coverPathName;
            }
        }
        return openBook;
    }

    /**
     * Builds the community-link footer page from the raw bbs_gateway template, filling in href,
     * imgsrc and content. Returns null when no text is stored under circle_read_chap_end_text,
     * when the template is empty, or when anything throws, because the catch swallows every
     * Throwable.
     */
    private JNIChapterPatchItem buildBbsItem() {
        JNIChapterPatchItem jNIChapterPatchItem = null;
        String string = SPHelper.getInstance().getString("circle_read_chap_end_text", null);
        if (!TextUtils.isEmpty(string)) {
            InputStream openRawResource = APP.getAppContext().getResources().openRawResource(R.raw.bbs_gateway);
            if (openRawResource != null) {
                try {
                    String readString = Util.readString(openRawResource);
                    if (!TextUtils.isEmpty(readString)) {
                        ArrayMap arrayMap = new ArrayMap();
                        arrayMap.put("href", (URL.URL_BOOK_BBS + this.mBookItem.mBookID + "&pk=client_com_end").replace("http://", "iReaderStore://"));
                        arrayMap.put("imgsrc", PATH.getCoverDir() + "bookfeed.png");
                        arrayMap.put("content", string);
                        byte[] bytes = TemplateUtils.replaceParams(readString, arrayMap).getBytes("utf-8");
                        if (bytes != null) {
                            // The first two fields are empty strings; only the rendered UTF-8
                            // bytes carry content.
                            jNIChapterPatchItem = new JNIChapterPatchItem("", "", bytes);
                        }
                    }
                } catch (Throwable th) {
                }
            }
        }
        return jNIChapterPatchItem;
    }

    @Override
    public List<JNIChapterPatchItem> loadChapterFooter(int i) {
        List<JNIChapterPatchItem> arrayList = new ArrayList();
        try {
            JNIChapterPatchItem buildBbsItem = buildBbsItem();
            if (buildBbsItem != null) {
                arrayList.add(buildBbsItem);
            }
            // Vote, gift and advertisement items need a nonzero book ID, and all three are skipped
            // in vertical layout.
            if (mBookProperty != null && mBookProperty.getBookId() != 0 && !app.reader.util.BookTypeUtil.isVerticalLayout()) {
                if (this.voteManager == null) {
                    this.voteManager = new chapter.vote.VoteManager(String.valueOf(this.mBookItem.mBookID));
                }
                // The vote manager takes a 1-based chapter number, so chapter index 0 is queried
                // as 1.
                JNIChapterPatchItem voteItem = this.voteManager.getVoteItem(i + 1);
                if (voteItem != null) {
                    voteItem.forbidSelfPage = true;
                    arrayList.add(voteItem);
                }
                if (this.chapAdvManager == null) {
                    this.chapAdvManager = new com.torbedor.iReader.chapadv.ChapterAdvController(String.valueOf(this.mBookItem.mBookID));
                }
                // The advertisement is fetched before the fine-book check. The gift manager
                // receives it whether or not a gift patch results.
                com.torbedor.iReader.chapadv.ChapAdvertise chapterAdvertise = this.chapAdvManager.getChapterAdvertise(i + 1);
                // Vote items added above still appear for fine-book-only books; only gifts and
                // advertisements are gated here.
                if (!isFineBookOnly()) {
                    if (this.giftManager == null) {
                        this.giftManager = new galvono.GalvoNoManager(String.valueOf(this.mBookItem.mBookID));
                    }
                    this.giftManager.setChapAdvertise(chapterAdvertise);
                    // Unlike the vote and advertisement lookups, the gift patch is requested with
                    // the 0-based index.
                    JNIChapterPatchItem chapterPatch = this.giftManager.getChapterPatch(i);
                    if (chapterPatch != null) {
                        arrayList.add(chapterPatch);
                        // Report the gift exposure once per chapter
                        if (this.lastGiftChapIndex != i) {
                            this.lastGiftChapIndex = i;
                            galvono.GiftEventTracker.reportGiftExpose(this.mBookItem.mBookID, this.mBookItem.mName);
                        }
                    } else if (chapterAdvertise != null) {
                        if (this.giftManager != null) {
                            // Author rank and author info from the gift manager are passed to the
                            // controller before the patch is built.
                            this.chapAdvManager.setAuthorCallbacks(this.giftManager.getAuthorRank(), this.giftManager.getAuthorInfo());
                        }
                        JNIChapterPatchItem buildPatchItem = this.chapAdvManager.buildPatchItem(chapterAdvertise);
                        if (buildPatchItem != null) {
                            arrayList.add(buildPatchItem);
                        }
                    }
                }
            }
        } catch (Throwable th) {
        }
        return arrayList;
    }

    // Clears the chapter directory when it holds too many files, checked at most once a week
    private void cleanOldChapFiles() {
        long lastTime = SPHelper.getInstance().getLong("chap_dir_checked_time", 0);
        long currentTimeMillis = System.currentTimeMillis();
        // Example: 604800000 ms is 7 × 24 × 3600 × 1000. The timestamp is saved before the files
        // are counted, so the next check waits a full interval even if counting or deleting
        // throws.
        if (currentTimeMillis - lastTime > 604800000) {
            SPHelper.getInstance().setLong("chap_dir_checked_time", currentTimeMillis);
            if (ScanTool.getFileCountInDir(PATH.getChapDir()) > MAX_CHAP_FILE_COUNT) {
                ScanTool.delFilesInDir(PATH.getChapDir());
            }
        }
    }

    /**
     * On pause, the controller's ensureAdvCache runs; on resume, its save runs. Both do nothing
     * until startChapAdvertise or loadChapterFooter has created the controller.
     */
    public void pauseChapAdvertise() {
        if (!isFineBookOnly() && this.chapAdvManager != null) {
            this.chapAdvManager.ensureAdvCache();
        }
    }

    public void resumeChapAdvertise() {
        if (!isFineBookOnly() && this.chapAdvManager != null) {
            this.chapAdvManager.save();
        }
    }

    /**
     * Passes the value through unchanged to toggleVote; does nothing before a vote manager exists.
     */
    public void notifyVoteChapter(int i) {
        if (!isFineBookOnly() && this.voteManager != null) {
            this.voteManager.toggleVote(i);
        }
    }

    /**
     * Tells the existing vote and advertisement managers the current 1-based chapter. Managers
     * that have not been created yet are not built here.
     */
    public void refreshChapterAds() {
        if (isFineBookOnly() || TextUtils.isEmpty(String.valueOf(this.mBookItem.mBookID))) {
            return;
        }
        if (this.voteManager != null) {
            this.voteManager.onChapterChanged(getChapIndex() + 1);
        }
        if (this.chapAdvManager != null) {
            this.chapAdvManager.onChapterChanged(getChapIndex() + 1);
        }
    }

    /**
     * Records a shown advertisement by key; any Exception from the controller is ignored.
     */
    public void dismissAdvertise(String str) {
        if (!isFineBookOnly() && this.chapAdvManager != null) {
            try {
                this.chapAdvManager.recordShow(str);
            } catch (Exception e) {
            }
        }
    }

    /**
     * True only when a book property exists and marks the book as a fine book not from EBK.
     */
    private boolean isFineBookOnly() {
        return mBookProperty != null && mBookProperty.isFineBookNotFromEbk;
    }

    /**
     * Returns false until a gift manager has been created by loadDanMu or loadChapterFooter.
     */
    public boolean hasGiftReady() {
        return this.giftManager != null && this.giftManager.isGiftEnabled();
    }
}
