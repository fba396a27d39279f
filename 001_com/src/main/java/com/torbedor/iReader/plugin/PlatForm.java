/*
 * Implements the host-side IPlatform bridge that plugins call into. It forwards requests to the
 * app's singletons (APP, DownloadManager, DBAdapter, VolleyLoader, BEvent, account and routing
 * helpers) and turns shelf books and DB records into LocalSearchBookInfo objects. An instance may
 * be bound to a plugin name, which selects a lazily built PluginContext kept in a static map
 * shared by all instances. So getAPPContext must run before isReadyLoad can report true for that
 * name, and clearPluginContext forces a rebuild on the next call. Opening a book dispatches by
 * file type to a reader activity or to the PDF and office plugins.
 */
package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Entrance.WebNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Plug.IPlatform;
import com.torbedor.iReader.Plug.Search.ClearInvalidBookListener;
import com.torbedor.iReader.Plug.Search.LocalSearchBookInfo;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.item.BookStatus;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.bookshelf.search.SearchBookManager;
import com.torbedor.iReader.bookshelf.ui.BookCoverDrawable;
import com.torbedor.iReader.bookshelf.ui.BookshelfUrlDispatcher;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.fileDownload.DownloadReceiver;
import com.torbedor.iReader.fileDownload.JsonCallback;
import com.torbedor.iReader.local.filelocal.FileOperationManager;
import com.torbedor.iReader.office.OfficeManager;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_HTML;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.ApkInstallUtil;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 描述： IPlatform Impl
 */
public class PlatForm implements IPlatform, Serializable {
    /**
     * Only PUBLIC_KEY3 is public; the other two keys are package-private, and none of the three is
     * read inside this class.
     */
    static final String PUBLIC_KEY1 = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDNf/Rpgdfom9qA+gxTKiYyKNw6BXjUAtIs9K6sFInwUw7lz+CHpFpRIfaJk4UbhpvkrGPAdqVxw9F2IFARMhbMQAgRf4Qt0h0QuozFzSEIuT2NZ7XtAVnJSKBk+VAUnHSgdZ1RGp7x3YdhW8PF2els9vn+uJ7iFlMlpfzT7r1TXQIDAQAB";
    static final String PUBLIC_KEY2 = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC43ybfty3yUYJylo3daJTH9CCqHp0jQBCoyb81qgo2Pkuczv0xrrn74/vml6w8l1xsU5T2CMPZvuijIA84Rkfp1bD8+8vZLRprCSSwtn+cdObkx45uIBWZj5p/JpTErwXFTNZNhi7MxoxwzpNnBK51tTOyycAeCO421FQXq4C/2wIDAQAB";
    public static final String PUBLIC_KEY3 = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCNmfyIOtU73DFoqN7XHuo9hnBPGVOitnaVf91YNrXwTJLl7pxmRWA0OEd2RWNC/1ajL4Afal4l8kfMMkfLk5ZW884DS6RUiB0rDbvR9B0+3nsEBOfMae7AazP4bj5RlL8SE6trQ/jZqiSa/zHrkAw0viKpIZGB73/4V8GiMITW3QIDAQAB";

    /**
     * Static cache of plugin contexts keyed by plugin name, shared by every PlatForm instance.
     * Only getAPPContext fills it, and entries stay until clearPluginContext removes them.
     */
    static HashMap<String, PluginContext> mContextMap = new HashMap<String, PluginContext>();
    /**
     * Null or empty means the instance serves the host app itself: getAPPContext then returns the
     * app context and isReadyLoad returns true.
     */
    private String mPluginName = null;

	/*
     * 请用插件名作为参数传进来，方便初始化插件所用到的上下文context
	 */

    private JavascriptAction mAction = null;

    /**
     * Without a plugin name the instance acts for the host. The JavascriptAction is built with a
     * null argument and later receives commands through invokeJavascriptActionDoCommend.
     */
    public PlatForm() {
        mAction = new JavascriptAction(null);
    }

