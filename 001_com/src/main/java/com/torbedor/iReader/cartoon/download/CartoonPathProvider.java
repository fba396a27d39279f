/*
 * Maps cartoon book and chapter ids to storage paths under a cartoon folder in the storage
 * directory. The token, online, temp, book-info, chapters-info and list paths return null. Chapter
 * files are named bookId_chapterId.epub inside one folder per book. listChapterIds recovers
 * chapter ids by parsing those file names back.
 */
package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.core.download.logic.AlbumPathProvider;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CartoonPathProvider implements AlbumPathProvider {
    @Override
    public String getBaseDir() {
        return StorageUtil.getStorageDir() + "iReader/cartoon/";
    }

    @Override
    public String getTokenPath(String bookId, int chapterId) {
        return null;
    }

    @Override
    public String getOnlinePath(String bookId, int chapterId) {
        return null;
    }

    @Override
    public String getPlayTaskerInfoPath(int bookId) {
        return null;
    }

    @Override
    public String getPlayTaskerIndexPath(String bookId) {
        return null;
    }

    @Override
    public String getAbkPath(String bookId, int chapterId) {
        //书籍路径
        return getBaseDir() + bookId + "/" + bookId + "_" + chapterId + ".epub";
    }

    @Override
    public String getAbkTempPath(String bookId, int chapterId) {
        return null;
    }

    @Override
    public List<Integer> listChapterIds(String bookId) {
        List<Integer> ids = new ArrayList<Integer>();
        String bookDir = getBaseDir() + bookId + "/";
        File infoDir = new File(bookDir);
        if (infoDir.isDirectory()) {
            File[] files = infoDir.listFiles();
            for (File file : files) {
                if (file.getName().endsWith(".epub")) {
                    String fileName = file.getName().substring(0, file.getName().lastIndexOf("."));
                    if (!StringUtil.isEmpty(fileName)) {
                        // Example: 42_7.epub gives the name 42_7 and the id 7. A name without an
                        // underscore is skipped, the part before the underscore is not compared
                        // with bookId, and a non-numeric second part makes parseInt throw
                        // NumberFormatException.
                        String[] tmp = fileName.split("_");
                        if (tmp.length > 1) {
                            String id = tmp[1];
                            if (!StringUtil.isEmpty(id)) {
                                ids.add(Integer.parseInt(id));
                            }
                        }
                    }
                }
            }
        }
        return ids;
    }

    @Override
    public String getFilesDir() {
        return getBaseDir();
    }

    @Override
    public String getBkInfoPath(String bookId) {
        return null;
    }

    @Override
    public String getBookInfoPath(int type) {
        return null;
    }

    @Override
    public List<String> listBkInfoPaths() {
        return null;
    }

    @Override
    public List<String> listBookInfoPaths() {
        return null;
    }

    @Override
    public String getCpInfoPath(String bookId) {
        // Chapter info is kept in a .zycl folder under the base, for example base + ".zycl/42.cps"
        // for book 42.
        return getBaseDir() + ".zycl/" + bookId + ".cps";
    }

    @Override
    public String getChaptersInfoPath(int bookId) {
        return null;
    }

    @Override
    public String getDownListPath() {
        return null;
    }
}
