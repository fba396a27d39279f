/*
 * Works out where each plugin's files live on disk, manages those files, and adds a few shared
 * activity and window helpers. The plugin name drives every path. isWebPlugin and isHotFix choose
 * between the internal plugin directory, which holds .apk packages, and the base plugin directory,
 * which holds .jar packages. getAPKPath and getLibFileInside then add the folder name kept in the
 * pathinfo file that writePathInfo records. getPluginResource maps a resource id's top byte to a
 * plugin name and loads that plugin's APK into a new Resources object. The booklist map is static
 * state shared across the process.
 */
package com.torbedor.iReader.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.Slide.SlideRow;
import com.torbedor.iReader.Slide.SlideRowChildren;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.hotfix.PluginPaths;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.ZipUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class PluginUtil {
    public static final String DOWNLOAD_DB_NAME = "ireader_download";
    public static int DB_VERSION = 1;
    /**
     * Built once when the class loads, so the result depends on DB_VERSION at that moment: with 1
     * it ends in "ireader_download1.db" under the backup directory. Because DB_VERSION is not
     * final, changing it later does not change this path.
     */
    public final static String EXP_MANIFEST = PATH.getBackupDir()
            + "ireader_download"
            + PluginUtil.DB_VERSION + ".db";
    // exceptional properties
    public static final int EXP_TYPE_FONT = 1;
    public static final int EXP_TYPE_SKIN = 2;
    public static final int EXP_TYPE_COMP = 3;
    public static final int EXP_OTHER = 4;

    /**
     * 其他类型的目录路径
     */
    public static final String EXP_SEARCH = "pluginweb_search";
    public static final String EXP_NET = "net";
    public static final String EXP_DICT_OLD = "plugin_dict";
    public static final String EXP_DICT = "plugin_dict2";
    public static final String EXP_DICT_SP_KEY_VER = "plugin_dict2_version";// sp文件存放字段
    public static final String EXP_OFFICE = "plugin_office";
    public static final String EXP_PDF = "plugin_pdf";
    public static final String EXP_PDF_NEW = "pluginwebdiff_pdf";
    public static final String EXP_TTS = "plugin_tts";
    public static final String EXP_CONFIG = "pluginwebdiff_config";
    public static final String EXP_BOOKSTORE = "pluginwebdiff_bookstore";
    public static final String EXP_BOOKSTORE3 = "pluginwebdiff_bookstore3";
    public static final String EXP_MINE = "pluginwebdiff_mine";
    public static final String EXP_PERSONAL = "pluginwebdiff_personal";
    public static final String EXP_AD = "pluginwebdiff_ad";
    public static final String EXP_MOVIE = "pluginwebdiff_movie";
    public static final String EXP_VIDEO = "pluginwebdiff_video";
    public static final String EXP_CIRCLEDETAIL = "pluginwebdiff_group";
    public static final String EXP_BOOKSTORE2 = "pluginwebdiff_bookstore2";
    public static final String EXP_ZXING = "pluginwebdiff_zxing";
    public static final String EXP_GROUP = "pluginwebdiff_group";
    public static final String EXP_GAME = "pluginwebdiff_game";
    public static final String EXP_COMMON = "pluginwebdiff_common";
    public static final String EXP_BUSINESS = "pluginwebdiff_business";//商务插件
    public static final String EXP_CATEGORY = "pluginwebdiff_bookcategory";//图书类别
    public static final String EXP_BOOKDETAIL = "pluginwebdiff_bookdetail";
    public static final String EXP_BOOKSHELFCARD = "pluginwebdiff_bookshelfcard";
    public static final String BOOKDETAIL_MAIN_CLASS = "com.torbedor.iReader.bookDetail.ui.fragment.BookDetailFragment";

    public static final String EXP_CLASS = "hotfix_class";
    public static final String CRASH_TIME="hotfix_crash_time";// crash rate file,used to hotfix check

    public static final String PDF_MAIN_CLASS = "com.torbedor.iReader.PDF2.ui.ActivityPDF2";
    public static final String COMMON_PLUGIN_MAIN_CLASS = "com.torbedor.common.plugin.CommonPlugin";

    public static final String EXP_PLUG_WEB_PREFIX = "pluginweb";
    public static final String EXP_PLUG_WEB_DIFF_PREFIX = "pluginwebdiff";
    public static final String EXP_PLUG_HOT_FIX_PREFIX = "hotfix";

    public static final String PLUGINWEB_APK_SUFF = ".apk";
    public static final String PLUGINWEB_MAINIFEST_FILE = "assets/plugin.meta";
    public static final String PLUGIN_SUFF = ".i";
    public static final String PLUGIN_APK_SUFF = ".jar";
    public static final String PLUGIN_MAINIFEST_FILE = "plugin.meta";
    public static final String PLUGIN_BOOKSTORE_CONFIG_FILE = "assets/BookstoreConfig.txt";
    public static final String PLUGIN_BOOKSTORE_CONFIG = "BookstoreConfig";
    public static final String MAIN = "main";
    public static final String PLUGIN_LIB_PATH = "pathinfo";

    /**
     * Values accepted by getLibFile; getCpuArchitecture currently always returns CPU_AMR.
     */
    public static final int CPU_AMR = 1;
    public static final int CPU_X86 = 2;
    public static final int CPU_MIPS = 3;
    public static final int PLUGIN_TTS = 2;
    public static final int PLUGIN_PDF = 1;
    public static final int PLUGIN_OFFICE = 4;
    public static final int PLUGIN_DICT = 3;
    public static final int PLUGIN_WEB = 5;
    public static final String EXP_DEFAULT_FILENAME = "ireader_default_path";

    public static final String EXP_MORE_FILENAME = "ireader_more_path";


    /**
     * Web plugins and hotfixes go to the internal plugin path; every other name goes under the
     * base plugin directory. For example, "plugin_pdf" gives the base dir plus "plugin_pdf/". The
     * result always ends with a slash, so callers append file names directly.
     */
    public static String getPlugDir(String pluginName) {

        if (isWebPlugin(pluginName) || isHotFix(pluginName)) {
            return getInsidePlugDir(pluginName);
        } else {
            return PATH.getPluginBaseDir() + pluginName + "/";
        }
    }

    public static String getInsidePlugDir(String pluginName){
        return PATH.getInsidePluginPath() + pluginName + "/";
    }

    /**
     * dex文件存放的路径
     * @param apkName
     */
    public static String getDexCacheFilePath(String pluginid, String apkName){
        // For pluginid "plugin_pdf" and apkName "x", this gives the dex cache root plus
        // "plugin_pdf/x.dex". The parent directory is created as a side effect.
        return getDexCacheParentDirectPath(pluginid) + apkName + ".dex";
    }

    
    /**
     * dex文件窜门的文件夹直接父目录,没有文件名
     * @param pluginid 如果 plugin id为空或null,则用默认通用路径，否则用子模块创建新的目录
     */
    public static String getDexCacheParentDirectPath(String pluginid){
        String path;
        // An empty or null id shares the common root directory; otherwise each plugin gets its own
        // subfolder, so dex files of different plugins with the same apk name do not collide.
        if(TextUtils.isEmpty(pluginid)){
            path = PATH.getDexCacheParentDirectPath();
        }else{
            path = PATH.getDexCacheParentDirectPath() + pluginid + "/";
        }
        // Creating the directory here lets callers write a dex file straight away without checking
        // for the folder themselves.
        if(!FILE.isDirExist(path)){
            FILE.createDirWithFile(path);
        }
        return path;
    }

    /**
     * 是否为web插件（以pluginweb或module_开头）
     */
    public static boolean isWebPlugin(String pluginName) {
        boolean result = false;
        // "pluginweb" is also a prefix of "pluginwebdiff", so every EXP_*diff name, as well as
        // "pluginweb_search", counts as a web plugin. Null or empty names return false.
        if (!TextUtils.isEmpty(pluginName)
            && (pluginName.startsWith(EXP_PLUG_WEB_PREFIX) || pluginName.startsWith("module_"))) {
            result = true;
        }
        return result;
    }

    public static boolean isHotFix(String pluginName) {
        boolean result = false;
        // Matches any name that begins with "hotfix", such as EXP_CLASS. Null or empty names
        // return false.
        if (!TextUtils.isEmpty(pluginName)
            && pluginName.startsWith(EXP_PLUG_HOT_FIX_PREFIX)) {
            result = true;
        }
        return result;
    }

    public static boolean isAutoUpdatePlugin(String pluginName) {
        return EXP_BOOKSTORE.equals(pluginName);
    }

    /**
     * 获得APK路径
     * 
     * @param pluginName
     */
    public static String getAPKPath(String pluginName) {
        String result;
        // For "pluginwebdiff_bookstore" with pathinfo "v2", this gives the internal dir plus
        // "pluginwebdiff_bookstore/v2.apk". For "plugin_pdf" it gives the base dir plus
        // "plugin_pdf/v2.jar". The folder part comes from getPathInfo, so it needs the pathinfo
        // file written earlier by writePathInfo.
        if (isWebPlugin(pluginName) || isHotFix(pluginName)) {
            result = getPlugDir(pluginName) + getPathInfo(pluginName) + PLUGINWEB_APK_SUFF;
        } else {
            result = getPlugDir(pluginName) + getPathInfo(pluginName) + PLUGIN_APK_SUFF;
        }
        return result;
    }

    /**
     * 获得APK路径
     * 
     * @param pluginName
     */
    public static String getAPKPath(String pluginName, String libName) {
        String result;
        // Same suffix rule as the one-argument form, but the caller gives the file name directly,
        // so the pathinfo file is not read.
        if (isWebPlugin(pluginName) || isHotFix(pluginName)) {
            result = getPlugDir(pluginName) + libName + PLUGINWEB_APK_SUFF;
        } else {
            result = getPlugDir(pluginName) + libName + PLUGIN_APK_SUFF;
        }
        return result;
    }

    /**
     * 获得zip路径
     * 
     * @param pluginName
     */
    public static String getZipPath(String pluginName) {
        String result;
        // Web plugins and hotfixes keep their archive inside their own folder under the bare
        // plugin name, with no extension, for example ".../hotfix_class/hotfix_class". Other
        // plugins use the path chosen by the download configuration.
        if (isWebPlugin(pluginName) || isHotFix(pluginName)) {
            result = getPlugDir(pluginName) + pluginName;
        } else {
            result = FileDownloadConfig.getDownloadFullPath(pluginName);
        }
        return result;
    }

    @SuppressLint("SdCardPath")
    public static String getCrashTimeFilePath(Context context) {
        String path = "";
        // getExternalCacheDir can return null when external storage is unavailable. The resulting
        // exception is caught by Throwable, and the method falls back to the fixed external cache
        // path built from the package name.
        try {
            path = context.getExternalCacheDir().getAbsolutePath() + File.separator + CRASH_TIME;
        } catch (Throwable e) {
            path = "/sdcard/Android/data/" + context.getPackageName() + "/cache/" + CRASH_TIME;
        }
        return path;
    }

    /**
     * 获得差分zip路径
     * 
     * @param pluginName
     */
    public static String getDiffZipPath(String pluginName) {
        // The diff archive sits next to the full archive, with ".diff" appended, for example
        // ".../hotfix_class/hotfix_class.diff".
        return getZipPath(pluginName) + ".diff";
    }

    /**
     * 获得旧版本的zip路径
     * 
     * @param pluginName
     */
    public static String getOldVersionZipPath(String pluginName) {
        // Unlike getZipPath, this does not check the plugin type: it always uses the base plugin
        // directory plus the name and ".i".
        return PATH.getPluginBaseDir() + pluginName + PLUGIN_SUFF;
    }
    
    public static String getPathInfo(String pluginName) {
        String result = null;

        // Reads the small pathinfo file in the plugin folder, which writePathInfo fills with the
        // name of the unzipped subfolder.
        String libFileInfoPath = getPlugDir(pluginName) + PLUGIN_LIB_PATH;
        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;
        try {
            // A missing file returns null. Callers that join strings will then place the text
            // "null" in their paths.
            if (!FILE.isExist(libFileInfoPath)) {
                return result;
            }
            bis = new BufferedInputStream(new FileInputStream(libFileInfoPath));
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int readlen = 0;
            // Copies the whole file in 4 KB chunks and decodes it as UTF-8. Any read error leaves
            // result as null, and the finally block closes both streams in every case.
            while ((readlen = bis.read(buffer, 0, buffer.length)) > -1) {
                baos.write(buffer, 0, readlen);
            }
            result = new String(baos.toByteArray(), "UTF-8");
            baos.close();
        } catch (Exception e) {
            // 读取失败时返回已有结果
        } finally {
            FILE.close(bis);
            FILE.close(baos);
        }

        return result;
    }

    /**
     * 获得so存放位置
     * 
     * @param pluginName
     */
    public static String getLibFileInside(String pluginName) {
        // For example, "pluginwebdiff_mine" with pathinfo "v2" gives the internal path plus
        // "pluginwebdiff_mine/v2/lib/armeabi". This is always built under the internal path,
        // whatever the plugin type.
        return PATH.getInsidePluginPath() + pluginName + "/" + getPathInfo(pluginName) + "/"
               + getLibFile(getCpuArchitecture());
    }

    /**
     * 获得CPU架构。暂时没有实现逻辑
     */
    public static int getCpuArchitecture() {
        return CPU_AMR;
    }

    /**
     * 获得解压包中的对应so位置
     * 
     * @param cpuType
     */
    public static String getLibFile(int cpuType) {
        // Maps a CPU constant to its native library folder inside the unzipped package. Unknown
        // values fall back to the ARM folder.
        String name = null;
        switch (cpuType) {
            case CPU_AMR:
                name = "lib/armeabi";
                break;
            case CPU_X86:
                name = "lib/x86/";
                break;
            case CPU_MIPS:
                name = "lib/mips/";
                break;
            default:
                name = "lib/armeabi/";
                break;
        }
        return name;
    }

    public static  void deleteFilesInDirectory(String dir) {
        // Removes only the plain files at the top level; subdirectories and their contents stay.
        // Each file goes through deleteFile, so it is renamed first.
        File dirF = new File(dir);
        File[] files = dirF.listFiles();

        for (File fileF : files) {
            if (fileF.isFile()) {
                deleteFile(fileF);
            }
        }
    }

    public static void createDir(String dir) {

        FILE.createDir(dir);
    }
    
    private static void makeDirViaShell(String path) {
        
        try {
            final Runtime runtime = Runtime.getRuntime();
            // Starts a separate process and returns without waiting for it, so the directory may
            // not exist yet when this method returns. Only a failure to start the process is
            // turned into a RuntimeException.
            runtime.exec("mkdir " + path);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    public static void deleteDirectory(File path) {
        // Depth first: children are removed before their parent, so each directory is empty when
        // its own deleteFile runs. An argument that is not a directory is ignored.
        if (path.isDirectory()) {

            File[] paths = path.listFiles();

            for (File pathF : paths) {

                if (pathF.isDirectory()) {

                    deleteDirectory(pathF);

                } else {
                    
                    deleteFile(pathF);
                }
            }

            deleteFile(path);
        }
    }
    
    /**
     * delete a file or directory
     * this method rename to a new file and the delete the new file to make sure delete success
     * 
     * @param file
     */
    public static void deleteFile(File file) {

        // The new name is the old absolute path followed by the current millisecond count, so
        // "a.jar" becomes "a.jar" plus digits. Deleting happens on that renamed path.
        File newFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
        file.renameTo(newFile); // 增加文件名后面的字段，引用被锁，无法删除的文件
        newFile.delete();
    }
    
    /**
     * 解压
     * 
     * @param pluginName
     */
    public static boolean unZipPlugin(String pluginName, String pathifo) {
        ZipUtil zip = new ZipUtil();
        // Extracts from the path given by getZipPath into the folder given by getPlugDir, so both
        // follow the same web/hotfix versus normal split.
        return zip.unzip(pluginName, pathifo, getZipPath(pluginName), getPlugDir(pluginName), true);
    }

    /**
     * 记录解压后路径
     * 
     * @param pathInfo
     */
    public static boolean writePathInfo(String pluginName, String pathInfo) {
        boolean result = false;
        // Writes into the same pathinfo file that getPathInfo reads, which ties later APK and
        // library lookups for this plugin to the given folder name.
        String pathFile = PluginUtil.getPlugDir(pluginName) + PluginUtil.PLUGIN_LIB_PATH;
        File file = new File(pathFile);
        FileOutputStream fos = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            // FileOutputStream truncates the existing content, so each call replaces the stored
            // path. The text is encoded with the platform default charset, while getPathInfo
            // decodes it as UTF-8.
            fos = new FileOutputStream(file);
            fos.write(pathInfo.getBytes());
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 获得插件最新版本
     * 
     * @param pluginName
     */
    public static double getPluginNewestVersion(String pluginName) {
        double version = 0;
        // Returns 0 for an empty name, when there is no plugin row, or when no child matches.
        if (TextUtils.isEmpty(pluginName)) {
            return version;
        }
        SlideRow slideRow = SlideManager.getInstance().findPluginRow();
        if (slideRow == null || slideRow.isEmpty()) {
            return version;
        }
        // Uses the first child whose name matches, ignoring case. For example, a version of "2.5"
        // gives 2.5, while text that cannot be parsed leaves 0.
        for (SlideRowChildren slideRowChildren : slideRow.mArrayList) {
            if (slideRowChildren != null && pluginName.equalsIgnoreCase(slideRowChildren.mName)) {
                try {
                    version = Double.parseDouble(slideRowChildren.mVersion);
                } catch (NumberFormatException e) {
                    // 版本号无效时保持默认值
                }
                break;
            }
        }
        return version;
    }

    public static String getFinalSoName(String pluginName, String soName) {
        return PluginPaths.buildVersionedName(pluginName, soName);
    }

    public static void activityLeftInLeftOut(Activity act) {
        Util.overridePendingTransition(act, R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void activityRightInRightOut(Activity act) {
        Util.overridePendingTransition(act, R.anim.push_right_in, R.anim.push_right_out);
    }

    public static void activityBottomIn(Activity act) {
        Util.overridePendingTransition(act, R.anim.options_panel_enter, R.anim.options_panel_out);
    }

    /**
     * Hides the navigation bar fully only when the device supports immersive mode and the reading
     * config enables it. Otherwise, on devices with a navigation bar, it only dims the bar with
     * the low-profile flag.
     */
    public static void closeNavigationBar(Activity act) {
        if (DeviceInfor.isCanImmersive(act.getApplicationContext())
                && ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive) {
            SystemBarUtil.setNavVisibility(false, act);
        } else if (DeviceInfor.hasNavigationBar(act.getApplicationContext())) {
            View decorView = act.getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    // 判断书单添加过所有的书籍
    public static Map<String, Boolean> booklistAddedMap = new HashMap<String, Boolean>();

    public static void setBooklistAdded(String key) {
        booklistAddedMap.put(key, true);
    }

    public static boolean isBooklistAdded(String key) {
        // The containsKey check comes first so that a missing key returns false instead of
        // unboxing a null Boolean.
        return booklistAddedMap.containsKey(key) && booklistAddedMap.get(key);
    }

    public static void setBookDetailWindowAnim(Window window) {
        window.setWindowAnimations(R.style.Animation_menuMore);
    }

    public static void setBottomInWindowAnim(Window window) {
        window.setWindowAnimations(R.style.Animation_bottomIn);
    }
    
    static int cacheIndex = -1;

    /**
     * 加载插件APK中的资源
     */
    public static Resources getPluginResource(int id) {
        // Returns null when the id's package byte maps to no plugin, or when any reflective or
        // loading step throws.
        Resources res = null;
        try {
            String pluginid = getPluginIdForResId(id);
            if (!TextUtils.isEmpty(pluginid)) {
                // A fresh AssetManager is created on every call, and its addAssetPath method is
                // called by reflection to add the plugin APK. The new Resources takes the app's
                // display metrics and configuration, so plugin resources follow the same density
                // and locale. Nothing is cached between calls.
                AssetManager assetImpl = AssetManager.class.newInstance();
                Method method = assetImpl.getClass().getMethod("addAssetPath", String.class);
                method.invoke(assetImpl, PluginUtil.getAPKPath(pluginid));
                Resources superResImpl = IreaderApplication.getInstance().getResources();
                res = new Resources(assetImpl, superResImpl.getDisplayMetrics(),
                        superResImpl.getConfiguration());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    // 根据资源id的包id（高8位）找到对应插件
    private static String getPluginIdForResId(int id) {
        // The arithmetic shift keeps the top byte of the id. For example, 0x7C0A0001 >> 24 is
        // 0x7C, which maps to EXP_BOOKDETAIL. Ids with the top bit set shift to negative numbers
        // and fall to the default, which returns null.
        int packageId = id >> 24;
        switch (packageId) {
            case 0x6F:
                return EXP_AD;
            case 0x70:
                return EXP_BOOKSTORE3;
            case 0x72:
                return EXP_BOOKSTORE2;
            case 0x73:
                return EXP_MINE;
            case 0x74:
                return EXP_COMMON;
            case 0x75:
                return EXP_BOOKSHELFCARD;
            case 0x76:
                return EXP_BOOKSTORE;
            case 0x77:
                return EXP_GROUP;
            case 0x78:
                return EXP_CONFIG;
            case 0x79:
                return EXP_SEARCH;
            case 0x7B:
                return PluginUtil.EXP_PDF_NEW;
            case 0x7C:
                return EXP_BOOKDETAIL;
            default:
                return null;
        }
    }
}
