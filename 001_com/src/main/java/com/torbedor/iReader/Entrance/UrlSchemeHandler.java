/*
 * Routes incoming scheme intents to book opening, downloading, web pages, login or bookshelf
 * additions. A URL is matched by its scheme or its hybrid login path. The payload after "://" is
 * Base64-decoded to JSON, and its "Action" field chooses a handler. Download requests can also
 * fetch share data over HTTP first. handleShareData then chooses between a chapter-pack fee
 * dispatch, a plain DownloadManager task and an overwrite dialog. Static fields keep state between
 * calls: shareBookId links a bookshelf addition to a later reportShareJoin call, and webLogin
 * records that the hybrid login route was taken.
 */
package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import app.syvetia.FeeDispatcher;
import app.syvetia.ReadOrderTaskManager;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookshelfItemManager;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.Ebk3Book;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import barcode.BarcodeParser;
import task.TaskObservable;
import task.TaskObserver;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Holds only static members and keeps no instance state; every entry point catches its own
 * exceptions, so malformed input is printed or shown as a toast and never rethrown to the caller.
 */
public class UrlSchemeHandler {

    // 微信协议头
    public static final String ANDROID_SCHEME = "androidzhangyueireader";
    // 通用的协议头
    public static final String SCHEME = "zhangyueireader";

    /**
     * Matched as a substring anywhere in the lower-cased URL, not as a real host, so it may also
     * match inside other parts of a URL.
     */
    public static final String HYBRID_HOST = "hybrid";

    /**
     * Set to true only by the hybrid login branch of handleSchemeIntent; nothing in this class
     * sets it back, so it stays true until setWebLogin(false) is called.
     */
    private static boolean webLogin = false;

    // 微信分享返回，成功添加书架，需要上报
    public static int shareBookId;

    /**
     * A bookid of 0 returns an empty string instead of a URL. Any other id is added as "&bid=..."
     * together with the current account user name, the channel id and the app update version.
     */
    public static String buildWeixinShareUrl(int bookid) {
        if (bookid == 0)
            return "";
        StringBuilder sb = new StringBuilder();
        sb.append(URL.URL_WEIXIN_SHARE).append("&bid=").append(bookid).append("&shareusr=").append(Account.getInstance().getUserName()).append("&p2=").append(Device.CHANNEL_ID).append("&p3=").append(Device.APP_UPDATE_VERSION).append("&fid=41").append("&ref=bokkshelf");
        return sb.toString();
    }

    public static boolean getWebLogin() {
        return webLogin;
    }

    public static void setWebLogin(boolean isWebLogin) {
        webLogin = isWebLogin;
    }

