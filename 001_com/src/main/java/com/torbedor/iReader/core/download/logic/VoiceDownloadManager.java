/*
 * Holds, as a process-wide singleton, one AlbumFileManager and one AlbumPathProvider for each of
 * categories 26, 27 and 28, and hands them out through getFileManager and getPathProvider. The
 * rest of the class migrates legacy download lists. migrateOldTasks reads the old XML list of
 * categories 26 and 27 and turns each entry into a DownloadTask through the album and chapter info
 * files. Those files are converted to the new layout on the way if needed. The results are merged
 * into what DownloadTaskDao already holds, without repeating a book/chapter pair, and the old list
 * files are deleted before the result is saved. Album and chapter info read along the way is kept
 * in two maps keyed by file path, so many entries of one album parse its files only once.
 */
package com.torbedor.iReader.core.download.logic;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.batch.model.ClubAlbumItem;
import com.torbedor.iReader.batch.model.ClubAudioItem;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.cartoon.download.CartoonPathProvider;
import com.torbedor.iReader.cartoon.download.EmptyCartoonBatchDownloadCallback;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.entity.MediaBookItem;
import com.torbedor.iReader.voice.entity.MediaChapterItem;
import com.torbedor.iReader.voice.util.DiskCache;
import app.trends.ChapterXmlParser;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Description: 听书下载管理器
 */
public class VoiceDownloadManager {
    public static final String TAG = VoiceDownloadManager.class.getSimpleName();
    /**
     * 专辑频道缓存容量
     */
    private static final int CACHE_MAX_COUNT = 1000;
    /**
     * Passed with CACHE_MAX_COUNT to the DiskCache that writeLegacyFile builds; what the limit
     * does is decided inside DiskCache.
     */
    private static final int CACHE_MAX_VERSION = 10;
    /**
     * volatile so that the double-checked lock in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile VoiceDownloadManager instance;

    /**
     * 专辑信息, key : path, value : info
     */
    private Map<String, VoiceAlbumInfo> albumInfoCache;
    /**
     * 节目信息, key : path, value : info
     */
    private Map<String, List<ChapterBean>> chapterCache;

    /**
     * Each category has its own manager/provider pair, built once in the constructor and picked by
     * the category switch in getFileManager and getPathProvider.
     */
    private AlbumFileManager clubFileManager;
    private AlbumPathProvider clubPathProvider;
    private AlbumFileManager voiceFileManager;
    private AlbumPathProvider voicePathProvider;

    private AlbumFileManager cartoonFileManager;
    private AlbumPathProvider cartoonPathProvider;

    private VoiceDownloadManager() {
        // Entries are only ever added in this class, never removed, so both caches last as long as
        // the singleton.
        albumInfoCache = new LinkedHashMap<>();
        chapterCache = new LinkedHashMap<>();
        clubFileManager = new OfflineDownloadStore();
        clubPathProvider = new DefaultAlbumPathProvider();
        voiceFileManager = new VoiceCacheStore();
        voicePathProvider = new VoicePathProvider();
        cartoonFileManager = new EmptyCartoonBatchDownloadCallback();
        cartoonPathProvider = new CartoonPathProvider();
    }

    /**
     * Double-checked locking: the outer check skips the lock once an instance exists, and the
     * inner check under the lock stops two threads that both saw null from each building one.
     */
    public static VoiceDownloadManager getInstance()
    {
        if (instance == null)
        {
            synchronized (VoiceDownloadManager.class)
            {
                if (instance == null)
                {
                    instance = new VoiceDownloadManager();
                }
            }
        }

        return instance;
    }

