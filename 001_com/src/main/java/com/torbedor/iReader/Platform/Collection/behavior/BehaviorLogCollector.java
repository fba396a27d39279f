/*
 * Builds a one-off snapshot of the reader's settings, granted permissions, installed plugins and
 * shelf books as named behavior records, writes them to size-capped log files and hands those
 * files to an upload task. upload drives the whole path: collectSettings and collectPreferences
 * fill the in-memory behaviors list through addBehavior, onInit sets the shared
 * BehaviorLogSettings id and log directory, and collectShelfBooks appends one record per book.
 * flushToFiles then writes and empties the list, and SdCardUploadTask later picks the files up by
 * name prefix. onInit must run before flushToFiles and before the task setup, since both read the
 * id and path it sets.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.FileUtil2;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_General;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Config.LayoutConfig;
import com.torbedor.iReader.read.Config.ReadStyle;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

import logupload.UploadThread;
import org.json.JSONObject;
import permission.PermissionUtils;

/**
 * Holds mutable state (behaviors, fileSeq) with no synchronization, so calls on one instance need
 * to stay on one thread.
 */
public class BehaviorLogCollector {
	/**
	 * Shared with SdCardUploadTask, which selects files whose names start with this prefix plus
	 * the id, so changing it here changes which files get uploaded.
	 */
	public static final String FILE_PREFIX = "sdfile";
	/**
	 * Soft limit of 10240 bytes; it is checked only after every tenth record, so a file can end up
	 * somewhat larger.
	 */
	private static final int MAX_FILE_SIZE = 1024 * 10; // 10KB
	/**
	 * Generated once per collector and written into every record and into every file name, so all
	 * output from one instance groups under one session.
	 */
	private String sessionId;
	/**
	 * Records waiting to be written; filled by addBehavior and emptied by flushToFiles only after
	 * the id check passes.
	 */
	private ArrayList<BehaviorLogItem> behaviors;
	/**
	 * File-name suffix counter that only grows, so repeated flushes on the same instance open new
	 * names instead of reusing old ones.
	 */
	private int fileSeq;

	/**
	 * A new instance gets a fresh session id and an empty buffer, so its file names differ from
	 * those of other collectors by session.
	 */
	public BehaviorLogCollector() {
		sessionId = BehaviorLogConfig.generateSerialNumber();
		behaviors = new ArrayList<>();
	}