    public PlatForm(String pluginName) {
        mPluginName = pluginName;
        mAction = new JavascriptAction(null);
    }

    /**
     * Fixed number reported to plugins, separate from getHostVersion, which returns
     * Device.APP_UPDATE_VERSION.
     */
    @Override
    public int getAppVersion() {
        return 206;
    }

    @Override
    public boolean isPackageInstalled(final String packageName) {
        return ApkInstallUtil.isAppInstalled(APP.getAppContext(), packageName);
    }

    /**
     * Reports true once installApk has been called, whatever the outcome of the install.
     */
    @Override
    public boolean installPackage(final String apkPath) {
        ApkInstallUtil.installApk(APP.getAppContext(), apkPath);
        return true;
    }

    @Override
    public void sendMessage(int msgid, String param) {
        APP.sendMessage(msgid, param);
    }

    @Override
    public void showToast(String msg) {
        APP.showToast(msg);
    }

    @Override
    public String getPlugDir(String pluginName) {
        return PluginUtil.getPlugDir(pluginName);
    }

    /**
     * Returns the app context for the host, otherwise the cached PluginContext for mPluginName. On
     * the first request for a name it builds one around the application context, initialises it
     * with the name and stores it, so later calls with the same name reuse that instance.
     */
    @Override
    public Context getAPPContext() {
        Context pluginContext = null;
        if (TextUtils.isEmpty(mPluginName))
            pluginContext = APP.getAppContext();
        else {
            pluginContext = mContextMap.get(mPluginName);
            if (pluginContext == null) {
                // Web plugins have old versions cleaned before their context is built. The cast
                // relies on createPlugin returning an AssetPlugin, which PluginFactory builds for
                // every name outside its six fixed ones.
                if (PluginUtil.isWebPlugin(mPluginName)) {
                    AssetPlugin plugin = (AssetPlugin) PluginFactory.createPlugin(mPluginName);
                    plugin.cleanOldVersions();
                }

                pluginContext = new PluginContext(IreaderApplication.getInstance().getAppContext());
                ((PluginContext) pluginContext).initPlugin(mPluginName);
                mContextMap.put(mPluginName, (PluginContext) pluginContext);
            }
        }
        return pluginContext;
    }

    /**
     * Stricter than the static overload: besides a cached context, both the plugin APK file and
     * its inside lib directory must exist, whereas the static check looks only at the APK.
     */
    public boolean isReadyLoad() {
        if (TextUtils.isEmpty(mPluginName))
            return true;
        if (mContextMap.get(mPluginName) != null) {
            if (FILE.isExist(PluginUtil.getAPKPath(mPluginName)) && FILE.isDirExist(PluginUtil.getLibFileInside(mPluginName)))
                return true;
        }
        return false;
    }

    public static boolean isReadyLoad(String mPluginName) {
        if (TextUtils.isEmpty(mPluginName))
            return true;
        if (mContextMap.get(mPluginName) != null) {
            return FILE.isExist(PluginUtil.getAPKPath(mPluginName));
        }
        return false;
    }

    public void clearPluginContext() {
        clearPluginContext(mPluginName);
    }

    /**
     * Empty names are ignored. Removing the entry makes the next getAPPContext for that name build
     * and initialise a fresh PluginContext.
     */
    public static void clearPluginContext(String pluginName) {
        if (TextUtils.isEmpty(pluginName))
            return;
        mContextMap.remove(pluginName);
    }

    @Override
    public String getPlugDir() {
        return getPlugDir(mPluginName);
    }

    /**
     * Returns the shared inside-plugin path; the pluginName argument is not read.
     */
    @Override
    public String getPlugLibsDir(String pluginName) {
        return PATH.getInsidePluginPath();
    }

