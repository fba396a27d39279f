/*
 * A static helper for the comic reader. The zoom, sensor and network-alert switches go through the
 * shared read config, while the per-comic reverse-order flag lives in its own preferences file
 * keyed by comic id. The class also lists chapter and cached page files under a comic's directory.
 * It forwards download results to the comic reader activity only when that activity is the current
 * one, and drops them otherwise. Three static flags record state that the download and billing
 * steps hand to the reader.
 */
package com.torbedor.iReader.cartoon;

import android.app.Activity;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;

import java.io.File;
import java.util.ArrayList;

/**
 * 漫画阅读设置（保存在阅读配置中），以及下载、计费流程交给阅读页的状态和结果
 */
public class CartoonHelper {
    private static final String PREF_NAME = "cartoon_reader";
    /**
     * Prefixed to the comic id, so id 12 is stored under reverse_order_12. An id that was never
     * set reads as false.
     */
    private static final String KEY_REVERSE_ORDER = "reverse_order_";

    /**
     * Process-wide flags; each setter overwrites the last value, and nothing here resets them.
     */
    private static boolean sNewBook;
    private static boolean sFeeByChapter;
    private static boolean sNeedDownload;

    private static Config_Read readConfig() {
        return ConfigMgr.getInstance().getReadConfig();
    }

    private static SharedPreferences prefs() {
        // Opened on each call, with the mode taken from the app's preference setting.
        return APP.getAppContext().getSharedPreferences(PREF_NAME, APP.getPreferenceMode());
    }

    public static boolean isDoubleClickZoom() {
        return readConfig().mCartoonDoubleClickZoomable;
    }

    public static void setDoubleClickZoom(boolean enable) {
        readConfig().enableCartoonDoubleClickZoom(enable);
    }

    public static boolean isSensorEnable() {
        return readConfig().mCartoonSensorEnable;
    }

    public static void setSensorEnable(boolean enable) {
        readConfig().enableCartoonSensorEnable(enable);
    }

    /**
     * 非wifi网络阅读时是否提示
     */
    public static boolean isNetworkPrompt() {
        return readConfig().mCartoonNetAlertEnable;
    }

    public static void setNetworkPrompt(boolean enable) {
        readConfig().enableCartoonNetworkAlert(enable);
    }

    /**
     * 自动加载时，有网络但不是wifi(3)且开启了提示，需要先确认
     */
    public static boolean needConfirmDownload() {
        int netType = DeviceInfor.getNetType(APP.getAppContext());
        // -1 is treated as no network, so confirmation is needed only when connected on a type
        // other than 3 with the prompt switch on.
        return netType != -1 && netType != 3 && isNetworkPrompt();
    }

    /**
     * comicsType 按位记录支持的翻页方式：1竖屏横翻，2竖屏竖翻，4横屏横翻，8横屏竖翻
     */
    public static boolean isReadModeSupported(int comicsType, int mode) {
        // Every bit of mode must be set. For example, comicsType 5 supports modes 1 and 4 but not
        // 2, and mode 5 asks for both 1 and 4.
        return (comicsType & mode) == mode;
    }

    public static boolean isScreenDirectionOn(int direction) {
        return readConfig().mScreenDirection == direction;
    }

    public static boolean isReverseOrder(String cartoonId) {
        return prefs().getBoolean(KEY_REVERSE_ORDER + cartoonId, false);
    }

    public static void setReverseOrder(String cartoonId, boolean reverse) {
        prefs().edit().putBoolean(KEY_REVERSE_ORDER + cartoonId, reverse).apply();
    }

    /**
     * 打开漫画时是否新加入了书架
     */
    public static void setNewBook(boolean newBook) {
        sNewBook = newBook;
    }

    /**
     * 按章计费
     */
    public static void setFeeByChapter(boolean feeByChapter) {
        sFeeByChapter = feeByChapter;
    }

    /**
     * 章节文件不在本地，由阅读页下载
     */
    public static void setNeedDownload(boolean needDownload) {
        sNeedDownload = needDownload;
    }

    /**
     * 漫画目录下的章节文件及章节头文件
     */
    public static ArrayList<String> getChapterFilePaths(int bookId) {
        // Lists only plain files directly in the comic directory; page caches in subdirectories
        // are covered by getChapterCachePaths.
        return listFiles(new File(PATH.getCartoonDir(String.valueOf(bookId))));
    }

    /**
     * 各章节目录下缓存的页图片
     */
    public static ArrayList<String> getChapterCachePaths(int bookId) {
        ArrayList<String> paths = new ArrayList<String>();
        // Goes down exactly one level: the plain files of each subdirectory are added, while files
        // in the top directory and deeper levels are not.
        File[] dirs = new File(PATH.getCartoonDir(String.valueOf(bookId))).listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir.isDirectory()) {
                    paths.addAll(listFiles(dir));
                }
            }
        }
        return paths;
    }

    private static ArrayList<String> listFiles(File dir) {
        ArrayList<String> paths = new ArrayList<String>();
        // listFiles returns null when the directory is missing or unreadable, which yields an
        // empty list.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
        return paths;
    }

    /**
     * 页面加载结果交给正在阅读的漫画页
     */
    public static void onSendResult(CartoonDownloadResult result) {
        Activity activity = APP.getCurrActivity();
        // The current activity is checked at delivery time, so a result that arrives after the
        // reader has closed is discarded.
        if (activity instanceof ActivityCartoon) {
            ((ActivityCartoon) activity).onPageResult(result);
        }
    }

    /**
     * 章节头获取失败的结果交给正在阅读的漫画页
     */
    public static void onHeadResult(CartoonHeadResult result) {
        Activity activity = APP.getCurrActivity();
        if (activity instanceof ActivityCartoon) {
            ((ActivityCartoon) activity).onHeadResult(result);
        }
    }
}
