/*
 * Decides whether one-time guide prompts should appear and records whether the user counts as new.
 * Each guide's shown flag is a boolean in SPHelperTemp stored under the guide's key string. The
 * new-user status and the version it was declared for live as a small JSON object in the file at
 * PATH.getGuideFilePath(); markNewUser or markOldUser write it whole, and shouldShowGuideForUser
 * and isNewUserOfCurrentVersion read it. User-specific checks therefore depend on a mark method
 * having written that file, and with no file the user is treated as old. hasShowedGuideOnVersion
 * is separate: it compares a version string kept in SPHelper with Device.APP_UPDATE_VERSION.
 */
package com.torbedor.iReader.guide;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SpConfig;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static. A key string given to shouldShowGuide or shouldShowGuideForUser becomes
 * the SPHelperTemp name of its shown flag, so changing a key's text makes the flag read as false
 * again and that guide becomes eligible once more.
 */
public class GuideHelper {

    public static final String GUIDE_COMPLETE_KEY = "guideComplete";

    /**
     * Also used as the JSON field name for the declared version inside the guide file written by
     * markNewUser and markOldUser.
     */
    public static final String GUIDE_APP_VERSION_KEY = "guideAppVersion";

    public static final String GUIDE_DICT_KEY = "guideDict";

    public static final String GUIDE_HIGHLIGHT_KEY = "guideHighlight";

    @Deprecated
    public static final String GUIDE_IMMERSIVE_KEY = "guideImmersive";

    public static final String GUIDE_READ_BOTTOM_MENU_KEY = "guideReadBottomMenu";

    /**
     * 显示过的 subid 集合
     */
    public static final String BOOKLIST_DETAIL_KEY = "booklist_detail";

    /**
     * 显示过我创建的书单
     */
    public static final String BOOKLIST_SELF_KEY = "booklist_self";

    /**
     * 显示过我收藏的书单
     */
    public static final String BOOKLIST_SELF2_KEY = "booklist_self2";

    /**
     * 阅读器书友书单“查看更多”红点
     */
    public static final String READ_MORE_REDPOINT_KEY = "read_more_redpoint";
    /**
     * 阅读器书友书单“查看更多”按钮
     */
    public static final String READ_MORE_KEY = "read_more";
    /**
     * 阅读器书友书单“查看更多”按钮，方形封面SUB
     */
    public static final String READ_MORE_CARTOON_KEY = "read_more_cartoon";

    @Deprecated
    public static final String GUIDE_IDEA_VISIBLE_KEY = "guide_idea_visible";

    @Deprecated
    public static final String GUIDE_IDEA_MENU_KEY = "guide_idea_menu";

    @Deprecated
    public static final String GUIDE_IDEA_MENU_TOP_KEY = "guide_idea_menu_top";

    @Deprecated
    public static final String GUIDE_IDEA_MENU_BOTTOM_KEY = "guide_idea_menu_bottom";

    @Deprecated
    public static final String GUIDE_IDEA_WINDOW_KEY = "guide_idea_window";

    public static final String GUIDE_IDEA_CIRCLE_COMMUNICATION_KEY = "guide_idea_circel_communication";

    public static final String GUIDE_SEND_GIFT_KEY = "guide_send_gift";

    public static final String GUIDE_SEND_GIFT_CARTOON_KEY = "guide_send_gift_cartoon";

    public static final String GUIDE_EPUB_FONT_KEY = "guide_epub_font";

    public static final String GUIDE_LONG_PRESS_HIDE_DANMU_KEY = "guide_long_press_hide_danmu";

    @Deprecated
    public static final String GUIDE_NEW4_KEY = "guideNew4"; // 左滑章节目录引导

    @Deprecated
    public static final String GUIDE_NEW5_KEY = "guideNew5"; // 仿真阅读模式

    public static final String GUIDE_NEW6_KEY = "guideNew6"; // 网络图片点击后引导

    public static final String GUIDE_NEW8_KEY = "guideNew8"; // 上下默片点击后引导

    @Deprecated
    public static final String GUIDE9_KEY = "guide9"; // 沉浸式引导

    @Deprecated
    public static final String GUIDE10_KEY = "guide10"; // 点击书架搜索按钮引导

    @Deprecated
    public static final String GUIDE11_KEY = "guide11"; // 新手引导-滑动调整亮度引导

    // 新手引导第一步-点击书架左上角
    public static final String GUIDE_NEW1_KEY = "guideNew1";

    // 新手引导第二步-“棒读”
    public static final String GUIDE_NEW2_KEY = "guideNew2";