    /**
     * 迁移老的下载列表数据
     */
    @Deprecated
    void migrateOldTasks() {
        try {
            // Category 26's map is put into category 27's last, so when both old lists map the
            // same media file path, the entry from 26 wins.
            Map<String, DownloadTask> oldVoiceList = loadLegacyTasks(26);
            Map<String, DownloadTask> oldTotalList = loadLegacyTasks(27);
            oldTotalList.putAll(oldVoiceList);
            if (!oldTotalList.isEmpty()) {
                List<DownloadTask> convertedList = new ArrayList<>(oldTotalList.values());
                // Tasks already in the new store come first, and converted tasks are appended
                // after them.
                List<DownloadTask> newDownList = DownloadTaskDao.getInstance().loadAll();
                // 去重
                for (DownloadTask task : convertedList) {
                    // A converted task is skipped if a stored task has the same book id and
                    // chapter id; for example, a stored (5,3) blocks an old (5,3) but not an old
                    // (5,4).
                    boolean isTaskExist = false;
                    for (DownloadTask dt : newDownList) {
                        if (dt.mBookId == task.mBookId && dt.mChapterId == task.mChapterId) {
                            isTaskExist = true;
                            break;
                        }
                    }

                    if (!isTaskExist) {
                        newDownList.add(task);
                    }
                }

                // Runs only when at least one old entry converted; both old list files are deleted
                // before the merged list is written.
                saveMigratedTasks(voicePathProvider.getDownListPath(), clubPathProvider.getDownListPath(), newDownList);
            }
        } catch (Exception e) {
            // Any exception from reading, converting or saving is logged and swallowed, so the
            // caller never sees a migration failure.
            LOG.E(TAG, "migrateDownloadTaskSilently出错 " + e.getMessage());
        }
    }

    private void saveMigratedTasks(String toDeleteVoicePath, String toDeleteClubPath, List<DownloadTask> toSaveTasks) {
        // 删除之前老的下载列表数据
        FILE.deleteFileSafe(toDeleteVoicePath);
        FILE.deleteFileSafe(toDeleteClubPath);
        // saveAll takes an ArrayList, so the list, which is the one from loadAll() with old tasks
        // appended, is cast.
        DownloadTaskDao.getInstance().saveAll((ArrayList<DownloadTask>) toSaveTasks);
    }

    /**
     * 读取老的下载列表文件数据
     */
    @Deprecated
    public Map<String, DownloadTask> loadLegacyTasks(int category) throws Exception {
        Map<String, DownloadTask> map = new LinkedHashMap<>();

        // getPathProvider throws a RuntimeException for any category other than 26, 27 or 28.
        String path = getPathProvider(category).getDownListPath();


        // 解析
        if (FILE.isExist(path)) {
            // Parses the old list as XML and reads each DownTasker element under the root; a
            // missing book_id, chapter_id or file_size attribute comes back as an empty string,
            // and parsing it throws out of this method.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = null;
            doc = builder.parse(new File(path));
            NodeList nodes = doc.getDocumentElement().getElementsByTagName("DownTasker");
            Element element = null;
            for (int i = 0; i < nodes.getLength(); i++) {
                element = (Element) nodes.item(i);
                int bookId = Integer.parseInt(element.getAttribute("book_id"));
                int chapterId = Integer.parseInt(element.getAttribute("chapter_id"));// 章节id
                long size = Long.parseLong(element.getAttribute("file_size"));// 音频文件大小
                DownloadTask item = loadLegacyTask(bookId, chapterId, category);
                if (item != null) {
                    item.mFileSize = size;
                    // Entries whose info files are missing or do not list the chapter give null
                    // and are dropped; the rest are keyed by media file path, so a later element
                    // with the same path replaces an earlier one.
                    map.put(item.mMediaFilePath, item);
                }
            }
        }

        return map;
    }

    /**
     * 读取老的下载任务数据信息
     */
    @Deprecated
    private DownloadTask loadLegacyTask(int bookId, int chapterId, int category) throws Exception {
        // 读取老的数据并转移
        DownloadTask task = null;

        // Prefers the new-format info pair and falls back to the legacy files only when neither
        // new file exists; if just one of the new pair exists, the result is null.
        String bookInfoPath = getPathProvider(category).getBkInfoPath(String.valueOf(bookId));
        String chaptersInfoPath = getPathProvider(category).getCpInfoPath(String.valueOf(bookId));
        if (FILE.isExist(bookInfoPath) && FILE.isExist(chaptersInfoPath)) {
            task = createTaskFromCache(bookId, chapterId, bookInfoPath, chaptersInfoPath);
        } else if ((!FILE.isExist(bookInfoPath) && !FILE.isExist(chaptersInfoPath)) && (!FILE.isExist(bookInfoPath) && !FILE.isExist(chaptersInfoPath))) {
            // 读取老的下载任务数据信息
            String legacyBookInfoPath = getPathProvider(category).getBookInfoPath(bookId);
            String legacyChaptersInfoPath = getPathProvider(category).getChaptersInfoPath(bookId);
            // Either legacy file existing is enough to try the conversion.
            if (FILE.isExist(legacyBookInfoPath) || FILE.isExist(legacyChaptersInfoPath)) {
                task = createTaskFromLegacy(bookId, chapterId, category, legacyBookInfoPath, legacyChaptersInfoPath);
            }
        }

        return task;
    }

