/*
 * Routes the game-center, game-detail, game-list and welfare-center web addresses to their
 * fragments in the game web-diff plugin. For host version 770 or later, match tests the address
 * for fixed path fragments in turn and returns a TYPE_ constant, or 0. getEntryName then maps that
 * constant to a fragment name. For the center, detail and welfare pages, match also sets
 * newActivity in the caller's Bundle when one is given.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.config.PluginConfig;

public class GamePlugin extends Plugin {

    // 游戏中心
    public static final int TYPE_GAME_CENTER = 1;

    // 游戏详情
    public static final int TYPE_GAME_DETAIL = 2;

    // 游戏列表
    public static final int TYPE_GAME_LIST = 3;

    // 分离福利中心
    public static final int TYPE_WELFARE_CENTER = 4;

    private static final String ENTER_GAME_CENTER = "GameFragment";
    private static final String ENTER_GAME_DETAIL = "GameDetailFragment";
    private static final String ENTER_GAME_LIST = "GameListFragment";

    private static final String FEATURE_GAME_CENTER = "/zycl/game/index?";
    private static final String FEATURE_GAME_DETAIL = "/zycl/game/detail?";
    private static final String FEATURE_GAME_LIST = "/zycl/game/list";

    private static final String PLUGIN_ID = "pluginwebdiff_game";

    // 福利中心
    private static final String ENTER_WELFARE_CENTER = "ZYBabyFragment";
    private static final String FEATURE_WELFARE_CENTER = "/zycl/apk/android/index";

    @Override
    public int match(String url, Uri uri, Bundle bundle) {

        if (PluginConfig.getVersionCode() >= 770 && !TextUtils.isEmpty(url)) {
            // enableRouter为0时不走插件
            String enableRouter = uri.getQueryParameter("enableRouter");
            if ("0".equals(enableRouter))
                return 0;
            // The center and detail fragments end in '?', so they match only when a query string
            // follows the path.
            if (url.contains(FEATURE_GAME_CENTER)) {
                // 增加参数newActivity
                if (bundle != null)
                    bundle.putBoolean("newActivity", true);
                return TYPE_GAME_CENTER;
            } else if (url.contains(FEATURE_GAME_DETAIL)) {
                if (bundle != null)
                    bundle.putBoolean("newActivity", true);
                return TYPE_GAME_DETAIL;
            } else if (url.contains(FEATURE_GAME_LIST)) {
                // The list page gets no newActivity flag, unlike the other three pages.
                return TYPE_GAME_LIST;
            } else if (url.contains(FEATURE_WELFARE_CENTER)) {
                if (bundle != null)
                    bundle.putBoolean("newActivity", true);
                return TYPE_WELFARE_CENTER;
            }
        }
        return 0;
    }

    @Override
    public String getName() {
        return PLUGIN_ID;
    }

    @Override
    protected String getExtra(String url, Uri uri, int type) {
        return null;
    }

    @Override
    protected String getEntryName(String url, Uri uri, int type) {
        String name;
        switch (type) {
        case TYPE_GAME_CENTER:
            name = ENTER_GAME_CENTER;
            break;

        case TYPE_GAME_DETAIL:
            name = ENTER_GAME_DETAIL;
            break;

        case TYPE_GAME_LIST:
            name = ENTER_GAME_LIST;
            break;
        case TYPE_WELFARE_CENTER:
            name = ENTER_WELFARE_CENTER;
            break;
        // Code 0 or any unknown type yields null.
        default:
            name = null;
            break;
        }
        return name;
    }
}
