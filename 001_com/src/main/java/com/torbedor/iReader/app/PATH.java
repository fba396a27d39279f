/*
 * Builds absolute paths from two roots, the work dir and the internal files dir, and joins names
 * onto folders by plain concatenation. Every folder passes through dir, which calls mkdirs, so
 * merely asking for a path creates the folders on it. Names tied to a book path, URL or user name
 * come from MD5.getMD5 of that string, with null taken as empty, so the same input always maps to
 * the same file. Nothing is cached: each call rebuilds the path from the current roots.
 */
package com.torbedor.iReader.app;

import android.content.Context;

import com.torbedor.iReader.tools.MD5;

import java.io.File;

/**
 * The app's folders and file names. Everything lives under the app's own storage: the external
 * files dir when there is one, else the internal files dir; the "Internal" variants always use the
 * internal files dir. Folder names end with "/".
 */
public class PATH {

    private static final String CHAP_POSTFIX = ".chap";

    /**
     * Adds the trailing "/" and calls mkdirs, ignoring its result, so the path is returned even
     * when the folder could not be created.
     */
    private static String dir(File file) {
        String path = file.getAbsolutePath() + "/";
        new File(path).mkdirs();
        return path;
    }

    private static String internalDir() {
        return dir(APP.getAppContext().getFilesDir());
    }

    private static String sub(String parent, String name) {
        return dir(new File(parent, name));
    }

    private static String name(String pathName) {
        return new File(pathName).getName();
    }

    private static String nameNoPostfix(String pathName) {
        String name = name(pathName);
        int dot = name.lastIndexOf('.');
        // The test dot > 0 keeps a name whose only dot is its first character whole: "a.b.txt"
        // gives "a.b", ".nomedia" stays ".nomedia" and "book" stays "book".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static String getWorkDir() {
        Context context = APP.getAppContext();
        // getExternalFilesDir returns null when shared storage is not available. The work dir then
        // moves to the internal files dir, and every folder built on it moves with it.
        File external = context.getExternalFilesDir(null);
        return dir(external != null ? external : context.getFilesDir());
    }

    public static String getBookDir() { return sub(getWorkDir(), "books"); }

    public static String getBookDirInternal() { return sub(internalDir(), "books"); }

    /**
     * No separator is added because getBookDir already ends with "/".
     */
    public static String getBookPath(String fileName) { return getBookDir() + fileName; }

    public static boolean isInternalBook(String bookPathName) {
        // A plain prefix test against the internal files dir, so a book under the external work
        // dir, or a null name, gives false.
        return bookPathName != null && bookPathName.startsWith(APP.getAppContext().getFilesDir().getAbsolutePath());
    }

    public static String getCacheDir() { return sub(getWorkDir(), "cache"); }

    public static String getCacheDirInternal() { return sub(internalDir(), "cache"); }

    public static String getSdcardCache() { return sub(getCacheDir(), "sdcard"); }

    public static String getExternalCacheDir() {
        Context context = APP.getAppContext();
        File external = context.getExternalCacheDir();
        return dir(external != null ? external : context.getCacheDir());
    }

    public static String getBackupDir() { return sub(getWorkDir(), "backup"); }

    public static String getConfigZipFile_Baidu() { return getBackupDir() + "config.zip"; }

    /** The folder where the app's SQLiteOpenHelpers keep their databases (iReader.db, cloud.db). */
    public static String getDataBaseDir() { return dir(APP.getAppContext().getDatabasePath("iReader.db").getParentFile()); }

    /** The folder where getSharedPreferences keeps its files. */
    public static String getSharePrefsDir() { return sub(APP.getAppContext().getApplicationInfo().dataDir, "shared_prefs"); }

    /** The file of the preferences called name (a name as given to getSharedPreferences). */
    public static String getSharePrefsPathName(String name) { return getSharePrefsDir() + name + ".xml"; }

    public static String getFontDir() { return sub(getWorkDir(), "fonts"); }

