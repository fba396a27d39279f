/*
 * Holds file-system helpers for recursive delete, copy and move, for counting entries, for
 * building extension regexes, and for reading and writing compressed UTF-8 text. The instance
 * methods share the cancelled flag. Once setCancelled(true) is called, the loops in deletePath,
 * deleteTree, deleteContents, copyTree and copyFile stop at the next entry or buffer chunk. The
 * static helpers ignore the flag. writeText compresses with ZipUtil before writing and readText
 * decompresses after reading, so readText expects files produced by writeText.
 */
package app.bookshelf;

import android.text.TextUtils;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.ZipUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public final class FileUtils {

    public static String basePath = "";

    /**
     * Checked before each child entry or copied chunk. It stays set until cleared, so a reused
     * instance that was cancelled stops at once.
     */
    boolean cancelled = false;

    /**
     * Uses the listFiles filter callback as a traversal: each entry is emptied recursively, then
     * deleted while being filtered, and the returned array is ignored. Failed deletions go
     * unnoticed, and the cancelled flag is not consulted.
     */
    static public void deleteChildren(File theFile) throws IOException {
        theFile.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                try {
                    if (pathname.isDirectory())
                        deleteChildren(pathname);
                    pathname.delete();
                } catch (IOException iex) {
                    return true;
                }
                return true;
            }
        });
    }

    /**
     * Subdirectories are emptied before they are deleted, and delete results are ignored. After a
     * cancellation, a root deletion is still attempted when delRoot is true.
     */
    public void deletePath(String aPath, boolean delRoot) {
        File dir = new File(aPath);

        if (dir.exists()) {
            if (dir.isDirectory()) {
                File[] children = dir.listFiles();
                for (int i = 0, len = children.length; i < len && !cancelled; i++) {
                    if (children[i].isDirectory())
                        deletePath(children[i].getAbsolutePath(), true);
                    children[i].delete();
                }
            }
            if (delRoot)
                dir.delete();
        }
    }

    /**
     * Returns true for a missing path. It returns false as soon as a subdirectory cannot be fully
     * removed or src itself cannot be deleted; failures on plain child files are ignored. After a
     * cancellation, deleting a non-empty root fails and returns false.
     */
    public boolean deleteTree(File src, boolean delRoot) {
        if (!src.exists()) {// 文件或目录不存在
            return true;
        }

        if (src.isDirectory()) {
            for (File file : src.listFiles()) {
                if (cancelled)
                    break;
                if (file.isDirectory() && !deleteTree(file, true))
                    // 删除子目录
                    return false;

                file.delete();
            }
        }

        if (src.isFile() || delRoot) {
            if (!src.delete())// 删除文件或空目录
                return false;
        }
        return true;
    }

    /**
     * Same walk as deleteTree, but a directory src is kept with only its contents removed, while a
     * plain-file src is deleted.
     */
    public boolean deleteContents(File src) {
        if (!src.exists()) {// 文件或目录不存在
            return true;
        }

        if (src.isDirectory()) {
            for (File file : src.listFiles()) {
                if (cancelled)
                    break;
                if (file.isDirectory() && !deleteTree(file, true))
                    // 删除子目录
                    return false;

                file.delete();
            }
        }

        if (src.isFile()) {
            if (!src.delete())// 删除文件或空目录
                return false;
        }
        return true;
    }

    /**
     * Only a successful rename counts. The later deleteTree finds src gone in the usual case and
     * returns true without doing anything.
     */
    public boolean moveFile(File src, File dest) {
        if (src.renameTo(dest)) {
            deleteTree(src, true);
            return true;
        }
        return false;
    }

    /**
     * Directories are recreated with mkdirs and each child is copied recursively. Returns false if
     * a directory cannot be created or any child copy fails. A cancellation breaks the loop and
     * still returns true for a partial copy.
     */
    public boolean copyTree(File src, File dest) {
        if (src.isDirectory()) {
            File temp = new File(dest.getPath() + "/");

            if (temp.exists() || temp.mkdirs()) {
                // 复制子目录
                for (File file : src.listFiles()) {
                    if (cancelled)
                        break;

                    if (!copyTree(file,
                            new File(dest.getPath() + "/" + file.getName()))) {
                        return false;
                    }
                }
                return true;
            }
        } else {
            return copyFile(src, dest);
        }
        return false;
    }

    /**
     * Copies through file channels in 4096-byte chunks. Returns false on IOException or when
     * cancelled mid-copy; in the cancelled case the streams are still closed and the destination
     * keeps the bytes written so far.
     */
    public boolean copyFile(File src, File dest) {
        ByteBuffer buff = ByteBuffer.allocate(4096);
        boolean ret = true;
        try {
            FileInputStream fis = new FileInputStream(src.getPath());
            FileOutputStream fos = new FileOutputStream(dest.getPath());
            FileChannel source = fis.getChannel();
            FileChannel destination = fos.getChannel();

            while (-1 != source.read(buff)) {
                if (cancelled) {
                    ret = false;
                    break;
                }
                ((Buffer) buff).flip();
                destination.write(buff);
                ((Buffer) buff).clear();
            }
            source.close();
            destination.close();
            fis.close();
            fos.close();
        } catch (IOException e) {
            return false;
        }
        return ret;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean v) {
        cancelled = v;
    }

    /**
     * Counts only direct entries; a plain file gives 0.
     */
    final static public int countChildren(File aFile) {
        if (aFile.isDirectory()) {
            return aFile.listFiles().length;
        }
        return 0;
    }

    // Builds a regex matching names that contain fileName and end with one of the extensions
    public static String buildExtRegex(String fileName, String[] ext) {
        // Example: fileName "abc" with ext {"txt","epub"} gives ".*abc.*([.]txt$|[.]epub$)". An
        // empty ext array gives ".*abc.*", and a null or empty fileName starts the pattern with
        // ".*". Both arguments are inserted as-is, so regex characters in them keep their regex
        // meaning.
        String temp = "";

        if (fileName != null && !"".equals(fileName)) {
            temp += ".*" + fileName + ".*";
        } else {
            temp += ".*";
        }

        if (ext.length > 0) {
            temp += "(";
        }
        for (int i = 0; i < ext.length; i++) {
            if (i > 0) {
                temp += "|";
            }

            temp += "[.]" + ext[i] + "$";
        }

        if (ext.length > 0) {
            temp += ")";
        }

        return temp;
    }

    public static boolean isExistingFile(String filePathName) {
        boolean ret = false;
        if (!TextUtils.isEmpty(filePathName)) {
            File file = new File(filePathName);
            // True only for a non-empty path that exists and is not a directory.
            ret = (!file.isDirectory()) && file.exists();
        }
        return ret;
    }

    public static void writeText(String fileName, String info) {
        // Empty text or an empty file name writes nothing.
        if (StringUtil.isEmpty(info) || StringUtil.isEmpty(fileName))
            return;

        File outFile = new File(fileName);
        BufferedOutputStream bops = null;
        try {
            // mkdirs creates the parents and also the target itself as a directory. That empty
            // directory is removed by the exists/delete step just below, so createNewFile can
            // create a regular file.
            outFile.mkdirs();
            byte[] datas = info.getBytes("UTF-8");
            datas = ZipUtil.compress(datas);
            if (outFile.exists())
                outFile.delete();
            if (outFile.createNewFile()) {
                bops = new BufferedOutputStream(new FileOutputStream(outFile));
                bops.write(datas);
            }
        } catch (Exception e) {
            // On any failure the partly written target is removed, so a truncated compressed file
            // is not left behind.
            e.printStackTrace();
            if (outFile.exists())
                outFile.delete();
        } finally {
            FILE.close(bops);
        }
    }

    /**
     * Returns "" when the file is missing, empty, or fails to read or decompress. On failure the
     * file is deleted, so a later writeText starts fresh.
     */
    public static String readText(String fileName) {
        String text = "";

        File inFile = new File(fileName);
        BufferedInputStream bips = null;
        ByteArrayOutputStream baos = null;
        try {
            if (!inFile.exists())
                return text;
            byte[] buffer = new byte[4096];
            bips = new BufferedInputStream(new FileInputStream(inFile));

            baos = new ByteArrayOutputStream();
            int size;
            // Reads in 4096-byte chunks until read returns end of stream.
            while ((size = bips.read(buffer, 0, 4096)) > 0) {
                baos.write(buffer, 0, size);
            }

            if (baos.size() > 0) {
                byte[] datas = baos.toByteArray();
                datas = ZipUtil.decompress(datas);
                text = new String(datas, "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (inFile.exists())
                inFile.delete();
        } finally {
            FILE.close(bips);
            FILE.close(baos);
        }

        return text;
    }
}
