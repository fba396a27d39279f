/*
 * Wraps a file or folder from the device as a list row, or acts as a group heading row when no
 * file is set. setFile fills the name, extension, size, numeric book type and a pinyin sort key
 * from the File, and the type tests and path getters then read those cached fields. Two static
 * tables map extensions to numeric book types: getBookType gives -1 for unknown extensions, while
 * getInitBookType gives 11, and the two differ on some extensions, such as umd (2 versus 11). The
 * three comparators put folders before files and then order by modification time, length or pinyin
 * key.
 */
package com.torbedor.iReader.bookshelf.item;

import com.torbedor.iReader.JNI.core;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

/**
 * 文件系统对应的书籍项
 */
public final class FileItem implements BookItem2, Serializable {

    /**
     * Explicit serialization id, so Java serialization does not derive one from the class shape.
     */
    private static final long     serialVersionUID = -856572194359751574L;
    public static final int UI_TYPE_CONTENT = 0; // 文件类型
    public static final int UI_TYPE_TITLE = 1; // 抬头类型
    /**
     * Numeric format code from getBookType, or -1 for an unknown extension; it stays 0 for folders
     * and title rows, and 0 matches none of the type tests.
     */
    public int           mBookType;
    public File          mFile;
    public String        mFileName;
    /**
     * Byte length for a file, but the number of direct children for a folder.
     */
    public long    mFileSize;
    public boolean          mImport;
    /**
     * Sort key read by PinYinComparator; it stays null if setFile throws before reaching it.
     */
    public String           mPY;
    /**
     * Extension without the dot, in its original case; for a name with no dot it is the whole
     * name.
     */
    public String           mStrType;
    public String       mTitle;
    /**
     * Defaults to a title row, so a FileItem built without a file counts as a label; setFile
     * switches it to content.
     */
    public int mUIType   = UI_TYPE_TITLE;
    public boolean          mIsFileDir       = false;
    public boolean          mIsRoot;
    public boolean          mSelected;

    public FileItem() {
    }

    public FileItem(File file) {
        setFile(file, null);
        mSelected = false;
    }

