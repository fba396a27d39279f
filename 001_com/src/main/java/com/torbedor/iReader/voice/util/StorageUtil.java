/*
 * Returns the free bytes on the filesystem holding a path, or 0 when the path is null.
 */
package com.torbedor.iReader.voice.util;

import android.os.StatFs;

public class StorageUtil {

    /**
     * 获取可用磁盘空间,的Byte Size
     */
    public static long getAvailableSize(String cacheDir) {
        long availableSize = 0;
        if (cacheDir == null) {
            return availableSize;
        }
        StatFs stat = new StatFs(cacheDir);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Both factors are longs, so 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000
        // with no int overflow.
        availableSize = blockSize * availableBlocks;
        return availableSize;
    }

}
