/*
 * Deletes the given cache path and then the internal cache directory on its own worker thread. The
 * caller builds the task with a Handler and a path, then calls start. The worker posts a hint
 * message before deleting and sends message 900 to the handler when done. cancel sets a cancelled
 * flag on the shared FileUtils, but run clears that flag before deleting, so only a cancel that
 * arrives during deletion counts.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Handler;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;

import app.bookshelf.FileUtils;

/**
 * 缓存清理任务
 */
public class CacheCleanTask implements Runnable {
    private Handler handler;

    private String cachePath;
    private FileUtils fileUtil;
    private Thread thread;

    public CacheCleanTask(Handler handler, String cachePath) {
        this.handler = handler;
        this.cachePath = cachePath;
        fileUtil = new FileUtils();

        // The thread is only created here; start() must be called exactly once, since Thread.start
        // throws if it is called again.
        thread = new Thread(this);
    }

    public void start() {
        thread.start();
    }

    public synchronized void cancel() {
        if (fileUtil != null) {
            fileUtil.setCancelled(true);
        }
    }

    @Override
    public void run() {
        // The null check only gates the notifications; the hint itself goes through
        // APP.sendMessage, not through this handler.
        if (handler != null){
            APP.sendMessage(3,
                    APP.getString(R.string.tip_hint_cache_clean));
        }
        BEvent.event("mu0506");
        fileUtil.setCancelled(false);
        fileUtil.deletePath(cachePath, false);
        
        // 清理缓存路径
        fileUtil.deletePath(PATH.getCacheDirInternal(), false);
        if (handler != null){
            handler.sendEmptyMessage(900);
        }
    }
}
