/*
 * Coordinates fee checks for audio chapters through one shared instance: requests are kept in a
 * map by key, each startNextRequest call posts at most one of them to a worker HandlerThread, and
 * results come back through onFeeSuccess, onFeeFailed or onFeeCancelled, which continue on the
 * main looper. Each result first drops its request and advances the queue, then is delivered only
 * if isRequestValid still accepts it: first to the request's own callback, then to every
 * registered callback. Login or order screens that cannot be shown yet, because the playing book
 * or player state doesn't match the request, are saved in pendingBundle and replayed by
 * onPlayerResume.
 */
package app.drasalia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import app.callback.ActionCallback;
import app.trends.VoiceConstants;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.media.VoicePlayManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 计费
 */
public class DrasaLiaHelper {

    public static final String TAG = "DrasaLiaHelper";
    /**
     * Created eagerly, so the worker thread starts when the class is first loaded and the same
     * queue is used by all callers.
     */
    private static DrasaLiaHelper INSTANCE = new DrasaLiaHelper();
    /**
     * A deferred login or order jump ("function" is "jumpLogin" or "jumpOrder") kept until
     * onPlayerResume finds a matching album and chapter; only one is held, so a newer stash
     * replaces an older one.
     */
    public Bundle pendingBundle;
    /**
     * Guards only the reads of currentRequestKey in isCurrentKey and isKeyForAlbum.
     */
    private Object lock = new Object();
    /**
     * Listeners that get every delivered success, failure and cancel, in addition to each
     * request's own callback.
     */
    private Set<ActionCallback<AssetInfo>> callbacks = new HashSet<>();
    /**
     * Pending requests by key; putting a key again after removing it moves it to the end of the
     * insertion order.
     */
    private Map<String, DrasaLiaRequest> requests = new LinkedHashMap<>();
    /**
     * 当前存在的requestKey，当有新的请求进入便会置为新值，废弃旧值
     */
    private volatile String currentRequestKey;
    private Handler mainHandler;
    private Handler workerHandler;
    private HandlerThread workerThread;
    /**
     * The task most recently posted to the worker thread.
     */
    private FeeQueryTask currentTask;
    /**
     * 当前正在播放书的信息
     */
    private boolean hasActiveAlbum;
    /**
     * albumId, resumeType and isPlayerResume describe the playing book as last reported to
     * onPlayerResume, and are compared with each request in shouldStashRequest and isRequestValid.
     */
    private int albumId;
    private int resumeType;
    private boolean isPlayerResume;
    // 是否显示订单页
    private boolean isShowOrder;

