/*
 * Keeps a map from asset id to an end time in seconds. The map is loaded once from a JSON file in
 * the internal cache directory when the singleton is built, and the whole file is rewritten after
 * each change. The file is an array of objects in which key "a" holds the id and key "b" holds the
 * end time. Checks compare endTime * 1000 with Util.getServerTimeOrPhoneTime() in milliseconds,
 * and showCountdownIfActive both posts a remaining-time message and removes entries whose time has
 * run out.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TempAssetManager {
    private static final String KEY_BOOK_ID = "a";
    private static final String KEY_END_TIME = "b";
    /**
     * The file name is the internal cache directory followed by the decimal String hash code of
     * ".temp_asset", which is the same on every run.
     */
    private static final String CACHE_FILE = PATH.getCacheDirInternal() + (".temp_asset").hashCode();
    /**
     * ConcurrentHashMap lets saveToFile iterate while other threads change entries; a write holds
     * whatever entries its iteration happened to see.
     */
    private ConcurrentHashMap<String, Long> endTimes = new ConcurrentHashMap<>();

    private static TempAssetManager INSTANCE;

    private TempAssetManager() {
        String strData = FILE.readPathContent(CACHE_FILE);
        LOG.I("TempAssetManager", "readPathContent array.toString():" + strData);
        // Missing, null or blank content leaves the map empty. A malformed element stops the loop
        // but keeps the entries read before it, and a missing "a" or "b" becomes an empty id or 0.
        if (strData != null && !TextUtils.isEmpty(strData.trim())) {
            try {
                JSONArray array = new JSONArray(strData);
                int dataLength = array.length();
                JSONObject bookInfo;
                for (int i = 0; i < dataLength; i++) {
                    bookInfo = array.getJSONObject(i);
                    endTimes.put(bookInfo.optString(KEY_BOOK_ID), bookInfo.optLong(KEY_END_TIME));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    public static TempAssetManager getInstance() {
        if (INSTANCE == null) {
            synchronized (TempAssetManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new TempAssetManager();
                }
            }
        }
        return INSTANCE;
    }

    public void updateEndTime(String assetId, long endTime) {
        // put returns the previous value, so the file is rewritten only for a new id or a changed
        // time; storing the same time again does no file I/O.
        Long oldValue = endTimes.put(assetId, endTime);
        if (oldValue == null || endTime != oldValue) {
            saveToFile();
        }
    }

    public void clearAll() {
        endTimes.clear();
        // Writes an empty array "[]", so the cleared state survives a restart.
        saveToFile();
    }

    public void removeBook(String assetId) {
        if (endTimes.remove(assetId) != null) {
            saveToFile();
        }
    }

    /**
     * Serialises the whole map and overwrites CACHE_FILE; every method that changes the map calls
     * this, so the file matches the map after each change.
     */
    public void saveToFile() {
        JSONArray array = new JSONArray();
        Iterator<Map.Entry<String, Long>> iterator = endTimes.entrySet()
                .iterator();
        Map.Entry<String, Long> entry;
        String bookId;
        Long discount_end_time;
        JSONObject obj;
        while (iterator.hasNext()) {
            entry = iterator.next();
            bookId = entry.getKey();
            discount_end_time = entry.getValue();
            obj = new JSONObject();
            try {
                obj.put(KEY_BOOK_ID, bookId);
                obj.put(KEY_END_TIME, discount_end_time);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(obj);
        }
        FILE.writePathContent(CACHE_FILE, array.toString());
        LOG.I("TempAssetManager", "saveAll array.toString():" + array.toString());
    }

    public boolean isWithinDeadline(String assetId) {
        Long endTime = endTimes.get(assetId);
        // Unknown ids return false; an id is within its deadline only while the current time in ms
        // is strictly below endTime * 1000.
        if (endTime != null && Util.getServerTimeOrPhoneTime() < endTime * 1000) {
            return true;
        }
        return false;
    }

    public boolean showCountdownIfActive(final String assetId) {
        boolean bookIsActive = false;
        Long endTime = endTimes.get(assetId);
        if (endTime != null && endTime * 1000 > Util.getServerTimeOrPhoneTime()) {
            // Example: an end time 90,061 s ahead gives intervalTime 90,061,000 ms, so day is 1,
            // hour is 25 - 24 = 1, minute is 1,501 - 1,440 - 60 = 1 and second is 1, and the text
            // shows days and hours: 1天1小时.
            long intervalTime = endTime * 1000 - Util.getServerTimeOrPhoneTime();
            long day = intervalTime / (1000 * 60 * 60 * 24);
            long hour = intervalTime / (1000 * 60 * 60) - day * 24;
            long minute = intervalTime / (1000 * 60) - day * 24 * 60 - hour * 60;
            long second = intervalTime / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - minute
                    * 60;
            StringBuilder sb = new StringBuilder();
            sb.append("限免剩余时间：");
            if (day >= 1) {
                sb.append(day).append("天").append(hour).append("小时");
            } else if (hour >= 1) {
                sb.append(hour).append("小时").append(minute).append("分钟");
            } else {
                sb.append(minute).append("分").append(second).append("秒");
            }
            // The text is sent with message code 2 after a 250 ms delay; this method does not
            // display it itself.
            APP.sendMessageDelay(2, sb.toString(), 250);
            bookIsActive = true;
        } else {
            // An entry at or past its end is removed and the file rewritten, so later checks for
            // it return false; an unknown id returns false without writing.
            if (endTime != null && endTime * 1000 <= Util.getServerTimeOrPhoneTime()) {
                removeBook(assetId);
            }
        }
        return bookIsActive;
    }
}