    /**
     * 处理微信客户端回传给掌阅的消息
     *
     * @param intent
     */
    public static void handleWeixinIntent(Intent intent) {

        // getData may return null; uri.toString() would then throw, and the catch below swallows
        // it so the intent is ignored.
        try {
            Uri uri = intent.getData();
            String scheme = intent.getScheme();

            // Only ANDROID_SCHEME is accepted, in any letter case; the general SCHEME is handled
            // by handleSchemeIntent.
            if (TextUtils.isEmpty(scheme) || !scheme.equalsIgnoreCase(ANDROID_SCHEME)) {
                return;
            }

            String url = uri.toString();
            // Everything after the scheme and "://" is taken as Base64. ANDROID_SCHEME has 22
            // characters, so decoding starts at index 25; if the payload is not valid Base64,
            // decode throws and the intent is dropped.
            byte[] b64Data = Base64.decode(url.substring(scheme.length() + "://".length()), Base64.DEFAULT);
            String data = new String(b64Data);
            if (TextUtils.isEmpty(data)) {
                return;
            }

            // The payload must be a JSON object holding "Action" and a nested "Data" object; when
            // "Data" is missing, obj is null and the handlers below fail inside their own catch
            // blocks.
            JSONObject json = new JSONObject(data);
            String action = json.optString("Action", "");
            JSONObject obj = json.optJSONObject("Data");

            if (action.equalsIgnoreCase("weixin_read")) {
                // 打开本地电子书
                APP.isWeixinOpen = true;
                // The flag is set before the book is opened, so it is already true while the book
                // is opening or downloading.
                openOrDownloadBook(obj);

            } else if (action.equalsIgnoreCase("weixin_download")) {
                // 下载电子书
                handleWeixinCommand(obj);

            } else if (action.equalsIgnoreCase("weixin_online")) {
                // 打开WEB链接
                openOnlineUrl(obj);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理掌阅WEB页面URL跳转
     *
     * @param customWebView
     * @param intent
     * @param objs          登录页的调用来源，传的参数为LauncherByType值——LauncherByType.ORDER表示是ream点击；
     *                      未传参数时为阅读器点击跳转
     */
    public static void handleSchemeIntent(CustomWebView customWebView, Intent intent, Object... objs) {
        // When getData is null, uri.toString() throws and nothing happens. That check also runs
        // before the hybrid login test.
        try {
            Uri uri = intent.getData();
            String scheme = intent.getScheme();
            String url = uri.toString();

            // 处理android内部浏览器协议
            if (!TextUtils.isEmpty(scheme) && scheme.equalsIgnoreCase(SCHEME)) {

            } else if (url.toLowerCase().contains(HYBRID_HOST) && TextUtils.equals(url.substring(url.indexOf(HYBRID_HOST) + HYBRID_HOST.length() + 1, url.indexOf("?")), "author/login")) {
                // Reached when the URL contains "hybrid" and the text between "hybrid/" and the
                // first "?" is exactly "author/login"; for example ".../hybrid/author/login?x=1"
                // matches. A URL without "?" makes substring throw, and the catch drops it.
                setWebLogin(true);
                startLoginActivity(customWebView, url, objs);
                return;
            } else {
                return;
            }

            // Only the SCHEME branch reaches this point, because both other branches return.
            // SCHEME is 15 characters, so the Base64 payload starts at index 18.
            byte[] b64Data = Base64.decode(url.substring(scheme.length() + "://".length()), Base64.DEFAULT);
            String data = new String(b64Data);
            if (StringUtil.isEmpty(data)) {
                return;
            }

            // The decoded root wraps a second level: its "Data" value is itself an Action/Data
            // object, handled directly below or passed as text to JavascriptAction.
            JSONObject root = new JSONObject(data);
            // optString turns a nested JSON object into its string form, so this works whether
            // "Data" holds an object or a JSON string; json1 below parses it back.
            String json = root.optString("Data");
            // With no web view the known actions are handled here, and anything else goes to a
            // fresh JavascriptAction. With a web view the whole command always goes to that view's
            // own JavascriptAction, so none of the branches below run.
            if (customWebView == null) {
                JSONObject json1 = new JSONObject(json);
                String action = json1.optString("Action", "");
                JSONObject object = json1.optJSONObject("Data");
                if (action.equalsIgnoreCase("weixin_read")) {
                    // 打开本地电子书
                    APP.isWeixinOpen = true;
                    openOrDownloadBook(object);
                } else if (action.equalsIgnoreCase("weixin_download")) {
                    // 下载电子书
                    handleWeixinCommand(object);
                } else if (action.equalsIgnoreCase("weixin_online")) {
                    // 打开WEB链接
                    String url1 = object.optString("url", "");
                    // A Wi-Fi server URL opens the LocalBookFragment page with the address in a
                    // Bundle instead of loading it as a web page.
                    if (BarcodeParser.isWifiServerUrl(url1)) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("IS_FROM_WIFISENDBOOK", true);
                        bundle.putString("WIFI_SERVER_URL", url1);
                        UrlRouter.openUrlInternal(true, APP.getCurrActivity(), UrlRouter.buildPageUrl(LocalBookFragment.class.getSimpleName()), bundle, -1, true);
                    } else {
                        openOnlineUrl(object);
                    }
                } else if ("addBookShelf".equalsIgnoreCase(action)) {
                    int bookID = object.optInt("BookId", 0);
                    int type = object.optInt("BookType");
                    String bookName = object.optString("BookName");
                    // A missing or non-positive BookId adds nothing and leaves shareBookId
                    // unchanged.
                    if (bookID > 0) {
                        // 类型27、26按专辑加入书架，其余按书籍加入
                        if (type != 27 && type != 26)
                            PluginRely.addToBookShelf(bookID);
                        else {
                            // Album entries are passed as a string map, so the numeric type and id
                            // are turned into text.
                            HashMap<String, String> map = new HashMap<>();
                            map.put("type", String.valueOf(type));
                            map.put("albumId", String.valueOf(bookID));
                            map.put("albumName", bookName);
                            PluginRely.add2Bookshelf(map);
                        }
                        // Records the id so that the next reportShareJoin call with the same id
                        // sends one share_join click event.
                        UrlSchemeHandler.shareBookId = bookID;
                    }
                } else {
                    // Unrecognised actions are handed over as the raw inner JSON text, not as the
                    // parsed object.
                    JavascriptAction javascript = new JavascriptAction();
                    javascript.do_command(json);
                }
            } else {
                customWebView.getJavascriptAction().do_command(json);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports at most once for each recorded share: the event is sent only when id equals a
     * positive shareBookId, and the field is then reset to 0, so repeat calls and a zero or
     * unmatched id do nothing.
     */
    public static void reportShareJoin(int id, String bookName) {
        if (UrlSchemeHandler.shareBookId > 0 && id == UrlSchemeHandler.shareBookId) {
            EventMapData data = new EventMapData();
            data.page_type = "bookshelf";
            data.page_name = "书架";
            data.cli_res_type = "share_join";
            data.cli_res_id = String.valueOf(UrlSchemeHandler.shareBookId);
            data.cli_res_name = bookName;
            Util.clickEvent(data);
            UrlSchemeHandler.shareBookId = 0;
        }

    }

    // 打开登录页的调用来源由objs给出，值为LauncherByType
    // LauncherByType.ORDER ——表示是从ream点击调用
    // 没有传参数时，默认为JSAuthor
    private static void startLoginActivity(CustomWebView customWebView, String url, Object... objs) {
        // The web view's context is preferred when it is an Activity; otherwise the current
        // activity from APP is used.
        Activity activity;
        if (customWebView != null && customWebView.getContext() instanceof Activity) {
            activity = (Activity) customWebView.getContext();
        } else {
            activity = APP.getCurrActivity();
        }

        // An activity embedded in a parent starts the login screen from that parent, so the result
        // comes back to the outer activity.
        if (activity.getParent() != null) {
            activity = activity.getParent();
        }

        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("data", url);
        // A first argument other than LauncherByType.ORDER adds no "LauncherBy" extra; the check
        // compares references with ==.
        if (objs == null || objs.length < 1) {
            intent.putExtra("LauncherBy", LauncherByType.JSAuthor);
        } else if (objs[0] == LauncherByType.ORDER) {
            intent.putExtra("LauncherBy", LauncherByType.ORDER);
        }
        // The login result returns through onActivityResult of this activity with request code
        // 8451; the transition override must follow startActivityForResult to affect this launch.
        activity.startActivityForResult(intent, 8451);
        Util.overridePendingTransition(activity, R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    /**********************
     * 处理微信调用掌阅的逻辑开始
     *********************/

    private static void openOrDownloadBook(JSONObject obj) {
        // Any exception, including a null obj, is printed and the request is dropped without a
        // toast.
        try {
            // 文件名需要判断合法性
            String fileName = Util.getLegalFileName(obj.optString("FileName", ""));
            // The file name is made legal before it is joined to the book directory, so the value
            // from the payload decides only the last path segment.
            String pathName = PATH.getBookDir() + fileName;
            String bookName = "";
            int iFileID = obj.optInt("FileId");
            int iFileVersion = 0;
            String sDownLoadUrl = obj.optString("DownloadURL");
            // Never changed after this line, so the open branch below depends only on whether the
            // file exists.
            boolean isOnlineRead = true;
            int iVersion = obj.optInt("Version");

            boolean bDrmAuth = obj.optBoolean("getDrmAuth", true);
            // 微信分享的ChapterId从1开始，这里转换为从0开始
            int type = obj.optInt("Type", 2);
            // Only Type 2 uses a chapter: ChapterId 3 gives offset 2, and a missing ChapterId
            // gives -1. For every other Type the offset stays -1.
            int nOffset = -1;
            if (type == 2)
                nOffset = obj.optInt("ChapterId", 0) - 1;
            String resourceName = "";
            int resourceId = 0;
            int resourceType = 0;
            int resourceVersion = 0;
            // Resource fields stay empty or 0 when bookCatalog or its "data" object is missing;
            // they are used only by the Type 1 download.
            JSONObject catalog = obj.optJSONObject("bookCatalog");
            if (catalog != null) {
                JSONObject genreData = catalog.optJSONObject("data");
                resourceType = catalog.optInt("type");
                if (genreData != null) {
                    resourceName = genreData.optString("genreName");
                    resourceId = genreData.optInt("genreId");
                    resourceVersion = genreData.optInt("orderId");
                }
            }


            // A download task already queued for this path only shows a toast and starts nothing
            // new.
            if (DownloadManager.getInstance().containsTask(pathName)) {
                APP.showToast(APP.getString(R.string.book_download_complete_tip));
            } else {
                // An existing book file together with its open-fail marker means the last open did
                // not succeed, so the cached copy and the file are deleted and the book is fetched
                // again.
                if (FILE.isExist(pathName) && FILE.isExist(PATH.getBookNameCheckOpenFail(pathName))) {
                    // 本地关闭时没有打开成功
                    FILE.delete(PATH.getBookCachePathNamePostfix(pathName));
                    FILE.delete(pathName);
                }

                // Order matters: an existing file is opened before storage is checked, so reading
                // an existing book needs no free space.
                if (isOnlineRead && FILE.isExist(pathName)) {
                    ChapDownloadManager.sendOpenBookMessage(pathName, nOffset, true);

                } else if (!StorageUtil.isSdcardAvailable()) {
                    APP.showToast(APP.getString(R.string.tip_sdcard_error));
                } else if (!StorageUtil.hasEnoughFreeSpace()) {
                    APP.showToast(APP.getString(R.string.storage_not_min_freeSpcae));
                } else if (type == 2) {
                    // 章节模式下载
                    boolean fileExist = Ebk3Book.isChapMissingInFile(pathName, nOffset);
                    // When the check returns false the book is opened at nOffset; otherwise the
                    // chapter is downloaded unless a task for its chapter path is already queued.
                    if (!fileExist) {
                        ChapDownloadManager.sendOpenBookMessage(pathName, nOffset, false);
                    } else {
                        //判断下载队列是否已经在下了
                        String chapPathName = PATH.getChapPathName(iFileID, nOffset);
                        if (ChapDownloadManager.getInstance().containsTask(chapPathName)) {
                            APP.showToast(R.string.book_download_complete_tip);
                        } else {
                            // 下载章节
                            String key = ChapDownloadManager.getInstance().startChapTaskWithFee(iFileID, nOffset, pathName, bookName, sDownLoadUrl);
                            // The progress dialog is tied to the task key, so cancelling it refers
                            // to this chapter task.
                            ChapDownloadManager.showCancelableProgress(APP.getString(R.string.opening_tip), key);
                        }
                    }
                } else if (type == 1) {// 小说下载收费
                    // These extras go with the whole-book task; the file version is always 0 and
                    // the title is an empty string.
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("getDRMAuth", bDrmAuth);
                    map.put("bookVersion", iVersion);
                    map.put("resourceName", resourceName);
                    map.put("resourceId", resourceId);
                    map.put("resourceType", resourceType);
                    map.put("resourceVersion", resourceVersion);
                    String taskKey = DownloadManager.getInstance().addTask(iFileID, pathName, iFileVersion, "", sDownLoadUrl, map);
                    // The opening progress is shown only for a new task; a finished or waiting
                    // task does not open another dialog.
                    if (!DownloadManager.getInstance().isFinished(taskKey) && !DownloadManager.getInstance().isPending(taskKey)) {
                        // 没有在完成队列中或者等待队列。
                        DownloadManager.showDownloadProgress(APP.getString(R.string.opening_tip), pathName);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When "Command" is present, the share data is fetched from Command.Data.URL and handled
     * asynchronously; otherwise obj is itself the share data. A Command with no Data or an empty
     * URL does nothing and shows no dialog.
     */
    private static void handleWeixinCommand(JSONObject obj) {
        try {
            JSONObject command = obj.optJSONObject("Command");
            if (command != null) {
                final JSONObject data = command.optJSONObject("Data");
                if (data != null) {
                    String url = data.optString("URL");
                    if (!StringUtil.isEmpty(url)) {
                        // A new channel is made for each request, and the listener and the cancel
                        // callback below both refer to it.
                        final HttpChannel httpChannel = new HttpChannel();
                        httpChannel.setEventListener(new HttpEventListener() {

                            @Override
                            public void onHttpEvent(HttpClientBase sender, int event, Object data) {
                                // Only events 0 and 5 are handled; all others are ignored.
                                switch (event) {
                                    case 0:
                                        showDownloadFailed();
                                        break;

                                    // The response text wraps the book under "Data", so it is
                                    // passed with newJson set to true.
                                    case 5:
                                        if (data != null)
                                            handleShareData((String) data, true);
                                        break;
                                }
                            }
                        });

                        // The request starts before the progress dialog is shown; cancelling the
                        // dialog stops both the HTTP request and the front task of
                        // ReadOrderTaskManager.
                        httpChannel.get2(URL.appendURLParamNoSign(url));
                        APP.showProgressDialog(APP.getString(R.string.dealing_tip), new APP.ProgressCancelListener() {

                            @Override
                            public void onCancel(Object obj) {
                                httpChannel.cancel();
                                ReadOrderTaskManager.getInstance().cancelFrontTask();
                            }
                        });
                    }

                }

            } else
                handleShareData(obj.toString(), false);

        } catch (Exception e) {
            // Any exception while setting up the request closes the progress dialog and shows the
            // failure toast.
            showDownloadFailed();
        }
    }

    /**
     * Turns share JSON into a ShareInfo and picks a path. Cartoon catalogs stop early. Chapter
     * packs go straight to startBookDownload. Other books check the database and the disk first,
     * so an existing copy is never overwritten without asking.
     */
    private static void handleShareData(String json, boolean newJson) {

        try {
            JSONObject book = null;
            // newJson selects the HTTP response layout, where the book sits under "Data";
            // otherwise the text is the book object itself.
            if (newJson) {
                JSONObject root = new JSONObject(json);
                book = root.optJSONObject("Data");
            } else {
                book = new JSONObject(json);
            }
            ShareInfo shareInfo = new ShareInfo();
            // FileId is read as text and parsed; a missing or non-numeric value throws
            // NumberFormatException, which ends in the failure toast.
            shareInfo.bookId = Integer.valueOf(book.optString("FileId"));
            shareInfo.fileName = Util.getLegalFileName(book.optString("FileName"));
            shareInfo.downloadUrl = book.optString("DownloadURL");
            shareInfo.chapterId = book.optInt("ChapterId");
            shareInfo.bookVersion = book.optInt("Version");
            shareInfo.drmAuth = book.optBoolean("getDrmAuth", true);
            // A share with no download URL stops here, before any catalog or file is checked.
            if (StringUtil.isEmpty(shareInfo.downloadUrl)) {
                showDownloadFailed();
                return;
            }
            shareInfo.isChapPack = false;
            int type = book.optInt("Type");
            String textNovelCatalogJSON = book.optString("bookCatalog");
            // fastjson gives null for an empty or missing catalog, which leaves isChapPack false
            // and the resource extras unset.
            shareInfo.catalog = JSON.parseObject(textNovelCatalogJSON, BookCatalog.class);
            if (shareInfo.catalog != null) {
                // Cartoon catalogs only create the book record, close the progress dialog and send
                // message 10110; no file download starts here.
                if (CartoonUtil.isCartoonType(shareInfo.catalog.type)) {
                    CartoonUtil.getOrCreateBook(String.valueOf(shareInfo.bookId), 1, 1);
                    APP.hideProgressDialog();
                    APP.sendEmptyMessage(10110);
                    return;
                }
                // A chapter pack needs catalog bookType 1 and a share Type of 2 or 5; for example
                // bookType 1 with Type 1 is downloaded as a whole file.
                shareInfo.isChapPack = shareInfo.catalog.bookType == 1
                        && (type == 2 || type == 5);
            }
            // Stays false for chapter packs and for books that already exist, so message 8005 is
            // sent only for a brand-new download.
            shareInfo.needDownload = false;
            if (shareInfo.isChapPack) {
                //章节打包处理
                startBookDownload(shareInfo);
            } else {
                //其他类型处理
                String filePath = PATH.getBookDir() + shareInfo.fileName;
                // The database record is checked before the file on disk, so a known book asks
                // about the bookshelf copy, not the local file.
                BookItem item = DBAdapter.getInstance().queryBook(filePath);
                if (item != null) {
                    // A download status of 0 counts as an existing book and asks before replacing
                    // it; any other status resumes the download without asking.
                    if (item.mDownStatus == 0)
                        showAlreadyExistsDialog(true, item.mID, shareInfo);
                    else
                        startBookDownload(shareInfo);

                } else if (FILE.isExist(filePath))
                    showAlreadyExistsDialog(false, -1, shareInfo);
                else {
                    // Neither a record nor a file exists, so the download starts with no prompt.
                    shareInfo.needDownload = true;
                    startBookDownload(shareInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showDownloadFailed();
        }
    }

    /**
     * An empty or missing "url" does nothing; otherwise the link gets the unsigned URL parameters
     * before it is opened.
     */
    private static void openOnlineUrl(JSONObject obj) {
        String link = obj.optString("url", "");
        if (!TextUtils.isEmpty(link))
            WebNavigator.openUrlWithRightStr(URL.appendURLParamNoSign(link), "");
    }

    /**
     * The progress dialog is closed first so that the prompt is not shown behind it. keyId is -1
     * when the book exists only as a local file.
     */
    private static void showAlreadyExistsDialog(boolean existInBookShelf, final long keyId, final ShareInfo shareInfo) {
        APP.hideProgressDialog();
        String msgContent = APP.getString(existInBookShelf ? R.string.weixin_has_in_bookshelf_tip
                : R.string.weixin_has_in_local_tip);
        APP.showDialog(APP.getString(R.string.add_book), msgContent, R.array.alert_btn_d, new IDefaultFooterListener() {

            @Override
            public void onEvent(int what, Object msg) {
                // Only event 11 (the confirm button) acts; every other event leaves the existing
                // book alone.
                if (what == 11) {
                    // 确定，重新下载
                    if (keyId != -1 && BookshelfItemManager.getInstance().containsBook(keyId)) {
                        // Removed by id only when the record exists, so a keyId of -1 never
                        // removes anything.
                        BookshelfItemManager.getInstance().removeBookById(keyId);
                    }
                    // Everything tied to the path is cleared first: the queued task, the file, its
                    // cache and the database row. The new download then starts from an empty
                    // state.
                    String filePath = PATH.getBookDir() + shareInfo.fileName;
                    if (DownloadManager.getInstance().containsTask(filePath)) {
                        DownloadManager.getInstance().removeTask(filePath);
                    }
                    FILE.delete(filePath);
                    FILE.delete(PATH.getBookCachePathNamePostfix(filePath));  //删除解压的缓存路径
                    DBAdapter.getInstance().deleteBook(filePath);
                    startBookDownload(shareInfo);
                }
            }
        }, null);
    }

    /**
     * Callers must have set fileName, downloadUrl, bookId and isChapPack; catalog may be null only
     * when isChapPack is false.
     */
    private static void startBookDownload(ShareInfo shareInfo) {

        // The title is the file name up to its last dot, so "book.epub" gives "book"; a name
        // without a dot makes substring throw, and handleShareData's catch shows the failure
        // toast.
        String bookName = shareInfo.fileName.substring(0, shareInfo.fileName.lastIndexOf("."));

        // Chapter packs go through FeeDispatcher on the UI thread, and the progress dialog stays
        // open for it to manage; only the whole-file path below closes it here.
        if (shareInfo.isChapPack) {
            ChapPackFeeInfo info = new ChapPackFeeInfo();
            info.bookName = shareInfo.fileName;
            info.bookId = shareInfo.bookId;
            info.startIndex = shareInfo.chapterId;
            info.downloadURL = shareInfo.downloadUrl;
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FeeDispatcher.getInstance().dispatchChapPackWithObserver(shareInfo.catalog, 4, info,
                            new TaskObserver() {
                                @Override
                                public void onUpdate(TaskObservable observable, boolean taskFinish, Object result) {
                                    // The observer shows a failure toast only when taskFinish is
                                    // false and does nothing on success.
                                    if (!taskFinish)
                                        APP.showToast(bookName + APP.getString(R.string.download_fail));
                                }
                            }, null);
                }
            });
        } else {
            APP.hideProgressDialog();
            String filePath = PATH.getBookDir() + shareInfo.fileName;
            // An existing task for this path is restarted only when it is not finished; no new
            // task is added.
            if (DownloadManager.getInstance().containsTask(filePath)) {
                if (!DownloadManager.getInstance().isFinished(filePath)) {
                    DownloadManager.getInstance().startTask(filePath);
                }
            } else {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("getDRMAuth", shareInfo.drmAuth);
                map.put("bookVersion", shareInfo.bookVersion);
                // Resource extras are added only when the catalog has resource info; otherwise the
                // task carries just the DRM flag and the version.
                if (shareInfo.catalog != null && shareInfo.catalog.catalogResInfo != null) {
                    map.put("resourceName", shareInfo.catalog.catalogResInfo.resourceName);
                    map.put("resourceId", shareInfo.catalog.catalogResInfo.resourceId);
                    map.put("resourceType", shareInfo.catalog.type);
                    map.put("resourceVersion", shareInfo.catalog.catalogResInfo.resourceVersion);
                }
                // This path appends signed URL parameters, unlike the unsigned ones used for the
                // share fetch.
                DownloadManager.getInstance().addTask(shareInfo.bookId, filePath, 0, "",
                        URL.appendURLParam(shareInfo.downloadUrl), map);
                // Message 8005 is sent only for books that were neither in the database nor on
                // disk.
                if (shareInfo.needDownload) {
                    Message msg = new Message();
                    msg.what = 8005;
                    APP.sendMessage(msg);
                }
            }
            // This toast is shown on every non-chapter-pack path, including when the existing task
            // is already finished.
            APP.showToast(bookName + APP.getString(R.string.book_download_complete_tip));
        }
    }

    /**
     * Closes any progress dialog before the toast, so a failed fetch or parse never leaves the
     * dialog spinning.
     */
    private static void showDownloadFailed() {
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.download_fail));
    }

    /**
     * Carries parsed share data from handleShareData through the overwrite dialog to
     * startBookDownload. chapterId is kept as received, with no shift by one; openOrDownloadBook
     * does subtract one.
     */
    private static class ShareInfo {
        public int bookId;
        public String fileName;
        public String downloadUrl;
        public int chapterId;
        public int bookVersion;
        public boolean drmAuth;
        public boolean needDownload;
        public boolean isChapPack;
        public BookCatalog catalog;
    }

}
