/*
 * Manages the on-disk files of downloaded albums under the paths of a DefaultAlbumPathProvider.
 * Each chapter's audio lives at its abk path, together with a token file and an online-URL file
 * whose contents are passed through Util.encrypt when written. Checks, deletions and asset lookups
 * are direct file operations on those paths. clearAll walks the book folders under the files
 * directory, rebuilds album and chapter information from the info files found there, and writes
 * both to the newer cache paths, deleting the older files. setListener refreshes an album info
 * file's timestamp on a worker thread and then reports to the callback.
 */
package com.torbedor.iReader.core.download.logic;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.batch.model.ClubAlbumItem;
import com.torbedor.iReader.batch.model.ClubAudioItem;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.VoicePlayManager;
import com.torbedor.iReader.voice.util.DiskCache;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 【旧功能：旧版本保存文件的管理，服务于新版本】
 **/

class OfflineDownloadStore implements AlbumFileManager {
    private AlbumPathProvider pathProvider = new DefaultAlbumPathProvider();
    public static final String TAG = OfflineDownloadStore.class.getSimpleName();

    public OfflineDownloadStore() {
    }

    @Override
    public boolean isChapterDownloaded(int bookId, int chapterId) throws Exception {
        // A chapter counts as downloaded when its abk file exists; the token file is not checked.
        return FILE.isExist(pathProvider.getAbkPath(String.valueOf(bookId), chapterId));
    }

    @Override
    public List<Integer> getMissingChapterIds(int bookId, List<Integer> ids) {
        List<Integer> targetList = new ArrayList<>();
        // Collects the ids whose abk file exists, in input order; for example, ids 1, 2 and 3 with
        // only 2.abk present yield [2].
        for (int chapterId : ids) {
            String path = pathProvider.getAbkPath(String.valueOf(bookId), chapterId);
            if (FILE.isExist(path)) {
                targetList.add(chapterId);
            }
        }
        return targetList;
    }

    @Override
    public void removeBook(String bookId) {
        String bookInfoPath = pathProvider.getBaseDir() + "info/" + bookId;
        String bookPath = pathProvider.getBaseDir() + "files/" + bookId;
        File dir = new File(bookPath);
        FILE.deleteDirectorySafe(dir);
        FILE.delete(pathProvider.getPlayTaskerIndexPath(bookId));
        // parseInt throws NumberFormatException for a non-numeric id, and by then the files have
        // already been deleted; 26 is passed as the playlist type.
        if (!StringUtil.isEmpty(bookId)) {
            VoicePlayManager.getInstance().clearPlaylistForBook(26, Integer.parseInt(bookId));
        }
    }

    @Override
    public void deleteChapter(String bookId, int chapterId) {
        String filePath = pathProvider.getAbkPath(bookId, chapterId);
        String tokenPath = pathProvider.getTokenPath(bookId, chapterId);
        // Besides the audio and token files, the partial download file (the abk path plus ".tmp")
        // is removed too.
        String tempFile = filePath + ".tmp";
        FILE.delete(filePath);
        FILE.delete(tokenPath);
        FILE.delete(tempFile);
    }

