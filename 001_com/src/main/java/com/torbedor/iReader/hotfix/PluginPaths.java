/*
 * Builds the on-disk layout for plugins and supplies the helpers the loader needs. These read a
 * plugin's pathinfo file, pull a text entry out of a plugin APK, check a manifest's version range
 * against the app, and set fields or find methods by reflection. Every plugin path hangs off
 * getPluginRoot, which is computed once and cached. Per-plugin paths insert the contents of that
 * plugin's pathinfo file as a version folder name. Paths built on getPluginRoot need
 * PluginLoader.install to have stored the Application first.
 */
package com.torbedor.iReader.hotfix;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PluginPaths {
    public static final String META_PATH = "assets/plugin.meta";
    public static final String APK_SUFFIX = ".apk";
    public static final String INSTALLED_LIST_NAME = "installedlist.plugin";
    public static String PATH_INFO_NAME = "pathinfo";

    /**
     * Cached after the first getPluginRoot call; it always ends with a slash.
     */
    private static String pluginRootDir = null;

    /**
     * 插件根目录，默认为 /data/data/包名/plugins/，
     * 该目录不可用时改用应用私有目录 getDir("plugins")
     *
     * @return
     */
    public static String getPluginRoot() {
        if (pluginRootDir == null) {
            File storageRootDirFile = new File(getDataDir() + "plugins/");// 检测目标目录是否存在
            boolean isCreateSucess = true;
            if (!storageRootDirFile.exists()) {
                isCreateSucess = storageRootDirFile.mkdirs();
            }
            // The preferred directory must exist or be created, and be readable, writable and
            // executable; otherwise the app's private getDir("plugins") folder is used. If even
            // that throws, the preferred path is cached anyway.
            if (isCreateSucess && storageRootDirFile.canRead() && storageRootDirFile.canWrite() && storageRootDirFile.canExecute()) {
                pluginRootDir = getDataDir() + "plugins/";
            } else {
                // 创建目录失败时，或创建后不能读写时，需要降级
                try {
                    pluginRootDir = PluginLoader.getApplication().getDir("plugins", Context.MODE_PRIVATE).getAbsolutePath() + "/";
                } catch (Throwable e) {
                    pluginRootDir = getDataDir() + "plugins/";
                }
            }
        }
        return pluginRootDir;
    }

    public static String getDataDir() {
        return "/data/data/" + PluginLoader.getApplication().getPackageName() + "/";
    }

    public static String getDalvikCacheDir() {
        return getPluginRoot() + "dalvik-cache/";
    }

    /**
     * 读取文件 获得文件路径
     *
     * @return
     */
    public static String readPathInfo(String name) {
        // Reads <root>/<name>/pathinfo whole, decoded as UTF-8 without trimming; a missing file or
        // any read error gives null.
        String libFileInfoPath = getPluginRoot() + name + "/" + PATH_INFO_NAME;
        BufferedInputStream inputStream = null;
        ByteArrayOutputStream bos = null;
        String result = null;
        try {
            if (new File(libFileInfoPath).exists()) {
                int len;
                inputStream = new BufferedInputStream(new FileInputStream(libFileInfoPath));
                bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024 * 4];
                while ((len = inputStream.read(buffer, 0, buffer.length)) > -1) {
                    bos.write(buffer, 0, len);
                }
                result = new String(bos.toByteArray(), "UTF-8");
                bos.close();
            }
        } catch (Exception e) {
        } finally {
            closeQuietly(inputStream);
            closeQuietly(bos);
        }
        return result;
    }

    /**
     * 释放资源
     */
    public final static void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * 获得外部存储卡上的插件目录
     * <br/>
     *
     * @return storagePath
     */
    public static String getPluginDir() {
        return StorageUtils.getStoragePath() + "iReader/plugins/";
    }

    public static String getPluginApkPath(String pluginName) {
        return getApkPath(pluginName, readPathInfo(pluginName));
    }

    /**
     * For root /data/data/pkg/plugins/, pluginName hotfix1 and pathinfo v2 the result is
     * /data/data/pkg/plugins/hotfix1/v2.apk.
     */
    public static String getApkPath(String pluginName, String pathinfo) {
        // 插件根目录/pluginName/pathinfo.apk
        return getPluginRoot() + pluginName + "/" + pathinfo + APK_SUFFIX;
    }

    public static String getPluginLibDir(String pluginName) {
        // Native libraries sit beside the APK in a folder named after pathinfo, such as
        // .../hotfix1/v2/lib/armeabi/; the pathinfo file is read again on each call.
        return getPluginRoot() + pluginName + "/" + readPathInfo(pluginName) + "/lib/armeabi/";
    }

    public static String getInstalledListPath() {
        return getPluginRoot() + INSTALLED_LIST_NAME;
    }


    /**
     * 读取压缩文件中的相对路径内容本身
     *
     * @param zipFile
     * @param fileNameReg 相对路径，从根目录开始，如：bookstore/card/userinfo/res/layout/user_thought_layout.xml为该文件夹中的文件路径
     */
    public static String readZipEntry(String zipFile, String fileNameReg) {
        InputStream inputStream = null;
        ZipInputStream zipInputStream = null;
        ByteArrayOutputStream bos = null;
        String result = null;


        try {
            File f = new File(zipFile);
            if (!f.exists()) {
                return result;
            }
            inputStream = new FileInputStream(f);
            zipInputStream = new ZipInputStream(inputStream);
            ZipEntry zipEntry;
            String szName = "";
            int byteCount = 0;
            byte[] buffer = new byte[1024 * 4];
            // Entries are scanned in stored order until one whose name equals fileNameReg exactly;
            // its bytes are decoded with the platform default charset. An empty matching entry
            // does not stop the scan. Null is returned when the file or entry is missing, or on
            // any error.
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                szName = zipEntry.getName();
                if (szName.equals(fileNameReg)) {
                    byteCount = 0;
                    bos = new ByteArrayOutputStream();
                    int pos;
                    while ((pos = zipInputStream.read(buffer, 0, buffer.length)) != -1) {
                        bos.write(buffer, 0, pos);
                        byteCount += pos;
                    }
                    if (byteCount > 0) {
                        result = bos.toString();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                closeQuietly(inputStream);
                closeQuietly(zipInputStream);
                closeQuietly(bos);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return result;
    }


    /**
     * 比较插件与当前客户端是否兼容，兼容则返回true，否则返回false。
     *
     * @param mainfest
     * @return
     */
    protected static boolean isVersionCompatible(Plug_Manifest mainfest) {
        // Compares dotted numeric versions with the app's versionName component by component over
        // their common length. For the lower bound, min 6.2 against 6.1.3 fails at 2 > 1. Min
        // 6.1.3 against 6.1 matches the shared part but is longer, so it also fails, while min 6.0
        // against 6.1 passes.
        boolean result = false;
        try {
            if (mainfest != null) {
                String min = mainfest.minVersion;
                String max = mainfest.maxVersion;
                String[] mins = min.split("\\.");
                String[] maxs = max.split("\\.");
                String[] cools = getPlatformVersion().split("\\.");
                // A bound that is empty or all zeros, such as "" or "0.0", imposes no limit.
                if (!isZeroVersion(mins)) {
                    int size = mins.length < cools.length ? mins.length : cools.length;
                    boolean cool = true;//插件最小版本号是否等于目前客户端版本号
                    for (int i = 0; i < size; i++) {
                        if (Integer.valueOf(mins[i]) > Integer.valueOf(cools[i])) {
                            return false;
                        } else if (Integer.valueOf(mins[i]) < Integer.valueOf(cools[i])) {
                            cool = false;
                            break;
                        }
                    }
                    if (cool && mins.length > cools.length) {
                        return false;
                    }
                }
                // The upper bound mirrors the lower: max 6.1 rejects 6.1.2 because the shared part
                // matches and the app version has more components, while max 6.2 accepts 6.1.9.
                if (!isZeroVersion(maxs)) {
                    int size = maxs.length < cools.length ? maxs.length : cools.length;
                    boolean cool = true;//插件最大版本号是否等于目前客户端版本号
                    for (int i = 0; i < size; i++) {
                        if (Integer.valueOf(maxs[i]) < Integer.valueOf(cools[i])) {
                            return false;
                        } else if (Integer.valueOf(maxs[i]) > Integer.valueOf(cools[i])) {
                            cool = false;
                            break;
                        }
                    }
                    if (cool && maxs.length < cools.length) {
                        return false;
                    }
                }
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private static boolean isZeroVersion(String[] nums) {
        if (nums == null || nums.length == 0) {
            return true;
        }
        boolean result = true;
        for (String n : nums) {
            // Empty components are skipped, so "".split gives [""] and counts as zero; a
            // non-numeric component throws NumberFormatException to the caller.
            if (!TextUtils.isEmpty(n)) {
                if (Integer.valueOf(n) != 0) {
                    return false;
                }
            }
        }
        return result;
    }

    /**
     * 获取当前客户端的版本号
     *
     * @return
     */
    private static String getPlatformVersion() {
        String version = null;
        try {
            PackageManager manager = PluginLoader.getApplication().getPackageManager();
            PackageInfo info = manager.getPackageInfo(PluginLoader.getApplication().getPackageName(), 0);
            // Returns null when the package info cannot be read.
            version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 在name的扩展名之前添加版本号
     * @param name
     * @param version
     * @return
     */
    public static String buildVersionedName(String name, String version) {
        if (!TextUtils.isEmpty(version)) {
            try {
                // Inserts version before the last dot: ("core.apk", "12") gives "core12.apk". A
                // name with no dot makes substring throw, and the name is returned unchanged.
                name = name.substring(0, name.lastIndexOf(".")) + version + name.substring(name.lastIndexOf("."));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return name;
    }

    /**
     * 通过反射设置域值
     *
     * @param obj
     * @param fieldName
     * @param newVal
     */
    public static void setFieldValue(Object obj, String fieldName, Object newVal) {
        if (obj == null || TextUtils.isEmpty(fieldName)) {
            return;
        }
        Field field = null;
        Class<?> cl = obj.getClass();
        // Walks from the object's runtime class up through its superclasses and takes the first
        // class that declares the field. This lets a private field of a base class, such as
        // ClassLoader's parent, be reached from a subclass instance.
        while (field == null && cl != null) {
            try {
                field = cl.getDeclaredField(fieldName);
                if (field != null) {
                    field.setAccessible(true);
                }
            } catch (Throwable e) {
                /**ignore*/
            }
            if (field == null) {
                cl = cl.getSuperclass();
            }
        }

        if (field != null) {
            try {
                field.set(obj, newVal);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            // When no class declares the field nothing is set and only a message is printed to
            // standard error; a failing set only prints its stack trace.
            System.err.print(fieldName + " is not found in " + obj.getClass().getName());
        }
    }

    /**
     * 通过反射寻找函数
     *
     * @param cl
     * @param name
     * @param parameterTypes
     */
    public static Method findMethod(Class<?> cl, String name, Class<?>... parameterTypes) {
        Method method = null;
        // Uses the same upward walk as setFieldValue; getDeclaredMethod needs the exact parameter
        // types, and null is returned when no class in the chain declares a match.
        while (method == null && cl != null) {
            try {
                method = cl.getDeclaredMethod(name, parameterTypes);
                if (method != null) {
                    method.setAccessible(true);
                }
            } catch (Exception e) {
                /**ignore*/
            }
            if (method == null) {
                cl = cl.getSuperclass();
            }
        }
        return method;
    }
}
