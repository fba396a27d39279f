/*
 * Keeps the end time of a limited free period for each book id. The map is cached as a JSON file
 * under the internal cache directory and refreshed from a server request. The singleton loads the
 * file once when it is created, and setEndTime and removeBook rewrite the whole file through
 * saveAll only when the map actually changes. refresh sends every cached id through
 * requestFreeData; its listener clears the map in onStart, lets the response fill it again, then
 * stores today's date and saves in onSuccess. isInFreeTime and showRemainingTime check the same
 * map against Util.getServerTimeOrPhoneTime.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.sign.SignHelper;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreeLimitManager {
    private static FreeLimitManager instance;
    /**
     * Maps book id to end time, and every end time is multiplied by 1000 before it is compared
     * with the clock value. A concurrent map lets the network callback and other callers use it
     * without a shared lock.
     */
    private ConcurrentHashMap<String, Long> endTimes = new ConcurrentHashMap<>();
    /**
     * These short keys are used only in the cache file; the server response uses its own field
     * names.
     */
    private static final String KEY_BOOK_ID = "a";
    private static final String KEY_END_TIME = "b";
    /**
     * The file name is the integer hashCode of the literal, appended to the internal cache
     * directory path.
     */
    private static final String CACHE_FILE_PATH = PATH.getCacheDirInternal() + ".book_limit_free".hashCode();

    private FreeLimitManager() {
        // A missing or blank file leaves the map empty. Elements are read with optString and
        // optLong, so an element without a key yields an empty id or an end time of 0. A parse
        // error keeps the elements read before it.
        String strData = FILE.readPathContent(CACHE_FILE_PATH);
        LOG.I("FreeLimitManager", "readPathContent array.toString():" + strData);
        if (strData != null && !TextUtils.isEmpty(strData.trim())) {
            try {
                JSONArray array = new JSONArray(strData);
                int dataLength = array.length();
                for (int i = 0; i < dataLength; i++) {
                    JSONObject bookInfo = array.getJSONObject(i);
                    endTimes.put(bookInfo.optString(KEY_BOOK_ID), bookInfo.optLong(KEY_END_TIME));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static FreeLimitManager getInstance() {
        // Creates the instance lazily under the class lock and checks again inside it, so
        // concurrent first callers build only one instance.
        if (instance == null) {
            synchronized (FreeLimitManager.class) {
                if (instance == null) {
                    instance = new FreeLimitManager();
                }
            }
        }
        return instance;
    }

    public void setEndTime(String bookId, long endTime) {
        Long oldValue = endTimes.put(bookId, endTime);
        // Writes to disk only for a new id or a changed end time; putting the same value again
        // skips the file write.
        if (oldValue == null || endTime != oldValue) {
            saveAll();
        }
    }

    public void removeBook(String bookId) {
        if (endTimes.remove(bookId) != null) {
            saveAll();
        }
    }

    /**
     * 保存到本地
     */
    public void saveAll() {
        JSONArray array = new JSONArray();
        // Writes each entry as {a: id, b: endTime} and overwrites the cache file with the complete
        // array.
        Iterator<Map.Entry<String, Long>> iterator = endTimes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            String bookId = entry.getKey();
            Long discount_end_time = entry.getValue();
            JSONObject obj = new JSONObject();
            try {
                obj.put(KEY_BOOK_ID, bookId);
                obj.put(KEY_END_TIME, discount_end_time);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(obj);
        }
        FILE.writePathContent(CACHE_FILE_PATH, array.toString());
        LOG.I("FreeLimitManager", "saveAll array.toString():" + array.toString());
    }

    private boolean shouldRequestToday() {
        // True unless the date saved after the last successful refresh equals today's date,
        // compared ignoring case.
        return !SignHelper.getTodayDate().equalsIgnoreCase(SPHelperTemp.getInstance().getString("request_free_limit_date", ""));
    }

    public boolean isInFreeTime(String bookId) {
        Long endTime = endTimes.get(bookId);
        // An unknown id is never free. Example: a stored end time of 1000 counts as free while the
        // clock value is below 1,000,000.
        return endTime != null && Util.getServerTimeOrPhoneTime() < endTime * 1000;
    }

    public void requestFreeData(String bids, final FreeLimitListener listener) {
        HttpChannel mHttpChannel = new HttpChannel();
        mHttpChannel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase httpClient, int eventType, Object data) {
                // Only the three event codes below are handled; any other event is ignored.
                switch (eventType) {
                    case 5:
                        LOG.e("requestLimitFreeData data:" + data);
                        try {
                            data = (String) data;
                            JSONObject jsonObject = new JSONObject((String) data);
                            // A missing code reads as -1, so only an explicit code of 0 counts as
                            // success; any other code calls onError.
                            int code = jsonObject.optInt("code", -1);
                            if (code == 0) {
                                if (listener != null) {
                                    // onStart runs before any entry is parsed, so the listener in
                                    // refresh can drop the old entries and keep only the books in
                                    // this response.
                                    listener.onStart();
                                }
                                JSONObject bodyJson = jsonObject.optJSONObject("body");
                                JSONObject userJson = bodyJson.optJSONObject("userInfo");
                                boolean is_vip_user = false;
                                if (userJson != null) {
                                    is_vip_user = userJson.optInt("is_vip_user") == 1;
                                }
                                JSONArray bodyArray = bodyJson.optJSONArray("list");
                                int len = bodyArray == null ? 0 : bodyArray.length();
                                for (int j = 0; j < len; j++) {
                                    JSONObject contentObject = bodyArray.optJSONObject(j);
                                    if (contentObject != null) {
                                        boolean ret = contentObject.optInt("is_free") == 1
                                                && contentObject.optLong("discount_end_time") > 0;
                                        // A book is kept when it is free with a positive end time
                                        // and, for a VIP user, is not a VIP book. Example: is_free
                                        // 1, end 500, VIP user and is_vip_book 1 is dropped.
                                        // Entries go into the map but are not saved here; saving
                                        // is left to the listener.
                                        ret &= !is_vip_user || contentObject.optInt("is_vip_book") == 0;
                                        if (ret) {
                                            endTimes.put(contentObject.optString("bid"), contentObject.optLong("discount_end_time"));
                                        }
                                    }
                                }
                                if (listener != null) {
                                    listener.onSuccess();
                                }
                            } else {
                                if (listener != null) {
                                    listener.onError();
                                }
                            }
                        } catch (Exception e) {
                            // An exception while parsing is only printed, so neither onSuccess nor
                            // onError runs after it.
                            e.printStackTrace();
                        }
                        break;
                    case 0:
                        LOG.e("requestLimitFreeData EVENT_ON_ERROR data:" + data);
                        if (listener != null) {
                            listener.onError();
                        }
                        break;
                    case 10:
                        // The data of this event goes to Util.setServerTimeFromHeader and nothing
                        // else is done with it.
                        Util.setServerTimeFromHeader(data);
                        break;
                }
            }
        });
        try {
            // The ids are sent as a single form field, bids, in UTF-8. An encoding or post failure
            // is only printed, and no listener method is called for it.
            mHttpChannel.postBytes(URL.appendURLParam(URL.URL_BOOK_FREETIME), ("bids=" + bids).getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 刷新限免数据,一天只去刷新一次
     */
    public void refresh(boolean force) {
        // With force false, there is at most one successful refresh a day. A failed request stores
        // no date, so the next call tries again.
        if (force || shouldRequestToday()) {
            Iterator<Map.Entry<String, Long>> iterator = endTimes.entrySet().iterator();
            StringBuilder bIds = new StringBuilder();
            while (iterator.hasNext()) {
                Map.Entry<String, Long> entry = iterator.next();
                bIds.append(entry.getKey()).append(",");
            }
            // Removes the trailing comma, so ids 7 and 9 become "7,9". With no cached ids, no
            // request is made.
            if (bIds.length() > 0) {
                requestFreeData(bIds.deleteCharAt(bIds.length() - 1).toString(), new FreeLimitListener() {
                    @Override
                    public void onStart() {
                        // Clearing here rather than before the request keeps the old entries when
                        // the server answers with an error code.
                        endTimes.clear();
                    }

                    @Override
                    public void onSuccess() {
                        SPHelperTemp.getInstance().setString("request_free_limit_date", SignHelper
                                .getTodayDate());
                        saveAll();
                    }

                    @Override
                    public void onError() {

                    }
                });
            }
        }
    }

    /**
     * 提示本书的限免剩余时间
     */
    public boolean showRemainingTime(String bookId) {
        boolean z = false;
        Long endTime = endTimes.get(bookId);
        // Example: an interval of 90,061,000 ms gives day 1, hour 25 - 24 = 1, minute 1501 - 1440
        // - 60 = 1 and second 90061 - 86400 - 3600 - 60 = 1.
        if (endTime != null && endTime * 1000 > Util.getServerTimeOrPhoneTime()) {
            long intervalTime = endTime * 1000 - Util.getServerTimeOrPhoneTime();
            long day = intervalTime / (1000 * 3600 * 24);
            long hour = intervalTime / (1000 * 3600) - 24 * day;
            long minute = intervalTime / (1000 * 60) - 24 * day * 60 - 60 * hour;
            long second = intervalTime / (1000) - 24 * day * 60 * 60 - 60 * hour * 60 - 60 * minute;
            StringBuilder sb = new StringBuilder();
            sb.append("限免剩余时间：");
            // Only two units are shown: days and hours from one day up, hours and minutes from one
            // hour up, otherwise minutes and seconds.
            if (day >= 1) {
                sb.append(day).append("天").append(hour).append("小时");
            } else if (hour >= 1) {
                sb.append(hour).append("小时").append(minute).append("分钟");
            } else {
                sb.append(minute).append("分").append(second).append("秒");
            }
            // The text is posted through APP.sendMessageDelay. The method returns true only when
            // it has posted one, and false for an unknown or expired book.
            APP.sendMessageDelay(2, sb.toString(), 250);
            z = true;
        }
        return z;
    }

    /**
     * Callbacks for requestFreeData: onStart and then onSuccess on a code of 0, onError on a
     * non-zero code or on the error event.
     */
    public interface FreeLimitListener {
        void onStart();

        void onSuccess();

        void onError();
    }
}
