/*
 * Takes decoded push messages, decides whether and how to show each one as an Android
 * notification, and handles the push kinds that show nothing: toasts, unread counts, shelf
 * downloads and network diagnostics. Visual pushes go through showPush, which builds the tap
 * intent and drops duplicates. dispatchByStyle then picks a layout, and the show* builders create
 * RemoteViews and post them through the shared NotificationManager. dispatchByStyle writes the
 * shelf type and the update-book lists into fields that the builders read later, so it must run
 * first for the same push. A separate path fetches the push client id, binds the alias on the
 * server, and re-registers both after an account change.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.umeng.message.UTrack;
import com.umeng.message.entity.UMessage;
import com.torbedor.iReader.BroadcastReceiver.PushBroadcastReceiver;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.DB.TmpBookPrefs;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Slide.PredRecordCache;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.BadgeUtil;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.BookshelfUrlDispatcher;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.PingUtil;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;
import com.torbedor.nocket.core.NocketClient;
import com.torbedor.nocket.core.NocketConfig;
import com.torbedor.nocket.core.NocketPushController;
import com.torbedor.nocket.service.NocketService;

import app.push.BreakPayDialog;
import neterror.ErrorReporter;
import push.messaging.PushIdFilter;
import monitor.MonitorUploader;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared object holds the notification state between a push's dispatch and its display. Each
 * new push overwrites fields such as shelfPushType.
 */
public class PushManager {
    /**
     * Created lazily by getInstance. The constructor is private, so every caller shares this
     * object.
     */
    public static PushManager instance;
    /**
     * Filled only by loadPushState from the topics that PushHelper has stored.
     */
    private ArrayList<PushYunbaTopic> pushInfoList;
    private ArrayList<String> tagList;

    /**
     * Set by onAliasResult. It is reset to false when the cid request ends with any event other
     * than 5.
     */
    private boolean aliasBound = false;
    /**
     * Holds the cid request that is still in flight, so that a later requestCid call can cancel it
     * before starting another.
     */
    private HttpChannel cidChannel;

    /**
     * Fetched once in the constructor from the app context. Every notify and cancel in this class
     * goes through it.
     */
    public NotificationManager notificationManager;
    /**
     * Starts at a random value and is incremented for each PendingIntent built here.
     * PendingIntents with an equal intent and the same request code count as one, and
     * FLAG_UPDATE_CURRENT would then overwrite the earlier extras. A fresh code keeps each
     * notification's tap data separate.
     */
    private static int requestCode = (new Random()).nextInt(Integer.MAX_VALUE);

    /**
     * Shelf type of the push being dispatched, where -1 means none. dispatchByStyle writes it and
     * the builders read it. The value 3 switches the builders to the merged book-update
     * notification.
     */
    private int shelfPushType = -1;
    /**
     * Maps a push ID to the local books that the push reports as updated. Entries are added in
     * dispatchByStyle and removed when the notification is built, so each list is shown at most
     * once.
     */
    private Map<String, ArrayList<PushBookInfo>> updateBooksMap;//保存更新书籍信息

