package com.torbedor.iReader.crashcollect;

import com.torbedor.iReader.app.PATH;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import logupload.LogZipUploader;

/**
 * Chooses which crash log files the inherited zip upload process sends next.
 */
public class CrashUploader extends LogZipUploader {

    public static final String TEMP_SUFFIX = ".cshiz";

    @Override
    protected List<File> getPendingFiles() {
        List<File> selected = null;
        final File root = new File(PATH.getLogDir());
        if (!root.exists()) {
            return selected;
        }

        selected = new ArrayList<File>();
        // A final alias so the anonymous filter can add to the list.
        final List<File> tmp = selected;
        root.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                //判断文件是否可用
                if (null == pathname || pathname.length() <= 0) {
                    return false;
                }

                // sizeLimit and messageSize are inherited; sizeLimit is a running total that is
                // not reset here, so a file is kept only while the total stays below messageSize.
                // With messageSize 100 and files of 60 and 50 bytes in listing order, the first
                // brings the total to 60 and the second would make 110, so it is skipped.
                long size = sizeLimit + pathname.length();
                // Only readable, non-empty files ending in the crash suffix are taken; files
                // ending in TEMP_SUFFIX are excluded.
                if (pathname.getName().endsWith(CrashCollectConfig.CRASH_SUFFIX)
                        && pathname.canRead() && size < messageSize && !(pathname.getAbsolutePath().endsWith(TEMP_SUFFIX))){
                    sizeLimit = size;//累计已选文件大小
                    tmp.add(pathname);
                    return true;
                }
                return false;
            }
        });

        return selected;
    }
}
