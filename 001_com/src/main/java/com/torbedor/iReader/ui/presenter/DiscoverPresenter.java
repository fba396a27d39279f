/*
 * Loads the discover page. onViewCreated first shows empty DiscoverItems, then requests data
 * through an HttpChannel with caching. The presenter is both the cache validator and the event
 * listener, so cached and network responses both go through parseDiscoverData. The requesting flag
 * blocks a second request while one is in flight, and dataLoaded stops new requests once a network
 * response parses. An account change clears dataLoaded and resets the page, so the next resume or
 * tab message fetches again. Clicking an item opens its URL and stores its focus id, which hides
 * that item's red point.
 */
package com.torbedor.iReader.ui.presenter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.discover.DiscoverItems;
import com.torbedor.iReader.discover.DiscoverUrls;
import com.torbedor.iReader.discover.LineItemData;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.DiscoverFragment;
import com.torbedor.net.CacheValidator;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.util.Map;

import org.json.JSONException;

public class DiscoverPresenter extends FragmentPresenter<DiscoverFragment>
        implements CacheValidator, HttpEventListener {
    public static final String TAG = "DiscoverPresenter";

    /**
     * Captured in onCreate and used by openUrl.
     */
    private Activity activity;
    private HttpChannel httpChannel;
    /**
     * Set only after a network response parses, not after a cache hit.
     */
    private boolean dataLoaded;
    private boolean requesting;
    private DiscoverItems discoverData;

    public DiscoverPresenter(DiscoverFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = getView().getActivity();
        // Removed in onDestroy before super runs.
        Account.getInstance().addAccountChangeCallback(accountListener);
    }

    @Override
    public void onDestroy() {
        Account.getInstance().removeAccountChangeCallback(accountListener);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        // The empty page goes up first, so the view has content before any response arrives.
        showDiscoverPage();
        requestDiscoverData();
    }

    private void showDiscoverPage() {
        DiscoverItems items = new DiscoverItems();
        getView().showLineItems(items);
    }

    @Override
    public void onResume() {
        // Does nothing once data has loaded or while a request is running; the task upload runs on
        // every resume.
        requestDiscoverData();

        TaskMgr.getInstance().uploadTasks();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        switch (msg.what) {
            // Handled only while the view is attached: scroll to top, request data (a no-op if
            // already loaded), and log a tab click. Otherwise the message goes to super.
            case 910030:
                if (isViewAttached()) {
                    getView().scrollToTop();
                    requestDiscoverData();
                    handled = true;

                    // 上报tab点击统计
                    Map<String, String> map = new ArrayMap<>();
                    map.put("page_type", "tab_bar");
                    map.put("cli_res_type", "fn_tab");
                    map.put("cli_res_id", "2");
                    map.put("act_type", "top");
                    BEvent.clickEvent(map, true, null);
                }
                break;
            default:
                break;
        }

        if (!handled) {
            handled = super.handleMessage(msg);
        }
        return handled;
    }

    public void onDiscoverItemClick(LineItemData data) {
        // Items with an empty URL are ignored; the URL gets "pca=discovery" added before it opens.
        if (!TextUtils.isEmpty(data.url)) {
            openUrl(Util.pinUrlParam(data.url, "pca=discovery"));
            // Storing the focus id makes shouldShowRedPoint return false for this item until its
            // focusId changes.
            if (data.focus.show) {
                // 将最新的id写到sp里面
                SPHelper.getInstance().setInt(redPointKey(data), data.focus.focusId);
            }
        }
    }

    public void openUrl(String url) {
        UrlRouter.openUrl(activity, URL.appendURLParamNoSign(url), null);
    }

    /**
     * Example: with 3 stored and a focusId of 4 the dot shows; after a click stores 4 it hides.
     * Because the stored default is 0, a focusId of 0 never shows.
     */
    public boolean shouldShowRedPoint(String discoverRedPointKey, LineItemData.Focus focus) {
        return focus.show &&
                SPHelper.getInstance().getInt(discoverRedPointKey, 0) != focus.focusId;
    }

    public String redPointKey(LineItemData data) {
        // One key per item id, so id 12 gives "discover_red_point_12".
        return "discover_red_point_" + data.id;
    }

    public void requestDiscoverData() {
        if (dataLoaded || requesting) {
            return;
        }
        requesting = true;

        httpChannel = new HttpChannel();
        httpChannel.setEventListener(this);
        httpChannel.setCacheValidator(this);
        // Builds a new channel on each call, with this presenter as both listener and cache
        // validator.
        httpChannel.requestWithCache(URL.appendURLParamNoSign(DiscoverUrls.DISCOVERY_URL), 11, 1);
    }


    @Override
    public void onHttpEvent(HttpClientBase httpClient, int returnCode, Object obj) {
        // Code 0 only clears requesting, and code 5 clears it and then parses the body. Any other
        // code changes nothing here.
        switch (returnCode) {
            case 0:
                requesting = false;
                break;
            case 5:
                requesting = false;
                parseDiscoverData((String) obj, false);
                break;
        }
    }

    @Override
    public boolean isCacheAvailable(String data) {
        // Cached data is accepted only when it parses into a non-empty item list, and that parse
        // also displays it.
        return parseDiscoverData(data, true);
    }

    private boolean parseDiscoverData(String data, final boolean isCache){
        try {
            // Replaces the shared field; the UI task below reads whatever the field holds when it
            // runs.
            discoverData = new DiscoverItems(data);
            if (!isCache) {
                // Network data marks the page loaded even when its list is empty, so an empty
                // response also stops later requests.
                dataLoaded = true;
            }
            if (discoverData.items.size() != 0) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            getView().showLineItems(discoverData);
                        }
                    }
                });
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JSONCodeException e) {
            e.printStackTrace();
            // Error messages show as a toast only for network data; cache parse errors stay
            // silent.
            if(!isCache) {
                APP.showToast(e.getMessage());
            }
        }
        return false;
    }

    private IAccountChangeCallback accountListener = new IAccountChangeCallback() {
        @Override
        public boolean onBeforeAccountChange(String oldUserName, String newUserName) {
            return false;
        }

        @Override
        public boolean onAfterAccountChange(String oldUserName, String newUserName) {
            // Reset so the next requestDiscoverData call fetches again; the requesting flag is not
            // touched.
            dataLoaded = false;
            // The page reset goes through runOnUiThread and checks attachment again before showing
            // the empty page.
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 账户切换后显示还原成没数据的状态
                    if (isViewAttached()) {
                        showDiscoverPage();
                    }
                }
            });
            return false;
        }
    };
}
