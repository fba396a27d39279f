/*
 * Routes circle pages to fragments of the group web-diff plugin. For host version 650 or later,
 * match first checks for circle detail, my circles, all circles and topic detail. Only when the
 * installed plugin version from PluginUtil is at least 32.0 does it also check fan rank, admin
 * notice and admin apply pages. It returns a code from 1 to 7, or 0. getEntryName turns the code
 * into a fragment name, and getBundle adds a per-code type value and, for my circles, the un
 * parameter.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.config.PluginConfig;
import com.torbedor.iReader.plugin.config.util.PluginUtil;

public class GroupPlugin extends Plugin {

    public static final String PLUGIN_GROUP = "pluginwebdiff_group";

    public static final String FETCHER_DATA_TYPE = "type";

    @Override
    public boolean autoDownload() {
        return true;
    }

    @Override
    public int match(String url, Uri uri, Bundle bundle) {
        if (PluginConfig.getVersionCode() >= 650 && !TextUtils.isEmpty(url)) {
            double pluginVersion = PluginUtil.getPluginVersion(PLUGIN_GROUP);
            // && binds tighter than ||, so the Group.Show forms must avoid assn_ ids and
            // from=dtopic, while any /zyco/circle/detail address matches; for example,
            // ca=Group.Show&id=assn_5 falls through.
            if ((url.contains("ca=Group.Show") || url.contains("ca=Sns_Group.Show"))
                    && !url.contains("id=assn_") && !url.contains("Id=assn_") && !url.contains("from=dtopic")
                    || url.contains("/zyco/circle/detail")) {// 圈子详情
                return 1;
            } else if (url.contains("ca=Group.My") || url.contains("/zyco/circle/my")
                    || (url.startsWith("plugin://") && url.contains("MyCircleListFragment"))) {// 我的圈子(内部下载插件的情况，即暂时地址为原生定义的)
                return 2;
            } else if (url.contains("/zyco/circle/category")
                    || (url.startsWith("plugin://") && url.contains("AllCircleListFragment"))) {// 所有圈子
                return 3;
            } else if (url.contains("/zysns/app/app.php?") && url.contains("ca=Topic.Detail")
                    && url.contains("topicId")) {// 话题详情

                /*
                 * 切量  isNative为true用插件实现，为false不用插件
                 * H5传给原生的参数里面有“isNative”,值为true跳转到插件，值为false是h5跳转
                 *
                 * */
                Uri topicDetailUri = uri;
                try {
                    // The topic address is reparsed from url so its own query is checked; if
                    // parsing throws, the passed-in uri is kept.
                    topicDetailUri = Uri.parse(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (topicDetailUri != null) {
                    String isNative = topicDetailUri.getQueryParameter("isNative");
                    // Only the literal isNative=false sends the page back to H5; a missing value
                    // still gives code 7.
                    if ("false".equals(isNative)) {
                        return 0;
                    }
                }

                return 7;
            }
            // Reached only when none of the four checks above returned; codes 4 to 6 need plugin
            // version 32.0 or higher.
            if (pluginVersion >= 32.0) {
                //粉丝榜
                if (url.contains("/zysns/app/app.php?") && url.contains("ca=Fans.Index") || url.contains("/zyco/circle/fans")) {
                    return 4;
                } else if (url.contains("/zyco/admin/notice?")) {
                    return 5;
                } else if (url.contains("/zyco/admin/apply?")) {
                    return 6;
                }
            }
        }
        return 0;
    }

    @Override
    public String getName() {
        return PLUGIN_GROUP;
    }

    @Override
    protected String getExtra(String url, Uri uri, int type) {
        return null;
    }

    @Override
    protected String getEntryName(String url, Uri uri, int type) {
        String name;
        switch (type) {
            // default shares case 1, so code 0 or any unknown code yields CircleDetailFragment.
            default:
            case 1:
                name = "CircleDetailFragment";
                break;
            case 2:
                name = "MyCircleListFragment";
                break;
            case 3:
                name = "AllCircleListFragment";
                break;
            case 4:
                name = "FanRankFragment";
                break;
            case 5:
                name = "RecruitAdminFragment";
                break;
            case 6:
                name = "RecruitInfoFragment";
                break;
            case 7:
                name = "TopicDetailFragment";
                break;
        }

        return name;
    }

    @Override
    public Bundle getBundle(String url, Uri uri, Bundle bundle, int type) {
        // A null Bundle is replaced so the type key can always be set.
        if (bundle == null) {
            bundle = new Bundle();
        }
        // Codes 2 to 6 map to type values 0 to 4, while codes 1 and 7 add nothing.
        switch (type) {
            case 2:
                if (uri != null) {
                    bundle.putString("un", uri.getQueryParameter("un"));
                }
                bundle.putInt(FETCHER_DATA_TYPE, 0);
                break;
            case 3:
                bundle.putInt(FETCHER_DATA_TYPE, 1);
                break;
            case 4:
                bundle.putInt(FETCHER_DATA_TYPE, 2);
                break;
            case 5:
                bundle.putInt(FETCHER_DATA_TYPE, 3);
                break;
            case 6:
                bundle.putInt(FETCHER_DATA_TYPE, 4);
                break;
        }
        return bundle;
    }
}
