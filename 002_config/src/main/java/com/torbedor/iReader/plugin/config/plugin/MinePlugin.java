/*
 * Routes mine-page addresses to fragments of the mine web-diff plugin. match first caches the
 * loaded plugin's version in a static field. Then, for host version 730 or later, it returns code
 * 1 for the MineFragment path. Only when the cached version is at least 10.0 does it return codes
 * 2 to 4 for account, asset or coupon, and points addresses; otherwise it returns 0. getEntryName
 * maps the codes to fragment names, and getBundle makes sure the result is a non-null Bundle.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.config.PluginConfig;

import org.json.JSONObject;

public class MinePlugin extends Plugin {

    public static final String PLUGIN_MINE = "pluginwebdiff_mine";

    private static final int TARGET_PAGE_MINE = 1;
    private static final int TARGET_PAGE_MINE_ACCOUNT = 2;
    private static final int TARGET_PAGE_TAB_FRAGMENT = 3;//我的资产，优惠券
    private static final int TARGET_PAGE_MULTI_FRAGMENT = 4; //我的积分

    /**
     * Static cache shared by all instances, where 0.0 means not yet known, so the lookup repeats
     * on each match until a nonzero version is read.
     */
    private static Double mMinePluginVersion = .0;

    @Override
    public int match(String url, Uri uri, Bundle bundle) {
        if(mMinePluginVersion == 0.0){
            // The loaded-plugin entry is either a Double or an object whose string form is JSON
            // with a "version" field.
            Object mineVersion = PluginManager.getLoadedDiffPlugin().get(PLUGIN_MINE);
                if(mineVersion != null){
                    if(mineVersion instanceof Double){
                        mMinePluginVersion = (Double) mineVersion;
                    }else{
                        try {
                            String jsonStr = mineVersion.toString();
                            JSONObject jsonObject = new JSONObject(jsonStr);
                            String version = jsonObject.optString("version");
                            if(version != null){
                                // Double.valueOf throws on an empty or non-numeric version, and
                                // the catch below then leaves the cache at 0.0.
                                mMinePluginVersion = Double.valueOf(version);
                            }
                        }catch (Throwable t){

                        }
                        
                    }
                }
        }
        if (PluginConfig.getVersionCode() >= 730) {
            // The path minus its leading slash is compared with the full MineFragment class name;
            // for example, "/a.B" becomes "a.B".
            String className = uri.getPath();
            if (className.length() > 0) {
                className = className.substring(1, className.length());
            }
            if (className.equals("com.torbedor.iReader.ui.fragment.MineFragment")) {
                return TARGET_PAGE_MINE;
            }else if (!TextUtils.isEmpty(url)) {
                String ca = uri.getQueryParameter("ca");
                String key = uri.getQueryParameter("key");
                // Below plugin version 10.0, the account, asset and points addresses all return 0.
                if (mMinePluginVersion >= 10.0){
                    if (url.contains("/zybook3/app/app.php") && "User.Assets".equals(ca)) {
                        return TARGET_PAGE_MINE_ACCOUNT;
                    } else if (url.contains("/zyuc/asset/consume")
                            || url.contains("/zyuc/coupon/index")
                            || (url.contains("/zybook3/app/app.php") && "AuthorReward.RewardRecord".equals(ca) && "AR105".equals(key))) {
                        // The reward-record address needs both ca=AuthorReward.RewardRecord and
                        // key=AR105.
                        return TARGET_PAGE_TAB_FRAGMENT;
                    }else if (url.contains("zyuc/asset/rechargelist") || (url.contains("/zyam/app/app.php?") && "User_Points.Index".equals(ca))){
                        return TARGET_PAGE_MULTI_FRAGMENT;
                    }
                }
            }
        }
        return 0;
    }

    @Override
    public String getName() {
        return PLUGIN_MINE;
    }

    @Override
    public String getVersion() {
        // Reports "0" whatever value mMinePluginVersion holds.
        return String.valueOf(0);
    }

    @Override
    protected String getExtra(String url, Uri uri, int type) {
        return null;
    }

    @Override
    protected String getEntryName(String url, Uri uri, int type) {
        String name;
        switch (type) {
            case TARGET_PAGE_MINE:
                name = "MineFragment";
                break;
            case TARGET_PAGE_MINE_ACCOUNT:
                name = "MineAccountFragment";
                break;
            case TARGET_PAGE_TAB_FRAGMENT:
                name = "TabFragment";
                break;
            case TARGET_PAGE_MULTI_FRAGMENT:
                name = "MultiShapeHolderFragment";
                break;
            default:
                name = null;
                break;
        }
        return name;
    }

    @Override
    public Bundle getBundle(String url, Uri uri, Bundle bundle, int type) {
        // The base class's Bundle is taken first, and a new one is made only if that returns null.
        bundle=super.getBundle(url, uri, bundle, type);
        if(bundle==null){
            bundle=new Bundle();
        }
        return bundle;
    }
}
