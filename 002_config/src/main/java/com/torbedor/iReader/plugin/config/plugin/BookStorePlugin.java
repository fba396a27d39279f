/*
 * Decides whether a bookstore link opens a native screen from the bookstore diff plugin or stays a
 * web page, and what to hand that screen. match returns 0 for the web page, 1 for a native page
 * picked by the key whitelist or a URL rule, and 2, 3 or 4 for category, category filter and rank
 * pages. getEntryName turns that code into a fragment name, and getExtra builds a JSON of style
 * and key. The plugin version is read lazily from PluginManager's loaded-diff-plugin map into a
 * static field that match and makeExtra share, and several rules only switch on above a version
 * threshold.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.config.PluginConfig;

import java.util.HashMap;

import org.json.JSONObject;

public class BookStorePlugin extends Plugin {

    /**
     * Key under which the loaded plugin's version is looked up in PluginManager's map; getName
     * also reports it.
     */
    public static final String PLUGIN_BOOKSTORE = "pluginwebdiff_bookstore";
    /**
     * Cached plugin version shared by match and makeExtra; 0.0 means not read yet, so each call
     * retries the lookup until a nonzero value is stored.
     */
    private static Double mBookStorePluginVersion = 0.0;
    /**
     * Compared as a double with the host version code, so a host at 639 gets 0 from every match
     * call and one at 640 goes on to the rules.
     */
    private static Double sLowerSupportMainVersion = 640.0;//支持的最小app版本
    /**
     * Whitelist of the query "key" value: a key mapped to true opens natively, while an absent key
     * or false falls through to the URL rules. The map is static and mutable, and match rewrites
     * two entries on every call.
     */
    private static final HashMap<String, Boolean> SUPPORT_KEY = new HashMap<>();
    /**
     * When match receives exactly this url, the real target is read from the bundle's "url" string
     * instead.
     */
    public static final String INTERNAL_WEBFRAGMENT = "page://main/com.torbedor.iReader.ui.fragment.WebFragment";
    static {
        SUPPORT_KEY.put("ch_feature_feed", true);
        SUPPORT_KEY.put("ch_feature", true);
        SUPPORT_KEY.put("ch_male", true);
        SUPPORT_KEY.put("ch_female", true);
        SUPPORT_KEY.put("ch_publish", true);
        SUPPORT_KEY.put("ch_cartoon", true);
        SUPPORT_KEY.put("ch_femaleAncRoman", true);
        SUPPORT_KEY.put("ch_femaleModRoman", true);
        SUPPORT_KEY.put("ch_maleFant", true);
        SUPPORT_KEY.put("ch_maleCity", true);
        SUPPORT_KEY.put("ch_pubForLiter", true);
        // Unlike the other entries, this one is fixed once at class load from the host version
        // code, so it is true only on hosts at 640 or above.
        SUPPORT_KEY.put("ch_readClub", (PluginConfig.getVersionCode() >= 640));
        SUPPORT_KEY.put("PR1300", true);
        SUPPORT_KEY.put("PR1567", true);
        SUPPORT_KEY.put("PR1568", true);
        SUPPORT_KEY.put("PR1569", true);
        SUPPORT_KEY.put("PR1570", true);
        SUPPORT_KEY.put("TC9", true);
        SUPPORT_KEY.put("TC8", true);
        SUPPORT_KEY.put("TC5", true);
        SUPPORT_KEY.put("TC6", true);
        SUPPORT_KEY.put("TC11", true);
        SUPPORT_KEY.put("ch_net", true);
        SUPPORT_KEY.put("ceshi-hk", true);
        SUPPORT_KEY.put("csbd-xys", true);
        SUPPORT_KEY.put("cs_recser", true);
        SUPPORT_KEY.put("ch_male_v2", true);
        SUPPORT_KEY.put("ch_female_v2", true);
        SUPPORT_KEY.put("ch_publish_v2", true);
        SUPPORT_KEY.put("ch_cartoon_v2", true);
        SUPPORT_KEY.put("ch_magezine", true);
        SUPPORT_KEY.put("ch_free", true);
        SUPPORT_KEY.put("PR109", true);
        SUPPORT_KEY.put("ch_pub_xiaoshuo", true);
        SUPPORT_KEY.put("PR504", true);
        SUPPORT_KEY.put("ch_pub_duxinshu", true);
        SUPPORT_KEY.put("ch_pub_yingxiao", true);
        SUPPORT_KEY.put("ch_pub_zhuanqian", true);
        SUPPORT_KEY.put("ch_pub_yuer", true);
        SUPPORT_KEY.put("ch_pub_liangxing", true);
        SUPPORT_KEY.put("ch_pub_junshi", true);
        SUPPORT_KEY.put("ch_pubJingguan", true);
        SUPPORT_KEY.put("ch_pubLizhi", true);
        SUPPORT_KEY.put("PR105", true);
        SUPPORT_KEY.put("ch_pub_lishi", true);
        SUPPORT_KEY.put("PR504", true);
        SUPPORT_KEY.put("ch_pub_zhichang", true);
        SUPPORT_KEY.put("ch_pubKeji", true);
        SUPPORT_KEY.put("ch_pubShenghuo", true);
        SUPPORT_KEY.put("ch_pubWenxue", true);
        SUPPORT_KEY.put("4B140", true);
        SUPPORT_KEY.put("PR1500", true);
        SUPPORT_KEY.put("PR983", true);
        SUPPORT_KEY.put("0B211", true);
        SUPPORT_KEY.put("0B111", true);
        SUPPORT_KEY.put("ch_pubSale", true);
        SUPPORT_KEY.put("4B143", true);
        SUPPORT_KEY.put("ch_7.0qiwen", true);
        SUPPORT_KEY.put("PR087", true);
        SUPPORT_KEY.put("PR088", true);
        SUPPORT_KEY.put("4B142", true);
        SUPPORT_KEY.put("PR109", true);
        SUPPORT_KEY.put("PR148", true);
        SUPPORT_KEY.put("PR147", true);
        SUPPORT_KEY.put("PR961", true);
        SUPPORT_KEY.put("PR909", true);
        SUPPORT_KEY.put("0B213", true);
        SUPPORT_KEY.put("PR323", true);
        SUPPORT_KEY.put("4B160", true);
        SUPPORT_KEY.put("PR1443", true);
        SUPPORT_KEY.put("PR265", true);
        SUPPORT_KEY.put("PR183", true);
        SUPPORT_KEY.put("PR148", true);
        SUPPORT_KEY.put("PR1432", true);
        SUPPORT_KEY.put("PR795", true);
        SUPPORT_KEY.put("ch_femaleFree", true);
        SUPPORT_KEY.put("PR121", true);
        SUPPORT_KEY.put("PR1378", true);
        SUPPORT_KEY.put("4B800", true);
        SUPPORT_KEY.put("4B141", true);
        SUPPORT_KEY.put("PR237", true);
        SUPPORT_KEY.put("4B364", true);
        SUPPORT_KEY.put("PR1275", true);
        SUPPORT_KEY.put("PR1539", true);
        SUPPORT_KEY.put("PR477", true);
        SUPPORT_KEY.put("PR1527", true);
        SUPPORT_KEY.put("PR1528", true);
        SUPPORT_KEY.put("PR1529", true);
        SUPPORT_KEY.put("PR1530", true);
        SUPPORT_KEY.put("PR1535", true);
        SUPPORT_KEY.put("PR1533", true);
        SUPPORT_KEY.put("PR1537", true);
        SUPPORT_KEY.put("ch_freecomic7.2",true);
        SUPPORT_KEY.put("PR1644", true);
        SUPPORT_KEY.put("PR1643", true);
        SUPPORT_KEY.put("PR1642", true);
        SUPPORT_KEY.put("PR1641", true);
        SUPPORT_KEY.put("PR1640", true);
        SUPPORT_KEY.put("PR1639", true);

        SUPPORT_KEY.put("PR1603", true);
        SUPPORT_KEY.put("PR1602", true);
        SUPPORT_KEY.put("PR1601", true);
        SUPPORT_KEY.put("PR1600", true);
        SUPPORT_KEY.put("PR1599", true);
        SUPPORT_KEY.put("PR1598", true);
        SUPPORT_KEY.put("PR1597", true);
        SUPPORT_KEY.put("PR1596", true);

        SUPPORT_KEY.put("PR1645", true);
        SUPPORT_KEY.put("ch_earclub", true);

        SUPPORT_KEY.put("ch_earclub_test", true);

        SUPPORT_KEY.put("ch_selfPub_indexxinshu", true);
        SUPPORT_KEY.put("ch_selfPub_indexxianmian", true);
        SUPPORT_KEY.put("ch_selfPub_indexqianyue", true);
        SUPPORT_KEY.put("ch_selfPub_indexyue", true);
        SUPPORT_KEY.put("PR1577", true);
        SUPPORT_KEY.put("PR1549", true);


        SUPPORT_KEY.put("PR1742", true);
        SUPPORT_KEY.put("PR1743", true);
        SUPPORT_KEY.put("PR1531", true);
        SUPPORT_KEY.put("PR1532", true);

        SUPPORT_KEY.put("PR1753", true);
        SUPPORT_KEY.put("PR1787", true);

        SUPPORT_KEY.put("PR1753", true);
        SUPPORT_KEY.put("PR1787", true);

        SUPPORT_KEY.put("ch_earclub", true);
        SUPPORT_KEY.put("ch_earclub_test", true);

        SUPPORT_KEY.put("ch_comiccolumn",true);
        SUPPORT_KEY.put("ch_selfPub_indextejia",true);

        SUPPORT_KEY.put("PR1754", true);
        SUPPORT_KEY.put("PR1786", true);
        SUPPORT_KEY.put("0B212", true);
        SUPPORT_KEY.put("PR1784",true);
        SUPPORT_KEY.put("PR1740",true);

        SUPPORT_KEY.put("PR1750",true);

        SUPPORT_KEY.put("PR1652",true);
        SUPPORT_KEY.put("PR1653",true);

        SUPPORT_KEY.put("PR3897",true);
        SUPPORT_KEY.put("PR1505",true);

        SUPPORT_KEY.put("PR1781",true);
        SUPPORT_KEY.put("PR1782",true);

        SUPPORT_KEY.put("ch_zhangzhishi",true);
        SUPPORT_KEY.put("PR1936", true);

        SUPPORT_KEY.put("ch_jarvis", true);
        SUPPORT_KEY.put("PR2048", true);

    }
    /**
     * Works on the unwrapped URL and its query values. An explicit isNative flag beats every rule
     * except the host version check. Otherwise the whitelist and the section, comic and audio
     * rules give 1, and the category and rank rules give 2 to 4 only when none of those matched.
     */
    @Override
    public int match(String url, Uri uri, Bundle bundle) {
        // This check comes first, so on older hosts nothing below runs and the plugin version is
        // never read.
        if(com.torbedor.iReader.plugin.config.PluginConfig.getVersionCode() <  sLowerSupportMainVersion) {//app版本低于640的时候全部走h5
            return 0;
        }
        Uri mUri = uri;
        String mUrl = url;
        // Unwraps the internal web-fragment route: mUrl becomes the bundle's "url". If parsing
        // throws, mUri stays the original uri while mUrl already holds the new string.
        if (INTERNAL_WEBFRAGMENT.equals(url)) {
            mUrl = bundle.getString("url");
            try {
                mUri = Uri.parse(mUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Lazy version read. The map value is either a Double or an object whose toString is JSON
        // with a "version" field. For example, {"version":"41"} gives 41.0, while a missing or
        // non-numeric field throws inside the try and leaves 0, so the next call tries again.
        if (mBookStorePluginVersion == 0) {
            Object version = PluginManager.getLoadedDiffPlugin().get(PLUGIN_BOOKSTORE);
            if (version != null) {
                if ((version instanceof Double)) {
                    mBookStorePluginVersion = (Double) version;
                } else {
                    try {
                        String json = version.toString();
                        String v = new JSONObject(json).optString("version");
                        if (v != null) {
                            mBookStorePluginVersion = Double.valueOf(v);
                        }
                    } catch (Throwable e) {
                    }
                }
            }
        }


        // Set again on every call because the plugin version may only become known after class
        // load; version 36.0 turns both keys off and 37.0 turns them on.
        SUPPORT_KEY.put("ch_vip", mBookStorePluginVersion >= 37);
        SUPPORT_KEY.put("ch_selfPub_index", mBookStorePluginVersion >= 37);

        // Each value is null when absent; the uses below guard with equals on a literal,
        // TextUtils.isEmpty, or a map lookup that tolerates a null key.
        String key = mUri.getQueryParameter("key");
        String ca = mUri.getQueryParameter("ca");
        String sectionId = mUri.getQueryParameter("sectionId") ;
        String isNative = mUri.getQueryParameter("isNative");
        String act = mUri.getQueryParameter("act");
        // isNative=false forces the web page; isNative=true below skips every rule and returns 1.
        if ("false".equals(isNative)) {
            return 0;
        }
        boolean enable = "true".equals(isNative);
        if(!enable){ //不是直接跳到navive界面的，判定是否为native界面
            // Whitelist lookup; a key missing from the map counts as false.
            enable = SUPPORT_KEY.get(key) == null ? false : SUPPORT_KEY.get(key).booleanValue();
            // Book lists qualify by section id unless the id contains "bl-":
            // ca=Book.GetList&sectionId=123 enables, but sectionId=bl-7 does not.
            enable = enable || ("Book.GetList".equals(ca) && !TextUtils.isEmpty(sectionId) && !sectionId.contains("bl-"));
            // The same section rule for channel booklist URLs, but only from plugin version 40.
            enable = enable || ((mBookStorePluginVersion >= 40)
                    &&
                    !TextUtils.isEmpty(mUrl)
                    &&
                    mUrl.contains("/zybk/channel/booklist") &&!TextUtils.isEmpty(sectionId)&&!sectionId.contains("bl-"));
            // Comic and audio index pages with act set to catebook, category, rank or zhuifan,
            // from plugin version 36.
            enable = enable || ((mBookStorePluginVersion >= 36)&&
                    !TextUtils.isEmpty(mUrl)&&
                    (mUrl.contains("/zybk/comic/index")||mUrl.contains("/zybk/yousheng/index"))  &&
                     !TextUtils.isEmpty(act)&&
                    (act.equals("catebook")||act.equals("category")||act.equals("rank")||act.equals("zhuifan"))
            );
        }
        // Reached only when nothing above enabled native handling: from plugin version 41, the
        // category index (or book.php with key 1K1) gives 2 and the category filter gives 3.
        if(!enable && !TextUtils.isEmpty(mUrl) && mBookStorePluginVersion >= 41){
            if(mUrl.contains("/zybk/category/index")||(mUrl.contains("/zybook/u/p/book.php")&& "1K1".equals(key))){
                return 2;
            }else if(mUrl.contains("/zybk/category/filter")){
                return 3;
            }
        }
        // Rank pages give 4 from plugin version 52. This runs after the category rule, so a URL
        // matching both returns 2 or 3.
        if(!enable && !TextUtils.isEmpty(mUrl)&&mBookStorePluginVersion >= 52){// 排行榜
            if(mUrl.contains("/zybk/rank/index")||mUrl.contains("/zybk/api/rank/books")||mUrl.contains("/zybk/rank/books")){
                return 4;
            }
        }
        return enable ? 1 : 0;
    }

    @Override
    public String getName() {
        return PLUGIN_BOOKSTORE;
    }

    /**
     * Code 1 only names a fragment for audio-index pages with act=rank or for act=zhuifan, and an
     * empty string otherwise. Code 2 gives the category fragment and 4 the rank fragment, while 3
     * and any other code give an empty string.
     */
    @Override
    protected String getEntryName(String url, Uri uri, int intent) {
        String entryName="";
        if(1==intent) {//...?act=rank
            // For audio index URLs this answer is final even when act is not rank, so act=zhuifan
            // on such a URL yields an empty name.
            if(!TextUtils.isEmpty(url) && url.contains("/zybk/yousheng/index") && uri != null) {
                return "rank".equals(uri.getQueryParameter("act")) ? "VoiceRankFragment" : "";
            }
            if(uri != null) {
                return "zhuifan".equals(uri.getQueryParameter("act")) ? "CartoonWatchingFragment" : "";
            }
        }
        if(2==intent){
            entryName = "CategoryFragment";
        }
        if(4==intent){
            entryName = "BookRankFragment";
        }
        return entryName;
    }

    /**
     * Ignores url and intent; the result depends only on the uri's key query value, through
     * makeExtra.
     */
    @Override
    protected String getExtra(String url, Uri uri, int intent) {
        return makeExtra(uri.getQueryParameter("key")).toString();
    }

    /**
     * The same 700 threshold also gates the version lookup inside makeExtra.
     */
    @Override
    public String getVersion() {
        return com.torbedor.iReader.plugin.config.PluginConfig.getVersionCode() < 700 ? String.valueOf(25) :
                String.valueOf(Integer.MAX_VALUE);
    }


    /**
     * 组织向Plugin内下发的参数
     */
    public static JSONObject makeExtra(String key) {
        // Builds {"style": n, "key": key}. Feature keys get 0 below plugin version 25 and 1 from
        // it, the two readClub keys get 3 and 4, and every other key, null included, gets 1.
        JSONObject json = new JSONObject();
        try {
            // This lookup mirrors match's but runs only on hosts below 700. On newer hosts an
            // unread version stays 0, so feature keys get style 0 unless match has already stored
            // a version.
            if (mBookStorePluginVersion == 0 && com.torbedor.iReader.plugin.config.PluginConfig.getVersionCode() < 700) {
                Object version = PluginManager.getLoadedDiffPlugin().get(PLUGIN_BOOKSTORE);
                if (version != null) {
                    if ((version instanceof Double)) {
                        mBookStorePluginVersion = (Double) version;
                    } else {
                        try {
                            String json2 = version.toString();
                            String v = new JSONObject(json2).optString("version");
                            if (v != null) {
                                mBookStorePluginVersion = Double.valueOf(v);
                            }
                        } catch (Throwable e) {
                        }
                    }
                }
            }

            int style;
            if ("ch_feature".equals(key) || "ch_feature_feed".equals(key) || "PR1300".equals(key)) {
                // For example, a stored version of 24.0 gives style 0 and 25.0 gives 1.
                style = (mBookStorePluginVersion < 25) ? 0 : 1;
            } else if ("ch_readClub".equals(key)) {
                style = 3;
            } else if ("ch_readClub_detail".equals(key)) {
                style = 4;
            } else {
                style = 1;//默认样式
            }
            json.put("style", style);

            json.put("key", key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The object is returned even when a put threw, so it may lack style or key.
        return json;
    }
}
