/*
 * Holds the chapter or paint list of a batch-download screen and keeps three running selection
 * totals over it: the selected count, the count of selected items not yet owned as assets, and the
 * summed byte size. Each item carries a check status, where 0 is unselected, 1 is selected, and 2
 * marks an item that is downloaded or already queued. checkAll and check rebuild the totals from
 * scratch and skip items whose getCheckedStatus is 2. The update methods change item states and
 * decrement the totals one item at a time. updateTimeStamp separately rewrites the cached
 * paint-list file on a worker thread.
 */
package com.torbedor.iReader.batch.model;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.PaintListThread;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.core.download.logic.DownloadTask;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.threadpool.ThreadPoolHelper;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.ArrayList;
import java.util.List;

public class DownloadDataManager<T extends DownloadData> {
    /**
     * The UI reads this through getChapterList; the constructor stores the caller's list itself,
     * so changes made here show in the caller's list.
     */
    private List<T> chapterList;
    public static final String TAG = DownloadDataManager.class.getSimpleName();
    private String cartoonId;
    /**
     * Running totals; they are public and also settable, so callers may overwrite them between
     * rebuilds. mSelectStorageSpace sums file sizes parsed with Long.parseLong, and a blank size
     * counts as 0.
     */
    public int mSelectCount = 0;
    public int mNeedBuyCount = 0;
    public long mSelectStorageSpace = 0L;

    /**
     * A null list becomes an empty list, so every loop below can run without a null check.
     */
    public DownloadDataManager(List<T> data) {
        if (data != null)
            chapterList = data;
        else
            chapterList = new ArrayList<T>();
    }

    public List<T> getChapterList() {
        return chapterList;
    }

    /**
     * Sets the check state of one page of items and then recounts the whole list. Index 0 means
     * the whole list; index n means items (n-1)*30 up to n*30, clipped to the list size, so with
     * 45 items index 2 covers positions 30 to 44. Items outside the page keep their state but
     * still count if selected, and items whose getCheckedStatus is 2 are neither changed nor
     * counted.
     */
    public void checkAll(int index, boolean checked) {
        mSelectCount = 0;
        mNeedBuyCount = 0;
        mSelectStorageSpace = 0L;
        int start = 0;
        int end = 0;
        if (index == 0) {
            start = 0;
            end = chapterList.size();
        } else {
            start = (index - 1) * 30;
            end = Math.min(chapterList.size(), index * 30);
        }
        for (int i = 0; i < chapterList.size(); i++) {
            T t = chapterList.get(i);
            if (t.getCheckedStatus() != 2) {
                if (i >= start && i < end) {
                    t.mCheckStatus = checked ? 1 : 0;
                }
                if (t.mCheckStatus == 1) {
                    mSelectCount++;
                    // A size that is not blank but not a number makes Long.parseLong throw, which
                    // leaves the totals reset and only partly counted.
                    mSelectStorageSpace += StringUtil.isBlank(t.getFileSize()) ? 0 : Long.parseLong
                            (t.getFileSize());
                    if (!isItemAsset(t)) {
                        mNeedBuyCount++;
                    }
                }
            }
        }
    }

    /**
     * Recounts the totals from the current mCheckStatus values without changing any item, for use
     * after items were toggled one by one.
     */
    public void check() {
        mSelectCount = 0;
        mNeedBuyCount = 0;
        mSelectStorageSpace = 0L;
        for (int i = 0; i < chapterList.size(); i++) {
            T t = chapterList.get(i);
            if (t.getCheckedStatus() != 2 && t.mCheckStatus ==
                    1) {
                mSelectCount++;
                mSelectStorageSpace += StringUtil.isBlank(t.getFileSize()) ? 0 : Long.parseLong
                        (t.getFileSize());
                if (!isItemAsset(t)) {
                    mNeedBuyCount++;
                }
            }
        }
    }

