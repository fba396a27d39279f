/*
 * Indexes one book's highlights in memory by chapter id, then by paragraph id, ending in a
 * ChapterHighLightHolder that owns that paragraph's highlights. The index is filled from the
 * database on construction and by reload, then kept current with addHighLight, removeHighLight and
 * removeById. Lookups walk the same two map levels. Holders and chapter maps stay in place after
 * they empty. clear drops the whole index, and lookups then return null until reload or the next
 * addHighLight rebuilds it.
 */
package com.torbedor.iReader.idea.bean;

import android.annotation.SuppressLint;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 单本书Highlight工具类
 */
public class BookHighLightMap {

    /**
     * Supplies its mID to reload and is passed to holders so they can build missing unique keys.
     */
    private BookItem bookItem;
    /**
     * key:章节 ID
     * key:段落 ID
     */
    private HashMap<Integer, HashMap<Double, ChapterHighLightHolder>> highLightMap;

    public BookHighLightMap(BookItem book) {
        bookItem = book;
        reload();
    }

    /**
     * 从数据库中加载
     */
    public void reload() {
        highLightMap = DBAdapter.getInstance().queryHighLightMap(bookItem.mID);
    }

    /**
     * 添加
     * @param highLight
     */
    @SuppressLint("UseSparseArrays")
    public void addHighLight(BookHighLight highLight) {
        if (!isValid(highLight)) {
            return;
        }
        // removeById searches every holder, so a highlight whose chapter or paragraph changed
        // moves to its new place instead of appearing in two.
        removeById(highLight.id);   //添加之前先移除已有的
        if (null == highLightMap) {
            highLightMap = new HashMap<Integer, HashMap<Double, ChapterHighLightHolder>>();
        }
        // Chapter and paragraph buckets are created on demand. The paragraph id is boxed to
        // Double, so later lookups must pass exactly the same value.
        HashMap<Double, ChapterHighLightHolder> chapterMap = highLightMap.get(highLight.mIdea.chapterId);
        if (null == chapterMap) {
            chapterMap = new HashMap<Double, ChapterHighLightHolder>();
            highLightMap.put(highLight.mIdea.chapterId, chapterMap);
        }
        ChapterHighLightHolder holder = chapterMap.get(highLight.mIdea.paragraphId);
        if (null == holder) {
            holder = new ChapterHighLightHolder();
            chapterMap.put(highLight.mIdea.paragraphId, holder);
        }
        holder.addHighLight(highLight);
    }

    /**
     * 删除
     * @param highLight
     */
    public void removeHighLight(BookHighLight highLight) {
        // Looks only in the holder at the highlight's current chapter and paragraph. If the
        // position changed after the highlight was added, removeById is the call that finds it.
        if (!isValid(highLight)) {
            return;
        }
        if (null == highLightMap) {
            return;
        }
        HashMap<Double, ChapterHighLightHolder> chapterMap = highLightMap.get(highLight.mIdea.chapterId);
        if (null == chapterMap) {
            return;
        }
        ChapterHighLightHolder holder = chapterMap.get(highLight.mIdea.paragraphId);
        if (null == holder) {
            return;
        }
        holder.removeHighLight(highLight);
    }

    /**
     * 清除 Highlight
     */
    public void removeById(long id) {
        if (null == highLightMap) {
            return;
        }
        // Scans every chapter and paragraph, because the id alone does not say where the highlight
        // is stored. Each holder visited also drops its cached first highlight, even when it did
        // not hold the id.
        Iterator<HashMap<Double, ChapterHighLightHolder>> chapterIteraotr = highLightMap.values()
                .iterator();
        while (chapterIteraotr.hasNext()) {
            HashMap<Double, ChapterHighLightHolder> chapter = chapterIteraotr.next();
            if (null == chapter) {
                continue;
            }
            Iterator<ChapterHighLightHolder> groupIterator = chapter.values()
                    .iterator();
            while (groupIterator.hasNext()) {
                ChapterHighLightHolder group = groupIterator.next();
                if (null == group) {
                    continue;
                }
                group.removeById(id);
            }
        }
    }

    public void clear() {
        highLightMap = null;
    }

    /**
     * 获取段落信息
     * @param chapterId
     * @return
     */
    public ChapterHighLightHolder getHolder(int chapterId, Double groupId) {
        // Returns null when the index is cleared or when the chapter or paragraph has no bucket.
        // groupId is matched by Double.equals.
        if (null == highLightMap) {
            return null;
        }
        HashMap<Double, ChapterHighLightHolder> groupMap = highLightMap.get(chapterId);
        if (null == groupMap) {
            return null;
        }
        return groupMap.get(groupId);
    }

    /**
     * 根据 id 查找
     * @param id
     * @return
     */
    public BookHighLight findById(long id) {
        // Returns the first match met in HashMap iteration order, or null. addHighLight removes
        // older copies by id, so one id should sit in only one holder.
        if (null == highLightMap) {
            return null;
        }
        Iterator<HashMap<Double, ChapterHighLightHolder>> chapterIteraotr = highLightMap.values()
                .iterator();
        while (chapterIteraotr.hasNext()) {
            HashMap<Double, ChapterHighLightHolder> chapter = chapterIteraotr.next();
            if (null == chapter) {
                continue;
            }
            Iterator<ChapterHighLightHolder> groupIterator = chapter.values()
                    .iterator();
            while (groupIterator.hasNext()) {
                ChapterHighLightHolder group = groupIterator.next();
                if (null == group) {
                    continue;
                }
                BookHighLight highLight = group.getById(id);
                if (null != highLight) {
                    return highLight;
                }
            }
        }
        return null;
    }

    /**
     * 根据卡片查询
     * @param chapterId：章节信息
     * @param groupId：段落信息
     * @param unique：唯一标识
     * @return
     */
    public BookHighLight findByUnique(int chapterId, Double groupId, String unique) {
        BookHighLight highLight = null;
        if (null == highLightMap) {
            return null;
        }
        // Unlike findById this needs the position. The holder then matches the unique key
        // case-insensitively.
        HashMap<Double, ChapterHighLightHolder> chapterMap = highLightMap.get(chapterId);
        if (null == chapterMap) {
            return null;
        }
        ChapterHighLightHolder holder = chapterMap.get(groupId);
        if (null == holder) {
            return null;
        }
        highLight = holder.findByUnique(bookItem, unique);
        return highLight;
    }

    /**
     * 重要位置全部异常的 bean 直接拒绝加入
     * @param highLight
     * @return
     */
    private boolean isValid(BookHighLight highLight) {
        // Example: a highlight whose mIdea.chapterId is 0 is rejected, so addHighLight and
        // removeHighLight do nothing for it.
        return !(null == highLight || null == highLight.mIdea || highLight.mIdea.chapterId == 0);
    }

}
