/*
 * Routes addresses to full class names of app pages, under the plugin name "main". match checks
 * for booklist detail, my booklists and cloud reserve by ca substring. If a stored flag is set, it
 * next checks the discover fragment by path, then the category-preference page, each gated by host
 * version. It returns a code from 1 to 5, or 0. getEntryName maps the code to a class name, and
 * getBundle fills arguments for the discover, booklist-detail and cloud-reserve codes.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.config.PluginConfig;
import com.torbedor.iReader.DB.SPHelper;

public class Main extends Plugin {

    //插件即主工程逻辑
    private static final int TARGET_DISCOVER = 1;
    private static final int TARGET_BOOKLIST = 2;
    private static final int BOOKLIST_DETAIL = 3;
    private static final int CLOUD_RESERVE = 4;
    private static final int SELECT_CATEGORY = 5;

    private static final String BOOKLIST_DETAIL_KEY = "bookListId";

    @Override
    public int match(String url, Uri uri, Bundle bundle) {
        String ca = "";
        if (uri != null) {
            ca = uri.getQueryParameter("ca");
        }
        // These three checks test substrings of url, while the category check below compares the
        // parsed ca value.
        if (PluginConfig.getVersionCode() >= 720 && url.contains("ca=Booklist.Detail")) {
            return BOOKLIST_DETAIL;
        } else if (PluginConfig.getVersionCode() >= 730 && url.contains("ca=User_Booklist.list")) {
            return TARGET_BOOKLIST;
        } else if (PluginConfig.getVersionCode() >= 730 && url.contains("ca=User_Space.ReserveRemind")) {
            return CLOUD_RESERVE;
        } else {
            // The discover check runs only when the stored reducePluginsH5 flag is true; it
            // defaults to false.
            if (PluginConfig.getVersionCode() >= 730
                    && SPHelper.getInstance().getBoolean("MSG_TASK_ID_THRIDPLATFORM_reducePluginsH5", false)) {
                // getPath gives "/" plus the class name, and substring(1) drops the slash; for
                // example, "/a.B" becomes "a.B".
                String className = uri.getPath();
                if (className.length() > 0) {
                    className = className.substring(1, className.length());
                }

                if (className.equals("com.torbedor.iReader.ui.fragment.DiscoverFragment")) {
                    return TARGET_DISCOVER;
                }
            }
            if (PluginConfig.getVersionCode() >= 780
                    && url.contains("/zybook3/app/app.php") && "Personality.Prefer".equals(ca)) {//选择品类
                return SELECT_CATEGORY;
            }
        }

        return 0;
    }

    @Override
    public String getName() {
        return "main";
    }

    @Override
    protected String getExtra(String url, Uri uri, int type) {

        return null;
    }

    @Override
    protected String getEntryName(String url, Uri uri, int type) {
        String name;
        switch (type) {
            case TARGET_DISCOVER:
                // The discover code opens the generic web fragment, whose address is set in
                // getBundle.
                name = "com.torbedor.iReader.ui.fragment.WebFragment";
                break;
            case TARGET_BOOKLIST:
                name = "com.torbedor.iReader.online.ui.booklist.ActivityMyBookList";
                break;
            case BOOKLIST_DETAIL:
                name = "com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment";
                break;
            case CLOUD_RESERVE:
                name = "com.torbedor.iReader.cloud3.ui.CloudFragment";
                break;
            case SELECT_CATEGORY:
                name = "com.vellelor.iReader.ui.activity.SelectBook.SelectCategoryFragment";
                break;
            default:
                name = null;
                break;
        }
        return name;
    }

    @Override
    public Bundle getBundle(String url, Uri uri, Bundle bundle, int type) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        switch (type) {
            case TARGET_DISCOVER:
                // Points the web fragment at a fixed subscribe page under PluginRely.URL_BASE_PHP,
                // with isload false and loadDataOnVisible true.
                String defUrl = PluginRely.URL_BASE_PHP + "/zybk/subscribe/index?key=FDA";
                bundle.putString("url", defUrl);
                bundle.putBoolean("isShowTitle", false);
                bundle.putBoolean("isload", false);
                bundle.putBoolean("loadDataOnVisible", true);
                bundle.putBoolean("needHandleNviAgainMsg", true);
                break;
            case BOOKLIST_DETAIL:
                if (!TextUtils.isEmpty(url)) {
                    // The id query parameter is passed on as bookListId only when it is present.
                    String bookListId = uri.getQueryParameter("id");
                    if (!TextUtils.isEmpty(bookListId)) {
                        bundle.putString(BOOKLIST_DETAIL_KEY, bookListId);
                    }
                }
                break;
            case CLOUD_RESERVE:
                // Cloud reserve passes position 2 under viewpager_position_tag.
                bundle.putInt("viewpager_position_tag", 2);
                break;
        }
        return bundle;
    }

}
