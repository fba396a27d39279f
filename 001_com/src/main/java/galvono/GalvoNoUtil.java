/*
 * Builds the HTML patch for the chapter gift block and keeps its images on disk. The reply JSON is
 * parsed with fastjson, a raw template is chosen by whether a danmu exists, whether ad context is
 * present and the ad type, and its placeholders are filled from the author, the danmu and the ad
 * map. Remote images are cached under the gift directory, named by the MD5 of their URL, and
 * bundled drawables or copied background icons stand in when a file is not there yet. Downloads
 * run on the calling thread; only the background copy goes to a pool thread.
 */
package galvono;

import android.graphics.Bitmap;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.manager.ManagerFileInternal;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.chapadv.ChapAdvertise;
import com.torbedor.iReader.chapadv.ChapterAdvHelper;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.threadpool.ThreadPoolHelper;
import com.torbedor.iReader.tools.FILE;
import app.util.TemplateUtils;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class GalvoNoUtil {

    /**
     * These values match GiftItem.commentStyle and pick the background tier in bgImagePath.
     */
    private static final int STYLE_LOW = 1;//低价
    private static final int STYLE_MIDDLE = 2;//中价
    private static final int STYLE_HIGH = 3;//高价

    /**
     * Returns null for empty input; fastjson can throw on malformed JSON, and both callers wrap
     * this call in try/catch.
     */
    public static GiftResponse parseGiftResponse(String sourceJson) {
        if (StringUtil.isEmpty(sourceJson)) {
            return null;
        } else {
            return JSON.parseObject(sourceJson, GiftResponse.class);
        }
    }

    /**
     * Returns null when the source, template, content or author is missing, or on any exception;
     * otherwise the patch id is the author id and the payload is the filled template as UTF-8
     * bytes.
     */
    public static JNIChapterPatchItem buildChapPatch(String bookId, GiftDrawSource drawGiftSource,
                                                     ChapAdvertise chapAdvertise, GiftResponse.AuthorRank authorRankTag) {
        if (drawGiftSource == null) {
            return null;
        }

        // 构造广告context map，没有广告的话是null
        Map<String, String> advMap = null;
        if (chapAdvertise != null) {
            advMap = ChapterAdvHelper.buildContextMap(bookId, chapAdvertise);
        }

        // 打开对应的模板
        String newEdition = (chapAdvertise != null) ? chapAdvertise.adType : "";
        // Talk templates are used only when the ad context map has at least one entry.
        InputStream is = openTemplateStream(newEdition, drawGiftSource,
                advMap != null && advMap.size() > 0);
        if (is == null) {
            return null;
        }

        // 加载各个占位符参数
        JNIChapterPatchItem item = null;
        try {
            String content = Util.readString(is);
            if (TextUtils.isEmpty(content)) {
                return null;
            }

            // The ad entries are added after the gift entries, so an ad key with the same name
            // overwrites the gift value.
            Map<String, String> replaceMap = buildContextMap(drawGiftSource, chapAdvertise);
            if (replaceMap == null) {
                return null;
            } else {
                // 将广告的参数加入
                if (advMap != null) {
                    replaceMap.putAll(advMap);
                }

                // 添加作者的认证标签
                replaceMap = ChapterAdvHelper.fillAuthorTag(replaceMap, drawGiftSource.author.authorUrl, authorRankTag);
                // 根据模板构造真实的html
                byte[] buff = TemplateUtils.replaceParams(content, replaceMap).getBytes("utf-8");
                if (drawGiftSource.author != null) {
                    item = new JNIChapterPatchItem(String.valueOf(drawGiftSource.author.authorId), "", buff);
                } else {
                    return null;
                }
            }
        } catch (Exception e) {

        } finally {
            // Runs on every exit, including the early returns inside the try, so the raw stream is
            // always closed.
            FILE.close(is);
        }
        return item;
    }

    /**
     * Returns null without an author; otherwise the keys are the author link, image and name, plus
     * either DefaultDesc or the four Gift entries, depending on danMu.
     */
    private static Map<String, String> buildContextMap(GiftDrawSource source, ChapAdvertise chapAdvertise) {

        if (source == null || source.author == null) {
            return null;
        }

        // 主播的跳转协议
        String authorLink = "iReaderGiftAuthor://" + source.author.authorUrl;
        String authorImageLink = source.author.authorIcon;
        String authorImagePath = cachePathFor(authorImageLink);
        // The download runs on this thread, but this build still uses the default avatar; the
        // downloaded file is only picked up by a later build.
        if (!FILE.isExist(authorImagePath)) {
            downloadToFile(authorImageLink, authorImagePath);
            // 本地没有缓存时使用默认的头像
            authorImagePath = defaultAvatarPath();
            if (!FILE.isExist(authorImagePath)) {
                saveDefaultAvatar(authorImagePath);
            }
        }


        // 构造模板中需要的参数内容
        ArrayMap<String, String> replaceMap = new ArrayMap<>();
        replaceMap.put("iReaderGiftAuthorURL", authorLink);
        replaceMap.put("AuthorImage", authorImagePath);
        if (!StringUtil.isEmpty(source.author.authorName)) {
            String nick = source.author.authorName;

            // On screens with density up to 1.5, names longer than 8 characters are cut: a
            // 10-character name becomes its first 8 characters plus "...". An empty name leaves
            // AuthorName unset.
            if (APP.getResources().getDisplayMetrics().density <= 1.5) {
                if (nick.length() > 8) {
                    nick = nick.substring(0, 8)+"...";
                }
            }

            replaceMap.put("AuthorName", encodeText(nick));
        }
        // 有弹幕则展示送礼内容，否则展示默认推荐语
        if (source.danMu == null) {
            // The title goes in as given, while names and comments pass through encodeText.
            replaceMap.put("DefaultDesc", source.title);
        } else {
            // 礼物图标
            String giftImageLink = source.danMu.image;
            String giftImagePath = cachePathFor(giftImageLink);
            // As with the avatar, a missing icon is downloaded now but this build shows the
            // default gift icon, written from the error drawable if it is absent.
            if (!FILE.isExist(giftImagePath)) {
                downloadToFile(giftImageLink, giftImagePath);
                giftImagePath = defaultGiftPath();
                if (!FILE.isExist(giftImagePath)) {
                    saveErrorIcon(giftImagePath);
                }
            }

            // 送礼人昵称
            String giftSender = StringUtil.isEmpty(source.danMu.userNick) ? source.danMu.userName : source.danMu.userNick;
            replaceMap.put("GiftSender", encodeText(giftSender));
            // 送礼弹幕背景
            String danMuBgImage = bgImagePath(source.danMu.commentStyle);
            // When the background is missing, the copy is started in the background and the path
            // is still put in the map, so the file may appear only after rendering.
            if (!FILE.isExist(danMuBgImage)) {
                GalvoNoUtil.prefetchBackgrounds();
            }
            replaceMap.put("GiftSendBackground", danMuBgImage);
            // 礼物图标
            replaceMap.put("GiftImage", giftImagePath);
            // 送礼弹幕内容
            replaceMap.put("GiftDesc", encodeText(source.danMu.defaultComment));
        }
        return replaceMap;
    }

    /**
     * Null passes through unchanged; other text is HTML-escaped before it enters the template.
     */
    private static String encodeText(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Replaces any file at the path with the bundled avatar as PNG; PNG is lossless, so the
     * quality value 90 has no effect. IOExceptions are only printed.
     */
    public static void saveDefaultAvatar(String avatarPath) {
        VolleyLoader mLoader = VolleyLoader.getInstance();
        Bitmap bitmap = mLoader.get(PluginRely.getAppContext(), R.drawable.profile_default_avatar_slide);
        File file = new File(avatarPath);
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream outStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream);
            outStream.flush();
            outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as saveDefaultAvatar but with the gift error drawable, and it serves as the default
     * gift icon.
     */
    private static void saveErrorIcon(String avatarPath) {
        VolleyLoader mLoader = VolleyLoader.getInstance();
        Bitmap bitmap = mLoader.get(PluginRely.getAppContext(), R.drawable.icon_gift_error);
        File file = new File(avatarPath);
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream outStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream);
            outStream.flush();
            outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses one of six raw templates from three inputs: whether there is a danmu, whether talk
     * (ad context) is supported, and whether the ad type is CAD4. The caller owns the returned
     * stream and must close it.
     */
    private static InputStream openTemplateStream(String mAdvType, GiftDrawSource drawGiftSource,
                                                  boolean isSupportTalk) {
        if (drawGiftSource == null || drawGiftSource.author == null) {
            return null;
        }

        InputStream inputStream;
        if (drawGiftSource.danMu == null) {

            if (isSupportTalk) {
                if (!StringUtil.isEmpty(mAdvType) && mAdvType.equals("CAD4")) {
                    //for CAD4
                    inputStream = APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_and_talk_subscribe_template_1);
                } else {
                    inputStream = APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_and_talk_template_1);
                }
            } else {
                inputStream = APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_template_empty);
            }
        } else {
            if (isSupportTalk) {
                if (!StringUtil.isEmpty(mAdvType) && mAdvType.equals("CAD4")) {
                    //for CAD4
                    inputStream = APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_and_talk_subscribe_template_2);
                } else {
                    inputStream = APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_and_talk_template_2);
                }
            } else {
                inputStream = APP.getAppContext().getResources().openRawResource(R.raw.chap_send_gift_template_gift);
            }
        }
        return inputStream;
    }


    /**
     * Downloads every danmu image and author icon that is not cached yet, one after another on the
     * calling thread; it stops early if the author list is null.
     */
    static void prefetchImages(String bookId, GiftResponse galvoNo) {
        // 下载当前章节的礼物展示图片
        if (galvoNo == null || galvoNo.body == null
                || galvoNo.body.giftBox == null || galvoNo.body.giftBox.authorInfo == null) {
            return;
        }

        if (galvoNo.body.receivedGift != null) {
            for (GiftResponse.GiftItem danMu : galvoNo.body.receivedGift) {
                if (!StringUtil.isEmpty(danMu.image)) {
                    cacheImage(danMu.image);
                }
            }
        }

        for (GiftResponse.AuthorInfo author : galvoNo.body.giftBox.authorInfo) {
            if (!StringUtil.isEmpty(author.authorIcon)) {
                cacheImage(author.authorIcon);
            }
        }
    }

    private static void cacheImage(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        String filePathName = cachePathFor(url);
        if (!FILE.isExist(filePathName)) {
            downloadToFile(url, filePathName);
        }
    }

    /**
     * Returns 1 if the file already exists, 0 after writing it, and -1 on any failure.
     */
    public static int downloadToFile(String url, String filePathName) {
        int result = -1;
        InputStream is = null;
        try {
            if (FILE.isExist(filePathName)) {
                return 1;
            }
            is = openUrlStream(url);
            File fileTo = writeStreamToFile(filePathName, is);
            if (fileTo != null) {
                result = 0;
            }
        } catch (Exception error) {
            System.out.println("读写数据异常:" + error);
            result = -1;
        } finally {
            FILE.close(is);
        }
        return result;
    }

    /**
     * Uses default connection settings; an HTTP error status surfaces as an IOException from
     * getInputStream, which downloadToFile turns into -1.
     */
    private static InputStream openUrlStream(String url) throws IOException {
        URL source;
        source = new URL(url);
        HttpURLConnection urlConn = (HttpURLConnection) source.openConnection();
        return urlConn.getInputStream();
    }

    // 此函数用于将InputStream写入文件
    private static File writeStreamToFile(String filePathName, InputStream input) {
        File file = null;
        OutputStream output = null;
        try {
            if (filePathName.endsWith("/")) {
                filePathName.substring(0, filePathName.length() - 1);
            }
            file = new File(filePathName);

            // The parent directory is everything before the last "/"; a path without "/" throws
            // here, and the method returns null.
            String dir = filePathName.substring(0, filePathName.lastIndexOf("/"));
            if (!FILE.isDirExist(dir)) {
                FILE.createDir(dir);
            }
            if (file.exists()) {
                file.delete();
            } else {
                file.createNewFile();
            }
            output = new FileOutputStream(file);

            byte[] buffer = new byte[4 * 1024];
            int temp;
            while ((temp = input.read(buffer)) != -1) {
                output.write(buffer, 0, temp);
            }
            output.flush();
        } catch (Exception e) {
            System.out.println("写数据异常：" + e);
            if (file != null) {
                file.delete();
            }
            file = null;
        } finally {
            try {
                output.close();
            } catch (Exception e) {
                System.out.println(e);
            }
        }
        return file;
    }

    /**
     * Adds bookId with "&", so pUrl must already contain a query string.
     */
    static String buildGiftUrl(String pUrl, String bookId) {
        return com.torbedor.iReader.app.URL.appendURLParam(pUrl + "&bookId=" + bookId);
    }

    private static String getGiftDir() {
        return PATH.getGalvoNoDir();
    }

    /**
     * The name is the MD5 of the URL with no extension; an empty URL gives an empty path.
     */
    private static String cachePathFor(String url) {
        String filePathName = "";
        if (!TextUtils.isEmpty(url)) {
            String name = MD5.getMD5(url);
            filePathName = getGiftDir() + name;
        }
        return filePathName;
    }

    public static String defaultAvatarPath() {
        return getGiftDir() + "send_gift_defalut_avatart.png";
    }

    public static String defaultGiftPath() {
        return getGiftDir() + "send_gift_defalut_gift.png";
    }

    /**
     * Density 2.4 or more picks the 3x image, 1.4 or more the 2x image, anything lower the 1x
     * image. For example, density 2.0 with style 2 gives gift_bg_middle_price_2x. A style outside
     * 1 to 3 leaves the name empty, so the path is the gift directory itself.
     */
    private static String bgImagePath(int style) {
        float density = APP.getResources().getDisplayMetrics().density;
        String imgName = "";
        switch (style) {
            case STYLE_LOW:
                //低价弹幕
                if (density >= 2.4) {
                    imgName = "gift_bg_low_price_3x";
                } else if (density >= 1.4) {
                    imgName = "gift_bg_low_price_2x";
                } else {
                    imgName = "gift_bg_low_price_1x";
                }
                break;
            case STYLE_MIDDLE:
                //中价弹幕
                if (density >= 2.4) {
                    imgName = "gift_bg_middle_price_3x";
                } else if (density >= 1.4) {
                    imgName = "gift_bg_middle_price_2x";
                } else {
                    imgName = "gift_bg_middle_price_1x";
                }
                break;
            case STYLE_HIGH:
                //高价弹幕
                if (density >= 2.4) {
                    imgName = "gift_bg_high_price_3x";
                } else if (density >= 1.4) {
                    imgName = "gift_bg_high_price_2x";
                } else {
                    imgName = "gift_bg_high_price_1x";
                }
                break;
        }
        return getGiftDir() + imgName;
    }

    /**
     * If any of the checked paths is missing, copyGiftBgIcons runs on a pool thread; otherwise
     * nothing happens.
     */
    static void prefetchBackgrounds() {
        String danMuBgGray = bgImagePath(0);
        String danMuBgPurple = bgImagePath(1);
        String danMuBgGold = bgImagePath(2);
        if (!FILE.isExist(danMuBgGray)
                || !FILE.isExist(danMuBgPurple)
                || !FILE.isExist(danMuBgGold)) {
            ThreadPoolHelper.execute(new Runnable() {
                @Override
                public void run() {
                    ManagerFileInternal.getInstance().copyGiftBgIcons();
                }
            });
        }
    }

}
