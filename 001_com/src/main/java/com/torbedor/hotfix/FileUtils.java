/*
 * Static helpers for file handling, reflection and zip extraction, sharing no state beyond the
 * read-buffer constant. Deletion goes through deleteFileSafely, which renames an entry through
 * renameFile and then deletes the renamed path; deleteDirectory and clearDirectory both recurse
 * into it. The two reflective accessors search the object's class chain for a declared field of
 * any visibility. unzip and readZipEntryToString scan a zip stream entry by entry, with unzip
 * writing matches under a destination whose file names get a version string from insertVersion.
 * Most methods report failures by printing them and returning false or null instead of throwing.
 */
package com.torbedor.hotfix;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class FileUtils {

    /**
     * Chunk size in bytes (8192) for every zip read loop here; it is also passed as the read
     * length, so the buffers must stay at least this large.
     */
    public static final int BUFFER_SIZE = 1024 * 8;

    /**
     * 判断文件是否存在(目录不算)
     *
     * @param filePathName
     * @return
     */
    public static boolean fileExists(String filePathName) {
        // Null or empty paths give false, and so do existing directories.
        if (!TextUtils.isEmpty(filePathName)) {
            File file = new File(filePathName);
            if (!file.isDirectory() && file.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断一个字符串是不是空或者空格
     *
     * @param data
     * @return
     */
    public static boolean isBlank(String data) {
        return (data == null || data.trim().length() == 0);
    }

    /**
     * 修改文件名字
     *
     * @param oldPathName 原文件名
     * @param newPathName 新文件名
     * @return
     */
    public static boolean renameFile(String oldPathName, String newPathName) {
        if (!TextUtils.isEmpty(oldPathName) && !TextUtils.isEmpty(newPathName)) {
            // Any existing regular file at the target is removed first, so the rename replaces it;
            // a directory at the target is not removed, because deleteFile skips directories.
            deleteFile(newPathName);
            File oldFile = new File(oldPathName);
            File newFile = new File(newPathName);
            File parentFile = newFile.getParentFile();
            // Missing parent directories of the target are created so renameTo can move the entry
            // into a new location.
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            return oldFile.renameTo(newFile);
        }
        return false;
    }

    /**
     * 删除文件
     *
     * @param pathName
     * @return
     */
    public static boolean deleteFile(String pathName) {
        if (!TextUtils.isEmpty(pathName)) {
            File file = new File(pathName);
            // Only regular files are deleted; directories and missing paths return false without
            // any change.
            if (file.isFile() && file.exists()) {
                return file.delete();
            }
        }
        return false;
    }

    /**
     * 删除文件夹
     *
     * @param directory
     */
    public static void deleteDirectory(File directory) {
        if (directory != null && directory.isDirectory()) {
            // listFiles returns null when the path cannot be listed, so that case deletes no
            // children.
            File[] paths = directory.listFiles();
            if (paths != null) {
                for (File path : paths) {
                    if (path.isDirectory()) {
                        deleteDirectory(path);
                    } else {
                        deleteFileSafely(path);
                    }
                }
            }
            // The directory is deleted last, after its children, because File.delete cannot remove
            // a directory that still has entries.
            deleteFileSafely(directory);
        }
    }


    /**
     * 删除文件夹下的所有文件和子文件夹,不包括该文件夹本身
     *
     * @param directoryPath
     */
    public static void clearDirectory(String directoryPath) {
        // If the path is missing or is not a directory, listFiles gives null and nothing is
        // deleted; the directory itself always survives.
        File directory = new File(directoryPath);
        File[] files = directory.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isFile()) {
                    deleteFileSafely(file);
                } else if (file.isDirectory()) {
                    deleteDirectory(file);
                }
            }
        }
    }


    /**
     * 先重命名再删除
     */
    public static void deleteFileSafely(File sourceFile) {
        // The current time in milliseconds is appended to the path, so "/a/b.dex" becomes
        // something like "/a/b.dex" followed by the digits, and that renamed path is what gets
        // deleted.
        File to = new File(sourceFile.getAbsolutePath() + System.currentTimeMillis());
        renameFile(sourceFile.getAbsolutePath(), to.getAbsolutePath());
        to.delete();
    }

    /**
     * 创建文件夹
     *
     * @param directoryPath
     */
    public static void createDirectory(String directoryPath) {
        File file = new File(directoryPath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * 确保路径存在,如果不存在则创建
     *
     * @param filePath 需要确保父目录存在的文件路径(或目录路径)
     * @return File 文件的父目录(以"/"结尾时为该目录本身)
     */
    public static File ensureParentDirectory(String filePath) {
        File file = new File(filePath);
        // A trailing "/" marks the path as a directory to create itself: "/a/b/c.txt" creates and
        // returns "/a/b", while "/a/b/" creates and returns "/a/b". The result of mkdirs is not
        // checked.
        if (!filePath.endsWith("/")) {
            file = file.getParentFile();
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * 设置类里面的成员变量
     *
     * @param obj       操作的对象
     * @param fieldName 操作的成员变量名称
     * @param value     要设置的成员变量值
     */
    public static void setFieldValue(Object obj, String fieldName, Object value) {
        if (obj == null || TextUtils.isEmpty(fieldName)) {
            return;
        }
        // 通过反射获取field对象
        Field field = null;
        Class<?> cls = obj.getClass();
        // getDeclaredField sees only fields declared on that exact class, so the search climbs to
        // superclasses until a match is found or the chain ends after Object.
        while (field == null && cls != null) {
            try {
                field = cls.getDeclaredField(fieldName);
                if (field != null) {
                    field.setAccessible(true);
                }
            } catch (Throwable ex) {
            }
            if (field == null) {
                cls = cls.getSuperclass();
            }
        }
        if (field != null) {
            try {
                field.set(obj, value);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            // A field name that no class in the chain declares is only reported on standard error;
            // the object is left unchanged.
            System.err.print(fieldName + " is not found in " + obj.getClass().getName());
        }
    }

    /**
     * 获取类里面的成员变量值
     *
     * @param obj       操作的对象
     * @param fieldName 操作的成员变量名称
     * @return 返回操作后的结果
     */
    public static Object getFieldValue(Object obj, String fieldName) {
        // A null result is ambiguous: it can mean a null object, a field that is not found, a
        // failed read, or a field that really holds null.
        if (obj == null) {
            return null;
        }
        Object value = null;
        // 通过反射获取field对象
        Field field = null;
        Class<?> cls = obj.getClass();
        while (field == null && cls != null) {
            try {
                field = cls.getDeclaredField(fieldName);
                if (field != null) {
                    field.setAccessible(true);
                }
            } catch (Exception e) {
            }
            if (field == null) {
                cls = cls.getSuperclass();
            }
        }

        if (field != null) {
            try {
                value = field.get(obj);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * 从zip包中读取指定文件名的文件内容, 返回string
     *
     * @param zipFile
     * @param filename
     * @return
     */
    public static String readZipEntryToString(String zipFile, String filename) {
        InputStream in = null;
        ZipInputStream zipIn = null;
        ByteArrayOutputStream bos = null;
        String retStr = null;
        try {
            in = new FileInputStream(new File(zipFile));
            zipIn = new ZipInputStream(in);
            ZipEntry zipEntry = null;
            while ((zipEntry = zipIn.getNextEntry()) != null) {
                String thisEntryName = zipEntry.getName();
                // Names must match exactly, including any directory prefix inside the archive.
                if (thisEntryName.equals(filename)) {
                    int numReadedBytes;
                    int totalReadedBytes = 0;
                    byte[] data = new byte[BUFFER_SIZE];
                    bos = new ByteArrayOutputStream();
                    // ZipInputStream.read returns -1 at the end of the current entry, not of the
                    // whole archive, so this copies just the matching entry.
                    while ((numReadedBytes = zipIn.read(data, 0, BUFFER_SIZE)) != -1) {
                        bos.write(data, 0, numReadedBytes);
                        totalReadedBytes += numReadedBytes;
                    }

                    // An empty matching entry does not end the scan, so a later entry with the
                    // same name can still supply the result. The bytes are decoded with the
                    // platform default charset.
                    if (totalReadedBytes > 0) {
                        retStr = bos.toString();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                FileUtils.closeQuietly(in);
                FileUtils.closeQuietly(zipIn);
                FileUtils.closeQuietly(bos);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return retStr;
    }

    /**
     * 解压文件
     *
     * @param zipFile  要解压的文件
     * @param dest     解压到的目录
     * @param filename 要解压的名字
     * @return true 解压成功, false 解压失败
     */
    public static boolean unzip(String zipFile, String dest, String filename, String version) {
        InputStream is = null;
        ZipInputStream zipIn = null;
        boolean extracted = false;
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            is = new FileInputStream(new File(zipFile));
            zipIn = new ZipInputStream(is);
            ZipEntry entry = null;
            while ((entry = zipIn.getNextEntry()) != null) {
                String zipEntry = entry.getName();
                // 在这里判断是不是我们要解压的文件
                String destFilePath = insertVersion(dest + zipEntry, version);
                // Selection is by name prefix, so every entry whose name begins with filename is
                // extracted.
                if (zipEntry.startsWith(filename)) {
                    File file = new File(dest);
                    // When dest is not an existing directory, each matching entry is written to
                    // dest itself, so the last one written wins.
                    if (file.isDirectory()) {
                        // 跳过会写到目标目录之外的条目
                        String destDirPath = file.getCanonicalPath() + File.separator;
                        if (!new File(destFilePath).getCanonicalPath().startsWith(destDirPath)) {
                            continue;
                        }
                        ensureParentDirectory(destFilePath);
                        file = new File(destFilePath);
                    }
                    FileOutputStream fos = new FileOutputStream(file);
                    int numRead;
                    while ((numRead = zipIn.read(buffer, 0, BUFFER_SIZE)) != -1) {
                        fos.write(buffer, 0, numRead);
                    }
                    fos.close();
                }
            }
            // Set once the whole archive has been scanned without an exception, so it is also true
            // when no entry matched.
            extracted = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
                zipIn.close();
            } catch (Exception ex) {
            }
        }
        return extracted;
    }

    /**
     * 获取输入流的数据
     *
     * @param is
     * @return 得到输入流的数据
     * @throws IOException
     */
    public static String readStreamToString(InputStream is) throws IOException {
        final int bufferSize = 1024 * 2;
        char buffer[] = new char[bufferSize];
        // The stream is decoded as UTF-8 in 2048-char chunks and is not closed here; the caller
        // keeps ownership of it.
        Reader in = new InputStreamReader(is, "UTF-8");
        StringBuilder out = new StringBuilder();
        int rsz;
        while ((rsz = in.read(buffer)) >= 0)
            out.append(buffer, 0, rsz);
        return out.toString();
    }

    /**
     * 获取文件目录下的数据
     *
     * @param filePath
     * @return 返回文件内容信息的字符串
     * @throws IOException
     */
    public static String readFileToString(String filePath) throws IOException {
        InputStream is = new FileInputStream(new File(filePath));
        try {
            // The finally block closes the file stream even when decoding throws, and the
            // exception still reaches the caller.
            return readStreamToString(is);
        } finally {
            closeQuietly(is);
        }
    }


    public static void closeQuietly(Closeable closeable) {
        try {
            // A null argument is ignored, and a failure while closing is printed instead of
            // thrown.
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public static String insertVersion(String destDir, String version) {
        String result = destDir;
        try {
            if (!TextUtils.isEmpty(version)) {
                // A path with no dot gives lastIndexOf -1, so substring throws; that exception is
                // caught and the path is returned unchanged. A null or empty version also leaves
                // the path as it is.
                String head = destDir.substring(0, destDir.lastIndexOf("."));
                String tail = destDir.substring(destDir.lastIndexOf("."));
                result = head + version + tail;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * 杀死本应用中除当前进程以外的其他进程
     */
    public static void killOtherProcesses(Context context) {
        final ActivityManager mAm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = mAm.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            // A process is killed only when it runs under this process's Linux user id and is not
            // this process itself.
            if (processInfo.uid == Process.myUid() && processInfo.pid != Process.myPid()) {
                Process.killProcess(processInfo.pid);
            }
        }
    }

    /**
     * 向文本中指定输入内容
     *
     * @param filePath
     * @param content
     */
    public static boolean writeStringToFile(String filePath, String content) {
        File file = new File(filePath);
        FileOutputStream fileOutputStream = null;
        try {
            // Only the file is created here, not its parent directories, so a missing parent makes
            // the call fail and return false.
            if (!file.exists()) {
                file.createNewFile();
            }
            fileOutputStream = new FileOutputStream(file);
            // FileOutputStream truncates existing content, and getBytes uses the platform default
            // charset.
            fileOutputStream.write(content.getBytes());
            // The true result stands even if the close in the finally block then fails, because
            // that failure is only printed.
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        }
        return false;
    }
}