    public static String getSkinDir() { return sub(getWorkDir(), "skins"); }

    public static String getLogDir() { return sub(getWorkDir(), "log"); }

    public static String getMonitorLogPath() { return getLogDir() + "monitor.log"; }

    public static String getMonitorHttpChannelErrLogPath() { return getLogDir() + "http_error.log"; }

    public static String getGuideFilePath() { return getWorkDir() + "guide.json"; }

    public static String getMarketDir() { return sub(getWorkDir(), "market"); }

    public static String getDownloadAtt() { return sub(getWorkDir(), "attachment"); }

    public static String getImageSaveDir() { return sub(getWorkDir(), "images"); }

    public static String getEmotDir() { return sub(getWorkDir(), "emot"); }

    public static String getEditorDraftDir() { return sub(getWorkDir(), "draft"); }

    public static String getIdeaDir() { return sub(getWorkDir(), "idea"); }

    public static String getGalvoNoDir() { return sub(getWorkDir(), "gift"); }

    public static String getReadingPendantDir() { return sub(getWorkDir(), "pendant"); }

    public static String getChapVoteDir() { return sub(getWorkDir(), "vote"); }

    public static String getChapAdvDir() { return sub(getWorkDir(), "chapadv"); }

    public static String getDRMDir() { return sub(getWorkDir(), "drm"); }

    public static String getCloudCachePath() { return sub(getCacheDir(), "cloud"); }

    public static String getNoteBook() { return sub(getWorkDir(), "notebook"); }

    public static String getEinkNotebook() { return sub(getNoteBook(), "eink"); }

    public static String getAnnotationDrawingDataBaseDir() { return sub(getNoteBook(), "db"); }

    public static String getPluginBaseDir() { return sub(getWorkDir(), "plugins"); }

    public static String getInsidePluginPath() { return sub(internalDir(), "plugins"); }

    public static String getDexCacheParentDirectPath() { return sub(internalDir(), "dex"); }

    public static String getInsidePdfLibPath() { return sub(getInsidePluginPath(), "pdf_lib"); }

    public static String getInsidePdfModulePath() { return sub(getInsidePluginPath(), "pdf_module"); }

    public static String getInsidePdfPluginConfigPath() { return getInsidePluginPath() + "pdf_config.json"; }

    public static String getPdfBaseDir() { return sub(getWorkDir(), "pdf"); }

    public static String getPdfDataFilesDir() { return sub(getPdfBaseDir(), "data"); }

    public static String getPdfLibOutsidePath() { return sub(getPdfBaseDir(), "lib"); }

    public static String getPdfPluginConfigPath() { return getPdfBaseDir() + "config.json"; }

    // ---- covers ----

    public static String getCoverDir() { return sub(getWorkDir(), "covers"); }

    public static String getCoverDirInternal() { return sub(internalDir(), "covers"); }

    public static String getCoverPathName(String bookPathName) {
        // Named by the MD5 of the book's whole path, so the same file at two paths has two covers,
        // and a null path shares its name with an empty one.
        return getCoverDir() + MD5.getMD5(bookPathName == null ? "" : bookPathName) + ".jpg";
    }

    public static String getBookCoverPath(String bookPathName) { return getCoverPathName(bookPathName); }

    /**
     * Where a cover was kept before covers were named by the book's whole path: the book's file
     * name without its postfix.
     */
    public static String getCoverPathByOld(String bookPathName) {
        // Two books with the same base name collide here: "/sd/a/Book.txt" and "/sd/b/Book.epub"
        // both map to covers/Book.jpg.
        return getCoverDir() + nameNoPostfix(bookPathName) + ".jpg";
    }

    public static String getCover(String coverUrl) {
        // Unlike the book covers, a cover fetched by URL is stored under the MD5 of the URL with
        // no ".jpg" postfix.
        return getCoverDir() + MD5.getMD5(coverUrl == null ? "" : coverUrl);
    }

