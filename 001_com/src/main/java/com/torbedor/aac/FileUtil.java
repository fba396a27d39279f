/*
 * Deletes cache files and folders; each call reports only whether the target it was given is now
 * gone.
 */
package com.torbedor.aac;

import java.io.File;

/**
 * File helpers for the audio cache: deleting a cached file, or a cache folder with all it holds.
 */
public class FileUtil {

    /**
     * A null or missing file is ignored.
     */
    public static boolean deleteFile(File file) {
        return file != null && file.exists() && file.delete();
    }

    public static boolean deleteDirectory(File dir) {
        // Children go first because File.delete fails on a non-empty folder. listFiles returns
        // null for a plain file or a read error, and then only dir itself is tried. dir must not
        // be null.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else {
                    deleteFile(child);
                }
            }
        }
        return deleteFile(dir);
    }
}