    @Override
    public LocalSearchBookInfo[] searchLocalBook(String keyword) {
        // search runs first so that sortByKey can return the matches ordered for the keyword. A
        // null or empty result makes the method return null rather than an empty array.
        SearchBookManager.getInstance().search(keyword);
        ArrayList<ShelfBook> datas = SearchBookManager.getInstance().sortByKey(keyword);
        LocalSearchBookInfo[] bookInfos = null;
        if (datas != null && datas.size() > 0) {
            bookInfos = new LocalSearchBookInfo[datas.size()];
            for (int i = 0; i < datas.size(); i++) {
                ShelfBook bookholder = datas.get(i);
                // A null entry leaves a null slot at the same index, so the array length equals
                // datas.size() but callers may meet null elements.
                if (bookholder != null) {
                    LocalSearchBookInfo bookInfo = new LocalSearchBookInfo();
                    // Field mapping: addTime becomes mID, uuid becomes the book path and shortName
                    // becomes the cover path.
                    bookInfo.mID = bookholder.addTime;
                    bookInfo.mBookName = bookholder.bookName;
                    bookInfo.mBookPath = bookholder.uuid;
                    bookInfo.mCoverPath = bookholder.shortName;
                    bookInfo.mType = bookholder.bookType;
                    bookInfo.mBookId = bookholder.bookId;
                    bookInfo.mBookAuth = bookholder.author;
                    // Status 0 and any value outside 1 to 3 both map to 4, while 1, 2 and 3 pass
                    // through unchanged; for example, a shelf status of 7 is reported as 4.
                    switch (bookholder.bookDetail.downloadStatus) {
                        case 0:
                            bookInfo.mDownloadStatus = 4;
                            break;
                        case 1:
                            bookInfo.mDownloadStatus = 1;
                            break;
                        case 2:
                            bookInfo.mDownloadStatus = 2;
                            break;
                        case 3:
                            bookInfo.mDownloadStatus = 3;
                            break;
                        default:
                            bookInfo.mDownloadStatus = 4;
                            break;
                    }
                    bookInfo.mDownloadPercent = bookholder.bookDetail.progress;
                    bookInfos[i] = bookInfo;
                }
            }
        }
        return bookInfos;
    }

    @Override
    public Drawable getLocalBookCover(LocalSearchBookInfo bookInfo) {
        // Cover built from the type's default bitmap, a BookStatus of 0 and fixed flags. The last
        // argument is true only when mBookId is 0.
        BookCoverDrawable coverDrawable = new BookCoverDrawable(APP.getAppContext(), bookInfo.mBookName,
                bookInfo.mBookPath, BitmapUtil.getDefaultCover(bookInfo.mType),
                new BookStatus(0), false, false, (byte) 3, bookInfo.mType, (bookInfo.mBookId == 0));
        coverDrawable.setShowBookType(false);
        return coverDrawable;
    }

    @Override
    public void startCaptureActivity(Fragment fragment) {
        BookshelfUrlDispatcher.openCaptureFragment(fragment);
    }

    @Override
    public void startCaptureActivity(Activity activity) {
        BookshelfUrlDispatcher.openCaptureActivity(activity);
    }

    @Override
    public Drawable getCoverDrawable(Context context, int defaultResId, String bookName, String shortName, String coverPath) {
        // Without a cache path, one is derived from the remote coverPath: its MD5 in the cover
        // directory with a .jpg suffix, so the same URL always maps to the same file.
        if (TextUtils.isEmpty(shortName)) {
            String fileName = MD5.getMD5(coverPath);
            shortName = PATH.getCoverDir() + fileName + ".jpg";
        }
        final String fileapth = shortName;
        // The default bitmap fixes the target size. Both the cached cover and any network load are
        // requested at its width and height.
        Bitmap defaultBmp = VolleyLoader.getInstance().get(context, defaultResId, mPluginName);
        final int wid = defaultBmp.getWidth();
        final int hei = defaultBmp.getHeight();
        Bitmap coverBmp = VolleyLoader.getInstance().getCachedBitmap(fileapth, wid, hei);
        // The drawable starts with the cached cover, which may be invalid. A later valid network
        // response swaps in the loaded bitmap through setCover.
        final DrawableCover drawable = new DrawableCover(context, null, defaultBmp, coverBmp, -1);
        if (BitmapUtil.isInvalid(coverBmp)) {
            VolleyLoader.getInstance().get(coverPath, fileapth, new ImageListener() {

                @Override
                public void onResponse(ImageContainer response, boolean immediate) {
                    if (BitmapUtil.isInvalid(response.mBitmap)) {
                        return;
                    }
                    // Responses whose cache key differs from this path are dropped, so a bitmap
                    // from another request cannot land on this cover. Errors are ignored and the
                    // default bitmap stays.
                    if (response.mCacheKey.equals(fileapth))
                        drawable.setCover(response.mBitmap);
                }

                @Override
                public void onErrorResponse(ErrorVolley error) {
                }
            }, wid, hei);
        }
        return drawable;
    }