    /**
     * Each call overwrites the type, name, size and pinyin fields from file, but mSelected and
     * mImport are left alone. Any exception, including one from a null file, is printed, and the
     * fields set up to that point keep their values, with mUIType already set to content.
     */
    public void setFile(File file, String py) {
        try {
            mUIType = UI_TYPE_CONTENT;
            mFile = file;

            if (mFile.isDirectory()) {
                mIsFileDir = true;
                // listFiles returns null when the folder cannot be listed, and in that case
                // mFileSize keeps its previous value.
                File[] list = mFile.listFiles();
                if (list != null) {
                    mFileSize = list.length;
                }
                mFileName = mFile.getName();
            } else {
                mIsFileDir = false;
                String t = mFile.getName();
                // Splits at the last dot only: "novel.tar.txt" gives type "txt" and, below, the
                // display name "novel.tar".
                int n = t.lastIndexOf('.');
                if (-1 != n) {
                    t = t.substring(n + 1);
                }
                mBookType = getBookType(t);
                mStrType = t;
                mFileName = mFile.getName();
                int dot = mFileName.lastIndexOf(".");
                if (dot != -1) {
                    mFileName = mFileName.substring(0, dot);
                }
                mFileSize = mFile.length();
            }
            // Passing a precomputed py skips the core.getPinYinStr call on the stripped name.
            if (py == null) {
                mPY = core.getPinYinStr(mFileName);
            } else {
                mPY = py;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 获取书籍大类
     * 4.html ; 1.txt ; 12.pdf ; 3.chm ; 9.ebk3 ; 29.华为阅读
     */
    public static final int getInitBookType(String path) {
        // The 9 survives only for an ebk3 file whose lowercased name lacks "oo"; every branch
        // below assigns a value, and any unlisted extension gets 11.
        int result = 9;
        File file = new File(path);
        String p = file.getName();
        int n = p.lastIndexOf('.');
        // A name without a dot is compared whole: "README" becomes "readme", matches nothing and
        // returns 11.
        if (-1 != n)
            p = p.substring(n + 1);
        // Lowercasing here makes the plain equals checks below case-insensitive too, so "DOC"
        // gives 14.
        p = p.toLowerCase();
        if (p.equalsIgnoreCase("htm") || p.equalsIgnoreCase("html")) {
            result = 4;
        } else if (p.equalsIgnoreCase("chm")) {
            result = 3;
        } else {
            if (p.equalsIgnoreCase("txt") || p.equalsIgnoreCase("text")) {
                result = 1;
            } else if (p.equalsIgnoreCase("epub")) {
                result = 5;
            } else if (p.equalsIgnoreCase("ebk2")) {
                result = 8;
            } else if (p.equalsIgnoreCase("pdf")) {
                result = 12;
            } else if (p.equals("doc")) {
                result = 14;
            } else if (p.equals("docx")) {
                result = 15;
            } else if (p.equals("wps")) {
                result = 16;
            } else if (p.equals("xls")) {
                result = 17;
            } else if (p.equals("xlsx")) {
                result = 18;
            } else if (p.equals("et")) {
                result = 19;
            } else if (p.equals("ppt")) {
                result = 20;
            } else if (p.equals("pptx")) {
                result = 21;
            } else if (p.equals("dps")) {
                result = 22;
            } else if (p.equals("mobi")) {
                result = 25;
            } else if (p.equals("zyepub")) {
                result = 24;
            } else if (p.equalsIgnoreCase("ebk3")) {
                // Tests the whole lowercased file name, not the extension, so "foo.ebk3" gives 10.
                p = file.getName().toLowerCase();
                if (p.indexOf("oo") >= 0) {
                    result = 10;
                } else if (p.indexOf("ff") >= 0) {
                }
            } else if (p.equalsIgnoreCase("voice")) {
                result = 26;
            } else if (p.equalsIgnoreCase("album")) {
                result = 27;
            } else if (p.equalsIgnoreCase("hwn")) {
                result = 29;
            } else {
                result = 11;
            }
        }

        return result;
    }

    /**
     * 是否为文件
     *
     * @return 是否为文件
     */
    public boolean isFile() {
        // Also true for title rows, since they never set mIsFileDir.
        return !mIsFileDir;
    }

    /**
     * 是否为文件夹
     *
     * @return 是否为文件夹
     */
    public boolean isDirectory() {
        return mIsFileDir;
    }

    /**
     * 是否为CHM类型文件
     *
     * @return 是否为CHM类型文件
     */
    public boolean isCHM() {
        return mBookType == 3;
    }

    /**
     * 是否为HTML类型文件
     *
     * @return 是否为HTML类型文件
     */
    public boolean isHTML() {
        return mBookType == 4;
    }

    /**
     * 是否为PDF类型文件
     *
     * @return 是否为PDF类型文件
     */
    public boolean isPDF() {
        return mBookType == 12;
    }

    /**
     * 是否为Txt类型文件
     *
     * @return 是否为Txt类型的文件
     */
    public boolean isTxt() {
        return mBookType == 1;
    }

    /**
     * 是否为UMD类型文件
     *
     * @return 是否为UMD类型的文件
     */
    public boolean isUmd() {
        return mBookType == 2;
    }

    /**
     * 是否为OFFICE类型文件
     *
     * @return 是否为OFFICE类型的文件
     */
    public boolean isOffice() {
        // Covers codes 14 to 22, the doc through dps entries of getBookType.
        return mBookType == 14 || mBookType == 15
                || mBookType == 16 || mBookType == 17
                || mBookType == 18 || mBookType == 19
                || mBookType == 20 || mBookType == 21
                || mBookType == 22;
    }

    /**
     * 是否为华为阅读类型文件
     */
    public boolean isHWN() {
        return mBookType == 29;
    }

    /**
     * 根据文件扩展名判断是否为支持的类型
     *
     * @param strType 文件扩展名
     * @return 是否为支持的类型
     */
    public static boolean isOffice(String strType) {
        // strType must be non-null and is matched case-sensitively. It accepts template, csv and
        // macro variants that getBookType maps to -1, so an extension can pass this test while the
        // instance isOffice() is false.
        if (strType.equals("doc") || strType.equals("docx") || strType.equals("wps") // WPS
                || strType.equals("wpt") || strType.equals("dot") || strType.equals("dotx")

                || strType.equals("xls") || strType.equals("xlsx") || strType.equals("xltx") // EXCEL
                || strType.equals("xlt") || strType.equals("et") || strType.equals("ett")
                || strType.equals("csv") || strType.equals("xlsm") || strType.equals("xlsb")

                || strType.equals("ppt") || strType.equals("pptx") || strType.equals("potx") // PPT
                || strType.equals("pot") || strType.equals("ppsx") || strType.equals("pps")
                || strType.equals("dps") || strType.equals("dpt")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 是否为CHM类型文件
     *
     * @return 是否为CHM类型文件
     */
    public static boolean isCHM(int bookType) {
        return bookType == 3;
    }

    /**
     * 是否为HTML类型文件
     *
     * @return 是否为HTML类型文件
     */
    public static boolean isHTML(int bookType) {
        return bookType == 4;
    }

    /**
     * 是否为PDF类型文件
     *
     * @return 是否为PDF类型文件
     */
    public static boolean isPDF(int bookType) {
        return bookType == 12;
    }

    /**
     * 是否为OFFICE类型文件
     *
     * @param bookType 书籍类型
     * @return 是否为OFFICE类型的文件
     */
    public static boolean isOffice(int bookType) {
        // 按类型检测
        return bookType == 14 || bookType == 15
                || bookType == 16 || bookType == 17
                || bookType == 18 || bookType == 19
                || bookType == 22 || bookType == 21
                || bookType == 20;
    }

    /**
     * 是否为分组信息
     *
     * @return 是否为分组信息
     */
    public boolean isLabel() {
        return mUIType == UI_TYPE_TITLE;
    }

    /**
     * 是否为文件模式，而非分组模式
     *
     * @return 是否为文件模式
     */
    public boolean canImport() {
        // Only content rows that are files qualify; labels have to be excluded here because isFile
        // alone reports true for them.
        if (mUIType == UI_TYPE_CONTENT) {
            return isFile();
        } else {
            return false;
        }
    }

    /**
     * 是否为图片类型文件
     *
     * @return 是否为图片类型文件
     */
    public final boolean isImage() {
        return mBookType == 6;
    }

    /**
     * 是否为EPUB类型文件
     *
     * @return 是否为EPUB类型文件
     */
    public final boolean isEpub() {
        return mBookType == 5;
    }

    /**
     * 获取阅读类型
     *
     * @return 阅读类型
     */
    public int getViewMode() {
        // Returns the same code as getBookType.
        return mBookType;
    }

    /**
     * 获取档格式类型
     *
     * @return 档格式类型
     */
    public int getBookType() {
        return mBookType;
    }

    /**
     * 获取档绝对路径
     *
     * @return 绝对路径
     */
    public String getAbsolutePath() {
        // Requires mFile to be set; getFullPath returns "" instead when no file is set.
        return mFile.getAbsolutePath();
    }

    /**
     * 获取入口文件文件夹名
     *
     * @return 入口文件夹名称
     */
    public String getDirName() {
        String path = getFullPath();
        // Keeps the trailing slash: "/data/books/a.txt" gives "/data/books/". With no file set, ""
        // yields "" because lastIndexOf returns -1 and substring(0, 0) is empty.
        return path.substring(0, path.lastIndexOf("/") + 1);
    }

    /**
     * 获取档全路径
     *
     * @return 文件路径
     */
    public String getFullPath() {
        return mFile == null ? "" : mFile.getAbsolutePath();
    }

    /**
     * 获取本地档的文件名
     *
     * @return 文件名
     */
    public String getName() {
        // Has no extension for files; folders keep their full name.
        return mFileName;
    }

    /**
     * 根据文件后缀名获取书籍类型，未知类型返回 -1
     *
     * @param fileType 文件后缀名
     * @return 书籍类型
     */
    public static int getBookType(String fileType) {
        // Lowercased first, so "TXT" and "txt" both give 1.
        fileType = fileType.toLowerCase();
        // Unlike getInitBookType, this table gives umd, images, pdb and prc their own codes, and
        // ebk3 always gives 9.
        if (fileType.equals("txt") || fileType.equals("text")) {
            return 1;
        } else if (fileType.equals("ebk3")) {
            return 9;
        } else if (fileType.equals("epub")) {
            return 5;
        } else if (fileType.equals("umd")) {
            return 2;
        } else if (fileType.equals("pdf")) {
            return 12;
        } else if (fileType.equals("doc")) {
            return 14;
        } else if (fileType.equals("docx")) {
            return 15;
        } else if (fileType.equals("wps")) {
            return 16;
        } else if (fileType.equals("xls")) {
            return 17;
        } else if (fileType.equals("xlsx")) {
            return 18;
        } else if (fileType.equals("et")) {
            return 19;
        } else if (fileType.equals("ppt")) {
            return 20;
        } else if (fileType.equals("pptx")) {
            return 21;
        } else if (fileType.equals("dps")) {
            return 22;
        } else if (fileType.equals("jpg") || fileType.equals("png") || fileType.equals("gif") || fileType.equals("bmp") || fileType.equals("jpeg")) {
            return 6;
        } else if (fileType.equals("htm") || fileType.equals("html")) {
            return 4;
        } else if (fileType.equals("chm")) {
            return 3;
        } else if (fileType.equals("pdb") || fileType.equals("prc")) {
            return 7;
        } else if (fileType.equals("ebk2")) {
            return 8;
        } else if (fileType.equals("mobi")) {
            return 25;
        } else if (fileType.equals("zyepub")) {
            return 24;
        } else if (fileType.equals("hwn")) {
            return 29;
        }

        // Unknown extensions end here, including the whole name passed in for a file without a
        // dot.
        return -1;
    }

    /**
     * Folders first, then the newest modification time first; two folders are also compared by
     * time. Example: times 200 and 100 give -1, so the item modified at 200 comes first.
     */
    public static class TimeComparator implements Comparator {
        public int compare(Object object1, Object object2) {
            return compareByTime((FileItem) object1, (FileItem) object2);
        }

        public int compareByTime(FileItem item1, FileItem item2) {
            // Reads lastModified from disk on every comparison rather than using a cached field.
            long lTime1 = item1.mFile.lastModified();
            long lTime2 = item2.mFile.lastModified();
            int nReturn = -1;
            if (item1.isDirectory() && !item2.isDirectory()) {
            } else if (item2.isDirectory() && !item1.isDirectory()) {
                nReturn = 1;
            } else if (lTime1 < lTime2) {
                nReturn = 1;
            } else if (lTime1 == lTime2) {
                nReturn = 0;
            }
            return nReturn;
        }
    }

    /**
     * Folders first, then the smallest length first: lengths 10 and 20 give -1.
     */
    public static class SizeComparator implements Comparator {
        public int compare(Object object1, Object object2) {
            return compareBySize((FileItem) object1, (FileItem) object2);
        }

        public int compareBySize(FileItem item1, FileItem item2) {
            // Uses File.length() from disk, not mFileSize, so a folder's child count plays no part
            // in the order.
            long lSize1 = item1.mFile.length();
            long lSize2 = item2.mFile.length();
            int nReturn = -1;
            if (item1.isDirectory() && !item2.isDirectory()) {
            } else if (item2.isDirectory() && !item1.isDirectory()) {
                nReturn = 1;
            } else if (lSize1 > lSize2) {
                nReturn = 1;
            } else if (lSize1 == lSize2) {
                nReturn = 0;
            }
            return nReturn;
        }
    }

    /**
     * Folders first, then String.compareTo on mPY. An item with a null key sorts before one with a
     * key, and two null keys compare equal.
     */
    public static class PinYinComparator implements Comparator {
        public int compare(Object object1, Object object2) {
            return compareByPinYin((FileItem) object1, (FileItem) object2);
        }

        public int compareByPinYin(FileItem item1, FileItem item2) {
            int nReturn = -1;

            if (item1.isDirectory() && !item2.isDirectory()) {

            } else if (item2.isDirectory() && !item1.isDirectory()) {
                nReturn = 1;
            } else if (item1.mPY == null && item2.mPY == null) {
                nReturn = 0;
            } else if (item1.mPY != null) {
                nReturn = item2.mPY == null ? 1 : item1.mPY.compareTo(item2.mPY);
            }
            return nReturn;
        }
    }
}
