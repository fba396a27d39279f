/*
 * Holds one entry of a local file index: the file's path, display name, pinyin, book type and
 * size, plus transient list-row and upload state, and exposes them through BookItem2. fastjson
 * writes only mName, because every other field and getter is marked serialize=false. updateFile
 * fills the path, the bare file name and the pinyin from a File. getFile and getDirName are
 * derived from mFilePath, and the type checks compare mBookType with fixed codes.
 */
package com.torbedor.iReader.local.fileindex;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.io.Serializable;

public final class FileIndexItem implements BookItem2, Serializable {
    @JSONField(serialize = false)
    private static final long serialVersionUID = 6684529284334181044L;

    /**
     * 书名
     */
    @JSONField(name = "name")
    public String mName;

    /**
     * 文件绝对路径
     */
    @JSONField(serialize = false)
    public String mFilePath = "";
    /**
     * Pinyin of mFileName, set by updateFile through core.getPinYinStr; it stays null until then.
     */
    @JSONField(serialize = false)
    public String mPY;
    /**
     * 是否已导入到书架
     */
    @JSONField(serialize = false)
    public transient boolean mIsImport;
    @JSONField(serialize = false)
    public long mCreateTime;
    /**
     * 文件格式
     */
    @JSONField(serialize = false)
    public int mBookType;
    @JSONField(serialize = false)
    public long mFileSize;

    /**
     * UI item 显示类型
     */
    @JSONField(serialize = false)
    public transient int mUIType = 0;

    /**
     * mUIType holds one of these two values, and isTitle tests for UI_TYPE_TITLE.
     */
    @JSONField(serialize = false)
    public static final transient int UI_TYPE_CONTENT = 0;//item内容

    @JSONField(serialize = false)
    public static final transient int UI_TYPE_TITLE = 1;//item标题

    /**
     * Name without its extension, set by updateFile; being transient, it is lost on Java
     * deserialization, as are the other transient flags.
     */
    @JSONField(serialize = false)
    public transient String mFileName;

    @JSONField(serialize = false)
    public transient boolean mIsInServer;

    @JSONField(serialize = false)
    public transient boolean mSelect;

    /**
     * Group key drawn by the floating label. Values 0x01 to 0x04 are mapped to a name by
     * FileLocalUtils.getTimeRangeTitle, and any other value is shown as the character itself.
     */
    @JSONField(serialize = false)
    public transient char mTitle;

    @JSONField(serialize = false)
    public transient boolean mIsSended;

    /**
     * 用于上传
     */
    @JSONField(serialize = false)
    public long mTotalSize;
    @JSONField(serialize = false)
    public long mUploadSize;
    @JSONField(serialize = false)
    public int mUploadStatus;

    @JSONField(serialize = false)
    public boolean isImport() {
        return mIsImport;
    }

    @JSONField(serialize = false)
    public boolean isTitle() {
        return mUIType == UI_TYPE_TITLE;
    }

    // 获取书籍阅读模式
    @JSONField(serialize = false)
    public int getViewMode() {
        // Returns the same value as getBookType.
        return mBookType;
    }

    @JSONField(serialize = false)
    @Override
    public boolean isCHM() {
        return mBookType == 3;
    }

    @JSONField(serialize = false)
    @Override
    public boolean isHTML() {
        return mBookType == 4;
    }

    // 文件所在目录
    @JSONField(serialize = false)
    public String getDirName() {
        // Keeps the trailing slash: "/sdcard/a/b.txt" gives "/sdcard/a/". A path with no slash
        // gives index -1 + 1 = 0, so the result is "", as it is for the default empty path.
        return mFilePath.substring(0, mFilePath.lastIndexOf("/") + 1);
    }

    @JSONField(serialize = false)
    @Override
    public boolean isPDF() {
        return mBookType == 12;
    }

    @JSONField(serialize = false)
    @Override
    public boolean isHWN() {
        return mBookType == 29;
    }

    @JSONField(serialize = false)
    @Override
    public String getFullPath() {
        return mFilePath;
    }

    @JSONField(serialize = false)
    @Override
    public int getBookType() {
        return mBookType;
    }

    @JSONField(serialize = false)
    @Override
    public String getAbsolutePath() {
        return mFilePath;
    }

    @JSONField(serialize = false)
    @Override
    public boolean isOffice() {
        // True for any code from 14 through 22 inclusive.
        return mBookType == 14 || mBookType == 15 || mBookType == 16 || mBookType == 17 || mBookType == 18 || mBookType == 19 || mBookType == 20 || mBookType == 21 || mBookType == 22;
    }

    // 处理文件的信息
    @JSONField(serialize = false)
    public void updateFile(File f) {
        // A null file leaves every field unchanged; if a later step throws, the fields already
        // assigned keep their new values while the rest keep their old ones.
        if (f != null) {
            try {
                mFilePath = f.getAbsolutePath();
                mFileName = FILE.getNameNoPostfix(mFilePath);
                mPY = core.getPinYinStr(mFileName);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    // zyepub文件返回他的父目录
    @JSONField(serialize = false)
    public File getFile() {
        // For example, "/x/book/a.zyepub" yields the File "/x/book"; any other path is wrapped as
        // is.
        if (mFilePath.endsWith(".zyepub")) {
            return new File(mFilePath).getParentFile();
        }
        return new File(mFilePath);
    }
}
