/*
 * Measures time spent reading or listening to one item by adding up running intervals on the
 * uptime clock instead of ticking a timer. start opens an interval, pause folds it into
 * savedDuration, and finish computes the total. When the total is at least 30 s, finish reports a
 * "reading_time" event and a read task to TaskMgr, and in every case it then clears the state.
 * Started instances sit in a static list, so finishAllOnCrash can finish each of them with a crash
 * mark. The setters return this, so the book, type and chapters can be chained before start.
 */
package com.torbedor.iReader.task;

import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.tools.DATE;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 通过记录活动状态的开始和上次暂停时间算出当前阅读时间，而不是通过计时器
 */
public class ReadDuration implements ReadTimer {

    public static final int    MIN_VALID_DURATION = 30 * 1000;// 小于30秒不上报
    public static final String TYPE_READ          = "read";   // 看书
    public static final String TYPE_TTS           = "TTS";
    public static final String TYPE_LISTEN        = "listen"; // 听书
    public static final String TYPE_CLUB          = "club";   // 听课
    public static final String TYPE_ONLINE        = "online"; // 在线书
    public static final String TYPE_LOCAL         = "local";  // 非在线书

    /**
     * An instance is held here from start until finish. The list is static and unsynchronized.
     */
    private static List<ReadDuration> activeReads = new ArrayList<>();

    public String bookId;
    public String bookType;
    public String readType; // read listen club
    public String playType;
    public String programId;
    public int bookSource;

    public Set<String> chapterSet;

    /**
     * openBeginTime is wall-clock milliseconds from the first start of a session, and 0 means no
     * session is open. startTime and pauseTime are uptime milliseconds, and 0 means not running or
     * never paused.
     */
    public long openBeginTime;
    public long startTime;
    public long savedDuration;
    /**
     * resetState leaves readDuration, readType, playType and programId as they are, so these carry
     * over to the next session of the same instance.
     */
    public long readDuration;
    public long pauseTime;

    private ReadDuration() {
        chapterSet = new LinkedHashSet<>();

        bookId = "0";// 缺省值
        bookType = "";
        bookSource = -1;

        readType = "";
        playType = "";
        programId = "";

        openBeginTime = 0;
        startTime = 0;
        savedDuration = 0;
        readDuration = 0;
        pauseTime = 0;

        reset();
    }

    public static ReadDuration create() {
        return new ReadDuration();
    }

    public ReadDuration setReadType(String readType) {
        this.readType = readType;
        return this;
    }

    public ReadDuration setBookId(String bookId) {
        this.bookId = bookId;
        return this;
    }

    public ReadDuration setBookType(String type) {
        this.bookType = type;
        return this;
    }

    public ReadDuration setBookChapter(String bookId, String chapter) {
        this.setBookId(bookId);
        this.addChapter(chapter);
        return this;
    }

    public ReadDuration addChapter(String chapter) {
        if (!TextUtils.isEmpty(chapter)) {
            chapterSet.add(chapter);
        }
        return this;
    }

    public ReadDuration setPlay(final String playType, final String programId) {
        this.playType = playType;
        this.programId = programId;
        return this;
    }

    public ReadDuration setBookSource(int source) {
        bookSource = source;
        return this;
    }

    @Override
    public void reset() {
        resetState();
    }

    @Override
    public void start() {
        // A repeated start while running is ignored, so the open interval is not restarted and its
        // time is not lost.
        if (isRunning()) {
            return;
        }
        // After a pause of more than an hour, the old session is finished, and reported if long
        // enough, before a new one begins. finish also resets bookId and clears the chapters.
        if (isPauseExpired(pauseTime)) {
            finish(false);
        }
        // Set only on the first start of a session, so resuming after a pause keeps the original
        // begin time.
        if (openBeginTime == 0) {
            openBeginTime = DATE.getFixedTimeStamp();// 毫秒时间戳
        }

        startTime = uptime();

        if (TextUtils.isEmpty(bookId)) {
            bookId = "0";//为了阅读时间统计的需要，没有bid时，使用0作为缺省值
        }

        // ReadDuration does not override equals, so the check is by identity and prevents
        // duplicate entries.
        if (!activeReads.contains(this)) {
            activeReads.add(this);
        }
        logEvent("start", null);
    }

    @Override
    public void pause() {
        // Recorded even when not running, so a pause before any start still makes isPauseExpired
        // apply later.
        pauseTime = uptime();

        if (startTime == 0) { // 未开始的状态，无需进行计算
            return;
        }
        // Example: a start at uptime 10000 and a pause at 25000 add 15000. startTime then drops to
        // 0, so a second pause adds nothing.
        long currDurationTime = pauseTime - startTime;
        savedDuration += currDurationTime;// 累加本次开始到暂停的时长
        startTime = 0;

        logEvent("pause", null);
    }

