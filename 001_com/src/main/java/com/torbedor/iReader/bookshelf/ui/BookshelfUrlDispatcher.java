/*
 * Routes incoming Intents, push payloads and splash or welcome payloads to screens, downloads and
 * plugins. dispatchIntentUrl is the entry point. It tests the Intent's data URI against a fixed
 * order of scheme and prefix checks, and each branch hands off to a small helper. Push and welcome
 * messages go to dispatchPushAction or dispatchWelcomeAction instead, which read an integer action
 * and a JSON data string from the extras. Push shelf messages pass through parseShelfInfo and
 * dispatchShelfInfo, which can queue book downloads and then post one shelf-refresh message. Any
 * URI left unmatched is treated as a local file and opened in a reader chosen by file type.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Base64;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.BookReaderNavigator;
import com.torbedor.iReader.Entrance.CloudNoteNavigator;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Entrance.UrlSchemeHandler;
import com.torbedor.iReader.Entrance.WebNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.manager.UriSchemeRouter;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.download.DownloadBookItem;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.apk.FileDownloadApkManager;
import com.torbedor.iReader.office.OfficeManager;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListChannel;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.chap.ChapterUpdateChecker;
import com.torbedor.iReader.read.ui.ActivityBookBrowserNotebook;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_HTML;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.thirdplatform.barcode.ui.CaptureActivity;
import com.torbedor.iReader.thirdplatform.push.PushBookInfo;
import com.torbedor.iReader.thirdplatform.push.PushHelper;
import com.torbedor.iReader.thirdplatform.push.PushManager;
import com.torbedor.iReader.thirdplatform.push.PushStartShelfInfo;
import com.torbedor.iReader.tools.ApkInstallUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.apkdownload.DownloadParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书架url分析调度
 */
public class BookshelfUrlDispatcher {

    /**
     * Generic action codes declared by this class; within this class, only the 100-series values
     * below are switched on, in dispatchWelcomeAction.
     */
    public static final int ACTION_OPEN_LINK = 1;
    public static final int ACTION_OPEN_BROWSER = 2;

    /**
     * Values 100 to 105 are compared against the welcome-page "action" extra; the handler each one
     * reaches is set by the case order in dispatchWelcomeAction, not by these names.
     */
    public static final int ACTION_MAIN_TAB = 100;
    public static final int ACTION_ONLINE_HOME = 101;
    public static final int ACTION_PLUGIN_START = 102;
    public static final int ACTION_PLUGIN_DOWNLOAD = 103;
    public static final int ACTION_CAPTURE_QR = 104;
    public static final int ACTION_BOOK_LIST = 105;

