/*
 * Builds the downloaded-chapter list for one cartoon and turns delete requests into app messages.
 * loadChapterListById reads the cartoon's info file through the path provider chosen by from. It
 * keeps only the paints whose ids also appear in that provider's downloaded chapter ids, and sizes
 * each one from its file on disk. Every outcome, success or failure, reaches the listener through
 * a post to the application handler, so callbacks run on that handler's thread. An exception is
 * only printed and produces no callback. The delete methods send message 201 carrying the selected
 * paint ids.
 */
package com.torbedor.iReader.batch.model;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CartoonDetailModel extends DownloadDetailModel<CartoonPaint> {
    public static final String TAG = CartoonDetailModel.class.getSimpleName();

    /**
     * May be null; every posted callback checks it before use.
     */
    private DownloadDetailModel.IDownloadDetailListener listener;

    public CartoonDetailModel(DownloadDetailModel.IDownloadDetailListener listener){
        this.listener = listener;
    }

    @Override
    public void loadChapterListById(final String bookId, int from) {

        // The same provider, selected by from, supplies the info path, the chapter ids and the
        // resource paths below, so all three must agree on one layout.
        String chaptersInfoPath = VoiceDownloadManager.getInstance().getPathProvider(from).getCpInfoPath(bookId);
        try {
            if (!FILE.isExist(chaptersInfoPath)) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLoadChapterListFailed(new Exception(String.format(Locale.CHINESE,
                                    "专辑%s的chaptersInfo路径不存在", bookId)));
                        }
                    }
                });
            } else {
                ParserPaints parserPaints = CartoonUtil.parsePaints(CartoonUtil.readFileToString(chaptersInfoPath));
                if (parserPaints.getPaints() == null || parserPaints.getPaints().isEmpty()) {
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onLoadChapterListFailed(new Exception(String.format(Locale.CHINESE,
                                        "专辑%s的chapters列表不存在", bookId)));
                            }
                        }
                    });
                } else {
                    List<Integer>  ids =  VoiceDownloadManager.getInstance().getPathProvider(from).listChapterIds(bookId);
                    //已经下载的图片信息列表
                    long spaceStorage = 0;
                    final List<CartoonPaint> list = new ArrayList<>();
                    // The nested loop keeps the info file's paint order and drops downloaded ids
                    // that have no paint: paints 1, 2, 3 with downloaded ids 3, 1 give paints 1
                    // then 3. The inner break stops at the first match.
                    for (CartoonPaint paint : parserPaints.getPaints()) {
                        for (int epubId : ids) {
                            if (epubId == paint.mPaintId) {
                                String resourcePath = VoiceDownloadManager.getInstance().getPathProvider(from).getAbkPath(bookId, epubId);
                                File res = new File(resourcePath);
                                // The file length is narrowed to int for the paint, while the full
                                // long is added to spaceStorage; a missing file has length 0 and
                                // adds nothing.
                                paint.mPaintSize = (int) res.length();
                                spaceStorage += res.length();
                                // Each listed paint starts unchecked (status 0), so a fresh list
                                // shows no selection.
                                paint.setCheckStatus(0);
                                list.add(paint);
                                break;
                            }
                        }
                    }
                    // Copied into a final local because the anonymous Runnable can only capture
                    // effectively final values.
                    final long finalSpaceStorage = spaceStorage;
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onLoadChapterList(list, list.size(), Util.fastFileSizeToM(finalSpaceStorage));
                            }
                        }
                    });
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void deleteChapterList(List<CartoonPaint> list) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (CartoonPaint item : list) {
            ids.add(item.mPaintId);
        }

        // Here message 201 carries a bare ArrayList of paint ids, whereas the book-level deletes
        // in CartoonDownloadedModel send a Bundle under the same code.
        APP.sendMessage(201, ids);
    }

    @Override
    public void deleteChapter(CartoonPaint cartoonData) {
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(cartoonData.mPaintId);

        APP.sendMessage(201, ids);
    }

    @Override
    public void recycle() {

    }
}
