/*
 * Turns the cartoon download manager's queued tasks into CartoonPaint rows for the downloading
 * screen and forwards user actions to that manager. loadDownloadingList fills each task's display
 * names from its cartoon's info file. It builds a row from the task's size and status, then posts
 * the list to the listener with type 28 on the application handler. The remaining methods delegate
 * straight to the CartoonDownloadManager singleton.
 */
package com.torbedor.iReader.batch.model;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.CartoonDownloadTask;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CartoonDownloadingModel extends DownloadingModel<CartoonPaint> {
    public static final String TAG = CartoonDownloadingModel.class.getSimpleName();

    private DownloadingModel.IDownloadingListener listener;

     public CartoonDownloadingModel(DownloadingModel.IDownloadingListener listener) {
         this.listener = listener;
     }

    @Override
    public void loadDownloadingList() {
        try {
            ArrayList<CartoonDownloadTask> taskers = CartoonDownloadManager.getInstance().getAllRequests();
            // Parsed info is cached per path, so tasks of the same cartoon read the file once:
            // three tasks for one cartoon cause a single read.
            HashMap<String, ParserPaints> cachedMap = new HashMap<>();

            final List<DownloadData> list = new ArrayList<>();
            for (CartoonDownloadTask tasker : taskers) {

                String infoPath = VoiceDownloadManager.getInstance().getPathProvider(28).getCpInfoPath(tasker.cartoonId);
                ParserPaints parserList = cachedMap.get(infoPath);
                if (parserList == null) {
                    parserList = CartoonUtil.parsePaints(CartoonUtil.readFileToString(infoPath));
                    cachedMap.put(infoPath, parserList);
                }

                // The cartoon name and paint name are written back onto the task objects
                // themselves, which the manager still holds.
                tasker.epubPath = parserList.mCartoonName;

                if (parserList.getPaints() != null) {
                    for (CartoonPaint paint : parserList.getPaints()) {
                        // A match needs both cartoon id and paint id; with no match, coverPath
                        // keeps whatever the task already had.
                        if (tasker.cartoonId.equals(paint.mCartoonId) && tasker.paintId == paint.mPaintId) {
                            tasker.coverPath = paint.mPaintName;
                            break;
                        }
                    }
                }
                CartoonPaint paint = new CartoonPaint(
                        tasker.cartoonId,
                        tasker.paintId,
                        tasker.coverPath,
                        tasker.getDownloadInfo().fileTotalSize
                );
                paint.downloadStatus = tasker.getDownloadInfo().downloadStatus;
                paint.mCartoonName = tasker.epubPath;
                list.add(paint);
            }

            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadDownloadingList(list, 28);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // The failure callback runs directly on the current thread, unlike the posted success
            // path; a null parse result also ends up here through the dereference above.
            listener.onLoadIngListFailed();
        }
    }

    @Override
    public boolean isNoRunningTasks() {
        // Uses the manager's task count, while getNoneFinishTaskCount counts all requests, so the
        // two answers come from different sources.
        return CartoonDownloadManager.getInstance().getTaskCount() == 0;
    }

    @Override
    public int getNoneFinishTaskCount() {
        return CartoonDownloadManager.getInstance().getAllRequests().size();
    }

    @Override
    public void onClearDownload(CartoonPaint item) {
        // Skips the paint first, then resets its whole cartoon.
        CartoonDownloadManager.getInstance().skipPaint(item.mCartoonId, item.mPaintId);
        CartoonDownloadManager.getInstance().resetCartoon(item.mCartoonId);
    }

    @Override
    public void clearAllRunningTasks() {
        CartoonDownloadManager.getInstance().clearAll();
    }

    @Override
    public void restartDownload(CartoonPaint item) {
        CartoonDownloadManager.getInstance().startPaint(item.mCartoonId, item.mPaintId);
    }

    @Override
    public void loadFee(CartoonPaint item) {

    }

    @Override
    public void stopDownload(CartoonPaint item) {
        CartoonDownloadManager.getInstance().startPaint(item.mCartoonId, item.mPaintId);
    }

    @Override
    public void onStartAllTasks() {
        CartoonDownloadManager.getInstance().startAll();
    }

    @Override
    public void onPauseAllTasks() {
        CartoonDownloadManager.getInstance().pauseAllTasks();
    }

    /**
     * Makes the same call as clearAllRunningTasks.
     */
    public void saveEmptyTaskListToFile() {
        CartoonDownloadManager.getInstance().clearAll();
    }
}
