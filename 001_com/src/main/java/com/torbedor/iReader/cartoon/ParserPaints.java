/*
 * Chapter list of one cartoon plus its book attributes, serving as one item of download data. The
 * list is guarded by its own lock for adding, marking and counting; download progress is counted
 * from paints whose status equals FINISH. Two instances match by cartoon id only, and compareTo
 * puts the newer timeStamp first.
 */
package com.torbedor.iReader.cartoon;

import android.support.annotation.NonNull;

import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.voice.down.DownloadStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 书籍章节属性
 *
 */
public class ParserPaints extends DownloadData<ParserPaints> implements Serializable,
                                                                        Comparable<ParserPaints> {
    /**
     * Final so its monitor stays fixed; getPaints returns this live list.
     */
    private final List<CartoonPaint> mList = new ArrayList<>();
    public int count;
    public String mCartoonName;
    public long timeStamp;
    public long storageSpace;
    public String mCartoonAuthor;
    public String mCartoonId;
    /**
     * Package-private: set inside this package and read by PaintListThread.toJson.
     */
    String mCartoonStatus;
    int mCartoonTotalPaint;
    int mVersion;

    protected ParserPaints() {
    }

    protected void add(CartoonPaint paint) {
        synchronized (mList) {
            mList.add(paint);
        }
    }

    /**
     * Inserts all given paints at pos, shifting later entries; PaintListThread uses pos 0 to put
     * local chapters first.
     */
    protected void add(int pos, List<CartoonPaint> paints) {
        synchronized (mList) {
            mList.addAll(pos, paints);
        }
    }

    /**
     * 获取漫画章节列表
     *
     * @return 漫画章节列表
     */
    public List<CartoonPaint> getPaints() {
        synchronized (mList) {
            return mList;
        }
    }

    /**
     * 获取漫画章节列表的大小
     *
     * @return 漫画章节列表的大小
     */
    public int getSize() {
        synchronized (mList) {
            return mList.size();
        }
    }

    /**
     * 根据章节id标记对应章节已下载
     *
     * @param chapterId 章节id
     */
    public void markAsDownloaded(int chapterId) {
        synchronized (mList) {
            for (CartoonPaint paint : mList) {
                if (paint.getChapterId() == chapterId) {
                    paint.mStatus = DownloadStatus.FINISH;
                    break;
                }
            }
        }
    }

    public int getDownloadedSize() {
        int size = 0;
        synchronized (mList) {
            for (CartoonPaint paint : mList) {
                // A null status is skipped, so only FINISH counts.
                if (paint.mStatus != null && DownloadStatus.FINISH.equals(paint.mStatus)) {
                    size++;
                }
            }
        }
        return size;
    }

    /**
     * 已下载章节占用的存储空间
     *
     * @return 已下载章节占用的存储空间
     */
    public long getDownloadedStorageSpace() {
        long size = 0;
        synchronized (mList) {
            for (CartoonPaint paint : mList) {
                if (paint.mStatus != null && DownloadStatus.FINISH.equals(paint.mStatus)) {
                    size += paint.mPaintSize;
                }
            }
        }
        return size;
    }

    /**
     * 获得书籍id
     *
     * @return 书籍id
     */
    public String getCartoonId() {
        return mCartoonId;
    }

    /**
     * 设置书籍id
     */
    public void setCartoonId(String id) {
        mCartoonId = id;
    }

    /**
     * 检测是否相等
     *
     * @param property 检测的属性
     * @return true，相等；false，不相等
     */
    @Override
    public boolean checkEquals(ParserPaints property) {
        if (!(StringUtil.isEmpty(mCartoonId) || property == null || StringUtil.isEmpty(property.mCartoonId))) {
            if (mCartoonId.equals(property.mCartoonId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Descending by timeStamp: with this at 10 and another at 20 it returns 1, so this sorts after
     * the newer one.
     */
    @Override
    public int compareTo(@NonNull ParserPaints another) {
        if (another.timeStamp > timeStamp) {
            return 1;
        } else if (another.timeStamp == timeStamp) {
            return 0;
        }

        return -1;
    }

    @Override
    public String getBookId() {
        return mCartoonId;
    }

    @Override
    public String getBookName() {
        return mCartoonName;
    }

    /**
     * The object stands for a whole book, so chapter id and type report 0 and chapter name null.
     */
    @Override
    public int getChapterId() {
        return 0;
    }

    @Override
    public String getChapterName() {
        return null;
    }

    @Override
    public int getType() {
        return 0;
    }

    /**
     * paintId is ignored; only the book id is compared, and empty ids never match.
     */
    @Override
    public boolean checkEquals(String bookId, int paintId) {
        if (!(StringUtil.isEmpty(bookId) || StringUtil.isEmpty(mCartoonId))) {
            if (bookId.equals(mCartoonId)) {
                return true;
            }
        }

        return false;
    }
}
