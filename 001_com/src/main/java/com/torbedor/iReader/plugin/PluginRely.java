/*
 * Exposes host application services to plugins through static methods that mostly forward to host
 * singletons: toasts and dialogs, account and login, statistics events, fragment navigation, image
 * loading, HTTP requests, bookshelf queries, opening books, fees and audio playback. The HTTP
 * helpers build an HttpChannel with a listener adapter and a cache validator, then return an
 * HttpChannelContainer the caller can cancel. Most playback commands go to VoiceService as
 * intents. Player, sleep-timer and fee events fan out from one host callback each to plugin
 * listener collections held in static fields, which plugins join and leave through add/remove
 * pairs. ChapterBean and AssetInfo values are turned into Bundles before they reach those proxy
 * listeners.
 */
package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.DB.ServerPrefs;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Entrance.UrlSchemeHandler;
import com.torbedor.iReader.Entrance.WebNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.Platform.Share.MessageReq;
import com.torbedor.iReader.Platform.Share.OnShareSuccessListener;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareCallback;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.Platform.Share.UIShare;
import com.torbedor.iReader.View.box.NightShadowView;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.UserPrefsConfig;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.batch.ui.SelectionsFragment;
import com.torbedor.iReader.bookshelf.item.BookStatus;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.bookshelf.manager.FreeLimitManager;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.search.SearchBookManager;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookCoverDrawable;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.bookshelf.ui.BookshelfUrlDispatcher;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.cache.glide.request.target.ZyImageTargetView;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.dict.TranslateWordListener;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.fileDownload.DownloadReceiver;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.JsonCallback;
import com.torbedor.iReader.globalDialog.PhoneTimeTipDialog;
import com.torbedor.iReader.local.filelocal.FileOperationManager;
import com.torbedor.iReader.office.OfficeManager;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.online.ui.booklist.BookListOperationListener;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;
import com.torbedor.iReader.online.ui.booklist.detail.BookListUtils;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.Plug.Search.vo.BookExtraInfo;
import com.torbedor.iReader.Plug.Search.ClearInvalidBookListener;
import com.torbedor.iReader.plugin.search.IHttpEvent;
import com.torbedor.iReader.Plug.Search.LocalSearchBookInfo;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_HTML;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.service.SubscribeService;
import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.setting.ui.SettingNavigator;
import com.torbedor.iReader.sign.DigestData;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.thirdAuthor.ThirdAuthorManager;
import com.torbedor.iReader.thirdplatform.push.PushHelper;
import com.torbedor.iReader.tools.ApkInstallUtil;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.uploadicon.UploadIconHelper;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.MediaListenerAdapter;
import com.torbedor.iReader.voice.media.NotificationController;
import com.torbedor.iReader.voice.media.SleepTimer;
import com.torbedor.iReader.voice.media.VoicePlayManager;
import com.torbedor.iReader.widget.ImageBlur;
import com.torbedor.net.CacheValidator;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.httpCache.HttpCacheManager;
import com.torbedor.net.httpCache.HttpCacheResponseType;
import com.torbedor.net.httpCache.UIHttpCacheEventListener;

import app.apkdownload.BridgeConfig;
import app.apkdownload.DownloadCommandHandler;
import app.apkdownload.JsBridgeActions;
import app.callback.ActionCallback;
import app.syvetia.ReadOrderTaskManager;
import app.drasalia.AssetInfo;
import app.drasalia.DrasaLiaHelper;
import app.trends.AudioPlayEntryUtils;
import app.ui.statusbar.StatusBarHelper;
import app.voice.cache.VoiceAlbumCache;
import logupload.TopicNames;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import qrcode.QRCodeEncoder;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使插件可以访问宿主内的方法等
 */
public class PluginRely {

    /**
     * Type codes for audio content. Both 26 and 27 take the voice path in add2Bookshelf and
     * loadChapterList, and order's switch matches the same two literal values.
     */
    @VersionCode(710)
    public static final int BOOKTYPE_VOICE = 26;
    @VersionCode(640)
    public static final int BOOKTYPE_VOICE2 = 27;
    public static final int CODE_LOGIN_ACTIVITY = 28672;
    public static final int CODE_REQUEST_START_FEE_INTENT = 4096;
    /**
     * GET_URL_USE_CACHE, GET_URL_REQUEST, GET_URL_CACHE_INVALID_REQUEST and GET_URL_SAVE_CACHE
     * hold the single-bit values 1, 2, 4 and 8, so any mix of them stays distinguishable within
     * one int.
     */
    public static final int GET_URL_CACHE_INVALID_REQUEST = 4;
    public static final int GET_URL_REQUEST = 2;
    public static final int GET_URL_SAVE_CACHE = 8;
    public static final int GET_URL_USE_CACHE = 1;
    /**
     * HTTP_EVENT_ON_ERROR and HTTP_EVENT_ON_FINISH_STRING are the event codes matched by
     * addToBookShelf's HTTP listener. startHttpGet also reports its error case with
     * HTTP_EVENT_ON_ERROR.
     */
    public static final int HTTP_EVENT_ON_ERROR = 0;
    public static final int HTTP_EVENT_ON_FINISH_STRING = 5;
    public static final int HTTP_NET_TYPE_INVALID = -1;
    public static final String ID_SCAN_SD05 = "sd05";
    @VersionCode(680)
    public static final int MSG_ADD_BOOKSHELF_FAIL = 920007;
    @VersionCode(680)
    public static final int MSG_ADD_BOOKSHELF_SUCCESS = 920006;
    public static final int MSG_CLOSETOP = 910027;
    public static final int MSG_ONLINE_EBK3_DOWNLOAD_FINISH = 122;
    public static final int MSG_ONLINE_EBK3_DOWNLOAD_RECV = 121;
    public static final int NET_TYPE_3G_CMNET = 5;
    public static final int NET_TYPE_3G_CMWAP = 4;
    public static final int NET_TYPE_4G_CMNET = 7;
    public static final int NET_TYPE_4G_CMWAP = 6;
    public static final int NET_TYPE_CMNET = 1;
    public static final int NET_TYPE_CMWAP = 0;
    public static final int NET_TYPE_CTLTE = 11;
    public static final int NET_TYPE_CTNET = 10;
    public static final int NET_TYPE_CTWAP = 9;
    public static final int NET_TYPE_INVALID = -1;
    public static final int NET_TYPE_UNINET = 8;
    public static final int NET_TYPE_UNIWAP = 2;
    public static final int NET_TYPE_WIFI = 3;
    public static final int PLATFORM_JUMP_SOURCE_AUTHOR = 5;
    public static final int PLATFORM_JUMP_SOURCE_BOOK_LIBRARY = 2;
    public static final int PLATFORM_JUMP_SOURCE_BOOK_LIST = 4;
    public static final int PLATFORM_JUMP_SOURCE_BOOK_SHELF = 1;
    public static final int PLATFORM_JUMP_SOURCE_GROUP = 6;
    public static final int PLATFORM_JUMP_SOURCE_LOCAL_BOOK = 3;
    public static final int PLATFORM_JUMP_SOURCE_NORMAL = 0;
    /**
     * PLAYING equals 3, which is the player-state value getCurrentPlayBookClub compares against
     * before it reports a chapter.
     */
    @VersionCode(640)
    public static final int PLAYING = 3;
    /**
     * TYPE_ALBUM is 27, the same value as BOOKTYPE_VOICE2. It is the type used by the audio
     * overloads that take no type argument, such as resumeBookClub(int), the four-argument play,
     * getDownloadStatus(int,int), getAudioCount and deleteAlbum(int).
     */
    @VersionCode(680)
    public static final int TYPE_ALBUM = 27;

    /**
     * Fixed value returned by getAppVersion. apiVersion below is returned separately by
     * getAPIVersion, so the two numbers are independent of each other.
     */
    static final int appVersion = 206;

    @VersionCode(742)
    private static final int apiVersion = 7100000;

    public static final String URL_BASE_PHP = URL.URL_BASE_PHP;
    public static final String URL_BASE_CPS = URL.URL_BASE_CPS;
    public static final String URL_CLOUD_MY_NOTEBOOK = URL.URL_CLOUD_MY_NOTEBOOK;
    /**
     * Unlike the final URL copies around it, URL_UC_HTTPS_BASE and URL_RESTORE are plain static
     * fields. Each takes URL's value once, when this class initialises. Later assignments to the
     * URL fields do not reach them, and any caller may reassign them.
     */
    @VersionCode(730)
    public static String URL_UC_HTTPS_BASE = URL.URL_UC_HTTPS_BASE;
    @VersionCode(730)
    public static String URL_RESTORE = URL.URL_RESTORE;
    @VersionCode(663)
    public static final String URL_COVER_DOWNLOAD = URL.URL_COVER_DOWNLOAD;
    @VersionCode(620)
    public static final String URL_BOOK_ONLINE_DETAIL = URL.URL_BOOK_ONLINE_DETAIL;
    @VersionCode(720)
    public static final String URL_BOOK_DETAIL = URL.URL_BOOK_DETAIL;

    @VersionCode(640)
    private static Set<OnDownloadStateChangedListener> downloadStateListeners = new LinkedHashSet<>();

    /**
     * @return
     * @see APP#getAppContext()
     */
    public static Context getAppContext() {
        return APP.getAppContext();
    }

    /**
     * @param id
     * @see APP#showToast(int)
     */
    public static void showToast(int id) {
        APP.showToast(id);
    }

    /**
     * @param text
     * @see APP#showToast(String)
     */
    public static void showToast(String text) {
        APP.showToast(text);
    }

    /**
     * @param text
     * @see APP#showProgressDialog(String)
     */
    public static void showProgressDialog(String text) {
        APP.showProgressDialog(text);
    }

    /**
     * @param text
     * @param listener
     * @see APP#showProgressDialog(String)
     */
    @VersionCode(650)
    public static void showProgressDialog(String text,
            final IPluginOnDialogEventListener listener) {
        // A null listener falls back to the plain overload, so no cancel hook is installed.
        // Otherwise the host's ProgressCancelListener is adapted, and its cancel parameter is
        // passed unchanged to the plugin listener.
        if (listener == null) {
            showProgressDialog(text);
        } else {
            APP.showProgressDialog(text,
                    new APP.ProgressCancelListener() {

                        @Override
                        public void onCancel(Object param) {
                            listener.onCancel(param);
                        }
                    });
        }
    }

    /**
     * @see APP#hideProgressDialog()
     */
    public static void hideProgressDialog() {
        APP.hideProgressDialog();
    }

    /**
     * 开始网络版后继续下载
     */
    public static void startCurrDownloadTask() {
        FeeManager.getInstance().resumePending();
    }

    /**
     * @return
     * @see Device#getP3()
     */
    public static String getP3() {
        return Device.getP3();
    }

    /**
     * @return
     * @see Device#getNetType()
     */
    public static int getNetType() {
        return Device.getNetType();
    }

    /**
     * 实时返回联网状态
     * 
     * @return
     * @see DeviceInfor#getNetTypeImmediately(Context)
     */
    public static int getNetTypeImmediately() {
        // Queries DeviceInfor with the application context on every call, whereas getNetType
        // returns whatever Device.getNetType reports.
        return DeviceInfor.getNetTypeImmediately(APP.getAppContext());
    }

    /**
     * 获取登录当前用户id
     */
    public static String getUserSSID() {
        return Account.getInstance().getUserID();
    }

    /**
     * 获取当前用户名
     */
    public static String getUserName() {
        return Account.getInstance().getUserName();
    }

    /**
     * 获取该key值的String value
     * 
     * @param key
     * @return
     */
    public static String getSPHelpServerString(String key, String defValue) {
        // Reads from ServerPrefs, which is a different helper from the SPHelperTemp store used by
        // getSPString and setSPString.
        return ServerPrefs.getInstance().getString(key, defValue);
    }

    /**
     * 根据bookID获得本地书籍path
     * 
     * @param bookID
     * @return
     */
    public static String getBookItemFile(int bookID) {
        BookItem bi = DBAdapter.getInstance().queryBookID(bookID);
        // Returns an empty string, not null, when the database has no row for the id. Callers can
        // therefore test with isEmpty instead of a null check.
        return bi == null ? "" : bi.mFile;
    }

    /**
     * 修复登录状态
     */
    public static void tryFixAccount() {
        BaseAccountLogin.checkAccountState();
    }

    public static void onBackPress(BaseFragment fragment) {
        // A null fragment is ignored. Otherwise the fragment's own finish handles the back action.
        if (null != fragment) {
            fragment.finish();
        }
    }

    /**
     * 是否支持状态栏模式设置
     * 
     * @return true 是
     */
    public static boolean supportSetStatusBarMode() {
        return StatusBarHelper.isExtendedMode();
    }

    /***
     * 获取状态栏遮盖色
     * 
     * @return
     */
    public static int getStatusBarColor() {
        return StatusBarHelper.getStatusBarCoverColor();
    }

    /**
     * 获得对应状态栏覆盖颜色的夜间模式颜色
     * 
     * @param bgColor 当前模式颜色
     * @return
     */
    public static int getStatusBarColor(int bgColor) {
        // Returns the night-mode counterpart that StatusBarHelper computes for the given colour.
        // The no-argument overload returns the cover colour itself.
        return StatusBarHelper.getNightColor(bgColor);
    }

    /**
     * 获取状态栏高度
     * 
     * @return statusbar height
     */
    public static int getStatusBarHeight() {
        return Util.getStatusBarHeight();
    }

    /**
     * 通过token登录是否成功
     * 
     * @return
     */
    public static Boolean isLoginSuccess() {
        // Both checks must pass. An account holding a token that is no longer valid reports false,
        // and so does an account with no token.
        return Account.getInstance().hasToken() && Account.getInstance().isTokenValid();
    }

    /**
     * 用户点击登录按纽
     * @param activity
     */
    public static void login(Activity activity) {
        LoginLauncher.launchLogin(activity);
    }

    /**
     * 用户点击登录按纽
     * @param activity
     * @param callback 回调函数（在登录成功后调用）
     */
    public static void login(Activity activity, Runnable callback) {
        // The callback-based login variants differ only in which LoginLauncher entry they use:
        // launchLoginWithCallback here, launchLoginWithDelay in doAfterLogin. When the callback
        // actually runs is decided inside LoginLauncher.
        LoginLauncher.launchLoginWithCallback(activity, callback);
    }
    
    /**
     * 用户点击登录按钮
     * @param activity
     * @param callback 回调函数（在登录成功后执行）
     */
    public static void doAfterLogin(Activity activity, Runnable callback) {
        LoginLauncher.launchLoginWithDelay(activity, callback);
    }

    /**
     * 通用点击统计接口
     */
    public static void event(String topic, HashMap<String, String> map) {
        BEvent.event(topic, map);
    }

    
    /**
     * 通用点击统计接口
     */
    public static void event(String topic) {
        BEvent.event(topic);
    }

    /**
     * 通用统计接口
     * 
     * @param map
     */
    @VersionCode(710)
    public static void eventUc(ArrayMap<String, String> map) {
        BEvent.eventUc(map);
    }

    /**
     * jsAction DoCommenrd接口
     * 
     * @param act
     */
    public static void invokeJavascriptActionDoCommend(String act) {
        // A new JavascriptAction instance is created on every call, and the command string is
        // handed to its do_command.
        JavascriptAction jsAction = new JavascriptAction();
        jsAction.do_command(act);
    }

    /**
     * 获得当前下载文件
     * 
     * @param path
     * @see FileDownloadConfig#getDownloadFullIconPathHashCode(String)
     */
    public static String getDownloadFullIconPathHashCode(String path) {
        return FileDownloadConfig.getDownloadFullIconPathHashCode(path);
    }

    public static String appendURLParam(String url) {
        return URL.appendURLParam(url);
    }
    

    /**
     * 是否已加到书单
     * 
     * @param url
     * @return
     * @see PluginUtil#isBooklistAdded(String)
     */
    public static Boolean isBooklistAdded(String url) {
        return PluginUtil.isBooklistAdded(url);
    }