    /**
     * Private, so instances come only from getInstance.
     */
    private PushManager() {
        notificationManager = (NotificationManager) APP.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Double-checked locking. The unsynchronized null test skips the lock after the first call.
     * The second test inside the lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static PushManager getInstance() {
        if (instance == null) {
            synchronized (PushManager.class) {
                if (instance == null) {
                    instance = new PushManager();
                }
            }
        }
        return instance;
    }

    /**
     * Reports a tap on a push. Extras, when given, are parsed as JSON into a UMessage and passed
     * to the Umeng click tracker. Malformed JSON is ignored, and the server report is still sent.
     */
    public void reportPushClick(String pushId, String pushExtral, String alias) {
        if (pushExtral != null) {
            JSONObject jObj;
            try {
                jObj = new JSONObject(pushExtral);
                UMessage uMessage = new UMessage(jObj);
                UTrack.getInstance(APP.getAppContext()).trackMsgClick(uMessage);
            } catch (JSONException e1) {
            }
        }
        // The server report is fire-and-forget: the listener ignores every event, so a failure is
        // neither retried nor logged.
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase httpClient, int eventType, Object msg) {
                switch (eventType) {
                    default:
                        break;
                }
            }
        });
        // Form-style body, e.g. pf=<push
        // type>&pkg=<package>&alias=<alias>&push_id=<id>&pk=client_push_umeng. A null alias or id
        // is appended as the text null.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("pf=").append(MultiPushAgent.getInstance().getPushType()).append("&");
        stringBuffer.append("pkg=").append(APP.getPackageName()).append("&");
        stringBuffer.append("alias=").append(alias).append("&");
        stringBuffer.append("push_id=").append(pushId).append("&");
        stringBuffer.append("pk=").append("client_push_umeng");
        // The same pk pair is also added to the URL, so it travels both in the query string and in
        // the POST body.
        String url = URL.appendURLParam(URL.URL_NOTIFY_PUSH_CLICK);
        url = Util.pinUrlParam(url, "pk=client_push_umeng");
        try {
            // Every Java platform must support UTF-8, so the empty catch only satisfies the
            // checked exception.
            httpChannel.postBytes(url, stringBuffer.toString().getBytes("UTF-8"));

        } catch (UnsupportedEncodingException e1) {
        }
    }

    /**
     * cid 绑定服务器接口
     *
     * @param pf 1 时缓存绑定结果，8 为 nocket
     */
    public void registerAlias(final String appid, final String cid, final int pf, final String userName) {
        // Nothing is sent when Device.getNetType returns -1. For pf 1 the call is also skipped
        // when the cid, user name, channel ID and app version all equal the values saved after the
        // last successful bind. Repeated calls with unchanged data therefore cost no request.
        if (Device.getNetType(APP.getAppContext()) != -1) {
            if (pf == 1) {
                String oldCid = SPHelper.getInstance().getString("PUSH_CID_KEY", "");
                String oldUser = SPHelper.getInstance().getString("PUSH_USER_KEY", "");
                String p2 = SPHelper.getInstance().getString("PUSH_P2", "");
                String p3 = SPHelper.getInstance().getString("PUSH_P3", "");
                if (cid.equals(oldCid) && userName.equals(oldUser) && Device.CHANNEL_ID.equals(p2) && Device.APP_UPDATE_VERSION.equals(p3)) {
                    return;
                }
            }
            String url = PushHelper.buildCidBindUrl(appid, cid, pf);
            HttpChannel channel = new HttpChannel();
            channel.setEventListener(new HttpEventListener() {

                @Override
                public void onHttpEvent(HttpClientBase hc, int eventType, Object msg) {
                    switch (eventType) {
                        // Event 5 carries the response text. The four values are saved for pf 1
                        // only when PushHelper.isStatusOk accepts that text, which arms the skip
                        // check above. A rejected bind leaves the old values in place, so the next
                        // call tries again.
                        case 5:
                            String result = (String) msg;
                            LOG.E("ALIAS", "pushRequest2S:" + result);
                            boolean status = PushHelper.isStatusOk(result);
                            if (status) {
                                // 绑定成功，缓存绑定信息
                                if (pf == 1) {
                                    SPHelper.getInstance().setString("PUSH_CID_KEY", cid);
                                    SPHelper.getInstance().setString("PUSH_USER_KEY", userName);
                                    SPHelper.getInstance().setString("PUSH_P2", Device.CHANNEL_ID);
                                    SPHelper.getInstance().setString("PUSH_P3", Device.APP_UPDATE_VERSION);
                                }
                            }
                            // For pf 8 the global flag is set on any event-5 reply, whether or not
                            // the status was OK.
                            if (pf == 8) {
                                APP.mIsNocketStartAppPushSuccess = true;
                            }
                            break;
                        case 0:
                            LOG.E("ALIAS", "error pushRequest2S");
                            break;
                    }
                }
            });
            // Common URL parameters are appended before the GET is sent.
            String requestURl = URL.appendURLParam(url);
            channel.get2(requestURl);
        }
    }

    /**
     * Second stage of an action-6 push, whose data holds only what PushHelper.getPushUrl turns
     * into a URL; an empty URL ends here. On event 5 the reply is parsed into a new PushItem and
     * fed back through showPush, so it is filtered and shown like a push received directly. A null
     * parse result or event 0 shows nothing.
     */
    private void fetchAndShowPush(final Context context, final PushItem pushItem) {
        //构建请求url
        String url = PushHelper.getPushUrl(pushItem.mPushData);
        if (TextUtils.isEmpty(url)) {
            return;
        }

        //发送请求
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpClientBase hc, int eventType, Object msg) {
                switch (eventType) {
                    case 5:
                        //解析返回的结果
                        PushItem pushItem = PushHelper.parsePushItem((String) msg, null, false);
                        if (pushItem != null) {
                            showPush(context, pushItem);
                        }
                        break;
                    case 0:
                        LOG.E("dalongTest", "error: getSafeData2Server");
                        break;
                }
            }
        });

        String requestURl = URL.appendURLParam(url);
        httpChannel.get2(requestURl);
    }


    /**
     * Turns a push item into a tap intent and hands it to dispatchByStyle. Nothing happens when
     * pushes are disabled, when the network rule blocks the item, or when the action is not a
     * number.
     */
    public void showPush(final Context context, final PushItem pushItem) {
        boolean enabled = PushHelper.isPushEnabled();
        if (enabled) {
            int net = pushItem.mPushNet;
            // Network rule: mPushNet 2 is dropped when getNetType returns 3, and mPushNet 1 is
            // dropped when it returns anything else. Any other mPushNet value always passes. For
            // example, net 1 with type 3 passes, while net 1 with type 0 is dropped.
            if (!(net == 2 && Device.getNetType(context) == 3)
                    && !(net == 1 && Device.getNetType(context) != 3)) {
                int pushAction = 0;
                try {
                    pushAction = Integer.valueOf(pushItem.mPushAction);
                } catch (Exception e) {
                    return;
                }

                Intent intent = null;

                // Actions 1, 2 to 5 and 8 get an intent, and action 6 schedules a delayed fetch.
                // Any other number leaves intent null, so no notification is shown.
                switch (pushAction)//根据不同action接入
                {
                    case 1://外链
                        String linkOutSide = PushHelper.getLinkUrl(pushItem.mPushData);
                        // Action 1 opens the link from the push data with a generic VIEW intent
                        // rather than one of the app's own screens.
                        Uri uri = Uri.parse(linkOutSide);
                        intent = new Intent("android.intent.action.VIEW", uri);
                        break;
                    case 2:
                    case 3://书架
                    case 4:
                    case 5:
                    case 8:
                        // The in-app actions all open WelcomeActivity with CLEAR_TOP. They carry
                        // the raw action and data strings, the push ID and extras, and
                        // fromPush=true, plus a fixed data URI.
                        intent = new Intent(context, WelcomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Bundle bundle = new Bundle();
                        bundle.putString("action", pushItem.mPushAction);
                        bundle.putString("data", pushItem.mPushData);
                        bundle.putString("pushId", pushItem.mPushID);
                        bundle.putString("pushExtral", pushItem.mPushExtralStr);
                        bundle.putString("pushType", "anis");
                        bundle.putBoolean("fromPush", true);
                        intent.putExtras(bundle);
                        Uri uriMark = Uri.parse("three://push/getui");
                        intent.setData(uriMark);
                        break;
                    case 6://数据拉取
                        // The delay is uniform in 0 to 299,999 ms, which spreads the fetches of
                        // devices that get the same push over five minutes.
                        int maxDelay = 5 * 60 * 1000;//5分钟内随机延迟拉取
                        Random random = new Random();
                        final int time = random.nextInt(maxDelay);
                        // The Handler binds to the calling thread's Looper, so showPush must run
                        // on a thread that has one. The runnable removes itself after it runs.
                        final Handler handler = new Handler();
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                fetchAndShowPush(context, pushItem);
                                handler.removeCallbacks(this);
                            }
                        };
                        handler.postDelayed(runnable, time);
                        break;
                }

                // Action 6 stops here; its notification, if any, comes from the fetched push.
                if (pushAction != 6) {
                    if (intent != null) {
                        try {
                            // Key for duplicate filtering. It is normally the push ID, but for
                            // data of type 6 the book_id and chapter_id are appended. For example,
                            // ID 77 with book 123 and chapter 9 gives 771239, so the same push ID
                            // for a new chapter still counts as new.
                            String filterId = pushItem.mPushID;
                            if (!TextUtils.isEmpty(pushItem.mPushData)) {
                                JSONObject dataObj = new JSONObject(pushItem.mPushData);
                                if (dataObj.optInt("type") == 6) {//需要根据bookid与chapterid过滤
                                    JSONObject jobj = dataObj.getJSONObject("data");
                                    filterId = filterId + jobj.optString("book_id");
                                    filterId = filterId + jobj.optString("chapter_id");
                                }
                            }
                            // Only a key that PushIdFilter reports as new is dispatched; any other
                            // push is dropped silently.
                            if (PushIdFilter.isNewPushId(filterId)) {
                                LOG.E("dalongTest", "to showNotificationByStyle");
                                dispatchByStyle(context, pushItem, intent);
                                try {
                                    // Badge decision: a badge may be set when no process with the
                                    // package name is running, or when this is that main process
                                    // and no activity is current. Any other process, or a main
                                    // process with an activity showing, leaves the badge alone.
                                    boolean isCanBadge = false;
                                    int pid = android.os.Process.myPid();
                                    boolean hasProcess = false;
                                    boolean isMainProcess = false;
                                    ActivityManager mActivityManager = (ActivityManager) IreaderApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
                                    if (mActivityManager != null) {
                                        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
                                            if (appProcess.processName.equals(IreaderApplication.getInstance().getPackageName())) {
                                                hasProcess = true;
                                                if (appProcess.pid == pid) {
                                                    isMainProcess = true;
                                                }
                                            }
                                        }
                                    }
                                    if (hasProcess) {
                                        if (isMainProcess) {
                                            if (APP.getCurrActivity() == null) {
                                                isCanBadge = true;
                                            }
                                        }
                                    } else {
                                        isCanBadge = true;
                                    }
                                    if (isCanBadge) {
                                        // The badge is set only when the data asks for it with
                                        // show_badge 1. The count shown is the stored
                                        // app_badge_count plus one, e.g. a stored 4 shows 5.
                                        if (!TextUtils.isEmpty(pushItem.mPushData)) {
                                            JSONObject dataObj = new JSONObject(pushItem.mPushData);
                                            int showBadge = dataObj.optInt("show_badge", 0);
                                            if (showBadge == 1) {
                                                int badgeCount = SPHelper.getInstance().getInt("app_badge_count", 0);
                                                badgeCount++;
                                                BadgeUtil.setBadgeCount(context, badgeCount);
                                            }
                                        }
                                    }
                                } catch (Throwable throwable) {

                                }
                            }
                        } catch (Exception excep) {
                            excep.printStackTrace();
                        }
                    }
                }
            }
        }
    }


    /**
     * Resolves the style, ID and action, collects book-update data for shelf pushes, applies the
     * daily limit and then picks a builder. It resets shelfPushType first, so a previous push's
     * shelf type never carries over to this one.
     */
    private void dispatchByStyle(final Context context, final PushItem pushItem, final Intent intent) {
        shelfPushType = -1;
        int style;
        int pushId;

        // The style, push ID and action must all parse as integers. Any failure, including one
        // inside the shelf parsing, ends dispatch without a notification.
        try {
            style = Integer.valueOf(pushItem.mPushStyleData.mPushStyle);
            pushId = Integer.valueOf(pushItem.mPushID);

            int action = Integer.valueOf(pushItem.mPushAction);

            // Shelf pushes of type 3 are book updates, and only books already in the local
            // database are kept. If none remain the push is dropped. Otherwise the filtered list
            // is stored under the push ID for the builder to pick up.
            if (action == 3)//action=3，解析推送的书籍信息
            {
                PushStartShelfInfo pushStartShelfInfo = BookshelfUrlDispatcher.parseShelfInfo(pushItem.mPushData);
                if (pushStartShelfInfo != null) {
                    shelfPushType = Integer.valueOf(pushStartShelfInfo.mType);
                    if (shelfPushType == 3) {
                        ArrayList<PushBookInfo> pushBookInfos = pushStartShelfInfo.mPushBookInfos;
                        if (updateBooksMap == null) {
                            updateBooksMap = new HashMap<String, ArrayList<PushBookInfo>>();
                        }
                        // A null or empty book list stores nothing, so the builder later finds no
                        // entry and shows nothing.
                        if (pushBookInfos != null && pushBookInfos.size() > 0) {
                            ArrayList<PushBookInfo> list = new ArrayList<PushBookInfo>();
                            for (PushBookInfo pushBookInfo : pushBookInfos)//添加已经存在本地的书籍信息
                            {
                                BookItem bookItem = DBAdapter.getInstance().queryBookID(pushBookInfo.bookId);
                                if (bookItem != null) {
                                    list.add(pushBookInfo);
                                }
                            }
                            if (list.size() == 0) {
                                return;
                            }
                            updateBooksMap.put(pushItem.mPushID, list);
                        }
                    }
                }
            }
        } catch (Exception e) {
            return;
        }
        // PushHelper.checkDailyPushLimit gates every style. When it refuses, the push is only
        // logged.
        boolean canShowPush = PushHelper.checkDailyPushLimit();
        if (!canShowPush) {
            //Notification检测用户每天最多弹出push的上限
            LOG.E("dalongTest", "isShowPushNumMax");
        } else {
            // Style 4 and unknown styles use the plain builder with the numeric push ID. Style 5
            // fetches the icon first.
            switch (style) {
                case 4://标题+副文本
                    LOG.E("dalongTest", "PushItem.STYLE_ONE");
                    showPushNotification(context, pushItem, intent, pushId);
                    break;
                case 5:{//带icon类型
                    LOG.E("dalongTest", "PushItem.STYLE_TWO");
                    // Without an icon URL, the styled builder runs with a null bitmap and the app
                    // icon is used later. With a URL, the icon is downloaded to cache and decoded.
                    // If the path map comes back null, the notification is still shown, only
                    // without the icon.
                    if (TextUtils.isEmpty(pushItem.mPushIconURL)) {
                        showStyledNotification(context, pushItem, intent, null);
                    } else {
                        HashSet<String> urls = new HashSet<String>();
                        urls.add(pushItem.mPushIconURL);
                        //下载icon
                        UrlCacheDownloader.downloadToCache(context, new UrlCacheDownloader.DownloadListener() {
                            @Override
                            public void onDownloadComplete(Map<String, String> pathMap) {
                                try {
                                    if (pathMap == null) {
                                        showStyledNotification(context, pushItem, intent, null);
                                    } else {
                                        String path = pathMap.get(pushItem.mPushIconURL);
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        Bitmap iconBitmap = BitmapUtil.decodeFile(path, options);
                                        showStyledNotification(context, pushItem, intent, iconBitmap);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, urls);
                    }
                    break;
                }
                default:
                    LOG.E("dalongTest", "default");
                    showPushNotification(context, pushItem, intent, pushId);
                    break;
            }
        }
    }

    /**
     * Chooses a layout from the type of the first style entry: 2 or 4 give a big picture with the
     * second entry as the collapsed view, 1 or 3 give a small picture, 0 gives the default layout,
     * and any other type shows nothing. Missing or empty style data goes straight to the default
     * layout.
     */
    private void showStyledNotification(final Context context, final PushItem pushItem, final Intent intent, final Bitmap iconBitmap) {
        if (pushItem.mPushStyleData == null || pushItem.mPushStyleData.mStyles == null || pushItem.mPushStyleData.mStyles.size() <= 0) {
            showDefaultNotification(context, pushItem, intent, iconBitmap);
            return;
        }

        int style;
        final PushStyle.StyleInfo styleInfo;

        styleInfo = pushItem.mPushStyleData.mStyles.get(0);
        style = styleInfo.type;

        switch (style) {
            case 4:
            case 2: {//大图+小图
                PushStyle.StyleInfo styleInfoBackup = null;
                if (pushItem.mPushStyleData.mStyles.size() > 1) {
                    styleInfoBackup = pushItem.mPushStyleData.mStyles.get(1);
                }
                final String bigPicUrl = styleInfo.img;
                // smallPicUrl is null when there is only one style entry. The big-picture builder
                // then has no small style and uses the plain small layout.
                final String smallPicUrl = styleInfoBackup == null ? null : styleInfoBackup.img;

                HashSet<String> urls = new HashSet<String>();
                urls.add(bigPicUrl);
                urls.add(smallPicUrl);

                // Images are downloaded before anything is built. When the map comes back null
                // nothing is shown, and any exception thrown while building is swallowed.
                UrlCacheDownloader.downloadToCache(context, new UrlCacheDownloader.DownloadListener() {
                    @Override
                    public void onDownloadComplete(Map<String, String> pathMap) {
                        if (pathMap != null) {
                            try {
                                showBigPicNotification(context, pushItem, pathMap.get(bigPicUrl), pathMap.get(smallPicUrl), intent, iconBitmap);
                            } catch (Exception e) {
                            }
                        }
                    }
                }, urls);
            }
            break;
            case 3:
            case 1: {//小图
                final String smallPicUrl = styleInfo.img;

                HashSet<String> urls = new HashSet<String>();
                urls.add(smallPicUrl);

                UrlCacheDownloader.downloadToCache(context, new UrlCacheDownloader.DownloadListener() {
                    @Override
                    public void onDownloadComplete(Map<String, String> pathMap) {
                        if (pathMap != null) {
                            try {
                                showSmallPicNotification(context, pushItem, styleInfo, pathMap.get(smallPicUrl), intent, iconBitmap);
                            } catch (Exception e) {
                            }
                        }
                    }
                }, urls);
            }
            break;
            case 0:
                showDefaultNotification(context, pushItem, intent, iconBitmap);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the one-line custom layout, and the push ID must be numeric or nothing is shown. For
     * a shelf update push the ID becomes -1000, so each update notification replaces the previous
     * one. The text is then merged with what SPHelperTemp has stored.
     */
    private void showDefaultNotification(Context context, PushItem pushItem, Intent intent, Bitmap iconBitmap) {
        int pushId;
        try {
            pushId = Integer.valueOf(pushItem.mPushID);
        } catch (Exception e) {
            return;
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode++, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        String title = pushItem.mPushTitle;
        String content = pushItem.mPushContent;

        // Example: the stored text is "C已更新至ch5" with count 1, and this push lists A at ch10 and B
        // at ch3. The content becomes "A已更新至ch10,B已更新至ch3,C已更新至ch5", the count becomes 3 and the
        // title "3本书有更新". Both are saved back for the next merge.
        if (shelfPushType == 3)//当且仅当type=3，且更新的书籍数大于0时，显示通知
        {
            // remove() consumes the entry, so the same update list cannot be shown twice. A
            // missing or empty list shows nothing.
            ArrayList<PushBookInfo> updateBooks = updateBooksMap.remove(pushItem.mPushID);
            if (updateBooks == null) {
                return;
            }
            if (updateBooks.size() == 0) {
                return;
            }
            // A broadcast with this action is sent when the user dismisses the notification. A
            // shared request code 0 is used because every dismiss intent is the same.
            Intent deleteIntent = new Intent();
            deleteIntent.setAction("com.torbedor.iReader.push.remove");
            mBuilder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, deleteIntent, 0));
            pushId = -1000;
            String oldInfo = SPHelperTemp.getInstance().getString("PUSH_BU_REMOVE_PF", "");
            int oldNum = SPHelperTemp.getInstance().getInt("PUSH_BU_NUM_PF", 0);
            StringBuilder updateinfo = new StringBuilder();

            for (PushBookInfo pushBookInfo : updateBooks) {
                updateinfo.append(pushBookInfo.name + "已更新至");
                updateinfo.append(pushBookInfo.updateInfo);
                updateinfo.append(",");
            }
            // Drops the trailing comma after the last book.
            if (updateinfo.length() > 0) {
                updateinfo.deleteCharAt(updateinfo.length() - 1);
            }
            if (!TextUtils.isEmpty(oldInfo)) {
                content = updateinfo.toString() + "," + oldInfo;
                oldNum += updateBooks.size();
                title = oldNum + "本书有更新";
                LOG.E("dalongTest", "content:" + content);
                LOG.E("dalongTest", "oldNum:" + oldNum);
                SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", content);
                SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", oldNum);
            } else {
                content = updateinfo.toString();
                oldNum = updateBooks.size();
                title = oldNum + "本书有更新";
                SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", content);
                SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", oldNum);
            }
        }
        //应用对应的包名、对应的layout
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.push_style_one);
        remoteViews.setTextViewText(R.id.tvTitlePush, title);
        remoteViews.setTextViewText(R.id.tvContentPush, content);
        remoteViews.setTextViewText(R.id.tvTimePush, PushHelper.formatTime(System.currentTimeMillis()));

        // A downloaded icon replaces the app icon in the layout.
        if (iconBitmap != null) {
            remoteViews.setImageViewBitmap(R.id.ivIcon, iconBitmap);
        } else {
            remoteViews.setImageViewResource(R.id.ivIcon, R.mipmap.icon);
        }
        // This builder always sets DEFAULT_SOUND. The other builders add sound only when
        // PushHelper.isPushTimeAllowed returns true.
        mBuilder.setSmallIcon(Util.getNotificationIconId())
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setTicker(title)
                .setAutoCancel(true) //点击后立即关闭通知栏消息
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContent(remoteViews)
                .setChannelId(PushNotificationChannels.ensureChannel(1));
        Notification notification = mBuilder.build();

        // Posting with an ID that is already shown replaces that notification, which is how the
        // shelf ID -1000 keeps a single merged entry.
        notificationManager.notify(pushId, notification);
    }

    /**
     * Expanded big-picture notification with a small collapsed view. It falls back to the
     * small-picture builder when there is no first style entry, when the SDK is below 16, when the
     * big image does not decode, or when bigContentView cannot be set by reflection.
     */
    private void showBigPicNotification(Context context, PushItem pushItem, String bigPicPath, String smallPicPath, Intent intent, Bitmap iconBitmap) {
        if (context == null || pushItem == null || intent == null) {
            return;
        }

        int pushId;
        try {
            pushId = Integer.valueOf(pushItem.mPushID);
        } catch (NumberFormatException e) {
            return;
        }

        String title = pushItem.mPushTitle;
        String content = pushItem.mPushContent;

        PushStyle.StyleInfo bigPicStyleInfo = null;
        PushStyle.StyleInfo smallPicStyleInfo = null;

        if (pushItem.mPushStyleData != null && pushItem.mPushStyleData.mStyles != null
                && pushItem.mPushStyleData.mStyles.size() > 0)
            bigPicStyleInfo = pushItem.mPushStyleData.mStyles.get(0);

        if (pushItem.mPushStyleData != null && pushItem.mPushStyleData.mStyles != null
                && pushItem.mPushStyleData.mStyles.size() > 1)
            smallPicStyleInfo = pushItem.mPushStyleData.mStyles.get(1);

        // bigContentView exists only from API 16, so below that there is no expanded view to fill.
        if (bigPicStyleInfo == null || Build.VERSION.SDK_INT < 16) {
            showSmallPicNotification(context, pushItem, smallPicStyleInfo, smallPicPath, intent, iconBitmap);
            return;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bigPic = BitmapUtil.decodeFile(bigPicPath, options);
        // Both files are decoded with the same Options object. Each result is checked with
        // BitmapUtil.isInvalid before it is used.
        Bitmap smallPic = BitmapUtil.decodeFile(smallPicPath, options);

        if (BitmapUtil.isInvalid(bigPic)) {
            showSmallPicNotification(context, pushItem, smallPicStyleInfo, smallPicPath, intent, iconBitmap);
            return;
        }

        RemoteViews bigViews = new RemoteViews(context.getPackageName(), R.layout.push_style_bigpic);
        bigViews.setImageViewBitmap(R.id.iv_bigpic_bg, bigPic);

        // Each action button appears only when its text is set, and whichever button is present
        // makes the button row visible. Each button gets its own PendingIntent that opens its
        // link, tagged push_button_02 or push_button_03.
        if (!TextUtils.isEmpty(bigPicStyleInfo.leftButtonText)) {
            bigViews.setInt(R.id.ll_bippic_btn, "setVisibility", View.VISIBLE);
            bigViews.setInt(R.id.tv_action_left, "setVisibility", View.VISIBLE);
            PendingIntent pendingLeftIntent = createActionIntent(context, pushItem, bigPicStyleInfo.leftButtonLink, "push_button_02");
            bigViews.setTextViewText(R.id.tv_action_left, bigPicStyleInfo.leftButtonText);
            bigViews.setOnClickPendingIntent(R.id.tv_action_left, pendingLeftIntent);
        }

        if (!TextUtils.isEmpty(bigPicStyleInfo.rightButtonText)) {
            bigViews.setInt(R.id.ll_bippic_btn, "setVisibility", View.VISIBLE);
            bigViews.setInt(R.id.tv_action_right, "setVisibility", View.VISIBLE);
            bigViews.setTextViewText(R.id.tv_action_right, bigPicStyleInfo.rightButtonText);
            PendingIntent pendingRightIntent = createActionIntent(context, pushItem, bigPicStyleInfo.rightButtonLink, "push_button_03");
            bigViews.setOnClickPendingIntent(R.id.tv_action_right, pendingRightIntent);
        }

        // Collapsed view: type 3 with a decodable small image gets the layout with a button tagged
        // push_button_01. Type 3 without an image, type 1, any other type, and a missing second
        // entry all get the plain small layout with the current time.
        RemoteViews smallViews;
        if (smallPicStyleInfo != null) {
            switch (smallPicStyleInfo.type) {
                case 3: {
                    if (BitmapUtil.isInvalid(smallPic)) {
                        smallViews = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic);
                        smallViews.setTextViewText(R.id.tv_time, PushHelper.formatTime(System.currentTimeMillis()));
                    } else {
                        smallViews = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic_with_btn);
                        smallViews.setTextViewText(R.id.btn_action, smallPicStyleInfo.rightButtonText);
                        PendingIntent pendingIntent = createActionIntent(context, pushItem, smallPicStyleInfo.rightButtonLink, "push_button_01");
                        smallViews.setOnClickPendingIntent(R.id.btn_action, pendingIntent);
                    }
                }
                break;
                case 1: {
                    smallViews = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic);
                    smallViews.setTextViewText(R.id.tv_time, PushHelper.formatTime(System.currentTimeMillis()));
                }
                break;
                default:
                    smallViews = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic);
                    smallViews.setTextViewText(R.id.tv_time, PushHelper.formatTime(System.currentTimeMillis()));
                    break;
            }
        } else {
            smallViews = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic);
            smallViews.setTextViewText(R.id.tv_time, PushHelper.formatTime(System.currentTimeMillis()));
        }

        //push自定义字体颜色,保护色(ceg)
        if (pushItem.mPushStyleData.hasStyleColor()) {
            try {
                smallViews.setTextColor(R.id.tv_title, pushItem.mPushStyleData.getTitleColor());
                smallViews.setTextColor(R.id.tv_content, pushItem.mPushStyleData.getContentColor());
                if (BitmapUtil.isInvalid(smallPic)) {
                    smallViews.setInt(R.id.iv_smallpic_bg, "setBackgroundColor", pushItem.mPushStyleData.getBackgroundColor());
                }

                smallViews.setTextColor(R.id.tv_time, pushItem.mPushStyleData.getContentColor());
                smallViews.setTextViewText(R.id.tv_time, PushHelper.formatTime(System.currentTimeMillis()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!BitmapUtil.isInvalid(smallPic))
            smallViews.setImageViewBitmap(R.id.iv_smallpic_bg, smallPic);

        smallViews.setTextViewText(R.id.tv_title, title);
        smallViews.setTextViewText(R.id.tv_content, content);
        // The app icon stands in when no icon bitmap was downloaded.
        if (!BitmapUtil.isInvalid(iconBitmap)) {
            smallViews.setImageViewBitmap(R.id.iv_icon, iconBitmap);
        } else {
            smallViews.setImageViewResource(R.id.iv_icon, R.mipmap.icon);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        // Tapping the body opens the push's own intent, while the buttons carry their own intents.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentTitle(title).
                setContentText(content).
                setSmallIcon(Util.getNotificationIconId()).
                setAutoCancel(true).
                setPriority(Notification.PRIORITY_MAX).
                setContentIntent(pendingIntent)
                .setChannelId(PushNotificationChannels.ensureChannel(1));
        Notification notif = mBuilder.build();
        // The collapsed view is assigned directly on the built Notification, replacing whatever
        // the builder set.
        notif.contentView = smallViews;
        try {
            //反射设置bigContentView
            Field field = Notification.class.getDeclaredField("bigContentView");
            field.setAccessible(true);
            field.set(notif, bigViews);
        } catch (Exception e) {
            showSmallPicNotification(context, pushItem, smallPicStyleInfo, smallPicPath, intent, iconBitmap);
            return;
        }

        // Sound is added only when PushHelper.isPushTimeAllowed returns true.
        if (PushHelper.isPushTimeAllowed()) {
            notif.defaults |= Notification.DEFAULT_SOUND;
        }

        if (BitmapUtil.isInvalid(bigPic)) {
            showSmallPicNotification(context, pushItem, smallPicStyleInfo, smallPicPath, intent, iconBitmap);
        } else {
            notificationManager.notify(pushId, notif);
        }
    }


    /**
     * Small-picture notification. It falls back to the default layout when there is no style
     * entry, when the image does not decode, or when the type is neither 1 nor 3. The default
     * builder is therefore the last fallback for every styled path.
     */
    private void showSmallPicNotification(Context context, PushItem pushItem, PushStyle.StyleInfo styleInfo, String smallPicPath, Intent intent, Bitmap iconBitmap) {
        if (context == null || pushItem == null || intent == null) {
            return;
        }
        int pushId;
        try {
            pushId = Integer.valueOf(pushItem.mPushID);
        } catch (NumberFormatException e) {
            return;
        }

        String title = pushItem.mPushTitle;
        String content = pushItem.mPushContent;

        Bitmap smallPic = BitmapUtil.decodeFile(smallPicPath, new BitmapFactory.Options());

        if (styleInfo == null || BitmapUtil.isInvalid(smallPic)) {
            showDefaultNotification(context, pushItem, intent, iconBitmap);
            return;
        }

        RemoteViews remoteViews;
        // Type 3 adds an action button tagged push_button_01 that opens rightButtonLink. Type 1
        // shows the current time instead.
        switch (styleInfo.type) {
            case 3: {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic_with_btn);
                remoteViews.setTextViewText(R.id.btn_action, styleInfo.rightButtonText);
                PendingIntent pendingIntent = createActionIntent(context, pushItem, styleInfo.rightButtonLink, "push_button_01");
                remoteViews.setOnClickPendingIntent(R.id.btn_action, pendingIntent);
            }
            break;
            case 1: {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic);
                remoteViews.setTextViewText(R.id.tv_time, PushHelper.formatTime(System.currentTimeMillis()));
            }
            break;
            default:
                showDefaultNotification(context, pushItem, intent, iconBitmap);
                return;
        }


        //push自定义字体颜色,保护色(ceg)
        if (pushItem.mPushStyleData.hasStyleColor()) {
            try {
                remoteViews.setTextColor(R.id.tv_title, pushItem.mPushStyleData.getTitleColor());
                remoteViews.setTextColor(R.id.tv_content, pushItem.mPushStyleData.getContentColor());
                if (BitmapUtil.isInvalid(smallPic)) {
                    remoteViews.setInt(R.id.iv_smallpic_bg, "setBackgroundColor", pushItem.mPushStyleData.getBackgroundColor());
                }
                remoteViews.setTextColor(R.id.tv_time, pushItem.mPushStyleData.getContentColor());
                remoteViews.setTextViewText(R.id.tv_time, PushHelper.formatTime(System.currentTimeMillis()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        remoteViews.setImageViewBitmap(R.id.iv_smallpic_bg, smallPic);
        remoteViews.setTextViewText(R.id.tv_title, title);
        remoteViews.setTextViewText(R.id.tv_content, content);
        if (!BitmapUtil.isInvalid(iconBitmap)) {
            remoteViews.setImageViewBitmap(R.id.iv_icon, iconBitmap);
        } else {
            remoteViews.setImageViewResource(R.id.iv_icon, R.mipmap.icon);
        }

        // Uses a request code separate from the button intent's, so the two PendingIntents do not
        // replace each other.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContent(remoteViews)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(Util.getNotificationIconId())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setChannelId(PushNotificationChannels.ensureChannel(1));
        Notification notif = builder.build();
        if (PushHelper.isPushTimeAllowed()) {
            notif.defaults |= Notification.DEFAULT_SOUND;
        }
        notificationManager.notify(pushId, notif);
    }

    /**
     * Builds the tap target for a layout button. It uses the same WelcomeActivity route as in-app
     * pushes, but forces the action to 2, replaces data with {"url": url} and puts the button tag
     * in bid. A new request code per call keeps each button's extras apart.
     */
    private PendingIntent createActionIntent(Context context, PushItem pushItem, String url, String bid) {
        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("action", String.valueOf(2));
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        bundle.putString("data", jobj.toString());
        bundle.putString("pushId", pushItem.mPushID);
        bundle.putString("pushExtral", pushItem.mPushExtralStr);
        bundle.putString("pushType", "anis");
        bundle.putBoolean("fromPush", true);
        bundle.putString("bid", bid);
        intent.putExtras(bundle);
        Uri uriMark = Uri.parse("three://push/getui");
        intent.setData(uriMark);
        return PendingIntent.getActivity(context, requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * 处理推送的书籍列表信息
     *
     * @param pushStartShelfInfo
     */
    public void handleShelfPush(PushStartShelfInfo pushStartShelfInfo) {
        // A null info or a null book list does nothing and sends no message.
        if (pushStartShelfInfo == null) {
            return;
        }
        //添加需要下载的任务
        if (pushStartShelfInfo.mPushBookInfos == null) {
            return;
        }
        // Automatic download: mAuto 1 always enables it, 0 enables it only when
        // Device.getCurrentNetType returns 3, and any other value never does.
        boolean auto = false;
        if (pushStartShelfInfo.mAuto == 1) {
            auto = true;
        } else if (pushStartShelfInfo.mAuto == 0) {
            auto = (Device.getCurrentNetType() == 3);
        }

        PushBookInfo item = null;
        BookItem bookItem = null;
        for (PushBookInfo pushBookInfo : pushStartShelfInfo.mPushBookInfos) {
            item = pushBookInfo;
            // Books are matched by save path, and books already in the database are skipped. A
            // book missing from the database but present on disk is only inserted as a record. One
            // missing from both is queued with DownloadManager, with the genre, resource type and
            // orderId passed as parameters.
            bookItem = DBAdapter.getInstance().queryBook(item.getSavePath());
            if (bookItem == null) {//数据库中不存在
                if (FILE.isExist(item.getSavePath())) {
                    insertPushBook(item);
                } else {
                    HashMap<String, Object> paramsMap = new HashMap<String, Object>();
                    paramsMap.put("getDRMAuth", false);
                    paramsMap.put("bookVersion", 0);
                    paramsMap.put("resourceName", item.genreName);
                    paramsMap.put("resourceId", item.genreId);
                    paramsMap.put("resourceType", item.resourceType);
                    paramsMap.put("resourceVersion", item.orderId);
                    DownloadManager.getInstance().addDownload(item.bookId, item.getSavePath(), 0, item.url, auto, paramsMap);
                }
            }
        }
        // Message 3004 is sent after the loop, whether or not anything was added.
        Message msg = new Message();
        msg.what = 3004;
        APP.sendMessage(msg);
    }

    /**
     * Inserts a shelf record for a file that already exists. The name comes from the file name
     * without its extension, the cover path is derived from the file path, and the type is 9. The
     * record also gets the current shelf class and the current read time, with the download fields
     * zeroed. Any failure is swallowed.
     */
    public void insertPushBook(PushBookInfo pushBookInfo) {
        if (pushBookInfo != null) {
            try {
                //入库
                BookItem book = new BookItem();
                String filePathName = pushBookInfo.getSavePath();
                book.mFile = filePathName;
                book.mName = FILE.getNameNoPostfix(filePathName);
                book.mCoverPath = PATH.getCoverPathName(filePathName);
                book.mBookID = pushBookInfo.bookId;
                book.mDownStatus = 0;
                book.mDownTotalSize = 0;
                book.mReadTime = System.currentTimeMillis();
                book.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
                book.mType = 9;
                DBAdapter.getInstance().insertBook(book);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs after an account change. It clears the stored cid, resets the agent's result and
     * re-runs checkPushCid so that a cid is registered again. With nocket_switch on (default true)
     * it broadcasts the new user name and rebinds the alias with pf 8 when both the device ID and
     * user name are known. It then sends command 4 with the user name to NocketService.
     */
    public void refreshAccount() {
        LOG.E("dalongTest", "updateUser myLooper:" + Looper.myLooper() + " getMainLooper:" + Looper.getMainLooper() + " " + Thread.currentThread().getName());
        PushHelper.clearYunbaCid();
        MultiPushAgent.getInstance().onYoumengResult(false);
        checkPushCid();
        boolean isNocketSwitchOn = SPHelperTemp.getInstance().getBoolean("nocket_switch", true);
        if (isNocketSwitchOn) {
            Intent intent = new Intent("com.torbedor.nocket.action.changeaccount");
            intent.putExtra("userName", Account.getInstance().getUserName());
            APP.getAppContext().sendBroadcast(intent);
            if (!TextUtils.isEmpty(NocketClient.getInstance().getDeviceIdString())) {
                if (!TextUtils.isEmpty(Account.getInstance().getUserName())) {
                    registerAlias(NocketPushController.getInstance().getAppId(), NocketClient.getInstance().getDeviceIdString(), 8, Account.getInstance().getUserName());
                }
            }
            Intent intent1 = new Intent(NocketConfig.getInstance().getContext(), NocketService.class);
            intent1.putExtra("do_command", 4);
            intent1.putExtra("username", Account.getInstance().getUserName());
            APP.getAppContext().startService(intent1);
        }
    }


    /**
     * Reloads both lists from PushHelper, replacing the current ones.
     */
    private void loadPushState() {
        pushInfoList = PushHelper.loadYunbaTopics();
        tagList = PushHelper.loadUnsubscribedTopics();
    }

    /**
     * Plain-layout builder for style 4 and unknown styles. For a shelf update push (shelfPushType
     * 3) it builds the same merged update notification as showDefaultNotification under the fixed
     * ID -1000. Otherwise it posts a standard notification with the push title and text under the
     * given id.
     */
    public void showPushNotification(Context context, PushItem pushItem, Intent intent,
                                     int id) {
        PendingIntent contentIntent;
        Notification notification;
        String title;
        String content;
        if (shelfPushType == 3)//当且仅当type=3，且更新的书籍数大于0时，显示通知
        {
            ArrayList<PushBookInfo> updateBooks = updateBooksMap.remove(pushItem.mPushID);
            if (updateBooks == null || updateBooks.size() == 0) {
                return;
            }
            contentIntent = PendingIntent.getActivity(context, requestCode++,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(Util.getNotificationIconId())
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true);
            String mPushTitle = pushItem.mPushTitle;
            String mPushContent = pushItem.mPushContent;
            Intent deleteIntent = new Intent();
            deleteIntent.setAction("com.torbedor.iReader.push.remove");
            builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, deleteIntent, 0));
            String oldInfo = SPHelperTemp.getInstance().getString("PUSH_BU_REMOVE_PF", "");
            int oldNum = SPHelperTemp.getInstance().getInt("PUSH_BU_NUM_PF", 0);
            StringBuilder updateinfo = new StringBuilder();
            for (PushBookInfo pushBookInfo : updateBooks) {
                updateinfo.append(pushBookInfo.name + "已更新至");
                updateinfo.append(pushBookInfo.updateInfo);
                updateinfo.append(",");
            }
            if (updateinfo.length() > 0) {
                updateinfo.deleteCharAt(updateinfo.length() - 1);
            }
            if (!TextUtils.isEmpty(oldInfo)) {
                content = updateinfo.toString() + "," + oldInfo;
                oldNum += updateBooks.size();
                title = oldNum + "本书有更新";
                LOG.E("dalongTest", "content:" + content);
                LOG.E("dalongTest", "oldNum:" + oldNum);
                SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", content);
                SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", oldNum);
            } else {
                content = updateinfo.toString();
                oldNum = updateBooks.size();
                title = oldNum + "本书有更新";
                SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", content);
                SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", oldNum);
            }

            builder.setTicker(title);
            // Sound is added only when PushHelper.isPushTimeAllowed returns true; otherwise the
            // notification is silent.
            if (PushHelper.isPushTimeAllowed()) {
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }

            //应用对应的包名、对应的layout
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.push_style_one);
            remoteViews.setTextViewText(R.id.tvTitlePush, title);
            remoteViews.setTextViewText(R.id.tvContentPush, content);
            remoteViews.setTextViewText(R.id.tvTimePush, PushHelper.formatTime(System.currentTimeMillis()));
            remoteViews.setImageViewResource(R.id.ivIcon, R.mipmap.icon);
            builder.setContent(remoteViews);
            builder.setContentIntent(contentIntent);
            builder.setChannelId(PushNotificationChannels.ensureChannel(1));
            notification = builder.build();
            notificationManager.notify(-1000, notification);
        } else {
            contentIntent = PendingIntent.getActivity(context, requestCode++, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            title = pushItem.mPushTitle;
            content = pushItem.mPushContent;
            // defaults stays 0 when the push time is not allowed, so the notification posts
            // without sound.
            int defaults = 0;
            if (PushHelper.isPushTimeAllowed()) {
                defaults = Notification.DEFAULT_SOUND;
            }
            notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(Util.getNotificationIconId())
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(contentIntent)
                    .setTicker(title)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(defaults)
                    .setChannelId(PushNotificationChannels.ensureChannel(1))
                    .build();
            notificationManager.notify(id, notification);
        }
    }

    /**
     * Cancels by notification ID; for example, -1000 clears the merged book-update entry. Errors
     * are logged and swallowed.
     */
    public void cancelNotification(int id) {
        try {
            if (notificationManager != null) {
                notificationManager.cancel(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 书架页返回结果后，重新检查推送注册
     */
    public void handleResult(int resultCode) {
        // resultCode is not used; every result triggers a cid check.
        checkPushCid();
    }

    /**
     * Needs external storage and the backup directory, and does nothing without either. A stored
     * cid is registered directly with MultiPushAgent; otherwise one is requested from the server
     * first.
     */
    public void checkPushCid() {
        if (!StorageUtil.isSdcardAvailable(false)) {
            return;
        }
        File file = new File(PATH.getBackupDir());
        if (!file.exists()) {
            return;
        }
        final String cid = PushHelper.loadYunbaCid();
        LOG.E("ALIAS", "cid :" + cid);
        if (TextUtils.isEmpty(cid)) {
            requestCid();
        } else {
            MultiPushAgent.getInstance().registerCid(APP.getAppContext(), cid);
        }

    }

    /**
     * Records whether the alias bind succeeded. On failure it logs an event with the stored cid
     * followed by the result text.
     */
    public void onAliasResult(boolean result, String resultText) {
        LOG.E("dalongTest", "set alias result:" + result);
        aliasBound = result;
        if (!aliasBound) {
            BEvent.event("yunba_alias_fail", PushHelper.loadYunbaCid() + resultText);
        }
    }

    /**
     * Fetches a new cid. A reply with code 0 and a non-empty body saves the cid and registers it.
     * Any event other than 5 sets aliasBound to false, and malformed JSON is only logged.
     */
    private void requestCid() {
        // Cancels a previous request still in flight, so only the newest reply can save a cid.
        if (cidChannel != null) {
            cidChannel.cancel();
            cidChannel = null;
        }
        cidChannel = new HttpChannel();
        cidChannel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase hc, int eventType, Object msg) {
                switch (eventType) {
                    case 5:
                        try {
                            String result = (String) msg;
                            if (!TextUtils.isEmpty(result)) {
                                JSONObject object = new JSONObject(result);
                                int code = object.optInt("code");
                                String cid = object.optString("body");
                                if (code == 0 && !TextUtils.isEmpty(cid)) {
                                    PushHelper.saveYunbaCid(cid);
                                    MultiPushAgent.getInstance().registerCid(APP.getAppContext(), cid);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 0:
                    default:
                        aliasBound = false;
                        break;
                }
            }
        });
        String requestURl = URL.appendURLParam(URL.URL_UUID_YUNBA);
        cidChannel.get2(requestURl);
    }

    /**
     * 简单推送处理
     *
     * @param context
     * @param pushItem
     */
    public void handleSimplePush(Context context, PushItem pushItem) {
        // Shows the push only when its data JSON has type 0, and a missing type also reads as 0.
        // Any other type, empty data or bad JSON is ignored.
        if (pushItem != null) {
            String pushData = pushItem.mPushData;
            if (!TextUtils.isEmpty(pushData)) {
                try {
                    JSONObject obj = new JSONObject(pushData);
                    int type = obj.optInt("type");//仅处理type=0
                    if (type == 0) {
                        showPush(context, pushItem);
                    }
                } catch (JSONException e) {
                    LOG.E("PushManager", "PushManager:doAction2Push exception");
                }
            }
        }
    }

    /**
     * 复合型推送处理
     *
     * @param context
     * @param pushItem
     */
    public void handleTypedPush(Context context, PushItem pushItem) {
        // Typed data must hold both a type and a data object. getJSONObject throws when data is
        // missing, which drops the whole push through the catch.
        if (pushItem != null) {
            String pushData = pushItem.mPushData;
            if (!TextUtils.isEmpty(pushData)) {
                try {
                    JSONObject dataObj = new JSONObject(pushData);
                    int type = dataObj.optInt("type");//1：Toast消息 2:消息中心未读消息数
                    JSONObject jobj = dataObj.getJSONObject("data");
                    if (type == 1)//type=1，toast消息
                    {
                        String toast = jobj.optString("desc");
                        // The toast shows only when a current activity exists and it is not
                        // stopped. Activities of other classes count as visible.
                        boolean isStoped = false;
                        Activity activity = APP.getCurrActivity();
                        if (activity != null) {
                            if (activity instanceof ActivityBase) {
                                isStoped = ((ActivityBase) activity).isStoped();
                            } else if (activity instanceof WelcomeActivity) {
                                isStoped = ((WelcomeActivity) activity).isStopped();
                            }
                            if (!isStoped)//当前页面可见时才显示toast
                            {
                                APP.showToast(toast);
                            }
                        }
                    } else if (type == 2)//type=2，消息中心未读数量
                    {
                        // Unread count: the pushed num is added to the stored counter, so 3 plus a
                        // stored 2 makes 5. The receiver is notified only when the total is
                        // positive.
                        int num = jobj.optInt("num");
                        num += UnreadMessageCounter.getInstance().getCount();
                        UnreadMessageCounter.getInstance().setCount(num);
                        if (num > 0)
                            PushBroadcastReceiver.notifyMsgNum(context, num);
                    } else if (type == 3) {
                        // source_type is read with getInt, so a missing field throws and drops the
                        // push. Type 0 adds to the counter as type 2 does. Type 1 records sub_type
                        // in PredRecordCache, then asks the receiver to fetch the count using
                        // notify_url and module_type, which are both null when source is absent.
                        int source_type = jobj.getInt("source_type");

                        if (source_type == 0) {
                            int num = jobj.optInt("num");
                            num += UnreadMessageCounter.getInstance().getCount();
                            UnreadMessageCounter.getInstance().setCount(num);
                            if (num > 0)
                                PushBroadcastReceiver.notifyMsgNum(context, num);
                        } else if (source_type == 1) {
                            String url = null;
                            String module_type = null;
                            JSONObject source = jobj.optJSONObject("source");
                            if (source != null) {
                                url = source.optString("notify_url");
                                module_type = source.optString("module_type");
                            }
                            if (source != null) {
                                String subType = source.optString("sub_type");
                                if (!TextUtils.isEmpty(subType)) {
                                    PredRecordCache.getInstance().addRecord(subType);
                                    PredRecordCache.getInstance().saveRecords();
                                }
                            }
                            PushBroadcastReceiver.requestMsgNum(context, url, module_type);
                        }
                    } else if (type == 4) {
                        String content = jobj.optString("desc");
                        String url = jobj.optString("url");
                        String popTitle = jobj.optString("popTitle");
                        // Type 4 shows a notification when BreakPayDialog reports its notification
                        // as shown. Otherwise the dialog content is saved for later.
                        if (BreakPayDialog.isNotificationShown()) {
                            showPush(context, pushItem);
                        } else {
                            BreakPayDialog.saveDialogInfo(content, url, popTitle);
                        }
                    } else if (type == 6) {
                        // Stores the larger of the pushed and saved chapter counts under
                        // bookKey<id>; a saved 120 and a pushed 118 keeps 120. A notification
                        // follows only when the book is on the local shelf.
                        int bookId = jobj.optInt("book_id");
                        int latestChapterNum = jobj.optInt("chapterCount");
                        BookItem bookItem = DBAdapter.getInstance().queryBookID(bookId);
                        int savedChapterNum = TmpBookPrefs.getInstance().getInt("bookKey" + bookId, 0);
                        TmpBookPrefs.getInstance().putInt("bookKey" + bookId, Math.max(latestChapterNum, savedChapterNum));
                        if (bookItem != null) {
                            showPush(context, pushItem);
                        }
                    }
                } catch (JSONException e) {
                    LOG.E("PushManager", "PushManager:doAction8Push() exception");
                }
            }
        }
    }

    /**
     * Diagnostics pushes: type 1 uploads monitor logs and type 2 runs HTTP download tests. A
     * missing data object, or a missing upload_url for type 2, throws and drops the push silently.
     */
    public void handleDataPush(final Context context, PushItem pushItem) {
        if (pushItem != null) {
            String pushData = pushItem.mPushData;
            if (!TextUtils.isEmpty(pushData)) {
                try {
                    JSONObject itemObj = new JSONObject(pushData);
                    int type = itemObj.optInt("type");//1：上传监控数据 2:HTTP测试数据上报
                    JSONObject dataObj = itemObj.getJSONObject("data");
                    if (type == 1)//上传监控数据
                    {
                        int monitor_type = dataObj.optInt("monitor_flag", 0);
                        boolean isMonitorFileSystem = false;
                        // Bit 0 of monitor_flag selects file-system logs, so 3 gives true and 2
                        // gives false.
                        if ((monitor_type & 0x01) == 1) {
                            isMonitorFileSystem = true;
                        }
                        MonitorUploader.uploadMonitorLogs(isMonitorFileSystem);
                    } else if (type == 2)//HTTP出网测试
                    {
                        final String id = dataObj.optString("id");
                        final boolean isUploadBody = dataObj.optBoolean("upload_body");
                        final String uploadUrl = dataObj.getString("upload_url");
                        final boolean withPing = dataObj.optBoolean("with_ping");
                        JSONArray urlsArray = dataObj.optJSONArray("urls");
                        if (urlsArray != null) {
                            String url;
                            for (int i = 0; i < urlsArray.length(); i++) {
                                url = urlsArray.optString(i);
                                if (!TextUtils.isEmpty(url)) {
                                    // 下载到缓存目录下的临时文件，供网络测试用
                                    final String fileSavePath = PATH.getCacheDir() + (url);
                                    if (!isPathInsideDir(PATH.getCacheDir(), fileSavePath)) {
                                        continue;
                                    }
                                    final HttpChannel httpChannel = new HttpChannel();

                                    // No retries, so each test reports a single attempt.
                                    httpChannel.setIgnoreHttpsConf(true);
                                    httpChannel.setMaxRetryCount(0);
                                    httpChannel.setEventListener(new HttpEventListener() {
                                        @Override
                                        public void onHttpEvent(HttpClientBase httpClient, int eventType, Object msg) {
                                            // Event 0 reports the stats without an upload. Event 7
                                            // reports them, then uploads the downloaded file to
                                            // upload_url when upload_body is set.
                                            switch (eventType) {
                                                case 0:
                                                    reportHttpStats(id, withPing, httpChannel, false, null);
                                                    break;
                                                case 7:
                                                    reportHttpStats(id, withPing, httpChannel, isUploadBody, uploadUrl);
                                                    if (isUploadBody) {
                                                        final HttpChannel uploadHttpChannel = new HttpChannel();
                                                        uploadHttpChannel.uploadFile(uploadUrl, null, fileSavePath, true);
                                                    }
                                                    break;
                                            }
                                        }
                                    });
                                    // The URL gets the common parameters before the download. Each
                                    // URL has its own channel and listener, so results arrive
                                    // independently.
                                    httpChannel.downloadFile(URL.appendURLParam(url), fileSavePath);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links. The base gets a trailing
     * separator, so a sibling such as /data/cache2 does not match /data/cache, and the base itself
     * does not count as inside. Any I/O error counts as outside. For example, base /data/cache and
     * path /data/cache/../x resolve to /data/x, which returns false.
     */
    private static boolean isPathInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Gathers the finished channel's protocol, host, path, timings, error and socket reuse into
     * one JSON report. It adds local network info from ErrorReporter and sends the report under
     * ireader.client.force_test.
     */
    private void reportHttpStats(final String id, final boolean withPing,
                                 final HttpChannel httpChannel, final boolean isUploadBody, final String uploadUrl) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("protocol", httpChannel.channelTag.protocol);
            jsonObject.put("host", httpChannel.host);
            jsonObject.put("path", httpChannel.path);
            //下面这些耗时属性单位均为：毫秒
            jsonObject.put("connect_latency", httpChannel.channelTag.connectTime);
            jsonObject.put("tls_latency", httpChannel.channelTag.tlsTime);
            jsonObject.put("request_latency", httpChannel.channelTag.requestTime);

            jsonObject.put("response_latency", httpChannel.channelTag.bodyTime);
            jsonObject.put("total_latency", httpChannel.channelTag.callTime);

            jsonObject.put("err_name", httpChannel.channelTag.errorName);
            jsonObject.put("err_detail", httpChannel.channelTag.errorDetail);

            jsonObject.put("socket_reused", httpChannel.channelTag.reused);
            ErrorReporter.getInstance().addLocalNetInfo(jsonObject);
            // With ping enabled, one ping is sent to the IP the channel connected to, and its
            // output text is included.
            if (withPing) {
                StringBuffer pingSb = new StringBuffer();
                PingUtil.ping(httpChannel.channelTag.ip, 1, pingSb);
                jsonObject.put("ping", pingSb.toString());
            }
            // uploaded_to is set only on the event-7 call when upload is on.
            if (isUploadBody) {
                jsonObject.put("uploaded_to", uploadUrl);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ErrorReporter.getInstance().report(jsonObject, "ireader.client.force_test");
    }
}
