/*
 * Holds a sliding window of downloaded bytes in fixed-size blocks, starting at the absolute offset
 * mBlockOffset. writeData fills a working block and appends it to mDataBlocks once it is full, up
 * to mBlockMaxCount blocks. writeOver flushes the partial last block and records its size.
 * readData maps an absolute offset to block indexes and copies across blocks, or returns a wait or
 * out-of-window status when the bytes are not held. trimData drops leading blocks behind the play
 * position to make room for more writes. copyAsHead shares the first blocks with a new cache when
 * the window starts at zero.
 */
package com.torbedor.aac.net;

import android.annotation.SuppressLint;

import java.util.ArrayList;

public class AacDownloadCache {


    /**
     * Status codes returned by readData.
     */
    public static int SUCESS_READ = 0;
    public static int BEYOND_READ = 1;
    public static int WAIT_READ = 2;

    /**
     * Working block currently being filled; it has length mBlockSize, and mCacheBlockSize counts
     * its filled bytes.
     */
    private byte[] mCacheBlockData;
    private int mCacheBlockSize;

    private int mBlockMaxCount;
    private int mBlockSize;
    /**
     * Absolute byte offset of the first stored block. trimData advances it by whole blocks.
     */
    private int mBlockOffset;

    /**
     * Number of valid bytes in the last stored block once writing is over; it equals mBlockSize
     * when that block is full.
     */
    private int mLastBlockSize;

    private boolean mWriteOver;


    public ArrayList<byte[]> mDataBlocks;

    public AacDownloadCache(int blockOff) {
        // Defaults are 8 KiB blocks and at most 400 blocks, a window of 3,276,800 bytes.
        this(blockOff, 8 * 1024, 400);
    }

    public AacDownloadCache(int blockOff, int blockSize, int blockMaxCount) {
        this.mBlockOffset = blockOff;
        this.mBlockSize = blockSize;
        this.mBlockMaxCount = blockMaxCount;
        mDataBlocks = new ArrayList<>();
        initCacheBlockData();
    }

    /**
     * Builds a cache that shares the same block arrays covering [0, offset), rounded up to whole
     * blocks. With offset 20000 and 8192-byte blocks, 20000/8192 is 2 with a remainder, so 3
     * blocks are copied. It returns null once the window has moved past zero.
     */
    public AacDownloadCache copyAsHead(int offset) {
        if (mBlockOffset == 0) {
            AacDownloadCache headCache = new AacDownloadCache(this.mBlockOffset, this.mBlockSize, this.mBlockMaxCount);
            int lastBlockIndex = offset / mBlockSize;
            if (offset % mBlockSize != 0)
                lastBlockIndex++;
            for (int i = 0; i < lastBlockIndex; i++) {
                headCache.mDataBlocks.add(this.mDataBlocks.get(i));
            }
            headCache.mWriteOver = this.mWriteOver;
            // The copy's last block is full unless it ends at this cache's own last stored block.
            headCache.mLastBlockSize = lastBlockIndex < this.mDataBlocks.size() ? mBlockSize : this.mLastBlockSize;
            return headCache;
        } else
            return null;
    }

    private void initCacheBlockData() {
        mCacheBlockData = new byte[mBlockSize];
        mCacheBlockSize = 0;
    }

    public int getOffset() {
        return mBlockOffset;
    }

    /**
     * Returns false when the window is full or the offset lies before it. Otherwise it returns
     * true while the block holding the last requested byte is not yet stored. For offset 0,
     * buffSize 8192 and a window starting at 0, the last byte falls in block 0, so the caller
     * waits until one block exists.
     */
    public boolean needWaitEnoughDataToPlay(int offset, int buffSize) {
        return mDataBlocks.size() == mBlockMaxCount || offset < mBlockOffset ? false : mDataBlocks.size() <= (offset + buffSize - 1 - mBlockOffset) / mBlockSize;
    }

