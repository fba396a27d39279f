/*
 * Keeps the matching files in one directory within a limit. trimOldFiles lists the files with the
 * suffix and, once their count reaches maxFileCount, deletes the trimCount files with the oldest
 * modification times. The constructor only stores the settings and throws IllegalArgumentException
 * when the trim count exceeds the limit.
 */
package com.torbedor.iReader.voice.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

public class DiskCache {

    private File directory;
    private String suffix;
    private int maxFileCount;
    private int trimCount;

    public DiskCache(File dir, String suffix, int maxSize, int clearSize) {
        this.directory = dir;
        this.suffix = suffix;
        this.maxFileCount = maxSize;
        this.trimCount = clearSize;
        if (clearSize > maxSize) {
            throw new IllegalArgumentException("清理长度大于总长度");
        }
    }

    /**
     * 删除旧的文件
     */
    public void trimOldFiles() {
        File[] files = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(suffix);
            }
        });
        // Example: with maxFileCount 10 and trimCount 3, ten matching files sort oldest first and
        // the first three are deleted, leaving seven. A null listing makes the method do nothing.
        if (files != null && files.length >= maxFileCount) {
            Arrays.sort(files, new Comparator() {

                @Override
                public int compare(Object o, Object o1) {
                    return compareFiles((File) o, (File) o1);
                }

                public int compareFiles(File lhs, File rhs) {
                    long diff = lhs.lastModified() - rhs.lastModified();
                    return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
                }
            });

            // The constructor keeps trimCount at or below maxFileCount, and this branch runs only
            // with at least that many files, so files[i] stays inside the array.
            for (int i = 0; i < trimCount; i++) {
                files[i].delete();
            }
        }
    }

}
