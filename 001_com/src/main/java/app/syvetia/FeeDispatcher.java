/*
 * Turns JSON fee actions and direct calls into reading orders, then routes each on the main thread
 * either to a chapter-pack download or to a single-chapter download. A single chapter can download
 * at once, or first fetch its fee information, or open the order page. Work is queued through
 * ReadOrderTaskManager as foreground, queued-only, background or directly started tasks, with
 * progress dialogs and numeric app messages reporting the result. One shared instance holds the
 * charged flag and the pending-order state. startChapDownload writes the pending state for an
 * order action, and waitPendingOrder later consumes it to run the queued front task and open the
 * chapter.
 */
package app.syvetia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.window.WindowControl;

import org.json.JSONObject;

import task.TaskObservable;
import task.TaskObserver;

/**
 * 收费请求派发器
 */
public final class FeeDispatcher {

    /**
     * 章节包下载ACTION
     */
    protected static final String CHAP_PACK_ACTION = "chapPackDownload";

    /**
     * 单章购买阅读ACTION
     */
    private static final String ONLINE_READER_ACTION = "onlineReader";

    /**
     * 单章下载ACTION
     */
    private static final String DOWNLOAD_ACTION = "download";

    /**
     * 单章立即阅读ACTION
     */
    private static final String READ_NOW_ACTION = "readNow";

    /**
     * 单章购买阅读ACTION2
     */
    private static final String ORDER_ACTION = "order";

    /**
     * 二维码下载章节包
     */
    private static final String QR_DOWNLOAD_ACTION = "QRDownload";

    /**
     * 标识当前书籍是否已扣费
     */
    private boolean feeCharged = false;

    /**
     * 阅读点击购买，等待任务是否完成
     */
    private boolean orderPending = false;

    /**
     * 阅读点击购买，待读章节路径
     */
    private String pendingPath;

    /**
     * 阅读点击购买，待读章节Id
     */
    private int pendingChapId;

    /**
     * The constructor is private, so getInstance is the only way to reach the dispatcher and its
     * shared flags.
     */
    private FeeDispatcher() {

    }

    /**
     * The holder class is not initialised until getInstance first touches it, so the instance is
     * created lazily, and the class-loading rules make that creation happen once.
     */
    private static class InstanceHolder {
        private static final FeeDispatcher INSTANCE = new FeeDispatcher();
    }

    /**
     * Every caller gets the same object, so feeCharged and the pending-order fields are shared by
     * all pack and chapter flows.
     */
    public static FeeDispatcher getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 书籍是否已扣费
     * @return true：已扣费；反之未扣费
     */
    public boolean isFeeCharged() {
        // Inside this class the flag is only ever set to true. startChapPackTask sets it, and so
        // does dispatchSingleDownload when a charged fee type downloads at once. Clearing it is
        // left to callers of setFeeCharged.
        return feeCharged;
    }

    /**
     * 设置是否已扣费状态
     * @param currFeeSuccess
     */
    public void setFeeCharged(boolean currFeeSuccess) {
        // Overwrites the shared flag with no other side effect; the paired message 607 is sent
        // only by the internal callers.
        feeCharged = currFeeSuccess;
    }

    public final boolean isOrderPending() {
        // True only between startChapDownload queueing an order-action front task outside the
        // reader and resetPendingOrder being called.
        return orderPending;
    }

    public final void resetPendingOrder() {
        // Clears all three fields together, so a stale path or chapter id can never be opened by a
        // later waitPendingOrder.
        orderPending = false;
        pendingPath = null;
        pendingChapId = 0;
    }

    public final void waitPendingOrder() {
        // Does nothing unless an order-action download was queued as the front task. Otherwise it
        // shows a cancellable dialog and starts that front task, and it opens the recorded chapter
        // once the task reports back.
        if (orderPending) {
            APP.showProgressDialog(AppStrings.LOADING_TIP, new CancelListener() {
                @Override
                public void onCancel(Object object) {
                    // The parent listener hides the dialog and cancels the front task before the
                    // pending state is dropped.
                    super.onCancel(object);
                    resetPendingOrder();
                }
            }, null);
            ReadOrderTaskManager.getInstance().startFrontTask(new TaskObserver() {
                @Override
                public void onUpdate(TaskObservable observable, boolean success, Object param) {
                    APP.hideProgressDialog();
                    if (success) {
                        // Path and chapter id are read here, before resetPendingOrder on the next
                        // line of this callback clears them.
                        SerializedEpubHelper.openBook(pendingPath, pendingChapId, false);
                    } else {
                        APP.showToast(APP.getResources().getString(R.string.chapter_accept_fail));
                    }
                    resetPendingOrder();
                }
            });
        }
    }