    @Override
    public void finish(boolean onCrash) {
        // The map is null when no session was started or the total is under 30 s, and such
        // sessions are cleared without a report.
        ArrayMap<String, String> map = buildEventMap(onCrash);
        if (map != null) {
            BEvent.event("reading_time", map, false);
            // Integer division truncates, so 45500 ms becomes 45 s. bookType is passed as the
            // format argument.
            com.torbedor.iReader.task.TaskMgr.getInstance().addReadTask(bookId, bookType, (int) (readDuration / 1000), readType);// 上报阅读任务
            logEvent("event", map);
        }
        activeReads.remove(this);

        resetState();
    }

    public synchronized void resetState() {
        logEvent("clear", null);

        openBeginTime = 0;
        startTime = 0;
        savedDuration = 0;
        pauseTime = 0;

        bookId = "0";
        bookType = "";
        bookSource = -1;
        chapterSet.clear();//每次提交清空章节集合
    }

    private ArrayMap<String, String> buildEventMap(boolean onCrash) {
        if (openBeginTime == 0) return null;
        // Includes a still-open interval: with savedDuration 20000 and a start 15000 ms ago, the
        // total is 35000, which passes the 30000 threshold.
        readDuration = computeReadDuration();
        if (!isValidDuration(readDuration)) return null;

        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("begintime", String.valueOf(openBeginTime));
        map.put("readtime", String.valueOf(readDuration));
        map.put("bookid", bookId);
        map.put("tg", bookType);
        map.put("type", readType);
        map.put("cid", joinChapters());
        // src is omitted for the default source of -1.
        if (bookSource != -1) {
            map.put("src", String.valueOf(bookSource));
        }
        if (onCrash) {
            map.put("crash_mark", "true");
        }
        if (!TextUtils.isEmpty(playType)) {
            map.put("play_type", playType);
            ArrayMap<String, String> clickMap = new ArrayMap<>();
            // biz_type is set only for club or listen, and other read types send the click event
            // without it.
            if (TYPE_CLUB.equals(readType)) {
                clickMap.put("biz_type", "knowledge_pay");
            } else if (TYPE_LISTEN.equals(readType)) {
                clickMap.put("biz_type", "treader");
            }

            clickMap.put("page_type", "detail");
            clickMap.put("page_key", bookId);
            clickMap.put("cli_res_type", "eff_play");
            clickMap.put("play_mode", playType);
            clickMap.put("cli_res_id", programId);
            BEvent.clickEvent(clickMap, true, null);

        }
        return map;
    }

    /**
     * Joins in insertion order with duplicates dropped: chapters added as "3", "4", "3" give
     * "3,4".
     */
    private String joinChapters() {
        if (chapterSet.size() == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        int size = chapterSet.size();
        String[] arr = chapterSet.toArray(new String[size]);
        for (int i = 0; i < size; i++) {
            String c = arr[i];
            if (i != 0) {
                sb.append(",");
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private long uptime() {
        // uptimeMillis does not count deep sleep, so time with the device asleep is not added to
        // the reading time.
        return SystemClock.uptimeMillis();
    }

    private long computeReadDuration() {
        return startTime == 0 ? savedDuration : savedDuration + (uptime() - startTime);
    }

    private boolean isValidDuration(long duration) {
        return duration >= MIN_VALID_DURATION;
    }

    /**
     * 是否正在阅读
     */
    private boolean isRunning() {
        return startTime != 0;
    }

    /**
     * 暂停是否已经超过一小时
     */
    private boolean isPauseExpired(long pauseTime) {
        // 60 * 60 * 1000 is 3600000 ms, and a pauseTime of 0 means never paused.
        return pauseTime != 0 && (uptime() - pauseTime > 60 * 60 * 1000);
    }

    @Override
    public String toString() {
        return "ReadDuration{" +
                "mOpenBookBeginTime=" + openBeginTime +
                ", mBookId='" + bookId + '\'' +
                ", mProgramId='" + programId + '\'' +
                ", mBookType='" + bookType + '\'' +
                ", mReadType='" + readType + '\'' +
                ", mPlayType='" + playType + '\'' +
                ", mBeginTime=" + startTime +
                ", mSavedDuration=" + savedDuration +
                ", mReadDuration=" + readDuration +
                ", mPauseTime=" + pauseTime +
                ", mChapterSet=" + chapterSet +
                '}';
    }

    // 调试日志，当前为空实现
    private void logEvent(String debugInfo, Map map) {
    }

    public static void finishAllOnCrash() {
        // Iterates over a copy because finish removes each instance from activeReads, and removing
        // from the list being iterated would throw ConcurrentModificationException.
        for (ReadDuration rd : new ArrayList<>(activeReads)) {
            if (rd != null) {
                rd.finish(true);
            }
        }
    }

}
