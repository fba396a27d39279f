/*
 * Static helpers shared by the whole app. getAppContext resolves the application context and
 * resources. The foreground activity is held through a weak reference, and messages, toasts and
 * dialogs go to that activity's handler, or else to a fallback. Dialog and toast helpers go
 * through runOnUiThread, so worker threads may call them. Start-up is split between initAPPData,
 * which runs once under the class lock, and initOnThread for later work. The app lock lives in
 * appIsLock, which is set at start and by a delayed runnable and read by checkAppLock. setCurrBook
 * records the book being opened or extended, which gates canBookOpen and canBookAppend.
 */
package com.torbedor.iReader.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.AbsListView;

import com.torbedor.ad.AdManager;

import com.torbedor.iReader.BroadcastReceiver.ScreenFitlerReceiver;
import com.torbedor.iReader.Plug.Search.vo.BookExtraInfo;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.office.OfficeManager;
import com.torbedor.iReader.DB.TableInitializer;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.manager.ManagerFileInternal;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.online.ui.booklist.BookListItemBean;
import com.torbedor.iReader.online.ui.booklist.BookListOperationListener;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.AbsTheme;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.theme.SkinTheme;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.extension.dialog.ListenerDialogEvent;
import com.torbedor.iReader.ui.view.widget.ToastHelper;
import com.torbedor.iReader.ui.view.widget.dialog.helper.Add2BookListDialogHelper;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;
import com.vellelor.xincao.kuaidiankanshu.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import app.booklist.PagedResult;
import app.booklist.SearchHistoryManager;
import monitor.LogWriterThread;

/**
 * The app's facade: the application context and resources, the current activity and its handler,
 * toasts, dialogs and progress dialogs (shown through the current ActivityBase), messages, the
 * skin theme and app-wide state.
 */
public class APP {

    /**
     * Cancel callback of a progress dialog; obj is the object handed to showProgressDialog.
     */
    public interface ProgressCancelListener {
        void onCancel(Object obj);
    }

    /**
     * Adds no methods, so an instance can be passed wherever a ProgressCancelListener is expected.
     */
    public interface CancelListener extends ProgressCancelListener {
    }

    /**
     * Also a plain subtype of ProgressCancelListener with no methods of its own.
     */
    public interface OnCancelListener extends ProgressCancelListener {
    }

    /**
     * The lock and shelf activities are started by class name with setClassName, so this class
     * needs no reference to their types.
     */
    private static final String APP_LOCK_ACTIVITY = "com.torbedor.iReader.ui.activity.AppLockActivity";
    private static final String SHELF_ACTIVITY = "com.torbedor.iReader.bookshelf.ui.ActivityBookShelf";
    /**
     * The app locks itself when the screen stays off this long.
     */
    private static final long APP_LOCK_DELAY = 30 * 1000L;

    /**
     * Created once by initTheme; later calls only refresh its version.
     */
    public static AbsTheme mITheme;

    /**
     * volatile so that a change made on one thread is seen by readers on others without locking.
     */
    public static volatile boolean isInMultiWindowMode = false;
    public static volatile boolean isInMultiWindowBottom = false;
    public static volatile boolean isScreenPortrait = true;

    public static ArrayList<String> mSearchKeys;

    /**
     * Becomes true in initOnThread when the lock setting is on, and again when sAppLockRunnable
     * fires. checkAppLock acts on it.
     */
    public static boolean appIsLock = false;
    public static BroadcastReceiver receiver;
    public static BroadcastReceiver screenFitlerReceiver;

    public static Activity welcomeActivity;
    public static boolean is2Web = false;
    public static boolean isWeixinOpen = false;
    public static boolean mIsWifiPlay = false;
    public static boolean mNeedRefreshReadTime = false;
    public static boolean mIsNocketStartAppPushSuccess = false;
    public static boolean isStartBookShelf = false;
    public static volatile boolean sIsFontground = false;
    public static Handler mBookShelfHandler;