    public static String getUsrHeadPicPath(String userName) {
        return sub(getCoverDir(), "head") + MD5.getMD5(userName == null ? "" : userName) + ".jpg";
    }

    // ---- per book files ----

    public static String getBookCachePathName(String bookPathName) {
        // This is the per-book stem: the MD5 of the book path under cache/book/, with no postfix,
        // which the .cache, .openfail and .hhc files of one book all share.
        return sub(getCacheDir(), "book") + MD5.getMD5(bookPathName == null ? "" : bookPathName);
    }

    public static String getBookCachePathNamePostfix(String bookPathName) {
        return getBookCachePathName(bookPathName) + ".cache";
    }

    /**
     * Marker file that exists while a book failed to open; callers delete the book and its cache
     * when they find it.
     */
    public static String getBookNameCheckOpenFail(String bookPathName) {
        return getBookCachePathName(bookPathName) + ".openfail";
    }

    public static String getHHCFilePathName(String bookPathName) {
        return getBookCachePathName(bookPathName) + ".hhc";
    }

    /**
     * The book name without the title marks around it.
     */
    public static String getBookNameNoQuotation(String bookName) {
        if (bookName == null) {
            return null;
        }
        // Every 《, 》 and straight double quote is removed wherever it appears, not just at the
        // ends, so 《A"B》 gives AB.
        return bookName.replace("《", "").replace("》", "").replace("\"", "");
    }

    public static String getBookRecomendPath(String bookPathName) {
        // Each book gets its own folder under cache/recommend/, named by the MD5 of its path and
        // ending with "/", which the recommend file getters below rely on.
        return sub(sub(getCacheDir(), "recommend"), MD5.getMD5(bookPathName == null ? "" : bookPathName));
    }

    public static String getBookRecomendInfoFileName() { return "recommend.json"; }

    /**
     * recomendPath must end with "/", as getBookRecomendPath's result does, because the file name
     * is appended directly.
     */
    public static String getBookRecomendInfoFile(String recomendPath) { return recomendPath + getBookRecomendInfoFileName(); }

    public static String getBookRecomendUpdateFile(String recomendPath) { return recomendPath + "recommend.update"; }

    public static String getBookRecomendTmpFile(String bookPathName) { return getBookRecomendPath(bookPathName) + "recommend.tmp"; }

    public static String getBookRecomendDelSignalFile(String bookPathName) { return getBookRecomendPath(bookPathName) + "recommend.del"; }

    // ---- online chapters (ebk3) ----

    public static String getChapDir() { return sub(getWorkDir(), "chap"); }

    public static String getChapPathName(int bookId, int chapId) {
        // Book 12, chapter 7 gives <work dir>chap/12/7.chap, and getBookIDByChapPathName and
        // getChapIDByChapPathName read the two numbers back from this layout.
        return sub(getChapDir(), String.valueOf(bookId)) + chapId + CHAP_POSTFIX;
    }

    public static boolean isChapPathName(String pathName) {
        // The prefix is the current chap dir, so a chapter path built under the other root, before
        // the work dir switched between external and internal, is not recognized.
        return pathName != null && pathName.startsWith(getChapDir()) && pathName.endsWith(CHAP_POSTFIX);
    }

    public static int getBookIDByChapPathName(String chapPathName) {
        try {
            // ".../chap/12/7.chap" gives 12, while a non-numeric parent folder, a path with no
            // parent or a null path all end up as -1.
            return Integer.parseInt(new File(chapPathName).getParentFile().getName());
        } catch (Exception e) {
            return -1;
        }
    }

    public static int getChapIDByChapPathName(String chapPathName) {
        try {
            // "7.chap" gives 7. The postfix is not checked, so "7.pack" also gives 7, and a
            // non-numeric name gives -1.
            return Integer.parseInt(nameNoPostfix(chapPathName));
        } catch (Exception e) {
            return -1;
        }
    }