    /**
     * @param window
     * @see PluginUtil#setBookDetailWindowAnim(Window)
     */
    public static void setBookDetailWindowAnim(Window window) {
        PluginUtil.setBookDetailWindowAnim(window);
    }

    
    public static void enableGesture(boolean enabled) {
        // Sets both swipe directions to the same value. Use setEnableScrollToLeft or
        // setEnableScrollToRight to change one side only.
        APP.setEnableScrollToLeft(enabled);
        APP.setEnableScrollToRight(enabled);
    }

    public static void setGuestureEnable(BaseFragment fragment, boolean enable) {
        if (fragment != null) {
            // The fragment's activity is cast to ActivityBase without a check, so this may only be
            // called for fragments hosted by an ActivityBase. The flag is then applied to both the
            // activity and the fragment's cover manager.
            ActivityBase ab = (ActivityBase) fragment.getActivity();
            ab.setGuestureEnable(enable);
            fragment.getCoverFragmentManager().setGuestEnable(enable);
        }
    }

    /**
     * 防止快速点击
     * 
     * @return true 则阻止点击
     */
    public static boolean inQuickClick() {
        return Util.inQuickClick();
    }

    /**
     * 防止快速点击
     * 
     * @return true 则阻止点击
     */
    public static boolean inQuickClick(long time) {
        // The timed form passes the caller's interval to Util. The plain form relies on
        // Util.inQuickClick's own rule.
        return Util.inQuickClick(time);
    }
    /**
     * 夜间模式遮罩透明度
     */
 public static float getNightPercentDim(){
	     // Fixed dim level of 0.6. It does not depend on getEnableNight.
	     return 0.6F;
    }
 
   /**
    * 是否开启夜间模式
    * @return
    */
   public static boolean getEnableNight(){
       return ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
  }
    
    /**
     * 开启硬件加速
     * @param layer
     */
    public static void openHardwareAccelerated(View layer){
        Util.OpenHardwareAccelerated(layer);
    }

    public static void replaceWebFragment(BaseFragment parentFragment, String url) {
        if (parentFragment != null) {
            // Replaces parentFragment in its cover stack with a WebFragment for the url, rather
            // than pushing the WebFragment on top. A null parent does nothing.
            parentFragment.getCoverFragmentManager()
                    .replaceFragment(parentFragment, WebFragment.newInstanceWithUrl(url));
        }
    }

    public static void startFragment(BaseFragment parentFragment, BaseFragment whichFragment) {
        // Both fragments must be non-null; if either is null, the call is dropped without notice.
        // The for-result variant below follows the same rule and passes requestCode through.
        if (parentFragment != null && whichFragment != null) {
            parentFragment.getCoverFragmentManager().startFragment(whichFragment);
        }
    }

    public static void startFragmentForResult(BaseFragment parentFragment,
            BaseFragment whichFragment, int requestCode) {
        if (parentFragment != null && whichFragment != null) {
            parentFragment.getCoverFragmentManager().startFragmentForResult(whichFragment,
                    requestCode);
        }
    }

    public static void startWebFragment(BaseFragment fragment, String url) {
        if (fragment != null) {
            // Routes through startActivityOrFragment with the fragment's activity and no bundle,
            // so UrlRouter decides whether the url opens as an activity or as a fragment.
            startActivityOrFragment(fragment.getActivity(), url, null);
        }
    }

    public static void startBookListDetailFragment(BaseFragment fragment, String url) {
        if (fragment != null) {
            // Unlike startWebFragment, this always pushes a BookListDetailFragment onto the
            // fragment's own cover stack instead of routing the url.
            fragment.getCoverFragmentManager()
                    .startFragment(BookListDetailFragment.newInstance(url));
        }
    }

    public static void showRemindDialog(final IPluginCompoundChangeListener rem, String title,
            View msg, Context context, final Object... orhter) {

    }

    public static interface IPluginCompoundChangeListener {
        void onCompoundChangeListener(View remind, CharSequence title, int vLeft, Object other,
                Object... orhters);
    }

    /**
     * 
     * 使用插件自己的对话框
     * 
     * @param listener
     * @param layout
     * @param title
     * @param context
     * @param args
     */
    @VersionCode(610)
    public static void showAlertDialog(final IPluginDefaultFooterListener listener, View layout,
            String title, Context context, final Object... args) {
        AlertDialogController adc = new AlertDialogController();
        // The host listener's obj argument is dropped. The plugin listener receives the button id
        // together with the varargs captured at call time, so any extra context must travel
        // through args.
        adc.setListenerResult(new IDefaultFooterListener() {

            @Override
            public void onEvent(int button, Object obj) {
                if (listener != null) {
                    listener.onEvent(button, args);
                }
            }
        });
        adc.showDialog(context, layout, title);

    };

    @VersionCode(610)
    public static interface IPluginDefaultFooterListener {
        public static final int BUTTON_YES = 11;
        public static final int BUTTON_CANCEL = 12;
        public static final int EVENT_CANCEL = 1;

        public void onEvent(int button, Object obj);
    }

    /**
     * 
     * 使用插件自己的对话框
     * 
     * @param listener
     * @param where
     * @param orhterInfo
     * @param context
     * @param args
     */
    @VersionCode(610)
    public static void showAlertDialog(final IPluginDefaultFooterListener listener, String where,
            String orhterInfo, Context context, final Object... args) {
        // Uses the same adapter as the layout overload. Here the dialog is built from the where
        // and orhterInfo strings instead of a custom view.
        AlertDialogController adc = new AlertDialogController();
        adc.setListenerResult(new IDefaultFooterListener() {

            @Override
            public void onEvent(int button, Object obj) {
                if (listener != null) {
                    listener.onEvent(button, args);
                }
            }
        });
        adc.showDialog(context, where, orhterInfo);
    }

    /**
     * 获得该下载文件Info
     * 
     * @param info
     */
    public static Object[] getDownloadInfo(Serializable info) {
        // Returns null for anything that is not a DOWNLOAD_INFO. Otherwise it returns a
        // three-element array of file path, downloading flag and percentage. The flag is true for
        // status -1, 4 or 0. For example, status 4 at 55 percent yields {path, true, 55}, while
        // status 1 yields false in the middle slot.
        Object[] download = null;
        if (DOWNLOAD_INFO.class.isInstance(info)) {
            DOWNLOAD_INFO downloadInfo = (DOWNLOAD_INFO) info;
            boolean isDownLoading = (downloadInfo.downloadStatus == -1
                    || downloadInfo.downloadStatus == 4 ||
                    downloadInfo.downloadStatus == 0);
            download = new Object[] {
                    downloadInfo.filePathName, isDownLoading, downloadInfo.mPercentage
            };
        }
        return download;
    }

    public static void showAdd2BookListDialog(String bookFileName, final String[] bookId,
            final IPluginAddBook2BookListListener listener) {
    }

    @VersionCode(610)
    public static void showAdd2BookListDialog(Context cxt, String bookFileName,
            final String[] bookId, final IPluginAddBook2BookListListener listener) {

        // An empty file name skips the dialog entirely, and neither listener method is called.
        // Otherwise the host dialog opens with false as its second argument, and its results are
        // forwarded to the plugin listener when one is given.
        if (!StringUtil.isEmpty(bookFileName)) {
            APP.showAdd2BookListDialog(cxt, false, bookFileName, bookId,
                    new BookListOperationListener() {

                        @Override
                        public void onSuccess(int booklistId) {
                            if (listener != null) {
                                listener.onSuccess(booklistId);
                            }
                        }

                        @Override
                        public void onError() {
                            if (listener != null) {
                                listener.onError();
                            }
                        }
                    });
        }
    }

    public static interface IPluginAddBook2BookListListener {
        public void onSuccess(int booklistId);

        public void onError();
    }

    /**
     * 获得当前最前面的Fragment
     * 
     * @param fragment
     */
    public static BaseFragment getTopFragment(BaseFragment fragment) {
        BaseFragment topFragment = null;
        if (fragment == null) {
            return null;

        } else {
            topFragment = fragment.getCoverFragmentManager().getTopFragment();
            return topFragment;
        }
    }

    /**
     * 获得该Fragment位置 若找不到有则返回-1
     * 
     * @param fragment
     * @return
     */
    public static int indexOfFragment(BaseFragment fragment) {
        // -1 covers both a null fragment and whatever indexOfFragment returns when the cover
        // manager cannot find the fragment.
        if (fragment == null) {
            return -1;

        } else {
            return fragment.getCoverFragmentManager().indexOfFragment(fragment);
        }
    }

    /**
     * 本地获取缓存图片
     *
     * @param imgPath
     */
    public static Bitmap getCachedBitmap(String imgPath) {
        return VolleyLoader.getInstance().getCachedBitmap(imgPath);
    }

    /**
     * 本地获取缓存图片
     * 
     * @param imgPath
     * @param outWidth
     * @param outHeight
     */
    public static Bitmap getCachedBitmap(String imgPath, int outWidth, int outHeight) {
        return VolleyLoader.getInstance().getCachedBitmap(imgPath, outWidth, outHeight);
    }

    /**
     * @param imgPath
     * @param url
     * @param listener
     * @see #volleyGetWh(IPluginVolleyLoaderListener, String, String, int, int, Object[])
     */
    public static void volleyGet(final IPluginVolleyLoaderListener listener, String url,
            final String imgPath, final Object... args) {

        // Delegates to volleyGetWh with width and height both 0, keeping the caller's listener and
        // varargs.
        volleyGetWh(listener, url, imgPath, 0, 0, args);
    }

    public static void share(String shareTitle, String shareDesc, String webUrl,String logoUrl) {
        // The book-list JSON builder is reused to describe a plain web page, with the fixed
        // strings exp and exp filling its last two fields. The callback has
        // setIsWxFriendSpecial(true) applied, and the share runs against the current activity.
        JSONObject jsonObject = BookListUtils.buildBookListJson(shareTitle, shareDesc, webUrl,
                logoUrl,"exp", "exp");
        ShareCallback shareCallback = new ShareCallback();
        shareCallback.setIsWxFriendSpecial(true);
        Share.getInstance().shareWeb(APP.getCurrActivity(), jsonObject, shareCallback);
    }
    public static void jumpIdea(ArrayMap<String, String> map) {
        // Rebuilds a NoteBook from string values. mUnique is always copied, even when absent,
        // while every other field is set only when its key is present. Numeric fields use the
        // standard parsers, so a malformed value such as mNotenums=abc throws
        // NumberFormatException before any page opens. Boolean.parseBoolean never throws; any text
        // other than true gives false.
        NoteBook noteBook = new NoteBook();
        noteBook.mUnique = map.get("mUnique");
        if(map.get("mBookName") != null){
            noteBook.mBookName =  map.get("mBookName");
        }
        if(map.get("mNotenums") != null){
            noteBook.mNotenums =Integer.parseInt(map.get("mNotenums"));
        }
        if(map.get("mMarknums") != null){
            noteBook.mMarknums = Integer.parseInt(map.get("mMarknums"));
        }
        if(map.get("mScaleNotenums") != null){
            noteBook.mScaleNotenums = Integer.parseInt(map.get("mScaleNotenums"));
        } 
        if(map.get("mTotalNoteNum") != null){
            noteBook.mTotalNoteNum = Integer.parseInt(map.get("mTotalNoteNum"));
        }
        if(map.get("mLastUpdateTime") != null){
            noteBook.mLastUpdateTime =Long.parseLong(map.get("mLastUpdateTime"));
        }
        if(map.get("mBookType") != null){
            noteBook.mBookType =Integer.parseInt(map.get("mBookType"));
        }
        if(map.get("mReadpostion") != null){
            noteBook.mReadpostion = map.get("mReadpostion");
        }
        if(map.get("mReadpercent") != null){
            noteBook.mReadpercent =Float.parseFloat(map.get("mReadpercent"));
        }
        if(map.get("mEdit") != null){
            noteBook.mEdit =Boolean.parseBoolean(map.get("mEdit"));
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("NoteBook", noteBook);
        // Opens the note list page through UrlRouter in a new activity for result, with request
        // code 5 and isLogin false. The left-push transition is then applied to the same current
        // activity.
        startActivityOrFragmentForResult(APP.getCurrActivity(),UrlRouter.buildPageUrl("BookNoteListFragment"), bundle, 5, false);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);

    }
    
    public static void startActivityOrFragment(Activity activity,String url, Bundle bundle) {
        UrlRouter.openUrl(activity,url, bundle);
    }

    /**
     * 获取图片模糊效果的bitmap
     * 
     * @param bkg
     * @return
     */
    public static Bitmap getBlurBitmap(Bitmap bkg, int multiple, int radius) {
        return ImageBlur.blurScaledBitmap(bkg, multiple, radius);
    }

    public static void setPauseOnScrollListener(AbsListView list) {
        // Installs the host's pause-on-scroll behaviour with no extra listener. Use the
        // two-argument form to chain a custom OnScrollListener.
        APP.setPauseOnScrollListener(list, null);
    }
    
    /**
     * 设置滑动状态变化监听器
     * 
     * @param list
     * @param listener
     *               自定义OnScrollListener监听器
     */
    public static void setPauseOnScrollListener(AbsListView list,
            AbsListView.OnScrollListener listener) {
        APP.setPauseOnScrollListener(list, listener);
    }
    
    public static void volleyGetWh(final IPluginVolleyLoaderListener listener, String url,
            final String imgPath, int outWidth, int outHeight, final Object... args) {
        // Nothing is requested when listener is null. Responses are filtered by cache key: only a
        // callback whose mCacheKey equals imgPath reaches the plugin. A success also needs a
        // non-null bitmap that has not been recycled. Results for another path, and errors with a
        // null error, are dropped without calling the listener.
        if (listener != null) {
            VolleyLoader.getInstance().get(url, imgPath, new ImageListener() {

                @Override
                public void onErrorResponse(ErrorVolley error) {
                    if (error != null && error.mCacheKey.equals(imgPath)) {
                        listener.onFail(args);
                    }
                }

                @Override
                public void onResponse(ImageContainer response, boolean imm) {

                    if (response.mBitmap != null && !response.mBitmap.isRecycled()
                            && response.mCacheKey.equals(imgPath)) {
                        listener.onSuccess(response.mBitmap, args);
                    }
                }
            }, outWidth, outHeight);
        }
    }