    /**
     * Weak, so a finished activity can still be collected; getCurrActivity then returns null.
     */
    private static WeakReference<Activity> sCurrActivity;
    /**
     * volatile so isInited can read it without taking the lock that initAPPData holds.
     */
    private static volatile boolean sInited = false;
    private static boolean sSwitchUser = false;
    private static boolean sEnableScrollToRight = true;
    private static boolean sEnableScrollToLeft = true;
    private static String sCurrBookPath;
    /**
     * 0 after clearBookStatus; 2 or 3 as described at setCurrBook.
     */
    private static int sCurrBookStatus;
    private static BookItem sReDownloadBookItem;
    private static WebView sWebView;
    private static LogWriterThread sMonitorThread;
    /**
     * Guarded by the class lock through the synchronized watch method. It holds only weak
     * references, so it never keeps a watched object alive.
     */
    private static final ArrayList<WeakReference<Object>> sWatched = new ArrayList<WeakReference<Object>>();

    /**
     * A single shared instance, so removeCallbacks can find and cancel the pending post.
     */
    private static final Runnable sAppLockRunnable = new Runnable() {
        @Override
        public void run() {
            appIsLock = true;
        }
    };

    // ---- context and resources ----

    public static Context getAppContext() {
        // Returns null before the application instance exists. getResources and getPackageName use
        // the result without a check, so they must only run after that.
        IreaderApplication app = IreaderApplication.getInstance();
        if (app == null) {
            return null;
        }
        Context context = app.getAppContext();
        // Prefers the context the application hands out and falls back to the application object
        // itself.
        return context != null ? context : app;
    }

    public static Resources getResources() {
        return getAppContext().getResources();
    }

    public static String getString(int id) {
        return getResources().getString(id);
    }

    /**
     * The string resource called name, or def when there is none.
     */
    public static String getString(String name, String def) {
        // A null or empty name returns def without any lookup.
        if (TextUtils.isEmpty(name)) {
            return def;
        }
        // getIdentifier returns 0 for an unknown name, so a name with no string resource yields
        // def.
        int id = getResources().getIdentifier(name, "string", getPackageName());
        return id != 0 ? getString(id) : def;
    }

    public static String getPackageName() {
        return getAppContext().getPackageName();
    }

    public static int getPreferenceMode() {
        return Context.MODE_MULTI_PROCESS;
    }

    public static LayoutInflater getLayoutInflater(Context context) {
        return LayoutInflater.from(context);
    }

    public static void getMetrics(DisplayMetrics metrics) {
        // Copies into the caller's object instead of returning a new one.
        metrics.setTo(getResources().getDisplayMetrics());
    }

    // ---- current activity and handler ----

    public static Activity getCurrActivity() {
        return sCurrActivity == null ? null : sCurrActivity.get();
    }

    public static void setCurrActivity(Activity activity) {
        // Passing null clears the reference.
        sCurrActivity = activity == null ? null : new WeakReference<Activity>(activity);
    }

    private static ActivityBase getCurrActivityBase() {
        Activity activity = getCurrActivity();
        // Any other activity type counts as none, so dialog helpers do nothing while it is in
        // front.
        return activity instanceof ActivityBase ? (ActivityBase) activity : null;
    }

    /**
     * The current activity's handler, else the application's.
     */
    public static Handler getCurrHandler() {
        // Falls back in order: the activity's handler, then the application's, then a new
        // main-looper handler. The handler is chosen per call, so removeMessage only reaches
        // messages sent while the same handler was current.
        ActivityBase activity = getCurrActivityBase();
        Handler handler = activity == null ? null : activity.getHandler();
        if (handler == null && IreaderApplication.getInstance() != null) {
            handler = IreaderApplication.getInstance().getHandler();
        }
        return handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    private static void runOnUiThread(Runnable action) {
        // On the main thread the action runs inline and keeps its order with the caller's next
        // steps. From other threads it is posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }

    public static void startActivity(Intent intent) {
        Activity activity = getCurrActivity();
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            // A start from the application context rather than an activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getAppContext().startActivity(intent);
        }
    }

    public static void startActivityForResult(Intent intent, int requestCode) {
        Activity activity = getCurrActivity();
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            // With no activity no result can come back, so the intent is only started.
            startActivity(intent);
        }
    }