    /**
     * 根据Action类型分发Order请求
     * @param jsonData
     */
    public final void dispatchAction(JSONObject jsonData){
        // Expects an outer object whose Action names the flow and whose Data holds the order as a
        // JSON string. For example, Action "chapPackDownload" with Data carrying pack fields and a
        // bookCatalog entry takes the pack branch.
        try {
            if (jsonData == null) {
                return;
            }

            // org.json optString yields an empty string for a missing key, so an absent Action or
            // Data falls into the empty check and is ignored.
            String aciton = jsonData.optString("Action");
            String data = jsonData.optString("Data");
            // Action或Data为空时不处理
            if (StringUtil.isEmpty(aciton) || StringUtil.isEmpty(data)) {
                return;
            }

            // Data is encoded as a string inside the outer object, so it is parsed a second time.
            // A malformed value throws and ends in the catch block.
            JSONObject jsonObject = new JSONObject(data);
            ReadOrder readOrder;
            if (aciton.equalsIgnoreCase(CHAP_PACK_ACTION)) {
                // 章节包下载构造ReadOrder
                String bookCatalogStr = jsonObject.optString("bookCatalog");
                // The whole Data object maps onto ChapPackFeeInfo, while its nested bookCatalog
                // entry is parsed on its own into the catalog.
                ChapPackFeeInfo chapPack = JSON.parseObject(data, ChapPackFeeInfo.class);
                BookCatalog bookCatalog = JSON.parseObject(bookCatalogStr, BookCatalog.class);
                readOrder = new ReadOrder();
                readOrder.mChapPackInfo = chapPack;
                readOrder.bookCatalog = bookCatalog;
            } else if (aciton.equalsIgnoreCase(QR_DOWNLOAD_ACTION)) {
                // 二维码下载章节包构造ReadOrder
                int bookId = jsonObject.optInt("BookId", 0);
                // The QR branch builds DownloadInfo field by field. Missing keys default to 0 or
                // an empty string, and the chapter id is fixed at 0.
                String bookName = jsonObject.optString("FileName", "");
                int downloadType = jsonObject.optInt("Type", 0);
                String downloadURL = jsonObject.optString("DownloadURL", "");
                DownloadInfo downloadInfo = new DownloadInfo();
                downloadInfo.bookId = bookId;
                downloadInfo.bookName = bookName;
                downloadInfo.type = downloadType;
                downloadInfo.downloadUrl = downloadURL;
                downloadInfo.chapterId = 0;

                String bookCatalogStr = jsonObject.optString("bookCatalog");
                BookCatalog bookCatalog = JSON.parseObject(bookCatalogStr, BookCatalog.class);
                readOrder = new ReadOrder();
                readOrder.downloadInfo = downloadInfo;
                readOrder.bookCatalog = bookCatalog;
            } else { // 单章OrderAction
                // Every other action goes here, including unrecognised ones. getJSONObject throws
                // when Charging is absent, which aborts the dispatch through the catch block.
                JSONObject jsonCharging = jsonObject.getJSONObject("Charging");
                int isBuy = jsonCharging.optInt("isBuy", 0);
                // isBuy为1且FeeUnit为10时，仅发送消息后返回
                if (isBuy == 1
                        && APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityFee) {
                    // Only checked when isBuy is 1 and the current screen is ActivityFee. Then
                    // FeeUnit 10 together with start_from 1 sends message 601 and dispatches no
                    // order.
                    JSONObject jsonDownload = jsonObject.getJSONObject("DownloadInfo");
                    int feeUnit = 0;
                    if (jsonDownload != null) {
                        feeUnit = jsonDownload.optInt("FeeUnit", 0);
                    }

                    ActivityFee curActivity = (ActivityFee) APP.getCurrActivity();
                    if (feeUnit == 10 && curActivity.getStartFrom() == 1) {
                        APP.sendEmptyMessage(601);
                        return;
                    }
                }

                // fastjson fills the full order, including downloadInfo and chargingInfo, from the
                // same Data string.
                readOrder = JSON.parseObject(data, ReadOrder.class);
                // 单章自动订购状态存储
                if(jsonCharging.has("IsWarn")) {
                    // IsWarn is stored as the book's auto-order setting both in FeeManager memory
                    // and in its database. The book id comes from the freshly parsed downloadInfo.
                    boolean autoOrder = jsonCharging.getBoolean("IsWarn");
                    FeeManager.getInstance().setAutoOrder(readOrder.downloadInfo.bookId, autoOrder);
                    FeeManager.getInstance().updateAutoOrderInDb(readOrder.downloadInfo.bookId, autoOrder);
                }
            }

            // dispatch
            if (readOrder != null) {
                // The outer Action overrides any action value that parsing may have put into the
                // order, because dispatchOrder routes on this field.
                readOrder.action = aciton;
                dispatchOrder(readOrder);
            }
        } catch (Exception e) {
            if (e != null) {
                // Every failure is reported to CrashHandler and swallowed, so a caller never sees
                // an exception or learns that nothing was dispatched.
                CrashHandler.throwCustomCrash(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * 在主线程中按Action分发订单
     * @param readOrder
     */
    private void dispatchOrder(final ReadOrder readOrder) {
        // Routing runs on the UI thread because dispatchChapPackFee and dispatchSingleDownload
        // throw when called off the main thread.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (readOrder != null) {
                    String aciton = readOrder.action;
                    // onlineReader, order, and download with type 2 go to the single-chapter path
                    // in the else branch. The remaining actions go to the pack paths below.
                    // Combinations matched by neither inner test, such as download with type 3,
                    // are dropped silently.
                    if (!aciton.equalsIgnoreCase(ONLINE_READER_ACTION)
                            && (!aciton.equalsIgnoreCase(DOWNLOAD_ACTION) || readOrder.downloadInfo.type != 2)
                            && !aciton.equalsIgnoreCase(ORDER_ACTION)) {
                        if (aciton.equalsIgnoreCase(CHAP_PACK_ACTION)) {
                            // Pack action 3 runs as a foreground task behind a progress dialog. It
                            // becomes 2, a queued-only task, when the request comes from an
                            // ActivityFee whose start_from is 1.
                            int packAction = 3;
                            if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityFee) {
                                ActivityFee curActivity = (ActivityFee) APP.getCurrActivity();
                                if (curActivity.getStartFrom() == 1) {
                                    packAction = 2;
                                }
                            }
                            // payURL is passed as the fee Url, so a non-empty payURL makes
                            // dispatchChapPackFee fetch fee information before downloading.
                            dispatchChapPackFee(readOrder.bookCatalog, packAction, readOrder.mChapPackInfo.payURL,
                                    readOrder.mChapPackInfo, null, null);
                        } else if (aciton.equalsIgnoreCase(READ_NOW_ACTION) || (aciton.equalsIgnoreCase(DOWNLOAD_ACTION)
                                || aciton.equalsIgnoreCase(QR_DOWNLOAD_ACTION)) && readOrder.downloadInfo.type == 5) {
                            // 立即阅读且书籍已存在时直接打开
                            if (aciton.equalsIgnoreCase(READ_NOW_ACTION)) {
                                // For readNow, a book file that already exists together with its
                                // zycp files is opened at chapter 1 and no download is requested.
                                String serializedEpubBookName = PATH.getRealSerializedepubBookName(readOrder.downloadInfo.bookName);
                                String bookPathName = PATH.getSerializedEpubBookDir(readOrder.bookCatalog.bookId)
                                        + serializedEpubBookName;
                                if (FILE.isExist(bookPathName)
                                        && SerializedEpubHelper.hasZycpFiles(readOrder.downloadInfo.bookId)) {
                                    SerializedEpubHelper.openBook(bookPathName, 1, true);
                                    return;
                                }
                            }
                            // The other pack-like actions have no pack info of their own, so one
                            // is built from the catalog's book id and the download info, with
                            // startIndex 1 and endIndex -1.
                            ChapPackFeeInfo chapPackInfo = new ChapPackFeeInfo();
                            chapPackInfo.bookId = readOrder.bookCatalog.bookId;
                            chapPackInfo.bookName = readOrder.downloadInfo.bookName;
                            chapPackInfo.downloadURL = readOrder.downloadInfo.downloadUrl;
                            chapPackInfo.startIndex = 1;
                            chapPackInfo.endIndex = -1;
                            // Example: download with type 5 starts at 3 and becomes 4, which
                            // startChapPackTask starts directly. If the screen is an ActivityFee
                            // with start_from 1, it then becomes 2 and is only queued.
                            int packAction = 3;
                            if ((aciton.equalsIgnoreCase(DOWNLOAD_ACTION) || aciton.equalsIgnoreCase(QR_DOWNLOAD_ACTION))
                                    && readOrder.downloadInfo.type == 5) {
                                packAction = 4;
                            }
                            if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityFee) {
                                ActivityFee curActivity = (ActivityFee) APP.getCurrActivity();
                                if (curActivity.getStartFrom() == 1) {
                                    packAction = 2;
                                }
                            }
                            dispatchChapPackFee(readOrder.bookCatalog, packAction, null, chapPackInfo, null, null);
                        }
                    } else {
                        // The single path gets no observer and is not treated as a background
                        // task, so it may open the order page or show a dialog.
                        dispatchSingleDownload(readOrder, null, false);
                    }
                }
            }
        });
    }

    /**
     * 请求章节包
     * @param bookCatalog       章节目录
     * @param packAction        请求操作类型
     * @param chapPackInfo      章节包信息
     */
    public void dispatchChapPack(final BookCatalog bookCatalog, final int packAction, final ChapPackFeeInfo chapPackInfo) {
        // Has no fee Url, so the pack task starts without a fee lookup, as long as
        // handlePackAction does not claim it.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dispatchChapPackFee(bookCatalog, packAction, null, chapPackInfo, null,
                        null);
            }
        });
    }

    /**
     * 请求章节包(订购章节使用)
     * @param bookCatalog       目录
     * @param packAction        请求操作类型
     * @param chapPackInfo      章节包信息
     * @param taskObservable    异步入队通知接口
     * @param chapPackDownloadProgressListener
     */
    public void dispatchChapPackWithObserver(final BookCatalog bookCatalog, final int packAction, final ChapPackFeeInfo chapPackInfo,
            final TaskObserver taskObservable,
            final ChapPackDownloadTask.ProgressListener chapPackDownloadProgressListener) {
        // Same as dispatchChapPack, but the observer receives the task's completion and the
        // listener receives download progress.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                dispatchChapPackFee(bookCatalog, packAction, null, chapPackInfo, taskObservable,
                        chapPackDownloadProgressListener);
            }
        });
    }

    /**
     * 请求章节包(指定Url)
     * @param packAction        请求操作类型
     * @param feeUrl            收费当前所对应的计费Url
     * @param chapPackInfo      章节包信息
     * @param taskObservable    异步入队通知接口
     */
    public void dispatchChapPackByUrl(final int packAction, final String feeUrl, final ChapPackFeeInfo chapPackInfo,
                                      final TaskObserver taskObservable,
                                      final ChapPackDownloadTask.ProgressListener chapPackDownloadProgressListener) {
        // The catalog is null here, so only handlePackAction's result decides whether the request
        // goes ahead. The fee Url is always fetched first when it is non-empty.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dispatchChapPackFee(null, packAction, feeUrl, chapPackInfo, taskObservable,
                        chapPackDownloadProgressListener);
            }
        });
    }

    /**
     * 章节包下载(合并Action、FeeUrl两种请求入口)
     * @param bookCatalog       当前书籍的目录信息
     * @param packAction        请求操作类型
     * @param feeUrl            计费Url，不为空时先请求计费信息再开始下载
     * @param chapPackInfo      章节包信息
     * @param taskObservable    异步入队时,接收入队通知
     * @param chapPackDownloadProgressListener   接收章节包下载进度
     */
    private void dispatchChapPackFee(final BookCatalog bookCatalog, final int packAction,
    		final String feeUrl, final ChapPackFeeInfo chapPackInfo,
            final TaskObserver taskObservable, final ChapPackDownloadTask.ProgressListener chapPackDownloadProgressListener) {
        // The error is reported before it is thrown, so a call off the main thread shows up both
        // in crash collection and at the caller.
        if (!isMainThread()) {
            RuntimeException e = new RuntimeException("dispatchChapPackDownload method should call in MainThread");
            CrashHandler.throwCustomCrash(e);
            throw e;
        }

        // Zero or negative pack actions and a missing pack info are ignored without feedback.
        if (packAction <= 0 || chapPackInfo == null) {
            return;
        }

        // If handlePackAction returns true, the request stops here, unless the catalog is marked
        // for cloud sync, which forces the download path anyway.
        if (!SerializedEpubHelper.handlePackAction(packAction, 1,
                chapPackInfo.bookName, chapPackInfo.bookId)
                || (bookCatalog != null && bookCatalog.isCloudSync)) {
            if (!StringUtil.isEmpty(feeUrl)) {
                // 交互式获取章节包下载信息
                final FeeTask feeTask = new ChapPackFeeTask(feeUrl, packAction, chapPackInfo);
                APP.showProgressDialog(AppStrings.FEE_LOADING_TIP, new CancelListener());
                ReadOrderTaskManager.getInstance().addTask(feeTask, new TaskObserver() {
                    @Override
                    public void onUpdate(TaskObservable observable, boolean success, Object param) {
                        APP.hideProgressDialog();
                        if (success) {
                            ChapPackFeeInfo chapPackInfo = (ChapPackFeeInfo) param;
                            // Pack action 1 does not download here. It hands the fetched info on
                            // as message 920018; every other action starts the task with the
                            // fetched info.
                            if (packAction == 1) {
                                APP.sendMessage(920018, chapPackInfo);
                            } else {
                                startChapPackTask(bookCatalog, chapPackInfo, packAction, taskObservable, chapPackDownloadProgressListener);
                            }
                        } else {
                            // Failure only shows a toast; the caller's observer and progress
                            // listener are never notified.
                            APP.showToast(APP.getResources().getString(R.string.pack_accept_fail));
                        }
                    }
                });
            } else {
                startChapPackTask(bookCatalog, chapPackInfo, packAction, taskObservable, chapPackDownloadProgressListener);
            }
        }
    }

    /**
     * 附加章节包任务Progress监听
     * @param bookId
     * @param listener
     * @return  true: 当前bookId关联的章节包下载任务存在，并成功挂载ProgressListener；反之，false
     */
    public boolean attachChapPackListener(String bookId, ChapPackDownloadTask.ProgressListener listener) {
        // A book can have pack tasks under two different keys. The listener is attached to each
        // one found, and true means at least one was found. Each task is cast to
        // ChapPackDownloadTask.
        boolean ret = false;
        String taskKey = SerializedEpubHelper.chapPackTaskKey1(bookId);
        ReadOrderTask task = ReadOrderTaskManager.getInstance().getTask(taskKey);
        if (task != null) {
            ((ChapPackDownloadTask)task).setProgressListener(listener);
            ret = true;
        }

        ReadOrderTask taskReader = ReadOrderTaskManager.getInstance().getTask(SerializedEpubHelper.chapPackTaskKey3(bookId));
        if (taskReader != null) {
            ((ChapPackDownloadTask)taskReader).setProgressListener(listener);
            ret = true;
        }

        return ret;
    }

    /**
     * 请求单章计费信息，成功后派发单章下载
     * @param bookId
     * @param chapId
     * @param taskObserver
     * @param cache         是否为缓存
     */
    public void requestChapFee(int bookId, final int chapId, final TaskObserver taskObserver, boolean cache) {
        // Like the pack dispatcher, it reports and rethrows when called off the main thread.
        if (!isMainThread()) {
            RuntimeException e = new RuntimeException("chapFee method should call in MainThread");
            CrashHandler.throwCustomCrash(e);
            throw e;
        }

        // Example: bookId 12 and chapId 3 give URL_CHAP_FEE + "12&cp=3&rt=3", passed through
        // appendURLParam. "&save_assets=1" or "=0" is then appended according to the book's
        // auto-order setting.
        String feeUrl = URL.appendURLParam(URL.URL_CHAP_FEE + bookId + "&cp=" + chapId + "&rt=" + 3);
        if (FeeManager.isAutoOrderBook(bookId)) {
            feeUrl = feeUrl + "&save_assets=1";
        } else {
            feeUrl = feeUrl + "&save_assets=0";
        }

        final FeeTask feeTask = new FeeTask(feeUrl);
        final int finalBookId = bookId;

        final String finalFeeUrl = feeUrl;
        // The observer is registered before the task is queued, so no result can arrive
        // unobserved. The response is expected to carry a Result action and a Data order.
        feeTask.addObserver(new TaskObserver() {
            @Override
            public void onUpdate(TaskObservable observable, boolean success, Object param) {
            	if (success) {
            		try {
            			JSONObject jsonObject = new JSONObject((String)param);
                        String aciton = jsonObject.optString("Result");
                        String jsonData = jsonObject.optString("Data");
                        // The four failure exits are tagged "feetask 1" to "feetask 4". Each one
                        // reports through 920005, a dialog hide and a toast only for non-cache
                        // requests, while message 90072 with the book and chapter ids is always
                        // sent.
                        if (StringUtil.isEmpty(aciton) || StringUtil.isEmpty(jsonData)) {
                            if (!cache) {
                                APP.hideProgressDialog();
                                APP.showToast(APP.getResources().getString(R.string.chapter_accept_fail));
                                StringBuilder errorMsg =
                                        new StringBuilder().append("feetask 2").append(": feeUrl=").append(finalFeeUrl).append(" ; data=").append(param);
                                APP.sendMessage(920005, errorMsg.toString());
                            }
                            APP.sendMessage(90072, finalBookId, chapId);
                            return;
                        }

            			ReadOrder readOrder = JSON.parseObject(jsonData, ReadOrder.class);
            			// An order without downloadInfo, or with a book id of 0 or less, counts as
            			// unreadable even when parsing succeeds.
            			if (readOrder == null || readOrder.downloadInfo == null
            					|| readOrder.downloadInfo.bookId <= 0) { // readOrder为null或者读取失败
            				if (!cache) {
                                APP.hideProgressDialog();
                                APP.showToast(APP.getResources().getString(R.string.chapter_accept_fail));
                                StringBuilder errorMsg =
                                        new StringBuilder().append("feetask 1").append(": feeUrl=").append(finalFeeUrl).append(" ; data=").append(param);
                                APP.sendMessage(920005, errorMsg.toString());
                            }
                            APP.sendMessage(90072, finalBookId, chapId);
            			} else {
                            // Result becomes the routing action. Message 90071 announces the order
                            // before the download is dispatched, and a cache request is passed on
                            // as a background task.
                            readOrder.action = aciton;
                            APP.sendMessage(90071, readOrder);
            				// 开启章节任务下载
                            dispatchSingleDownload(readOrder, taskObserver, cache);
            			}
            		} catch (Exception e) {
                        e.printStackTrace();
                        APP.hideProgressDialog();
                        if (!cache) {
                            APP.hideProgressDialog();
                            APP.showToast(APP.getResources().getString(R.string.chapter_accept_fail));
                            StringBuilder errorMsg =
                                    new StringBuilder().append("feetask 3").append(": feeUrl=").append(finalFeeUrl).append(" ; data=").append(param).append(" ; Exception=").append(e.getMessage());
                            APP.sendMessage(920005, errorMsg.toString());
                        }
                        APP.sendMessage(90072, finalBookId, chapId);
            		}
            	} else {
                    if (!cache) {
                        APP.hideProgressDialog();
                        APP.showToast(APP.getResources().getString(R.string.chapter_accept_fail));
                        StringBuilder errorMsg =
                                new StringBuilder().append("feetask 4").append(": feeUrl=").append(finalFeeUrl).append(" ; data=").append(param == null ? "" : param);
                        APP.sendMessage(920005, errorMsg.toString());
                    }
                    APP.sendMessage(90072, finalBookId, chapId);
				}
            }
        });

        if (cache) {
            // Cache requests run as background tasks; visible requests are added to the queue
            // without being started here.
            ReadOrderTaskManager.getInstance().startBackgroundTask(feeTask);
        } else {
            // 加入任务队列
            ReadOrderTaskManager.getInstance().addTaskOnly(feeTask);
        }
    }

    /**
     * 派发单章下载
     * @param readOrder         订单
     * @param taskObserver      任务完成后订单回调
     * @param isBackgroundTask  是否为后台任务
     */
    private void dispatchSingleDownload(final ReadOrder readOrder, final TaskObserver taskObserver,
                                             boolean isBackgroundTask) {
        // Unlike the other entry points, this one throws without reporting to CrashHandler.
        if (!isMainThread()) {
            throw new RuntimeException("dispatchSingleDownload method should call in MainThread");
        }

        // An order without charging info is dropped before downloadInfo or action are touched.
        if (readOrder == null || readOrder.chargingInfo == null) {
            return;
        }

        // 无需再请求订购页面时直接下载
        if (readOrder.chargingInfo.price == 0 || readOrder.action.equalsIgnoreCase(ORDER_ACTION)
                || (readOrder.chargingInfo.feeType == -1)
                || (!(readOrder.action.equalsIgnoreCase(DOWNLOAD_ACTION)
                || readOrder.chargingInfo.feeType != 2
                || !FeeManager.isAutoOrderBook(readOrder.downloadInfo.bookId)))) {
            // Reached when no order page is needed: price 0, action order, or feeType -1. The last
            // clause reduces to: action is not download, feeType is 2, and the book is
            // auto-ordered. Only fee types other than 0 and -1 mark the book charged and send 607.
            if (readOrder.chargingInfo.feeType != 0
                    && readOrder.chargingInfo.feeType != -1) {
                getInstance().setFeeCharged(true);  // 标志位
                APP.sendEmptyMessage(607);
            }

            // Background status is passed on so a cache request never shows a dialog or opens a
            // book.
            startChapDownload(readOrder, taskObserver, isBackgroundTask);
        } else if (!isBackgroundTask) { // 后台任务不需要此请求
            // Priced background requests skip the order page, so they end without downloading
            // anything.
            requestOrderFee(readOrder);
        }

        // Runs on both branches, so even an order that goes to the order page updates the queue's
        // cache limit.
        ReadOrderTaskManager.getInstance().setCacheMaxNum(readOrder.chargingInfo.nextCacheMaxNum);
    }

    /**
     * 单章下载
     * @param readOrder
     * @param taskObserver
     * @param isBackgroundTask
     */
    private void startChapDownload(final ReadOrder readOrder, final TaskObserver taskObserver,
            final boolean isBackgroundTask) {
        // A download needs both the catalog and the download info; otherwise it is silently
        // skipped.
        if (readOrder == null || readOrder.bookCatalog == null || readOrder.downloadInfo == null) {
            return;
        }

        // Storage failures stop the download with a toast only, and the observer is never called.
        if (!StorageUtil.isSdcardAvailable()) {
            APP.showToast(APP.getAppContext().getResources().getString(R.string.tip_sdcard_error));
        } else if (!StorageUtil.hasEnoughFreeSpace()) {
            APP.showToast(APP.getAppContext().getResources().getString(R.string.storage_not_min_freeSpcae));
        } else {
            ChapterDownloadTask chapDownloadTask = new ChapterDownloadTask(readOrder.bookCatalog, readOrder.downloadInfo);
            if (isBackgroundTask) { // 后台下载
                // Background downloads report to the caller's observer and never touch dialogs or
                // the current screen.
                chapDownloadTask.addObserver(taskObserver);
                ReadOrderTaskManager.getInstance().startBackgroundTask(chapDownloadTask);
            } else { // 单章下载
                // 在收费页下载时，后台下载，不阻塞
                if (readOrder.action.equalsIgnoreCase(DOWNLOAD_ACTION) && APP.getCurrActivity() != null
                        && APP.getCurrActivity() instanceof ActivityFee) {
                    // A download started from an ActivityFee with start_from 1 runs in the
                    // background, shows a success toast and returns. FeeUnit 10 also flags the
                    // book detail for refresh.
                    ActivityFee curActivity = (ActivityFee) APP.getCurrActivity();
                    if (curActivity.getStartFrom() == 1) {
                        APP.sendEmptyMessage(601);
                        // FeeUnit为10时需刷新书籍详情
                        if (readOrder.downloadInfo != null && readOrder.downloadInfo.feeUnit == 10) {
                            PluginRely.mRefreshBookDetail = true;
                        }
                        ReadOrderTaskManager.getInstance().startBackgroundTask(chapDownloadTask);
                        APP.showToast(APP.getString(R.string.buy_sucess));
                        return;
                    }
                }

                // Avoids stacking a second dialog when the current screen already shows one whose
                // cancel listener is this class's CancelListener.
                boolean needShowProgressDialog = true;
                if (APP.getCurrActivity() != null
                        && APP.getCurrActivity() instanceof ActivityBase) {
                    ActivityBase activityBase = (ActivityBase) APP.getCurrActivity();
                    if (activityBase.isDialogProgressShown()) {
                        APP.ProgressCancelListener cancelListener = activityBase.getDialogProgressListener();
                        if (cancelListener != null && cancelListener instanceof CancelListener) {
                            needShowProgressDialog = false;
                        }
                    }
                }

                if (needShowProgressDialog) {
                    APP.showProgressDialog(AppStrings.LOADING_TIP, new CancelListener());
                }

                // In the TXT reader, the task is queued with the caller's observer and the reader
                // handles the result.
                if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof Activity_BookBrowser_TXT) {
                    ReadOrderTaskManager.getInstance().addTask(chapDownloadTask, taskObserver);
                } else {
                    if (readOrder.action.equalsIgnoreCase(ORDER_ACTION)) {
                        // Outside the reader, an order download only becomes the front task and
                        // records the pending path and chapter. waitPendingOrder later starts it
                        // and opens the chapter.
                        ReadOrderTaskManager.getInstance().setFrontTask(chapDownloadTask);
                        orderPending = true;
                        pendingChapId = readOrder.downloadInfo.chapterId;
                        pendingPath = chapDownloadTask.getBookPath();
                        APP.sendEmptyMessage(601);
                        // FeeUnit为10时需刷新书籍详情
                        if (readOrder.downloadInfo != null && readOrder.downloadInfo.feeUnit == 10) {
                            PluginRely.mRefreshBookDetail = true;
                        }
                    } else {
                        // 章节包未处理该章节时，按单章处理
                        if (!SerializedEpubHelper.handlePackAction(-1, readOrder.downloadInfo.chapterId,
                                readOrder.downloadInfo.bookName, readOrder.downloadInfo.bookId)) {
                            // 检查是否已经下载了,如果已经下载了切换就直接打开
                            if (readOrder.action.equalsIgnoreCase(DOWNLOAD_ACTION)) {
                                // Used when handlePackAction(-1, ...) does not cover the chapter.
                                // A download whose book file and chapter file both exist opens
                                // straight at that chapter.
                                String chapPathName = PATH.getSerializedEpubChapPathName(readOrder.downloadInfo.bookId,
                                        readOrder.downloadInfo.chapterId);
                                if (FILE.isExist(chapDownloadTask.getBookPath()) &&
                                        FILE.isExist(chapPathName)) {
                                    SerializedEpubHelper.openBook(chapDownloadTask.getBookPath(),
                                            readOrder.downloadInfo.chapterId, false);
                                    return;
                                }
                            }
                            // 单章购买阅读,文件已存在时直接打开
                            if (FILE.isExist(chapDownloadTask.getBookPath()) && readOrder.action.equalsIgnoreCase(ONLINE_READER_ACTION)
                                    && SerializedEpubHelper.hasZycpFiles(readOrder.downloadInfo.bookId)) {
                                // For onlineReader, an existing book file with its zycp files
                                // opens at the chapter without downloading.
                                SerializedEpubHelper.openBook(chapDownloadTask.getBookPath(), readOrder.downloadInfo.chapterId,
                                        true);
                            } else { // 开启下载任务
                                if (readOrder.action.equalsIgnoreCase(ONLINE_READER_ACTION)) {
                                    // Otherwise the task is marked for online reading when the
                                    // action is onlineReader, set as the front task, and the book
                                    // is opened with both the book id and the chapter id.
                                    chapDownloadTask.setOnlineRead(true);
                                }

                                ReadOrderTaskManager.getInstance().setFrontTask(chapDownloadTask);
                                SerializedEpubHelper.openBook(chapDownloadTask.getBookPath(), readOrder.downloadInfo.bookId,
                                        readOrder.downloadInfo.chapterId, false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 请求单章收费
     * @param readOrder 收费所需的数据集合
     */
    private void requestOrderFee(final ReadOrder readOrder) {
        // The cancel listener also cancels the front task, so cancelling this dialog affects
        // whatever front task is queued.
        APP.showProgressDialog(APP.getString(R.string.loading_order), new CancelListener());
        // The request uses orderUrl with appendURLParam applied, but the bundle below passes the
        // raw orderUrl on to ActivityFee.
        FeeTask feeTask = new FeeTask(URL.appendURLParam(readOrder.chargingInfo.orderUrl));
        ReadOrderTaskManager.getInstance().addTask(feeTask, new TaskObserver() {
            @Override
            public void onUpdate(TaskObservable observable, boolean success, Object param) {
                if (success) {
                    APP.hideProgressDialog();
                    if (APP.getCurrActivity() != null) {
                        // feeKey is fixed at "-1", and the fetched response is handed over
                        // unchanged as feeInfo.
                        Bundle bd = new Bundle();
                        bd.putString("feeKey", "-1");
                        bd.putString("feeUrl", readOrder.chargingInfo.orderUrl);
                        bd.putString("feeInfo", (String) param);

                        Intent intent = new Intent(APP.getCurrActivity(), ActivityFee.class);
                        if (APP.getCurrActivity() instanceof Activity_BookBrowser_TXT) {
                            // start_from 1 marks a launch from the reader, whose window is then
                            // dismissed. Any other screen gives 2, the value the start_from checks
                            // elsewhere here compare against 1.
                            intent.putExtra("start_from", 1);
                            final WindowControl control = ((Activity_BookBrowser_TXT) APP.getCurrActivity()).getWindowControl();
                            // The dismissal is posted to the main looper, so it runs after the
                            // current callback finishes.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (control != null)
                                        control.dissmiss(900000000);
                                }
                            });
                        } else {
                            intent.putExtra("start_from", 2);
                        }
                        intent.putExtras(bd);
                        // The result comes back under request code 4096 to whichever activity is
                        // current. The page slides in from the bottom.
                        APP.getCurrActivity().startActivityForResult(intent, 4096);
                        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.slide_in_bottom_500, 0);
                    }
                } else {
                    // A failed order request only hides the dialog, with no toast and no message.
                    APP.hideProgressDialog();
                }
            }
        });
    }

    /**
     * 开始章节包下载任务
     * @param bookCatalog
     * @param chapPackInfo
     * @param packAction
     * @param taskObservable
     * @param chapPackDownloadProgressListener
     */
    private void startChapPackTask(BookCatalog bookCatalog, ChapPackFeeInfo chapPackInfo,
            int packAction, TaskObserver taskObservable, ChapPackDownloadTask.ProgressListener chapPackDownloadProgressListener) {
        // Pack actions map to queue modes: 2 is queued only, 1 is background, 3 is foreground
        // behind a dialog, and 4, 5 and 6 start at once. Any other positive value builds a task
        // that never runs.
        ChapPackDownloadTask packDownloadTask = new ChapPackDownloadTask(bookCatalog, chapPackInfo,
                packAction);

        if (taskObservable != null) {
            // Observer and progress listener are attached before any queueing, so early updates
            // reach them.
            packDownloadTask.addObserver(taskObservable);
        }

        if (chapPackDownloadProgressListener != null) {
            packDownloadTask.setProgressListener(chapPackDownloadProgressListener);
        }

        if (packAction == 2) {
            ReadOrderTaskManager.getInstance().addTaskOnly(packDownloadTask);
        } else if (packAction == 1) {
            ReadOrderTaskManager.getInstance().startBackgroundTask(packDownloadTask);
        } else if (packAction == 3) {
            APP.showProgressDialog(AppStrings.LOADING_TIP, new CancelListener());
            // For action 3, the dialog is hidden when the task reports, and a failure toast is
            // shown.
            ReadOrderTaskManager.getInstance().addTask(packDownloadTask, new TaskObserver() {

                @Override
                public void onUpdate(TaskObservable observable, boolean success, Object param) {

                    APP.hideProgressDialog();

                    if (!success) {
                        APP.showToast(APP.getResources().getString(R.string.pack_accept_fail));
                    }

                }
            });
        } else if (packAction == 5
                || packAction == 4
                || packAction == 6) {
            packDownloadTask.start();
        }

        // The book is marked charged and 607 is sent as soon as the task is handed off, not when
        // it finishes.
        setFeeCharged(true);

        APP.sendEmptyMessage(607);
    }

    /**
     * 当前所在线程是否为主线程
     * @return
     */
    protected boolean isMainThread() {
        // Looper.myLooper returns null on threads without a looper, so those count as not main.
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    /**
     * Used by every dialog shown here. startChapDownload checks for this type to tell whether the
     * open dialog belongs to these flows.
     */
    public static class CancelListener implements APP.ProgressCancelListener {
        @Override
        public void onCancel(Object object) {
            APP.hideProgressDialog();
            // Cancelling hides the dialog and also cancels the current front task in
            // ReadOrderTaskManager.
            ReadOrderTaskManager.getInstance().cancelFrontTask();
        }
    }

}
