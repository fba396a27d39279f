/*
 * Per-book cache of how many ideas fall in each paragraph group of each chapter.
 * chapterGroupCounts holds counts rebuilt from fetched idea lists. dynamicGroupCounts holds
 * adjustments from local adds and removes. updateChapterIdeas writes the first map and clears the
 * matching entries in the second. Chapter id lists, fetched ideas and per-chapter address strings
 * sit alongside. The getters return the live collections, and no method here synchronizes on lock.
 */
package com.torbedor.iReader.idea.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class IdeaCache {
    /**
     * Public monitor for callers to synchronize on; nothing in this class uses it.
     */
    public Object lock = new Object();
    private String accessType;
    /**
     * Kept free of repeats by addChapterId, which checks contains first.
     */
    private ArrayList<Integer> chapterIds = new ArrayList<>();
    private TreeSet<Integer> sortedChapterIds = new TreeSet<>();
    // chapterId -> (groupId -> count)
    private ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> chapterGroupCounts = new ConcurrentHashMap<>();
    // chapterId -> (groupId -> count), updated by local changes
    private ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> dynamicGroupCounts = new ConcurrentHashMap<>();
    private ArrayList<ServerIdea> ideas = new ArrayList<>();
    //各章节cdn地址缓存
    private ConcurrentHashMap<Integer, String> cdnMap = new ConcurrentHashMap<>();

    public IdeaCache() {
    }

    public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> getChapterGroupCounts() {
        return chapterGroupCounts;
    }

    public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> getDynamicGroupCounts() {
        return dynamicGroupCounts;
    }

    public ArrayList<ServerIdea> getIdeas() {
        return ideas;
    }

    public void setAccessType(String accessType) {
        this.accessType = accessType;
    }

    public boolean containsChapter(int chapterId) {
        return chapterGroupCounts.containsKey(chapterId);
    }

    /**
     * Checks the chapter id list, which can differ from containsChapter's count map.
     */
    public boolean hasChapterId(int chapterId) {
        return chapterIds.contains(chapterId);
    }

    public void addSortedChapterId(int id) {
        sortedChapterIds.add(id);
    }

    public void addChapterId(int id) {
        if (!chapterIds.contains(id)) {
            chapterIds.add(id);
        }
    }

    public ArrayList<Integer> getChapterIds() {
        return chapterIds;
    }

    //动态更新段落计数
    public void updateGroupCount(int chapterId, double groupId, boolean add) {
        ConcurrentHashMap<Double, Integer> chapterGroups = dynamicGroupCounts.get(chapterId);
        if (chapterGroups == null) {
            chapterGroups = new ConcurrentHashMap<>();
            dynamicGroupCounts.put(chapterId, chapterGroups);
        }
        Integer groupCount = chapterGroups.get(groupId);
        groupCount = groupCount == null ? 0 : groupCount;
        groupCount += add ? 1 : -1;
        if (groupCount != 0) {
            chapterGroups.put(groupId, groupCount);
        } else {
            chapterGroups.remove(groupId);
        }
    }

    /**
     * Drops only the server-derived counts; dynamic adjustments for these chapters remain.
     */
    public void removeChapters(Integer... keys) {
        for (int i = 0; i < keys.length; i++) {
            chapterGroupCounts.remove(keys[i]);
        }
    }

    public void putAllGroupCounts(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> allGroupCounts) {
        if (allGroupCounts != null) {
            chapterGroupCounts.putAll(allGroupCounts);
        }
    }

    /**
     * Replaces the list reference, so later changes to the caller's list show through getIdeas.
     */
    public void setIdeas(ArrayList<ServerIdea> ideas) {
        this.ideas = ideas;
    }

    /**
     * The other cache's chapters are first removed from this cache's counts and then overwritten
     * by putAll. Its values win for shared keys, and the same applies to cdnMap.
     */
    public void mergeFrom(IdeaCache other) {
        if (other != null) {
            if (other.chapterIds != null) {
                chapterIds.addAll(other.chapterIds);
                for (int i = 0; i < other.chapterIds.size(); i++) {
                    chapterGroupCounts.remove(other.chapterIds.get(i));
                }
            }
            if (chapterGroupCounts == null) {
                chapterGroupCounts = other.chapterGroupCounts;
            } else if (other.chapterGroupCounts != null) {
                chapterGroupCounts.putAll(other.chapterGroupCounts);
            }
            if (other.sortedChapterIds != null && other.sortedChapterIds != null) {
                sortedChapterIds.addAll(other.sortedChapterIds);
            }
            if (cdnMap == null) {
                cdnMap = other.getCdnMap();
            } else if (other.getCdnMap() != null) {
                cdnMap.putAll(other.getCdnMap());
            }
        }
    }

    public ConcurrentHashMap<Integer, String> getCdnMap() {
        return cdnMap;
    }

    public void putCdnMap(HashMap<Integer, String> map) {
        if (map != null) {
            cdnMap.putAll(map);
        }
    }

    /**
     * For each group key in ideas, stores the list size as the count, or removes the key when the
     * list is null or empty. For example, a group with 3 ideas stores 3. The same group is then
     * removed from dynamicGroupCounts, so the new count replaces any local delta. Groups absent
     * from ideas keep their old counts.
     */
    public void updateChapterIdeas(int chapterId, HashMap<Double, ArrayList<ServerIdea>> ideas, int serverCount) {
        ConcurrentHashMap<Double, Integer> groupIdCount = chapterGroupCounts.get(chapterId);
        ConcurrentHashMap<Double, Integer> countBefore = dynamicGroupCounts.get(chapterId);
        if (groupIdCount == null) {
            groupIdCount = new ConcurrentHashMap<>();
            chapterGroupCounts.put(chapterId, groupIdCount);
        }
        Iterator<Double> iterator = ideas.keySet().iterator();
        while (iterator.hasNext()) {
            Double groupId = iterator.next();
            ArrayList<ServerIdea> groupIdea = ideas.get(groupId);
            int groupSize = groupIdea == null ? 0 : groupIdea.size();

            if (groupSize == 0) {
                groupIdCount.remove(groupId);
            } else {
                groupIdCount.put(groupId, groupSize);
            }

            if (countBefore != null) {
                countBefore.remove(groupId);
            }
        }
    }
}
