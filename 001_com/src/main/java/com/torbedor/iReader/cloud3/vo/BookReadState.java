/*
 * Snapshots the local bookmarks, highlights and ideas of one shelf item, keyed the way the cloud
 * keys them, so they can be compared with the cloud's versions. loadBook must run first: it fills
 * bookId, bookKey and the three maps. The get methods then turn each map into a list of
 * {uniquecheck, marktime} objects. Before loadBook, or after it returns false early, the maps are
 * null and the get methods return empty lists.
 */
package com.torbedor.iReader.cloud3.vo;

import cloud.dalvetec.AlreBexUtil;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import app.idea.PercentIdeaDao;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地一本书的书签、划线与想法，按 uniquecheck 记下修改时间与记录 id，用于与云端比对
 */
public class BookReadState {
    public long itemId;
    public int bookId;
    public String bookKey;
    /**
     * LinkedHashMap keeps the database order, so the version lists come out in that order. When
     * two records share a key, the later record's values stay, at the earlier record's position.
     */
    public LinkedHashMap<String, SyncTimestamps> bookMarkMap;
    public LinkedHashMap<String, SyncTimestamps> highLightMap;
    public LinkedHashMap<String, SyncTimestamps> ideaMap;

    public BookReadState(long itemId) {
        this.itemId = itemId;
    }

    /** 读出书与其记录；书不存在或没有唯一标识时返回 false */
    public boolean loadBook() {
        BookItem book = DBAdapter.getInstance().queryBook(itemId);
        if (book == null) {
            return false;
        }
        bookId = book.mBookID;
        bookKey = AlreBexUtil.getBookUnique(book);
        if (bookKey == null || bookKey.length() == 0) {
            return false;
        }
        bookMarkMap = new LinkedHashMap<String, SyncTimestamps>();
        ArrayList<BookMark> marks = DBAdapter.getInstance().queryBookMarksA(itemId);
        if (marks != null) {
            for (BookMark mark : marks) {
                // The key joins the book key with the mark's position, the same key BookSyncItem
                // attaches on upload, so a local mark and its uploaded copy match.
                bookMarkMap.put(AlreBexUtil.buildUniqueKey(bookKey, mark.mPositon), new SyncTimestamps(mark.mDate, mark.mID));
            }
        }
        highLightMap = new LinkedHashMap<String, SyncTimestamps>();
        ArrayList<BookHighLight> highLights = DBAdapter.getInstance().queryHighLightsList(itemId);
        if (highLights != null) {
            for (BookHighLight highLight : highLights) {
                // A highlight is keyed by the book key plus its start and end positions, so two
                // highlights over the same range collapse into one entry.
                highLightMap.put(AlreBexUtil.buildRangeUniqueKey(bookKey, highLight.positionS, highLight.positionE),
                        new SyncTimestamps(highLight.style, highLight.id));
            }
        }
        ideaMap = new LinkedHashMap<String, SyncTimestamps>();
        ArrayList<PercentIdeaBean> ideas = PercentIdeaDao.getInstance().queryByBook(itemId);
        if (ideas != null) {
            for (PercentIdeaBean idea : ideas) {
                // Ideas use their own stored unique as the key, with no book key added here.
                ideaMap.put(idea.unique, new SyncTimestamps(idea.style, idea.id));
            }
        }
        return true;
    }

    public List<JSONObject> getBookMarks() {
        return toVersionList(bookMarkMap);
    }

    public List<JSONObject> getHighLightList() {
        return toVersionList(highLightMap);
    }

    public List<JSONObject> getIdeaList() {
        return toVersionList(ideaMap);
    }

    /**
     * An entry whose JSON put fails is dropped silently. Only lastSyncTime is sent: a key "k" with
     * SyncTimestamps(1700, 5) gives {"uniquecheck":"k","marktime":1700}, and the 5 stays behind.
     */
    private static List<JSONObject> toVersionList(LinkedHashMap<String, SyncTimestamps> map) {
        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        if (map != null) {
            for (Map.Entry<String, SyncTimestamps> entry : map.entrySet()) {
                try {
                    JSONObject item = new JSONObject();
                    item.put("uniquecheck", entry.getKey());
                    item.put("marktime", entry.getValue().lastSyncTime);
                    list.add(item);
                } catch (JSONException e) {
                }
            }
        }
        return list;
    }
}