    public static void volleyGetWh(ImageListener listener, String requestUrl, String cacheFileName,
            int maxWidth, int maxHeight) {
        // Defaults the decode config to ARGB_8888, which uses four bytes per pixel.
        volleyGetWh(listener, requestUrl, cacheFileName, maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * 加载图片，
     *
     * @param listener
     * @param requestUrl
     * @param cacheFileName
     * @param maxWidth
     * @param maxHeight
     * @param config
     */
    @VersionCode(660)
    public static void volleyGetWh(ImageListener listener, String requestUrl, String cacheFileName,
            int maxWidth, int maxHeight, Bitmap.Config config) {
        // Unlike the plugin-listener overload, the host ImageListener is passed straight through.
        // It therefore sees every response without the cache-key filter; a null listener still
        // sends nothing.
        if (listener != null) {
            VolleyLoader.getInstance().get(requestUrl, cacheFileName, listener, maxWidth, maxHeight,
                    config);
        }
    }

    /**
     * @param listener
     * @param requestUrl
     * @param cacheFileName
     * @see #volleyGetWh(ImageListener, String, String, int, int)
     */
    @VersionCode(620)
    public static void volleyGetWh(ImageListener listener, String requestUrl, String cacheFileName) {
        volleyGetWh(listener, requestUrl, cacheFileName, 0, 0);
    }

    /**
     * @param rid
     * @return
     * @see VolleyLoader#get(android.content.Context, int)
     */
    public static Bitmap volleyGet(Context context, int rid) {
        return VolleyLoader.getInstance().get(context, rid);
    }

    /**
     * 根据本地书籍fileName来设置状态 是否正在cache down，非txt本地书籍加载状态显示
     * 
     * @param filePathName
     * @param failToastMsg 当下载时提示
     * @return true 有下载动作，阻止其他操作
     */
    public static boolean isBookItemDownloading(String filePathName, String failToastMsg) {
        // Checks the read-order cache first and DownloadManager second, and the first manager that
        // reports the file running wins. A paused task is restarted before the toast is shown.
        // True is returned so the caller stops its own action. An empty path, or a file neither
        // manager is running, returns false without a toast.
        if (!StringUtil.isEmpty(filePathName)) {
            if (ReadOrderTaskManager.getInstance().getCache().isRunning(filePathName)) {
                if (ReadOrderTaskManager.getInstance().getCache().isPaused(filePathName)) {
                    ReadOrderTaskManager.getInstance().getCache().startTask(filePathName);
                }
                APP.showToast(failToastMsg);
                return true;

            } else if (DownloadManager.getInstance().isRunning(filePathName)) {
                if (DownloadManager.getInstance().isPaused(filePathName)) {
                    DownloadManager.getInstance().startTask(filePathName);
                }
                APP.showToast(failToastMsg);
                return true;
            }
        }
        return false;
    }

    public static void setTitleIconToBookShelf(ImageView bookShelf, Context context,
            final BaseFragment currFragment) {

        // The home icon shows when the cover stack holds more than one fragment, or exactly one
        // fragment whose activity is not ActivityBookShelf. For example, a single fragment inside
        // ActivityBookShelf hides the icon, and so does a count of zero. currFragment must be
        // non-null, since its manager is read first.
        if (currFragment.getCoverFragmentManager().getFragmentCount() > 1
                || (currFragment.getCoverFragmentManager().getFragmentCount() == 1 && !(currFragment
                        .getActivity() instanceof ActivityBookShelf))) {
            bookShelf.setVisibility(View.VISIBLE);
            bookShelf.setImageResource(R.drawable.online_home_selector);
            bookShelf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Inside ActivityBookShelf the click clears the cover stack down to its base.
                    // In any other activity the whole activity is finished.
                    if (currFragment.getActivity() instanceof ActivityBookShelf) {
                        currFragment.getCoverFragmentManager().clearTop();
                    } else {
                        currFragment.getActivity().finish();
                    }
                }
            });
        } else {
            bookShelf.setVisibility(View.GONE);
        }
    }

    /**
     * 请求http
     * 
     * @param isReadCache
     * @param urlString
     * @param listenerHttp 监听返回
     * @param listenerCache
     * @param obj <code></code>if ((Integer) obj[0])<br>
     *      .....<br> else<br> ......<br> <code></code>
     */
    public static HttpChannelContainer getUrlString(boolean isReadCache, String urlString,
            final IPluginHttpListener listenerHttp, final IPluginHttpCacheListener listenerCache,
            final Object... obj) {

        // Returns null and sends no request when listenerHttp is null. Channel events are
        // forwarded with the caller's obj varargs appended, so the plugin can match each response
        // to its request.
        if (listenerHttp != null) {
            HttpChannel channel = new HttpChannel();
            channel.reset();
            channel.setEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpClientBase client, int what, Object hcd) {
                    listenerHttp.onHttpEvent(what, hcd, obj);
                }
            });
            channel.setCacheValidator(new CacheValidator() {
                @Override
                public boolean isCacheAvailable(String cacheFileName) {
                    // Cache is accepted only when a cache listener exists, isReadCache is true and
                    // that listener approves the file. With isReadCache false, the validator
                    // always refuses.
                    return listenerCache != null && isReadCache
                            && listenerCache.isCacheAvailable(cacheFileName, obj);
                }
            });
            // The request type is 11 when reading cache and 10 otherwise. The URL gets
            // appendURLParamNoSign's parameters, and 1 is passed as requestWithCache's third
            // argument.
            int type = 10;
            if (isReadCache) {
                type = 11;
            }
            channel.requestWithCache(URL.appendURLParamNoSign(urlString), type,
                    1);
            // The container keeps the channel so the caller can cancel the request in flight.
            return new HttpChannelContainer(channel);
        } else {
            return null;
        }
    }

    @VersionCode(620)
    public static void event(String topic, ArrayMap<String, String> dimensionValues, boolean enableOtherSDK, EventConfig config) {
		// Calls BEvent.event with null and false placed ahead of the caller's topic, dimensions,
		// SDK flag and config.
		BEvent.event(null, false, topic, dimensionValues, enableOtherSDK, config);
    }
    
    @VersionCode(640)
    public static void clickEvent(ArrayMap<String,String> dimensionValues ,boolean enableOtherSDK,EventConfig config) {
        BEvent.clickEvent(dimensionValues, enableOtherSDK, config);
    }
    
    @VersionCode(730)
    public static void clickEvent(EventMapData data) {
        Util.clickEvent(data);
    }
    
    @VersionCode(730)
    public static void showEvent(EventMapData data) {
        Util.showEvent(data);
    }
    
    @VersionCode(640)
    public static void showEvent(ArrayMap<String,String> dimensionValues ,boolean enableOtherSDK,EventConfig config) {
        BEvent.showEvent(dimensionValues, enableOtherSDK, config);
    }
    

    /**
     * 获取其他埋点事件的延迟上传时间
     *
     * @param i
     * @return
     */
    @VersionCode(620)
    public static long getCustomEventDelay(int i) {
        // Only key 2 has a stored value, read from uploadBookstoreDelay. Any other key, and any
        // stored value of zero or less, falls back to 300000. For example, key 2 with a stored
        // 60000 returns 60000, key 2 with nothing stored returns 300000, and key 7 returns 300000.
        long variable = 0;
        switch (i) {
            case 2:
                variable = SPHelper.getInstance().getLong("uploadBookstoreDelay", 0L);
                break;
        }
        if (variable <= 0) {
            variable = 300000L;
        }
        return variable;
    }

    @VersionCode(620)
    public static void event(String eventID, String customInfo, EventConfig config) {
        BEvent.event(eventID, customInfo, config);
    }

    /**
     * 请求http
     * 
     * @param requestType
     * @param urlString
     * @param listenerHttp 监听返回
     * @param listenerCache
     * @param obj <code></code>if ((Integer) obj[0])<br>
     *      .....<br> else<br> ......<br> <code></code>
     */
    @VersionCode(620)
    public static HttpChannelContainer getUrlString(final int requestType, String urlString,
            final IPluginHttpListener listenerHttp, final IPluginHttpCacheListener listenerCache,
            final Object... obj) {

        if (listenerHttp != null) {
            // Unlike the boolean overloads, this one logs the appended URL and hands it to the
            // listener in place of obj. The plugin therefore receives the final request URL as its
            // only extra argument.
            urlString = URL.appendURLParamNoSign(urlString);
            LOG.I("REQUEST_URL", urlString);
            final String url = urlString;
            HttpChannel channel = new HttpChannel();
            channel.reset();
            channel.setEventListener(new HttpEventListener() {

                @Override
                public void onHttpEvent(HttpClientBase client, int what, Object hcd) {
                    listenerHttp.onHttpEvent(what, hcd, url);
                }
            });
            channel.setCacheValidator(new CacheValidator() {

                @Override
                public boolean isCacheAvailable(String cacheFileName) {
                    // There is no isReadCache gate here: whenever a cache listener is given, it
                    // decides. requestType is passed to requestWithCache unchanged.
                    return listenerCache != null && listenerCache.isCacheAvailable(cacheFileName, obj);
                }
            });
            channel.requestWithCache(urlString, requestType, 1);
            return new HttpChannelContainer(channel);
        }
        return null;
    }

    @VersionCode(620)
    public static String getChannelId() {
        return Device.channelId;
    }

    @VersionCode(620)
    public static String getBookstoreConfigPath() {
        // The literal BookstoreConfig is appended straight onto the pluginwebdiff_config plugin
        // directory, with no separator inserted here.
        return PluginUtil.getPlugDir("pluginwebdiff_config") + "BookstoreConfig";
    }

    @VersionCode(620)
    public static String getPluginId() {
        // Returns Device.channelId, exactly as getChannelId does, so both methods give the same
        // string.
        return Device.channelId;
    }

    /**
     * 获取分享状态
     *
     * @return
     */
    @VersionCode(660)
    public static int getSharedStatus() {
        return Share.getInstance().getSharedStatus();
    }

    /**
     * 设置分享状态
     *
     * @param i
     */
    @VersionCode(660)
    public static void setSharedStatus(int i) {
        Share.getInstance().setSharedStatus(i);
    }

    /**
     * 请求http
     * 
     * @param isReadCache
     * @param urlString
     * @param listenerHttp 监听返回
     * @param listenerCache
     * @param obj <code></code>if ((Integer) obj[0])<br>
     *      .....<br> else<br> ......<br> <code></code>
     */
    public static HttpChannelContainer getUrlByteArray(boolean isReadCache, String urlString,
            final IPluginHttpListener listenerHttp, final IPluginHttpCacheListener listenerCache,
            final Object... obj) {

        // Same setup as the boolean form of getUrlString: type 11 with cache reading, 10 without,
        // and the same cache gate. The request, however, is issued through requestWithCacheAsync.
        if (listenerHttp != null) {
            HttpChannel channel = new HttpChannel();
            channel.reset();
            channel.setEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpClientBase client, int what, Object hcd) {
                    listenerHttp.onHttpEvent(what, hcd, obj);
                }
            });
            channel.setCacheValidator(new CacheValidator() {
                @Override
                public boolean isCacheAvailable(String cacheFileName) {
                    return listenerCache != null && isReadCache
                            && listenerCache.isCacheAvailable(cacheFileName, obj);
                }
            });
            int type = 10;
            if (isReadCache) {
                type = 11;
            }

            channel.requestWithCacheAsync(URL.appendURLParamNoSign(urlString), type,
                    1);
            return new HttpChannelContainer(channel);
        } else {
            return null;
        }
    }

    /**
     * 今日阅读时长
     * 
     * @return
     */
    public static long getTodayReadingTime() {
        return Util.getTodayReadingTime();
    }

    /**
     * 本地总阅读时长
     * 
     * @return
     */
    public static long getLocalAllReadingTime() {
        return Util.getLocalAllReadingTime();
    }

    /**
     * 获取Night Mode模式 透明度视图
     * 
     * @return
     */
    @VersionCode(610)
    public static View[] getNightShadowView(Activity activity) {
        View shadow = null;
        View brightness = null;
        // Scans the window's decor-view children and keeps the first NightShadowView found. The
        // second slot is never assigned, so the array always has length two with index 1 null.
        // Index 0 is null when no shadow view exists or activity is null.
        if (activity != null) {
            ViewGroup vg = (ViewGroup) activity.getWindow().getDecorView();
            int countV = vg.getChildCount();
            for (int i = 0; i < countV; i++) {
                View view = vg.getChildAt(i);
                if (view instanceof NightShadowView) {
                    shadow = view;
                    break;
                }
            }
        }
        return new View[] {
                shadow, brightness
        };
    }

    /**
     * 请求http
     * 
     * @param isReadCache
     * @param urlString
     * @param listenerHttp 监听返回
     * @param listenerCache
     * @param postString postdata 的String类型,用UTF-8 encode转化成byte数组
     * @param obj <code></code>if ((Integer) obj[0])<br>
     *      .....<br> else<br> ......<br> <code></code>
     * @throws UnsupportedEncodingException
     */
    public static HttpChannelContainer postUrlString(boolean isReadCache, String urlString,
            final IPluginHttpListener listenerHttp, final IPluginHttpCacheListener listenerCache,
            String postString, final Object... obj) throws UnsupportedEncodingException {

        // postString must not be null, because it is encoded to UTF-8 bytes for the body. The type
        // is 2 without cache reading and 11 with it. As in the GET forms, the validator refuses
        // cache unless isReadCache is true.
        if (listenerHttp != null) {
            HttpChannel channel = new HttpChannel();
            channel.reset();
            channel.setEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpClientBase client, int what, Object hcd) {
                    listenerHttp.onHttpEvent(what, hcd, obj);
                }
            });
            channel.setCacheValidator(new CacheValidator() {
                @Override
                public boolean isCacheAvailable(String cacheFileName) {
                    return listenerCache != null && isReadCache
                            && listenerCache.isCacheAvailable(cacheFileName, obj);
                }
            });
            int type = 2;
            if (isReadCache) {
                type = 11;
            }
            channel.postWithCache(URL.appendURLParamNoSign(urlString), postString.getBytes("UTF-8"),
                    type, 1);

            return new HttpChannelContainer(channel);
        } else {
            return null;
        }
    }

    /**
     * Hides the HttpChannel from plugins and exposes only cancellation. Instances come only from
     * the request helpers above, through the private constructor.
     */
    public static class HttpChannelContainer {
        private HttpChannel channel;

        private HttpChannelContainer(HttpChannel channel) {
            this.channel = channel;
        }

        public void cancel() {
            // cancel can be called repeatedly: the channel is cancelled once and then dropped, so
            // later calls do nothing.
            if (channel != null) {
                channel.cancel();
                this.channel = null;
            }
        }
    }

    public static interface IPluginHttpListener {
        public <T> void onHttpEvent(int what, Object hcd, Object... obj);
    }

    public static interface IPluginHttpCacheListener {
        <T> boolean isCacheAvailable(String cacheFile, Object... obj);
    }

    public static interface IPluginVolleyLoaderListener {
        void onSuccess(Bitmap bitmap, Object... obj);

        void onFail(Object... obj);
    }

    public static int getAppVersion() {
        return appVersion;
    }

    public static boolean isPackageInstalled(String packageName) {
        return ApkInstallUtil.isAppInstalled(APP.getAppContext(), packageName);
    }

    /**
     * 安装程序
     * 
     * @param apkName
     */
    public static boolean installPackage(String apkName) {
        ApkInstallUtil.installApk(APP.getAppContext(), apkName);
        // Always reports true once installApk has been called, regardless of what the installer
        // later does.
        return true;
    }

    /**
     * 构建一个应用自定义消息，添加到内部消息队列中
     * 
     * @param msgid 消息ID APP.MSG_xxxxx
     * @param msgdata 消息内容
     */
    public static void sendMessage(int msgid, String msgdata) {
        APP.sendMessage(msgid, msgdata);
    }

    /**
     * 获取Http请求 @param strUrl
     * 
     * @params boolean useCache 是否使用缓存
     */
    public static void startHttpGet(String strUrl, boolean useCache, final IHttpEvent l) {
        // Fetches through HttpCacheManager into the cache directory, passing useCache and true to
        // its get. Any response type other than Strings is reported as HTTP_EVENT_ON_ERROR with
        // the message error. Otherwise the data object goes to onHttpEventSuccess. l must not be
        // null, because the callback calls it without a check.
        HttpCacheManager.getInstance().get(strUrl, PATH.getCacheDir(), useCache, true,
                HttpCacheResponseType.Strings, new UIHttpCacheEventListener() {

                    @Override
                    public void onUIHttpEvent(String resource, String file, HttpCacheResponseType type,
                            Object data, UIHttpCacheEventListener.From from) {
                        if (type != HttpCacheResponseType.Strings)
                            l.onHttpEventError(HTTP_EVENT_ON_ERROR, "error");
                        else {
                            l.onHttpEventSuccess(data);
                        }
                    }
                }
                );
    }

    @Deprecated
    public static void startHttpPost(String strUrl, final IHttpEvent l) {
    }

    /**
     * @param plugDir
     */
    public static String getPlugDir(String plugDir) {
        return PluginUtil.getPlugDir(plugDir);
    }

    /**
     * getPlugDir("")
     * 
     * @return
     */
    public static String getPlugDir() {
        return PluginUtil.getPlugDir("");
    }

    /**
     * @param plugDir
     * @return
     */
    public static String getPlugLibsDir(String plugDir) {
        // The argument is ignored; PATH's inside-plugin path is returned for every value.
        return PATH.getInsidePluginPath();
    }

    /**
     * 本地搜索
     * 
     * @param key
     * @return
     */
    public static LocalSearchBookInfo[] searchLocalBook(String key) {
        // sortByKey is called after search for the same key, and its ordered matches become the
        // result. A null or empty list gives null rather than an empty array.
        SearchBookManager.getInstance().search(key);
        ArrayList<ShelfBook> searchbooks = SearchBookManager.getInstance().sortByKey(key);
        LocalSearchBookInfo[] infos = null;
        if (searchbooks != null && searchbooks.size() > 0) {
            infos = new LocalSearchBookInfo[searchbooks.size()];
            for (int i = 0; i < searchbooks.size(); i++) {
                ShelfBook bookholder = searchbooks.get(i);
                // A null entry is skipped, but its slot stays null, so the returned array can
                // contain null elements at those indexes.
                if (bookholder == null)
                    continue;
                LocalSearchBookInfo bookinfo = new LocalSearchBookInfo();
                // Shelf fields map across as stored: addTime becomes mID, uuid becomes mBookPath
                // and shortName becomes mCoverPath.
                bookinfo.mID = bookholder.addTime;
                bookinfo.mBookName = bookholder.bookName;
                bookinfo.mBookPath = bookholder.uuid;
                bookinfo.mCoverPath = bookholder.shortName;
                bookinfo.mType = bookholder.bookType;
                // A cartoon resource type, detected from totalSize, overrides the shelf type with
                // 28.
                if (CartoonUtil.isCartoonResType(bookholder.totalSize)) {
                    bookinfo.mType = 28;
                }
                bookinfo.mBookId = bookholder.bookId;
                bookinfo.mBookAuth = bookholder.author;
                // Download statuses 1, 2 and 3 copy through unchanged; 0 and any other value
                // become 4. For example, status 0 gives 4 and status 9 gives 4, while status 2
                // stays 2.
                switch (bookholder.bookDetail.downloadStatus) {
                    case 0:
                        bookinfo.mDownloadStatus = 4;
                        break;

                    case 1:
                        bookinfo.mDownloadStatus = 1;
                        break;

                    case 2:
                        bookinfo.mDownloadStatus = 2;
                        break;

                    case 3:
                        bookinfo.mDownloadStatus = 3;
                        break;
                    default:
                        bookinfo.mDownloadStatus = 4;
                        break;
                }
                bookinfo.mDownloadPercent = bookholder.bookDetail.progress;
                infos[i] = bookinfo;
            }
        }

        return infos;
    }

    /**
     * 返回书籍封面Drawable
     * 
     * @param bookinfo
     * @return
     */
    public static Drawable getLocalBookCover(LocalSearchBookInfo bookinfo) {
        Drawable coverDrawable = null;

         // The cover uses the default bitmap for the book's type with a BookStatus of 0. The last
         // flag is true only when mBookId is 0, and the book-type label is switched off after
         // construction.
         coverDrawable = new
         BookCoverDrawable(APP.getAppContext(), bookinfo.mBookName,
         bookinfo.mBookPath, BitmapUtil.getDefaultCover(bookinfo.mType),
         new BookStatus(0), false, false,
                 (byte) 3, bookinfo.mType, bookinfo.mBookId == 0);
         ((BookCoverDrawable) coverDrawable).setShowBookType(false);
        return coverDrawable;
    }

    /**
     * 扫码 fragment
     */
    public static void startCaptureActivity(Fragment fragment) {
        BookshelfUrlDispatcher.openCaptureFragment(fragment);
    }

    /**
     * 扫码
     */
    public static void startCaptureActivity(Activity activity) {
        BookshelfUrlDispatcher.openCaptureActivity(activity);
    }

    /**
     * 找到设置或请求封面图片相应区域
     */
    public static Drawable getCoverDrawable(Context context, final int defRes, String key,
            String filepath, String url) {
        // With no filepath given, the cache file is the MD5 of the url plus .jpg inside the cover
        // directory, so the same url always maps to the same file.
        if (TextUtils.isEmpty(filepath)) {
            String filename = MD5.getMD5(url);
            filepath = PATH.getCoverDir() + filename + ".jpg";
        }
        final String fileapth = filepath;
        final Bitmap defaultbitmap = VolleyLoader.getInstance().get(context, defRes,
                "pluginweb_search");

        // The default bitmap's width and height bound both the cache lookup and the network
        // decode, so the cover is sized to the placeholder. The default bitmap must therefore be
        // non-null.
        final int wid = defaultbitmap.getWidth();
        final int hei = defaultbitmap.getHeight();
        Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(fileapth, wid, hei);
        final DrawableCover drawable = new DrawableCover(context, null, defaultbitmap, bitmap, -1);
        // A valid cached bitmap is used at once. Otherwise a download starts, and the drawable is
        // updated later, but only if the response key matches this path. Download errors leave the
        // default image in place.
        if (BitmapUtil.isInvalid(bitmap)) {
            VolleyLoader.getInstance().get(url, fileapth, new ImageListener() {
                @Override
                public void onErrorResponse(ErrorVolley error) {
                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    if (!BitmapUtil.isInvalid(response.mBitmap)
                            && response.mCacheKey.equals(fileapth)) {
                        drawable.setCover(response.mBitmap);
                    }
                }

            }, wid, hei);
        }
        return drawable;
    }

    /**
     * 重载
     */
    public static Drawable getCoverDrawable(Context context, final int defRes, String key,
            String filepath, String url, Drawable coverDrawable, final View holdView) {
        if (TextUtils.isEmpty(filepath)) {
            String filename = MD5.getMD5(url);
            filepath = PATH.getCoverDir() + filename + ".jpg";
        }
        final Bitmap defaultbitmap = VolleyLoader.getInstance().get(context, defRes,
                "pluginweb_search");
        // This overload reads the cache without a size bound. It reuses a passed-in DrawableCover
        // by resetting its default bitmap, instead of allocating a new drawable.
        Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(filepath);
        final DrawableCover drawable;
        if (coverDrawable != null && coverDrawable instanceof DrawableCover) {
            drawable = (DrawableCover) coverDrawable;
            drawable.resetDefaultBitmap(defaultbitmap);
        } else {
            drawable = new DrawableCover(context, null, defaultbitmap, null, -1);
        }
        // mCoverPath is set before the request, and the response compares against cover.mCoverPath
        // when it arrives. If the same drawable is reused for another book in the meantime, the
        // older response no longer matches and is dropped.
        drawable.mCoverPath = filepath;
        if (BitmapUtil.isInvalid(bitmap)) {
            drawable.resetAnim(holdView);
            final DrawableCover cover = drawable;
            VolleyLoader.getInstance().get(url, drawable.mCoverPath, new ImageListener() {

                @Override
                public void onErrorResponse(ErrorVolley error) {
                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    if (!BitmapUtil.isInvalid(response.mBitmap)
                            && response.mCacheKey.equals(cover.mCoverPath)) {
                        cover.setCoverAnim(response.mBitmap, holdView);
                    }
                }
            });

        } else {
            drawable.setCover(bitmap);
        }
        return drawable;
    }

    /**
     * 打开书城web页面
     */
    public static void openWebView2Url(String url, int naviIndex, String rightStr) {
        // The url gets appendURLParam's common parameters before WebNavigator opens it together
        // with rightStr.
        WebNavigator.openUrlWithRightStr(appendURLParam(url), rightStr);
    }

    public static void openWebView2UrlInNewWeb(String url, final int naviIndex, final String rightStr) {
        // Does nothing without a current activity. The launch runs on that activity's UI thread.
        // Book status is cleared first, then ActivityWeb starts for result with request code 4099,
        // carrying url, naviIndex and rightStr extras, followed by the left-push transition.
        final String toUrl = appendURLParam(url);
        final Activity act = APP.getCurrActivity();
        if (act != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    APP.clearBookStatus();
                    Intent intent = new Intent(act, ActivityWeb.class);
                    intent.putExtra("url", toUrl);
                    intent.putExtra("naviIndex", naviIndex);
                    intent.putExtra("rightStr", rightStr);
                    act.startActivityForResult(intent, 4099);
                    Util.overridePendingTransition(act, R.anim.push_left_in, R.anim.push_left_out);

                }
            });
        }
    }

    /**
     * 打开本地书籍
     */
    public static void openLocalBook(LocalSearchBookInfo book, final ClearInvalidBookListener l) {
        if (book != null) {
            // The TXT browser is the default. CHM and HTML switch to the HTML browser, and PDF
            // switches to a class loaded from the PDF plugin. Office files leave through
            // OfficeManager without reaching openBook.
            Class c = Activity_BookBrowser_TXT.class;
            // A book with no path is resolved again by id through getLocalBook with an empty file
            // name. If that finds nothing, nothing is opened.
            if (TextUtils.isEmpty(book.mBookPath)) {
                book = PluginRely.getLocalBook(book.mBookId, "");
                if (book == null) {
                    return;// 没有本书
                }
            }
            if (FileItem.isCHM(book.mType) || FileItem.isHTML(book.mType)) {
                c = Activity_BookBrowser_HTML.class;
            } else if (FileItem.isPDF(book.mType)) {
                // A missing PDF plugin prompts installation and stops. When an update is pending,
                // a dialog is shown and the method returns at once; the user's choice is handled
                // later in the listener.
                if (!PluginManager.isInstall("pluginwebdiff_pdf")) {
                    FileOperationManager.getInstance().promptPdfPluginInstall(APP.getCurrActivity());
                    return;
                }
                if (SlideManager.getInstance().isPdfNeedUpdate()) {
                    String alert = APP.getString(R.string.tip_confirm_update_pdf);
                    final LocalSearchBookInfo fbook = book;
                    APP.showDialog(APP.getString(R.string.update_tip), alert, R.array.alert_btn_d,
                            new IDefaultFooterListener() {
                                @Override
                                public void onEvent(int buttonId, Object object) {
                                    // Button 1 does nothing, and button 11 starts the PDF plugin
                                    // flow. Any other button opens the book with the currently
                                    // installed plugin, through the same loadLastVersionDiffPlugin
                                    // and class-loading steps as the no-update branch.
                                    switch (buttonId) {
                                        case 1:
                                            break;

                                        case 11:
                                            Plugin.startPluginPDF(APP.getCurrActivity());
                                            break;

                                        default:
                                            try {
                                                PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_pdf");
                                                Class<?> c = IreaderApplication.getInstance()
                                                        .getClassLoader()
                                                        .loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
                                                FileOperationManager.getInstance()
                                                        .openBook(APP.getCurrActivity(), fbook.mType, fbook.mBookPath, c.asSubclass(Activity.class));
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                            break;
                                    }
                                }
                            }, null);
                    return;
                } else {
                    // With no pending update, the latest plugin version is loaded and its activity
                    // class is looked up through the application class loader. Any failure is
                    // printed, and the book is not opened.
                    try {
                        PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_pdf");
                        Class<?> ActivityPDF_CLS = IreaderApplication.getInstance().getClassLoader()
                                .loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
                        c = ActivityPDF_CLS;
                    } catch (Throwable e) {
                        e.printStackTrace();
                        return;
                    }
                }
            } else if (FileItem.isOffice(book.mType)) {
                // Office files open only through OfficeManager, with 4 as its second argument,
                // when the plugin reports installed for version 0.0. Otherwise the host's install
                // dialog is shown.
                AbsPlugin plugin = PluginFactory.createPlugin("plugin_office");
                if (!plugin.isInstall(0.0, false)) {
                    BookshelfUrlDispatcher.showOfficePluginDialog();
                    return;
                } else {
                    OfficeManager.openFile(book.mBookPath, 4);
                    return;
                }
            }
            // Before opening, the soft keyboard is hidden from the current activity's decor view
            // when the input method is active. Failures here are printed and do not stop the open.
            if (APP.getCurrActivity() != null) {
                try {
                    InputMethodManager imm = (InputMethodManager) APP.getCurrActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(
                                APP.getCurrActivity().getWindow().getDecorView().getWindowToken(), 2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            FileOperationManager.getInstance().openBook(APP.getCurrActivity(), book.mType,
                    book.mBookPath, c);
        }

    }

    /**
     * 使用DownloadManager 下载书籍
     */
    public static void downloadEbk3(int bookID, String path, int fileLenth, String url,
            boolean downBook, HashMap<String, Object> param) {
        DownloadManager.getInstance().addDownload(bookID, path, fileLenth, url, downBook, param);
    }

    /**
     * 获取LocalSearchBookInfo 本地书籍
     * @param bid
     * @param fileName
     * @return
     */
    public static LocalSearchBookInfo getLocalBook(int bid, String fileName) {
        // Returns null when the id is unknown and no file named fileName exists under the book
        // directory. It also returns null when the record exists but has neither a download entry
        // nor a file on disk. A match on the file alone carries just its path and status 4.
        LocalSearchBookInfo localBookInfo = new LocalSearchBookInfo();
        BookItem book = DBAdapter.getInstance().queryBookID(bid);
        if (book == null) {
            if (!TextUtils.isEmpty(fileName)) {
                String path = PATH.getBookDir() + fileName;
                if (FILE.isExist(path)) {
                    localBookInfo.mBookPath = path;
					localBookInfo.mDownloadStatus = 4;
                    return localBookInfo;
                }
            }
            return null;// 没有本书
        } else {
            localBookInfo.mBookName = book.mName;
            localBookInfo.mBookPath = book.mFile;
            localBookInfo.mCoverPath = book.mCoverPath;
            localBookInfo.mID = book.mID;
            localBookInfo.mType = book.mType;
            localBookInfo.mBookId = book.mBookID;
            
            // Cartoon resources count as status 4 without consulting DownloadManager. Otherwise an
            // existing download entry supplies percent and status. Without an entry, the file must
            // exist on disk, and it is then returned with status 4.
            if (CartoonUtil.isCartoonResType(book.mDownTotalSize)) {
                localBookInfo.mDownloadStatus = 4;
                
            } else {
                DOWNLOAD_INFO info = DownloadManager.getInstance().getDownloadInfo(book.mFile);
                if (info != null) {
                    localBookInfo.mDownloadPercent = (float) info.mPercentage;
                    localBookInfo.mDownloadStatus = info.downloadStatus;
                    
                } else {
                    if (!FILE.isExist(book.mFile)) {
                        return null;// 没有本书
                    }
                    localBookInfo.mDownloadStatus = 4;
                }
            }
        }
        return localBookInfo;
    }

    /**
     * 获得屏幕宽度
     * @return
     */
    public static int getDisplayWidth() {
        return DeviceInfor.DisplayWidth();
    }

    /**
     * 获得屏幕高度
     * @return
     */
    public static int getDisplayHeight() {
        return DeviceInfor.DisplayHeight();
    }

    /**
     * 下载状态改变监听
     */
    public static void setBookDownloadStatusChangedListener(JsonCallback listener) {
        DownloadReceiver.getInstance().setCallback(listener);
    }

    /**
     * 事件统计
     * @param function
     * @param Value
     */
    public static void event(String function, int Value) {
        BEvent.event(function, Value);
    }

    /**
     * 事件统计
     * @param function
     * @param Value
     */
    public static void event(String function, String Value) {
        BEvent.event(function, Value);
    }

    /**
     * 通用点击/展示统计接口
     * @param function
     * @param map
     * @param isClick
     */
    public static void event(String function, HashMap<String, String> map, boolean isClick) {
        // isClick picks between clickEvent and showEvent. Both pass the map with true and a null
        // config.
        if (isClick) {
            BEvent.clickEvent(map, true, null);

        } else {
            BEvent.showEvent(map, true, null);
        }
    }

    @VersionCode(650)
    public static void oldEvent(String function, HashMap<String, String> map, boolean otherSDK) {
        BEvent.event(function, map, otherSDK);
    }

    @Deprecated
    @VersionCode(640)
    public static void netEvent(String topic, ArrayMap<String, Object> dimensionValue) {
        BEvent.eventObject(topic, dimensionValue);
    }

    
    @VersionCode(720)
    public static void netEvent(HashMap<String, Object> values, boolean isClick) {
        // isClick selects the user-click topic; otherwise the shown topic is used, with the same
        // value map either way.
        if (isClick) {
            BEvent.eventObjectNew(TopicNames.USER_CLICK_TOPIC, values);
        } else {
            BEvent.eventObjectNew(TopicNames.USER_SHOWN_RT_TOPIC, values);
        }
    }
    
    /**
     * 登录/注册
     */
    public static void login(Fragment f, int requestNum) {
        // Does nothing without a current activity. The login activity is tagged as launched by
        // search. With a fragment, the result returns to that fragment under requestNum; without
        // one, it returns to the current activity. The bottom-in transition follows either way.
        if (APP.getCurrActivity() != null) {
            Intent intent = new Intent(APP.getCurrActivity(), LoginActivity.class);
            intent.putExtra("LauncherBy",LauncherByType.SEARCH);
            if (f == null) {
                APP.getCurrActivity().startActivityForResult(intent, requestNum);
            } else {
                f.startActivityForResult(intent, requestNum);
            }
            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in,
                    R.anim.options_panel_out);
        }
    }

    /**
     * 查询本地书籍信息
     * @param fuzzyKey
     * @param showStrName
     * @param showDecribe
     * @return
     */
    public static ArrayList<BookExtraInfo> getLocalBookInfo(String fuzzyKey, String showStrName,
            String showDecribe) {
        return DBAdapter.getInstance().getBookExtraInfos(fuzzyKey, showStrName, showDecribe);
    }

    /**
     * 获得本地数据库存在及排序情况
     * @param key
     * @return
     */
    public static String getLocalBookSortInfosByFuzzyKey(String key) {
        return DBAdapter.getInstance().getBookExtraSortInfosByFuzzyKey(key);
    }

    public static boolean isDebug() {
        // Hard-coded false; no build flag is read.
        return false;
    }

    public static String getHostVersion() {
        // Returns the same value as getP3.
        return Device.getP3();
    }

    /**
     * FastJSON替换原json操作 JSONObject JSONArray
     */
    @Deprecated
    public static final <T> T parseObject(String string, Class<T> clz)
            throws JSONCodeException, JSONException {
        // parseObject and parseArray call the FastJSON library directly, while jsonToObject and
        // jsonToArray below go through the host's JsonUtil instead.
        return JSON.parseObject(string, clz);
    }

    /**
     * FastJSON替换原json操作 JSONObject JSONArray
     */
    @Deprecated
    public static final <T> List<T> parseArray(String string, Class<T> clz)
            throws JSONCodeException, JSONException {
        return JSON.parseArray(string, clz);
    }

    public static final <T> T jsonToObject(String string, Class<T> clz)
            throws JSONCodeException, JSONException {
        return JsonUtil.fromJson(string, clz);
    }

    public static final <T> List<T> jsonToArray(String string, Class<T> clz)
            throws JSONCodeException, JSONException {
        return JsonUtil.parseList(string, clz);
    }

    /**
     * 获取封面保存目录
     *
     * @return String
     */
    public static String getCoverDir() {
        return PATH.getCoverDir();
    }

    /**
     * 获取缓存目录
     *
     * @return String
     */
    public static String getCacheDir() {
        return PATH.getCacheDir();
    }

    /**
     * 获取用户偏好
     *
     * @return
     */
    public static String[] getUserPrefs() {
        return UserPrefsConfig.USER_PREFS;
    }

    /**
     * md5接口
     *
     * @param s
     * @return
     */
    public static String getMD5(String s) {
        return MD5.getMD5(s);
    }

    public static String getMD5(byte[] bytes) {
        return MD5.getMD5(bytes);
    }

    /**
     * 获取主题背景
     * @return
     */
    @VersionCode(630)
    public static Drawable getThemeBackground() {
        return ThemeUtil.getThemeBackground();
    }

    @VersionCode(630)
    public static int getStatusBarCoverColor() {
        return StatusBarHelper.getStatusBarCoverColor();
    }

    @VersionCode(630)
    public static Drawable getStatusBarBackground() {
        return ThemeUtil.getStatusBarBackground();
    }

    /**
     * 获取当前资源id的Drawable
     * @param resId
     * @return
     */
    @VersionCode(630)
    public static Drawable getDrawable(int resId) {
        return ThemeManager.getInstance().getDrawable(resId);
    }

    /**
     * 获取当前资源id的color
     * @param resId
     * @return
     */
    @VersionCode(630)
    public static int getColor(int resId) {
        return ThemeManager.getInstance().getColor(resId);
    }

    /**
     * 获取当前资源id的dimen
     * @param resId
     * @return
     */
    public static int getDimen(int resId) {
        return ThemeManager.getInstance().getDimensionPixelSize(resId);
    }

    /**
     * 查询本地书架的书籍是否存在
     *
     * bookId int, type int
     * @return boolean
     */
    @VersionCode(640)
    public static boolean isExistInBookshelf(int type, int bookId) {
        return DBAdapter.getInstance().queryBookIDIsExist(bookId, type);
    }

    @VersionCode(650)
    public static boolean isExistInBookshelf(String filePath) {
        // Checks existence by file path alone. The next overload narrows the query with the book
        // id as well.
        return DBAdapter.getInstance().queryBook(filePath) != null;
    }

    @VersionCode(650)
    public static boolean isExistInBookshelf(String filePath, String bookId) {
        return DBAdapter.getInstance().queryBook(filePath, bookId) != null;
    }

    /**
     * 添加到本地书架
     *
     * @return false
     */
    @VersionCode(640)
    public static boolean add2Bookshelf(HashMap<String, String> params) {
        // Always returns false, even after the book has been handed to VoiceAlbumCache. Only voice
        // types 26 and 27 are acted on. A missing or non-numeric type throws inside the try and is
        // printed, so no exception reaches the caller. For example, type 26 adds through
        // VoiceAlbumCache and type 1 is ignored.
        if (params != null) {
            try {
                String typeStr = params.get("type");
                int type = Integer.parseInt(typeStr);
                switch (type) {
                    case BOOKTYPE_VOICE:
                    case BOOKTYPE_VOICE2:
                        VoiceAlbumCache.addBookToShelf(type, params);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 订购章节
     *
     * type int, int bookId, int chapterId
     */
    @VersionCode(640)
    public static void order(int type, int bookId, int chapterId, boolean isAuto, OnOrderListener callback) {
        // Wraps the single chapter in a list and calls the batch form with fromPage set to detail.
        // It passes false for the batch form's isAuto parameter and passes this method's isAuto as
        // the batch form's isDialog.
        ArrayList<Integer> chapterIds = new ArrayList<Integer>();
        chapterIds.add(chapterId);
        order(type, bookId, "detail",chapterIds,false, isAuto,callback);
    }

    @VersionCode(640)
    public static void feeAsync(int bookId, int chapterId, int action, ProxyVoiceActionCallback callback) {

    }

    /**
     * 批量增强版fee接口
     *
     * @param type    书籍类型
     * @param bookID  书籍id
     * @param chapterIdList 章节ID信息
     * @param fromPage 从哪个页面触发了订购
     * @param feeStage 订购方式
     * @param isFeeAll 是否批量购买
     * @param nextchapterId 下一章id
     * @param listener
     */
    @VersionCode(710)
    public static void feeAsync(final int type,final int bookID,final ArrayList<Integer> chapterIdList,final String fromPage,final int feeStage,final boolean isFeeAll,final int nextchapterId,final ActionCallback<AssetInfo> listener) {
        // Queues the request on DrasaLiaHelper. The listener receives the resulting AssetInfo
        // directly, without the Bundle conversion used for the proxy callbacks.
        DrasaLiaHelper.getInstance().enqueueRequest(type, bookID, chapterIdList,fromPage, feeStage, isFeeAll, nextchapterId, listener);
    }

    @VersionCode(640)
    public static interface OnOrderListener {
        void onSuccess(int bookId, int chapterId);

        void onFail(int bookId, int chapterId);
    }

    /**
     * Batch listeners receive the whole AssetInfo as a Bundle. Because this interface extends
     * OnOrderListener, dispatching code has to test for it first.
     */
    @VersionCode(710)
    public static interface OnBatchOrderListener extends OnOrderListener {
        void onSuccess(int bookId, Bundle data);
        void onFail(int bookId, Bundle data);
    }

    @VersionCode(710)
    public static void order(int type, int bookId,final String fromPage,ArrayList<Integer> chapterIds,boolean isAuto, boolean isDialog, final OnOrderListener callback) {
        // Only types 26 and 27 are handled; any other type returns without a request, and the
        // callback is never called. The request goes to DrasaLiaHelper with fee stage 0, isAuto in
        // the isFeeAll position and 0 as the next chapter id, following feeAsync's argument order.
        switch (type) {
            case 26:
            case 27:
                ActionCallback<AssetInfo> callBaceFee = new ActionCallback<AssetInfo>() {
                    @Override
                    public void onActionCancel(AssetInfo data) {
                        // OnBatchOrderListener is tested before OnOrderListener, because every
                        // batch listener is also an order listener. A null callback matches
                        // neither test and is skipped.
                        if(callback instanceof OnBatchOrderListener){
                            ((OnBatchOrderListener)callback).onFail(bookId,AssetInfo.toBundle(data));
                        }else if(callback instanceof OnOrderListener){
                            callback.onFail(bookId,data.getChapterId());
                        }

                    }

                    @Override
                    public void onActionSuccess(AssetInfo data) {
                        if(callback instanceof OnBatchOrderListener){
                            ((OnBatchOrderListener)callback).onSuccess(bookId,AssetInfo.toBundle(data));
                        }else if(callback instanceof OnOrderListener){
                            callback.onSuccess(bookId,data.getChapterId());
                        }

                    }

                    @Override
                    public void onActionFailed(AssetInfo data) {
                        // When the failure message contains the Chinese word for network, a
                        // connection toast is shown before the callback is told of the failure.
                        if(data!=null && data.error!=null ){
                            String msg = data.error.getLocalizedMessage();
                            if(msg!=null && msg.contains("网络")){
                                showToast("请检查网络连接是否正常");
                            }
                        }

                        if(callback instanceof OnBatchOrderListener){
                            ((OnBatchOrderListener)callback).onFail(bookId,AssetInfo.toBundle(data));
                        }else if(callback instanceof OnOrderListener){
                            callback.onFail(bookId,data.getChapterId());
                        }

                    }
                };
                DrasaLiaHelper.getInstance().enqueueRequest(type,bookId,chapterIds,fromPage, 0, isAuto, 0, callBaceFee);
                break;
        }
    }


    @VersionCode(710)
    public static void setSpeed(float speed) {
        // The speed change goes to VoiceService as an intent with a speed extra. getSpeed, in
        // contrast, reads VoicePlayManager directly.
        Context context = IreaderApplication.getInstance();
        Intent intent = new Intent(context, VoiceService.class);
        intent.putExtra("speed", speed);
        intent.setAction("com.torbedor.ireader.voice.speed");
        context.startService(intent);
    }

    @VersionCode(710)
    public static float getSpeed() {
        return VoicePlayManager.getInstance().getSpeed();
    }

    @VersionCode(710)
    public static interface OnChapterLoadListener {
        void onFinish(int sort, int id, String name, List chapters);

        void onError(Exception e);

    }

    /**
     * 请求电台曲目
     *
     * @param type
     * @param id
     * @param sort
     * @param cacheType
     * @param callback
     */
    @VersionCode(710)
    public static void loadChapterList(int type,final int id, int sort,int cacheType,final OnChapterLoadListener callback,int firstFromNet) {
        // Only the two voice types are loaded. Any other type returns without calling back, so
        // callers waiting on onFinish or onError get neither.
        switch (type) {
            case BOOKTYPE_VOICE:
            case BOOKTYPE_VOICE2:
                VoiceAlbumCache.loadChapterList(type,id,sort,cacheType,callback,firstFromNet);
                break;
        }
    }


    /**
     * 设置播放列表
     * @param lists
     * @param bookName
     */
    @VersionCode(710)
    public static void setPlaylist(List lists,String bookName){
        // The list is cast to ArrayList for the intent extra. A List of another kind throws inside
        // the try, and then only the service update is skipped. VoicePlayManager is updated
        // directly in every case.
        try {
            Context context = IreaderApplication.getInstance();
            Intent intent = new Intent(context, VoiceService.class);
            intent.putExtra("list", (ArrayList) lists);
            intent.putExtra("name",bookName);
            intent.setAction("com.torbedor.ireader.voice.setplaylist");
            context.startService(intent);
        }catch (Exception e){
            e.printStackTrace();
        }

        VoicePlayManager.getInstance().setPlaylist(lists,bookName);
    }

    @VersionCode(710)
    public static int getProgramCounts(int type, int id){
        return VoiceAlbumCache.getChapterCount(type,id);
    }

    @VersionCode(720)
    public static void setPlayerPauseDelay(int delay){
        VoicePlayManager.getInstance().setAudioDelay(delay);
    }

    @VersionCode(710)
    public static void seekBy(int bookId, int audioId, int type, int seek) {
        // Builds a seek task with percent -1 and the relative seek amount, then hands it to
        // VoiceService through the seekby action.
        ChapterBean task = new ChapterBean();
        task.mBookId = bookId;
        task.mChapterId = audioId;
        task.mType = type;
        task.seekBy = seek;
        task.percent = -1;

        Context context = IreaderApplication.getInstance();
        Intent intent = new Intent(context, VoiceService.class);
        intent.putExtra("task", task);
        intent.setAction("com.torbedor.ireader.voice.seekby");
        context.startService(intent);
    }

    /**
     * 暂停播放
     */
    @VersionCode(640)
    public static void pauseBookClub() {
        // Only clears DrasaLiaHelper's resume state. Unlike pause, no intent is sent to
        // VoiceService here.
        DrasaLiaHelper.getInstance().clearResumeState();
    }

    /**
     * 开始播放
     */
    @VersionCode(640)
    public static void resumeBookClub(int bookId) {
        // Resumes with chapter -1, the album type and isPlayerResume set to true.
        resumeBookClub(bookId,-1,TYPE_ALBUM,true);
    }

    /**
     * 开始播放
     */
    @VersionCode(720)
    public static void resumeBookClub(int bookId,int chapterId, int type,boolean isPlayerResume) {
        DrasaLiaHelper.getInstance().onPlayerResume(bookId,chapterId, type,isPlayerResume);
    }

    /**
     * Host-side media listener shared by every plugin listener. Each event is forwarded to every
     * entry of playStateListeners. ChapterBean tasks are converted to a Bundle separately for each
     * listener, so each listener gets its own Bundle.
     */
    @VersionCode(640)
    private static MediaListenerAdapter playerStateCallback = new MediaListenerAdapter() {

        @Override
        public void onPlayerStateChanged(ChapterBean task,String bookName, int state) {
            for (OnPlayStateChangedListener listener : playStateListeners) {
                Bundle bundle = task.bean2Bundle();
                listener.onPlayerStateChanged(bundle, state);
            }
        }

        // This overload and the two-argument loadPlayTaskerFinish carry no @Override annotation,
        // but forward events exactly like their annotated counterparts.
        public void onPlayerStateChanged(ChapterBean task,int state) {
            for (OnPlayStateChangedListener listener : playStateListeners) {
                Bundle bundle = task.bean2Bundle();
                listener.onPlayerStateChanged(bundle, state);
            }
        }

        @Override
        public void onMediaError(int bookId, int who, Exception e) {
            for (OnPlayStateChangedListener listener : playStateListeners) {
                listener.onMediaError(bookId, who, e);
            }
        }

        @Override
        public void onMediaParepared(ChapterBean task, int duration) {
            for (OnPlayStateChangedListener listener : playStateListeners) {
                Bundle bundle = task.bean2Bundle();
                listener.onMediaParepared(bundle, duration);
            }
        }

        @Override
        public void cancel(int bookId, int audioId) {
            for (OnPlayStateChangedListener listener : playStateListeners) {
                listener.cancel(bookId, audioId);
            }

        }

        @Override
        public void loadPlayTasker(int bookId, int audioId) {
            for (OnPlayStateChangedListener listener : playStateListeners) {
                listener.loadPlayTasker(bookId, audioId);
            }
        }

        @Override
        public void loadPlayTaskerFinish(ChapterBean task,String bookName) {
            for (OnPlayStateChangedListener listener : playStateListeners) {
                Bundle bundle = task.bean2Bundle();
                listener.loadPlayTaskerFinish(bundle);
            }
        }

        public void loadPlayTaskerFinish(ChapterBean task) {
            for (OnPlayStateChangedListener listener : playStateListeners) {
                Bundle bundle = task.bean2Bundle();
                listener.loadPlayTaskerFinish(bundle);
            }
        }

        @Override
        public void loadFeeTasker(ChapterBean task) {
            for (OnPlayStateChangedListener listener : playStateListeners) {
                Bundle bundle = task.bean2Bundle();
                listener.loadFeeTasker(bundle);
            }
        }

        @Override
        public void onBufferingProgressChanged(ChapterBean task, int percent) {
            for (OnPlayStateChangedListener listener : playStateListeners) {
                Bundle bundle = task.bean2Bundle();
                listener.onBufferingProgressChanged(bundle, percent);
            }
        }

        @Override
        public void onPlayPositionChanged(ChapterBean task, int position) {
            for (OnPlayStateChangedListener listener : playStateListeners) {
                Bundle bundle = task.bean2Bundle();
                listener.onPlayPositionChanged(bundle, position);
            }
        }

    };

    @VersionCode(640)
    public static interface OnPlayStateChangedListener {

        void onPlayerStateChanged(Bundle task, int state);

        void onMediaError(int id, int who, Exception e);

        void onMediaParepared(Bundle task, int duration);

        void cancel(int bookId, int audioId);

        void loadPlayTasker(int bookId, int audioId);

        void loadPlayTaskerFinish(Bundle task);

        void loadFeeTasker(Bundle task);

        void onBufferingProgressChanged(Bundle task, int percent);

        void onPlayPositionChanged(Bundle task, int position);
    }

    /**
     * A plain ArrayList: the same listener added twice is called twice per event, and each
     * removePlayStateCallback call removes only the first occurrence.
     */
    @VersionCode(640)
    private static ArrayList<OnPlayStateChangedListener> playStateListeners = new ArrayList<>();

    /**
     * 添加判断播放状态监听
     *
     * @param listener
     */
    @VersionCode(640)
    public static void addPlayStateCallback(OnPlayStateChangedListener listener) {
        // playerStateCallback is registered with VoicePlayManager on every add, before the plugin
        // listener is stored. Removal only takes the plugin listener out of the list and leaves
        // the host registration in place.
        VoicePlayManager.getInstance().addCallback(playerStateCallback);
        playStateListeners.add(listener);
    }

    /**
     * 移除判断播放状态监听
     *
     * @param listener
     */
    @VersionCode(640)
    public static void removePlayStateCallback(OnPlayStateChangedListener listener) {
        playStateListeners.remove(listener);
    }

    /**
     * 添加下载状态监听
     *
     * @param callback
     */
    @VersionCode(640)
    public static void addDownloadStateCallback(OnDownloadStateChangedListener callback) {
        // Download observers are kept by BatchDownloaderManager itself rather than in a field of
        // this class.
        BatchDownloaderManager.instance().addDownloadObserver(callback);
    }

    /**
     * 移除下载状态监听
     *
     * @param callback
     */
    @VersionCode(640)
    public static void removeDownloadStateCallback(OnDownloadStateChangedListener callback) {
        BatchDownloaderManager.instance().removeDownloadObserver(callback);
    }

    /**
     * 获取当前正在播放的书籍信息
     *
     * @return int[]
     */
    @VersionCode(640)
    public static int[] getCurrentPlayBookClub() {
        VoicePlayManager controller = VoicePlayManager.getInstance();

        // The array length depends on the state. Any state other than 3 (PLAYING) gives {0, 0}.
        // State 3 with a player gives {bookId, chapterId, type}, and state 3 without a player
        // gives {0, 0, 0}. Callers must check the length before reading index 2.
        int type = controller.getPlayerState();
        if (type != 3) {
            return new int[] {
                    0, 0
            };
        }
        if (controller.player != null) {
            return new int[] {
                    controller.currentChapter.mBookId, controller.currentChapter.mChapterId
                    , controller.currentChapter.mType
            };
        }

        return new int[] {
                0, 0, 0
        };
    }

    /**
     * 获取当前播放task
     *
     * @return bundle
     */
    @VersionCode(640)
    public static Bundle getCurPlayTaskerClub() {
        ChapterBean task = VoicePlayManager.getInstance().getCurrentChapter();
        // Returns null when there is no current chapter; otherwise a fresh Bundle built from it.
        return task != null ? task.bean2Bundle() : null;
    }

    /**
     * 获取当前播放状态
     *
     * @return int
     */
    @VersionCode(640)
    public static int getPlayStateClub() {
        return VoicePlayManager.getInstance().getPlayerState();
    }

    /**
     * 显示进度对话框
     *
     * @param activity
     * @param info
     */
    @VersionCode(640)
    public static void showProgressDialog(Activity activity, String info) {
        // An ActivityBase shows its own dialog. Any other activity, including null, falls back to
        // the application-wide dialog; hideProgressDialog below follows the same split.
        if (activity instanceof ActivityBase) {
            ((ActivityBase) activity).showProgressDialog(info);
        } else {
            APP.showProgressDialog(info);
        }
    }

    /**
     * 隐藏进度对话框
     *
     * @param activity
     */
    @VersionCode(640)
    public static void hideProgressDialog(Activity activity) {
        if (activity instanceof ActivityBase) {
            ((ActivityBase) activity).hideProgressDialog();
        } else {
            APP.hideProgressDialog();
        }
    }


    /**
     * Plugin sleep-timer listeners, fed by the single SleepTimer callback registered in the static
     * block below. Because this is an ArrayList, a listener added twice receives each tick twice.
     */
    @VersionCode(640)
    private static ArrayList<ProxyAlarmClockCallback> alarmClockCallbacks = new ArrayList<>();

    /**
     * 添加时钟监听
     *
     * @param callback
     */
    @VersionCode(640)
    public static void addClockTimerCallback(ProxyAlarmClockCallback callback) {
        alarmClockCallbacks.add(callback);
    }

    /**
     * 移除时钟监听
     *
     * @param callback
     */
    @VersionCode(640)
    public static void removeClockTimerCallback(ProxyAlarmClockCallback callback) {
        alarmClockCallbacks.remove(callback);
    }

    static {
        // Runs once when the class initialises, so the SleepTimer bridge exists before any plugin
        // adds a listener. Each tick and the finish are forwarded to every listener present at
        // that moment.
        SleepTimer.getInstance().addCallback(new SleepTimer.TimerCallback() {

            @Override
            public void clockTimer(long time) {
                for (ProxyAlarmClockCallback alarmClockCallback : alarmClockCallbacks) {
                    alarmClockCallback.clockTimer(time);
                }
            }

            @Override
            public void clockTimerFinish() {
                for (ProxyAlarmClockCallback alarmClockCallback : alarmClockCallbacks) {
                    alarmClockCallback.clockTimerFinish();
                }
            }
        });
    }

    @VersionCode(640)
    public static interface ProxyAlarmClockCallback {
        void clockTimer(long time);

        void clockTimerFinish();
    }
    /**
     * 播放音频
     *
     * @param bookId  书id
     * @param bookName 书名
     * @param audioId  音频id
     * @param audioName 音频名
     * @param type        音频类型
     */
    @VersionCode(710)
    public static void play(int bookId, String bookName, int audioId, String audioName, int type) {
        // Returns without playing when inside the quick-click window. Otherwise a task with
        // percent -1 is sent to VoiceService through the play action, with showDialog false.
        if (Util.inQuickClick()) {
            return;
        }

        ChapterBean task = new ChapterBean();
        task.mBookId = bookId;
        task.mBookName = bookName;
        task.mChapterId = audioId;
        task.mChapterName = audioName;
        task.mType = type;
        task.percent = -1;

        Context context = IreaderApplication.getInstance();
        Intent intent = new Intent(context, VoiceService.class);
        intent.putExtra("task", task);
        intent.putExtra("showDialog",false);
        intent.setAction("com.torbedor.ireader.voice.play");
        context.startService(intent);
    }


    @VersionCode(710)
    public static void play(int bookId, int audioId, boolean checkNetWork, float progress, int type,boolean playFree) {
        if (Util.inQuickClick()) {
            return;
        }
        // This form sets the start position from progress and carries checkNet and playFree on the
        // task. It shares the quick-click guard and the play action with the other overload.
        ChapterBean task = new ChapterBean();
        task.mBookId = bookId;
        task.mChapterId = audioId;
        task.checkNet = checkNetWork;
        task.percent = progress;
        task.mType = type;
        task.playFree = playFree;

        // 获取 VoiceService 启动 play
        Context context = IreaderApplication.getInstance();
        Intent intent = new Intent(context, VoiceService.class);
        intent.putExtra("task", task);
        intent.putExtra("showDialog",false);
        intent.setAction("com.torbedor.ireader.voice.play");
        context.startService(intent);
    }

    /**
     * 播放音频
     *
     * @param bookId                           书id
     * @param audioId                          音频id
     * @param checkNetWorkAndSubscribeClub 检测网络标记
     * @param progress                         起始进度
     */
    @VersionCode(640)
    public static void play(int bookId, int audioId, boolean checkNetWorkAndSubscribeClub, float progress) {
        // Uses the album type, with playFree false.
        play(bookId, audioId, checkNetWorkAndSubscribeClub, progress, TYPE_ALBUM,false);
    }

    /**
     * 播放音频
     *
     * @param bookId                           书id
     * @param audioId                          音频id
     * @param checkNetWorkAndSubscribeClub 检测网络标记
     * @param progress                         起始进度
     */
    @VersionCode(660)
    public static void playFree(int bookId, int audioId, boolean checkNetWorkAndSubscribeClub, float progress) {
        play(bookId, audioId, checkNetWorkAndSubscribeClub, progress, TYPE_ALBUM,false);
    }

    /**
     * 暂停
     */
    @VersionCode(640)
    public static void pause() {
        // pause and stop are fire-and-forget intents to VoiceService with no extras.
        Context context = IreaderApplication.getInstance();
        Intent intent = new Intent(context, VoiceService.class);
        intent.setAction("com.torbedor.ireader.voice.pause");
        context.startService(intent);
    }

    /**
     * 停止播放
     */
    @VersionCode(640)
    public static void stop() {
        Context context = IreaderApplication.getInstance();
        Intent intent = new Intent(context, VoiceService.class);
        intent.setAction("com.torbedor.ireader.voice.stop");
        context.startService(intent);
    }

    /**
     * 取消前台notification
     */
    @VersionCode(640)
    public static void cancelNotificationClub() {
        NotificationController.getInstance().release();
    }

    /**
     * 查询该书籍电台播放状态
     *
     * @param bookId
     * @return
     */
    @VersionCode(640)
    public static int getPlayState(int bookId) {
        return VoicePlayManager.getInstance().getPlayStateForBook(bookId);
    }

    @VersionCode(710)
    public static int getPlayState(int bookId, int audioId) {
        return VoicePlayManager.getInstance().getPlayStateForChapter(bookId, audioId);
    }

    /**
     *
     * @return 是否在闹铃生效中
     */
    @VersionCode(640)
    public static boolean isAlarmContinue() {
        return SleepTimer.getInstance().isClocking();
    }


    /**
     * 获取闹铃剩余时间
     * @return
     */
    @VersionCode(640)
    public static long getClockingTime() {
        return SleepTimer.getInstance().getRemainingTime();
    }

    /**
     * 设置闹铃时间
     *
     * @param time
     */
    @VersionCode(640)
    public static void setClockingTime(long time) {
        SleepTimer.getInstance().setRemainingTime(time);
    }

    /**
     * 开启闹铃
     * @param time
     */
    @VersionCode(640)
    public static void startAlarmClock(long time) {
        SleepTimer.getInstance().startClock(time);
    }

    /**
     * 取消闹铃
     */
    @VersionCode(640)
    public static void cancelAlarmClock() {
        SleepTimer.getInstance().resetClock();
    }

    @VersionCode(640)
    public static void setStartClockStatus(boolean flag) {
        // Writes SleepTimer's active flag directly, without starting or resetting the clock.
        SleepTimer.getInstance().active = flag;
    }

    /**
     * 获取该书上一次播放的task
     * @param bookId
     * @return
     */
    @VersionCode(640)
    public static Bundle getLastPlayTasker(int bookId) {
        ChapterBean chapterBean = VoicePlayManager.getInstance().getLastChapter(bookId);
        // Returns null when VoicePlayManager has no last chapter for the book; otherwise a fresh
        // Bundle.
        return chapterBean != null ? chapterBean.bean2Bundle() : null;
    }

    /**
     * 获取下载进度
     *
     * @param bookId
     * @param audioId
     * @return
     */
    @VersionCode(640)
    public static float getDownloadPercent(int bookId, int audioId) {
        return BatchDownloaderManager.instance().getDownloadPercent(bookId, audioId);
    }

    /**
     * 查询该音频下载状态
     *
     * @param bookId
     * @param audioId
     * @return DownloadStatus
     */
    @VersionCode(640)
    public static DownloadStatus getDownloadStatus(int bookId, int audioId) {
        return getDownloadStatus(bookId,audioId,TYPE_ALBUM);
    }

    /**
     * 查询该音频下载状态
     *
     * @param bookId
     * @param audioId
     * @param type
     * @return DownloadStatus
     */
    @VersionCode(710)
    public static DownloadStatus getDownloadStatus(int bookId, int audioId, int type) {
        return BatchDownloaderManager.instance().getDownloadStatus(bookId, audioId,type);
    }

    /**
     * 根据bookID 查询bookItem
     * @param bookid
     * @return
     */
    @VersionCode(640)
    public static String queryBookID(int bookid) {
        BookItem book = DBAdapter.getInstance().queryBookID(bookid);
        return book != null ? book.toJson() : null;
    }

    /**
     * 更新书籍并置顶
     * @param json
     */
    @VersionCode(640)
    public static void updateBook2First(String json) {
        // Parses the JSON into a BookItem. If the shelf already holds a record with the same book
        // id and type, that record's mClass is kept. The item is then written and, only under time
        // sorting, moved to first order. Any parse or database failure is printed and swallowed.
        try {
            BookItem temp = JsonUtil.fromJson(json, BookItem.class);
            BookItem book = DBAdapter.getInstance().queryBookID(temp.mBookID, temp.mType);
            if (book != null) {
                temp.mClass = book.mClass;
            }
            DBAdapter.getInstance().updateBook(temp);
            if (BookSHUtil.isTimeSort()) {
                DBAdapter.getInstance().pushBookToFirstOrder(temp.mID);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    @VersionCode(650)
    public static void runOnUiThread(Runnable r) {
        IreaderApplication.getInstance().runOnUiThread(r);
    }

    @VersionCode(650)
    public static void setEnableScrollToLeft(boolean enabled) {
        APP.setEnableScrollToLeft(enabled);
    }

    @VersionCode(650)
    public static void setEnableScrollToRight(boolean enabled) {
        APP.setEnableScrollToRight(enabled);
    }

    @VersionCode(650)
    public static void addUserSignParam(Map<String, String> mapParams) {
        BaseAccountLogin.signParamsWithAccount(mapParams);
    }

    @VersionCode(650)
    public static void launchSearchPlugin(Context ctx) {
        // Passes 6 as the second argument to PluginFactory.launchSearchPlugin.
        PluginFactory.launchSearchPlugin(ctx,
                6);
    }

    @VersionCode(650)
    public static void launchSearchPlugin(Context ctx, String keyword,
            int showType) {
        PluginFactory.launchSearchPlugin(ctx, keyword, showType);
    }

    @VersionCode(650)
    public static boolean startActivityOrFragmentForResult(Activity ac, String url, Bundle b,
            int requestCode, boolean isLogin) {
        // Opens in a new activity for result and returns UrlRouter's boolean outcome unchanged.
        return UrlRouter.openUrlForResultNewActivity(ac, url, b, requestCode,
                isLogin);
    }

    @VersionCode(650)
    public static boolean mRefreshBookDetail = false;
    @VersionCode(640)
    public static ActionCallback<AssetInfo> mDrasaLiaCallback = new ActionCallback<AssetInfo>() {
        @Override
        public void onActionCancel(AssetInfo data) {
            for (ProxyVoiceActionCallback drasaLiaState : drasaLiaCallbacks) {
                drasaLiaState.onActionCancel(AssetInfo.toBundle(data));
            }
        }

        @Override
        public void onActionSuccess(AssetInfo data) {
            for (ProxyVoiceActionCallback drasaLiaState : drasaLiaCallbacks) {
                drasaLiaState.onActionSuccess(AssetInfo.toBundle(data));
            }
        }

        @Override
        public void onActionFailed(AssetInfo data) {
            for (ProxyVoiceActionCallback drasaLiaState : drasaLiaCallbacks) {
                drasaLiaState.onActionFailed(AssetInfo.toBundle(data));
            }
        }
    };

    @VersionCode(640)
    private static Set<ProxyVoiceActionCallback> drasaLiaCallbacks = new HashSet<>();

    /**
     * 添加订购状态监听
     *
     * @param callback
     */
    @VersionCode(640)
    public static void addDrasaLiaCallback(ProxyVoiceActionCallback callback) {
        // The shared fee callback is registered on every add; drasaLiaCallbacks is a Set, so adding
        // the same plugin callback twice delivers only once.
        DrasaLiaHelper.getInstance().addCallback(mDrasaLiaCallback);
        drasaLiaCallbacks.add(callback);
    }

    /**
     * 移除订购状态监听
     *
     * @param callback
     */
    @VersionCode(640)
    public static void removeDrasaLiaCallback(ProxyVoiceActionCallback callback) {
        // Removes only the plugin listener; mDrasaLiaCallback stays registered with
        // DrasaLiaHelper.
        drasaLiaCallbacks.remove(callback);
    }

    @VersionCode(640)
    public static interface ProxyVoiceActionCallback {
        void onActionCancel(Bundle data);
        void onActionSuccess(Bundle data);
        void onActionFailed(Bundle data);
    }

    @VersionCode(640)
    public static interface OnDownloadStateChangedListener {
        void onStart(int bookId, int audioId);

        void onError(int bookId, int audioId, Exception e);

        void onProgressChanged(int bookId, int audioId, int percent);

        void onCompleted(int bookId, int audioId);

        void onStop(int bookId, int audioId);

        void onWait(int bookId, int audioId);

        void onCancelFee(int bookId, int audioId);

        void onLoadTasker(int bookId, int audioId);
    }

    /**
     * 自定义对话框
     *
     * @param buttonTitle
     * @param contest
     * @param defaultfooterlistener
     * @param o
     */
    @VersionCode(640)
    public static void showDialog(String buttonTitle, String contest,
            IDefaultFooterListener defaultfooterlistener, Object o) {
        APP.showDialog(buttonTitle, contest, defaultfooterlistener, o);
    }



    @VersionCode(640)
    public static void startDownloadWithCheckNetworkClub(int bookId, int audioId) {

    }

    @VersionCode(640)
    public static void stopDownloadClub(int bookId, int audioId) {

    }

    @VersionCode(640)
    public static void deleteDownloadClub(int bookId, int audioId) {
    }

    /**
     * 获取电台音频总数
     *
     * @param bookId
     * @return
     */
    @VersionCode(640)
    public static int getAudioCount(int bookId) {
        return VoiceAlbumCache.getChapterCount(TYPE_ALBUM,bookId);
    }

    @VersionCode(650)
    public static void uploadIcon(ActivityBase ac) {
        // Takes the camera capture URI as a string, compresses that image into the cache, and
        // uploads the compressed path, passing true as the third argument.
        String path = UploadIconHelper.getCameraCaptureUri().toString();
        path = UploadIconHelper.compressToCache(path);
        UploadIconHelper.startUpload(ac, path, true);
    }

    /**
     * 是否需要遮盖状态栏
     *
     * @return
     */
    @VersionCode(660)
    public static boolean needDrawStatusBarCover() {
        return StatusBarHelper.isNoSupportOrNubiaMode();
    }

    /**
     * 删除电台
     *
     * @param bookId
     */
    @VersionCode(660)
    public static void deleteAlbum(int bookId) {
        // Passes the book id as a string to the album-type file manager. The two-argument form
        // picks the manager by type instead.
        VoiceDownloadManager.getInstance().getFileManager(TYPE_ALBUM).removeBook(String.valueOf(bookId));
    }

    /**
     * 删除电台
     *
     * @param bookId
     * @param type
     */
    @VersionCode(710)
    public static void deleteAlbum(int bookId,int type) {
        VoiceDownloadManager.getInstance().getFileManager(type).removeBook(String.valueOf(bookId));
    }

    /**
     * 以图片形式分享书评
     *
     * @param bookName
     * @param bookId
     * @param content
     * @param author
     * @param imgUrl
     * @param voteNum
     */
    @VersionCode(660)
    public static void shareBookPic(String bookName, String bookId,
                                    String content,
                                    String author, String imgUrl, int voteNum) {
        // The fifth argument to shareBookCommentPic is passed as an empty string.
        ShareUtil.shareBookCommentPic(bookName, bookId, content,
                author, "", imgUrl, voteNum);
    }

    /**
     * 分享书籍
     *
     * @param context
     * @param from
     * @param bid
     * @param l
     */
    @VersionCode(660)
    public static void shareBook(Context context, String from, String bid,
            OnShareSuccessListener l) {
        // The book id is resolved through getBookId, so an empty bid can still be recovered from a
        // from URL.
        Share.getInstance().shareBook(context, getBookId(bid, from), from, l);
    }

    @VersionCode(660)
    public static void shareBook(String from, String bid,
            OnShareSuccessListener l) {
        // Skipped without notice when there is no current activity.
        Activity context = APP.getCurrActivity();
        if (context != null) {
            shareBook(context, from, bid, l);
        }
    }

    public static String getBookId(String bid, String from) {
        // Runs only when bid is empty and from starts with http. Query parameters are tried in the
        // order bid, bookId, bookid, and the first non-empty one wins. For example, a from URL
        // with bookId=12 and no bid gives 12. Any other input returns bid unchanged.
        if (TextUtils.isEmpty(bid) && !TextUtils.isEmpty(from)
                && from.startsWith("http")) {
            Uri uri = Uri.parse(from);
            if (uri != null)
                bid = uri.getQueryParameter("bid");
            if (TextUtils.isEmpty(bid))
                bid = uri.getQueryParameter("bookId");
            if (TextUtils.isEmpty(bid))
                bid = uri.getQueryParameter("bookid");
        }
        return bid;
    }

    /**
     * 书摘分享弹窗
     *
     * @param context
     * @param digestData
     * @param view
     */
    @VersionCode(700)
    public static void shareDigestCard(Activity context, final DigestData digestData,
            View view) {
        if (context == null || digestData == null)
            return;
        // Logs a click event with the share type in ext when a share is chosen, and a separate
        // cancel_share click on cancel. Both are keyed to the digest's id under page type
        // digest_card.
        UIShare shareDialog = new UIShare(context);
        shareDialog.setShareData(view, ShareUtil.getDigstShareData(digestData, view));
        shareDialog.setOnShareListener(new UIShare.ShareListener() {
            @Override
            public void onShare(int type) {
                EventMapData map = new EventMapData();
                map.page_type = "digest_card";
                map.page_key = digestData.mID;

                map.cli_res_type = "share";
                map.block_type = "window";
                map.block_name = "分享弹窗";

                ArrayMap<String, String> ext = new ArrayMap<String, String>();
                ext.put("share_type", ShareUtil.getShareType(type));

                map.ext = ext;
                Util.clickEvent(map);
            }

            @Override
            public void onCancel() {
                EventMapData map = new EventMapData();
                map.page_type = "digest_card";
                map.page_key = digestData.mID;

                map.cli_res_type = "cancel_share";
                map.block_type = "window";
                map.block_name = "分享弹窗";

                Util.clickEvent(map);
            }
        });
        shareDialog.show();
    }

    /**
     * 电台分享地址
     *
     * @param booklistId
     * @return
     */
    @VersionCode(660)
    public static String getShareClubUrl(String booklistId) {
        // The id is appended to the club detail URL before the common parameters are added.
        return URL.appendURLParam(URL.URL_SHARE_CLUB_DETAIL + booklistId);
    }

    @VersionCode(670)
    public static int getAutoOrderSign(int bookId) {
        // Returns 1 for a book set to auto order and 0 otherwise.
        return FeeManager.isAutoOrderBook(bookId) ? 1 : 0;
    }

    /**
     * 是否有投票操作
     *
     * @return
     */
    @VersionCode(670)
    public static boolean hasVoteAction() {
        // Reads a global flag on BridgeConfig. resetVoteAction clears the same flag for every
        // reader of it, not only for plugins.
        return BridgeConfig.enabled;
    }

    /**
     * 重置投票操作标记
     *
     */
    @VersionCode(670)
    public static void resetVoteAction() {
        BridgeConfig.enabled = false;
    }

    /**
     * 查询本地书架的书籍是否存在
     *
     * @param bookId
     * @return boolean
     */
    @VersionCode(680)
    public static boolean isExistInBookshelf(int bookId) {
        return DBAdapter.getInstance().queryBookIDIsExist(bookId);
    }

    @VersionCode(680)
    public static void addToBookShelf(int bookID) {
        // Clears the pending shared book id first. An error event, or a response that cannot be
        // parsed, reports failure for bookID. A successful string response has its command object
        // flagged jsonClientAddToBookshelfOnly, then goes to the default download handler with all
        // three flags false.
        UrlSchemeHandler.shareBookId = 0;
        HttpChannel client = new HttpChannel();
        String url = URL.URL_BOOKSHELF_DOWNLOAD_BOOK + String.valueOf(bookID);
        client.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase httpClient, int nEventType, Object obj) {
                switch (nEventType) {
                    case HTTP_EVENT_ON_ERROR:
                        DownloadCommandHandler.sendDownloadResult(bookID, false);
                        break;
                    case HTTP_EVENT_ON_FINISH_STRING: {
                        // A finish event with a null body reports neither success nor failure.
                        if (obj != null) {
                            try {
                                String json = (String) obj;
                                JSONObject jo = new JSONObject(json);
                                JSONObject object = jo.getJSONObject("command");
                                object.put("jsonClientAddToBookshelfOnly", true);
                                JsBridgeActions.defaultDownloadHandler.doDownloadSyncBook(object, false, false, false);
                            } catch (Exception e) {
                                DownloadCommandHandler.sendDownloadResult(bookID, false);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        // The request is sent through get2 after appendURLParam adds the common parameters.
        client.get2(URL.appendURLParam(url));
    }

    @VersionCode(680)
    public static void addToBookShelf(int bookID, String json) {
        UrlSchemeHandler.shareBookId = 0;
        try {
            // An empty json falls back to the network path.
            if (StringUtil.isEmpty(json)) {
                addToBookShelf(bookID);
            } else {
                JSONObject object = new JSONObject(json);
                JSONObject data = object.getJSONObject("Data");
                JSONObject downloadInfo = data.getJSONObject("DownloadInfo");
                JSONObject bookCatalog = data.optJSONObject("bookCatalog");
                int fileType = downloadInfo.getInt("Type");
                boolean isNetRequired = false;// 默认在本地进行加书
                // The network path is chosen only for file types 2 and 5, and then only when the
                // catalog is missing or its bookType is 1. For example, type 2 with bookType 0 is
                // added locally, type 5 without a catalog goes to the network, and type 3 is
                // always local.
                if (fileType == 2 || fileType == 5) {
                    if (bookCatalog != null) {
                        int bookType = bookCatalog.optInt("bookType");
                        if (bookType == 1) {
                            isNetRequired = true;
                        }
                    } else {// 无章节信息，需走网络进行加书
                        isNetRequired = true;
                    }
                }
                if (isNetRequired) {// 走网络下载
                    // A bookID of -1 is replaced by the FileId from the download info; optInt
                    // gives 0 when FileId is absent.
                    if (-1 == bookID) {
                        bookID = downloadInfo.optInt("FileId");
                    }
                    addToBookShelf(bookID);
                } else {// 客户端本地加书
                    object.put("jsonClientAddToBookshelfOnly", true);
                    JsBridgeActions.defaultDownloadHandler.doDownloadSyncBook(object, false, false, false);
                }
            }
        } catch (JSONException e) {
            // Any JSON error, including a missing Data or DownloadInfo object, falls back to the
            // network path with bookID.
            e.printStackTrace();
            addToBookShelf(bookID);
        }
    }

    @VersionCode(680)
    public static void updateAudioPlayEntry(int type,int bookId) {
        AudioPlayEntryUtils.showEntry(type,bookId);
    }

    @VersionCode(680)
    public static void updateAudioPlayEntry() {
        AudioPlayEntryUtils.refresh();
    }

    @VersionCode(680)
    public static void addViewAudioPlayEntry(PlayTrendsView view) {
        AudioPlayEntryUtils.addView(view);
    }

    @VersionCode(680)
    public static void removeViewAudioPlayEntry(PlayTrendsView view) {
        AudioPlayEntryUtils.removeView(view);
    }

    @VersionCode(680)
    public static void loadBookStoreWindow(BaseFragment fragment, String tagId) {
    }


    @VersionCode(710)
    public static void launchVoiceDownloadPage(BaseFragment fragment, int albumId) {
        if (fragment != null) {
            // Builds a SelectionsFragment with the album id, a fixed title string and hasCompleted
            // false, then pushes it onto the caller's cover stack. A null fragment does nothing.
            SelectionsFragment f = new SelectionsFragment<>();
            Bundle bundle = new Bundle();


            bundle.putInt( "id", albumId );
            bundle.putString( "title","测试" );
            bundle.putBoolean( "hasCompleted",false );

            fragment.getCoverFragmentManager().startFragment(f,bundle);
        }
    }

    /**
     * 获取相应类型id的图书数据
     * @param type
     * @param bookId
     * @param audioId
     */
    @VersionCode(710)
    public static void loadBookInfo(int type, int bookId, int audioId,OnLoadBookInfoListener callback){
        VoiceAlbumCache.loadAlbumInfo(type,bookId, audioId,callback);
    }


    @VersionCode(710)
    public interface OnLoadBookInfoListener{
        void onFinish(int type, int bookId, String json);

        void onError(Exception e);
    }

    @VersionCode(710)
    public static List<Integer> checkListDownloaded(int bookId, List<Integer> list, int type) {
        return VoiceDownloadManager.getInstance().getFileManager(type).getMissingChapterIds(bookId, list);
    }

    @VersionCode(710)
    public static boolean checkIsDownloaded(int bookId, int audioId, int type) {
        // Any exception from the file manager is printed and treated as not downloaded.
        boolean isDownloaded = false;
        try {
            isDownloaded = VoiceDownloadManager.getInstance().getFileManager(type)
                    .isChapterDownloaded(bookId, audioId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isDownloaded;
    }


    @VersionCode(710)
    public static void startDownload(int bookID, String bookName, int audioId,
                                     String audioName, int type) {
        BatchDownloaderManager.instance().startDownloadWithCheckNetwork(bookID, bookName, audioId,audioName, type);
    }

    @VersionCode(710)
    public static boolean checkAccountBindPhone() {
       return Account.getInstance().isBindPhone();
    }

    @VersionCode(710)
    public static boolean checkTaskExist(int albumId, int audioId,int type) {
        return BatchDownloaderManager.instance().isTaskExist( albumId, audioId,type );
    }

    @VersionCode(710)
    public static boolean isInMultiWindowMode(){
       return APP.isInMultiWindowMode;
    }


    @VersionCode(720)
    public static void addSignParam(Map<String, String> param){
        BaseAccountLogin.signParams(param);
    }
    /***
     * 插件获取fragment
     * @param url
     * @param b
     * @return
     */
    @VersionCode(720)
    public static BaseFragment getPluginFragment(String url,Bundle b){
        return UrlRouter.getFragmentFromConfig(url, b);
    }

    @VersionCode(720)
    public static void shareSubscribeDetail(final Activity activity, final JSONObject jsonObject) {
        if (activity == null || jsonObject == null)
            return;
        UIShare shareDialog = new UIShare(activity);

        shareDialog.setShareData(ShareUtil.getSubscribeShareData(jsonObject));
        shareDialog.show();
    }

    @VersionCode(720)
    public static void startService(int flag,Context context,Bundle bundle,String action){
        try{
            Intent intent;
            // A null context falls back to the current activity; with no activity either, nothing
            // starts. SERVICE_FLAG_SUBSCRIBE starts SubscribeService and SERVICE_FLAG_VOICE starts
            // VoiceService, each with the given action and optional extras. Any other flag does
            // nothing, and every throwable is swallowed.
            if(context==null){
                context = APP.getCurrActivity();
                if(context==null){return;}
            }
            switch (flag){
                case SERVICE_FLAG_SUBSCRIBE:
                    intent = new Intent( context, SubscribeService.class );
                    intent.setAction( action );
                    if(bundle!=null){
                        intent.putExtras(bundle);
                    }
                    context.startService( intent );
                    break;
                case SERVICE_FLAG_VOICE:
                    intent = new Intent( context, VoiceService.class );
                    intent.setAction( action );
                    if(bundle!=null){
                        intent.putExtras(bundle);
                    }
                    context.startService( intent );
                    break;
            }
        }catch (Throwable e){

        }
    }

    @VersionCode(720)
    public static final int SERVICE_FLAG_SUBSCRIBE = 1;
    @VersionCode(750)
    public static final int SERVICE_FLAG_VOICE = 2;
    @VersionCode(720)
    public static final String SUBSCRIBE_ACTION_UPDATE_NOTIFICATION = "com.torbedor.ireader.subscribe.updatenotification";
    @VersionCode(720)
    public static final String SUBSCRIBE_ACTION_SHOW_NOTIFICATION = "com.torbedor.ireader.subscribe.shownotification";
    @VersionCode(720)
    public static final String SUBSCRIBE_ACTION_CLEAR_NOTIFICATION = "com.torbedor.ireader.subscribe.clearnotification";


    @VersionCode(720)
    public static void updateAudioPlayEntry(boolean isShowTrendsAnim, Bundle task) {
        AudioPlayEntryUtils.setPlayState(isShowTrendsAnim, task);
    }

    /***
     * 获取当前的Activity
     * @return
     */
    @VersionCode(720)
    public static Activity getCurrActivity(){
        return APP.getCurrActivity();
    }

    @VersionCode(730)
    public static void onScrollStateChanged(View view, int scrollState){
        // Only the idle state sends 920011. Touch scrolling and flinging both send 920012.
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
            APP.sendEmptyMessage(920011);
        }else{
            APP.sendEmptyMessage(920012);
        }
    }

    @VersionCode(730)
    public static boolean isSilentTime(){
        return PushHelper.isPushEnabled();
    }

    @VersionCode(730)
    public static boolean isTransparentStatusBarAble(Activity activity){
        // Activities that are not ActivityBase, and null, report false.
        if (activity instanceof ActivityBase) {
            return ((ActivityBase) activity).isTransparentStatusBarAble();
        } else {
            return false;
        }
    }

    @VersionCode(730)
    public static String getPackageName(){ return APP.getPackageName();}

    @VersionCode(730)
    public static void startSetting(Activity ac){
        SettingNavigator.startMySettingActivity(ac);
        Util.overridePendingTransition(ac, R.anim.push_left_in, R.anim.push_left_out);
    }

    @VersionCode(730)
    public static String getUserType(){
        return Account.getInstance().getUserType();
    }

    /**
     * 自定义对话框
     * @see #showDialog(String,String,IDefaultFooterListener,Object)
     * @param buttonResId 按钮文字数组资源id
     */
    @VersionCode(730)
    public static void showDialog(String buttonTitle, String contest,
                                                int buttonResId, IDefaultFooterListener listener, Object o) {
        APP.showDialog(buttonTitle, contest, buttonResId, listener, o);
    }

    /**
     * 设置值到ireader公用SharedPreferences
     * @param key
     * @param value
     */
    @VersionCode(730)
    public static void setSPBoolean(String key, boolean value){
        // Writes through SPHelperTemp, which is a different helper from the ServerPrefs read by
        // getSPHelpServerString.
        SPHelperTemp.getInstance().setBoolean(key, value);
    }

    /**
     * 设置值到ireader公用SharedPreferences
     * @param key
     * @param value
     */
    @VersionCode(730)
    public static void setSPString(String key, String value){
        SPHelperTemp.getInstance().setString(key, value);
    }

    @VersionCode(730)
    public static boolean getSPBoolean(String key, boolean defaultValue){
        return SPHelperTemp.getInstance().getBoolean(key,defaultValue);
    }

    @VersionCode(730)
    public static String getSPString(String key, String defaultValue){
        return SPHelperTemp.getInstance().getString(key,defaultValue);
    }

    /**
     * 将html格式字符串转换成Spanned
     * @param source 待解析字符串
     * @param mode 解析模式
     * @see com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper
     */
    @VersionCode(730)
    public static Spanned fromHtml(String source, int mode) {
        return ZyEditorHelper.fromHtml(source, mode);
    }

    /**
     * 将html格式字符串转换成Spanned
     * @param imageMaxSize 图片的最大size
     * @see #fromHtml(String, int)
     */
    public static Spanned fromHtml(String source, int mode, final int imageMaxSize) {
        return ZyEditorHelper.fromHtml(source, mode,imageMaxSize);
    }

    /**
     * 将html格式字符串转换成Spanned,仅包含表情处理
     * @param source 待解析字符串
     * @see com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper#fromHtml(String, int)
     */
    @VersionCode(730)
    public static String fromHtmlOnlyHandleEmot(String source){
        // Uses mode 3 and then calls toString, which drops all spans so only the resulting text
        // remains.
        return ZyEditorHelper.fromHtml(source, 3).toString();
    }

    /**
     * 激活含有表情的Spanned
     */
    @VersionCode(730)
    public static void initEmotDrawableCallback(CharSequence text, View host){
        ZyEditorHelper.initEmotDrawableCallback(text, host);
    }

    /**
     * 获取含有表情Spanned剪贴板字符串
     */
    @VersionCode(730)
    public static String getClipTextFromSpanned(CharSequence text){
        return ZyEditorHelper.getClipTextFromSpanned(text);
    }

    /**
     * 打开动画
     */
    @VersionCode(730)
    public static void overridePendingTransition(){
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in,
                R.anim.options_panel_out);
    }

    /**
     * @see IPluginShelfLongClickListener
     */
    @VersionCode(7100000)
    public static void addShelfLongClickListener(IPluginShelfLongClickListener l){
        BookShelfFragment.addPluginLongClickListener(l);
    }

    @VersionCode(7100000)
    public static interface IPluginShelfLongClickListener{
        public void onLongClickStart(int kind);
        public void onLongClick(int kind);
    }

    /**
     * 清除在线搜索关键词缓存
     */
    @VersionCode(7100000)
    public static void clearOnlineSearchKeys(){
        if(APP.mSearchKeys!=null){
            APP.mSearchKeys = null;
        }
    }

    @VersionCode(730)
    public static void startActivity(Context context,String clz){
        try {
            // The class is resolved by name within the given context's package. A missing class or
            // a failed start is logged and swallowed.
            Intent intent = new Intent();
            intent.setClassName(context,clz);
            context.startActivity(intent);
        } catch (Throwable e) {
            LOG.e(e);
       }
    }

    /***
     * 设置底部进入的窗口动画
     */
    @VersionCode(740)
    public static void setBottomInWindowAnim(Window window) {
        PluginUtil.setBottomInWindowAnim(window);
    }

    /***
     * 获取API版本号
     */
    @VersionCode(742)
    public static int getAPIVersion(){
        return apiVersion;
    }

    /***
     * 判断ActivityBase类是否允许左滑
     * @return
     */
    @VersionCode(742)
    public static boolean getEnableScrollToLeft(){
        return APP.getEnableScrollToLeft();
    }

    /***
     * 判断ActivityBase类是否允许右滑
     * @return
     */
    @VersionCode(742)
    public static boolean getEnableScrollToRigh() {
        return APP.getEnableScrollToRigh();
    }

    /**
     * 增加限时免费
     *
     * @param bookId
     * @param endTime
     */
    @VersionCode(742)
    public static void addLimitFree(String bookId, long endTime) {
        FreeLimitManager.getInstance().setEndTime(bookId,endTime);
    }

    /**
     * 获取服务端时间
     * @return time
     */
    @VersionCode(742)
    public static long getServerTimeOrPhoneTime()
    {
        return Util.getServerTimeOrPhoneTime();
    }

    /**
     *
     * @return 目前软件工作目录
     */
    @VersionCode(750)
    public static String getWorkDir(){
        return PATH.getWorkDir();
    }
    /**
     * 书架窗口是否正在显示
     */
    @VersionCode(750)
    public static boolean isShowingBookshelfWindow (){
        return BookshelfSyncManager.getInstance().isWindowShowing();
    }

    /**
     * 书架窗口是否显示过
     */
    @VersionCode(750)
    public static boolean hasBookshelfWindowShow (){
        return BookshelfSyncManager.getInstance().hasWindowShown();
    }

    /**
     * 是否显示网络时间设置dialog
     */
    @VersionCode(750)
    public static boolean isShowingPhoneTimeDialog (){
        return PhoneTimeTipDialog.isShowing;
    }

    /**
     * 查询平台appId
     * platform
     * @return null or not
     */
    @VersionCode(750)
    public static String platformKey(String platform){
        return ThirdAuthorManager.getAppId(APP.getAppContext(),platform);
    }

    @VersionCode(750)
    public static boolean isInBookShelf(){
        return MainTabConfig.isBookshelfSelected();
    }

    /**
     * oppo登录
     */
    private static final String platform_Oppo_APP_Code = "20";
    @VersionCode(750)
    public static String getPlatformOppoAPPCode(){
        return platform_Oppo_APP_Code;
    }
    @VersionCode(750)
    public static String getOppoToken() {
        // Looks up an account SDK class by name and invokes its static getToken with the
        // application context and the fixed platform code. If the class or method is missing, or
        // the call fails, the empty string is returned.
        String token = "";
        try {
            Class<?> clz = Class.forName("com.oppo.usercenter.sdk.AccountAgent");
            Method getTokenMothod = clz.getDeclaredMethod("getToken", Context.class,String.class);
            token = (String)getTokenMothod.invoke(null,PluginRely.getAppContext(),platform_Oppo_APP_Code );
        } catch (Throwable e) {
        }
        return token;
    }

    /**
     * 获取 Fragment
     * @param url
     * @return
     */
    @VersionCode(750)
    public static BaseFragment getFragment(String url,Bundle b){
        return UrlRouter.getFragment(url,b);
    }

    @VersionCode(760)
    public static void overridePendingTransition(int in, int out){
        Util.overridePendingTransition(APP.getCurrActivity(),in,out);
    }

    /**
     * 二维码生成图片
     * @param width
     * @param height
     * @param content
     * @return
     */
    @VersionCode(770)
    public static Bitmap generateQRImage(String content,int width,int height){
        // Defaults to black modules. The chain continues with no logo, then with a white
        // background and a cache-file path.
        return generateQRImage(content,width,height,Color.BLACK);
    }

    /**
     * 二维码生成图片
     * @param width
     * @param height
     * @param content
     * @return
     */
    @VersionCode(770)
    public static Bitmap generateQRImage(String content,int width,int height,int qrcolor){
        return generateQRImage(content,width,height,qrcolor,null);
    }

    /**
     * @param width
     * @param height
     * @param content
     * @param qrcolor
     * @return
     */
    @VersionCode(770)
    public static Bitmap generateQRImage(String content,int width,int height,int qrcolor,Bitmap bitmapLogo){

        // The output file sits in the cache directory, named by the content's hashCode, or by the
        // current time in milliseconds when content is empty. Equal content therefore reuses the
        // same file name.
        String filepath = PATH.getCacheDir() + (!TextUtils.isEmpty(content)?content.hashCode():System.currentTimeMillis());
        return generateQRImage(content, width, height, Color.WHITE, qrcolor, bitmapLogo, filepath);
    }

    /**
     * 二维码生成图片并保存到指定文件
     * @return 生成失败时返回null
     */
    @VersionCode(770)
    public static Bitmap generateQRImage(String content,int width,int height,int bgColor,int qrcolor,Bitmap bitmapLogo,String filepath){
        // Returns the bitmap decoded from the written file when encoding succeeds, and null when
        // it fails. decodeFile itself may also return null.
        return QRCodeEncoder.encodeToFile(content, width, height ,bgColor,qrcolor,bitmapLogo, filepath) ? BitmapFactory.decodeFile(filepath):null;
    }

    @VersionCode(770)
    public static void shareBook(Context context, String bid, String cid, String type, String from, OnShareSuccessListener l) {
        Share.getInstance().shareBook(context, bid, cid, type, from, l);
    }

    @VersionCode(770)
    public static void share(Activity context, View preview, MessageReq messageReq, OnShareSuccessListener l) {
        // Shows the share UI and returns nothing. The newer overload below also attaches a
        // ShareListener and returns the dialog, so the caller can keep a reference to it.
        UIShare ui = new UIShare(context);
        ui.setShareData(preview, messageReq, l);
        ui.show();
    }

    @VersionCode(78000)
    public static UIShare share(Activity context, View preview, MessageReq messageReq, OnShareSuccessListener l,UIShare.ShareListener listener) {
        UIShare ui = new UIShare(context);
        ui.setShareData(preview, messageReq, l);
        ui.setOnShareListener(listener);
        ui.show();
        return ui;
    }

    /**
     * @param context
     * @param destIndex 主页tab位置
     */
    @VersionCode(770)
    public static void jumpToMainPage(Activity context,int destIndex){
        // Only indexes from 0 up to TAB_COUNT minus 1 start ActivityBookShelf with the navPosition
        // extra. Other indexes are ignored.
        if(destIndex>=0 && destIndex< MainTabConfig.TAB_COUNT){
            Intent i = new Intent(context, ActivityBookShelf.class);
            i.putExtra("navPosition",destIndex);
            context.startActivity(i);
        }
    }

    @VersionCode(79000)
    public static void loadImage(ZyImageTargetView targetView, String url, int bitmapMaxWidth,
                                                           int bitmapMaxHeight, Bitmap.Config decodeConfig) {
        // A null target makes all four target-based loadImage forms return without loading. The
        // listener-based form has no such check.
        if (null == targetView) {
            return;
        }
        ZyImageLoader.getInstance().get(targetView, url, bitmapMaxWidth, bitmapMaxHeight, decodeConfig);
    }

    @VersionCode(79000)
    public static  void loadImage(ZyImageTargetView targetView, String url, int bitmapMaxWidth,
                                                           int bitmapMaxHeight,
                                                           int loadingImage,
                                                           Drawable failureImageDrawable,
                                                           Bitmap.Config decodeConfig) {
        if (null == targetView) {
            return;
        }
        ZyImageLoader.getInstance().get(targetView, url, bitmapMaxWidth, bitmapMaxHeight, loadingImage, failureImageDrawable, decodeConfig);
    }

    @VersionCode(79000)
    public static  void loadImage(ImageView targetView, String url, int bitmapMaxWidth,
                                                           int bitmapMaxHeight,
                                                           int loadingImage,
                                                           Drawable failureImageDrawable,
                                                           Bitmap.Config decodeConfig) {
        if (null == targetView) {
            return;
        }
        ZyImageLoader.getInstance().get(targetView, url, bitmapMaxWidth, bitmapMaxHeight, loadingImage, failureImageDrawable, decodeConfig);
    }

    @VersionCode(79000)
    public static  void loadImage(ImageView targetView, String url, int bitmapMaxWidth,
                                                           int bitmapMaxHeight,
                                                           Bitmap.Config decodeConfig) {
        if (null == targetView) {
            return;
        }
        ZyImageLoader.getInstance().get(targetView, url, bitmapMaxWidth, bitmapMaxHeight, decodeConfig);
    }

    @VersionCode(79000)
    public static void loadImage( String url, ZyImageLoaderListener listener, int bitmapMaxWidth,
                                                           int bitmapMaxHeight,
                                                           Bitmap.Config decodeConfig) {
        ZyImageLoader.getInstance().get(url, listener, bitmapMaxWidth, bitmapMaxHeight, decodeConfig);
    }

    @VersionCode(79000)
    public static void downloadImage(String picUrl, String localUri, int desiredWidth, int desiredHeight, Bitmap.Config bitmapConfig) {
        ZyImageLoader.getInstance().downloadImage(picUrl, localUri, desiredWidth, desiredHeight, bitmapConfig);
    }

    @VersionCode(79000)
    public static void downloadImage(String picUrl, String localUri, ZyImageLoaderListener listener, int desiredWidth, int desiredHeight, Bitmap.Config bitmapConfig) {
        ZyImageLoader.getInstance().downloadImage(picUrl, localUri, listener, desiredWidth, desiredHeight, bitmapConfig);
    }

    @VersionCode(660)
    public interface IDict {
        String generateBaikeSearchUrl(String keyword);

        void initDict(Context context, String path);

        String translateSupportBy();

        void translateWord(String word, TranslateWordListener listener);
    }

    @VersionCode(650)
    public interface IPluginOnDialogEventListener {
        void onCancel(Object param);
    }
}
