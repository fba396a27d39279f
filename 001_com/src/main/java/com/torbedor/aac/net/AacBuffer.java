/*
 * Caches the downloaded bytes of one stream in a file named tmp inside a directory, with the list
 * of covered byte ranges saved beside it as tmp.info so a later instance can pick up where the
 * last one stopped. Each write goes to the file and, when it continues the current window exactly,
 * also into an in-memory window of up to 245760 bytes; reads are served from that window, which is
 * reloaded from the file when a request falls outside it. getDownloadBuffer uses the range list to
 * find the next gap to fetch. One lock serialises writes, window reloads and range merging, and
 * release stops reading and writing before it saves the range list.
 */
package com.torbedor.aac.net;

import app.filelog.FileLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AacBuffer {
    public static final String FILE_ABK = "tmp";
    public static final String FILE_INFO = "tmp.info";
    /**
     * Window size: mBuffer holds file bytes from mOffset to mOffset + mPosition, and mPosition
     * never exceeds this.
     */
    private static final int MAX_LENGTH = 245760;
    private volatile byte[] mBuffer;
    private String mDirPath;
    private RandomAccessFile mFileWriter;
    /**
     * File offset of the first byte held in mBuffer.
     */
    private volatile int mOffset;
    /**
     * Count of valid bytes in mBuffer; length() returns it, so it gives the window size, not the
     * file size.
     */
    private volatile int mPosition;
    private Object mLock = new Object();
    private volatile boolean isReleased = false;
    /**
     * release clears both flags; onFileDeleted also clears mCanWrite briefly while it reopens the
     * file.
     */
    private volatile boolean mCanWrite = true;
    private volatile boolean mCanRead = true;
    private CacheInfo mCacheInfo;
    /**
     * Orders ranges by start for getDownloadBuffer.
     */
    private Comparator mComparator = new Comparator<BufferInfo>() {
        @Override
        public int compare(BufferInfo lhs, BufferInfo rhs) {
            return lhs.mStart > rhs.mStart ? 1 : -1;
        }
    };

    public AacBuffer(File dirFile) {
        this.mDirPath = dirFile.getAbsolutePath();
        // The range list is loaded before init because loadCacheInfo deletes the data file when
        // the info cannot be read, and init then creates it again.
        this.mCacheInfo = loadCacheInfo();
        init();
    }

    public void setContentLength(int length) {
        this.mCacheInfo.mContentLength = length;
    }

    public CacheInfo getCacheInfo() {
        return this.mCacheInfo;
    }

    public int length() {
        return this.mPosition;
    }

    public int getContentLength() {
        return this.mCacheInfo.mContentLength;
    }

    public boolean isDownloadAll() {
        return this.mCacheInfo.isDownloadAll();
    }

    /**
     * Writes go to disk first and join the window only if they continue it exactly: with mOffset
     * 1000 and mPosition 500, a write at 1500 is added to the window, one at 4000 goes only to
     * disk.
     */
    public void write(int seek, byte[] buffer, int byteOffset, int byteCount) throws IOException {
        synchronized (this.mLock) {
            if (this.mCanWrite) {
                this.mFileWriter.seek(seek);
                this.mFileWriter.write(buffer, byteOffset, byteCount);
                // The first write after the window was dropped starts a new window at this seek.
                if (this.mBuffer == null) {
                    this.mBuffer = new byte[MAX_LENGTH];
                    this.mOffset = seek;
                }
                if (this.mPosition < MAX_LENGTH && seek == this.mOffset + this.mPosition) {
                    // Copies only what still fits: with mPosition 245000 and 2000 bytes written,
                    // 760 go into memory.
                    int copyCount = Math.min(byteCount, MAX_LENGTH - this.mPosition);
                    System.arraycopy(buffer, byteOffset, this.mBuffer, seek - this.mOffset, copyCount);
                    this.mPosition += copyCount;
                }
                // Every write is recorded as a covered range, whether or not it reached the
                // window.
                addBufferInfo(new BufferInfo(seek, seek + byteCount));
            }
        }
    }

    /**
     * Returns -1 unless a single recorded range covers all of seek to seek + buff.length;
     * otherwise copies from the window, first reloading up to 245760 bytes from seek when the
     * request is not wholly inside it.
     */
    public int read(int seek, byte[] buff) {
        int copyCount = -1;
        BufferInfo info = new BufferInfo(seek, buff.length + seek);
        if (!contaninBuffer(info)) {
            FileLogger.logError("Chw", "seek " + seek + " " + this.mCacheInfo.mBufferList.toString() + " " + info.toString() + " " + contaninBuffer(info) + " " + this.mCacheInfo.mContentLength);
        } else {
            synchronized (this.mLock) {
                if (buff.length + seek > this.mOffset + this.mPosition || seek < this.mOffset) {
                    try {
                        // After release the writer is closed and reads are off, so no reload is
                        // attempted.
                        if (!this.mCanRead) {
                            return -1;
                        }
                        if (this.mBuffer == null) {
                            this.mBuffer = new byte[MAX_LENGTH];
                        }
                        // A separate read-only handle is opened for each reload, so the writer's
                        // file position is not moved.
                        RandomAccessFile fileReader = new RandomAccessFile(new File(this.mDirPath, FILE_ABK), "r");
                        fileReader.seek(seek);
                        this.mOffset = seek;
                        this.mPosition = fileReader.read(this.mBuffer);
                        fileReader.close();
                        FileLogger.logInfo("Chw3", "seek " + seek + " positon " + this.mPosition);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Copies what the window holds from seek onward, capped at the caller's length; if
                // a reload finds only 100 bytes past seek, a 200-byte read returns 100.
                copyCount = Math.min(this.mPosition - (seek - this.mOffset), buff.length);
                System.arraycopy(this.mBuffer, seek - this.mOffset, buff, 0, copyCount);
            }
        }
        return copyCount;
    }

    /**
     * Merges the new range with each stored range that touches it, scanning backward so removals
     * do not shift entries not yet visited; with 0..100 and 200..300 stored, adding 100..200
     * leaves the single range 0..300.
     */
    private void addBufferInfo(BufferInfo info) {
        synchronized (this.mLock) {
            for (int j = this.mCacheInfo.mBufferList.size() - 1; j >= 0; j--) {
                BufferInfo bufferInfo = this.mCacheInfo.mBufferList.get(j);
                if (bufferInfo.connect(info)) {
                    this.mCacheInfo.mBufferList.remove(j);
                    info.append(bufferInfo);
                }
            }
            this.mCacheInfo.mBufferList.add(info);
        }
    }

    /**
     * True only when one stored range covers the whole request.
     */
    private boolean contaninBuffer(BufferInfo info) {
        for (int i = 0; i < this.mCacheInfo.mBufferList.size(); i++) {
            BufferInfo bufferInfo = this.mCacheInfo.mBufferList.get(i);
            if (bufferInfo.contain(info)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With ranges 0..100 and 300..400 and a request starting at 50, offset moves to 100 and the
     * next range start gives end 300, so the gap 100..300 is returned.
     */
    public BufferInfo getDownloadBuffer(BufferInfo reqBuffer) {
        // Sorts a copy so the order of the stored list is left unchanged.
        List<BufferInfo> list = Arrays.asList(this.mCacheInfo.mBufferList.toArray(new BufferInfo[0]));
        Collections.sort(list, this.mComparator);
        int offset = reqBuffer.mStart;
        // With no later range, the gap runs up to Integer.MAX_VALUE.
        int end = Integer.MAX_VALUE;
        for (int i = 0; i < list.size(); i++) {
            BufferInfo info = list.get(i);
            if (info.mEnd <= reqBuffer.mStart) {
                offset = reqBuffer.mStart;
            } else if (info.contain(reqBuffer.mStart)) {
                offset = info.mEnd;
            }
            if (info.mStart >= offset) {
                end = info.mStart;
                break;
            }
        }
        // Null means everything from the request start to the content end is already cached; while
        // the length is 0 (unknown), null is never returned.
        if (offset >= this.mCacheInfo.mContentLength && this.mCacheInfo.mContentLength != 0) {
            return null;
        }
        return new BufferInfo(offset, end);
    }

    /**
     * If the info file cannot be read, the data file is deleted too, since its ranges would no
     * longer be recorded.
     */
    private CacheInfo loadCacheInfo() {
        CacheInfo info = null;
        File fileInfo = new File(this.mDirPath, FILE_INFO);
        try {
            ObjectInputStream fis = new ObjectInputStream(new FileInputStream(fileInfo));
            info = (CacheInfo) fis.readObject();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (info == null || !fileInfo.exists()) {
            new File(this.mDirPath, FILE_ABK).delete();
            fileInfo.delete();
            info = null;
        }
        if (info == null) {
            return new CacheInfo();
        }
        return info;
    }

    private void saveCacheInfo() {
        try {
            File fileInfo = new File(this.mDirPath, FILE_INFO);
            ObjectOutputStream fos = new ObjectOutputStream(new FileOutputStream(fileInfo));
            fos.writeObject(this.mCacheInfo);
            fos.flush();
            fos.close();
            AacCache.instance().removePrivate(this.mDirPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the writer under the lock, saves the range list outside it, then drops the window.
     */
    public void release() {
        FileLogger.logInfo("Chw", "release");
        synchronized (this.mLock) {
            this.isReleased = true;
            this.mCanWrite = false;
            this.mCanRead = false;
            if (this.mFileWriter != null) {
                try {
                    this.mFileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        saveCacheInfo();
        this.mBuffer = null;
        FileLogger.logError("Chw", "release AacBuffer");
    }

    /**
     * Unless released, recreates and reopens the data file with writes blocked, then clears the
     * window and every recorded range so nothing is served from the lost bytes.
     */
    public void onFileDeleted() {
        synchronized (this.mLock) {
            if (!this.isReleased) {
                this.mCanWrite = false;
                init();
                this.mCanWrite = true;
                this.mOffset = 0;
                this.mPosition = 0;
                this.mBuffer = null;
                this.mCacheInfo.mBufferList.clear();
            }
        }
    }

    /**
     * Creates the directory and an empty data file if they are missing, updates its modification
     * time and opens it in rws mode, so each write is synced to storage along with its metadata.
     */
    private void init() {
        FileLogger.logInfo("Chw", "AacBuffer init");
        File file = new File(this.mDirPath, FILE_ABK);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        file.setLastModified(System.currentTimeMillis());
        try {
            this.mFileWriter = new RandomAccessFile(file, "rws");
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Serializable state saved in tmp.info: the covered ranges and the total stream length, which
     * is 0 while unknown.
     */
    public static class CacheInfo implements Serializable {
        public CopyOnWriteArrayList<BufferInfo> mBufferList = new CopyOnWriteArrayList<>();
        volatile int mContentLength;

        /**
         * Sums the range lengths and compares them with the content length; ranges 0..400 and
         * 600..1000 add up to 800, short of 1000.
         */
        boolean isDownloadAll() {
            int length = 0;
            if (this.mContentLength == 0) {
                return false;
            }
            for (BufferInfo bufferInfo : this.mBufferList) {
                length += bufferInfo.mEnd - bufferInfo.mStart;
            }
            return length >= this.mContentLength;
        }
    }

    /**
     * Byte range from mStart to mEnd; contain(int) includes the end, so ranges that only touch
     * count as connected and are merged.
     */
    public static class BufferInfo implements Serializable {
        public int mEnd;
        public int mStart;

        public BufferInfo(int start, int end) {
            this.mStart = start;
            this.mEnd = end;
        }

        public boolean contain(int position) {
            return position >= this.mStart && position <= this.mEnd;
        }

        public boolean contain(BufferInfo info) {
            return this.mStart <= info.mStart && this.mEnd >= info.mEnd;
        }

        /**
         * Checks only whether this range holds either endpoint of info.
         */
        public boolean connect(BufferInfo info) {
            return contain(info.mStart) || contain(info.mEnd);
        }

        /**
         * Widens both ranges to their union, so the caller's object and the argument end up with
         * the same bounds.
         */
        public BufferInfo append(BufferInfo info) {
            if (connect(info)) {
                info.mStart = Math.min(this.mStart, info.mStart);
                this.mStart = info.mStart;
                info.mEnd = Math.max(this.mEnd, info.mEnd);
                this.mEnd = info.mEnd;
            }
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            BufferInfo that = (BufferInfo) o;
            if (this.mStart != that.mStart) {
                return false;
            }
            return this.mEnd == that.mEnd;
        }

        @Override
        public String toString() {
            return "BufferInfo{mStart=" + this.mStart + ", mEnd=" + this.mEnd + '}';
        }
    }
}