    /**
     * Variant for reused views: an existing DrawableCover is kept with its default bitmap reset,
     * otherwise a new one is made. Unlike the other overload, the cache lookup passes no size.
     */
    @Override
    public Drawable getCoverDrawable(Context context, int defaultResId, String bookName, String shortName,
                                     String coverPath, Drawable oldDrawable, final View holdView) {
        if (TextUtils.isEmpty(shortName)) {
            String fileName = MD5.getMD5(coverPath);
            shortName = PATH.getCoverDir() + fileName + ".jpg";
        }
        Bitmap defaultBmp = VolleyLoader.getInstance().get(context, defaultResId, mPluginName);
        Bitmap coverBmp = VolleyLoader.getInstance().getCachedBitmap(shortName);
        DrawableCover drawble_temp;
        if (oldDrawable != null && oldDrawable instanceof DrawableCover) {
            drawble_temp = (DrawableCover) oldDrawable;
            drawble_temp.resetDefaultBitmap(defaultBmp);
        } else {
            drawble_temp = new DrawableCover(context, null, defaultBmp, null, -1);
        }
        // Storing the path on the drawable lets the callback compare against its current value. If
        // the drawable is reused for another book before the load finishes, mCoverPath has changed
        // and the late response is ignored.
        drawble_temp.mCoverPath = shortName;
        final DrawableCover drawable = drawble_temp;
        // When nothing is cached, resetAnim prepares the holder view so that setCoverAnim can
        // animate the cover in on arrival. A cover already cached is set directly, with no
        // animation.
        if (BitmapUtil.isInvalid(coverBmp)) {
            drawable.resetAnim(holdView);
            VolleyLoader.getInstance().get(coverPath, drawable.mCoverPath, new ImageListener() {

                @Override
                public void onResponse(ImageContainer response, boolean immediate) {
                    if (BitmapUtil.isInvalid(response.mBitmap)) {
                        return;
                    }
                    if (response.mCacheKey.equals(drawable.mCoverPath))
                        drawable.setCoverAnim(response.mBitmap, holdView);
                }

                @Override
                public void onErrorResponse(ErrorVolley error) {
                }
            });
        } else
            drawable.setCover(coverBmp);
        return drawable;
    }

    /**
     * naviIndex is not used here; only the URL with parameters appended and rightStr reach
     * WebNavigator.
     */
    @Override
    public void openWebView2Url(String url, int naviIndex, String rightStr) {
        url = appendURLParam(url);
        WebNavigator.openUrlWithRightStr(url, rightStr);
    }

