/*
 * Holds the highlights of one paragraph, keyed by highlight id, and answers summary questions
 * about them: which one counts as first, how many carry remarks or notes, their joined remark
 * text, and whether any remark is private. It caches the entry judged first. Removals clear that
 * cache and isFirstHighLight rebuilds it on demand, so additions only adjust it while it is set.
 * Every query walks the map in HashMap order.
 */
package com.torbedor.iReader.idea.bean;

import android.text.TextUtils;

import cloud.dalvetec.AlreBexUtil;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.StringUtil;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 章节信息
 */
public class ChapterHighLightHolder {

    public static final int MODE_ADD = 0;
    public static final int MODE_REMOVE = 1;
    public static final int MODE_ADD_PRIVATE = 2;
    private HashMap<Long, BookHighLight> highLights = new HashMap<Long, BookHighLight>();
    /**
     * Highlight judged first by isFirstHighLight. Null means it must be computed again.
     */
    private BookHighLight firstHighLight;

    public void addHighLight(BookHighLight highLight) {
        if (null == highLight) {
            return;
        }
        // Re-adding an id replaces the old entry. The cache is only narrowed while it is set;
        // while it is null, the next isFirstHighLight call includes this entry anyway.
        highLights.put(highLight.id, highLight);
        if (null != firstHighLight) {
            if (core.comparePosition(highLight.positionE, firstHighLight.positionE) < 0) {
                //记录位置最靠前的一个 Idea
                firstHighLight = highLight;
            }
        }
    }

    public void removeHighLight(BookHighLight highLight) {
        if (null == highLight) {
            return;
        }
        removeById(highLight.id);
    }

    /**
     * 删除
     */
    public void removeById(long id) {
        // The cache is dropped whether or not the id was present, because the removed entry may
        // have been the cached one.
        firstHighLight = null;
        highLights.remove(id);
    }

    public boolean isFirstHighLight(BookHighLight highLight) {
        if (null == highLight) {
            return false;
        }
        if (null != firstHighLight) {
            return firstHighLight.id == highLight.id;
        }
        // When the paragraph holds nothing, any highlight is treated as first.
        if (null == highLights || highLights.size() <= 0) {
            return true;
        }
        Iterator<BookHighLight> iterator = highLights.values()
                .iterator();
        while (iterator.hasNext()) {
            // The first entry seeds the candidate whatever its remark; a seed with no remark yields
            // to any entry with one, and later entries with no remark are never considered.
            if (null == firstHighLight) {
                firstHighLight = iterator.next();
                continue;
            }
            BookHighLight compare = iterator.next();
            if (TextUtils.isEmpty(compare.remark)) {
                continue;
            }
            if (TextUtils.isEmpty(firstHighLight.remark)
                    || core.comparePosition(firstHighLight.positionE, compare.positionE) > 0) {
                //记录位置最靠前的一个 Idea
                firstHighLight = compare;
            }
        }
        // Example: visited in the order A (no remark), B, C, where B and C have remarks and
        // comparePosition(B.positionE, C.positionE) > 0. A seeds the cache, B replaces it because
        // it has a remark, C then replaces B, and only C answers true.
        return firstHighLight.id == highLight.id;
    }

    public int countNotes() {
        int size = 0;
        if (null == highLights || highLights.size() == 0) {
            return size;
        }
        Iterator<BookHighLight> iterator = highLights.values()
                .iterator();
        while (iterator.hasNext()) {
            BookHighLight h = iterator.next();
            if (null == h || TextUtils.isEmpty(h.remark) || null == h.mIdea) {
                continue;
            }
            // Only entries that have a remark and noteType 2 are counted. countRemarks below drops
            // the noteType test.
            if (h.mIdea.noteType == 2) {
                size++;
            }
        }
        return size;
    }

    public BookHighLight getById(long id) {
        if (null == highLights) {
            return null;
        }
        return highLights.get(id);
    }

    /**
     * 查找，需要根据 unicheck 实时匹配
     */
    public BookHighLight findByUnique(BookItem bookItem, String unicheck) {
        if (null == highLights || TextUtils.isEmpty(unicheck)) {
            return null;
        }
        Iterator<BookHighLight> iterator = highLights.values()
                .iterator();
        BookHighLight highLight;
        while (iterator.hasNext()) {      //匹配 unique 时，记得将 unique 补全
            highLight = iterator.next();
            // An entry without a stored unique gets one built from the book's unique key and its
            // start and end positions. The key is kept on the entry, so this search fills in keys
            // as a side effect.
            if (StringUtil.isEmpty(highLight.unique)) {
                highLight.unique = AlreBexUtil.buildRangeUniqueKey(AlreBexUtil.getBookUnique(bookItem), highLight.positionS, highLight.positionE);
            }
            // Matching ignores case and reads getUnique rather than the field filled above.
            if (unicheck.equalsIgnoreCase(highLight.getUnique())) {
                return highLight;
            }
        }
        return null;
    }

    /**
     * 统计 remark 个数
     */
    public int countRemarks() {
        int size = 0;
        if (null == highLights || highLights.size() == 0) {
            return size;
        }
        Iterator<BookHighLight> iterator = highLights.values()
                .iterator();
        while (iterator.hasNext()) {
            BookHighLight h = iterator.next();
            if (null == h || TextUtils.isEmpty(h.remark) || null == h.mIdea) {
                continue;
            }
            size++;
        }
        return size;
    }

    /**
     * Returns the live map, so changes a caller makes through it do not reset the first-highlight
     * cache.
     */
    public HashMap<Long, BookHighLight> getHighLights() {
        return highLights;
    }

    /**
     * 不区分是否隐私，用换行将 remark 拼接展示
     * @return
     */
    public String joinRemarks() {
        String result = null;
        // Returns null for an empty holder, but an empty string when entries exist and none of
        // them has a remark.
        if (null == highLights || highLights.size() == 0) {
            return result;
        }
        StringBuilder builder = new StringBuilder();
        Iterator<BookHighLight> iterator = highLights.values()
                .iterator();
        while (iterator.hasNext()) {
            BookHighLight h = iterator.next();
            if (null == h || TextUtils.isEmpty(h.remark)) {
                continue;
            }
            builder.append(h.remark)
                    .append("\n");
        }
        result = builder.toString();
        // Strips the separator after the last remark, so remarks a and b give a, a newline, then
        // b.
        if (result.endsWith("\n")) {
            result = result.substring(0, result.length() - "\n".length());
        }
        return result;
    }

    /**
     * 获取段落类型 无、公开、私有
     * @return
     */
    public int getRemarkType() {
        // Returns 0 when no entry has a remark, 1 as soon as any remarked entry is private, and 2
        // otherwise. Example: one public remark plus one entry without a remark gives 2. Private
        // entries without a remark are skipped and never yield 1.
        if (null == highLights || highLights.size() == 0) {
            return 0;
        }
        Iterator<BookHighLight> iterator = highLights.values()
                .iterator();
        BookHighLight highLight;
        boolean isAllEmpty = true;
        while (iterator.hasNext()) {
            highLight = iterator.next();
            if (null == highLight || TextUtils.isEmpty(highLight.remark)) {
                continue;
            }
            isAllEmpty = false;
            if (highLight.isPrivate()) {
                return 1;
            }
        }
        return isAllEmpty ? 0 : 2;
    }

}
