/*
 * A plain data holder with public fields and no behaviour. Each instance is one schedule entry for
 * one book, identified by scheduleId and versioned by scheduleVersion. Entries are ranked first by
 * priority and then by weight.
 */
package com.torbedor.iReader.chapadv;

/**
 * One chapter-end advertisement of a book, as the ad server schedules it: which chapters, when,
 * how often (showTimes per reading, sessionNum readings) and where its action leads.
 */
public class ChapAdvertise {
    public String bookId;
    public int scheduleId;
    public int scheduleVersion;
    public int priority;
    /**
     * Breaks a tie of priority: the higher weight is shown.
     */
    public int weight;
    public int adId;
    public String adType;
    public int chapterType;
    public String chapters;
    public int actionType;
    public String actionUrl;
    public long startTime;
    public long endTime;
    public long timestamp;
    public int showTimes;
    public int sessionNum;
    public String source;
}