    @Override
    public void openLocalBook(LocalSearchBookInfo bookInfo, ClearInvalidBookListener listener) {
        if (bookInfo == null)
            return;
        // Without a path, the book is looked up again by id with an empty file name, so the
        // book-directory fallback in getLocalBook does not apply. If that lookup fails, nothing is
        // opened.
        if (TextUtils.isEmpty(bookInfo.mBookPath)) {
            bookInfo = getLocalBook(bookInfo.mBookId, "");
            if (bookInfo == null) {
                return;
            }
        }
        // The TXT browser is the target for every type not caught by the branches below.
        Class targetActClazz = Activity_BookBrowser_TXT.class;
        if (FileItem.isCHM(bookInfo.mType) || FileItem.isHTML(bookInfo.mType))
            targetActClazz = Activity_BookBrowser_HTML.class;
        else if (FileItem.isPDF(bookInfo.mType)) {
            // PDF needs the pluginwebdiff_pdf plugin. If it is absent, the user is prompted to
            // install it and the book is not opened.
            if (!PluginManager.isInstall("pluginwebdiff_pdf")) {
                FileOperationManager.getInstance().promptPdfPluginInstall(APP.getCurrActivity());
                return;
            }
            // When an update is pending, a dialog decides. Button id 1 does nothing, 11 starts the
            // PDF plugin, and any other id loads the installed version and opens the book anyway.
            // The method returns at once, so opening happens only inside the callback.
            if (SlideManager.getInstance().isPdfNeedUpdate()) {
                // Copied into a final local because the anonymous listener cannot capture
                // bookInfo, which is reassigned above.
                final LocalSearchBookInfo finalBookInfo = bookInfo;
                String msg = APP.getString(R.string.tip_confirm_update_pdf);
                APP.showDialog(APP.getString(R.string.update_tip), msg, R.array.alert_btn_d, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int msgId, Object obj) {
                        switch (msgId) {
                            case 1:
                                break;
                            case 11: {
                                Plugin.startPluginPDF(APP.getCurrActivity());
                                break;
                            }
                            default: {
                                try {
                                    PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_pdf");
                                    // The reader activity is resolved by class name through the
                                    // application class loader after loadLastVersionDiffPlugin.
                                    // Any failure is printed and the book stays closed.
                                    ClassLoader loadIreader = IreaderApplication.getInstance().getClassLoader();
                                    Class pdf2BookActivity = loadIreader.loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
                                    FileOperationManager.getInstance().openBook(APP.getCurrActivity(), finalBookInfo.mType, finalBookInfo.mBookPath, pdf2BookActivity);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        }
                    }
                }, null);
                return;
            }
            // Same loading as in the dialog path. On failure the method returns instead of falling
            // back to another reader.
            try {
                PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_pdf");
                ClassLoader loadIreader = IreaderApplication.getInstance().getClassLoader();
                Class pdf2BookActivity = loadIreader.loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
                targetActClazz = pdf2BookActivity;
            } catch (Throwable e) {
                e.printStackTrace();
                return;
            }
        } else if (FileItem.isOffice(bookInfo.mType)) {
            // Office files never reach openBook. They open through OfficeManager with the value 4
            // when plugin_office is installed; otherwise an install dialog is shown.
            AbsPlugin plugin = PluginFactory.createPlugin("plugin_office");
            if (plugin.isInstall(0.0, false)) {
                OfficeManager.openFile(bookInfo.mBookPath, 4);
            } else {
                BookshelfUrlDispatcher.showOfficePluginDialog();
            }
            return;
        }
        FileOperationManager.getInstance().openBook(APP.getCurrActivity(), bookInfo.mType, bookInfo.mBookPath, targetActClazz);
    }

    @Override
    public void downloadEbk3(int bookId, String coverPath, int downTotalSize, String downloadUrl, boolean isStart, HashMap<String, Object> paramMap) {
        DownloadManager.getInstance().addDownload(bookId, coverPath, downTotalSize, downloadUrl, isStart, paramMap);
    }

    @Override
    public String appendURLParam(String strUrl) {
        return URL.appendURLParam(strUrl);
    }

