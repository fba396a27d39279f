/*
 * Reports whether external storage is mounted and how much free space it has. The mount check
 * caches its answer in a static field. Every path and space lookup goes through that cached check
 * via getSdCardPath. Free space is computed from StatFs block counts on that path, in megabytes or
 * in bytes.
 */
package com.torbedor.iReader.hotfix;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.StatFs;

public class StorageUtils {
    /**
     * A tri-state cache: -1 means not yet checked, 0 means not mounted and 1 means mounted. Once 0
     * or 1 is stored, cached calls never query Environment again.
     */
    private static int sdCardMountState = -1; // SD卡是否挂在
    public static final int MIN_FREE_SPACE_MB = 10;

    /**
     * 是否SD卡可用
     *
     * @return
     */
    public static boolean isSdCardAvailable() {
        return isSdCardMounted(true);
    }


    /**
     * 获取当前SD卡是否挂在
     */

    public static boolean isSdCardMounted(boolean useCache) {
        try {
            boolean mExternalStorageAvailable = true;
            // With the cache, a stored 1 skips the block and keeps the result true, a stored 0
            // returns false, and only -1 triggers a real query.
            if (useCache) {

                if (sdCardMountState <= 0) {

                    if (sdCardMountState == -1) {
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            sdCardMountState = 1;
                        } else {
                            sdCardMountState = 0;
                            mExternalStorageAvailable = false;
                        }
                    } else {
                        mExternalStorageAvailable = false;
                    }
                }
            } else {

                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    sdCardMountState = 1;
                } else {
                    sdCardMountState = 0;
                    mExternalStorageAvailable = false;
                }
            }
            return mExternalStorageAvailable;
        } catch (Throwable e) {
            e.printStackTrace();

        }
        return false;
    }

    /**
     * 是否有足够空间
     *
     * @return
     */

    public static boolean hasEnoughSpace() {
        // The test is strictly greater, so exactly 10 MB reports false.
        return getAvailableSpaceMb() > MIN_FREE_SPACE_MB;
    }

    @SuppressLint("SdCardPath")
    private static String getSdCardPath() {
        String mSDCardDir = "";
        if (isSdCardAvailable()) {
            try {
                mSDCardDir = Environment.getExternalStorageDirectory().toString();

            } catch (Throwable e) {
                e.printStackTrace();
                mSDCardDir = "/sdcard";
            }
        }
        // The returned path always ends with a slash.
        return mSDCardDir + "/";
    }


    /***
     * 获取SD卡可用空间单位M
     *
     * @return
     */
    public static int getAvailableSpaceMb() {
        int result = 0;
        if (!getSdCardPath().equals("")) {
            // If StatFs throws, this 11 is returned, one above MIN_FREE_SPACE_MB, so
            // hasEnoughSpace then reports true.
            result = 11;
            try {
                StatFs fs = new StatFs(getStoragePath());
                // The block size is widened to long before the multiply, so large volumes don't
                // overflow int. For example, 4096 bytes times 262144 blocks gives 1073741824
                // bytes, which divides to 1024 MB.
                long count = fs.getBlockSize();
                count *= fs.getAvailableBlocks();
                result = (int) (count / 1024L / 1024L);
            } catch (Exception e) {

            }
        }
        return result;
    }

    public static long getAvailableSpaceBytes() {
        long result = 0;
        if (!getSdCardPath().equals("")) {
            result = 11;
            try {
                StatFs fs = new StatFs(getStoragePath());
                long count = fs.getBlockSize();
                count *= fs.getAvailableBlocks();
                result = count;
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * 可用空间(M)是否比指定大小多出至少100M
     *
     * @param length
     * @return
     */
    public static final boolean hasSpaceFor(double length) {
        double Available = getAvailableSpaceMb();
        // The length is in megabytes and needs a 100 MB margin, so a 50 MB request needs at least
        // 150 MB free.
        return Available >= length + 100;
    }

    public static String getStoragePath() {
        return getSdCardPath();
    }

}
