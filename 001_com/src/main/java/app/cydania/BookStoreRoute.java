/*
 * Decides which bookstore URLs open in the native bookstore plugin, and which display style that
 * plugin should use. match first honours an explicit isNative switch, then takes Book.GetList
 * section lists, then looks up the URL's key in a static table of keys. buildPluginInfo passes
 * that key and a style from buildStyleJson. buildStyleJson caches the loaded plugin's version in a
 * static field that all calls share.
 */
package app.cydania;

import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.dync.UrlPluginParser;

import java.util.HashMap;

import org.json.JSONObject;

public class BookStoreRoute extends PluginRoute {

    public static final String PLUGIN_ID = "pluginwebdiff_bookstore";
    /**
     * 插件插件版本号
     */
    private static Double pluginVersion = 0d;
    /**
     * Maps page and module keys to whether match may route them natively. true routes the key,
     * false keeps the web page, and a key missing from the map is treated like false.
     */
    private static final HashMap<String, Boolean> featureFlags = new HashMap<>();

    static {
        // The table is filled once when the class loads, so every value is fixed from then on,
        // including the SDK-dependent one. Putting the same key again only overwrites its earlier
        // entry.
        featureFlags.put("ch_feature_feed", true);
        featureFlags.put("ch_feature", true);
        // 男生
        featureFlags.put("ch_male", true);
        // 女生
        featureFlags.put("ch_female", true);
        // 出版
        featureFlags.put("ch_publish", true);
        // 动漫
        featureFlags.put("ch_cartoon", true);
        // 女性公版（现代言情）
        featureFlags.put("ch_femaleAncRoman", true);
        // 女性公版（古代言情）
        featureFlags.put("ch_femaleModRoman", true);
        // 男性公版（玄幻奇幻）
        featureFlags.put("ch_maleFant", true);
        // 男性公版（都市修真）
        featureFlags.put("ch_maleCity", true);
        // 出版公版（文学小说）
        featureFlags.put("ch_pubForLiter", true);
        //书评
        featureFlags.put("ch_readClub", UrlPluginParser.getSdkVersion() >= 640);
        // 书城首化
        featureFlags.put("PR1300", true);
        // 搜索结果 - 所有图书结果类
        featureFlags.put("PR1567", true);
        // 搜索结果 - 图书信息
        featureFlags.put("PR1568", true);
        // 搜索结果 - 图书列表-单本
        featureFlags.put("PR1569", true);
        // 搜索结果 - 图书列表-列表
        featureFlags.put("PR1570", true);
        // 书籍列表 - 卡片式
        featureFlags.put("TC9", true);
        // 书籍列表 - 卡片式2
        featureFlags.put("TC8", true);
        // 书籍列表-图书列表
        featureFlags.put("TC5", true);
        // 书籍列表 - 双图文展示
        featureFlags.put("TC6", true);
        // 图书列表 - 卡片式3
        featureFlags.put("TC11", true);
        // 书城未登录
        featureFlags.put("ch_net", true);
        // 书城未登录 - 书城
        featureFlags.put("ceshi-hk", true);
        // 书城未登录 - 侧边栏
        featureFlags.put("csbd-xys", true);
        // 书城未登录 - 个性推荐
        featureFlags.put("cs_recser", true);
        // 男生_v2
        featureFlags.put("ch_male_v2", true);
        // 女生_v2
        featureFlags.put("ch_female_v2", true);
        // 出版_v2
        featureFlags.put("ch_publish_v2", true);
        // 动漫_v2
        featureFlags.put("ch_cartoon_v2", true);
        // 可阅读期刊
        featureFlags.put("ch_magezine", true);
        // 免费频道
        featureFlags.put("ch_free", true);
        // 每日领取模块
        featureFlags.put("PR109", true);
        // 小说
        featureFlags.put("ch_pub_xiaoshuo", true);
        // 分类列表 - 图书列表
        featureFlags.put("PR504", true);
        // 独辛书
        featureFlags.put("ch_pub_duxinshu", true);
        // 营销
        featureFlags.put("ch_pub_yingxiao", true);
        // 赚钱
        featureFlags.put("ch_pub_zhuanqian", true);
        // 育儿
        featureFlags.put("ch_pub_yuer", true);
        // 两性
        featureFlags.put("ch_pub_liangxing", true);
        // 军事
        featureFlags.put("ch_pub_junshi", true);
        // 经管
        featureFlags.put("ch_pubJingguan", true);
        // 励志
        featureFlags.put("ch_pubLizhi", true);
        // 历史
        featureFlags.put("PR105", true);
        // 历史
        featureFlags.put("ch_pub_lishi", true);
        // 分类列表
        featureFlags.put("PR504", true);
        // 职场
        featureFlags.put("ch_pub_zhichang", true);
        // 科技
        featureFlags.put("ch_pubKeji", true);
        // 生活
        featureFlags.put("ch_pubShenghuo", true);
        // 文学
        featureFlags.put("ch_pubWenxue", true);
        //礼品卡
        featureFlags.put("4B140", true);
        //礼品卡 balanceIntro
        featureFlags.put("PR1500", true);
        //阅读回顾
        featureFlags.put("PR983", true);
        //反馈详情(调查问卷)
        featureFlags.put("0B211", true);
        //书城反馈列表
        featureFlags.put("0B111", true);
        featureFlags.put("ch_pubSale", true);
        //好评有礼
        featureFlags.put("4B143", true);
        featureFlags.put("ch_7.0qiwen", true);
        featureFlags.put("PR087", true);
        featureFlags.put("PR088", true);
        featureFlags.put("4B142", true);
        // Repeats a key already put above with the same value, so the map does not change.
        featureFlags.put("PR109", true);
        //礼品卡入口
        featureFlags.put("PR148", true);
        //提现入口接纳礼品卡
        featureFlags.put("PR147", true);
        // 免费有礼
        featureFlags.put("PR961", true);
        // 签到页面 - 书城入口跳转离线签到
        featureFlags.put("PR909", true);
        // 每日签到 - 签到列表页
        featureFlags.put("0B213", true);
        // 每日签到 - 单个签到详情页
        featureFlags.put("PR323", true);
        featureFlags.put("4B160", true);

        // 机友说 页面化
        featureFlags.put("PR1443", true);

        // 图书讨论 页面化
        featureFlags.put("PR265", true);

        // 书评详情
        featureFlags.put("PR183", true);

        // 阅豆详情
        featureFlags.put("PR148", true);
        //关注页
        featureFlags.put("PR1432", true);
        // 图书关联的动态
        featureFlags.put("PR795", true);

        // 书城女生免费频道
        featureFlags.put("ch_femaleFree", true);

        // 我的消息
        featureFlags.put("PR121", true);

        //任务列表
        featureFlags.put("PR1378", true);

        //阅读卡界面
        featureFlags.put("4B800", true);

        //阅读卡&vip
        featureFlags.put("4B141", true);

        // 个人中心 - 阅读月报
        featureFlags.put("PR237", true);

        // 评论区 - 大神分享详情
        featureFlags.put("4B364", true);

        // 我的礼品卡-礼品卡
        featureFlags.put("PR1275", true);

        // 签到说明
        featureFlags.put("PR1539", true);

        // 书城 - 气泡小助手
        featureFlags.put("PR477", true);

        // 作者关注
        featureFlags.put("PR1527", true);

        // 作者关注-美化作者详情、章节列表、全本搜索
        featureFlags.put("PR1528", true);

        // 作者关注-关注作者页面&保存l桌面美化
        featureFlags.put("PR1529", true);

        // 作者关注-作者详情改版_首关
        featureFlags.put("PR1530", true);

        // 作者关注-作者详情页
        featureFlags.put("PR1535", true);

        // 作者关注-作者详情页&保存L页面-书籍弹框动效加强
        featureFlags.put("PR1533", true);

        // 作者关注-章节列表
        featureFlags.put("PR1537", true);

        // 听喵说
        featureFlags.put("ch_earclub", true);
    }

