/*
 * Configures a log zip upload for the behavior files written by BehaviorLogCollector and decides
 * which of those files go into one upload. setup passes the upload limits to
 * LogZipUploader.configure and keeps the directory and id that getPendingFiles uses to pick files.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import logupload.LogZipUploader;
import logupload.TopicNames;

public class SdCardUploadTask extends LogZipUploader
{
    public static final String SUFFIX = ".sdiz";
    private String deviceId;
    private String logRootPath;

    public void setup(String deviceUniqueProperty, String sessionId, String logRootPath, String url, long msgSize, int maxNum, int uploadSpaceTime, String dstZIPPath)
    {
        super.configure(TopicNames.USER_STATIC_TOPIC, url, msgSize, uploadSpaceTime, dstZIPPath, maxNum);
        this.logRootPath = logRootPath;
        this.deviceId = deviceUniqueProperty;
    }

    /**
     * Returns null when the directory is missing and otherwise the selected files. listFiles is
     * called only for its filter, which adds matching files to the list and adds each file's size
     * to the inherited sizeLimit.
     */
    @Override
    protected List<File> getPendingFiles()
    {
        File dir = new File(logRootPath);
        if (!dir.exists())
            return null;
        final List<File> files = new ArrayList<>();
        final String start = BehaviorLogCollector.FILE_PREFIX + "_" + deviceId;
        FileFilter fileFilter = new FileFilter()
        {
            @Override
            public boolean accept(File file)
            {
                boolean collect = false;
                if (file.length() > 0)
                {
                    long newLimit = sizeLimit + file.length();
                    long dirSizeLimit = file.length();
                    String name = file.getName();
                    // A file is taken only if it is non-empty, readable, starts with sdfile_ plus
                    // the id, is not the .sdiz archive, and keeps the running total below
                    // messageSize. With messageSize 100000 and files of 40000, 50000 and 20000
                    // bytes in listing order, the first two are taken (90000) and the third is
                    // rejected, since 110000 is not below the limit.
                    if (name.startsWith(start) && file.canRead() && dirSizeLimit > 0 && newLimit < messageSize && !file.getAbsolutePath().endsWith(SUFFIX))
                    {
                        sizeLimit = newLimit;
                        files.add(file);
                        collect = true;
                    }
                }
                return collect;
            }
        };
        dir.listFiles(fileFilter);
        return files;
    }
}
