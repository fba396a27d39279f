/*
 * Fetches the activity entry from the discovery endpoint and keeps its version, description and
 * URL in a shared preferences store, which drives the red-point badge and the bundle handed to the
 * UI. requestActivity issues a cached request, and its listener passes event 5 responses to
 * parseResponse. parseResponse picks the item with a fixed title, compares its focus id with the
 * stored version, stores the new values, and broadcasts a red-point refresh when something new
 * arrived or everything was cleared. resetActivity empties the description so the badge hides, and
 * getActivityBundle reads the stored values back. All state is static and shared process-wide.
 */
package app.mine;

import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.discover.DiscoverItems;
import com.torbedor.iReader.discover.DiscoverUrls;
import com.torbedor.iReader.discover.LineItemData;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.thirdplatform.push.PushManager2;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;

public class MineActivity {
    private static final String KEY_ACT_VERSION = "mineActVersion";
    private static final String KEY_ACT_DESC = "mineActDesc";
    private static final String KEY_ACT_URL = "mineActUrl";

    /**
     * Only read here, by isRedPointEnabled, with false as its default.
     */
    private static final String KEY_RED_POINT_CONFIG = "sp_key_act_menu_red_point_config";

    //记录是否正在网络获取活动配置中,false:空闲 true:获取中
    private static boolean requesting = false;