    /**
     * Returns 1 to open the page natively and 0 to leave it as a web page.
     */
    @Override
    public int match(String url, Uri uri) {
        // Each value is null when its parameter is absent. Comparing against the literal on the
        // left keeps a null ca or isNative from matching.
        String key = uri.getQueryParameter("key");
        String ca = uri.getQueryParameter("ca");
        String sectionId = uri.getQueryParameter("sectionId");
        String isNative = uri.getQueryParameter("isNative");
        // isNative overrides everything: "false" gives 0 and "true" gives 1, whatever the other
        // parameters hold. Any other value, or none, falls through to the checks below.
        if ("false".equals(isNative)) {
            // 开关业务，用来快速切换 native和h5
            return 0;
        } else if ("true".equals(isNative)) {
            return 1;
        }
        // A section list routes natively when ca is "Book.GetList" and sectionId is non-empty and
        // lacks "bl-". For example, sectionId "s12" gives 1, while "bl-3" falls through to the key
        // lookup.
        boolean result = "Book.GetList".equals(ca)
                && (!TextUtils.isEmpty(sectionId))
                && (!sectionId.contains("bl-"));
        if (result) {
            return 1;
        } else {
            // A null key, or one absent from the map, gives null and so 0. For ch_readClub the
            // answer depends on whether the SDK version was at least 640 when the class loaded.
            if (featureFlags.get(key) != null) {
                return (featureFlags.get(key) ? 1 : 0);
            } else {
                return 0;
            }
        }
    }