    /**
     * Reports the tri-state of a page checkbox using the same page bounds as checkAll. It returns
     * 2 when every item in the range has status 2, which includes an empty range. It returns 1
     * when every other item is 1, and 0 otherwise. Example: statuses 2,1,1 give 1; statuses 2,1,0
     * give 0, and the loop stops at the 0.
     */
    public int getCheckedStatus(int index) {
        boolean leftIsAllChecked = true;
        boolean isAllHaveDownloaded = true;
        int start = 0;
        int end = 0;
        if (index == 0) {
            start = 0;
            end = chapterList.size();
        } else {
            start = (index - 1) * 30;
            end = Math.min(chapterList.size(), index * 30);
        }
        for (int i = start; i < end; i++) {
            T chapterBean = chapterList.get(i);
            if (chapterBean.getCheckedStatus() != 2) {
                isAllHaveDownloaded = false;
                if (chapterBean.getCheckedStatus() != 1) {
                    leftIsAllChecked = false;
                    break;
                }
            }
        }
        return !isAllHaveDownloaded ? (leftIsAllChecked ? 1 : 0) : 2;
    }

    /**
     * Replaces every item's asset flag: items whose chapter id is in the list become assets and
     * all others are cleared. A null list leaves the flags untouched. The autoboxed int chapter id
     * lets contains match Integer entries.
     */
    public void updateAsset(List<Integer> chapterIds) {
        if (chapterIds != null) {
            for (int i = 0; i < chapterList.size(); i++) {
                chapterList.get(i).setAsset(false);
                if (chapterIds.contains(chapterList.get(i).getChapterId())) {
                    chapterList.get(i).setAsset(true);
                }
            }
        }
    }

    private boolean isItemAsset(T bean) {
        return bean.isAsset();
    }