    /**
     * 通过接口获取活动
     */
    public static void requestActivity(final PluginRely.IPluginHttpListener httpListener, final Object... args) {
        // Returns without issuing a request while the flag is set; the listener clears the flag
        // when it sees event 0 or 5.
        if (requesting) {
            return;
        }
        HttpChannel channel = new HttpChannel();
        channel.setEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(com.torbedor.net.HttpClientBase httpClientBase, int event, Object obj) {
                // Events other than 0 and 5 leave the flag and the stored state untouched, but
                // they are still forwarded to the caller's listener below together with the
                // original varargs.
                switch (event) {
                    case 0:
                        requesting = false;
                        break;
                    case 5:
                        requesting = false;
                        // Network responses are parsed with isCache false, so a JSON code error is
                        // shown to the user as a toast.
                        parseResponse((String) obj, false);
                        break;
                }
                if (httpListener != null) {
                    httpListener.onHttpEvent(event, obj, args);
                }
            }

        });
        channel.requestWithCache(getRequestUrl(), 2, 1);
    }

    /**
     * 获取活动请求地址
     */
    private static String getRequestUrl() {
       // Appends type 2 to the discovery URL and then passes the result through
       // URL.appendURLParamNoSign.
       return URL.appendURLParamNoSign(DiscoverUrls.DISCOVERY_URL + "&type=" + "2");
    }

    /**
     * 处理活动数据
     *
     * @param response 接口返回的json
     * @param isCache  是否为缓存数据，缓存数据解析失败时不提示
     * @return 解析成功返回true
     */
    private static boolean parseResponse(String response, boolean isCache) {
        try {
            DiscoverItems data = new DiscoverItems(response);
            // A non-empty list changes stored state only if it holds an item with the fixed title
            // and a focus block. An empty list takes the else branch and clears all three keys.
            if (data.items.size() != 0) {
                for (int i = 0; i < data.items.size(); i++) {
                    LineItemData lItemData = data.items.get(i);
                    // Null items and untitled items are skipped, so the title comparison below
                    // never runs on a null title.
                    if (lItemData == null || TextUtils.isEmpty(lItemData.title)) {
                        continue;
                    }

                    if (lItemData.title.equals("\u6d3b\u52a8")
                            && lItemData.focus != null) {
                        //有新版本活动
                        if (hasNewActivity(lItemData)) {
                            //有描述显示新版本活动小红点
                            if (!TextUtils.isEmpty(lItemData.focus.paper)) {
                                SPHelperTemp.getInstance().setString(KEY_ACT_DESC, lItemData.focus.paper);
                            }
                            //无描述不显示新版本活动红点，直接隐藏
                            else {
                                SPHelperTemp.getInstance().setString(KEY_ACT_DESC, "");
                            }
                            // The refresh is broadcast only for a new version. With an empty
                            // description the badge stays hidden, because getActivityBundle
                            // derives hasNew from a non-empty description.
                            notifyNewVersion();
                        }
                        //已有描述时更新为最新描述
                        else if (!TextUtils.isEmpty(SPHelperTemp.getInstance().getString(KEY_ACT_DESC, ""))) {
                            // When the version is not new, a non-empty stored description is
                            // refreshed, but one that was already cleared stays empty. A badge
                            // dismissed through resetActivity therefore does not return for the
                            // same version.
                            if (!TextUtils.isEmpty(lItemData.focus.paper)) {
                                SPHelperTemp.getInstance().setString(KEY_ACT_DESC, lItemData.focus.paper);
                            }
                        }
                        //始终把版本号更新为最新
                        SPHelperTemp.getInstance().setInt(KEY_ACT_VERSION, lItemData.focus.focusId);
                        // An empty URL keeps the previously stored one.
                        if (!TextUtils.isEmpty(lItemData.url)) {
                            SPHelperTemp.getInstance().setString(KEY_ACT_URL, lItemData.url);
                        }
                    }

                }
            } else {
                // -1 is the sentinel that hasNewActivity treats as a first entry and
                // getActivityBundle treats as no activity, so the next non-empty response counts
                // as new.
                SPHelperTemp.getInstance().setInt(KEY_ACT_VERSION, -1);
                SPHelperTemp.getInstance().setString(KEY_ACT_URL, "");
                SPHelperTemp.getInstance().setString(KEY_ACT_DESC, "");
                notifyNewVersion();
            }
            return true;
        } catch (JSONCodeException e) {
            e.printStackTrace();
            if (isCache == false) {
                APP.showToast(e.getMessage());
            }
        } catch (Exception e) {
            // Any other exception is only logged, and the method returns false.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 判断是否有新版本活动（版本号为0、首次进入或版本号更大）
     *
     * @param saveLineItemData 活动数据
     * @return true：有新版本活动 false：无新版本活动
     */
    private static boolean hasNewActivity(LineItemData saveLineItemData) {
        int curVerison = SPHelperTemp.getInstance().getInt(KEY_ACT_VERSION, -1);
        // Example: with stored version 3, an incoming focusId of 4 gives true and a focusId of 3
        // gives false. A focusId of 0 is always new, and so is any id when the stored value is -1.
        return saveLineItemData.focus.focusId == 0 || curVerison == -1 || saveLineItemData.focus.focusId > curVerison;
    }

    /**
     * 显示新版本活动小红点
     */
    private static void notifyNewVersion() {
        // Only broadcasts the refresh; the caller has already written the stored values.
        APP.sendMessage(PushManager2.MSG_REFRESH_RED_POINT, null);
    }

    /**
     * 是否显示红点
     */
    public static boolean isRedPointEnabled() {
        return SPHelperTemp.getInstance().getBoolean(KEY_RED_POINT_CONFIG, false);
    }

    /**
     * 隐藏新版本活动小红点
     */
    public static void resetActivity() {
        // The description is cleared before the broadcast, so anything that calls
        // getActivityBundle in response sees hasNew as false.
        clearActDesc();
        APP.sendMessage(PushManager2.MSG_REFRESH_RED_POINT, null);
    }

    /**
     * 重置红点显示标记
     */
    private static void clearActDesc() {
        SPHelperTemp.getInstance().setString(KEY_ACT_DESC, "");
    }

    /**
     * Returns null when the stored version is -1. Otherwise it returns url, desc and hasNew, where
     * hasNew is true exactly when the stored description is non-empty; a version of 0 still yields
     * a bundle.
     */
    public static Bundle getActivityBundle() {
        int version = SPHelperTemp.getInstance().getInt(KEY_ACT_VERSION, -1);
        String actDesc = SPHelperTemp.getInstance().getString(KEY_ACT_DESC, "");
        String actUrl = SPHelperTemp.getInstance().getString(KEY_ACT_URL, "");
        Bundle bundle = null;
        if (version == -1) {
            bundle = null;
        } else {
            bundle = new Bundle();
            bundle.putString("url", actUrl);
            bundle.putString("desc", actDesc);
            bundle.putBoolean("hasNew", !TextUtils.isEmpty(actDesc));
        }
        return bundle;
    }

}