	/**
	 * Runs the collection, flush and upload steps in a fixed order. Any exception is printed and
	 * swallowed, so the remaining steps are skipped but the caller never sees a failure. server,
	 * maxSize, maxUploadNum4Day and reportTimer are passed straight to the task.
	 */
	public void upload(String server, long maxSize, int maxUploadNum4Day, int reportTimer) {
		try {
			// 采集设置项
			collectSettings();

			// Must come before flushToFiles: it sets BehaviorLogSettings.uniqueId and
			// behaviorLogPath, and with an empty id nothing gets written.
			onInit();

			// 收集书架上的所有书籍
			collectShelfBooks();

			// 1、输出到文件系统
			flushToFiles();

			// 2、创建上传任务
			SdCardUploadTask task = new SdCardUploadTask();
			// The zip target sits in the same log directory as the session files and ends in
			// SUFFIX, which getPendingFiles excludes, so the archive is never collected as input.
			// For a path /logs/ and id abc the target is /logs/abc.sdiz.
			task.setup(BehaviorLogSettings.uniqueId, sessionId, BehaviorLogSettings.behaviorLogPath, server, maxSize, maxUploadNum4Day, reportTimer, BehaviorLogSettings.behaviorLogPath + BehaviorLogSettings.uniqueId + SdCardUploadTask.SUFFIX);

			// The task is handed to UploadThread on construction; the collector keeps no reference
			// to it.
			new UploadThread(task);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 采集设置项
	 */
	private void collectSettings() {
		// Each setting becomes its own record. Booleans are encoded as "1"/"0" under tg, and
		// numbers or strings go under val or set.
		ConfigMgr configMgr = ConfigMgr.getInstance();
		// 阅读设置
		Config_Read configRead = configMgr.getReadConfig();
		// 全局设置
		Config_General configGeneral = configMgr.getGeneralConfig();
		// 登录用户名、本机号
		addBehavior("setting_begin", Account.getInstance().getUserName() + "&" + Device.getDeviceId());
		// One map is reused for every record. clear() before each put keeps the previous setting's
		// keys out, and the reuse is harmless because addBehavior serializes the map to a string
		// at once.
		ArrayMap<String, String> map = new ArrayMap<>();
		// 书架皮肤
		map.put("val", String.valueOf(configGeneral.mReaderSkin));
		addBehavior("shelf_skin", map);

		// 护眼模式:true,false
		map.clear();
		map.put("tg", String.valueOf(configRead.mProtectEyes ? 1 : 0));
		addBehavior("mu_EyePro_Status", map);

		// 护眼模式弹窗:true,false
		map.clear();
		map.put("tg", String.valueOf(configRead.mProtectEyesPop ? 1 : 0));
		addBehavior("mu_EyePro_Popup", map);

		// 护眼模式-颜色
		map.clear();
		map.put("val", String.valueOf(configRead.mProtectEyesColor));
		addBehavior("mu_EyePro_FilterColor", map);

		// 护眼模式-蓝光过滤值
		map.clear();
		map.put("val", String.valueOf(configRead.mProtectEyesIntensity));
		addBehavior("mu_EyePro_BlueFilter", map);

		// 护眼模式-背光调暗值
		map.clear();
		map.put("val", String.valueOf(configRead.mProtectEyesDim));
		addBehavior("mu_EyePro_BackLightWeaken", map);

		// 休息提醒时间
		map.clear();
		map.put("set", String.valueOf(configRead.mRestMindTime));
		addBehavior("mu_BreakInternal", map);

		// 显示进度:0,1
		map.clear();
		map.put("tg", String.valueOf(configRead.mEnableShowPositionByPage ? 1 : 0));
		addBehavior("mu_ProgressBar", map);

		// 显示系统栏:0,1
		map.clear();
		map.put("tg", String.valueOf(configRead.mEnableShowSysBar ? 1 : 0));
		addBehavior("mu_ShowSystemCon", map);

		// 显示阅读顶栏,true,false
		map.clear();
		map.put("tg", String.valueOf(configRead.mEnableShowTopInfobar ? 1 : 0));
		addBehavior("mu_ShowTopInfo", map);

		// 显示阅读底栏,true,false
		map.clear();
		map.put("tg", String.valueOf(configRead.mEnableShowBottomInfobar ? 1 : 0));
		addBehavior("mu_ShowBottomInfo", map);

		// 显示电池电量,true,false
		map.clear();
		map.put("tg", String.valueOf(configRead.mEnableShowBatteryNumber ? 1 : 0));
		addBehavior("mu_ShowBattery", map);

		// 音量键翻页,True,false
		map.clear();
		map.put("tg", String.valueOf(configRead.mEnableVolumeKey ? 1 : 0));
		addBehavior("mu_Volumekey_Paging", map);

		// 全屏翻页,true,false
		map.clear();
		map.put("tg", String.valueOf(configRead.mEnableFullScreenNextPage ? 1 : 0));
		addBehavior("mu_FullScreen_Paging", map);

		// 动画效果，是反向操作，true为关闭；
		map.clear();
		map.put("tg", String.valueOf(configGeneral.mDisableAnimation ? 1 : 0));
		addBehavior("mu_animationEffect", map);

		// 翻页效果，true(真实翻页)，false(平移)
		map.clear();
		map.put("tg", String.valueOf(configRead.mEnableRealBook ? 1 : 0));
		addBehavior("mu_edgeEffect", map);

		// 翻页效果，true(双页），false（单页）
		map.clear();
		map.put("tg", String.valueOf(configRead.mEnableTwoPage ? 1 : 0));
		addBehavior("mu_TwoPageEffect", map);

		// 屏幕锁定时间
		map.clear();
		map.put("tg", String.valueOf(configRead.mCustomLightUpTime));
		addBehavior("mu_ScreenLockTime", map);

		// 消息提醒,true,false
		map.clear();
		map.put("tg", String.valueOf(configGeneral.mEnablePush ? 1 : 0));
		addBehavior("mu_Mes_Remind", map);

		// 读书笔记同步,true,false
		map.clear();
		map.put("tg", String.valueOf(configRead.mEnableAutoCloud ? 1 : 0));
		addBehavior("mu_ReadNote_Sync", map);

		// 系统亮度,true,false
		map.clear();
		map.put("tg", String.valueOf(configRead.mEnableAutoBrightness ? 1 : 0));
		addBehavior("bkmu_Brightness_System", map);

		// 调节亮度,progressBar
		map.clear();
		map.put("val", String.valueOf(configRead.mBrightness));
		addBehavior("bkmu_Brightness_Bar", map);

		// 夜间模式,true,false
		map.clear();
		map.put("tg", String.valueOf(configRead.isNightMode() ? 1 : 0));
		addBehavior("bkmu_Brightness_Night", map);

		// 自动翻页方式
		map.clear();
		map.put("set", String.valueOf(configRead.mAutoScrollMode));
		addBehavior("bkmu_Paging_Form", map);

		// 自动翻页速度的值
		map.clear();
		map.put("val", String.valueOf(configRead.mAutoScrollSpeed));
		addBehavior("bkmu_Auto_PagingRate", map);

		// 屏幕方向
		map.clear();
		map.put("tg", String.valueOf(configRead.mScreenDirection));
		addBehavior("bkmu_Screen_Rotation", map);

		// 翻页模式
		map.clear();
		map.put("set", String.valueOf(configRead.mBookEffectMode));
		addBehavior("bkmu_Paging_Mode", map);

		// TTS处理
		map.clear();
		map.put("tg", String.valueOf(configRead.mTTSMode));
		// The reported voice follows the mode: mode 0 reports mTTSVoiceL and any other mode
		// reports mTTSVoiceO, while tg carries the mode number itself.
		map.put("set", String.valueOf(configRead.mTTSMode == 0 ? configRead.mTTSVoiceL : configRead.mTTSVoiceO));
		addBehavior("bkmu_TTS", map);

		// TTS速度
		map.clear();
		map.put("val", String.valueOf(configRead.mTTSSpeed));
		addBehavior("bkmu_TTS_Speed", map);

		// 字号,int
		map.clear();
		map.put("val", String.valueOf(configRead.mFontSize));
		addBehavior("bkmu_Word_Size", map);

		// 字体,string
		map.clear();
		map.put("val", String.valueOf(configRead.mFontFamily));
		addBehavior("bkmu_Word_Type", map);

		// 繁简开关,true,false
		map.clear();
		map.put("tg", String.valueOf(configRead.mLanguage ? 1 : 0));
		addBehavior("bkmu_Word_TC", map);

		// 阅读背景样式,string
		map.clear();
		map.put("val", String.valueOf(configRead.mUseTheme));
		addBehavior("bkmu_Style", map);

		// 典型设置,string
		map.clear();
		map.put("val", String.valueOf(configRead.mUseLayout));
		addBehavior("bkmu_TypeSetting", map);

		// 用户自定义排版
		map.clear();
		// Four values go into one record, taken from the active layout margins and the style
		// spacing.
		map.put("val1", String.valueOf(configRead.mRead_Layout.marginLeft));
		map.put("val2", String.valueOf(configRead.mRead_Layout.marginTop));
		map.put("val3", String.valueOf(configRead.mRead_Style.lineSpace));
		map.put("val4", String.valueOf(configRead.mRead_Style.sectSpace));
		addBehavior("bkmu_user_TypeSetting", map);
		// 竖排版
		map.clear();
		map.put("tg", String.valueOf(configRead.mIsVLayout ? 1 : 0));
		addBehavior("verTyp", map);
		// 正在使用的中英文字体
		map.clear();
		map.put("val", configRead.mFontFamily + "," + configRead.mFontEnFamily);
		addBehavior("static.word.Inuse", map);
		// 漫画双击以后是否进行放大
		map.clear();
		map.put("tg", String.valueOf(configRead.mCartoonDoubleClickZoomable ? 1 : 0));
		addBehavior("picScaling_dClick", map);
		// 漫画模式下开关重力感应是否开启
		map.clear();
		map.put("tg", String.valueOf(configRead.mCartoonSensorEnable ? 1 : 0));
		addBehavior("hScreenTurning", map);
		// 漫画模式下默认横屏模式
		map.clear();
		// Here tg is 0 when the direction is on and 1 when it is off. Both records share the name
		// screenDirc_mode0 and differ only by type.
		map.put("tg", String.valueOf(CartoonHelper.isScreenDirectionOn(0) ? 0 : 1));
		map.put("type", String.valueOf(1));
		addBehavior("screenDirc_mode0", map);
		map.clear();
		map.put("tg", String.valueOf(CartoonHelper.isScreenDirectionOn(1) ? 0 : 1));
		map.put("type", String.valueOf(0));
		addBehavior("screenDirc_mode0", map);
		// 特殊字体在wifi情况下自动下载
		map.clear();
		map.put("tg", configGeneral.mAutoDownloadFont ? "1" : "0");
		addBehavior("TFaudo_wifi", map);

        // 【相机权限】开启的用户
		map.clear();
        map.put("type", "1");
		// The sysPriv records share one name and are told apart by type 1 to 6, one per permission
		// checked.
		map.put("tg", PermissionUtils.hasPermission("android.permission.CAMERA") ? "1" : "0");
		addBehavior("sysPriv", map);

        // 【手机识别】开启的用户
		map.clear();
        map.put("type", "2");
		map.put("tg", PermissionUtils.hasPermission("android.permission.READ_PHONE_STATE") ? "1" : "0");
		addBehavior("sysPriv", map);

        // 【短信】开启的用户
		map.clear();
        map.put("type", "3");
		map.put("tg", PermissionUtils.hasPermission("android.permission.SEND_SMS") ? "1" : "0");
		addBehavior("sysPriv", map);

        // 【存储权限】开启的用户
		map.clear();
        map.put("type", "4");
		map.put("tg", PermissionUtils.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE") ? "1" : "0");
		addBehavior("sysPriv", map);

        // 【修改系统设置权限】开启的用户
		map.clear();
        map.put("type", "5");
		// Write-settings and overlay access are checked through their own helpers rather than
		// hasPermission.
		map.put("tg", PermissionUtils.hasWriteSettings(APP.getAppContext()) ? "1" : "0");
		addBehavior("sysPriv", map);

        // 【悬浮窗】开启的用户
		map.clear();
        map.put("type", "6");
		map.put("tg", PermissionUtils.canDrawOverlays() ? "1" : "0");
		addBehavior("sysPriv", map);

		// Passes the same map on, so the preference records keep reusing it.
		collectPreferences(map);
	}

	/**
	 * Reports a second set of records, many of which repeat settings already reported under other
	 * names. Every value is read fresh from ConfigMgr at the moment of the call.
	 */
	private void collectPreferences(ArrayMap<String, String> map) {
		// 数据采集项
		map.clear();
		// A、阅读进度样式:int
		map.put("set", ConfigMgr.getInstance().getReadConfig().mCustomReadProgStyle + "");
		addBehavior("proForm", map);

		// B、皮肤 :String
		map.clear();
		map.put("val", ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
		addBehavior("skinInUse", map);

		// C、护眼模式是否开启:1/0
		map.clear();
		map.put("tg", ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "1" : "0");
		addBehavior("eyeProtec_open", map);

		// D、自动亮度是否开启:1/0
		map.clear();
		map.put("tg", ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness ? "1" : "0");
		addBehavior("bkmu0703", map);

		// E、字号设置:int
		map.clear();
		map.put("val", "" + ConfigMgr.getInstance().getReadConfig().mFontSize + "");
		addBehavior("bkmu0501", map);

		// F、1为简体，0为繁体
		map.clear();
		// Encoding is the opposite of bkmu_Word_TC: here mLanguage true yields "0".
		map.put("tg", ConfigMgr.getInstance().getReadConfig().mLanguage ? "0" : "1");
		addBehavior("bkmu060302", map);

		// G、阅读背景样式:String
		map.clear();
		map.put("val", ConfigMgr.getInstance().getReadConfig().mUseTheme);
		addBehavior("bkmu0601", map);

		// L、背景颜色
		map.clear();
		map.put("biys", String.valueOf(ConfigMgr.getInstance().getReadConfig().mRead_Theme.bgColor));
		addBehavior("bkmu0602", map);

		// 正文颜色
		map.clear();
		map.put("ztys", String.valueOf(ConfigMgr.getInstance().getReadConfig().mRead_Theme.fontColor));
		addBehavior("bkmu060301", map);

		// M、翻页方式:int
		map.clear();
		map.put("set", ConfigMgr.getInstance().getReadConfig().mBookEffectMode + "");
		addBehavior("mu050804", map);

		// M、漫画模式是否开启护眼：string
		map.clear();
		map.put("tg", ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "1" : "0");
		addBehavior("ep_cartoon", map);

		// N、全屏翻页:1/0
		map.clear();
		map.put("tg", ConfigMgr.getInstance().getReadConfig().mEnableFullScreenNextPage ? "1" : "0");
		addBehavior("mu050813", map);

		// O、自动翻页速度 int
		map.clear();
		map.put("val", ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed + "");
		addBehavior("auto_flip", map);

		// P、是否已经安装pdf插件
		map.clear();
		map.put("tg", PluginManager.isInstall("pluginwebdiff_pdf") ? "1" : "0");
		addBehavior("pdfInstalled", map);

		// Q、是否已经安装词典插件
		map.clear();
		// Plugin state is queried through an object built by PluginFactory, while the PDF check
		// above uses PluginManager.isInstall with a plugin name.
		map.put("tg", PluginFactory.createPlugin("plugin_dict2").isInstall(0, false) ? "1" : "0");
		addBehavior("instal_dict", map);

		// R、office插件是否安装
		map.clear();
		map.put("tg", PluginFactory.createPlugin("plugin_office").isInstall(0, false) ? "1" : "0");
		addBehavior("OffInstalled", map);

		// S、tts插件是否安装
		map.clear();
		map.put("tg", PluginFactory.createPlugin("plugin_tts").isInstall(0, false) ? "1" : "0");
		addBehavior("ttsInstalled", map);

		// T、夜间模式是否开启
		map.clear();
		map.put("tg", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "1" : "0");
		addBehavior("bkmu0701", map);

		// U、书架排序方式:Int
		map.clear();
		map.put("tg", ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode + "");
		addBehavior("mu04", map);

		// V、获取用户布局设置:int
		LayoutConfig mRead_Layout_Temp = LayoutConfig.load("theme_user", 0);
		ReadStyle mRead_Style_Temp = ReadStyle.load("theme_user");

		map.clear();
		map.put("val", mRead_Layout_Temp.paddingLeft + "");
		addBehavior("bkmu060501", map);

		map.clear();
		map.put("val", mRead_Layout_Temp.paddingTop + "");
		addBehavior("bkmu060502", map);

		map.clear();
		map.put("val", mRead_Style_Temp.lineSpace + "");
		addBehavior("bkmu060503", map);

		map.clear();
		map.put("val", mRead_Style_Temp.sectSpace + "");
		addBehavior("bkmu060504", map);

		// W、音量键翻页Boolean
		map.clear();
		map.put("tg", ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey ? "1" : "0");
		addBehavior("volPageTurn", map);

		// X、息屏时间:int
		map.clear();
		map.put("set", ConfigMgr.getInstance().getReadConfig().mCustomLightUpTime + "");
		addBehavior("ScreenOffTime", map);

		// Y、休息提醒时间, Int
		map.clear();
		map.put("set", ConfigMgr.getInstance().getReadConfig().mRestMindTime + "");
		addBehavior("breakTips_mode", map);

		// Z、记录同步:Boolean
		map.clear();
		map.put("tg", ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud ? "1" : "0");
		addBehavior("synProgress", map);

		// AA、手机绑定：String
		map.clear();
		// Short-circuit: isPhoneBound is not consulted for a logged-out account, which always
		// reports "0".
		map.put("tg", (Account.getInstance().isLoggedIn() && Account.getInstance().isPhoneBound()) ? "1" : "0");
		addBehavior("phoBind", map);

		// BB、私密书：String
		map.clear();
		map.put("tg", ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock ? "1" : "0");
		addBehavior("encrypt", map);

		// CC、消息提醒：true/false
		map.clear();
		map.put("tg", ConfigMgr.getInstance().getGeneralConfig().mEnablePush ? "1" : "0");
		addBehavior("mu0503", map);

		// DD、正在使用字体：String
		map.clear();
		map.put("val", ConfigMgr.getInstance().getReadConfig().mFontFamily);
		addBehavior("font_in_use", map);

		// EE、调节亮度(progress):String
		map.clear();
		map.put("val", String.valueOf(ConfigMgr.getInstance().getReadConfig().mBrightness));
		addBehavior("bkmu0702", map);

		// HH、典型设置
		map.clear();
		map.put("val", ConfigMgr.getInstance().getReadConfig().mUseLayout);
		addBehavior("bkmu0604", map);

		// II、在线朗读语音：String
		map.clear();
		map.put("val", ConfigMgr.getInstance().getReadConfig().mTTSVoiceO);
		// tg is "0" for mode 0 and "1" for any other mode, while val always reports the online
		// voice.
		map.put("tg", ConfigMgr.getInstance().getReadConfig().mTTSMode == 0 ? "0" : "1");
		addBehavior("bkmu130202", map);

		// JJ、全屏显示：Boolean
		map.clear();
		map.put("tg", ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive ? "1" : "0");
		addBehavior("full_screen", map);

		// KK、顶部信息栏：Boolean
		map.clear();
		map.put("tg", ConfigMgr.getInstance().getReadConfig().mEnableShowTopInfobar ? "1" : "0");
		addBehavior("mu050808", map);

		// KK、底部信息栏：Boolean
		map.clear();
		map.put("tg", ConfigMgr.getInstance().getReadConfig().mEnableShowBottomInfobar ? "1" : "0");
		addBehavior("mu050809", map);

		// LL、翻页效果：Boolean
		map.clear();
		map.put("tg", ConfigMgr.getInstance().getReadConfig().mEnableRealBook ? "1" : "0");
		addBehavior("mu050806", map);

		// MM、显示系统状态栏：Boolean
		map.clear();
		map.put("tg", ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar ? "1" : "0");
		addBehavior("systemState", map);

		// 想法开关
		map.clear();
		map.put("tg", SPHelper.getInstance().isIdeaSwitchOn() ? "1" : "0");
		addBehavior("bkmu_hide", map);
	}

	private void onInit() {
		// Sets the shared id and log directory from the device id and the app log dir;
		// flushToFiles and the upload task both depend on these values.
		BehaviorLogSettings.init(Device.getDeviceId(), com.torbedor.iReader.app.PATH.getLogDir(), Device.APP_UPDATE_VERSION);
	}

	/**
	 * 收集用户书架上的书籍
	 */
	private void collectShelfBooks() {
		ArrayMap<String, String> map = new ArrayMap<>();
		// Queried with no filter arguments; each row becomes one shelf_book record carrying its
		// bookid, name and class.
		Cursor cursor = DBAdapter.getInstance().queryBooks(null, null, null);
		try {
			while (cursor.moveToNext()) {
				String bookName = cursor.getString(cursor.getColumnIndex("name"));
				String bookclass = cursor.getString(cursor.getColumnIndex("class"));
				String bookId = cursor.getString(cursor.getColumnIndex("bookid"));

				map.clear();
				map.put("bid", bookId);
				map.put("bookname", bookName);
				map.put("cag", bookclass);
				addBehavior("shelf_book", map);
			}
		} catch (Exception e) {
		} finally {
			// Closed in finally so the cursor is released even when reading a row throws. Such an
			// error ends the loop silently and keeps the records already added.
			Util.close(cursor);
		}
	}

	/**
	 * Null or empty maps are dropped without a record. The entries become one JSON object string,
	 * e.g. {"tg":"1"}, and if building it throws, the record is silently lost.
	 */
	public void addBehavior(String name, ArrayMap<String, String> params) {
		if (params == null || params.isEmpty())
			return;
		try {
			JSONObject jsonObj = new JSONObject();
			for (final Map.Entry<String, String> entry : params.entrySet()) {
				jsonObj.put(entry.getKey(), entry.getValue());
			}
			addBehavior(name, jsonObj.toString());
		} catch (Exception e) {

		}
	}

	/**
	 * Stores the string as given, with no JSON wrapping; the header record in collectSettings uses
	 * this form with "userName&deviceId".
	 */
	public void addBehavior(String name, String params) {
		BehaviorLogItem behavior = new BehaviorLogItem(name, params);
		behaviors.add(behavior);
	}

	/**
	 * Writes each buffered record as one JSON line via toJson(sessionId), splits them across
	 * numbered files, then clears the buffer. With an empty uniqueId nothing is written and the
	 * buffer is kept. An I/O error is swallowed and leaves the buffer as it is.
	 */
	@SuppressLint("SdCardPath")
	private void flushToFiles() {
		try {
			if (behaviors == null)
				return;
			int size = behaviors.size();
			if (!FileUtil2.isEmpty(BehaviorLogSettings.uniqueId)) {
				// For path /logs/, id abc and session s1, the files become /logs/sdfile_abc_s1_0,
				// /logs/sdfile_abc_s1_1 and so on.
				String filePath = buildSessionPath(BehaviorLogSettings.behaviorLogPath, BehaviorLogSettings.uniqueId, sessionId);

				for (int i = 0; i < size; ) {
					// fileSeq advances once for each file opened, and keeps counting across calls.
					File file = new File(filePath + "_" + fileSeq++);
					if (!file.exists()) {
						file.createNewFile();
					}
					// Append mode, so an existing file with the same name is extended rather than
					// overwritten.
					FileOutputStream fileOutput = new FileOutputStream(file, true);
					PrintWriter pw = new PrintWriter(fileOutput);

					for (; i < size; i++) {
						// 写入输出到文件
						pw.println(behaviors.get(i).toJson(sessionId));
						// 每10条记录同步一次文件系统
						if (i % 10 == 0) {
							// Flushing at i = 0, 10, 20 and so on makes file.length() reflect what
							// has been written. The size check runs only at those points, so up to
							// about ten records can land past the 10KB mark before another file is
							// started.
							pw.flush();
							// break leaves the inner loop, and the outer loop then opens the next
							// numbered file.
							if (file.length() > MAX_FILE_SIZE)
								break;
						}
					}
					// Closing the writer flushes whatever was written since the last tenth-record
					// flush.
					pw.close();
					fileOutput.close();

				}

				// 清空内存
				behaviors.clear();
			}
		} catch (Exception e) {
		}
	}

	public String buildSessionPath(String root, String appid, String sessionId) {
		// A plain string join that adds no separator after root, so root needs a trailing
		// separator: /logs/ with abc and s1 gives /logs/sdfile_abc_s1.
		return root + FILE_PREFIX + "_" + appid + "_" + sessionId;
	}

}
