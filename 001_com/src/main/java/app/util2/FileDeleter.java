/*
 * Static helpers on java.io.File for checking, sizing, deleting, reading UTF-8 text, writing bytes
 * and moving files, with closeQuietly shared for stream cleanup. Expected failures such as missing
 * files come back as false, zero or null results, and an empty path short-circuits through
 * TextUtils.isEmpty before any File is built.
 */
package app.util2;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 文件删除
 */
public class FileDeleter {

    /**
     * 文件流关闭
     *
     * @param closeable 文件流
     */
    public static final void closeQuietly(final Closeable closeable) {
        // Only IOException is caught and printed; a null argument is ignored, so streams that were
        // never opened can be passed.
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * 删除文件
     *
     * @param path String 文件路径
     * @return boolean 是否删除成功
     */
    public static boolean deleteFile(final String path) {
        boolean deleted = false;
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        final File newFile = new File(path);
        // 判断删除的路径是否为文件夹
        if (!newFile.isFile() || !newFile.exists()) {
            // A missing path or a directory returns false without attempting a delete.
            return deleted;
        }

        // 删除文件
        deleted = newFile.delete();
        return deleted;
    }

    /**
     * 检查文件是否存在
     *
     * @param path 文件路径
     * @return 文件存在返回true，否则false
     */
    public static boolean isFileExists(final String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        // Tests !isDirectory rather than isFile, so any existing entry that is not a directory
        // counts as a file here.
        return !file.isDirectory() && file.exists();
    }

    /**
     * 检查文件大小
     *
     * @param path 文件路径
     * @return 文件大小
     */
    public static long getFileSize(final String path) {
        long fileSize = 0;
        if (TextUtils.isEmpty(path)) {
            return fileSize;
        }
        final File file = new File(path);
        // Directories and missing files report 0, the same value as an empty file.
        if (file.isFile()) {
            fileSize = file.length();
        }
        return fileSize;
    }

    /**
     * 读取文本类型文件
     *
     * @param filePath 文本类型文件路径
     * @return 文本类型文件内容
     */
    public static String readTextFile(final String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        return readTextFile(new File(filePath));
    }

    /**
     * 读取文本类型文件
     *
     * @param file
     * @return 文本类型文件内容
     */
    public static String readTextFile(final File file) {
        String content = null;
        if (!file.isFile() || !file.exists()) {
            return content;
        }
        BufferedInputStream in = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            in = new BufferedInputStream(new FileInputStream(file));
            // Reads in 4096-byte chunks until end of stream; for example, a 10000-byte file takes
            // reads of 4096, 4096 and 1808 bytes.
            byte[] buffer = new byte[4 * 1024];
            int read = 0;
            while ((read = in.read(buffer, 0, buffer.length)) > 0) {
                baos.write(buffer, 0, read);
            }
            // An empty file returns null rather than an empty string.
            if (baos.size() > 0)
                content = new String(baos.toByteArray(), "UTF-8");
        } catch (Exception ex) {
            // Any read or decoding error drops the partial content and returns null.
            content = null;
        } finally {
            closeQuietly(in);
            closeQuietly(baos);
        }
        return content;
    }


    /**
     * 将字节写入文件
     *
     * @param bytes
     * @param filePath
     * @return 写入成功为true 否则为false
     */
    public static boolean writeBytesToFile(byte[] bytes, String filePath) {
        boolean isSuc = false;
        BufferedOutputStream out = null;
        try {
            File file = new File(filePath);
            // Either branch is followed by FileOutputStream, which creates or truncates the file,
            // so on success the bytes replace any old content.
            if (file.exists()) {
                file.delete();
            } else {
                file.createNewFile();
            }
            final OutputStream os = new FileOutputStream(filePath);
            out = new BufferedOutputStream(os);
            out.write(bytes);
            out.flush();
            // Set only after the write and flush succeed; any exception, such as a missing parent
            // directory, is swallowed and yields false.
            isSuc = true;
        } catch (final Exception ignored) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (final Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        }
        return isSuc;
    }

    /**
     *
     * @param orgFile 文件路径
     * @param desFile 目标文件路径
     * @return 修改成功为true 否则为false
     */
    public static boolean renameFile(String orgFile, String desFile){
        if (TextUtils.isEmpty(orgFile) || TextUtils.isEmpty(desFile)) {
            return false;
        }
        // Any existing regular file at the destination is deleted first so the rename does not
        // collide with it.
        deleteFile(desFile);
        File org = new File(orgFile);
        File des = new File(desFile);
        File desParentFile = des.getParentFile();
        if (!desParentFile.exists()) {
            desParentFile.mkdirs();
        }
        // Returns renameTo's own result; a move across file systems can fail and then reads as
        // false.
        return org.renameTo(des);
    }
}