    /**
     * Builds the info from the DB record for bookID. Without a record, a non-empty file name is
     * tried under the book directory; if that file exists, only mBookPath and status 4 are set,
     * otherwise the result is null.
     */
    @Override
    public LocalSearchBookInfo getLocalBook(int bookID, String bookFileName) {
        LocalSearchBookInfo bookInfo = new LocalSearchBookInfo();
        BookItem bItem = DBAdapter.getInstance().queryBookID(bookID);
        if (bItem == null) {
            if (!(TextUtils.isEmpty(bookFileName))) {
                String bookPath = PATH.getBookDir() + bookFileName;
                if (FILE.isExist(bookPath)) {
                    bookInfo.mBookPath = bookPath;
                    bookInfo.mDownloadStatus = 4;
                    return bookInfo;
                }
            }
            return null;
        }
        bookInfo.mBookName = bItem.mName;
        bookInfo.mBookPath = bItem.mFile;
        bookInfo.mCoverPath = bItem.mCoverPath;
        bookInfo.mID = bItem.mID;
        bookInfo.mType = bItem.mType;
        bookInfo.mBookId = bItem.mBookID;
        // Cartoon resources, recognised from mDownTotalSize, get status 4 without any download
        // lookup.
        if (CartoonUtil.isCartoonResType(bItem.mDownTotalSize)) {
            bookInfo.mDownloadStatus = 4;
        } else {
            // An active download entry supplies the percent and status. With no entry the book
            // file must exist, or null is returned; for example, a record whose file was deleted
            // and that has no download yields null.
            DOWNLOAD_INFO down_info = DownloadManager.getInstance().getDownloadInfo(bItem.mFile);
            if (down_info != null) {
                bookInfo.mDownloadPercent = (float) down_info.mPercentage;
                bookInfo.mDownloadStatus = down_info.downloadStatus;
            } else if (!FILE.isExist(bItem.mFile))
                return null;
            else
                bookInfo.mDownloadStatus = 4;
        }
        return bookInfo;
    }

    @Override
    public void invokeJavascriptActionDoCommend(String str) {
        mAction.do_command(str);
    }

    @Override
    public int getDisplayWidth() {
        return DeviceInfor.DisplayWidth();
    }

    @Override
    public int getDisplayHeight() {
        return DeviceInfor.DisplayHeight();
    }

    /**
     * The callback is handed to the shared DownloadReceiver singleton and is not kept by this
     * instance.
     */
    @Override
    public void setBookDownloadStatusChangedListener(JsonCallback downloadCallBack) {
        DownloadReceiver.getInstance().setCallback(downloadCallBack);
    }

    /**
     * The event overloads pass their arguments unchanged to BEvent.
     */
    @Override
    public void event(String str, int value) {
        BEvent.event(str, value);
    }

    @Override
    public void event(String str, String id) {
        BEvent.event(str, id);
    }

    @Override
    public void event(String str) {
        BEvent.event(str);
    }

    @Override
    public void event(String str, HashMap<String, String> map) {
        BEvent.event(str, map);
    }

    @Override
    public void event(String str, HashMap<String, String> map, boolean isNet) {
        BEvent.event(str, map, isNet);
    }

    /**
     * Does nothing when no activity is current. The login screen is marked as launched from
     * SEARCH, and its result goes to the fragment if one is given, else to the current activity.
     * The transition animation is applied to the current activity in both cases.
     */
    @Override
    public void login(Fragment fragment, int code) {
        if (APP.getCurrActivity() != null) {
            Intent intent = new Intent(APP.getCurrActivity(), LoginActivity.class);
            intent.putExtra("LauncherBy", LauncherByType.SEARCH);
            if (fragment == null)
                APP.getCurrActivity().startActivityForResult(intent, code);
            else
                fragment.startActivityForResult(intent, code);
            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
        }
    }

    @Override
    public boolean isLoginSuccess() {
        return Account.getInstance().isLoggedIn();
    }

    @Override
    public String getLocalBookSortInfosByFuzzyKey(String keyword) {
        return DBAdapter.getInstance().getBookExtraSortInfosByFuzzyKey(keyword);
    }

    /**
     * Always false, whatever the build.
     */
    @Override
    public boolean isDebug() {
        return false;
    }

    @Override
    public String getHostVersion() {
        return Device.APP_UPDATE_VERSION;
    }

    /**
     * The URL parameters are appended on the calling thread, then the intent is built and started
     * on the current activity's UI thread after clearing book status, with request code 4099.
     * Nothing happens when no activity is current.
     */
    @Override
    public void openWebView2UrlInNewWeb(String url, final int naviIndex, final String rightStr) {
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
}