    private DrasaLiaHelper() {
        mainHandler = new Handler(Looper.getMainLooper());
        // 创建请求线程
        workerThread = new HandlerThread("请求订单线程");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    public synchronized void addCallback(ActionCallback<AssetInfo> callback) {
        callbacks.add(callback);
    }

    public synchronized void removeCallback(ActionCallback<AssetInfo> callback) {
        callbacks.remove(callback);
    }


    // 是否显示订单页
    public void setShowOrder(boolean isShowOrder) {
        this.isShowOrder = isShowOrder;
    }

    /**
     * feeRequest is looked up only to take its quality. The result goes only to
     * PluginRely.mDrasaLiaCallback on the UI thread and is not sent to the registered callbacks.
     */
    public synchronized void deliverSuccess(int bookId, String key, String downloadUrl,
                                            String token, String type, boolean needShowOrderPage,
                                            Runnable autoBuyCallback) {
        final AssetInfo feeData = new AssetInfo();
        feeData.bookId = bookId;
        feeData.chapterIds = new ArrayList<>();
        DrasaLiaRequest feeRequest;
        if (!StringUtil.isEmpty(key) && requests.containsKey(key)) {
            feeRequest = requests.get(key);
        } else {
            feeRequest = null;
        }
        // An empty key or one no longer in requests leaves quality at 0.
        feeData.quality = feeRequest == null ? 0 : feeRequest.type;
        feeData.mediaUrl = downloadUrl;
        feeData.token = token;
        feeData.isBuy = true;
        feeData.type = type;
        feeData.isCacheAsset = false;
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PluginRely.mDrasaLiaCallback.onActionSuccess(feeData);
            }
        });


    }

    /**
     * 分发成功
     *
     * @param feeData
     */
    public synchronized void dispatchSuccess(AssetInfo feeData) {
        // Iterates a HashSet, so callbacks are reached in no fixed order; the method lock keeps
        // add and remove from running during the loop.
        for (ActionCallback<AssetInfo> callback : callbacks) {
            callback.onActionSuccess(feeData);
        }
    }

    /**
     * 分发失败
     *
     * @param feeData
     */
    private synchronized void dispatchFailed(AssetInfo feeData) {
        for (ActionCallback<AssetInfo> callback : callbacks) {
            callback.onActionFailed(feeData);
        }
    }

    /**
     * 分发取消
     *
     * @param feeData
     */
    private synchronized void dispatchCancel(AssetInfo feeData) {
        for (ActionCallback<AssetInfo> callback : callbacks) {
            callback.onActionCancel(feeData);
        }
    }

    public static DrasaLiaHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Wraps the single chapter in a list and queues it as a non-batch request.
     */
    public void requestChapterFee(int type, int bookId, int chapterId, String fromPage, int action, int nextFreePlayId, ActionCallback<AssetInfo> callback) {
        ArrayList<Integer> chapterIdList = new ArrayList<Integer>();
        chapterIdList.add(chapterId);
        enqueueRequest(type, bookId, chapterIdList, fromPage, action, false, nextFreePlayId, callback);
    }

    /**
     * 每次启动请求任务便会检测新的请求根据action和时间排序，即先播放后下载的优先原则
     *
     * @param chapterId 　播放、下载：　所请求的chapterId列表
     * @param action    　标识请求目的
     */
    public void enqueueRequest(int dataType, int bookId, ArrayList<Integer> chapterId, String fromPage, int action, boolean
            shouldAddToRequestQueue, int nextId, ActionCallback<AssetInfo> callback) {
        DrasaLiaRequest request = new DrasaLiaRequest(dataType, shouldAddToRequestQueue, bookId, chapterId, fromPage, action, callback);
        // For a play action, pending play-type requests are dropped first, so only the newest play
        // request survives.
        removeRequestsForAction(action);
        request.isBatch = shouldAddToRequestQueue;
        // Making this the current key is what lets its result pass isRequestValid later; an older
        // request's result no longer matches and is dropped.
        currentRequestKey = request.key;
        // Removing before putting moves a request with the same key to the end of the map instead
        // of keeping its old position.
        requests.remove(currentRequestKey);
        requests.put(request.key, request);
        if (action == DrasaLiaRequest.ACTION_PLAY && nextId > 0) {
            // 播放时预取下一章计费信息
            prefetchNextChapter(dataType, bookId, nextId, fromPage);
        }
        // Starts at most one request; the prefetch added above waits until a later result calls
        // startNextRequest again.
        startNextRequest();
    }

    /**
     * 预取下一章计费信息
     */
    public void prefetchNextChapter(int dataType, int bookId, int nextId, String fromPage) {
        // Drops every pending cache request first, so at most one prefetch is waiting at a time.
        removeCancelledRequests();
        if (nextId > 0) {
            AlbumAssetBean fileBean = VoiceDownloadManager.getInstance().getFileManager(dataType).getAsset(bookId, nextId);
            // Only a missing or invalid local asset needs a fee check; a valid cached asset is
            // skipped.
            boolean isNextCached = fileBean != null && fileBean.isValid();
            if (!isNextCached) {
                ArrayList<Integer> nextId2 = new ArrayList<>();
                nextId2.add(nextId);
                // The prefetch has no callback, so its result reaches only the registered
                // callbacks, and only if isRequestValid accepts it.
                DrasaLiaRequest nextRequest = new DrasaLiaRequest(dataType, false, bookId, nextId2, fromPage, DrasaLiaRequest
                        .ACTION_CACHE, null);
                if (!requests.containsKey(nextRequest.key)) {
                    requests.put(nextRequest.key, nextRequest);
                }
            }
        }
    }

    /**
     * Sorts a copy of the pending requests with RequestComparator and looks at the first one only;
     * requests after it wait for the next call, which each result handler makes.
     */
    private void startNextRequest() {
        List<DrasaLiaRequest> tasks = new ArrayList<>(requests.values());
        Collections.sort(tasks, new RequestComparator());
        Iterator<DrasaLiaRequest> iterator = tasks.iterator();
        if (iterator.hasNext()) {
            DrasaLiaRequest request = iterator.next();
            if (request != null) {
                // An already active head request is not posted again, which keeps repeated calls
                // from running the same query twice; batch requests are posted even when active.
                if (request.state != DrasaLiaRequest.STATE_ACTIVE||request.isBatch) {
                    LOG.D(TAG, "start:" + request.key);
                    request.state = DrasaLiaRequest.STATE_ACTIVE;
                    currentTask = new FeeQueryTask(request);
                    workerHandler.post(currentTask);
                }

            }
        }
    }

    public void onFeeSuccessSimple(final String key, final String getDownloadInfoUrl, final String secretKey, final String
            type, final boolean orderPageSet, final Runnable autoBuyCallback, final int type1) {
        // Forwards with cacheAsset false and status 0.
        onFeeSuccess(key, getDownloadInfoUrl, secretKey, type, orderPageSet, autoBuyCallback, false, 0, type1);
    }

    /**
     * 服务端验证成功，可以播放
     */
    public void onFeeSuccess(final String key, final String getDownloadInfo, final String secretKey, final String type, final boolean
            orderPageSet, final Runnable autoBuyCallback, final boolean cacheAsset, final int status, final int type1) {

        LOG.D(TAG, "onSuccess:" + key);
        VoiceConstants.getFunctionCount("onFeeSuccess");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The request leaves the map before startNextRequest so the finished request is
                // not picked again, and the queue advances even if this result is then dropped as
                // stale.
                DrasaLiaRequest request = removeRequest(key);
                startNextRequest();
                if (!isRequestValid(request)) {
                    return;
                }
                // A request without its own callback delivers nothing, not even to the registered
                // callbacks.
                if (request != null && request.callback != null) {
                    final AssetInfo feeData = new AssetInfo();
                    feeData.bookId = request.bookId;
                    feeData.chapterIds = request.chapterIds;
                    feeData.quality = request.type;
                    feeData.mediaUrl = getDownloadInfo;
                    feeData.token = secretKey;
                    feeData.isBuy = orderPageSet;
                    feeData.type = type;
                    feeData.isCacheAsset = cacheAsset;
                    feeData.status = status;
                    feeData.drmStatus = type1;
                    request.callback.onActionSuccess(feeData);//各自业务做后时的处理，下载，播放等
                    // DrasaLiaCallback users skip the chapter reload; other callers also make the
                    // player reload the chapter when this book is playing.
                    if (!(request.callback instanceof DrasaLiaCallback)) {
                        VoicePlayManager.getInstance().reloadChapterIfPlaying(feeData.bookId);
                    }
                    // The request's own callback runs before the registered ones, so a callback
                    // that is also registered is reached twice.
                    dispatchSuccess(feeData);//通知所有回调
                    // 自动购买
                    if (autoBuyCallback != null) {
                        autoBuyCallback.run();
                    }
                    // Records the book id as true in the bookstore preferences; commit writes
                    // synchronously on the main thread.
                    SharedPreferences preferences = IreaderApplication.getInstance().getSharedPreferences(
                            "com.torbedor.iReader.bookstore.SP", 0);
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putBoolean(String.valueOf(feeData.bookId), true);
                    edit.commit();
                }
            }
        });

    }

    public void onFeeFailed(final String key, final Exception ex) {
        LOG.D(TAG, "onFail:" + key);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DrasaLiaRequest request = removeRequest(key);
                startNextRequest();
                // Failures go through the same order as success: drop, advance the queue, then
                // deliver only if still valid.
                if (!isRequestValid(request) || request == null) {
                    return;
                }
                if (request != null && request.callback != null) {
                    AssetInfo feeData = new AssetInfo();
                    feeData.bookId = request.bookId;
                    feeData.chapterIds = request.chapterIds;
                    feeData.quality = request.type;

                    feeData.error = ex;
                    if (request.callback != null) {
                        request.callback.onActionFailed(feeData);//泛型回调给各自业务做后时的处理，下载，播放等
                        dispatchFailed(feeData);//通知所有回调
                    }
                }
            }
        });


    }

    public void onFeeCancelled(final String key) {
        LOG.D(TAG, "onCancel:" + key);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DrasaLiaRequest request = removeRequest(key);
                try {
                    // Also clears other pending requests with the same action; any exception is
                    // ignored so the queue still advances below.
                    cancelRequest(request);
                } catch (Exception e) {
                }
                startNextRequest();
                if (!isRequestValid(request) || request == null) {
                    return;
                }
                if (request != null && request.callback != null) {
                    AssetInfo feeData = new AssetInfo();
                    try {
                        // Keys look like bookId_chapterId_suffix, so index 2 is the action suffix;
                        // "12_34_down" gives isDownload true, and a batch key
                        // "12_<hash>_down_batch_…" does too.
                        String[] keys = key.split("_");
                        feeData.bookId = request.bookId;
                        feeData.quality = request.type;
                        feeData.chapterIds = request.chapterIds;
                        feeData.isDownload = "down".equals(keys[2]);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    request.callback.onActionCancel(feeData);//各自业务回调处理
                    dispatchCancel(feeData);//通知所有回调
                }
            }
        });


    }


    /**
     * Runs on the main looper because it may open a login screen; a request that is no longer
     * valid is simply dropped.
     */
    public void launchRequest(final DrasaLiaRequest request) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isRequestValid(request)) {
                    removeRequest(request.key);
                    // A stale prefetch also clears every other pending cache request.
                    if (request.action == DrasaLiaRequest.ACTION_CACHE) {
                        removeCancelledRequests();
                    }
                    return;
                }
                // When the request doesn't match the playing book or player state, the login jump
                // is saved for onPlayerResume instead, unless the login or fee screen is already
                // showing, in which case nothing is saved.
                if (shouldStashRequest(request)) {
                    if (!(APP.getCurrActivity() instanceof LoginActivity) && !(APP.getCurrActivity() instanceof ActivityFee)) {
                        pendingBundle = new Bundle();
                        pendingBundle.putString("function", "jumpLogin");
                        pendingBundle.putString("key", request.key);
                        pendingBundle.putBoolean("needPlayerReusme", request.action == DrasaLiaRequest.ACTION_PLAY_RESUME);
                        pendingBundle.putInt("chapterId", request.firstChapterId());
                    }
                    return;
                }
                LoginLauncher.launchLoginForResult(APP.getCurrActivity(), 0,
                        new LoginLauncher.LoginResultListener() {
                            @Override
                            public void onLoginResult(boolean result) {
                                if (result) {
                                    // 登录成功重新走购买流程
                                    if (!request.isBatch) {
                                        // After a successful login a non-batch request is queued
                                        // again with nextId 0, so no prefetch is added; a batch
                                        // request is cancelled instead.
                                        enqueueRequest(request.type, request.bookId, request.chapterIds, request.fromPage, request
                                                        .action, request.isBatch, 0,
                                                request.callback);
                                    } else {
                                        DrasaLiaHelper.getInstance().onFeeCancelled(request.key);
                                    }
                                } else {
                                    // 登录失败
                                    DrasaLiaHelper.getInstance().onFeeCancelled(request.key);
                                }
                            }
                        });
            }
        });


    }

    /**
     * Button 1 cancels the request, button 11 opens ActivityFee with the request key, fee info and
     * order URL, and any other button value also cancels.
     */
    public void showPurchaseDialog(final DrasaLiaRequest request, final String orderURL, final String feeInfo) {
        APP.showDialog("", "本期内容需要购买才可以查看哦", R.array.alert_drm_fail_btn, new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object tag) {
                boolean switching = false;
                if (which == 1) {
                    onFeeCancelled(request.key);
                } else if (which == 11) {
                    switching = true;
                }
                if (switching) {
                    Activity curr = APP.getCurrActivity();
                    Intent intent = new Intent(curr, ActivityFee.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("feeKey", request.key);
                    bundle.putString("feeInfo", feeInfo);
                    bundle.putString("feeUrl", orderURL);
                    intent.putExtras(bundle);
                    curr.startActivity(intent);
                    Util.overridePendingTransition(curr, R.anim.slide_in_bottom_500, 0);
                } else if (which != 1) {
                    onFeeCancelled(request.key);
                }

            }
        }, null);
    }

    /**
     * 跳转购买页
     */
    public void handleOrderRequest(final DrasaLiaRequest request, final String orderURL, final String feeInfo) {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // An invalid request is still handled while the login screen is on top; otherwise
                // it is dropped and the progress dialog is hidden.
                if (!isRequestValid(request)&&!(APP.getCurrActivity() instanceof LoginActivity)) {
                    removeRequest(request.key);
                    if (request.action == DrasaLiaRequest.ACTION_CACHE) {
                        removeCancelledRequests();
                    }
                    APP.hideProgressDialog();
                    return;
                }
                VoiceConstants.getFunctionCount("jumpOrder");
                boolean needResume = request.action == DrasaLiaRequest.ACTION_PLAY_RESUME;
                // While stashing, the order jump is discarded when isShowOrder is true and the fee
                // screen is not showing; otherwise it is saved with the URL and fee info for
                // onPlayerResume.
                if (shouldStashRequest(request) && !(APP.getCurrActivity() instanceof LoginActivity)) {
                    if (!(APP.getCurrActivity() instanceof ActivityFee) && isShowOrder) {
                        return;
                    }
                    pendingBundle = new Bundle();
                    pendingBundle.putString("function", "jumpOrder");
                    pendingBundle.putString("key", request.key);
                    pendingBundle.putString("orderURL", orderURL);
                    pendingBundle.putString("feeInfo", feeInfo);
                    pendingBundle.putBoolean("needPlayerReusme", needResume);
                    pendingBundle.putInt("chapterId", request.firstChapterId());
                } else {
                    // ACTION_OPEN asks in a dialog first; every other action opens the fee screen
                    // directly with the same extras the dialog would pass.
                    if (request.action == DrasaLiaRequest.ACTION_OPEN) {
                        // 弹框
                        showPurchaseDialog(request, orderURL, feeInfo);
                    } else {
                        //activity起
                        Activity curr = APP.getCurrActivity();
                        Intent intent = new Intent(curr, ActivityFee.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("feeKey", request.key);
                        bundle.putString("feeInfo", feeInfo);
                        bundle.putString("feeUrl", orderURL);
                        intent.putExtras(bundle);
                        curr.startActivity(intent);
                        Util.overridePendingTransition(curr, R.anim.slide_in_bottom_500, 0);
                    }
                }
            }
        });
    }

    /**
     * Removes every pending cache (prefetch) request, whatever its state.
     */
    private void removeCancelledRequests() {
        Iterator<DrasaLiaRequest> iterator = requests.values().iterator();
        while (iterator.hasNext()) {
            DrasaLiaRequest request = iterator.next();
            if (request.action == DrasaLiaRequest.ACTION_CACHE) {
                iterator.remove();
            }
        }
    }

    /**
     * 以下情况需要暂存请求：
     * 1.当前播放书未确定
     * 2.当前播放书或类型与请求不一致
     * 3.播放类请求但Player尚未resume
     *
     * @param request
     * @return
     */
    private boolean shouldStashRequest(DrasaLiaRequest request) {
        // Example: with album 12, type 1 and the player not yet resumed, a request for book 12,
        // type 1 and ACTION_DOWNLOAD is not stashed, while ACTION_PLAY is; ACTION_PLAY_PREVIEW is
        // not in the play list here, so it is never stashed for that reason.
        return !hasActiveAlbum
                || request.bookId != albumId
                || request.type != resumeType
                || ((request.action == DrasaLiaRequest.ACTION_PLAY
                || request.action == DrasaLiaRequest.ACTION_PLAY_RESUME
                || request.action == DrasaLiaRequest.ACTION_PLAY_RELATED)
                && !isPlayerResume);
    }

    /**
     * 清除播放状态
     */
    public void clearResumeState() {
        // albumId and resumeType keep their old values, but with hasActiveAlbum false every
        // request is stashed until the next onPlayerResume.
        hasActiveAlbum = false;
        isPlayerResume = false;
    }

    public boolean isResumingAlbum(int albumId) {
        return hasActiveAlbum && isPlayerResume && albumId == this.albumId;
    }

    /**
     * Records the playing book and then tries to replay the stashed jump; a bundle for another
     * book, or one needing a resumed player that isn't resumed yet, stays stored.
     */
    public void onPlayerResume(int albumId, int chapterId, int type, boolean isPlayerResume) {
        hasActiveAlbum = true;
        this.albumId = albumId;
        this.resumeType = type;
        this.isPlayerResume = isPlayerResume;

        if (pendingBundle != null) {
            String action = pendingBundle.getString("function");
            String key = pendingBundle.getString("key");
            boolean needPlayerReusme = pendingBundle.getBoolean("needPlayerReusme");
            int reqChapterId = pendingBundle.getInt("chapterId");
            if (isKeyForAlbum(key, albumId) && (!needPlayerReusme || (needPlayerReusme && isPlayerResume))) {
                // A chapter mismatch returns early and keeps the bundle, so a later resume on the
                // right chapter can still replay it.
                if (chapterId != reqChapterId) {
                    return;
                }
                // The replayed request becomes current so isRequestValid accepts it inside
                // handleOrderRequest or launchRequest.
                currentRequestKey = key;
                DrasaLiaRequest request = requests.get(key);
                if (request != null) {
                    if ("jumpOrder".equals(action)) {
                        String orderURL = pendingBundle.getString("orderURL");
                        String feeInfo = pendingBundle.getString("feeInfo");
                        handleOrderRequest(request, orderURL, feeInfo);
                    } else if ("jumpLogin".equals(action)) {
                        launchRequest(request);
                    }
                }
                // Cleared even when the request is no longer in the map, so a matched bundle is
                // replayed at most once.
                pendingBundle = null;
            }
        }
    }

    public void clearPendingBundle() {
        pendingBundle = null;
    }

    private void cancelRequest(DrasaLiaRequest request) {
        if (request != null) {
            requests.remove(request.key);
            if (request != null) {
                Iterator<DrasaLiaRequest> iterator = requests.values().iterator();
                while (iterator.hasNext()) {
                    DrasaLiaRequest listElement = iterator.next();
                    // A pending request with the same action is removed; for downloads only those
                    // of the same book. Only download entries get onActionCancel, so other removed
                    // requests vanish without a callback.
                    if (request.action == listElement.action && (request.action != DrasaLiaRequest.ACTION_DOWNLOAD || request.bookId == listElement.bookId)) {
                        iterator.remove();
                        if (listElement.callback != null) {
                            AssetInfo feeObject = new AssetInfo();
                            feeObject.bookId = listElement.bookId;
                            feeObject.chapterIds = listElement.chapterIds;
                            // 每个下载回调都应该处理
                            if (listElement.action == DrasaLiaRequest.ACTION_DOWNLOAD) {
                                listElement.callback.onActionCancel(feeObject);
                            }
                        }
                    }
                }
            }
        }
    }

    private DrasaLiaRequest removeRequest(String key) {
        // An empty key returns null, which isRequestValid treats as invalid.
        return StringUtil.isEmpty(key) ? null : requests.remove(key);
    }

    public void setPlayingKey(int bookId, int chapterId) {
        // Uses the same form as a non-batch play key, e.g. book 12, chapter 34 gives "12_34_play",
        // so a play request for that chapter counts as current.
        currentRequestKey = bookId + "_" + chapterId + "_" + DrasaLiaRequest.SUFFIX_PLAY;
    }

    private boolean isRequestValid(DrasaLiaRequest request) {
        if (request == null) {
            return false;
        }
        // Downloads are always accepted, and so is every request while the current key is a
        // download or batch key.
        if (request.action == DrasaLiaRequest.ACTION_DOWNLOAD || currentRequestKey.contains("_" + DrasaLiaRequest.SUFFIX_DOWN) || currentRequestKey.contains("batch")) {
            return true;
        }
        if (request.action == DrasaLiaRequest.ACTION_PLAY_RESUME) {
            // A resume request is valid only while its book and type match the playing album and
            // the player has resumed.
            return request.bookId == albumId && request.type == resumeType && isPlayerResume;
        }
        // Otherwise cache requests are rejected and any other request must hold exactly the
        // current key; with current key "12_34_play", request "12_34_play" passes and "12_35_play"
        // does not.
        return !(request.action == DrasaLiaRequest.ACTION_CACHE || !isCurrentKey(request.key));
    }

    private boolean isCurrentKey(String key) {
        synchronized (lock) {
            return key.equals(currentRequestKey);
        }
    }

    private boolean isKeyForAlbum(String key, int albumId) {
        boolean is = false;
        synchronized (lock) {
            try {
                // Compares the part before the first underscore with the id as a decimal string,
                // so "12_34_play" matches 12; a null key throws, is caught, and gives false.
                String id = key.split("_")[0];
                is = id.equals("" + albumId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return is;
    }

    /**
     * 取消之前播放请求
     */
    private void removeRequestsForAction(int action) {
        // Covers ACTION_PLAY, PLAY_PREVIEW, PLAY_RESUME and PLAY_RELATED; loop and trial requests
        // stay queued.
        if (DrasaLiaRequest.isPlayAction(action)) {
            Iterator iterator = requests.keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                DrasaLiaRequest request = requests.get(key);
                if (DrasaLiaRequest.isPlayAction(request.action)) {
                    // Removing through the key iterator avoids a ConcurrentModificationException
                    // while walking the map.
                    iterator.remove();
                }
            }
        }

    }
}
