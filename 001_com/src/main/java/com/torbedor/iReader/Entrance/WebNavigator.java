/*
 * Opens online pages and web pages. The ActivityOnline entries clear the app's book status, set
 * the URL plus an optional navigation index, right-side string, back action or close-back flags,
 * and start for a result under request code 4099. The web entries target ActivityWeb or
 * ActivityWebNoTitle under request code 24576 and run their start through runOnUiThread, so they
 * can be called from any thread. openPageOrWeb sends "page:" and "plugin:" URLs to the URL router
 * and all other URLs to the web activity. Entries that take no activity use APP's current one and
 * do nothing when there is none.
 */
package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vellelor.iReader.ui.activity.ShowAdActivity;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.online.ui.ActivityWebNoTitle;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.tools.Util;

/**
 * NOTE: This class has static methods only.
 */
public class WebNavigator {

    public static final String IS_ONLINE_KEY = "isOnline";

    /**
     * The value -1 is sent as "naviIndex" by openUrlWithOptions.
     */
    public static final int NO_NAVI_INDEX = -1;

    /**
     * Delegates with an empty right string.
     */
    public static final void openUrl(final String url) {
        openUrlWithRightStr(url, "");
    }

    /**
     * Uses the same request code 4099 as every ActivityOnline entry here, so one onActivityResult
     * branch in the caller covers them all.
     */
    public static final void openUrlWithRightStr(final String url, String rightStr) {
        Activity activity = APP.getCurrActivity();
        if (activity != null) {
            APP.clearBookStatus();
            Intent intent = new Intent(activity, ActivityOnline.class);
            intent.putExtra("url", url);
            intent.putExtra("rightStr", rightStr);
            activity.startActivityForResult(intent, 4099);
            Util.setStartActivitTransition(activity);
        }
    }

    /**
     * Apart from openUrlWithOptions, this is the only entry that puts a "naviIndex" extra.
     */
    public static final void openUrlWithNaviIndex(final String url, int nav, String rightStr) {
        Activity activity = APP.getCurrActivity();
        if (activity != null) {
            APP.clearBookStatus();
            Intent intent = new Intent(activity, ActivityOnline.class);
            intent.putExtra("url", url);
            intent.putExtra("naviIndex", nav);
            intent.putExtra("rightStr", rightStr);
            activity.startActivityForResult(intent, 4099);
            Util.setStartActivitTransition(activity);
        }
    }

    public static final void openUrlInActivity(Activity activity, final String url,
            String rightStr) {
        if (activity != null) {
            APP.clearBookStatus();
            Intent intent = new Intent(activity, ActivityOnline.class);
            intent.putExtra("url", url);
            intent.putExtra("rightStr", rightStr);
            activity.startActivityForResult(intent, 4099);
            Util.setStartActivitTransition(activity);
        }
    }

    /**
     * The only extras sent are url and backAction; no navigation index or right string goes into
     * the intent.
     */
    public static final void openUrlWithBackAction(Activity activity, final String url, int nav,
            int backAction) {
        if (activity != null) {
            APP.clearBookStatus();
            Intent intent = new Intent(activity, ActivityOnline.class);
            intent.putExtra("url", url);
            intent.putExtra("backAction", backAction);
            activity.startActivityForResult(intent, 4099);
            Util.setStartActivitTransition(activity);
        }
    }

    /**
     * Minimal variant that sends only the url extra.
     */
    public static final void openUrlOnline(Activity activity, final String url) {
        if (activity != null) {
            APP.clearBookStatus();
            Intent intent = new Intent(activity, ActivityOnline.class);
            intent.putExtra("url", url);
            activity.startActivityForResult(intent, 4099);
            Util.setStartActivitTransition(activity);
        }
    }

    /**
     * Book status is cleared immediately on the calling thread. The start itself runs at once if
     * the caller is on the UI thread and is queued to the UI thread otherwise.
     */
    public static final void openWebPage(final Activity act, final String url,
            final boolean haveDownloadManager) {
        if (act != null) {
            APP.clearBookStatus();
            act.runOnUiThread(new Runnable() {

                public void run() {
                    Intent intent = new Intent(act, ActivityWeb.class);
                    intent.putExtra("url", url);
                    intent.putExtra("haveDownloadManager", haveDownloadManager);
                    act.startActivityForResult(intent, 24576);
                    Util.setStartActivitTransition(act);
                }
            });
        }
    }