    // 新手指导第十二步-沉浸式阅读引导
    public static final String GUIDE_NEW12_KEY = "guideNew12";

    // 新手引导第十三步-“听单本”
    public static final String GUIDE_NEW13_KEY = "guideNew13";

    public static final String PRIVATE_NOTE_KEY = "privateNoe";

    public static final String GUIDE_ENTER_CATEGORY_KEY = "guide_enter_category";

    // 书架搜索框
    public static final String BOOK_SHELF_SEARCH_KEY = "book_shelf_search";

    // 发现页插件卡
    public static final String ONLINE_DISCOVER_KEY = "online_discover";

    // 线上手势返回引导
    public static final String ONLINE_GESTURE_BACK_KEY = "online_gesture_back";

    // 线上首页底导航引导
    public static final String ONLINE_HOME_KEY = "online_home";

    // 新手指导第十四步-批注事件引导
    public static final String GUIDE_NEW14_KEY = "guideNew14";

    @Deprecated
    public static final String GUIDE_OLD17_KEY = "guideOld17";

    @Deprecated
    public static final int GUIDE_OLD17_ID = 17;

    // 老用户引导-“棒读”
    public static final String GUIDE_OLD18_KEY = "guideOld18";

    public static final int GUIDE_OLD18_ID = 18;

    // 老用户引导-“阅读设置”菜单
    public static final String GUIDE_OLD19_KEY = "guideOld19";

    public static final int GUIDE_OLD19_ID = 19;

    // 老用户引导-“阅读进度”菜单
    public static final String GUIDE_OLD20_KEY = "guideOld20";

    public static final int GUIDE_OLD20_ID = 20;

    // 老用户引导-“听单本书”菜单
    public static final String GUIDE_OLD21_KEY = "guideOld21";

    public static final int GUIDE_OLD21_ID = 21;

    public static final int GUIDE_ID_101 = 101;

    // 老用户引导-“自动滚动”菜单
    public static final String GUIDE_OLD22_KEY = "guideOld22";

    public static final int GUIDE_OLD22_ID = 22;

    // 头部推荐位
    public static final String GUIDE_HEAD_RECOMMEND_KEY = "guideHeadRecommend";

    //合并声音频道 首次 有声点击蒙层提示
    @Deprecated
    public static final String GUIDE_MERGE_VOICE_CHANNEL_KEY = "guide_merge_voice_channel";

    //声音 免费听频道 蒙层提示
    public static final String GUIDE_FREE_CHANNEL_KEY = "guide_free_channel";
    
    //合并声音频道 首次 大精选 引导提示原点
    public static final String GUIDE_MERGE_VOICE_CHANNEL_POINT_KEY = "guide_merge_voice_channel_point";
    
    // 控制引导的集合的key
    public static final String GUIDE_STEP_KEY = "guideStep" + Device.APP_UPDATE_VERSION + APP.getPackageName();
    
    // 新用户
    public static final String NEW_USER_KEY = "newUser";

    // 新用户
    public static final int USER_TYPE_NEW = 1001;
    
    // 老用户
    public static final int USER_TYPE_OLD = 1002;
    
    // 不区分
    public static final int USER_TYPE_ANY = 1003;
    
    /**
     * 判断引导是否应该显示，适合用于不区分新老用户
     */
    public static boolean shouldShowGuide(String key) {
    	
        // USER_TYPE_ANY never opens the guide file, so the answer rests only on whether the key's
        // shown flag is set.
        return shouldShowGuideForUser(key, USER_TYPE_ANY);
    }
    