    @Override
    public String getPluginId() {
        return PLUGIN_ID;
    }

    /**
     * resultCode is ignored, so every call yields a record with an empty page name and, as extra,
     * the style JSON for the URL's key.
     */
    @Override
    public String[] buildPluginInfo(String url, Uri uri, int resultCode) {
        String key = uri.getQueryParameter("key");
        return new String[]{PLUGIN_ID, getPluginVersion(), "", buildStyleJson(key).toString()};
    }

    /**
     * Unlike the base route, this requires plugin version 25 below SDK 700, and Integer.MAX_VALUE
     * as text from 700 on.
     */
    @Override
    public String getPluginVersion() {
        int sdk = UrlPluginParser.getSdkVersion();
        // For SDK 650 this returns "25", which createHolder parses to 25.0.
        return sdk < 700 ? String.valueOf(25) : String.valueOf(Integer.MAX_VALUE);
    }

    /**
     * Produces JSON with "style" and "key". For example, "ch_readClub" gives style 3,
     * "ch_readClub_detail" gives 4, "PR1300" gives 0 or 1 depending on the plugin version, and any
     * other key gives 1.
     */
    public static JSONObject buildStyleJson(String key) {
        JSONObject jsonObject = new JSONObject();
        try {
            int style = 1;
            // The loaded plugin version is read only once, while it is still 0, and only once the
            // plugin is loaded. It may be a Double or JSON text with a "version" field. Any parse
            // failure leaves it at 0, so the next call tries again.
            if ((pluginVersion == 0) && PluginManager.isLoaded(PLUGIN_ID)) {
                Object details = PluginManager.getLoadedDiffPlugin().get(PLUGIN_ID);
                if (details != null) {
                    if (details instanceof Double) {
                        pluginVersion = (Double) details;
                    } else {
                        try {
                            String detailStr = details.toString();
                            JSONObject detailJson = new JSONObject(detailStr);
                            // A version field such as "26.0" becomes 26.0, which lifts the feature
                            // and home keys to style 1 on this and later calls.
                            String version = detailJson.optString("version");
                            if (version != null) {
                                pluginVersion = Double.valueOf(version);
                            }
                        } catch (Throwable e) {
                        }
                    }
                }
            }
            // Feature and home keys get style 0 when the loaded plugin version is below 25, or not
            // read yet.
            if ("ch_feature".equals(key) || "ch_feature_feed".equals(key) || "PR1300".equals(key)) {
                if (pluginVersion < 25) {
                    style = 0;
                } else {
                    style = 1;
                }
            } else if ("ch_readClub".equals(key)) {
                style = 3;
            } else if ("ch_readClub_detail".equals(key)) {
                style = 4;
            } else {
                style = 1;
            }
            jsonObject.put("style", style);
            jsonObject.put("key", key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