    @Override
    public AlbumAssetBean getAsset(int bookId, int chapterId) {
        AlbumAssetBean bean = null;
        String path = null;
        String urlPath = null;
        try {
            path = pathProvider.getTokenPath(String.valueOf(bookId), chapterId);
            urlPath = pathProvider.getOnlinePath(String.valueOf(bookId), chapterId);
            // The token file's contents go through Util.encrypt before parsing, and the bean is
            // kept only when its album and audio ids match the ones requested, so a file written
            // for another chapter yields null.
            bean = JsonUtil.fromJson(Util.encrypt(FILE.read(path)), AlbumAssetBean.class);
            if (bean != null && bean.mAlbumId == bookId && bean.mAudioId == chapterId) {
                bean.mUrl = Util.encrypt(FILE.read(urlPath));
            } else {
                bean = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (!TextUtils.isEmpty(path) && FILE.isExist(path)) {
                //如果是第一版 没有加密处理的
                try {
                    bean = new AlbumAssetBean();
                    bean.mToken = FILE.read(path);
                    bean.mAlbumId = bookId;
                    bean.mAudioId = chapterId;
                    bean.mTokenType = "3";
                    if (bean != null && bean.mAlbumId == bookId && bean.mAudioId == chapterId) {
                        if (!TextUtils.isEmpty(urlPath) && FILE.isExist(urlPath)) {
                            bean.mUrl = FILE.read(urlPath);
                        }
                    } else {
                        bean = null;
                    }
                } catch (Exception e1) {
                    e.printStackTrace();
                }
            }
        }
        return bean;
    }

    @Override
    public void addAsset(AlbumAssetBean bean) {
        if (bean != null) {
            String urlPath = pathProvider.getOnlinePath(String.valueOf(bean.mAlbumId), bean.mAudioId);
            String tokenPath = pathProvider.getTokenPath(String.valueOf(bean.mAlbumId), bean.mAudioId);
            FILE.createDir(urlPath);
            FILE.createDir(tokenPath);
            // The whole bean is serialized to JSON, passed through Util.encrypt and written to the
            // token path, which getAsset reverses.
            FILE.writeFile(Util.encrypt(JsonUtil.toJson(bean)).getBytes(), tokenPath);

            // The URL file is written only for a non-empty URL, so an existing one from an earlier
            // call is left as it was.
            if (!StringUtil.isEmptyNull(bean.mUrl)) {
                FILE.writeFile(Util.encrypt(bean.mUrl).getBytes(), urlPath);
            }
        }
    }

    @Override
    public void setListener(String bookId, BatchDownloaderManager.CompletionCallback listener) {
        String infoPath = pathProvider.getBkInfoPath(bookId);
        File file = new File(infoPath);
        // The work runs on a new thread, so the callback fires on that thread and setListener
        // returns before it does.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A missing or empty info file goes straight to onFinished, and only a
                // JSONCodeException or JSONException from parsing leads to onStopped.
                if (file.exists()) {
                    String data = FILE.read(infoPath);
                    if (!TextUtils.isEmpty(data)) {
                        VoiceAlbumInfo info = null;
                        try {
                            info = PluginRely.jsonToObject(data, VoiceAlbumInfo.class);
                            // The info is parsed, stamped with the current time and written back
                            // to the same path, and then the cache over that file trims its old
                            // files.
                            info.timeStamp = System.currentTimeMillis();
                            String toJSON = JSON.toJSONString(info);
                            File newFile = FILE.createDirWithFile(infoPath);

                            FILE.writeFile(toJSON.getBytes(), infoPath);
                            DiskCache cache = new DiskCache(newFile, ".a",
                                    CACHE_MAX_SIZE, CACHE_MAX_COUNT);
                            cache.trimOldFiles();
                        } catch (JSONCodeException | JSONException e) {
                            e.printStackTrace();
                            listener.onStopped();
                            return;
                        }
                    }
                }
                listener.onFinished();
            }
        }).start();
    }

    /**
     * Passed to DiskCache as its size and count limits, together with the ".a" suffix.
     */
    private static final int CACHE_MAX_SIZE = 1000;
    private static final int CACHE_MAX_COUNT = 10;

    @Deprecated
    private static void writeCacheFile(String oldFilePath, String newFilePath, String bookInfo) {
        // The old file is deleted first, so once the new file is written it is the only copy; the
        // data to write arrives in bookInfo.
        FILE.deleteFileSafe(oldFilePath);
        File newFile = FILE.createDirWithFile(newFilePath);
        FILE.writeFile(bookInfo.getBytes(), newFilePath);
        DiskCache cache = new DiskCache(newFile, ".a",
                CACHE_MAX_SIZE, CACHE_MAX_COUNT);
        cache.trimOldFiles();
    }

    @Override
    public void clearAll() {
        try {
            // Albums whose info or chapter list cannot be read are left out, and an exception
            // anywhere, such as a non-numeric folder name, ends the whole pass and is only logged.
            List<ClubAlbumItem> albumItems = scanOldAlbums();
            if (!albumItems.isEmpty()) {
                List<VoiceAlbumInfo> voiceAlbumInfos = toAlbumInfos(albumItems);
                for (VoiceAlbumInfo item : voiceAlbumInfos) {
                    // Each album's info moves from the old book info path to the new info path,
                    // overwriting whatever is there.
                    writeCacheFile(pathProvider.getBookInfoPath(item.mVoiceAlbumId),
                            pathProvider.getBkInfoPath(String.valueOf(item.mVoiceAlbumId)),
                            JSON.toJSONString(item));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOG.E(TAG, "数据迁移异常 " + e.getMessage());
        }
    }

    private List<VoiceAlbumInfo> toAlbumInfos(List<ClubAlbumItem> albumItems) {
        List<VoiceAlbumInfo> infos = new ArrayList<>();
        for (ClubAlbumItem cai : albumItems) {
            VoiceAlbumInfo info = new VoiceAlbumInfo();
            info.mVoiceAlbumId = cai.mAlbumId;
            info.mAlbumName = cai.mAlbumName;
            // The program count is stored as text, the album type is always "27", and the author
            // is left empty.
            info.mTotalPrograms = String.valueOf(cai.mAudioMaxCount);
            info.mAuthor = "";
            info.mPicUrl = cai.mPicUrl;
            info.mPlayer = cai.mPlayer;
            info.mCoverPic = cai.mCoverPic;
            info.count = cai.count;
            info.storageSpace = cai.storageSpace;
            info.mAlbumType = String.valueOf(27);
            infos.add(info);
        }
        return infos;
    }


    private void saveChapters(int bookId, String bookName, List<ClubAudioItem> items) {
        List<ChapterBean> infos = new ArrayList<>();
        for (ClubAudioItem cai : items) {
            ChapterBean info = new ChapterBean();
            info.mBookId = bookId;
            info.mChapterId = cai.mAudioId;
            info.mChapterName = cai.mAudioName;
            info.mBookName = bookName;
            // Every migrated chapter gets type 26, the free flag becomes 1 or 0, and the size is
            // stored as text.
            info.mType = 26;
            info.mDuration = cai.mDuration;
            info.isFree = cai.mIsFree ? 1 : 0;
            info.mSize = String.valueOf(cai.mSize);
            infos.add(info);
        }

        // The chapter list is wrapped in a JSON envelope with code 0, message success, and the
        // list under body.detail.programList.
        String json = "{\"code\":0,\"msg\":\"success\",\"body\":{\"commonHeader\":\"\",\"detail\":{\"pageInfo\":{},\"programList\":"
                + JSON.toJSONString(infos) + "}}}";
        // The old chapters info file is deleted before the new one is written; scanOldAlbums has
        // already read it by this point.
        writeCacheFile(pathProvider.getChaptersInfoPath(bookId),
                pathProvider.getCpInfoPath(String.valueOf(bookId)),
                json);
        LOG.D(TAG, "迁移节目信息 " + JSON.toJSONString(infos));
    }

    @Deprecated
    private List<ClubAlbumItem> scanOldAlbums() throws Exception {
        List<ClubAlbumItem> rltList = new ArrayList<>();
        /**
         * 扫描
         * key-书籍
         * value-章节ids
         */
        String filesDir = pathProvider.getFilesDir();
        if (FILE.isDirExist(filesDir)) {
            File filesFolder = new File(filesDir);
            Map<Integer, List<Integer>> filteredAlbumMap = new LinkedHashMap<>();
            // Each album folder maps to the integer ids of its .abk files; for example, a folder
            // "7" holding 3.abk and 4.abk gives 7 → [3, 4]. Folder names and file stems must be
            // numeric, or parseInt throws and the scan stops, and the LinkedHashMap keeps the
            // listing order.
            for (File albumFolder : filesFolder.listFiles()) {
                if (FILE.isDirExist(albumFolder.getAbsolutePath())) {
                    List<Integer> resList = new ArrayList<>();
                    for (File resFile : albumFolder.listFiles()) {
                        if (FILE.isExist(resFile.getAbsolutePath()) && !StringUtil.isEmpty(resFile.getName()) && resFile.getName().endsWith(".abk")) {
                            resList.add(Integer.parseInt(resFile.getName().substring(0, resFile.getName().lastIndexOf("."))));
                        }
                    }
                    if (!StringUtil.isEmpty(albumFolder.getName())) {
                        filteredAlbumMap.put(Integer.parseInt(albumFolder.getName()), resList);
                    }
                }
            }

            if (!filteredAlbumMap.isEmpty()) {
                //占用存储空间
                long storageSpace;
                for (Map.Entry<Integer, List<Integer>> entry : filteredAlbumMap.entrySet()) {
                    ClubAlbumItem bookInfo = readAlbumItem(pathProvider.getBookInfoPath(entry.getKey()));
                    if (bookInfo != null) {
                        String chaptersInfoPath = pathProvider.getChaptersInfoPath(bookInfo.mAlbumId);
                        List<ClubAudioItem> audioItems = readChapterItems(chaptersInfoPath);
                        if (audioItems != null) {
                            saveChapters(bookInfo.mAlbumId, bookInfo.mAlbumName, audioItems);
                            // storageSpace is reset for each album and then sums the lengths of
                            // its abk files; for example, files of 300 and 200 bytes give 500,
                            // with a count of 2.
                            storageSpace = 0;
                            for (int abk : entry.getValue()) {
                                String resourcePath = pathProvider.getAbkPath(String.valueOf(bookInfo.mAlbumId), abk);
                                File res = new File(resourcePath);
                                storageSpace += res.length();
                            }
                            //下载数目
                            bookInfo.count = entry.getValue().size();
                            bookInfo.storageSpace = storageSpace;
                            rltList.add(bookInfo);
                        }
                    }
                }
            }
        }
        return rltList;
    }

    @Deprecated
    private ClubAlbumItem readAlbumItem(String path) {
        String data;
        File file = new File(path);
        if (file.exists()) {
            data = FILE.read(path);
            if (!TextUtils.isEmpty(data)) {
                try {
                    return PluginRely.jsonToObject(data, ClubAlbumItem.class);
                } catch (JSONCodeException | JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Deprecated
    private List<ClubAudioItem> readChapterItems(String chaptersInfoPath) throws JSONCodeException, JSONException {
        // Returns null for an empty file, and JSON errors propagate to the caller.
        String data = FILE.read(chaptersInfoPath);
        if (!TextUtils.isEmpty(data)) {
            return PluginRely.jsonToArray(data, ClubAudioItem.class);
        }
        return null;
    }
}
