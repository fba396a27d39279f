/*
 * Maps a download type to the AlbumDownloader that handles it: types 26 and 27 share
 * VoiceDownloadTask, and type 28 gets CartoonAssetLoader.
 */
package com.torbedor.iReader.core.download.logic;

import com.torbedor.iReader.cartoon.download.CartoonAssetLoader;

public class DownloadTaskFactory {
    public static AlbumDownloader createTask(int type, int bookId) {
        AlbumDownloader task = null;
        switch (type) {
            case 26:
            case 27:
                task = new VoiceDownloadTask(type, bookId);
                break;
            case 28:
                task = new CartoonAssetLoader(type, bookId);
                break;
            default:
                break;
        }

        // Any other type returns null, so callers must check.
        return task;
    }
}