    /**
     * 判断引导是否应该显示，适合用于区分新老用户
     */
    public static boolean shouldShowGuideForUser(String key, int userType) {

        // 若此前已经显示过，就不显示了
        boolean result = false;
        // Stays false when the guide file is missing, when reading or parsing it throws, or when
        // newUser is anything but the string "true", so all of these count as an old user.
        boolean isNewUser = false;
        // When this method returns true it leaves the flag unset, so repeated calls keep returning
        // true until something else writes true under the key.
        boolean isShowed = SPHelperTemp.getInstance().getBoolean(key, false);
        if (!isShowed) {
            if (userType == USER_TYPE_ANY) {
                result = true;
            } else {
                try {
                    File shelf = new File(PATH.getGuideFilePath());
                    if (shelf.exists()) {
                        String content = FILE.read(PATH.getGuideFilePath());
                        if (TextUtils.isEmpty(content)) {
                            // An existing but empty file returns false before the user-type check
                            // and, unlike a mismatch, does not set the flag, so the next call asks
                            // again.
                            return result;
                        }
                        JSONObject json = new JSONObject(content.toString());
                        // The value is compared as the string "true", matching what markNewUser
                        // writes, rather than as a JSON boolean.
                        String isNew = json.optString(NEW_USER_KEY, "false");
                        if ("true".equals(isNew)) {
                            isNewUser = true;
                        }
                    }
                } catch (Exception e) {
                    // Errors are only printed; whatever isNewUser held at that point is used
                    // below.
                    e.printStackTrace();
                }

                // Example: with USER_TYPE_NEW and a file holding newUser "true" the result is
                // true; with newUser "false" the else branch sets the flag, and later calls return
                // false even if markNewUser runs afterwards.
                if (userType == GuideHelper.USER_TYPE_NEW && isNewUser) {
                    result = true;
                } else if (userType == GuideHelper.USER_TYPE_OLD && !isNewUser) {
                    result = true;
                } else {
                    // 不满足条件，表明经过判断，不应该显示引导，此前不显示，标记下此前已显示，避免经过判断，还是满足条件
                    SPHelperTemp.getInstance().setBoolean(key, true);
                }

            }
        }
        return result;
    }
    
    /**
     * 标记为新用户
     */
    public static void markNewUser() {
        // Replaces the whole guide file with a new object holding newUser "true" and the current
        // Device.APP_UPDATE_VERSION, discarding anything written before.
        try {
            JSONObject jObject = new JSONObject();
            jObject.put(NEW_USER_KEY, "true");
            jObject.put(GUIDE_APP_VERSION_KEY, Device.APP_UPDATE_VERSION);

            // Encoding and write failures are only printed; the caller gets no signal.
            FILE.writeFile(jObject.toString().getBytes("UTF-8"), PATH.getGuideFilePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 标记为老用户
     */
    public static void markOldUser(String versionDeclare) {
    	// A null or empty argument falls back to the current update version, so the file always
    	// carries a version string.
    	if (TextUtils.isEmpty(versionDeclare)) {
    	    versionDeclare = Device.APP_UPDATE_VERSION;
    	}
    	
        try {
            JSONObject jObject = new JSONObject();
            jObject.put(NEW_USER_KEY, "false");
            jObject.put(GUIDE_APP_VERSION_KEY, versionDeclare);

            FILE.writeFile(jObject.toString().getBytes("UTF-8"), PATH.getGuideFilePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 判断是否当前版本的新用户
     */
    public static boolean isNewUserOfCurrentVersion() {
    	// True only when the guide file says newUser "true" and its version equals
    	// Device.APP_UPDATE_VERSION. Example: markNewUser ran under version A; after an update to
    	// version B the stored A no longer matches, so the user is no longer a new user of the
    	// current version.
    	boolean result = false;
    	boolean isNewUser = false;
    	boolean isVersionMatch = false;
    	String content = FILE.read(PATH.getGuideFilePath());
        if (!TextUtils.isEmpty(content)) {
        	
            try {
				JSONObject json = new JSONObject(content.toString());
				String newUser = json.optString(NEW_USER_KEY, "false");
				// A file with no version field defaults to the current version, so it counts as
				// matching.
				String version = json.optString(GUIDE_APP_VERSION_KEY, Device.APP_UPDATE_VERSION);
				isNewUser = "true".equals(newUser);
				isVersionMatch = Device.APP_UPDATE_VERSION.equals(version);
			} catch (JSONException e) {
				// A parse error leaves both flags false, so the result is false.
				e.printStackTrace();
			}
            
            if (isNewUser && isVersionMatch) {
            	result = true;
            }
        }
        
        return result;
    }
    
    /**
     * Returns true when the version stored under "iReader_version" in SPHelper is null or equals
     * Device.APP_UPDATE_VERSION, so any other stored value gives false.
     */
    public static boolean hasShowedGuideOnVersion() {
        String sp_version = SPHelper.getInstance().getString("iReader_version", "");
        // One-way migration: SpConfig.getVersion(2) is read only when SPHelper has no value and
        // SpConfig.hasVersion(2) is true, and it is copied into SPHelper only if non-empty, so
        // later calls find it there directly.
        if (StringUtil.isEmpty(sp_version) && SpConfig.hasVersion(2)) {
            sp_version = SpConfig.getVersion(2); //旧的版本号标记
            if (!StringUtil.isEmpty(sp_version)){
                SPHelper.getInstance().setString("iReader_version", sp_version);
            }
        }

        LOG.time("ActivityBookshelf hasShowGuid");
        if (sp_version == null || sp_version.equals(Device.APP_UPDATE_VERSION)) {
            return true;
        }

        return false;
    }
}
