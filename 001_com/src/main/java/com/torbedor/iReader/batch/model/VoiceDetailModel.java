/*
 * Loads the downloaded chapters of one voice album from its cached chapter-info JSON, keeps only
 * the chapters whose files are listed on disk, and hands them with their total size to the detail
 * listener. Every listener callback is posted to the application handler. File reading in
 * loadChapterListById runs on the calling thread, while deletions run on new threads. A successful
 * load registers a download observer that asks the view to refresh when a download completes, and
 * recycle unregisters it.
 */
package com.torbedor.iReader.batch.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

// 专辑下载详情页M

public class VoiceDetailModel extends DownloadDetailModel<ChapterBean> {
    private BatchDownloaderManager downloaderManager;
    /**
     * May be null; each posted callback checks it only when the callback runs.
     */
    private IDownloadDetailListener detailListener;

    public static final String TAG = VoiceDetailModel.class.getSimpleName();

    public VoiceDetailModel(IDownloadDetailListener listener) {
        detailListener = listener;
        downloaderManager = BatchDownloaderManager.instance();
    }

    /**
     * Finds the chapter-info file for this type, parses it, and filters it against the chapter ids
     * that have files. It then posts either the list or a failure.
     */
    @Override
    public void loadChapterListById(final String bookId, final int type) {
        try {
            String chapterInfos = VoiceDownloadManager.getInstance().getPathProvider(type)
                    .getCpInfoPath(bookId);
            // A missing file, an empty file and unparsable chapters each post a failure whose
            // message names the album id.
            if (!FILE.isExist(chapterInfos)) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (detailListener != null) {
                            detailListener.onLoadChapterListFailed(new Exception(String.format(Locale.CHINESE, "专辑%s的chaptersInfo路径不存在", bookId)));
                        }
                    }
                });
            } else {
                final String content = FILE.read(chapterInfos);
                if (!TextUtils.isEmpty(content)) {
                    List<ChapterBean> sources = null;
                    try {
                        // First tries the nested body.detail.programList shape. A missing level
                        // gives null from an opt call, and the resulting NullPointerException
                        // reaches the outer catch rather than the fallback below.
                        JSONObject jsonObject = new JSONObject(content);
                        String detailJson = jsonObject.optJSONObject("body")
                                .optJSONObject("detail")
                                .optJSONArray("programList").toString();
                        sources = JSON.parseArray(detailJson, ChapterBean.class);
                    } catch (final JSONException e) {
                        e.printStackTrace();
                        try {
                            // On a JSONException, the whole content is tried as a bare array. If
                            // that also fails, the original JSON error is posted and sources stays
                            // null, so the check below posts its own failure as well.
                            sources = JSON.parseArray(content, ChapterBean.class);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (detailListener != null) {
                                        detailListener.onLoadChapterListFailed(e);
                                    }
                                }
                            });
                        }
                    }
                    if (sources == null) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (detailListener != null) {
                                    detailListener.onLoadChapterListFailed(new Exception(String.format(Locale.CHINESE, "专辑%s的章节信息不存在", bookId)));
                                }
                            }
                        });
                    } else {
                        // Ids of the chapters that have files on disk. Matching against them keeps
                        // the order of the source list and drops chapters without a file; for
                        // example, sources 1,2,3 with ids [3,1] give [1,3].
                        List<Integer> ids = VoiceDownloadManager.getInstance().getPathProvider(type)
                                .listChapterIds(bookId);
                        long spaceStorage = 0;// 全部字节
                        final List<ChapterBean> targetList = new ArrayList<>();
                        for (ChapterBean srcItem : sources) {
                            for (int abkId : ids) {
                                if (abkId == srcItem.mChapterId) {
                                    String resourcePath = VoiceDownloadManager.getInstance().getPathProvider(type).getAbkPath(bookId, abkId);
                                    File res = new File(resourcePath);
                                    // The size is the file length in bytes, and each kept chapter
                                    // starts unselected, with the album's type and numeric book
                                    // id.
                                    srcItem.mSize = String.valueOf(res.length());
                                    srcItem.mCheckStatus = 0;
                                    srcItem.mType = type;
                                    // A non-numeric bookId throws here and ends in the outer
                                    // catch.
                                    if (!StringUtil.isEmpty(bookId)) {
                                        srcItem.mBookId = Integer.parseInt(bookId);
                                    }
                                    spaceStorage += res.length();
                                    targetList.add(srcItem);
                                    break;
                                }
                            }
                        }
                        // These are copied into final locals so the posted Runnable can capture
                        // them.
                        final long finalSpaceStorage = spaceStorage;
                        final int size = targetList.size();
                        // The observer is added on every successful load, and recycle removes it.
                        downloaderManager.addDownloadObserver(downloadStateListener);
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (detailListener != null) {
                                    // The byte sum is formatted by Util.fastFileSizeToM before it
                                    // reaches the listener.
                                    detailListener.onLoadChapterList(targetList, size, Util.fastFileSizeToM(finalSpaceStorage));
                                }
                            }
                        });
                    }
                } else {
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (detailListener != null) {
                                detailListener.onLoadChapterListFailed(new Exception(String.format(Locale.CHINESE, "专辑%s的chaptersInfo为空", bookId)));
                            }
                        }
                    });
                }
            }
        } catch (final Exception e) {
            LOG.E(TAG, "加载专辑详情列表失败 " + e.getMessage());
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (detailListener != null) {
                        detailListener.onLoadChapterListFailed(new Exception("加载专辑详情列表失败" + e.getMessage()));
                    }
                }
            });
        }
    }

    @Override
    public void deleteChapterList(final List<ChapterBean> list) {
        // A null or empty list starts no thread and sends no callback.
        if (list != null && !list.isEmpty()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each chapter is deleted through the file manager for its own type, and
                    // deleteSuccessful is posted after the whole loop without checking any result.
                    for (ChapterBean item : list) {
                        VoiceDownloadManager.getInstance().getFileManager(item.mType).deleteChapter(
                                String.valueOf(item.mBookId), item.mChapterId
                        );
                    }
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (detailListener != null) {
                                detailListener.deleteSuccessful();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public void deleteChapter(final ChapterBean chapterBean) {
        // Deletes one chapter on a new thread, then posts deleteSuccessful through the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                VoiceDownloadManager.getInstance().getFileManager(chapterBean.mType).deleteChapter(
                        String.valueOf(chapterBean.mBookId), chapterBean.mChapterId
                );
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (detailListener != null) {
                            detailListener.deleteSuccessful();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Unregisters the observer that a successful load added.
     */
    @Override
    public void recycle() {
        if (downloaderManager != null) {
            downloaderManager.removeDownloadObserver(downloadStateListener);
        }
    }

    /**
     * Reacts only to completed downloads, by asking the view to refresh, and ignores all other
     * download events. It calls refreshView directly rather than posting it, so the call runs on
     * whichever thread delivers the event.
     */
    private PluginRely.OnDownloadStateChangedListener downloadStateListener = new PluginRely.OnDownloadStateChangedListener() {
        @Override
        public void onLoadTasker(int albumId, int audioId) {

        }

        @Override
        public void onStart(int albumId, int chapterId) {
        }

        @Override
        public void onWait(int albumId, int chapterId) {
        }

        @Override
        public void onStop(int albumId, int chapterId) {
        }

        @Override
        public void onCompleted(int albumId, int chapterId) {
            if (detailListener != null) {
                detailListener.refreshView();
            }
        }

        @Override
        public void onError(int albumId, int chapterId, Exception ex) {
        }

        @Override
        public void onProgressChanged(int albumId, int chapterId, int percent) {
        }

        @Override
        public void onCancelFee(int bookId, int chapterId) {
        }
    };
}
