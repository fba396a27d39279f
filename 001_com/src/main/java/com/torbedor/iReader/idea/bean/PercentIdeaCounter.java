/*
 * Keeps per-book counts of ideas placed by percent, bucketed by chapter id and then by percent,
 * with a total and a private total per bucket. Counts come from PercentIdeaDao on construction and
 * by reload. addIdea, removeIdea and updateIdea adjust them in memory, and countBetween sums them
 * over a percent range. Buckets are never removed, so a bucket whose counts fall to zero stays in
 * the map.
 */
package com.torbedor.iReader.idea.bean;

import android.annotation.SuppressLint;

import com.torbedor.iReader.read.Book.BookItem;

import app.idea.PercentIdeaDao;

import java.util.HashMap;
import java.util.Iterator;

public class PercentIdeaCounter {

    public static final int MODE_ADD = 0;
    public static final int MODE_PRIVATE_REMOVE = 1;
    public static final int MODE_PRIVATE_ADD = 2;
    private BookItem bookItem;
    private HashMap<Integer, HashMap<Double, PercentCount>> chapterCounts;

    public PercentIdeaCounter(BookItem book) {
        bookItem = book;
        reload();
    }

    public void reload() {
        chapterCounts = PercentIdeaDao.getInstance()
                .countNotesByChapter(bookItem.mID);
    }

    /**
     * The argument order is end before start. Both ends are inclusive.
     */
    public int countBetween(int chapterId, Double endPercent, Double startPercent, final boolean isPrivate) {
        // The percent bounds are unboxed for the comparison, so neither may be null once the
        // chapter has buckets. Example: with buckets 0.1 (total 2) and 0.3 (total 1), start 0.1
        // and end 0.3 give 3. With isPrivate set, only privateTotal is added.
        int total = 0;
        if (null == chapterCounts) {
            return total;
        }
        HashMap<Double, PercentCount> chapterIdeas = chapterCounts.get(chapterId);
        if (null == chapterIdeas) {
            return total;
        }
        Iterator<Double> iterator = chapterIdeas.keySet()
                .iterator();
        Double percent;
        PercentCount holder;
        while (iterator.hasNext()) {
            percent = iterator.next();
            // Keys are compared with start and end as doubles.
            if (null == percent || !(percent >= startPercent && percent <= endPercent)) {
                continue;
            }
            holder = chapterIdeas.get(percent);
            if (null == holder) {
                continue;
            }
            total += isPrivate ? holder.privateTotal : holder.total;
        }
        return total;
    }

    @SuppressLint("UseSparseArrays")
    public void addIdea(PercentIdeaBean idea) {
        if (null == chapterCounts) {
            chapterCounts = new HashMap<Integer, HashMap<Double, PercentCount>>();
        }
        // Missing chapter and percent buckets are created here. removeIdea and updateIdea do
        // nothing when the bucket is absent.
        HashMap<Double, PercentCount> chapterMap = chapterCounts.get(idea.chapterId);
        if (null == chapterMap) {
            chapterMap = new HashMap<Double, PercentCount>();
            chapterCounts.put(idea.chapterId, chapterMap);
        }
        PercentCount holder = chapterMap.get(idea.percent);
        if (null == holder) {
            holder = new PercentCount();
            chapterMap.put(idea.percent, holder);
        }
        holder.total++;
        if (idea.isPrivate()) {
            holder.privateTotal++;
        }
    }

    public void removeIdea(PercentIdeaBean idea) {
        if (chapterCounts == null) {
            return;
        }
        HashMap<Double, PercentCount> chapterMap = chapterCounts.get(idea.chapterId);
        if (null == chapterMap) {
            return;
        }
        PercentCount holder = chapterMap.get(idea.percent);
        if (null == holder) {
            return;
        }
        // The privacy flag is read at removal time, so it must match the flag the idea had when it
        // was counted, or privateTotal drifts.
        holder.total--;
        if (idea.isPrivate()) {
            holder.privateTotal--;
        }
    }

    public void updateIdea(PercentIdeaBean idea, int mode) {
        if (chapterCounts == null) {
            return;
        }
        HashMap<Double, PercentCount> chapterMap = chapterCounts.get(idea.chapterId);
        if (null == chapterMap) {
            return;
        }
        PercentCount holder = chapterMap.get(idea.percent);
        if (null == holder) {
            return;
        }
        // MODE_ADD counts one more idea in an existing bucket. The two private modes change only
        // privateTotal and leave total as is, for an idea whose privacy is toggled. Other modes
        // are ignored.
        switch (mode) {
            case MODE_ADD:
                holder.total++;
                if (idea.isPrivate()) {
                    holder.privateTotal++;
                }
                break;
            case MODE_PRIVATE_REMOVE:
                holder.privateTotal--;
                break;
            case MODE_PRIVATE_ADD:
                holder.privateTotal++;
                break;
            default:
                break;
        }
    }

    public void clear() {
        chapterCounts = null;
    }

    public static class PercentCount {
        public int total;
        public int privateTotal;
    }
}