    @SuppressLint("DefaultLocale")
    public int readData(int offset, byte[] buff) {
        if (offset < mBlockOffset) {
            return BEYOND_READ;
        }
        // Block indexes of the first and last requested bytes, relative to the window start.
        int firstBlockIndex = (offset - mBlockOffset) / mBlockSize;
        int lastBlockIndex = (offset + buff.length - 1 - mBlockOffset) / mBlockSize;
        if (firstBlockIndex >= mBlockMaxCount || lastBlockIndex >= mBlockMaxCount) {
            return BEYOND_READ;
        }
        if (firstBlockIndex >= mDataBlocks.size() || lastBlockIndex >= mDataBlocks.size()) {
            // A start more than 128 KiB beyond the stored blocks (more than 16 blocks at 8 KiB) is
            // reported as out of reach rather than worth waiting for.
            if ((firstBlockIndex - mDataBlocks.size()) * mBlockSize > 128 * 1024)
                return BEYOND_READ;
            return WAIT_READ;
        }
        int firstBlockOffset = (offset - mBlockOffset) % mBlockSize;
        int lastBlockOffset = (offset + buff.length - 1 - mBlockOffset) % mBlockSize;
        // After writeOver, a read that ends in the final block past its recorded size still waits.
        if (mWriteOver && lastBlockIndex + 1 == mDataBlocks.size())
            if (lastBlockOffset > mLastBlockSize) {
                return WAIT_READ;
            }
        // Worked example with 8192-byte blocks and a window starting at 0: offset 8000 with a
        // 500-byte buffer gives blocks 0 and 1. It copies 192 bytes from block 0 at offset 8000,
        // then 308 bytes from block 1 (lastBlockOffset 307 plus one).
        if (firstBlockIndex == lastBlockIndex) {
            if (lastBlockOffset - firstBlockOffset + 1 != buff.length) {
                throw new IllegalStateException(String.format("firstBlockOffset:%d, lastBlockOffset:%d, buffLen:%d", firstBlockOffset, lastBlockOffset, buff.length));
            }
            byte[] firstBlockBuff = mDataBlocks.get(firstBlockIndex);
            System.arraycopy(firstBlockBuff, firstBlockOffset, buff, 0, buff.length);
        } else {
            byte[] blockBuff = mDataBlocks.get(firstBlockIndex);
            int buffOff = 0;
            // Stored blocks are all mBlockSize long, so the tail of the first block runs to its
            // end.
            int length = blockBuff.length - firstBlockOffset;
            System.arraycopy(blockBuff, firstBlockOffset, buff, buffOff, length);
            buffOff += length;
            for (int i = firstBlockIndex + 1; i < lastBlockIndex; i++) {
                blockBuff = mDataBlocks.get(i);
                length = blockBuff.length;
                System.arraycopy(blockBuff, 0, buff, buffOff, length);
                buffOff += length;
            }
            blockBuff = mDataBlocks.get(lastBlockIndex);
            System.arraycopy(blockBuff, 0, buff, buffOff, lastBlockOffset + 1);
            buffOff += lastBlockOffset + 1;
            // The copied total must equal the buffer length; anything else means the index
            // arithmetic and the stored blocks disagree.
            if (buffOff != buff.length) {
                throw new IllegalStateException(String.format("buffOff:%d,BuffLen:%d", buffOff, buff.length));
            }
        }
        return SUCESS_READ;
    }

    /**
     * Returns how many bytes were accepted. When the window is full this can be fewer than length,
     * and the caller must resend the rest after trimData frees blocks.
     */
    public int writeData(byte[] data, int offset, int length) {
        if (mWriteOver) {
            throw new IllegalStateException("write data after write over.");
        }
        int currentResutl;
        int writeSize = 0;
        while (writeSize < length) {
            // pushData takes the end index of the data and compares it with the absolute offset, so the
            // loop advances through data until writeSize reaches length.
            currentResutl = pushData(data, writeSize + offset, offset + length);
            if (currentResutl == 0)
                return writeSize;
            writeSize += currentResutl;
        }
        return writeSize;
    }

    /**
     * Must be called exactly once, after the last write. An empty working block means the last
     * stored block is already full.
     */
    public void writeOver() {
        if (mWriteOver) {
            throw new IllegalStateException("invoke writeOver twice.");
        }
        if (mCacheBlockSize > 0) {
            mDataBlocks.add(mCacheBlockData);
            mLastBlockSize = mCacheBlockSize;
        } else {
            mLastBlockSize = mBlockSize;
        }
        mWriteOver = true;
    }

    /**
     * The parameter length is the exclusive end index in data, not a count. If the remaining input
     * fits below the free space, all of it is appended and the block stays open. Otherwise the
     * block is filled and committed, unless mBlockMaxCount blocks are stored, in which case 0 is
     * returned. For example, with 8000 of 8192 bytes filled and 500 bytes left, 192 bytes complete
     * the block, and the next call puts 308 bytes into a fresh one.
     */
    private int pushData(byte[] data, int offset, int length) {
        int leftOfCacheBlock = mCacheBlockData.length - mCacheBlockSize;
        if (length - offset < leftOfCacheBlock) {
            leftOfCacheBlock = length - offset;
            System.arraycopy(data, offset, mCacheBlockData, mCacheBlockSize, leftOfCacheBlock);
            mCacheBlockSize += leftOfCacheBlock;
        } else {
            if (mDataBlocks.size() >= mBlockMaxCount) {
                return 0;
            }
            System.arraycopy(data, offset, mCacheBlockData, mCacheBlockSize, leftOfCacheBlock);
            mDataBlocks.add(mCacheBlockData);
            initCacheBlockData();
        }
        return leftOfCacheBlock;
    }

    /**
     * Trims only while downloading into a full window and playing inside it. It returns true when
     * blocks were dropped.
     */
    public boolean trimData(int playOffset) {
        if (mWriteOver)
            return false;
        else if (mDataBlocks.size() < mBlockMaxCount)
            return false;
        else if (playOffset < mBlockOffset)
            return false;
        else {
            int currentBlockIndex = (playOffset - mBlockOffset) / mBlockSize;
            // Keeps about a third of the window behind the play position (133 blocks of 400).
            int cacheBlockSize = mBlockMaxCount * 1 / 3;

            if (currentBlockIndex > cacheBlockSize) {
                // Playing in block 200 of a 400-block window drops 67 blocks and moves the offset
                // forward by 67 × 8192 = 548,864 bytes.
                int trimSize = currentBlockIndex - cacheBlockSize;
                if (trimSize > mDataBlocks.size())
                    trimSize = mDataBlocks.size();
                mBlockOffset += trimSize * mBlockSize;
                for (int i = 0; i < trimSize; i++)
                    mDataBlocks.remove(0);
                return true;
            }
            return false;
        }
    }

}