    /**
     * 基于新格式的信息文件，创建下载任务
     */
    private DownloadTask createTaskFromCache(int bookId, int chapterId, String bookInfoPath, String chaptersInfoPath) throws Exception {
        VoiceAlbumInfo bookInfo = null;
        List<ChapterBean> chapterItems = null;
        // Both caches are keyed by file path, so several chapters of one album reuse a single
        // parse; a null read is not cached and is retried on the next call.
        bookInfo = albumInfoCache.get(bookInfoPath);
        chapterItems = chapterCache.get(chaptersInfoPath);
        if (bookInfo == null) {
            bookInfo = readAlbumInfo(bookInfoPath);
            if (bookInfo != null) {
                albumInfoCache.put(bookInfoPath, bookInfo);
            }
        }

        if (chapterItems == null) {
            chapterItems = readChapters(chaptersInfoPath);
            if (chapterItems != null) {
                chapterCache.put(chaptersInfoPath, chapterItems);
            }
        }

        // A task is built only if the album info has a non-empty type and the chapter list
        // contains the requested id; the type string is parsed as the task's int type.
        if (bookInfo != null && !StringUtil.isEmpty(bookInfo.mAlbumType) && chapterItems != null) {
            ChapterBean targetBean = null;
            for (ChapterBean downloadBean : chapterItems) {
                if (downloadBean.mChapterId == chapterId) {
                    targetBean = downloadBean;
                    break;
                }
            }

            if (targetBean != null) {
                DownloadTask task = new DownloadTask(bookId, bookInfo.mAlbumName, chapterId, targetBean.mChapterName, Integer.parseInt(bookInfo.mAlbumType));
                // Migrated tasks start in STOP with download status 0, the same as in
                // createTaskFromLegacy.
                task.mStatus = DownloadStatus.STOP;
                task.mDownloadInfo.downloadStatus = 0;
                return task;
            }
        }

        return null;
    }

    /**
     * 将旧格式的任务数据转移为新的数据格式，并创建下载任务
     */
    @Deprecated
    private DownloadTask createTaskFromLegacy(int bookId, int chapterId, int category, String oldBKPath, String oldCPPath)
            throws Exception {
        // 读取老的数据并转移
        VoiceAlbumInfo bookInfo = readLegacyAlbumInfo(category, oldBKPath);
        List<ChapterBean> chapterItems = null;
        if (bookInfo != null) {
            // Cached under the old path; the album info is then rewritten as JSON at
            // getBkInfoPath(bookId), and the file at getBookInfoPath(bookId) is deleted.
            albumInfoCache.put(oldBKPath, bookInfo);
            // 旧的信息文件用完会被删除，所以这里把专辑信息保存到新位置
            writeLegacyFile(getPathProvider(category).getBookInfoPath(bookId),
                    getPathProvider(category).getBkInfoPath(String.valueOf(bookId)),
                    JSON.toJSONString(bookInfo));
            // The album name comes from the object in memory, since the old album file may already
            // have been deleted above.
            chapterItems = readLegacyChapters(bookId, bookInfo.mAlbumName, category, oldCPPath);// 旧的专辑章目文件名称
            if (chapterItems != null) {
                chapterCache.put(oldCPPath, chapterItems);
            }
        }

        if (bookInfo != null && !StringUtil.isEmpty(bookInfo.mAlbumType) && chapterItems != null) {
            ChapterBean targetBean = null;
            for (ChapterBean downloadBean : chapterItems) {
                if (downloadBean.mChapterId == chapterId) {
                    targetBean = downloadBean;
                    break;
                }
            }

            if (targetBean != null) {

                DownloadTask task = new DownloadTask(bookId, bookInfo.mAlbumName, chapterId, targetBean.mChapterName, Integer.parseInt(bookInfo.mAlbumType));
                task.mDownloadInfo.downloadStatus = 0;// 老的下载列表没有状态，需要这里动态设置
                task.mStatus = DownloadStatus.STOP;
                return task;
            }
        }

        return null;
    }

