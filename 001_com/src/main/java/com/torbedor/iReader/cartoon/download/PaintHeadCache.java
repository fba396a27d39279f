/*
 * Remembers, per cartoon, the head URLs of chapters whose download is not finished yet, in memory
 * and in a per-user text file. addChapter fills the memory map, both from
 * DownloadTaskQueue.addTasks and from loadFromFile. save and saveToFile write one cartoon's map to
 * disk, and restore reads it back while skipping chapters already downloaded. The file name joins
 * the cartoon id and the account's user name, so each account keeps its own list. Memory changes
 * such as removeChapter reach disk only on the next save.
 */
package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 当前类是用来保存还没有下载完成的眉头的地址
 */
public class PaintHeadCache {
    private static PaintHeadCache instance;

    private static final String SEPARATOR = "###";

    /**
     * Cartoon id to chapter id to head URL; the LinkedHashMap keeps insertion order, which becomes
     * the line order in the file.
     */
    private ConcurrentHashMap<String, LinkedHashMap<Integer, String>> cache = new ConcurrentHashMap<String, LinkedHashMap<Integer, String>>();

    private PaintHeadCache() {

    }

    /**
     * Creates the instance on first call; the second check inside the lock stops two callers that
     * both saw null from creating two instances.
     */
    public static PaintHeadCache getInstance() {
        if (instance == null) {
            synchronized (PaintHeadCache.class) {
                if (instance != null)
                    return instance;
                instance = new PaintHeadCache();
            }

        }
        return instance;
    }

    public void restore(String cartoonId) {
        loadFromFile(cartoonId);
    }

    /**
     * Saving after the removal finds no entries and so deletes the cartoon's file.
     */
    public void removeCartoon(String cartoonId) {
        cache.remove(cartoonId);
        saveToFile(cartoonId);
    }

    /**
     * Changes memory only; the file keeps the chapter until the next save.
     */
    public void removeChapter(String cartoonId, int chapterId) {
        LinkedHashMap<Integer, String> linkedHashMap = null;
        if (cache.containsKey(cartoonId)) {
            linkedHashMap = cache.get(cartoonId);
        }
        if (null != linkedHashMap) {
            linkedHashMap.remove(chapterId);
        }
    }

    /**
     * Empty URLs are ignored and the first URL stored for a chapter wins; later ones are dropped.
     */
    public void addChapter(String cartoonId, int chapterId, String headURL) {
        if (StringUtil.isEmpty(headURL)) {
            return;
        }
        LinkedHashMap<Integer, String> linkedHashMap = null;
        if (!cache.containsKey(cartoonId)) {
            linkedHashMap = new LinkedHashMap<Integer, String>();
            cache.put(cartoonId, linkedHashMap);
        } else {
            linkedHashMap = cache.get(cartoonId);
        }
        if (linkedHashMap.containsKey(chapterId)) {
            return;
        }
        linkedHashMap.put(chapterId, headURL);
    }

    public void save(String cartoonId) {
        saveToFile(cartoonId);
    }

    /**
     * Returns "" for an unknown cartoon and null for an unknown chapter of a known cartoon.
     */
    public String getChapterUrl(String cartoonId, int chapterId) {
        String result = "";
        if (cache.containsKey(cartoonId)) {
            result = cache.get(cartoonId).get(chapterId);
        }
        return result;
    }

    /**
     * Returns the live map held in the cache, or null for an unknown cartoon.
     */
    public LinkedHashMap<Integer, String> getChapters(String cartoonId) {
        return cache.get(cartoonId);
    }

    /**
     * Writes one line per chapter as id###url, e.g. chapter 12 with URL u becomes "12###u", in the
     * map's insertion order.
     */
    public void saveToFile(String cartoonId) {
        String cartoonUrlDir = PATH.getPaintHeadURLDir();
        String cartoonURLPath = cartoonUrlDir + "icu_" + cartoonId + "_" + Account.getInstance().getUserName();
        if (!FILE.isDirExist(cartoonUrlDir)) {
            FILE.createDir(cartoonUrlDir);
        }
        LinkedHashMap<Integer, String> mURLs = cache.get(cartoonId);
        // A missing or empty map deletes the file instead of writing an empty one.
        if (mURLs != null && mURLs.size() > 0) {
            File file = new File(cartoonURLPath);
            BufferedWriter bw = null;
            try {
                bw = new BufferedWriter(new FileWriter(file));
                file.createNewFile();
                String url;
                String content;
                Iterator<Map.Entry<Integer, String>> iterator = mURLs.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Integer, String> entry = iterator.next();
                    url = entry.getValue();
                    content = entry.getKey() + SEPARATOR + url;
                    bw.write(content);
                    bw.newLine();
                }
            } catch (IOException e) {
                // A write error stops writing; lines already written stay, and the writer is
                // closed in finally.
                return;
            } finally {
                FILE.close(bw);
            }
        } else {
            FILE.delete(cartoonURLPath);
        }
    }

    /**
     * Each line is split on ###, and a line with other than two parts is skipped, so a URL
     * containing ### is lost. A missing file or read error ends loading with what was read so far.
     */
    public void loadFromFile(String cartoonId) {
        String cartoonURLPath = PATH.getPaintHeadURLDir() + "icu_" + cartoonId + "_" + Account.getInstance().getUserName();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(cartoonURLPath));
            String line = "";
            while ((line = reader.readLine()) != null) {
                if (StringUtil.isEmpty(line)) {
                    continue;
                }
                String[] strs = line.split(SEPARATOR);
                if (strs.length == 2) {
                    int chapterId = Integer.parseInt(strs[0]);
                    String headURL = strs[1];
                    String cartoonPath = PATH.getPaintPath(cartoonId, String.valueOf(chapterId));
                    // 已下载完成的不再加入
                    if (FILE.isExist(cartoonPath)) {
                        continue;
                    }
                    addChapter(cartoonId, chapterId, headURL);
                }
            }
        } catch (IOException e) {

        }
    }

}
