/*
 * Turns server ad JSON into chapter-end patches: parseAdvertise and parseMaterials read the ad
 * fields and its material list, buildContextMap and fillAuthorTag turn them into macro values, and
 * buildPatchItem fills a raw template picked by ad type and wraps the UTF-8 result in a
 * JNIChapterPatchItem. Material files are cached per book under the chapter-ad directory, named by
 * the MD5 of their URL, and fetched on a worker thread or through HttpChannel when absent. The
 * other methods build the ad request URL and the per-book paths for saved ad JSON, session counts
 * and the chapter-to-ad map, and record pending chapter bindings in ChapterAdvData.
 */
package com.torbedor.iReader.chapadv;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.ManagerFileInternal;
import galvono.GalvoNoUtil;
import galvono.GiftResponse;
import com.torbedor.iReader.threadpool.ThreadPoolHelper;
import com.torbedor.iReader.tools.FILE;
import app.util.TemplateUtils;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 章节广告工具类
 */
public class ChapterAdvHelper {

    /**
     * Ad type values select the raw template in openTemplateStream; only these four exact,
     * case-sensitive strings yield a template.
     */
    public static final String TYPE_CAD1 = "CAD1";
    public static final String TYPE_CAD2 = "CAD2";
    public static final String TYPE_CAD3 = "CAD3";
    public static final String TYPE_CAD4 = "CAD4";//作者推送

    //-----------------------作者标识-----------------------//
    public static final String TYPE_AUTHOR_HOTSALE = "author_hotsale";//畅销作者
    /**
     * Author rank style values are matched in getAuthorRankIconName and getAuthorRankTitleName;
     * any other style maps to no icon and no title.
     */
    public static final String TYPE_AUTHOR_POPULAR = "author_popular";//潜力新人
    public static final String TYPE_AUTHOR_WELCOME = "author_welcome";//热门作者

    /**
     * The key under which an ad's materials arrive as a JSON array of objects with "type" and
     * "content" fields.
     */
    public static final String KEY_SOURCE = "source";  //广告素材集合中的key
    public static final String TYPE_AUTHOR_PUSH = "author_push";//作者推送

    //-----------------------解析广告数据-----------------------//
    public static ChapAdvertise parseAdvertise(String bookId, JSONObject item) throws JSONException {
        ChapAdvertise adt = new ChapAdvertise();
        adt.bookId = bookId;
        // Missing numeric fields fall back to -1 (weight to 0) so callers can tell them apart from
        // real ids; the opt getters never throw, so the declared JSONException is not raised here.
        adt.scheduleId = item.optInt("schedule_id", -1);
        adt.scheduleVersion = item.optInt("schedule_version", -1);
        adt.priority = item.optInt("priority", -1);
        adt.weight = item.optInt("weight", 0);
        adt.adId = item.optInt("ad_id", -1);
        adt.adType = item.optString("ad_type", "");
        adt.chapterType = item.optInt("chapter_type", -1);
        adt.chapters = item.optString("chapters", "");
        adt.actionType = item.optInt("action_type", -1);
        adt.actionUrl = item.optString("action_url", "");
        // optLong without a default yields 0 when a time is missing, so a missing end_time makes
        // isExpired true at any current time and a missing start_time makes isNotStarted false.
        adt.startTime = item.optLong("start_time");
        adt.endTime = item.optLong("end_time");
        adt.timestamp = item.optLong("timestamp");
        adt.showTimes = item.optInt("show_times", -1);
        adt.sessionNum = item.optInt("session_num", -1);
        // The source array is kept as its raw JSON string and parsed again by parseMaterials each
        // time materials are needed.
        adt.source = item.optString(KEY_SOURCE, "");
        return adt;
    }