    /**
     * For each task, finds the first item matching its book and chapter id, sets it to 2 when
     * downloaded or 0 otherwise, and takes it out of the totals. A task with no matching item
     * changes nothing.
     */
    public void updateSelectionStatus(List<DownloadTask> tasks, boolean downloaded) {
        if (tasks != null) {
            for (DownloadTask task : tasks) {
                for (T t : chapterList) {
                    if (t.checkEquals(task.mBookId, task.mChapterId)) {
                        t.mCheckStatus = downloaded ? 2 : 0;
                        updateSelectionCounts(false, isItemAsset(t), t.getFileSize());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Adjusts the totals by one item. On removal, counts stop at zero and the size is subtracted
     * only while the byte total is positive. On adding, count 2, need-buy 1 and space 500 with a
     * non-asset of size "300" become 3, 2 and 800.
     */
    private void updateSelectionCounts(boolean checked, boolean isAsset, String fileSize) {
        if (!checked) {
            if (mSelectCount > 0) {
                mSelectCount--;
            }
            if (!isAsset && mNeedBuyCount > 0) {
                mNeedBuyCount--;
            }
            if (mSelectStorageSpace > 0) {
                mSelectStorageSpace -= StringUtil.isBlank(fileSize) ? 0 : Long.parseLong
                        (fileSize);
            }
        } else {
            mSelectCount++;
            if (!isAsset) {
                mNeedBuyCount++;
            }
            mSelectStorageSpace += StringUtil.isBlank(fileSize) ? 0 : Long.parseLong
                    (fileSize);
        }
    }

    /**
     * Flags only the first matching item as owned; the totals stay as they are until the next
     * recount.
     */
    public void updateAssetStatus(String bookId, int chapterId) {
        for (int i = 0; i < chapterList.size(); i++) {
            T t = chapterList.get(i);
            if (t.checkEquals(bookId, chapterId)) {
                t.setAsset(true);
                break;
            }
        }
    }

    /**
     * Marks only the first matching item as downloaded, leaving mCheckStatus and the totals
     * unchanged.
     */
    public void updateDownloadStatus(String bookId, int chapterId) {
        for (int i = 0; i < chapterList.size(); i++) {
            T t = chapterList.get(i);
            if (t.checkEquals(bookId, chapterId)) {
                t.setDownloaded();
                break;
            }
        }
    }

    /**
     * Re-syncs each item with the downloader and the disk. Items with an empty book id are
     * skipped, and a failure on one item is logged before the loop moves on to the next.
     * ChapterBean items consult BatchDownloaderManager, while CartoonPaint items check whether the
     * paint file exists and whether the paint is still downloading.
     */
    public void updateDownloadStatusOnResume() {
        for (T t : chapterList) {
            if (StringUtil.isEmpty(t.getBookId())) {
                continue;
            }
            try {
                if (t instanceof ChapterBean) {
                    // A non-numeric book id throws here and is caught at the end of the loop body.
                    int bookId = Integer.parseInt(t.getBookId());
                    boolean isDownloaded = BatchDownloaderManager.instance().isDownloaded(bookId,
                            t.getChapterId(), t.getType());
                    if (isDownloaded) {
                        t.setDownloaded();
                        t.mCheckStatus = 2;
                        continue;
                    }
                    boolean taskExist = BatchDownloaderManager.instance().isTaskExist(bookId, t
                            .getChapterId
                                    (), t.getType());
                    // Not downloaded: an existing task forces status 2, so the item cannot be
                    // selected again. Otherwise a status of 2 with no task falls back to 0, and a
                    // status of 0 or 1 is kept.
                    t.setNeedsDownload();
                    if (t.getCheckedStatus() != 2) {
                        // 只更新未下载完成的选中状态
                        t.mCheckStatus = taskExist ? 2 : t
                                .getCheckedStatus();
                    } else {
                        // 如果是已下载完成的，判断是否在下载中，更新选中状态
                        t.mCheckStatus = taskExist ? 2 :
                                0;
                    }
                } else if (t instanceof CartoonPaint) {
                    String paintPath = VoiceDownloadManager.getInstance().getPathProvider
                            (28).getAbkPath(t.getBookId(), t.getChapterId());
                    boolean isFile = FILE.isExist(paintPath);
                    if (isFile) {
                        // Captured before the status becomes 2, because afterwards the item no
                        // longer looks selected.
                        boolean wasSelected = t.getCheckedStatus() != 2 && t.mCheckStatus == 1;
                        t.setDownloaded();
                        t.mCheckStatus = 2;
                        // A selected paint that now exists on disk is removed from the selection totals.
                        if (wasSelected) {
                            updateSelectionCounts(false, isItemAsset(t), t.getFileSize());
                        }
                    } else {
                        // 当前图已在下载中，不再下载
                        boolean isDownloadingPaint = CartoonDownloadManager.getInstance()
                                .isPaintDownloading(t.getBookId(), t.getChapterId());
                        t.setNeedsDownload();
                        if (t.getCheckedStatus() != 2) {
                            t.mCheckStatus = isDownloadingPaint ? 2
                                    : t.getCheckedStatus();
                        } else {
                            t.mCheckStatus = isDownloadingPaint ? 2 :
                                    0;
                        }
                        // A paint that is still downloading is taken out of the totals. A paid one
                        // is flagged as an asset first, so the need-buy count is not decremented
                        // for it.
                        if (isDownloadingPaint) {
                            if (!((CartoonPaint) t).isFree) {
                                t.setAsset(true);
                            }
                            updateSelectionCounts(false, isItemAsset(t), t.getFileSize());
                        }
                    }
                }
            } catch (Exception e) {
                LOG.E(TAG, "error " + e.getMessage());
            }
        }
    }

    public void updateSelectionStatus(int bookId, int chapterId) {
        for (int i = 0; i < chapterList.size(); i++) {
            T t = chapterList.get(i);
            if (t.checkEquals(bookId, chapterId)) {
                t.mCheckStatus = 0;
                updateSelectionCounts(false, isItemAsset(t), t.getFileSize());
                break;
            }
        }
    }

    /**
     * Runs only when the id differs from the last one seen, so repeated calls for the same cartoon
     * write the file once. The worker reads the paint list, sets its timeStamp to now and writes
     * it back. A null parse clears the stored id, so the next call tries again.
     */
    public void updateTimeStamp(final String cartoonId) {
        if (StringUtil.isEmpty(this.cartoonId) || !this.cartoonId.equals(cartoonId)) {
            this.cartoonId = cartoonId;
            // 子线程更新时间戳
            ThreadPoolHelper.submit(new Runnable() {

                @Override
                public void run() {
                    // The task reads the field when it runs, not the parameter, so a later call
                    // with another id before this task starts makes it use the newer id.
                    String paintListPath = PATH.getPaintListPath(DownloadDataManager.this.cartoonId);
                    try {
                        ParserPaints paints = CartoonUtil.parsePaints(CartoonUtil
                                .readFileToString(paintListPath));
                        if (paints == null) {
                            DownloadDataManager.this.cartoonId = null;
                        } else {
                            paints.timeStamp = System.currentTimeMillis();
                            String tempPath = paintListPath + ".n";
                            String json = PaintListThread.toJson(paints);
                            // The order is delete the old file, write the .n file, then rename it
                            // onto the list path. Exceptions only print a stack trace, so the
                            // caller gets no signal.
                            FILE.deleteFileSafe(paintListPath);
                            FILE.writeFile(json.getBytes("UTF-8"), tempPath);
                            FILE.rename(tempPath, paintListPath);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public int getSelectCount() {
        return mSelectCount;
    }

    /**
     * Recounts selected and non-owned items directly from the list rather than using the running
     * totals. The need-buy result is also stored in mNeedBuyCount, but mSelectCount is left
     * unchanged. It returns {selected, needBuy}; for example, three selected items of which one is
     * owned give {3, 2}.
     */
    public int[] getHotFixSelectCount() {
        mNeedBuyCount = 0;
        int selectCount = 0;
        for (int i = 0; i < chapterList.size(); i++) {
            T t = chapterList.get(i);
            if (t.getCheckedStatus() != 2 && t.mCheckStatus ==
                    1) {
                selectCount++;
                if (!isItemAsset(t)) {
                    mNeedBuyCount++;
                }
            }
        }
        return new int[]{selectCount, mNeedBuyCount};
    }

    /**
     * Recomputes the selected bytes from the list without touching mSelectStorageSpace.
     */
    public long getHotFixSelectStorageSpace() {
        long hotFixStorageSpace = 0L;
        for (int i = 0; i < chapterList.size(); i++) {
            T t = chapterList.get(i);
            if (t.getCheckedStatus() != 2 && t.mCheckStatus ==
                    1) {
                hotFixStorageSpace += StringUtil.isBlank(t.getFileSize()) ? 0 : Long.parseLong
                        (t.getFileSize());
            }
        }
        return hotFixStorageSpace;
    }

    /**
     * Recounts instead of returning the field, and stores the result back into mNeedBuyCount.
     */
    public int getNeedBuyCount() {
        mNeedBuyCount = 0;
        for (int i = 0; i < chapterList.size(); i++) {
            T t = chapterList.get(i);
            if (t.getCheckedStatus() != 2 && t.mCheckStatus ==
                    1) {
                if (!isItemAsset(t)) {
                    mNeedBuyCount++;
                }
            }
        }
        return mNeedBuyCount;
    }

    public long getSelectStorageSpace() {
        return mSelectStorageSpace;
    }

    public void setSelectCount(int mSelectCount) {
        this.mSelectCount = mSelectCount;
    }

    public void setNeedBuyCount(int mNeedBuyCount) {
        this.mNeedBuyCount = mNeedBuyCount;
    }

    public void setSelectStorageSpace(long mSelectStorageSpace) {
        this.mSelectStorageSpace = mSelectStorageSpace;
    }
}