    public static String getPACKPathName(int bookId, int startChapId) {
        // Named by startChapId with a ".pack" postfix, so packs share the folder and the numbering
        // of that book's chapter files.
        return sub(getChapDir(), String.valueOf(bookId)) + startChapId + ".pack";
    }

    public static String getChapListPathName_New(String bookId) {
        // The chapter list shares the book's chapter folder, and bookId is used as given, so "12"
        // and the int 12 reach the same file.
        return sub(getChapDir(), bookId) + "chaplist";
    }

    public static String getChapListPathName_New(int bookId) {
        return getChapListPathName_New(String.valueOf(bookId));
    }

    public static String getChapPageAdvConfPath(int bookId) {
        // The page ad files of one book all sit in chapadv/page/<bookId>/: conf.json, images named
        // by the MD5 of the image string, and <adId>.tpl templates.
        return sub(sub(getChapAdvDir(), "page"), String.valueOf(bookId)) + "conf.json";
    }

    public static String getChapPageAdvImagePath(int bookId, String image) {
        return sub(sub(getChapAdvDir(), "page"), String.valueOf(bookId)) + MD5.getMD5(image == null ? "" : image);
    }

    public static String getChapPageAdvTemplatePath(int bookId, int adId) {
        return sub(sub(getChapAdvDir(), "page"), String.valueOf(bookId)) + adId + ".tpl";
    }

    // ---- serialized epub ----

    public static String getSerializedEpubRootDir() { return sub(getWorkDir(), "epub"); }

    public static String getSerializedEpubBookDir(int bookId) {
        return sub(getSerializedEpubRootDir(), String.valueOf(bookId));
    }

    public static String getSerializedEpubBookResDir(int bookId) {
        return sub(getSerializedEpubBookDir(bookId), "res");
    }

    public static String getSerializedEpubChapPathName(int bookId, int chapId) {
        // Chapter files sit directly in the book's epub folder, while pre.zip and the versioned
        // zips go in its res subfolder.
        return getSerializedEpubBookDir(bookId) + chapId + ".epc";
    }

    public static String getSerializedEpubPreResPathName(int bookId) {
        return getSerializedEpubBookResDir(bookId) + "pre.zip";
    }

    public static String getSerializedEpubResPathName(int bookId, int resVersion) {
        // Res version 3 gives res/res_3.zip, so zips of different versions never overwrite each
        // other.
        return getSerializedEpubBookResDir(bookId) + "res_" + resVersion + ".zip";
    }

    /**
     * The file name a serialized epub book is kept under: its name with the "zyepub" postfix.
     */
    public static String getRealSerializedepubBookName(String bookName) {
        if (bookName == null) {
            bookName = "";
        }
        // The postfix is added only when missing, so "A" and "A.zyepub" both give "A.zyepub" and
        // repeated calls do not stack it.
        return bookName.endsWith(".zyepub") ? bookName : bookName + ".zyepub";
    }

    // ---- cartoons ----

    public static String getCartoonCacheDir() { return sub(getCacheDir(), "cartoon"); }

    /**
     * Unlike getCartoonCacheDir, this folder lives in the work dir rather than under cache, and
     * the id is used raw as a folder name.
     */
    public static String getCartoonDir(String bookId) { return sub(sub(getWorkDir(), "cartoon"), bookId); }

    public static String getPaintHeadURLDir() { return sub(getCartoonCacheDir(), "head"); }

    public static String getPaintListPath(String cartoonId) { return getCartoonDir(cartoonId) + "paintlist"; }

    public static String getPaintPath(String cartoonId, String paintId) { return getCartoonDir(cartoonId) + paintId + ".paint"; }

    public static String getCartoonPaintHeadPath(String cartoonId, String paintId) {
        return getCartoonDir(cartoonId) + paintId + ".head";
    }

    public static String getPaintPagePath(String cartoonId, String paintId, String pageId) {
        // Page files sit in a folder named by paintId inside the cartoon's folder, beside that
        // paint's .paint and .head files.
        return sub(getCartoonDir(cartoonId), paintId) + pageId;
    }
}