    //-----------------------解析广告物料-----------------------//
    public static List<ChapterAdvTag> parseMaterials(String material) {
        List<ChapterAdvTag> list = new ArrayList<>();
        try {
            // Any exception, such as malformed JSON or a non-object entry, ends the loop and
            // returns the tags collected so far, so a bad source gives an empty or partial list
            // rather than an error.
            JSONArray materialArr = new JSONArray(material);
            for (int i = 0; i < materialArr.length(); i++) {
                JSONObject item = materialArr.getJSONObject(i);
                ChapterAdvTag tag = new ChapterAdvTag();
                tag.tagId = item.optInt("type", -1);
                tag.tagName = item.optString("content", "");
                list.add(tag);
            }
        } catch (Exception e) {
        }
        return list;
    }

    /**
     * @return 获取source的content第一个值
     */
    public static String getFirstSourceContent(JSONObject json) {
        String content = "";
        // Returns "" when the key is missing, is not an array or is empty, and also when the first
        // entry is not an object.
        JSONArray source = json.optJSONArray(KEY_SOURCE);
        if (source == null || source.length() == 0)
            return content;
        try {
            content = source.getJSONObject(0).optString("content", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return content;
    }

    //===================渲染广告===================

    public static JNIChapterPatchItem buildPatchItem(String bookId, ChapAdvertise chapterAdv, GiftResponse.AuthorRank authorRankTag, GiftResponse.AuthorInfo mAuthor) {
        JNIChapterPatchItem patchItem = null;
        // A null result is returned when there is no ad, no ad type, no template for that type, no
        // materials, or any exception while filling the template.
        if (chapterAdv != null && !TextUtils.isEmpty(chapterAdv.adType)) {
            // 打开模板文件
            InputStream templateInput = openTemplateStream(chapterAdv.adType);
            if (templateInput != null) {
                try {
                    String template = Util.readString(templateInput);
                    if (!TextUtils.isEmpty(template)) {
                        // Materials are turned into macro values first; fillAuthorTag then adds or
                        // overwrites the author badge keys, including material-3, so its values
                        // win.
                        Map<String, String> contextMap = buildContextMap(bookId, chapterAdv);
                        if (contextMap != null) {
                            String authorUrl = mAuthor != null ? mAuthor.authorUrl : "";
                            contextMap = fillAuthorTag(contextMap, authorUrl,authorRankTag);
                            // TemplateUtils replaces each template macro with the map value of the
                            // same key; the patch id is the ad id as text, e.g. ad 57 gives "57".
                            byte[] data = TemplateUtils.replaceParams(template, contextMap).getBytes("utf-8");
                            if (data != null) {
                                patchItem = new JNIChapterPatchItem(String.valueOf(chapterAdv.adId), "", data);
                            }
                        }
                    }
                } catch (Exception e) {
                } finally {
                    // The raw resource stream is closed on every path, including when reading or
                    // filling fails.
                    FILE.close(templateInput);
                }
            }
        }
        return patchItem;
    }

    /**
     * @param chapterAdv 从广告对象中解析出物料，和宏替换的键值
     * @return
     */
    public static Map<String, String> buildContextMap(String bookId, ChapAdvertise chapterAdv) {
        Map<String, String> map = null;
        // Materials are taken by position: entry 0 is the image URL and entries 1 to 4 become
        // content1 to content4; extra entries are ignored and missing ones stay "". With three
        // entries, content3 and content4 stay empty.
        List<ChapterAdvTag> tagList = parseMaterials(chapterAdv.source);
        if (tagList != null && tagList.size() != 0) {
            //5个素材集合
            String url = "", content1 = "", content2 = "", content3 = "", content4 = "";
            for (int i = 0; i < tagList.size(); i++) {
                ChapterAdvTag advTag = tagList.get(i);
                switch (i) {
                    case 0:
                        url = advTag.tagName;
                        break;
                    case 1:
                        content1 = advTag.tagName;
                        break;
                    case 2:
                        content2 = advTag.tagName;
                        break;
                    case 3:
                        content3 = advTag.tagName;
                        break;
                    case 4:
                        content4 = advTag.tagName;
                        break;
                }
            }

            // The image is cached per book by the MD5 of its URL; if it is not on disk yet, a
            // download starts in the background and this render uses the default avatar, so a
            // later render picks up the real image once it has been saved.
            String fileName = getMaterialFilePath(bookId, url);
            if (!FILE.isExist(fileName)) {// 判断素材文件是否存在
                downloadFileAsync(url, fileName);
                String defaultAvatar = GalvoNoUtil.defaultAvatarPath();
                if (!FILE.isExist(defaultAvatar)) {
                    GalvoNoUtil.saveDefaultAvatar(defaultAvatar);
                }
                fileName = defaultAvatar;
            }

            // 构造动作URL
            String action_url = "iReaderChapAdv://actionType." + chapterAdv.actionType + "@url=" + chapterAdv.actionUrl;
            map = new ArrayMap<>();

            if (!StringUtil.isEmpty(chapterAdv.adType) && chapterAdv.adType.equals(TYPE_CAD4)) {// 作者推送
                map.put("material-5", content4);
                action_url += "&source=" + TYPE_AUTHOR_PUSH;
            }

            map.put("href", action_url);
            // Note the shift: material-N holds content(N-1), so material-2 is content1 and
            // material-4 is content3.
            map.put("material-1", fileName);
            map.put("material-2", content1);
            map.put("material-3", content2);
            map.put("material-4", content3);
            // Length of content2 as decimal text, e.g. a content2 of "Read now" gives "8";
            // computed before fillAuthorTag replaces material-3, so it still reflects the server
            // text.
            map.put("button-char-count", content2.length() + "");
        }
        return map;
    }

    public static Map<String, String> fillAuthorTag(Map<String, String> map, String authorUrl, GiftResponse.AuthorRank authorRankTag) {
        if (map == null) {
            return null;
        }
        // Rank images are tried first and the plain default tag is used only when they cannot be
        // applied; every path sets material-3 and the author link URL.
        if (applyAuthorRankImages(map, authorUrl, authorRankTag)) {
            return map;
        }
        //默认标识
        applyDefaultAuthorTag(map, authorUrl);
        return map;
    }

    /**
     * 尝试应用榜单图标，成功则返回 true
     */
    private static boolean applyAuthorRankImages(Map<String, String> map, String authorUrl, GiftResponse.AuthorRank authorRankTag) {
        if (authorRankTag == null) {
            return false;
        }

        // Both the rank icon and the style title image must already exist in the chapter-ad
        // directory; these files are not downloaded here.
        String rankBgName = getAuthorRankIconName(authorRankTag);
        String rankBgPath = PATH.getChapAdvDir() + rankBgName;
        if (!FILE.isExist(rankBgPath)) {
            return false;
        }
        map.put("AuthorTypeTittleImage", rankBgPath);

        String stylePath = PATH.getChapAdvDir() + getAuthorRankTitleName(authorRankTag.style);
        //标题边框
        if (!FILE.isExist(stylePath)) {
            // The title image set above is cleared when the frame image is missing, so the default
            // tag that follows does not show a half-applied rank badge.
            map.put("AuthorTypeTittleImage", "");
            return false;
        }
        map.put("AuthorTypeImage", stylePath);
        map.put("material-3", "");
        // Fully transparent colours and zero sizes hide the text badge, leaving only the rank
        // images visible.
        map.put("AuthorTypeFrameColor", "#00000000");
        map.put("AuthorTypeTextColor", "#00000000");
        // 去掉原有标识
        map.put("AuthorTypeWidth", "0em");
        map.put("AuthorTypeHeight", "0em");
        map.put("AuthorTypeBorderWidth", "0px");

        // The author URL is appended as-is, so an empty author URL still produces a link with just
        // the scheme.
        String authorHomeUrl = "iReaderGiftAuthor://" + authorUrl;
        map.put("iReaderGiftAuthorURL", authorHomeUrl);
        return true;
    }

    /**
     * 渲染tag(默认标识)
     */
    private static void applyDefaultAuthorTag(Map<String, String> map, String authorUrl) {
        // The text badge with a red frame and text, used when no rank images apply; it overwrites
        // the material-3 value set by buildContextMap.
        map.put("material-3", "作者");
        map.put("AuthorTypeFrameColor", "#E8554D");
        map.put("AuthorTypeTextColor", "#E8554D");
        map.put("AuthorTypeWidth", "1.5em");
        map.put("AuthorTypeHeight", "0.6em");
        map.put("AuthorTypeBorderWidth", "2px");

        String authorHomeUrl = "iReaderGiftAuthor://" + authorUrl;
        map.put("iReaderGiftAuthorURL", authorHomeUrl);
    }

    public static String getAuthorRankIconName(GiftResponse.AuthorRank authorRankTag) {
        if (authorRankTag == null) {
            return null;
        }
        String rankBgName = "";
        switch (authorRankTag.style) {
            case TYPE_AUTHOR_HOTSALE:
                rankBgName = "icon_best_selling";
                break;
            case TYPE_AUTHOR_POPULAR:
                rankBgName = "icon_potential";
                break;
            case TYPE_AUTHOR_WELCOME:
                rankBgName = "icon_user_recommend";
                break;
        }
        // The rank is appended only for a known style, e.g. style author_hotsale with rank 2 gives
        // "icon_best_selling2"; an unknown style returns "".
        if (!TextUtils.isEmpty(rankBgName)) {
            rankBgName += authorRankTag.rank;
        }
        return rankBgName;
    }

    public static String getAuthorRankTitleName(String style) {
        String titleName = null;
        // Unlike getAuthorRankIconName there is no rank suffix and an unknown style returns null.
        switch (style) {
            case TYPE_AUTHOR_HOTSALE:
                titleName = "author_best_sell_tittle";
                break;
            case TYPE_AUTHOR_POPULAR:
                titleName = "author_potential_tittle";
                break;
            case TYPE_AUTHOR_WELCOME:
                titleName = "author_popular_tittle";
                break;
        }
        return titleName;
    }

    /**
     * @param chapterAdvType 设计风格 eg.[CAD1,CAD2,CAD3,CAD4]
     * @return 章节底部广告模板文件
     */
    private static InputStream openTemplateStream(String chapterAdvType) {
        // Returns null for any other type; callers must close a returned stream.
        InputStream templateInput = null;
        if (chapterAdvType.equals(TYPE_CAD1)) {
            templateInput = APP.getAppContext().getResources().openRawResource(R.raw.chap_adv_template_cad1);
        } else if (chapterAdvType.equals(TYPE_CAD2)) {
            templateInput = APP.getAppContext().getResources().openRawResource(R.raw.chap_adv_template_cad2);
        } else if (chapterAdvType.equals(TYPE_CAD3)) {
            templateInput = APP.getAppContext().getResources().openRawResource(R.raw.chap_adv_template_cad3);
        } else if (chapterAdvType.equals(TYPE_CAD4)) {
            templateInput = APP.getAppContext().getResources().openRawResource(R.raw.chap_adv_template_cad4);
        }
        return templateInput;
    }

    //===================广告素材下载===================

    /**
     * 下载广告的第一个物料
     */
    public static void downloadFirstMaterial(String bookId, ChapAdvertise adv) {
        List<ChapterAdvTag> materialArr = parseMaterials(adv.source);
        // Reads the first parsed material, so the ad's source must hold at least one entry.
        ChapterAdvTag material = materialArr.get(0);
        downloadMaterialIfAbsent(bookId, material.tagName);
    }

    /**
     * 下载广告素材url中的source
     */
    public static void downloadSourceMaterial(String bookId, JSONObject json) {
        String url = getFirstSourceContent(json);
        if (TextUtils.isEmpty(url))
            return;
        String fileName = getMaterialFilePath(bookId, url);
        if (!FILE.isExist(fileName)) {
            // Unlike buildContextMap, this downloads on the calling thread through GalvoNoUtil, so
            // it should not run on the UI thread.
            GalvoNoUtil.downloadToFile(url, fileName);
        }
    }

    private static void downloadMaterialIfAbsent(String bookId, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String filePath = getMaterialFilePath(bookId, url);
        if (!FILE.isExist(filePath)) {// 判断素材文件是否存在
            // Uses the HttpChannel download path, so whether it blocks depends on HttpChannel, not
            // on this method.
            downloadFile(url, filePath);
        }
    }

    /**
     * 下载文件到指定路径
     */
    public static void downloadFile(String url, final String filePath) {
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase client, int type, Object object) {
                // Only event type 0 is logged, with the event object or a fixed message when it is
                // null; all other events are ignored.
                switch (type) {
                    case 0: {
                        LOG.I("download", object == null ? "download error" : object.toString());
                        break;
                    }
                }
            }
        });
        httpChannel.downloadFile(url, filePath);
    }

    /**
     * 删除广告的物料文件
     */
    public static void deleteMaterialFile(String bookId, ChapAdvertise adv) {
        if (TextUtils.isEmpty(bookId)) {
            return;
        }

        List<ChapterAdvTag> materialArr = parseMaterials(adv.source);
        ChapterAdvTag material = materialArr.get(0);
        String fileName = getMaterialFilePath(bookId, material.tagName);
        // Removes only the first material's file; other material files stay until the whole book
        // directory is deleted.
        if (FILE.isExist(fileName)) {// 判断素材文件是否存在
            FILE.delete(fileName);
        }
    }

    /**
     * 删除书籍广告目录
     */
    public static void deleteBookAdvDir(String bookId) {
        // Any failure while deleting is swallowed so that cleanup never throws to the caller.
        try {
            String bookAdvDir = getBookAdvDir(bookId);
            File dir = new File(bookAdvDir);
            if (dir.exists()) {
                FILE.deleteDirectory(dir);
            }
        } catch (Exception e) {
        }
    }

    /*=======================条件判断=======================*/

    /**
     * 活动过期判断
     */
    public static boolean isExpired(ChapAdvertise adv) {
        long now = System.currentTimeMillis();
        // The comparison is strict, so an ad whose end time equals the current millisecond still
        // counts as active.
        return now > adv.endTime;
    }

    /**
     * 活动还没开始
     */
    public static boolean isNotStarted(ChapAdvertise adv) {
        long now = System.currentTimeMillis();
        return now < adv.startTime;
    }

    /*=======================路径相关=======================*/

    /**
     * 构造广告请求URL
     */
    public static String buildAdRequestUrl(String url, String bookId, String chapterId) {
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        // The base URL is appended without a separator, so it must already end with one, e.g. "…?"
        // giving "…?adcmd=1011&app_id=4&book_id=…".
        sb.append("adcmd=1011&app_id=4");
        if (!TextUtils.isEmpty(bookId)) {//书id
            sb.append("&book_id=").append(bookId);
        }
        if (!TextUtils.isEmpty(chapterId)) {//章节id
            sb.append("&chapter=").append(chapterId);
        }
        sb.append("&channel_id=").append(Device.getChannelId());
        sb.append("&version_id=").append(Device.getVersionId());
        // Only the phone model is URL-encoded; the other values are appended as returned.
        sb.append("&phone_model=").append(Util.urlEncode(DeviceInfor.mModelNumber));
        sb.append("&iusr=").append(Account.getInstance().getUserName());
        // URL.appendURLParam adds its own common parameters to the finished string.
        return URL.appendURLParam(sb.toString());
    }

    /**
     * 服务器传回的素材 source的第一个素材url
     */
    public static String getMaterialUrl(ChapAdvertise adv) {
        List<ChapterAdvTag> materialArr = parseMaterials(adv.source);
        ChapterAdvTag material = materialArr.get(0);
        return material.tagName;
    }

    /**
     * 书籍广告存放路径
     */
    public static String getBookAdvDir(String bookId) {
        return PATH.getChapAdvDir() + bookId;
    }

    /**
     * 最终下载下来的素材存储路径
     */
    public static String getMaterialFilePath(String bookId, String materialUrl) {
        if (!TextUtils.isEmpty(materialUrl)) {
            // Hashing the URL gives a flat, stable file name per material, so the same URL in one
            // book always maps to one file; an empty URL gives "" instead of a path.
            String materialFile = MD5.getMD5(materialUrl);
            return getBookAdvDir(bookId) + "/" + materialFile;
        }
        return "";
    }

    /**
     * 广告对应的json文件存储路径
     */
    public static String getAdvFilePath(String bookId, String adVersionFileName) {
        // Example: book 100 and name "12-3" give the chapter-ad directory plus "100/12-3.adv".
        return getBookAdvDir(bookId) + "/" + adVersionFileName + ".adv";
    }

    /**
     * 书籍存放广告总共出现的次数
     */
    public static String getSessionCountPath(String bookId) {
        return getBookAdvDir(bookId) + "/session.count";// 已显示的广告次数
    }

    /**
     * 章节广告的关联关系
     */
    public static String getChapterAdvMapPath(String bookId) {
        return getBookAdvDir(bookId) + "/chapterAdv.map";// 书籍下的广告(ad and chapter relation)
    }

    /**
     * 删除书籍广告目录
     */
    public static void deleteBookAdvDirSafe(String bookId) {
        File dir = new File(getBookAdvDir(bookId));
        FILE.deleteDirectorySafe(dir);
    }

    public static String buildAdvFileName(String advInfoId, int scheduleVersion) {
        // Joins id and schedule version with a hyphen, e.g. ad 12 at version 3 gives "12-3"; a
        // changed version yields a new file name.
        return advInfoId + "-" + scheduleVersion;
    }

    public static void saveAdvertiseJson(String bookid, ChapterAdvData chapAdvData, JSONObject json) {
        // The ad id is read as text here, while parseAdvertise reads it as an int; both must give
        // the same text for file names to match deleteAdvertiseFile.
        String advInfoId = json.optString("ad_id", "");
        int scheduleVersion = json.optInt("schedule_version", -1);
        String adVersionFileName = buildAdvFileName(advInfoId, scheduleVersion);
        String advPath = getAdvFilePath(bookid, adVersionFileName);
        // 避免重复保存，重新计算显示次数
        File advFile = new File(advPath);
        // A file for this id and version is written only once; a new schedule version creates a
        // new file and resets that ad's show count, so display limits start over.
        if (!advFile.exists()) {
            FILE.writeFile(json.toString().getBytes(), advPath);
            chapAdvData.removeShowCount(advInfoId);
        }
    }

    public static void deleteAdvertiseFile(String bookId, ChapAdvertise adv) {
        // Rebuilds the same id-version name used by saveAdvertiseJson so the matching .adv file is
        // removed.
        String adVersionFileName = buildAdvFileName(String.valueOf(adv.adId), adv.scheduleVersion);
        String advPath = getAdvFilePath(bookId, adVersionFileName);
        File advFile = new File(advPath);
        FILE.deleteFileSafe(advFile);
    }

    public static void bindChapterAdv(ChapterAdvData chapAdvData, String chapId, String advInfoId, int scheduleVersion) {
        Map<String, String> chapterAdArr = chapAdvData.getPendingChapterAds();
        // 文件名称是advid-version 例如 a1-10
        String adVersionFileName = buildAdvFileName(advInfoId, scheduleVersion);

        // Several ads on one chapter are kept as a comma-joined list of file names, e.g.
        // "12-3,15-1"; the map is changed in place inside ChapterAdvData.
        if (chapterAdArr.containsKey(chapId)) {
            String value = chapterAdArr.get(chapId);
            value += "," + adVersionFileName;
            chapterAdArr.put(chapId, value);
        } else {
            chapterAdArr.put(chapId, adVersionFileName);
        }
    }

    public static void refreshBookshelfAsync() {
        ThreadPoolHelper.execute(new Runnable() {
            @Override
            public void run() {
                // Runs the manager's copyRankBgIcons on the shared thread pool so the file work
                // stays off the caller's thread.
                ManagerFileInternal.getInstance().copyRankBgIcons();
            }
        });
    }

    public static void downloadFileAsync(String url, String path) {
        ThreadPoolHelper.execute(new Runnable() {
            @Override
            public void run() {
                // Fire-and-forget: the caller gets no result, and buildContextMap relies on the
                // file simply being present on a later render.
                GalvoNoUtil.downloadToFile(url, path);
            }
        });
    }
}