    /**
     * Opens url in a browser; false when no app could take it.
     */
    public static boolean openURLByBrowser(String url) {
        // A missing handling app throws ActivityNotFoundException, and a null url makes Uri.parse
        // throw. Both are caught and reported as false.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
    }

    // ---- messages ----

    public static void sendMessage(Message msg) {
        // The message is handled on the thread of the handler chosen by getCurrHandler.
        getCurrHandler().sendMessage(msg);
    }

    public static void sendMessage(int what, Object obj) {
        // Message.obtain takes a message from the pool instead of allocating one.
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        sendMessage(msg);
    }

    public static void sendMessage(int what, int arg1, int arg2) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        sendMessage(msg);
    }

    public static void sendMessage(int what, Object obj, Bundle data) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        msg.setData(data);
        sendMessage(msg);
    }

    public static void sendMessageDelay(int what, Object obj, long delay) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        getCurrHandler().sendMessageDelayed(msg, delay);
    }

    public static void sendEmptyMessage(int what) {
        getCurrHandler().sendEmptyMessage(what);
    }

    public static void sendEmptyMessage(int what, long delay) {
        getCurrHandler().sendEmptyMessageDelayed(what, delay);
    }

    public static void removeMessage(int what) {
        getCurrHandler().removeMessages(what);
    }

    // ---- toasts and dialogs ----

    public static void showToast(final String msg) {
        // A null or empty text shows nothing, so callers may pass unchecked strings.
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastHelper.showText(msg);
            }
        });
    }

    public static void showToast(final Spanned msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastHelper.showSpannedText(msg);
            }
        });
    }

    public static void showToast(int resId) {
        // The id is resolved right away; an unknown id throws Resources.NotFoundException here.
        showToast(getString(resId));
    }

    public static void showToast(final int resId, long delay) {
        // The string is looked up only when the delay ends, on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                showToast(resId);
            }
        }, delay);
    }

    public static void showProgressDialog(String msg) {
        showProgressDialog(msg, null, null);
    }

    public static void showProgressDialog(String msg, ProgressCancelListener listener) {
        showProgressDialog(msg, listener, null);
    }

    public static void showProgressDialog(final String msg, final ProgressCancelListener listener, final Object param) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is shown only when the activity in front at run time is an
                // ActivityBase; otherwise the call does nothing.
                ActivityBase activity = getCurrActivityBase();
                if (activity != null) {
                    activity.showProgressDialog(msg, listener, param);
                }
            }
        });
    }

    public static void showProgressDialog(Activity activity, String msg, ProgressCancelListener listener) {
        showProgressDialog(msg, listener, null);
    }

    public static void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Acts on whatever activity is current when the runnable runs. A dialog shown on
                // an earlier activity is not reached from here.
                ActivityBase activity = getCurrActivityBase();
                if (activity != null) {
                    activity.hideProgressDialog();
                }
            }
        });
    }

    /**
     * Closes the progress dialog as if the user cancelled it: its cancel listener is told.
     */
    public static void cancelProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityBase activity = getCurrActivityBase();
                if (activity != null) {
                    activity.cancelProgressDialog();
                }
            }
        });
    }

    /**
     * Shows an alert on the current activity; the listener gets the button event and obj.
     */
    public static void showDialog_custom(final String title, final String msg, final int btnArrayId,
                                         final IDefaultFooterListener listener, final boolean cancelable, final Object obj) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityBase activity = getCurrActivityBase();
                // No dialog is put on a finishing activity.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                AlertDialogController controller = activity.getAlertDialogController();
                // The wrapper replaces the controller's argument with the obj captured here, so
                // the caller always gets back its own obj.
                controller.setListenerResult(new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object arg) {
                        if (listener != null) {
                            listener.onEvent(which, obj);
                        }
                    }
                });
                // The controller takes the message before the title.
                controller.showDialog(activity, msg, title, btnArrayId, cancelable);
            }
        });
    }

    public static void showDialog(String title, String msg, int btnArrayId, IDefaultFooterListener listener, Object obj) {
        showDialog_custom(title, msg, btnArrayId, listener, true, obj);
    }

    /**
     * For the older dialog listener: every button reports EVENT_DEFAULT with whether it was the
     * confirming one, then obj.
     */
    public static void showDialog(String title, String msg, int btnArrayId, final ListenerDialogEvent listener, Object obj) {
        showDialog(title, msg, btnArrayId, new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object arg) {
                // which equal to EVENT_OK gives true, and any other button gives false. which
                // itself is passed last, and arg is the obj substituted by showDialog_custom.
                listener.onEvent(ListenerDialogEvent.EVENT_DEFAULT, which == AlertDialogController.EVENT_OK, arg, which);
            }
        }, obj);
    }

    public static void showDialog(String title, String msg, IDefaultFooterListener listener, Object obj) {
        // Uses the default button set.
        showDialog(title, msg, R.array.alert_btn_d, listener, obj);
    }

    public static void showDialog(String msg, IDefaultFooterListener listener, Object obj) {
        showDialog("", msg, R.array.alert_btn_d, listener, obj);
    }

    public static void showDialog_OK(String title, String msg, IDefaultFooterListener listener, Object obj) {
        // Uses the single-button array.
        showDialog(title, msg, R.array.btn_ok, listener, obj);
    }

    public static void showDialog_OK_new(String title, String msg, IDefaultFooterListener listener, boolean cancelable) {
        // Unlike the other showDialog variants, the caller chooses whether the dialog can be
        // cancelled, and no obj is passed.
        showDialog_custom(title, msg, R.array.btn_ok, listener, cancelable, null);
    }

    // ---- theme and app state ----

    public static void initTheme() {
        // The theme object is created only once. initVersion runs on every call, so changing the
        // configured skin and calling again refreshes it.
        if (mITheme == null) {
            mITheme = new SkinTheme(ITheme.DEFAULT_SKIN_NAME, getAppContext());
        }
        mITheme.initVersion(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
    }

    public static boolean isInited() {
        return sInited;
    }

    /**
     * Loads the settings and opens the book database; runs once per process.
     */
    public static synchronized void initAPPData() {
        // The class lock makes a second caller wait and then return here. sInited is set only at
        // the end, so an exception partway leaves it false and the next call repeats every step.
        if (sInited) {
            return;
        }
        // The built-in reading themes are copied into the preferences folder first, so that
        // ConfigMgr finds them.
        ManagerFileInternal.getInstance().copyThemeFiles();
        // Loaded before initTheme, which reads mReaderSkin from the general config.
        ConfigMgr.getInstance().load();
        DBAdapter.getInstance().open();
        // The tables made on demand (sign, ideas, relation, channel, batch download, emoticons,
        // magazines).
        TableInitializer.ensureSignTable();
        TableInitializer.ensureIdeaTable();
        TableInitializer.ensurePercentIdeaTable();
        TableInitializer.ensureRelationTable();
        TableInitializer.ensureChannelTable();
        TableInitializer.ensureBatchDownloadTable();
        TableInitializer.ensureEditorPackTable();
        TableInitializer.ensureEditorEmotTable();
        DBAdapter.getInstance().createMagazineTable();
        initTheme();
        // Office files open in WPS by intent.
        OfficeManager.initEngine(null, getAppContext());
        sInited = true;
    }

    public static void initAPPOnWelcome() {
        // Plugins are installed only after settings and database are ready.
        initAPPData();
        com.torbedor.iReader.plugin.PluginManager.installInitPlugins();
    }

    /**
     * The start-up work that can wait for the shelf: crash collection, the behaviour log, the cloud
     * host config, the chapter update alarm, the monitor log writer and the screen receiver of the
     * app lock.
     */
    public static void initOnThread() {
        com.torbedor.iReader.crashcollect.CrashHandler.getInstance().init(getAppContext(), false);
        com.torbedor.iReader.Platform.Collection.behavior.BEvent.init(getAppContext());
        dns.DnsManager.getInstance().checkMainProcess();
        alarm.AlarmLooper.getInstance().addListener(new alarm.ChapterRefreshListener());
        alarm.AlarmLooper.getInstance().scheduleAlarm();
        getMonitorQueueHandler();
        // The null check keeps the receiver from being registered twice. appIsLock starts true, so
        // the first checkAppLock after start shows the lock screen.
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock && screenFitlerReceiver == null) {
            appIsLock = true;
            screenFitlerReceiver = new ScreenFitlerReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            getAppContext().registerReceiver(screenFitlerReceiver, filter);
        }
    }

    public static void initAdManager() {
        com.torbedor.iReader.ad.AdLaunchHelper.setupAdManager(getAppContext());
        AdManager.getInstance().loadSchedule(getAppContext());
    }

    /**
     * Whether third-party ads are switched on by the server's config.
     */
    public static boolean enableThirdAd(String userName) {
        // Reads the stored switch; false when it was never stored.
        return SPHelper.getInstance().getBoolean("thirdAdSwitch", false);
    }

    public static synchronized LogWriterThread getMonitorQueueHandler() {
        // Created on first use under the class lock, so only one writer thread exists. As a daemon
        // it does not keep the process alive.
        if (sMonitorThread == null) {
            sMonitorThread = new LogWriterThread();
            sMonitorThread.setDaemon(true);
            sMonitorThread.start();
        }
        return sMonitorThread;
    }

    /**
     * Connectivity changes reach a receiver declared in the manifest only below Android N; from N on
     * it has to be registered at run time.
     */
    public static void registerBroadcastReceiversIfAboveAndroidN(Context context) {
        // API level 24 is Android N.
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            context.registerReceiver(new com.torbedor.net.ConnectivityChangeReceiver(),
                    new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }
    }

    /**
     * Creates a WebView early so that the first web page opens faster; its timers follow the store
     * pager.
     */
    public static void initWebViewThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Created only once. Any failure is logged and sWebView stays null, so the timer
                // calls below then do nothing.
                if (sWebView == null) {
                    try {
                        sWebView = new WebView(getAppContext());
                    } catch (Throwable e) {
                        LOG.e(e);
                    }
                }
            }
        });
    }

    public static void pauseWebViewTimers() {
        if (sWebView != null) {
            // WebView timers are process-wide, so this pauses every WebView in the app, not only
            // this one.
            sWebView.pauseTimers();
        }
    }

    public static void resumeWebViewTimers() {
        if (sWebView != null) {
            sWebView.resumeTimers();
        }
    }

    public static void setSwitchUser(boolean switchUser) {
        sSwitchUser = switchUser;
    }

    public static void setEnableScrollToRight(boolean enable) {
        sEnableScrollToRight = enable;
    }

    public static boolean getEnableScrollToRigh() {
        return sEnableScrollToRight;
    }

    public static void setEnableScrollToLeft(boolean enable) {
        sEnableScrollToLeft = enable;
    }

    public static boolean getEnableScrollToLeft() {
        return sEnableScrollToLeft;
    }

    // ---- the book being opened or extended ----

    /**
     * status 2: chapters are being added to the book; 3: the book is being opened.
     */
    public static synchronized void setCurrBook(String bookPathName, int status) {
        // Synchronized together with the check methods, so a reader always sees path and status as
        // a matching pair.
        sCurrBookPath = bookPathName;
        sCurrBookStatus = status;
    }

    public static synchronized void clearBookStatus() {
        sCurrBookPath = null;
        sCurrBookStatus = 0;
    }

    /**
     * A book already on its way to the reader is not opened a second time.
     */
    public static synchronized boolean canBookOpen(String bookPathName) {
        // Example: with status 3 for "a.epub", canBookOpen("a.epub") is false and
        // canBookOpen("b.epub") is true. With status 2 for "a.epub", both calls return true.
        return sCurrBookStatus != 3 || !TextUtils.equals(sCurrBookPath, bookPathName);
    }

    /**
     * No chapters are added to a book while it is being opened.
     */
    public static synchronized boolean canBookAppend(String bookPathName) {
        // Same rule as canBookOpen: only status 3 for the same path blocks, so a book that is
        // already being extended (status 2) may still be extended.
        return sCurrBookStatus != 3 || !TextUtils.equals(sCurrBookPath, bookPathName);
    }

    /**
     * Remembers the book whose file the reader found broken, to be downloaded again.
     */
    public static void setReDownloadBookItem(BookItem bookItem) {
        sReDownloadBookItem = bookItem;
    }

    /**
     * Fetches publisher, category and authors of the books (comma-separated ids) and keeps them in
     * the "extra" table, which local search reads. The answer: {"code":0,"body":[{"bookId",
     * "bookName","publisherId","publisher","categoryId","categoryName","author"}]}.
     */
    public static void getBooksExtraInfo(String bookIds) {
        // Null or empty ids make no request.
        if (TextUtils.isEmpty(bookIds)) {
            return;
        }
        HttpChannel channel = new HttpChannel();
        channel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase httpClient, int event, Object data) {
                // Only event 5 with data is parsed; every other event is ignored.
                if (event != 5 || data == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(data.toString());
                    // A missing code reads as -1 and a missing body as null. Either way the loop
                    // below stores nothing.
                    JSONArray books = json.optInt("code", -1) == 0 ? json.optJSONArray("body") : null;
                    // Each entry is upserted as it is read. A malformed entry throws, and the
                    // catch ends the loop, so earlier entries stay stored.
                    for (int i = 0; books != null && i < books.length(); i++) {
                        JSONObject book = books.getJSONObject(i);
                        // Missing fields become 0 for numbers and "" for strings.
                        DBAdapter.getInstance().updateOrinsertExtraTable(new BookExtraInfo(book.optInt("bookId"),
                                book.optString("bookName"), book.optInt("publisherId"), book.optString("publisher"),
                                book.optInt("categoryId"), book.optString("categoryName"), book.optString("author")));
                    }
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        });
        // The ids are URL-encoded with the comma kept as a separator, so "12,34" is sent
        // unchanged.
        channel.get2(URL.appendURLParam(URL.URL_BOOK_EXTRA_INFO + Uri.encode(bookIds, ",")));
    }

    public static void showAdd2BookListDialog(String[] bookIds, BookListOperationListener listener) {
        // Uses the current activity; when there is none, the overload returns early.
        showAdd2BookListDialog(getCurrActivity(), false, "", bookIds, listener);
    }

    /**
     * Loads the first page of the user's book lists and shows the dialog that adds bookIds to one
     * of them (or to a new one).
     */
    public static void showAdd2BookListDialog(final Context context, final boolean hasLocalBook, String bookFileName,
                                              final String[] bookIds, final BookListOperationListener listener) {
        if (context == null) {
            return;
        }
        // The progress dialog is hidden on both the success path and the error path.
        showProgressDialog(getString(R.string.tip_loading));
        // The final check asks whether more than 10 lists exist; for example, totalRecord 25 gives
        // true and 10 gives false.
        SearchHistoryManager.getInstance().fetchMyBookLists(3, 1, 10, "", new SearchHistoryManager.OnMyBookListListener() {
            @Override
            public void onFetchMyBookListSuccess(final PagedResult<BookListItemBean[]> result) {
                // Success may arrive off the main thread, so the dialog is built on the main
                // thread. On the error path, hideProgressDialog and showToast switch threads
                // themselves, and listener.onError runs on the callback's thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        new Add2BookListDialogHelper(context, hasLocalBook, result.data, bookIds,
                                result.totalRecord > 10, listener);
                    }
                });
            }

            @Override
            public void onFetchMyBookListError(int code, String message) {
                hideProgressDialog();
                // Falls back to the generic network-error text when the server sends no message.
                showToast(TextUtils.isEmpty(message) ? getString(R.string.tip_net_error) : message);
                if (listener != null) {
                    listener.onError();
                }
            }
        });
    }

    // ---- lists ----

    /**
     * Pauses image loading while the list flings and passes the scroll events on to listener.
     */
    public static void setPauseOnScrollListener(AbsListView listView, final AbsListView.OnScrollListener listener) {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image loading pauses only during a fling; idle and touch scrolling resume it.
                if (scrollState == SCROLL_STATE_FLING) {
                    VolleyLoader.getInstance().pauseLoadBitmap();
                } else {
                    VolleyLoader.getInstance().resumeLoadBitmap();
                }
                if (listener != null) {
                    listener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (listener != null) {
                    listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    public static void setPauseOnScrollListener(AbsListView listView) {
        setPauseOnScrollListener(listView, null);
    }

    // ---- app lock ----

    public static void addAppLockScreenRunnable() {
        // Removing first makes repeated calls restart the countdown instead of stacking posts.
        // Calls at 0 s and 10 s lock at 40 s.
        Handler handler = IreaderApplication.getInstance().getHandler();
        handler.removeCallbacks(sAppLockRunnable);
        handler.postDelayed(sAppLockRunnable, APP_LOCK_DELAY);
    }

    public static void removeAppLockRunnable() {
        IreaderApplication.getInstance().getHandler().removeCallbacks(sAppLockRunnable);
    }

    /**
     * Shows the lock screen over activity when the app is locked.
     */
    public static void checkAppLock(Activity activity) {
        // Both the flag and the setting must be on, so switching the setting off suppresses the
        // lock even while appIsLock is true.
        if (appIsLock && ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock) {
            activity.startActivity(new Intent().setClassName(activity, APP_LOCK_ACTIVITY));
        }
    }

    // ---- exit ----

    /**
     * Leaves the app: the shelf is brought to the top with "isExit", finishes and ends the process.
     */
    public static void onAppExit() {
        // CLEAR_TOP with SINGLE_TOP brings the existing shelf to the top and finishes the
        // activities above it; the shelf then handles "isExit". NEW_TASK is needed because the
        // start comes from the application context.
        Intent intent = new Intent().setClassName(getAppContext(), SHELF_ACTIVITY);
        intent.putExtra("isExit", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        getAppContext().startActivity(intent);
    }

    public static void killProcessWhenExit() {
        // The database is closed before the process is killed, because nothing runs after
        // killProcess on the process's own pid.
        DBAdapter.getInstance().close();
        Process.killProcess(Process.myPid());
    }

    /**
     * Keeps a weak reference to a destroyed object and logs the watched objects that are still
     * alive, which points at a leak.
     */
    public static synchronized void watch(Object object) {
        // Cleared references are pruned while the remaining ones are counted. The count leaves out
        // the object being added: with three watched objects, one of them collected, alive is 2
        // and a line is logged.
        int alive = 0;
        Iterator<WeakReference<Object>> iterator = sWatched.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().get() == null) {
                iterator.remove();
            } else {
                alive++;
            }
        }
        sWatched.add(new WeakReference<Object>(object));
        if (alive > 0) {
            LOG.I("watch", alive + " destroyed objects still referenced");
        }
    }
}
