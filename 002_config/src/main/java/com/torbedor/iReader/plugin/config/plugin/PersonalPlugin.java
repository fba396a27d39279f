/*
 * Routes schema strings to a personal-page plugin. match sorts a schema into a source code from 1
 * to 5, or 0 for no hit, and only does so when the config version code is at least 720.
 * getEntryName turns that code into the fragment name that the inherited getPlugin puts into the
 * holder. The checks run in a fixed order, so the first test that passes decides the code.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.config.PluginConfig;

public class PersonalPlugin extends Plugin {
    public static final String PLUGIN_PERSONAL = "pluginwebdiff_personal";

    @Override
    public int match(String schema, Uri uri, Bundle bundle) {
        // Below 720 every schema falls through to 0, so this plugin never matches on such configs.
        if (PluginConfig.getVersionCode() >= 720) {
            if (foundMineDetail(schema)) return 1;
            // foundUserDetail repeats the 720 check itself, which already holds inside this
            // branch.
            if (foundUserDetail(schema)) return 5;
            if (!isEmpty(schema) && schema.startsWith("plugin://") && schema.contains(
                    "RankingFragment")) {
                return 2;
            }
            if (!isEmpty(schema) && schema.startsWith("plugin://") && schema.contains(
                    "TalkTimeAxisFragment")) {
                return 3;
            }
            if (!isEmpty(schema) && schema.startsWith("plugin://") && schema.contains(
                    "SelectSyncBookFragment")) {
                return 4;
            }
            // The web read-rank path gives the same code 2 as the local RankingFragment, so both
            // open the same entry page.
            if (!isEmpty(schema)&&schema.contains("/zyuc/homepage/readrank")) {
                return 2;
            }
        }
        return 0;
    }

    @Override
    public String getName() {
        return PLUGIN_PERSONAL;
    }

    private boolean foundMineDetail(String schema) {
        boolean homepageUrl = false;
        boolean personalPage = false;
        if (!isEmpty(schema)) {
            // Any of three homepage URL forms anywhere in the schema counts as a hit, whatever the
            // scheme.
            homepageUrl = schema.contains("ca=User_Space.Index") || schema.contains("/zyuc/homepage/index?") || schema.contains("/zyuc/homepage/home/index");
            personalPage = schema.startsWith("plugin://")
                    && (schema.contains("PersonalFragment") || schema.contains("MineDetailFragment"));
        }
        return homepageUrl || personalPage;
    }

    private boolean foundUserDetail(String schema) {
        boolean profileUrl = false;
        if (!isEmpty(schema)) {
            // Either profile path, including the medal sub-page, maps to code 5.
            profileUrl = schema.contains("/zyuc/profile/index") || schema.contains("zyuc/profile/medal/index");
            if (profileUrl && PluginConfig.getVersionCode() >= 720) {
                return true;
            }
        }
        return false;
    }

    private boolean isEmpty(String str) {
        return TextUtils.isEmpty(str);
    }

    @Override
    protected String getEntryName(String schema, Uri uri, int from) {
        // The default covers code 1 and any code outside 1 to 5, such as 0.
        String entryName = "MineDetailFragment";
        switch (from) {
            case 1: // /zyuc/homepage/index
                entryName = "MineDetailFragment";
                break;
            case 2: // /zyuc/homepage/readrank
                entryName = "RankingFragment";
                break;
            case 3: // 个人页对应的 plugin:// 本地地址 TalkTimeAxisFragment
                entryName = "TalkTimeAxisFragment";
                break;
            case 4: // 个人页对应的 plugin:// 本地地址 SelectSyncBookFragment
                entryName = "SelectSyncBookFragment";
                break;
            case 5: // 我的-> 个人H5 /zyuc/profile/index
                // Profile pages open in MultiShapeHolderFragment and not in a profile-named
                // fragment.
                entryName = "MultiShapeHolderFragment";
                break;
        }
        return entryName;
    }

    @Override
    protected String getExtra(String schema, Uri uri, int from) {
        // Always null, so the holder's mExtra is null for this plugin.
        return null;
    }
}