    private VoiceAlbumInfo readAlbumInfo(String path) {
        if (FILE.isExist(path)) {
            // An empty or missing file, or text that fails to map to VoiceAlbumInfo, yields null;
            // parse exceptions are printed, not thrown.
            String date = FILE.read(path);
            if (!TextUtils.isEmpty(date)) {
                VoiceAlbumInfo albumInfo = null;
                try {
                    albumInfo = PluginRely.jsonToObject(date, VoiceAlbumInfo.class);
                    return albumInfo;
                } catch (JSONCodeException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * 读取旧版专辑信息
     */
    @Deprecated
    private VoiceAlbumInfo readLegacyAlbumInfo(int category, String path) {
        if (FILE.isExist(path)) {
            String date = FILE.read(path);
            if (!TextUtils.isEmpty(date)) {
                try {
                    // The old album format depends on the category: 27 was stored as ClubAlbumItem
                    // JSON and 26 as MediaBookItem JSON, and any other category yields null.
                    if (27 == category) {
                        return convertClubAlbum(PluginRely.jsonToObject(date, ClubAlbumItem.class));
                    } else if (26 == category) {
                        return convertMediaBook(PluginRely.jsonToObject(date, MediaBookItem.class));
                    }
                } catch (JSONCodeException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    @Deprecated
    private VoiceAlbumInfo convertClubAlbum(ClubAlbumItem item) {
        if (item == null) {
            return null;
        }
        VoiceAlbumInfo info = new VoiceAlbumInfo();
        info.mVoiceAlbumId = item.mAlbumId;
        info.mAlbumName = item.mAlbumName;
        // Counts become strings in the new model; for example, an mAudioMaxCount of 40 becomes
        // "40".
        info.mTotalPrograms = String.valueOf(item.mAudioMaxCount);
        info.mAuthor = "";// 获取不到作者
        info.mPicUrl = item.mPicUrl;
        info.mPlayer = item.mPlayer;
        info.mCoverPic = item.mCoverPic;
        info.count = item.count;
        info.storageSpace = item.storageSpace;
        // mAlbumType records the category as a string, which the task builders later parse back
        // into the task's int type.
        info.mAlbumType = String.valueOf(27);

        return info;
    }

    @Deprecated
    private VoiceAlbumInfo convertMediaBook(MediaBookItem mediaBookItem) {
        VoiceAlbumInfo info = new VoiceAlbumInfo();
        info.mVoiceAlbumId = mediaBookItem.mBookId;
        info.mAlbumName = mediaBookItem.mBookName;
        info.mTotalPrograms = String.valueOf(mediaBookItem.mChapterCount);
        info.mAuthor = mediaBookItem.mAuthor;
        info.mPicUrl = mediaBookItem.mPicUrl;
        info.mPlayer = mediaBookItem.mPlayer;
        // The old media format has a single picture URL, which is used for both mPicUrl and
        // mCoverPic.
        info.mCoverPic = mediaBookItem.mPicUrl;
        info.count = mediaBookItem.count;
        info.storageSpace = mediaBookItem.storageSpace;
        info.mAlbumType = String.valueOf(26);

        return info;
    }

    /**
     * 读取节目信息，先按接口返回格式解析，失败时按节目列表解析
     */
    private List<ChapterBean> readChapters(String chaptersInfoPath) throws Exception {
        String chapterString;
        if (FILE.isExist(chaptersInfoPath)) {
            String date = FILE.read(chaptersInfoPath);
            if (!TextUtils.isEmpty(date)) {
                try {
                    // First tries the wrapped shape body.detail.programList; a JSONException, for
                    // example when the file is a bare array that new JSONObject rejects, falls
                    // back to parsing the whole text as a ChapterBean array.
                    chapterString = new JSONObject(date)
                            .optJSONObject("body")
                            .optJSONObject("detail")
                            .optJSONArray("programList")
                            .toString();
                    return JSON.parseArray(chapterString, ChapterBean.class);
                } catch (JSONException e) {
                    return JSON.parseArray(date, ChapterBean.class);
                }
            }
        }

        return null;
    }

    /**
     * 兼容下老的数据，将老位置的数据转移到新的位置
     */
    @Deprecated
    private List<ChapterBean> readLegacyChapters(int bookId, String bookName, int category, String oldPath) throws Exception {
        if (FILE.isExist(oldPath)) {
            String date = FILE.read(oldPath);
            if (!TextUtils.isEmpty(date)) {
                try {
                    // Category 27 chapters were stored as ClubAudioItem JSON and category 26
                    // chapters as XML read by ChapterXmlParser; each converter writes the new JSON
                    // file at newPath and deletes oldPath, and other categories yield null.
                    String newPath = getPathProvider(category).getCpInfoPath(String.valueOf(bookId));
                    if (27 == category) {
                        return convertClubAudios(bookId, bookName, PluginRely.jsonToArray(date, ClubAudioItem.class), oldPath, newPath);
                    } else if (26 == category) {
                        return convertMediaChapters(bookId, bookName, ChapterXmlParser.parseChapters(date, 0), oldPath, newPath);
                    }
                } catch (JSONException e) {
                    // A JSONException from the old-format parse falls back to reading the text as
                    // an already converted ChapterBean array.
                    return JSON.parseArray(date, ChapterBean.class);
                }
            }
        }


        return null;
    }

    @Deprecated
    private List<ChapterBean> convertMediaChapters(int bookId, String bookName, List<MediaChapterItem> items, String oldPath, String newPath) {
        List<ChapterBean> infos = new ArrayList<>();
        for (MediaChapterItem mci : items) {
            ChapterBean info = new ChapterBean();
            info.mBookId = bookId;
            info.mChapterId = mci.mChapterId;
            info.mChapterName = mci.mChapterName;
            info.mBookName = bookName;
            info.mType = 26;
            info.mDuration = mci.getDuration();
            // The boolean free flag becomes 1 or 0, and the size is kept as its string form.
            info.isFree = mci.mIsFree ? 1 : 0;
            info.mSize = String.valueOf(mci.mSize);

            infos.add(info);
        }

        // After this write, a later load of the album finds the new chapter file at newPath
        // instead of the legacy one.
        writeLegacyFile(oldPath, newPath, JSON.toJSONString(infos));
        LOG.D(TAG, "迁移节目信息 " + JSON.toJSONString(infos));
        return infos;
    }

    @Deprecated
    private List<ChapterBean> convertClubAudios(int bookId, String bookName, List<ClubAudioItem> items, String
            oldInfoPath, String newInfoPath) {
        List<ChapterBean> infos = new ArrayList<>();
        for (ClubAudioItem cai : items) {
            ChapterBean info = new ChapterBean();
            info.mBookId = bookId;
            info.mChapterId = cai.mAudioId;
            info.mChapterName = cai.mAudioName;
            info.mBookName = bookName;
            info.mType = 26;
            info.mDuration = cai.mDuration;
            info.isFree = cai.mIsFree ? 1 : 0;
            info.mSize = String.valueOf(cai.mSize);
            infos.add(info);
        }

        writeLegacyFile(oldInfoPath, newInfoPath, JSON.toJSONString(infos));
        LOG.D(TAG, "迁移节目信息 " + JSON.toJSONString(infos));
        return infos;
    }

    @Deprecated
    private static void writeLegacyFile(String toDeletePath, String targetPath, String content) {
        // Deletes first, then creates the parent directories and writes, so when both paths are
        // the same the new content still ends up on disk. The DiskCache is then built on the File
        // returned by createDirWithFile, with suffix ".a" and the two limits, before trimOldFiles
        // runs.
        FILE.deleteFileSafe(toDeletePath);
        File file = FILE.createDirWithFile(targetPath);
        FILE.writeFile(content.getBytes(), targetPath);
        DiskCache cache = new DiskCache(file, ".a", CACHE_MAX_COUNT, CACHE_MAX_VERSION);
        cache.trimOldFiles();
    }

    /**
     * Categories 27, 26 and 28 map to the fixed instances made in the constructor, so all callers
     * of one category share one manager; any other value throws a RuntimeException.
     */
    public AlbumFileManager getFileManager(int category) {
        switch (category) {
            case 27:
                return clubFileManager;
            case 26:
                return voiceFileManager;
            case 28:
                return cartoonFileManager;
            default:
                throw new RuntimeException("createFileManager类型不对");
        }
    }

    /**
     * Uses the same category switch as getFileManager and returns the provider built alongside
     * that manager.
     */
    public AlbumPathProvider getPathProvider(int category) {
        switch (category) {
            case 27:
                return clubPathProvider;
            case 26:
                return voicePathProvider;
            case 28:
                return cartoonPathProvider;
            default:
                throw new RuntimeException("createPath类型不对");
        }
    }
}