    /**
     * The "immediate" extra carries the loadImmediate value.
     */
    public static final void openWebPageImmediate(final Activity act, final String url,
            final boolean haveDownloadManager, final boolean loadImmediate) {
        // Same as openWebPage, plus the "immediate" boolean extra.
        if (act != null) {
            APP.clearBookStatus();
            act.runOnUiThread(new Runnable() {

                public void run() {
                    Intent intent = new Intent(act, ActivityWeb.class);
                    intent.putExtra("url", url);
                    intent.putExtra("haveDownloadManager", haveDownloadManager);
                    intent.putExtra("immediate", loadImmediate);
                    act.startActivityForResult(intent, 24576);
                    Util.setStartActivitTransition(act);
                }
            });
        }
    }

    public static final void openPageOrWeb(final Activity act, final String url,
            final boolean isNeedStartBookshelf, final boolean isShowBottomTab,
            int pageType) {
        if (act != null) {
            APP.clearBookStatus();
            act.runOnUiThread(new Runnable() {

                public void run() {
                    // A null url falls through to the web branch and is sent as a null "url"
                    // extra. The router bundle uses the key "startShelef", while the web branch
                    // uses "needStartBookShelf", so each receiver must read its own key.
                    if (url != null && (url.startsWith("page:") || url.startsWith("plugin:"))) {
                        Bundle budle = new Bundle();
                        budle.putBoolean("startShelef", isNeedStartBookshelf);
                        // From ShowAdActivity the route opens in a new activity with arguments -1
                        // and true, followed by a slide-in. Other activities use the plain router
                        // call with no explicit transition.
                        if(act instanceof ShowAdActivity)
                        {
                        	 UrlRouter.openUrlForResultNewActivity(act, url,budle,-1,true);
                        	 Util.overridePendingTransition(act,R.anim.push_left_in, R.anim.anim_none);
                        }else
                        {
                        	 UrlRouter.openUrl(act, url, budle);
                        }                    
                    } else {
                        Intent intent = new Intent(act, ActivityWeb.class);
                        intent.putExtra("url", url);
                        intent.putExtra("needStartBookShelf", isNeedStartBookshelf);
                        act.startActivity(intent);
                        Util.setStartActivitTransition(act);
                    }
                }
            });
        }
    }

    /**
     * The URL passes through URL.appendURLParam before it is sent, unlike the other web entries.
     */
    public static final void openWebNoTitle(final Activity act, final String url) {
        if (act != null) {
            APP.clearBookStatus();
            act.runOnUiThread(new Runnable() {

                public void run() {
                    Intent intent = new Intent();
                    intent.setClass(act, ActivityWebNoTitle.class);
                    intent.putExtra("url", URL.appendURLParam(url));
                    act.startActivityForResult(intent, 24576);
                    Util.setStartActivitTransition(act);
                }
            });
        }
    }

    /**
     * Delegates with backfrom false, an empty from string and transitions enabled.
     */
    public static final void openUrlWithCloseBack(final String url, final boolean closeback) {
        openUrlWithOptions(url, closeback, false, "", true);
    }

    /**
     * Sends naviIndex NO_NAVI_INDEX and an empty rightStr on every call, along with the three
     * option values.
     */
    public static final void openUrlWithOptions(final String url, final boolean closeback, final boolean backfrom, final String from, final boolean isEnableTransition) {
        Activity activity;
        if ((activity = APP.getCurrActivity()) != null) {
            APP.clearBookStatus();
            Intent intent = new Intent(activity, ActivityOnline.class);
            intent.putExtra("url", url);
            intent.putExtra("naviIndex", NO_NAVI_INDEX);
            intent.putExtra("rightStr", "");
            intent.putExtra("closeback", closeback);
            intent.putExtra("backfrom", backfrom);
            intent.putExtra("from", from);
            activity.startActivityForResult(intent, 4099);

            // With transitions disabled both animations are 0, so the page appears without
            // animation.
            if (isEnableTransition){
            	  Util.setStartActivitTransition(activity);
            }else{
            	 Util.overridePendingTransition(activity, 0, 0);
            }
        }
    }
}
