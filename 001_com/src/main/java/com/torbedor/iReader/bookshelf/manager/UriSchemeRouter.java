/*
 * Routes an incoming URI to one of four actions picked by its path: opening a web page, showing a
 * book's detail page, adding a book to the shelf, or opening a book for reading. Each handler
 * reads the shared tracking parameters (traceid, from, pageid), appends them to its target URL
 * through appendTrackParams, hands off to WebNavigator, BookOpenHelper or PluginRely, and then
 * reports a BEvent that carries the scheme version read from manifest meta-data. The class holds
 * no state beyond constants. isSchemeSupported and canHandleIntent are standalone checks, since
 * dispatch itself never looks at the scheme.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Entrance.WebNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;

import java.util.HashMap;
import java.util.List;

public class UriSchemeRouter {

    /** 路径 - 显示详情页 */
    private static final String PATH_SHOW_DETAIL = "/showdetail";
    /** 路径 - 阅读 */
    private static final String PATH_READ_BOOK = "/readbook";
    private static final String PATH_DOWNLOAD_BOOK = "/downloadbook";
    private static final String PATH_OPEN_URL = "/openurl";

    /** 参数key - 书籍id. */
    public static final String PARAM_BOOK_ID = "bookid";
    public static final String PARAM_URL = "url";
    private static final String PARAM_PVER = "pver";
    private static final String PARAM_FROM = "from";
    private static final String PARAM_TRACE_ID = "traceid";
    private static final String PARAM_TYPE = "type";
    private static final String PARAM_PAGE_ID = "pageid";
    /** 参数key - 页面跳转后关闭当前页返回行为 */
    public static final String PARAM_CLOSE_BACK = "closeback";
    public static final String PARAM_BACK_FROM = "backfrom";

    /** 所有可使用的scheme */
    public static final String[] SCHEMES = {"ireader"};

    /**
     * 路由：根据URI跳转至对应界面或显示指定UI.<br/>
     * URI格式规则为： {@code xxx://host/<path>/...?param=val&param2=val2&...}.
     */
    public static void dispatch(Uri uri) {
        String path = uri.getPath();
        if (!TextUtils.isEmpty(path)) {
            if (path.equals(PATH_OPEN_URL)) {
                openUrl(uri);
            } else if (path.equals(PATH_SHOW_DETAIL)) {
                showDetail(uri);
            } else if (path.equals(PATH_DOWNLOAD_BOOK)) {
                downloadBook(uri);
            } else if (path.equals(PATH_READ_BOOK)) {
                readBook(uri);
            }
        }
    }

    private static void showDetail(Uri uri) {
        String id = uri.getQueryParameter(PARAM_BOOK_ID);
        String traceId = uri.getQueryParameter(PARAM_TRACE_ID);
        String from = uri.getQueryParameter(PARAM_FROM);
        String pageid = uri.getQueryParameter(PARAM_PAGE_ID);
        // getBooleanQueryParameter gives false when the key is absent or the value is "false" or
        // "0", and true for any other value.
        boolean closeBack = uri.getBooleanQueryParameter(PARAM_CLOSE_BACK, false);
        boolean backFrom = uri.getBooleanQueryParameter(PARAM_BACK_FROM, false);
        // Without a bookid nothing opens and no event is reported.
        if (!TextUtils.isEmpty(id)) {
            String url = URL.URL_BOOK_ONLINE_DETAIL3 + id;
            WebNavigator.openUrlWithOptions(appendTrackParams(traceId, from, pageid, url), closeBack,
                    backFrom, from, false);
            HashMap<String, String> map = new HashMap<>();
            map.put(PARAM_BOOK_ID, id);
            // The event keys are camel-cased ("traceId") and differ from the URI keys ("traceid").
            map.put("traceId", traceId);
            map.put("from", from);
            map.put("pageid", pageid);
            map.put("schemeVersion", UriSchemeRouter.getSchemeVersion());
            BEvent.event("scm_detail", map);
        }
    }

    private static void openUrl(Uri uri) {
        String url = uri.getQueryParameter(PARAM_URL);
        // getQueryParameter has already decoded the value once, so this second decode lets a url
        // that was encoded twice arrive in plain form.
        url = Uri.decode(url);
        String traceId = uri.getQueryParameter(PARAM_TRACE_ID);
        String from = uri.getQueryParameter(PARAM_FROM);
        String pageid = uri.getQueryParameter(PARAM_PAGE_ID);
        url = appendTrackParams(traceId, from, pageid, url);
        // The own-host check runs after the tracking parameters are appended. A non-empty url
        // pointing elsewhere ends the route here, with no page opened and no event sent. An empty
        // url passes through to the options branch.
        if (!TextUtils.isEmpty(url) && !isOwnUrl(url)) {
            return;
        }
        boolean closeBack = uri.getBooleanQueryParameter(PARAM_CLOSE_BACK, false);
        boolean backFrom = uri.getBooleanQueryParameter(PARAM_BACK_FROM, false);

        // A plain link with neither back flag opens in the current activity. Any back flag routes
        // through openUrlWithOptions so the flags can be applied.
        if (!TextUtils.isEmpty(url) && !closeBack && !backFrom) {
            WebNavigator.openUrlOnline(APP.getCurrActivity(), url);
        } else {
            WebNavigator.openUrlWithOptions(url, closeBack, backFrom, from, false);
        }

        // The event is sent for both branches, but never for a url rejected above.
        HashMap<String, String> map = new HashMap<>();
        map.put("traceId", traceId);
        map.put("from", from);
        map.put("pageid", pageid);
        map.put("schemeVersion", UriSchemeRouter.getSchemeVersion());
        BEvent.event("scm_bkstore", map);
    }

    /** Only pages of the app's own server are opened from a link. */
    private static boolean isOwnUrl(String url) {
        // Only the scheme and host are compared, case-insensitively. A target with no host yields
        // null, and equalsIgnoreCase(null) returns false.
        Uri target = Uri.parse(url);
        String scheme = target.getScheme();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && Uri.parse(URL.URL_BASE_PHP).getHost().equalsIgnoreCase(target.getHost());
    }

    private static void readBook(Uri uri) {
        try {
            String bookID = uri.getQueryParameter(PARAM_BOOK_ID);
            String traceId = uri.getQueryParameter(PARAM_TRACE_ID);
            String from = uri.getQueryParameter(PARAM_FROM);
            String pageid = uri.getQueryParameter(PARAM_PAGE_ID);
            String type = uri.getQueryParameter(PARAM_TYPE);
            // A missing or non-numeric bookid or type throws here. The catch below swallows it, so
            // nothing opens and no event is sent.
            int bookId = Integer.valueOf(bookID);
            int bookType = Integer.parseInt(type);
            // The bid is placed after "?" so that the "&"-joined parameters from appendTrackParams
            // form a valid query, e.g. "...?bid=12&appkey=x&traceid=t".
            String url = appendTrackParams(traceId, from, pageid, URL.URL_BUTTONINFO + "?bid="
                    + bookID);
            BookOpenHelper.openBook(bookId, bookType, url);

            HashMap<String, String> map = new HashMap<>();
            map.put("traceId", traceId);
            map.put("from", from);
            map.put("bookid", bookID);
            map.put("pageid", pageid);
            map.put("schemeVersion", UriSchemeRouter.getSchemeVersion());
            BEvent.event("scm_rdbook", map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each non-empty value is appended with a leading "&", so the incoming url is expected to
     * already carry a query string. Empty values are skipped, and the order is always appkey,
     * traceid, pageid.
     */
    private static String appendTrackParams(String traceId, String from, String pageid,
            String url) {
        if (!TextUtils.isEmpty(from)) {
            url += "&appkey=" + from;
        }
        if (!TextUtils.isEmpty(traceId)) {
            url += "&traceid=" + traceId;
        }
        if (!TextUtils.isEmpty(pageid)) {
            url += "&pageid=" + pageid;
        }
        return url;
    }

    private static void downloadBook(Uri uri) {
        final int net = Device.getNetType();
        // A network type of -1 is treated as offline: only a toast is shown and no event is
        // reported.
        if (net == -1) {
            APP.showToast(R.string.tip_net_error);
        } else {// 有网后下载图书
            String bookId = uri.getQueryParameter(PARAM_BOOK_ID);
            String traceId = uri.getQueryParameter(PARAM_TRACE_ID);
            String from = uri.getQueryParameter(PARAM_FROM);
            String pageid = uri.getQueryParameter(PARAM_PAGE_ID);
            // The event is reported before the id is parsed, so empty or non-numeric ids are still
            // logged even though nothing is added to the shelf.
            HashMap<String, String> map = new HashMap<>();
            map.put("traceId", traceId);
            map.put("from", from);
            map.put("bookid", bookId);
            map.put("pageid", pageid);
            map.put("schemeVersion", UriSchemeRouter.getSchemeVersion());
            BEvent.event("scm_dlbook", map);
            if (!TextUtils.isEmpty(bookId)) {
                try {
                    int id = Integer.parseInt(bookId);
                    PluginRely.addToBookShelf(id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Comparison is exact and case-sensitive against SCHEMES, so "IREADER" is rejected, and so is
     * a null or empty scheme.
     */
    public static boolean isSchemeSupported(String scheme) {
        if (!TextUtils.isEmpty(scheme)) {
            for (int i = 0; i < UriSchemeRouter.SCHEMES.length; ++i) {
                if (UriSchemeRouter.SCHEMES[i].equals(scheme)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String getSchemeVersion() {
        // A missing package or key gives -1, which is reported as the string "-1".
        return "" + UriSchemeRouter.getMetaDataInt("com.vellelor.xincao.kuaidiankanshu", "schemeVersion");
    }

    /**
     * 从主工程中AndroidManifest.xml中获取meta-data数据中int的类型.
     */
    public static int getMetaDataInt(String packageName, String key) {
        // Returns -1 when the package cannot be found or the key is absent from the meta-data
        // bundle.
        try {
            Context appContext = APP.getAppContext();
            ApplicationInfo appInfo = appContext.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            if (bundle != null && bundle.containsKey(key)) {
                return bundle.getInt(key);
            }
        } catch (NameNotFoundException e) {
            Log.e("getMetaDataBundle", e.getMessage(), e);
        }
        return -1;
    }

    public static boolean canHandleIntent(String schemeUrl) {
        PackageManager packageManager = APP.getAppContext().getPackageManager();
        // Checks whether any activity on the device resolves a VIEW intent for the URI. This works
        // for any scheme, not only those in SCHEMES.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(schemeUrl));
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        if (list != null && list.size() > 0) {
            return true;
        }
        return false;
    }
}
