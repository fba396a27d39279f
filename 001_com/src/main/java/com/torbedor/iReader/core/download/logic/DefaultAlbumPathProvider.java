/*
 * Builds each on-disk location for downloaded album data by string concatenation under the
 * directory from getBaseDir(). Per-chapter files go in files/<bookId>/ and are told apart by
 * extension; per-album metadata goes in info/ with a suffix for each kind. Every path method calls
 * getBaseDir() again, so a change in what StorageUtil.getStorageDir() returns shows up on the next
 * call. The two listing methods scan info/ on disk and pick files by the same suffixes the path
 * methods produce.
 */
package com.torbedor.iReader.core.download.logic;

import com.torbedor.iReader.tools.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class DefaultAlbumPathProvider implements AlbumPathProvider {
    @Override
    public String getBaseDir() {
        // The storage directory is joined directly to the relative segment with no separator
        // added, so every path in this class carries whatever trailing separator getStorageDir()
        // returns.
        return StorageUtil.getStorageDir() + "iReader/album/";
    }

    @Override
    public String getTokenPath(String bookId, int chapterId) {
        // The token, online marker, .abk and .abk.tmp files of one chapter share the directory
        // files/<bookId>/ and differ only by extension; for example, book "12" and chapter 5 give
        // .../files/12/5.token.
        return getBaseDir() + "files/" + bookId + "/" + chapterId + ".token";
    }

    @Override
    public String getOnlinePath(String bookId, int chapterId) {
        return getBaseDir() + "files/" + bookId + "/" + chapterId + ".online";
    }

    @Override
    public String getPlayTaskerInfoPath(int bookId) {
        // The legacy name is keyed by an int id and ends in _playtasker.info, next to the newer
        // _playtasker.i name from getPlayTaskerIndexPath.
        return getBaseDir() + "info/" + bookId + "_playtasker.info";
    }

    @Override
    public String getPlayTaskerIndexPath(String bookId) {
        return getBaseDir() + "info/" + bookId + "_playtasker.i";
    }

    @Override
    public String getAbkPath(String bookId, int chapterId) {
        return getBaseDir() + "files/" + bookId + "/" + chapterId + ".abk";
    }

    @Override
    public String getAbkTempPath(String bookId, int chapterId) {
        // The temp path is the final .abk path plus .tmp.
        return getBaseDir() + "files/" + bookId + "/" + chapterId + ".abk.tmp";
    }

    /**
     * @param bookId 专辑id
     * @return 已下载的章节id列表
     */
    @Override
    public List<Integer> listChapterIds(String bookId) {
        // Returns an empty list when files/<bookId> does not exist or is not a directory.
        List<Integer> ids = new ArrayList<>();
        String bookDir = getBaseDir() + "files/" + bookId;
        File infoDir = new File(bookDir);
        if (infoDir.isDirectory()) {
            File[] files = infoDir.listFiles();
            for (File file : files) {
                // The suffix test keeps temp files out, since 5.abk.tmp does not end in .abk.
                if (file.getName().endsWith(".abk")) {
                    // The id is the name up to its last dot, so 37.abk gives 37.
                    String id = file.getName().substring(0, file.getName().lastIndexOf("."));
                    ids.add(Integer.parseInt(id));
                }
            }
        }

        return ids;
    }

    /**
     * @return 专辑资源文件目录
     */
    @Override
    public String getFilesDir() {
        return getBaseDir() + "files/";
    }

    @Override
    public String getBkInfoPath(String bookId) {
        return getBaseDir() + "info/" + bookId + "_bk.a";
    }

    /**
     * 旧版专辑信息路径
     *
     * @param bookId 专辑id
     */
    @Deprecated
    @Override
    public String getBookInfoPath(int bookId) {
        return getBaseDir() + "info/" + bookId + "_book.info";
    }

    @Override
    public List<String> listBkInfoPaths() {
        // Collects the full paths of files in info/ whose names end in _bk.a, the suffix
        // getBkInfoPath writes, and returns an empty list if info/ is missing.
        List<String> paths = new ArrayList<>();
        String albumInfoPath = getBaseDir() + "info/";
        File infoDir = new File(albumInfoPath);
        if (infoDir.isDirectory()) {
            File[] files = infoDir.listFiles();
            for (File file : files) {
                if (file.getName().endsWith("_bk.a")) {
                    paths.add(file.getPath());
                }
            }
        }

        return paths;
    }

    @Deprecated
    @Override
    public List<String> listBookInfoPaths() {
        // Does the same scan as listBkInfoPaths, but for the legacy _book.info names that
        // getBookInfoPath produces.
        List<String> paths = new ArrayList<>();
        String albumInfoPath = getBaseDir() + "info/";
        File infoDir = new File(albumInfoPath);
        if (infoDir.isDirectory()) {
            File[] files = infoDir.listFiles();
            for (File file : files) {
                if (file.getName().endsWith("_book.info")) {
                    paths.add(file.getPath());
                }
            }
        }

        return paths;
    }

    @Override
    public String getCpInfoPath(String bookId) {
        // _cp.a pairs with _bk.a, and both end in .a, the suffix
        // VoiceDownloadManager.writeLegacyFile passes to its DiskCache.
        return getBaseDir() + "info/" + bookId + "_cp.a";
    }

    /**
     * 旧版章节信息路径
     *
     * @param bookId 专辑id
     */
    @Deprecated
    @Override
    public String getChaptersInfoPath(int bookId) {
        return getBaseDir() + "info/" + bookId + "_chapters.info";
    }

    /**
     * 旧版下载列表
     */
    @Deprecated
    @Override
    public String getDownListPath() {
        // This file lives directly under the base directory, not in info/ or files/.
        return getBaseDir() + "downlist.info";
    }

}