    /**
     * 分析U址Intent跳转
     * @param act
     * @param intent
     */
    public static final void dispatchIntentUrl(Activity act, Intent intent) {
        // Every branch runs inside this try, so a missing bundle, a non-numeric action or bad JSON
        // ends the dispatch with a printed stack trace instead of a crash.
        try {
            Uri uri = intent.getData();
            Bundle bundle = intent.getExtras();
            if (uri != null) {
                String url= uri.toString();
                // A URI whose string form is empty or null does nothing.
                if (StringUtil.isEmptyNull(url))
                    return;
                String scheme =uri.getScheme();
                // Supported custom schemes are checked first, so a URI on such a scheme never
                // reaches the prefix tests below even if its text would match one of them.
                if (!TextUtils.isEmpty(scheme) && UriSchemeRouter.isSchemeSupported(scheme)) {
                    UriSchemeRouter.dispatch(uri);
                } else if (url.startsWith("local://CheckUpdateOnline")) {
                    // 取消检查书更新通知
                    clearPushBackupState();//清除书更新标示
                } else if (url.startsWith("local://SoftUpdateCheck")) {
                    // 检查软件更新
                    checkSoftUpdate(act);//检测软件更新
                } else if (url.startsWith("local://SoftDown")) {
                    // 软件下载
                    FileDownloadInfor property=DownloadParser.buildFromBundle(bundle);
                    // The APK download info is built from the Intent extras rather than from the
                    // URI text.
                    startApkDownload(act, property);//下载APK
                } else if (url.startsWith("local://SoftPage")) {
                    // 软件详情页面
                    String temp = bundle.getString("URL");
                    // A blank or absent "URL" extra falls back to the market address; a null
                    // bundle makes getString throw, which the outer catch absorbs.
                    if (StringUtil.isBlank(temp)) {
                        temp = URL.URL_MARKET;
                    }
                    // openMarketPage also substitutes the market address for an empty value, so
                    // the page opened is never empty.
                    openMarketPage(act, temp);//启动应用市场
                } else if (url.toLowerCase().startsWith("http")) {
                    // 打开网页
                    openWebUrl(act, url);//加载网页
                } else if (url.toLowerCase().startsWith("three://push/getui")) {//来自个推的消息
                    // The device id and the empty pushId and pushExtral defaults are still
                    // reported at the end of this branch when the bundle is null.
                    String deviceId=PushHelper.loadYunbaCid();
                    String pushId ="";
                    String pushExtral ="";
                    if(bundle!=null){
                        deviceId=PushHelper.loadYunbaCid();
                        pushId = bundle.getString("pushId");
                        String type = bundle.getString("pushType");
                        pushExtral =  bundle.getString("pushExtral");
                        HashMap<String ,String> map = new HashMap<String ,String>();
                        map.put("pushid", pushId);
                        map.put("type", type);
                        map.put("deviceId", deviceId);

                        // The EnablePlatformPush preference selects between two push platforms; it
                        // decides both the "tg" statistic value (1 or 2) and the "pk" tag added to
                        // the pushed URL.
                        boolean isYunba = "yunba".equals(SPHelper.getInstance().getString("EnablePlatformPush", null));
                        map.put("tg", isYunba ? "1" : "2");
                        BEvent.event("push01", map);

                        // 添加统计代码

                        try{
                            // The "data" extra is rewritten in place, so dispatchPushAction later
                            // reads the URL that already carries the pk parameter.
                            String dataJson = bundle.getString("data");
                            JSONObject obj = new JSONObject(dataJson);
                            String url1 = obj.optString("url");

                            if(!TextUtils.isEmpty(url1) && url1.startsWith("http://")) {
                                url1 = URL.replaceUrlParam(url1, "pk",isYunba ? "client_push_yunba" : "client_push_umeng");
                                obj.put("url", url1);
                                bundle.putString("data", obj.toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // add consumer event
                        String eventId = bundle.getString("bid");
                        // A non-empty "bid" extra is used as the event id for a second statistics
                        // event carrying the same push id and device id.
                        if(!TextUtils.isEmpty(eventId)) {
                            HashMap<String, String> pa = new HashMap<String, String>();
                            pa.put("pushid", pushId);
                            pa.put("deviceId", deviceId);
                            BEvent.event(eventId, pa);
                        }
                    }else{
                        BEvent.event("push01");
                    }

                    // The click is reported before the action is dispatched, so it is recorded
                    // even if dispatchPushAction then throws.
                    PushManager.getInstance().reportPushClick(pushId ,pushExtral , deviceId);
                    // 推送消息定制action分发
                    dispatchPushAction(act, bundle);
                } else if(url.toLowerCase().startsWith("splash://url")) {//闪屏页
                    // 推送消息定制action分发
                    dispatchPushAction(act, bundle);
                } else if(url.startsWith("local://LBS")) {
                    // The LBS branch acts only when the bundle carries "NaviIndex"; openLbsNavi
                    // then receives the "Url" extra and that index.
                    if(bundle!=null && bundle.containsKey("NaviIndex")) {
                        int index = bundle.getInt("NaviIndex", 0);
                        String url_t = bundle.getString("Url");
                        openLbsNavi(act, url_t, index);//定位
                    }
                } else if (url.toLowerCase().startsWith("androidzhangyueireader")) {
                    // Prefixes are compared in lower case, so mixed-case scheme text still matches
                    // these two branches.
                    UrlSchemeHandler.handleWeixinIntent(intent);
                } else if (url.toLowerCase().startsWith("zhangyueireader")) {
                    UrlSchemeHandler.handleSchemeIntent(null, intent);
                } else if (url.toLowerCase().startsWith("local://download/notification")) {
                    // 下一板插件下载
                    startPluginDownload(act);//下载应用商店插件
                }else if (url.startsWith("splash://welcome")) {
                    //欢迎页 消息处理
                    dispatchWelcomeAction(act, bundle);
                } else {
                    // Fallback for every other URI: try to obtain a readable local path, from the
                    // most direct source to the least.
                    String filePath="";
                    // A file URI already carries the path.
                    if ("file".equalsIgnoreCase(uri.getScheme())) {
                        filePath=uri.getPath();
                    }else if ("content".equalsIgnoreCase(uri.getScheme())){
                        // A content URI is resolved, or its stream copied into the SD card cache,
                        // and the resulting path is used.
                        filePath=Util.parseAndCopyUriFile(act, uri, PATH.getSdcardCache());
                    }
                    //如果上面都没取到，继续如下
                    if (TextUtils.isEmpty(filePath)){
                        // When neither gave a path, two further resolvers are tried in turn;
                        // filePath may still be empty afterwards, and openLocalFile then returns
                        // at once.
                        filePath=Util.parseUriFile(act,uri);
                        if (TextUtils.isEmpty(filePath)){
                            filePath=Util.parseUriByFileProviderRoot(uri);
                        }
                    }
                    if(!TextUtils.isEmpty(filePath)){
                        // getCanonicalPath resolves ".." segments and symbolic links, so the
                        // prefix test compares real locations.
                        String canonicalPath = new File(filePath).getCanonicalPath();
                        String dataDir = new File("/data/data/" + APP.getPackageName()).getCanonicalPath();
                        // Files under the app's own data directory are refused unless their path
                        // contains "/books/"; for example ".../files/x.txt" returns here while
                        // ".../books/x.txt" is opened.
                        if (canonicalPath.startsWith(dataDir) && !canonicalPath.contains("/books/")) {
                            return;
                        }
                    }
                    // 打开本地文件
                    openLocalFile(act, filePath);//打开本地文件
                }
            }
        } catch (Exception exp) {
            // Exceptions are only printed; the caller gets no signal that dispatch failed.
            exp.printStackTrace();
        }
    }

    /**
     * 个推消息,跳转的公共实现分发到出
     * @param act
     *  @param bundle
     * @throws JSONException
     */
    private static final void dispatchPushAction(Activity act, Bundle bundle) throws JSONException {
        // Both extras must be present: a null "action" makes Integer.valueOf throw
        // NumberFormatException, and a null bundle throws NullPointerException, each propagating
        // to dispatchIntentUrl's catch.
        String pAction = bundle.getString("action");
        String pData = bundle.getString("data");
        // getBoolean returns false when the key is absent.
        boolean needStartBookShelf = bundle.getBoolean("needStartBookShelf");
        // Action values 1 to 5 and 8 are handled; any other value is ignored.
        int nPushAction = Integer.valueOf(pAction);

        switch (nPushAction) {
            case 1: {//打开内部浏览器Url
                // 打开浏览器
                String url = PushHelper.getLinkUrl(pData);
                // Action 1 extracts the link from the data through PushHelper and opens it with
                // openUrlInBrowser.
                openUrlInBrowser(act, url);
                break;
            }
            case 2: {
                JSONObject property = new JSONObject(pData);
                // A data object without "url" opens the online home page.
                String value = property.optString("url", URL.URL_ONLINE_HOMEPAGE);
                WebNavigator.openPageOrWeb(act, value, needStartBookShelf, false, 0);
                break;
            }
            case 3: {//推送开始书架广播更新和启动书更新
                dispatchShelfInfo(act, pData);
                break;
            }
            case 4: {
                // Action 4 builds the APK download description from the same data string that
                // other actions parse as JSON.
                FileDownloadInfor property =DownloadParser.buildFromUrlData(pData);
                startApkDownload(act, property);//调整应用下载器进行下载
                break;
            }
            case 5: {
                JSONObject property = new JSONObject(pData);
                // An empty "url" is replaced by the market address inside openMarketPage.
                String value = property.optString("url", "");
                openMarketPage(act, value);//启动应用市场
                break;
            }
            // Action 8 expects data shaped as {"type":…, "data":{"url":…, "book_id":…,
            // "chapter_id":…}}.
            case 8: { //跳转到pullType 信息
                // The JSONObject constructor either returns an object or throws, so the null check
                // below always passes.
                JSONObject property = new JSONObject(pData);
                if (property != null) {
                    JSONObject data = property.optJSONObject("data");
                    if (data != null){
                        String url = data.optString("url", "");
                        // A non-empty nested url is opened first; the book handling below still
                        // runs whatever the url was.
                        if (!"".equals(url)) {
                            WebNavigator.openWebPage(act, url, false);//跳转到pullType 信息
                        }
                        int pullType = property.optInt("type");
                        // Only type 6 opens a book; for example
                        // {"type":6,"data":{"book_id":12,"chapter_id":3}} opens chapter 3 of book
                        // 12 if it is on the shelf.
                        if (pullType == 6) {
                            // optInt returns 0 for a missing or non-numeric id.
                            int bookid = data.optInt("book_id");
                            int chapterId = data.optInt("chapter_id");
                            // The lookup is by book id in the local database; a hit opens the
                            // stored book at the chapter.
                            BookItem book = DBAdapter.getInstance().queryBookID(bookid);
                            if (book != null) {
                                BookReaderNavigator.openBookAtChapter(book,chapterId);
                                {
                                    // The click statistic is recorded only when the local book was
                                    // found and opened.
                                    ArrayMap<String,String> map = new ArrayMap<>();
                                    map.put("cli_res_type", "update_push");
                                    PluginRely.clickEvent(map, true, null);
                                }
                            } else {
                                // A book not on the shelf opens its online detail page, using the
                                // current activity from PluginRely rather than the activity passed
                                // in.
                                String url_book = URL.URL_BOOK_ONLINE_DETAIL + bookid;
                                UrlRouter.openUrl(PluginRely.getCurrActivity(), url_book, null);
                            }

                        }
                    }

                }

                break;
            }
            default:
                break;
        }
    }

    //判断是否为需要处理的定制URL
    public static final boolean isCustomSchemeIntent(Intent intent){
        // A null Intent or an Intent without data is never custom.
        if (intent==null || intent.getDataString()==null)
            return false;
        Uri uri = intent.getData();
        String url= intent.getDataString();
        // Mirrors the first branch, the push branch and the splash branch of dispatchIntentUrl:
        // any supported custom scheme, or a URL starting with the push or splash prefix in any
        // letter case.
        if (uri.getScheme()!=null && UriSchemeRouter.isSchemeSupported(uri.getScheme()) // 阅读客户端定制URL
                ||(url.toLowerCase().startsWith("three://push/getui")) // 来自个推的消息
                 || (url.toLowerCase().startsWith("splash://url"))){//闪屏页
            return true;
        }
        return false;
    }

    /**
     * 欢迎页 gotoUrl协议
     */
    private static final void dispatchWelcomeAction(Activity activity, Bundle b) throws JSONException {
        // As in dispatchPushAction, a missing or non-numeric "action" throws, and the exception
        // reaches dispatchIntentUrl's catch.
        String action = b.getString("action");
        String data = b.getString("data");
        boolean needStartBookShelf = b.getBoolean("needStartBookShelf");
        // Actions 1 and 2 read "url" from the JSON data, defaulting to the online home page; the
        // 100-series actions ignore the data.
        int nAction = Integer.valueOf(action);
        // Action 1 opens the URL in the external browser and action 2 in the app's page or web
        // view; for the 100-series, 100 starts the plugin, 102 opens cloud notes, 103 opens the QR
        // scanner and 104 opens the book-list channel.
        switch (nAction) {
            case 1://打开内部浏览器Url
                // 打开浏览器
                JSONObject obj = new JSONObject(data);
                String url = obj.optString("url", URL.URL_ONLINE_HOMEPAGE);;
                openUrlInBrowser(activity, url);
                break;
            case 2:
                JSONObject o = new JSONObject(data);
                String value = o.optString("url", URL.URL_ONLINE_HOMEPAGE);
                WebNavigator.openPageOrWeb(activity, value, needStartBookShelf, false, 0);
                break;
            case BookshelfUrlDispatcher.ACTION_MAIN_TAB:
                BookshelfUrlDispatcher.startPlugin(activity);
                break;
            // Value 101 calls placeholderActionH, which has an empty body.
            case BookshelfUrlDispatcher.ACTION_ONLINE_HOME:
                BookshelfUrlDispatcher.placeholderActionH(activity);
                break;
            case BookshelfUrlDispatcher.ACTION_PLUGIN_START:
                openHomeTab(activity);
                break;
            case BookshelfUrlDispatcher.ACTION_PLUGIN_DOWNLOAD:
                openCaptureActivity(activity);//打开二维码扫描器
                break;
            case BookshelfUrlDispatcher.ACTION_CAPTURE_QR:
            	openBookListChannel(activity);
                break;
            // Value 105 calls placeholderActionB, which has an empty body.
            case BookshelfUrlDispatcher.ACTION_BOOK_LIST:
                BookshelfUrlDispatcher.placeholderActionB(activity);
                break;
            default:
                break;
        }
    }

    /**
     * 解析书籍下载列表
     */
    public static final ArrayList<DownloadBookItem> parseDownloadBooks(String data) throws JSONException {
        // Returns null for empty input and a possibly empty list otherwise, so callers must handle
        // both.
        ArrayList<DownloadBookItem> books = null;
        if (!StringUtil.isEmptyNull(data)) {
            // Expects a JSON array of book objects; a non-array string throws JSONException to the
            // caller.
            JSONArray downloadBooksArr = new JSONArray(data);
            books = new ArrayList<DownloadBookItem>();
            int size = downloadBooksArr.length();
            for (int i = 0; i < size; ++i) {
                JSONObject pushBookObj = downloadBooksArr.getJSONObject(i);
                if (pushBookObj != null) {
                    DownloadBookItem download = new DownloadBookItem();
                    // getString and getJSONObject throw when a key is missing, so one incomplete
                    // item aborts the whole parse; a non-numeric "id" throws
                    // NumberFormatException.
                    download.bookId = Integer.parseInt(pushBookObj.getString("id"));
                    download.name = pushBookObj.getString("name");
                    download.url = pushBookObj.getString("url");
                    download.fileName = pushBookObj.getString("fileName");

                    JSONObject bookCatalogObj = pushBookObj.getJSONObject("bookCatalog");
                    if (bookCatalogObj != null) {
                        // Resource type, genre and order id come from the nested bookCatalog
                        // object and its "data" member, with 0 or an empty string when absent.
                        download.resourceType = bookCatalogObj.optInt("type");
                        JSONObject catalogData = bookCatalogObj.getJSONObject("data");
                        if (catalogData != null) {
                            download.genreId = catalogData.optInt("genreId");
                            download.genreName = catalogData.optString("genreName");
                            download.orderId = catalogData.optInt("orderId");
                        }
                    }
                    // Items that fail DownloadBookItem.isValid are dropped silently.
                    if (download.isValid()) {
                        books.add(download);
                    }
                }
            }
        }
        return books;
    }

    /**
     * Returns null for empty input, so dispatchShelfInfo fails with a NullPointerException that
     * its caller catches.
     */
    public static final PushStartShelfInfo parseShelfInfo(String data) throws JSONException {
        PushStartShelfInfo shelfInfo = null;
        if(!StringUtil.isEmptyNull(data)) {
            shelfInfo = new PushStartShelfInfo();
            JSONObject json = new JSONObject(data);
            // Missing "type" gives -1 and missing "auto" gives 0; the values are read as strings
            // and parsed, so a non-numeric value throws NumberFormatException.
            String typeValue = json.optString("type", "-1");
            String autoValue = json.optString("auto", "0");
            int isAutoDownload = StringUtil.isEmptyNull(autoValue) ? 0 : Integer.parseInt(autoValue);
            int type = StringUtil.isEmptyNull(typeValue) ? -1 : Integer.parseInt(typeValue);
            JSONArray books = json.optJSONArray("books");
            // A missing "books" array gives zero iterations and an empty list.
            int length = books == null ? 0 : books.length();
            ArrayList<PushBookInfo> pushBooks = new ArrayList<>();
            PushBookInfo pushBook = null;
            for(int i = 0; i < length; ++i) {
                pushBook = new PushBookInfo();
                // optJSONObject returns null for a non-object element, which then fails on the
                // next line.
                JSONObject item = books.optJSONObject(i);
                pushBook.name = item.optString("name", "");
                // A non-numeric "id" here throws NumberFormatException.
                pushBook.bookId = Integer.valueOf(item.optString("id", "0"));
                // Type 3 items keep the id from "id" and take only the chapter name as update
                // info.
                if(type == 3) {
                    pushBook.updateInfo = item.optString("chapterName", "");
                } else {
                    pushBook.url = item.optString("url", "");
                    pushBook.fileName = item.optString("fileName", "");
                    pushBook.updateInfo = item.optString("updateinfo", "");
                    // Other types replace the id with the one parsed from the download URL, for
                    // example 55 from "…&bid=55&…".
                    pushBook.bookId = parseBookIdFromUrl(pushBook.url);
                    JSONObject bookCatalog = item.optJSONObject("bookCatalog");
                    if(bookCatalog != null) {
                        JSONObject catalog = bookCatalog.optJSONObject("data");
                        pushBook.resourceType = bookCatalog.optInt("type");
                        if(catalog != null) {
                            pushBook.genreName = catalog.optString("genreName");
                            pushBook.genreId = catalog.optInt("genreId");
                            pushBook.orderId = catalog.optInt("orderId");
                        }
                    }

                    // When the URL held no usable bid, the item's numeric "id" is used, so
                    // {"id":"7","url":"x"} ends with bookId 7.
                    if(pushBook.bookId==0)pushBook.bookId = item.optInt("id", 0);

                }
                pushBooks.add(pushBook);
            }
            // The fields are set only after every item parsed, so a failing item leaves no partial
            // shelf info behind.
            shelfInfo.mAuto = isAutoDownload;
            shelfInfo.mType = type;
            shelfInfo.mPushBookInfos = pushBooks;
        }
        return shelfInfo;
    }

    //书更新提醒，一段用
    private static final void dispatchShelfInfo(Activity act, String data) throws JSONException {
        // Shelf types: 2 checks for a software update, 3 clears the book-update state, 4 downloads
        // the listed books, 5 starts the plugin, 8 opens the scanner and 9 opens cloud notes; 6
        // and 7 call empty methods, and other values do nothing.
        PushStartShelfInfo shelfInfo = parseShelfInfo(data);
        switch (shelfInfo.mType) {
            case 2: {
                checkSoftUpdate(act);//检测软件更新
                break;
            }
            case 3: { // 取消刷新书架的通知
                clearPushBackupState();//清除书更新标示
                break;
            }
            case 4: {
                downloadPushBooks(act, shelfInfo.mAuto, shelfInfo.mPushBookInfos);
                break;
            }
            case 5: {// 启动插件
                startPlugin(act);
                break;
            }
            case 6: {
                placeholderActionG(act);
                break;
            }
            case 7: {
                placeholderActionH(act);
                break;
            }
            case 8: {// 扫一扫
                openCaptureActivity(act);
                break;
            }
            case 9: {
                openHomeTab(act);
                break;
            }
            default: break;
        }
    }

    //标示为清除
    private static final void clearPushBackupState() {
        // Clears the stored removal marker and count in the temporary preferences, then cancels
        // the notification with id -1000.
        SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", "");
        SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", 0);
        PushManager.getInstance().cancelNotification(-1000);
        // The listen-update flag is cleared before checkUpdate runs, so that check runs with the
        // flag off.
        ChapterUpdateChecker.getInstance().setCanRequestListenUpdate(false);//标识请求更新为false
        ChapterUpdateChecker.getInstance().checkUpdate();
    }

    //软件升级Manager
    private static final void checkSoftUpdate(Activity act) {
        // The activity argument is not used; SoftUpdateManager.checkUpdate takes none.
        SoftUpdateManager.checkUpdate();
    }

    //打开本地文件
    private static final void openLocalFile(Activity act, String url) {
        // An empty path or a file that does not exist opens nothing.
        if (StringUtil.isEmptyNull(url))
            return;
        if (FILE.isExist(url)) {//判断文件是否存在
            Class  clazz;
            FileItem file = new FileItem(new File(url));
            // Type tests run in this order, so a file recognised as CHM or HTML is never tested as
            // PDF, Office or notebook.
            if (file.isCHM() || file.isHTML()) {//chm.html 采用浏览器书签
                clazz = Activity_BookBrowser_HTML.class;
            } else if (file.isPDF()) {//pdf进行下载和加载插件
                // A PDF opens only with the PDF plugin installed; otherwise the install dialog is
                // shown and nothing opens.
                if (!PluginManager.isInstall("pluginwebdiff_pdf")) {
                    showPdfPluginDialog();
                    return;
                }
                try {
                    // The newest plugin version is loaded first so that the reader class can be
                    // found by name through the application class loader; any failure, including a
                    // missing class, abandons the open.
                    PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_pdf");
                    clazz = IreaderApplication.getInstance().getClassLoader().loadClass(
                            "com.torbedor.iReader.PDF2.ui.ActivityPDF2");
                } catch (Throwable e) {
                    e.printStackTrace();
                    return;
                }
            } else if (file.isOffice()){
                // Office files open through OfficeManager with mode 4 and return here, so they
                // never reach BookReaderNavigator below.
                if (!PluginFactory.createPlugin("plugin_office").isInstall(0.0, false)) {
                	showOfficePluginDialog();
                } else {
                	OfficeManager.openFile(file.mFile.getAbsolutePath(), 4);
                }
                return;
            } else if (file.isHWN()){
            	// Notebook files start their own activity and return.
            	ActivityBookBrowserNotebook.start(act, file.getFullPath());
            	return;
            } else {
            	if(file.isEpub()){
            		// An EPUB is first offered to the cartoon importer; if the import succeeds it
            		// is not opened as text.
            		if(CartoonUtil.importZYCartoonFile(file.getFullPath())){
            			return;
            		}
            	}
                // Every other type, including an EPUB the importer declines, falls back to the TXT
                // reader.
                clazz = Activity_BookBrowser_TXT.class;
            }
            // The chosen reader is started for a result with request code 6.
            BookReaderNavigator.openFileForResultWith(act, file.getFullPath(), 6, clazz);
        }
    }

    //启动应用商店，先跳转界面
    private static final void openMarketPage(Activity act, String url) {
        // An empty or null url opens the market address instead.
        WebNavigator.openWebPage(act, StringUtil.isEmptyNull(url) ? URL.URL_MARKET : url, true);
    }

    //打开Web网页Url地址
    private static final void openWebUrl(Activity act, String url) {
        // Loads the URL through the app's online web navigator rather than an external browser.
        WebNavigator.openUrlOnline(act, url);
    }

    //退出Activity
    private static final void finishActivity(Activity act) {
        // Finishes the given activity.
        act.finish();
    }

    //启动软件下载
    private static final void startApkDownload(Activity act, FileDownloadInfor property) {
        // Passes the download description straight to the APK download manager.
        FileDownloadApkManager.downloadApk(act, property);
    }

    /**
     * 下载push折叠下载列表
     * @param act
     * @param auto
     * @param books
     */
    @SuppressWarnings("unused")
    private static final void downloadPushBooks(Activity act, int auto, ArrayList<PushBookInfo> books) {
        // Auto-download is turned on for every queued book when Device.getNetType returns 3,
        // whatever the push "auto" value.
        boolean isWifiAutoDown = Device.getNetType() == 3;
        BookItem book = null;
        for (PushBookInfo info : books) {
            // Books already recorded at their save path are skipped entirely.
            book = DBAdapter.getInstance().queryBook(info.getSavePath());
            if (book == null) {
                try {
                    // Cartoon resources only get a book record created by id and are never queued
                    // here.
                    if (CartoonUtil.isCartoonType(info.resourceType)){
                        CartoonUtil.getOrCreateBook(String.valueOf(info.bookId), 1, 1);
                        continue;
                    }
                    // A file already present on disk is registered as a shelf book instead of
                    // being downloaded again: download status 0, type 9, the current shelf class
                    // and the current time as read time.
                    if (FILE.isExist(info.getSavePath())) {
                        book = new BookItem();
                        book.mFile = info.getSavePath();
                        book.mName = FILE.getNameNoPostfix(book.mFile);
                        book.mCoverPath = PATH.getCoverPathName(book.mFile);
                        book.mBookID = info.bookId;
                        book.mDownStatus = 0;
                        book.mReadTime = System.currentTimeMillis();
                        book.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
                        book.mType = 9;
                        book.mDownTotalSize = 0;
                        DBAdapter.getInstance().insertBook(book);
                        continue;
                    }
                } catch (Exception e) {
                }
                //网络下载请求
                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                // Metadata passed to the download manager: no DRM auth request, version 0, and the
                // genre name, genre id, resource type and order id as resource fields.
                hashMap.put("getDRMAuth", false);
                hashMap.put("bookVersion", 0);
                hashMap.put("resourceName", info.genreName);
                hashMap.put("resourceId", info.genreId);
                hashMap.put("resourceType", info.resourceType);
                hashMap.put("resourceVersion", info.orderId);
                // The auto flag is true when the push asked for it (auto == 1) or the net-type
                // test above passed.
                DownloadManager.getInstance().addDownload(info.bookId, info.getSavePath(), 0, info.url, auto == 1 || isWifiAutoDown, hashMap);
            }
        }
        // A single message with what 3004 is posted after the loop, however many books were queued
        // or registered.
        Message msg = new Message();
        msg.what = 3004;//书架刷新
        APP.sendMessage(msg);
    }
    //下载书籍列表
    @SuppressWarnings("unused")
    private static final void downloadBooks(Activity act, ArrayList<DownloadBookItem> books) {
        // Same flow as downloadPushBooks for DownloadBookItem lists, except that queued downloads
        // always start automatically.
        BookItem book = null;
        for (DownloadBookItem info : books) {
            String name = info.getSavePath();//保存名
            // The save path is both the database key and the download target.
            book = DBAdapter.getInstance().queryBook(name);
            if (book == null) {
                try {
                    if (CartoonUtil.isCartoonType(info.resourceType)){
                        CartoonUtil.getOrCreateBook(String.valueOf(info.bookId), 1, 1);
                        continue;
                    }
                    if (FILE.isExist(name)) {
                        book = new BookItem();
                        book.mFile = name;
                        book.mName = FILE.getNameNoPostfix(book.mFile);
                        book.mCoverPath = PATH.getCoverPathName(book.mFile);
                        book.mBookID = info.bookId;
                        book.mDownStatus = 0;
                        book.mReadTime = System.currentTimeMillis();
                        book.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
                        book.mType = 9;
                        book.mDownTotalSize = 0;
                        DBAdapter.getInstance().insertBook(book);
                        continue;
                    }
                } catch (Exception e) {
                }
                //下载网络链接
                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                hashMap.put("getDRMAuth", false);
                hashMap.put("bookVersion", 0);
                hashMap.put("resourceName", info.genreName);
                hashMap.put("resourceId", info.genreId);
                hashMap.put("resourceType", info.resourceType);
                hashMap.put("resourceVersion", info.orderId);
                // The fifth argument is fixed to true here, unlike downloadPushBooks.
                DownloadManager.getInstance().addDownload(info.bookId, name, 0, info.url, true, hashMap);
            }
        }
        // As in downloadPushBooks, one refresh message follows the whole list.
        Message msg = new Message();
        msg.what = 3004;//发出Shelf刷新消息
        APP.sendMessage(msg);
    }

    //启动插件
    private static final void startPlugin(Activity act) {
        // Starts the plugin with a null second argument.
        Plugin.startPlugin(act, null);
    }

    //占位函数G
    private static final void placeholderActionG(Activity act) {
    }

    //占位函数H
    private static final void placeholderActionH(Activity act) {
    }

    //启动时Lbs导航到+Index
    private static final void openLbsNavi(Activity act, String url, int index) {
    }

    //启动Plugin下载
    private static final void startPluginDownload(Activity act) {
        // Starts the plugin download with a null second argument.
        Plugin.startDownload(act, null);
    }

    //启动浏览器
    private static final void openUrlInBrowser(Activity act, String url){
        // Hands the URL to ApkInstallUtil.openUrl.
        ApkInstallUtil.openUrl(act, url);//启动浏览器
    }

    /**
     * 启动二维码扫描界面
     */
    public static final void openCaptureActivity(Activity act) {
        // In multi-window mode the scanner is not started and a toast explains the limit.
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
        } else {
            try {
                Intent intent = new Intent();
                intent.setClass(act, CaptureActivity.class);
                // Request code 32768 identifies the plain QR scan result in the caller's
                // onActivityResult.
                act.startActivityForResult(intent, 32768);    // 普通扫二维码
                Util.overridePendingTransition(act, R.anim.push_left_in, R.anim.push_left_out);
            } catch (Throwable e) {
                // Any Throwable while starting the scanner is passed to
                // CrashHandler.throwCustomCrash.
                CrashHandler.throwCustomCrash(e);
            }
        }

    }

    /**
     * Fragment variant of openCaptureActivity: same multi-window guard, but started without a
     * result and without the slide animation.
     */
    public static void openCaptureFragment(Fragment fragment) {
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
        } else {
            // Uses the application context, so the Intent does not depend on the fragment being
            // attached.
            Intent intent = new Intent(APP.getAppContext(), CaptureActivity.class);
            fragment.startActivity(intent);
        }
    }

    /**
     * Opens the cloud notes screen, reached from welcome value 102 and shelf type 9.
     */
    private static final void openHomeTab(Activity act) {
    	CloudNoteNavigator.openCloudNotes(act);
    }

    /**
     * Opens the book-list channel screen with the same left-slide transition as the scanner.
     */
    private static final void openBookListChannel(Activity act) {
        Intent intent = new Intent(act, ActivityBookListChannel.class);
        act.startActivity(intent);
        Util.overridePendingTransition(act, R.anim.push_left_in, R.anim.push_left_out);
    }

    //占位函数B
    public static final void placeholderActionB(Activity act) {
    }

    /**
     * Returns true only when a clipboard payload was handed to the scheme handler; every failure
     * path returns false.
     */
    public static final boolean handleClipboardJump(Context activity) {

        boolean started = false;

        try {
            // Only the first clipboard item is read.
            ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = cmb.getPrimaryClip();
            if ( clip!= null && clip.getItemCount() > 0) {
                ClipData.Item item =clip.getItemAt(0);
                CharSequence content = item.getText();
                // The cast fails for non-String text such as styled text, and the exception leads
                // to a false return.
                String jsonString = (String) content;
                // The clipboard text must be Base64-encoded JSON of the form
                // {"Action":…,"Data":{"OpenType":…}}; invalid Base64 or JSON also ends in false.
                String decodeStr = new String(Base64.decode(jsonString, Base64.DEFAULT));
                LOG.E("Chw", "jumpClipboard " + decodeStr);
                JSONObject json = new JSONObject(decodeStr);
                String action = json.optString("Action");
                JSONObject data = json.optJSONObject("Data");
                // A payload without a "Data" object throws here and returns false.
                String OpenType = data.optString("OpenType");

                // Only the "third_part_jump" action is handled; any other action leaves the
                // clipboard untouched.
                if ("third_part_jump".equals(action)) {
                    // The clipboard is cleared before deciding, so the same payload cannot trigger
                    // a second jump even when it is skipped below.
                    ClipData clipData = ClipData.newPlainText("label", "");
                    cmb.setPrimaryClip(clipData);

                    // An OpenType of "once" is skipped when HAS_STARTED_APP is true; that
                    // preference defaults to true when unset, so "once" opens only while the flag
                    // is stored as false.
                    if ("once".equals(OpenType) && SPHelper.getInstance().getBoolean("HAS_STARTED_APP", true)) {
                        // do nothing;
                    } else {
                        Intent intent = new Intent();
                        // The original encoded clipboard text, not the decoded JSON, is appended
                        // to the app's custom scheme and handed to the scheme handler.
                        intent.setData(Uri.parse("zhangyueireader://" + jsonString));
                        UrlSchemeHandler.handleSchemeIntent(null, intent);
                        started = true;
                    }
                }
            }
        } catch (Exception e) {

        }

        return started;
    }

    /**
     * 显示下载Office插件对话框
     */
    public static void showOfficePluginDialog() {
        // Shows a confirm dialog whose footer buttons come from alert_btn_d.
        String text = APP.getString(R.string.tanks_tip_confirm_download_office);
        APP.showDialog(APP.getString(R.string.install_office_plugin), text,R.array.alert_btn_d,
                new IDefaultFooterListener() {
		            @Override
		            public void onEvent(int which, Object obj) {
		                // Button code 11 starts the Office plugin and logs event value 1; code 12
		                // logs value 0; other codes do nothing.
		                if (which == 11) {
		                	Plugin.startPluginOffice(APP.getCurrActivity());
		                	BEvent.event("officePlugin.popin", 1);
		                } else if (which == 12) {
		                	BEvent.event("officePlugin.popin", 0);
		                }
		            }
                },null);
    }

    /**
     * 显示下载Pdf界面Plugin
     */
    public static void showPdfPluginDialog() {
        // Same dialog layout as the Office prompt, with PDF texts.
        String text = APP.getString(R.string.tanks_tip_confirm_download_pdf);
        APP.showDialog(APP.getString(R.string.install_pdf_plugin), text,R.array.alert_btn_d,
                new IDefaultFooterListener() {
		            @Override
		            public void onEvent(int which, Object obj) {
		                // Only button code 11 acts, starting the PDF plugin; no statistic is
		                // logged for either choice.
		                if (which == 11) {
		                	Plugin.startPluginPDF(APP.getCurrActivity());
		                }
		            }
                },null);
    }
    
    //解析url传递bookid
    private static final int parseBookIdFromUrl(String downloadUrl)
    {
        // Returns 0 when the URL is empty, has no "&bid=" or the value cannot be parsed.
        int bookid = 0;
        if (!TextUtils.isEmpty(downloadUrl))
        {
            try
            {
                // The marker must be preceded by "&", so a bid that is the first query parameter
                // after "?" is not found.
                int index = downloadUrl.indexOf("&bid=");
                if (index != -1)
                {
                    // Skips the five characters of "&bid=": for "a?x=1&bid=123&t=2" the rest is
                    // "123&t=2".
                    String BookIdString = downloadUrl.substring(index + 5);
                    index = BookIdString.indexOf('&');
                    // The value must be followed by another "&"; in the example "123" is parsed,
                    // but a bid that ends the URL, or an empty value, yields 0.
                    if (index > 0)
                    {
                        bookid = Integer.parseInt(BookIdString.substring(0, index));
                    }
                }

            } catch (Exception e)
            {
                // A non-numeric id is printed and 0 is returned.
                e.printStackTrace();
            }
        }

        return bookid;
    }
}
