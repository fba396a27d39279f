/*
 * Keeps the weekly reading total, in minutes, shown on the shelf layout. It caches the figure in
 * SPHelperTemp under three keys: the fetch date, the minutes read and the total. refreshReadTime
 * picks a source by network state. Offline, it adds local reading minutes to the cached figure,
 * but only while the cached date still falls in the current week. Online, it shows
 * SignController's server figure and rewrites all three keys. reset and clearReadTimeCache both
 * restore the same three defaults.
 */
package com.torbedor.iReader.sign;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.Util;

import java.util.Calendar;
import java.util.Date;

/**
 * 一周合计的阅读时长数据管理
 */
public class WeekReadTimeHelper {
    private static final String DATE_PATTERN = "MM/dd/yyyy";
    private static final String KEY_WEEK_READ_DATE = "shelfReadDate";
    private static final String KEY_WEEK_READ_TIME = "shelfReadTime";
    private static final String KEY_WEEK_TOTAL_TIME = "shelfTotalTime";
    private static final int DEFAULT_READ_TIME = 0; // 默认阅读时长，默认为0
    private static final int DEFAULT_TOTAL_TIME = -1; // 默认总时长为-1
    private static final int MAX_WEEK_READ_TIME = 10080; // 一周的分钟数，阅读时长的上限值

    /**
     * 是否是本周时间
     *
     * @param time
     * @return
     */
    public static boolean isSameWeek(Date time) {
        boolean isSameWeek = false;
        // Only the week-of-year numbers of the current time and the given date are compared. A
        // null date gives false.
        Calendar week = Calendar.getInstance();
        week.setFirstDayOfWeek(Calendar.MONDAY);
        if (time != null) {
            Calendar current = Calendar.getInstance();
            Calendar compared = Calendar.getInstance();
            current.setTime(new Date());
            compared.setTime(time);
            if (current.get(Calendar.WEEK_OF_YEAR) == compared.get(Calendar.WEEK_OF_YEAR)) {
                isSameWeek = true;
            }
        }
        return isSameWeek;
    }

    /**
     * Forgets the cached week reading time, so the next refresh shows the server's figure.
     */
    public static void reset() {
        SPHelperTemp.getInstance().setLong(KEY_WEEK_READ_DATE, 0);
        SPHelperTemp.getInstance().setInt(KEY_WEEK_READ_TIME, DEFAULT_READ_TIME);
        SPHelperTemp.getInstance().setInt(KEY_WEEK_TOTAL_TIME, DEFAULT_TOTAL_TIME);
    }

    /**
     * 刷新阅读时长
     *
     * @param layout 书架阅读时长布局
     */
    public static void refreshReadTime(ReadTimeLayout layout) {
        if (layout != null) {
            // A network type of -1 takes the offline branch, which works from the cache. Any other
            // value takes the server branch.
            if (Device.getNetworkType() == -1) {
                int cacheReadTime = SPHelperTemp.getInstance().getInt(KEY_WEEK_READ_TIME, DEFAULT_READ_TIME);
                int cacheTotalTime = SPHelperTemp.getInstance().getInt(KEY_WEEK_TOTAL_TIME, DEFAULT_TOTAL_TIME);
                // When no date has been cached, the default of now counts as the current week.
                long cacheDate = SPHelperTemp.getInstance().getLong(KEY_WEEK_READ_DATE,
                        System.currentTimeMillis());
                /* 获取本地阅读时长（分钟） */
                long secondTime = Util.getLocalAllReadingTime() / 60;
                // secondTime already holds minutes after the division by 60. If it reaches
                // Integer.MAX_VALUE, it falls back to the weekly cap instead of overflowing the
                // int cast.
                int currReadTime = secondTime < Integer.MAX_VALUE ? (int) secondTime : MAX_WEEK_READ_TIME;
                boolean isSameWeek = isSameWeek(Util.transferLongToDate(DATE_PATTERN, cacheDate));
                if (isSameWeek) {
                    // Example: 100 cached minutes plus 3600 local seconds (60 minutes) gives 160.
                    // A sum above 10080 is clamped to 10080.
                    cacheReadTime += currReadTime;
                    /* 不超过一周的上限值 */
                    if (cacheReadTime > MAX_WEEK_READ_TIME) {
                        cacheReadTime = MAX_WEEK_READ_TIME;
                    }
                    layout.setReadTimeText(cacheReadTime);
                } else {
                    layout.showReadTimeError();
                    // Only the cached minutes are zeroed here. The cached date and total stay as
                    // they were.
                    SPHelperTemp.getInstance().setInt(KEY_WEEK_READ_TIME, DEFAULT_READ_TIME);
                }
            } else {
                // With no server data, 0 is shown and the cache is left untouched.
                ReadTimeActivityData readTimeData = SignController.getInstance().getReadTimeData();
                if (readTimeData == null) {
                    layout.setReadTimeText(DEFAULT_READ_TIME);
                } else {
                    // A negative server value shows as 0, and anything above 10080 is capped.
                    // Example: 12000 is shown and stored as 10080.
                    int currReadTime = readTimeData.readingTime >= 0 ? readTimeData.readingTime : DEFAULT_READ_TIME;
                    /* 不超过一周的上限值 */
                    if (currReadTime > MAX_WEEK_READ_TIME) {
                        currReadTime = MAX_WEEK_READ_TIME;
                    }
                    layout.setReadTimeText(currReadTime);

                    // A total of zero or less is stored as the weekly cap, 10080.
                    int currTotalTime = readTimeData.totalTime > 0 ? readTimeData.totalTime :
                            MAX_WEEK_READ_TIME;
                    // Stamping the date now lets a later offline refresh in this same week keep
                    // adding local minutes to the stored figure.
                    SPHelperTemp.getInstance().setLong(KEY_WEEK_READ_DATE, System.currentTimeMillis());
                    SPHelperTemp.getInstance().setInt(KEY_WEEK_READ_TIME, currReadTime);
                    SPHelperTemp.getInstance().setInt(KEY_WEEK_TOTAL_TIME, currTotalTime);
                }
            }
        }
    }

    /**
     * 判断时间是否过期
     *
     * @param strTime
     * @return
     */
    static boolean isExpired(String strTime) {
        // A string that does not parse with this pattern yields null, and the method then reports
        // false.
        Date strDate = Util.stringToDate(strTime, "yyyy-MM-dd HH:mm:ss");
        if (null != strDate) {
            long expireTime = strDate.getTime();
            // Only a time strictly before the server or phone time counts as expired, so an
            // exactly equal time does not.
            if (expireTime < Util.getServerTimeOrPhoneTime()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 清除缓存数据
     */
    static void clearReadTimeCache() {
        SPHelperTemp.getInstance().setLong(KEY_WEEK_READ_DATE, 0L); // 默认时间为1970/1/1星期四
        SPHelperTemp.getInstance().setInt(KEY_WEEK_READ_TIME, DEFAULT_READ_TIME);
        SPHelperTemp.getInstance().setInt(KEY_WEEK_TOTAL_TIME, DEFAULT_TOTAL_TIME);
    }
}
