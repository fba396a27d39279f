/*
 * Routes task-channel callbacks, keyed by numeric task id, to the component that parses each
 * message string. Two config families are handled here. For task 6, a "master" array is walked by
 * typeCode, and each entry configures crash, behavior-event or static-data uploading. For task 9,
 * a flat JSON object is unpacked into SPHelper/SPHelperTemp preferences and pushed into singletons
 * such as ThirdPlatformConfig, SignController and the push service. Version callbacks reapply only
 * when the message changed, while interval callbacks reapply every time and also forward the
 * message to the ad proxy.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.content.Intent;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorLogCollector;
import com.torbedor.iReader.Platform.msg.channel.ChannelListener;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.ExperienceSyncManager;
import com.torbedor.iReader.ad.AdLaunchHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.crashcollect.CrashCollectConfig;
import com.torbedor.iReader.crashcollect.CrashUploader;
import com.torbedor.iReader.fileDownload.apk.FileDownloadApkManager;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.point.RedPointManager;
import com.torbedor.iReader.read.chap.BookUpdateChecker;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.task.TaskUploadData;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.RsaCipher;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.DnsManager;
import com.torbedor.nocket.core.NocketPushController;
import com.torbedor.nocket.service.NocketService;

import app.txtupload.TxtUploader;
import logupload.TopicNames;
import logupload.UploadThread;
import monitor.MonitorUploader;
import platform.ThirdPlatformConfig;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 处理后台和Native之间的相关配置
 */
public final class ConfigMessageHandler implements ChannelListener {
    /**
     * 书架头部推荐开关
     */
    public static final String BOOKSHELF_HEAD_RECOMMEND_SWITCH_KEY = "bksh_head_recommend_switch";
    /**
     * maa开关，由maaSwitch和evenEndMaaSwith配置共同决定
     */
    public static final String MAA_SWITCH_KEY = "maa_switch";
    /**
     * httpError开关，true:开启，false:关闭
     */
    public static final String HTTP_ERROR_SWITCH_KEY = "httpErrorSwitch";
    /**
     * 是否进书城
     */
    public static final String ENTER_BOOKSTORE_KEY = "enterBookStore";
    /**
     * 上传书城访问的时间间隔
     */
    public static final String UPLOAD_BOOKSTORE_DELAY_KEY = "uploadBookstoreDelay";
    /**
     * 是否检查实名
     */
    public static final String CHECK_REAL_NAME_KEY = "checkRealName";
    /**
     * 强制登录
     */
    public static final String FORCE_LOGIN_TASK_ID = "MSG_TASK_ID_THRIDPLATFORM_forceLogin";
    /**
     * 精简H5页插件控制开关
     */
    public static final String REDUCE_PLUGINS_H5_TASK_ID = "MSG_TASK_ID_THRIDPLATFORM_reducePluginsH5";
    /**
     * 阅读时长上报天数间隔（int）
     */
    public static final String READ_TIME_UPLOAD_DAYS_KEY = "readTimeUploadDays";
    /**
     * 阅读付费页开关
     */
    public static final String READ_FEE_PAGE_SWITCH_KEY = "readFeePageSwitch";
    /**
     * 本地数据开关
     */
    public static final String LOCAL_DATA_SWITCH_KEY = "localDataSwitch";

	/**
	 * Only tasks 6, 9, 17 and 21 react to a version change. Unlike onTaskIntervalChanged, this
	 * path does not forward anything to the ad proxy.
	 */
	@Override 
	public void onTaskVersionChanged(int taskId, String version, String dataPath, String oldMsg, String newMsg) {
		switch (taskId) {
			// A non-empty new message is dispatched only if it differs from the old one. An empty
			// new message re-dispatches the old message instead, so the previous config is
			// reapplied; dispatchMasterConfig returns early if that is blank too.
			case 6: // 收取配置
				if (!StringUtil.isEmpty(newMsg)) {
					if (!newMsg.equals(oldMsg)) {
						dispatchMasterConfig(newMsg);
					}
				} else {
					dispatchMasterConfig(oldMsg);
				}
				break;
			case 9:
				// An empty or unchanged new message does nothing here, unlike task 6, which falls
				// back to the old message.
				if (!StringUtil.isEmpty(newMsg) && !newMsg.equals(oldMsg)) {
					applyConfig(newMsg);
				}
				break;
			case 17:
				// The new message is passed on whether or not it changed or is empty.
				FileDownloadApkManager.parsePluginDownloadJson(newMsg);
				break;
			case 21:
				// Sign data is reloaded without reading the message at all.
				SignController.getInstance().reloadSignData();
				break;
			default:
				break;
		}
	}

	/**
	 * Every known case reapplies the current message without comparing it to a previous one, so
	 * each parser called here sees repeated identical input on every tick.
	 */
	@Override
	public void onTaskIntervalChanged(int taskId, int interval, String version, String dataPath, String msg) {
		switch (taskId) {
			case 1:
				SoftUpdateManager.parseUpdateInfo(msg, true);
				break;
			case 2:
				handleMessage(msg);
				break;
			case 4:
				// Intervals under 3600 are dropped. For example, 3599 does nothing, while 7200
				// becomes 120 after the integer division.
				if (interval >= 3600)
					// 广告配置定时更新，间隔换算为分钟
					AdLaunchHelper.sendUpdateTaskTime(APP.getAppContext(),
							"com.torbedor.ad.schedule.update", interval / 60);
				break;
			case 5:
				RedPointManager.getInstance().updateFromJson(msg);
				break;
			case 6:
				dispatchMasterConfig(msg);
				break;
			case 8:
				SlideManager.getInstance().parseConfig(msg);
				break;
			case 9:
				applyConfig(msg);
				break;
			case 13:
				FileDownloadApkManager.parseAutoDownloadJson(msg);
				break;
			case 14:
				// A fresh checker is built for each message, so no state from earlier results
				// carries over through this handler.
				BookUpdateChecker update = new BookUpdateChecker();
				update.parseCheckResult(msg);
				break;
			case 17:
				FileDownloadApkManager.parsePluginDownloadJson(msg);
				break;
			case 19:
				SlideManager.getInstance().parseExtraConfig(msg);
				break;
			case 20:
				FileDownloadApkManager.parseBookDownloadJson(msg);
				break;
			case 21:
				SignController.getInstance().reloadSignData();
				break;
            default:
                break;
		}

		// Runs after the switch for every task id, known or unknown. Any exception from creating
		// the proxy or from onEventMsg is swallowed, so it never undoes the handling above.
		try {
			// 通知广告模块
			AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
			adProxy.onEventMsg(taskId, msg);
		} catch (Exception e) {
			// 广告模块不可用时忽略
		}
	}

    /**
     * Keys absent from the object fall back to their per-key defaults and are written anyway, so a
     * sparse object resets omitted settings instead of keeping old ones. A malformed string fails
     * at the constructor and nothing is written. An exception later on leaves the earlier writes
     * in place and skips the rest.
     */
    public void applyConfig(final String result) {
        if (TextUtils.isEmpty(result))
            return;
        try {
            JSONObject json = new JSONObject(result);

            //第三方的配置
            String push = "youmeng";
            String lbs = "baidu";
            // Server values override the default push and lbs types, which are handed to
            // ThirdPlatformConfig below.
            push = json.optString("push", push);
            lbs = json.optString("lbs", lbs);

            int autoExpTime = 0;
            // Falls back to 0 when the key is absent or not numeric, and is then handed to
            // ExperienceSyncManager.setAutoUpload.
            autoExpTime = json.optInt("autoExpTime", autoExpTime);

            int interval = 1;// 获取书籍更新频率

            // Stored as the raw string with "Y" as default, not converted to a boolean like most
            // other switches here.
            String localDataSwitch = json.optString("localDataSwitch", "Y");
            SPHelper.getInstance().setString(LOCAL_DATA_SWITCH_KEY, localDataSwitch);
            // 设置第三方key
            ThirdPlatformConfig.getInstance().setLbsType(lbs);
            ThirdPlatformConfig.getInstance().setPushType(push);
            ExperienceSyncManager.getInstance().setAutoUpload(autoExpTime);
            String maaSwitch = json.optString("maaSwitch", "n");
            // 尾号是双数开关，与maaSwitch都打开时才按账号尾号判断
            String evenEndMaaSwith = json.optString("evenEndMaaSwith", "n");

            // Each flag is true only when the server sends "y" in any case; an absent key or any
            // other text gives false.
            boolean closeMaaSwitch = "y".equalsIgnoreCase(maaSwitch);
            boolean closeEvenEndMaaSwith = "y".equalsIgnoreCase(evenEndMaaSwith);

            // The stored MAA flag is maaSwitch AND (evenEnd switch off OR this value). With maa=y
            // and evenEnd=n it is true. With both on and a user name ending in '3' it is false.
            // With maa=n it is false regardless.
            boolean closeMaaSwitchCurrentUser = false;

            // The last character of the user name is parsed as a digit, and even means true:
            // "abc24" gives '4', so true; "abc7" gives false. A non-digit ending, an empty name or
            // a null name throws, and the catch leaves the result false.
            if (closeMaaSwitch && closeEvenEndMaaSwith) {
                try {
                    String iAccount = Account.getInstance().getUserName();
                    char[] chs = iAccount.toCharArray();
                    int len = chs.length;
                    String strRes = String.valueOf(chs[len - 1]);
                    int res = Integer.parseInt(strRes);
                    boolean isEvenNumber = (res % 2 == 0);
                    closeMaaSwitchCurrentUser = isEvenNumber;
                } catch (Throwable e) {
                    e.printStackTrace();
                    closeMaaSwitchCurrentUser = false;
                }

            }
            //region thirdAdSwitch
            String thirdAdSwitchStr = json.optString("thirdAdSwitch", "n");
            boolean thirdAdSwitch = "y".equalsIgnoreCase(thirdAdSwitchStr);

            // Falls back to 1000 when absent; stored under "thirdAdTimeOut" together with the
            // switch below.
            int thirdAdTimeOut = 1000;
            thirdAdTimeOut = json.optInt("thirdAdTimeOut",
                    thirdAdTimeOut);

            String thirdAdSchedule = "";

            // The schedule stays a raw string; an absent key stores the empty string.
            thirdAdSchedule = json.optString(
                    "7.7thirdAdShowTime", "");
            //endregion thirdAdSwitch

            SPHelper.getInstance().setBoolean(MAA_SWITCH_KEY,closeMaaSwitch && (!closeEvenEndMaaSwith || (closeEvenEndMaaSwith && closeMaaSwitchCurrentUser)));

            // Defaults to 1, and the stored value is clamped to at least 1. For example, rate 0 or
            // -5 stores 1, and rate 3 stores 3.
            interval = json.optInt("rate", interval);

            SPHelper.getInstance().setInt("BookRecommendUpdateDelay",
                    (interval < 1 ? 1 : interval));

            // An absent key yields the empty string and so false; only "Y" or "y" enables it.
            SPHelper.getInstance().setBoolean(ENTER_BOOKSTORE_KEY, "Y".equalsIgnoreCase(json.optString("enterBookStore")));

            // The server value is multiplied by 1000, so 30 stores 30000. An absent key stores 0.
            SPHelper.getInstance().setLong(UPLOAD_BOOKSTORE_DELAY_KEY, 1000 * json.optLong("interval"));

            // 书架推荐开关
            String shelfMsgSwitch = json.optString("shelfMsgSwitch", "Y");
            // The "Y" default keeps the header recommendation on when the key is missing. The same
            // string also drives SignController below.
            SPHelper.getInstance().setBoolean(BOOKSHELF_HEAD_RECOMMEND_SWITCH_KEY, "Y".equalsIgnoreCase(shelfMsgSwitch));

            // 设置本地书籍自动上传的数量变量
            int autoSyncBookThreshold = json.optInt("autoSyncBookThreshold");
            SPHelper.getInstance().setInt(
                    "KEY_BOOKSYNC_AUTO_UPLOAD_NUM",
                    autoSyncBookThreshold);

            int appLaunchInterval = json.optInt("appLaunchInterval", 1);
            // Defaults to 1 and goes to the temporary preference store, not SPHelper.
            SPHelperTemp.getInstance().setInt("APP_LAUNCH_INTERVAL", appLaunchInterval);

            SPHelper.getInstance().setBoolean("thirdAdSwitch", thirdAdSwitch);
            SPHelper.getInstance().setInt("thirdAdTimeOut", thirdAdTimeOut);
            SPHelperTemp.getInstance().setString("7.7thirdAdShowTime", thirdAdSchedule);

            // 自动注册短信通道配置
            String autoRegisterAccount = json.optString("autoRegSms");
            // Read as text (an embedded object comes back as its JSON text) and parsed again by
            // applySmsConfig. An empty value returns there without clearing previously stored
            // channels.
            applySmsConfig(autoRegisterAccount);

            if ("N".equalsIgnoreCase(shelfMsgSwitch) || !"Y".equalsIgnoreCase(shelfMsgSwitch)) {
            }

            // Follows exactly the same shelfMsgSwitch value as the bookshelf header flag.
            SignController.getInstance().setSwitch("Y".equalsIgnoreCase(shelfMsgSwitch));
            //httpError开关
            boolean httpErrorSwitch = "Y".equalsIgnoreCase(json.optString(HTTP_ERROR_SWITCH_KEY, "Y"));
            SPHelper.getInstance().setBoolean(HTTP_ERROR_SWITCH_KEY, httpErrorSwitch);

            // The stored previous value defaults to true while the server default is false. So on
            // first run an absent "nocket" key counts as a change: false is saved, the broadcast
            // goes out and the push controller is stopped.
            boolean nocketSwitch = "Y".equalsIgnoreCase(json.optString("nocket", "N"));
            boolean oldnocketSwitch = SPHelperTemp.getInstance().getBoolean("nocket_switch", true);
            // 推送后台控制开关 是否改变
            if (nocketSwitch != oldnocketSwitch) {
                SPHelperTemp.getInstance().setBoolean("nocket_switch", nocketSwitch);
                Intent intentswitch = new Intent("com.torbedor.nocket.action.changeswitch");
                intentswitch.putExtra("nocket_switch", nocketSwitch);
                APP.getAppContext().sendBroadcast(intentswitch);

                if (nocketSwitch){
                    Intent intent = new Intent(APP.getAppContext(), NocketService.class);
                    intent.putExtra("do_command", 1);
                    intent.putExtra("username", Account.getInstance().getUserName());
                    intent.putExtra("nocket_switch", true);
                    APP.getAppContext().startService(intent);
                } else {
                    // 关闭推送服务
                    NocketPushController.getInstance().stop();
                }
            }

            // Defaults to off; only an explicit "Y" turns the real-name check on.
            boolean checkRealName = "Y".equalsIgnoreCase(json.optString(CHECK_REAL_NAME_KEY, "N"));
            SPHelper.getInstance().setBoolean(CHECK_REAL_NAME_KEY, checkRealName);

            // Defaults to on, so an absent key enables forced login; stored under
            // FORCE_LOGIN_TASK_ID.
            boolean isForceLogin = "Y".equalsIgnoreCase(json.optString("forceLogin", "Y"));
            SPHelper.getInstance().setBoolean(FORCE_LOGIN_TASK_ID, isForceLogin);

            //精简H5页插件控制开关 N:不精简  Y:精减
            boolean reducePluginsH5 = "Y".equalsIgnoreCase(json.optString("reducePluginsH5", "N"));
            SPHelper.getInstance().setBoolean(REDUCE_PLUGINS_H5_TASK_ID,reducePluginsH5);

            //阅读付费页开关
            boolean readFeePageSwitch = "Y".equalsIgnoreCase(json.optString(READ_FEE_PAGE_SWITCH_KEY, "Y"));
            SPHelper.getInstance().setBoolean(READ_FEE_PAGE_SWITCH_KEY, readFeePageSwitch);

            //书架剪切板通知配置
            long bookshelfCutNotify = json.optLong("bookshelfCutNotify",0);
            ClipboardUtil.getInstance().setCutNotifyTask(bookshelfCutNotify);

            // Defaults to 7 days. It is written both to temporary preferences and directly to the
            // static TaskUploadData.uploadDayLimit.
            int readTimeUploadDay = json.optInt(READ_TIME_UPLOAD_DAYS_KEY, 7);
            SPHelperTemp.getInstance().setInt(READ_TIME_UPLOAD_DAYS_KEY, readTimeUploadDay);
            TaskUploadData.uploadDayLimit = readTimeUploadDay;

            //通知 广告后台配置更新
            AdLaunchHelper.saveIntervalConfig(json);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleResult(String result) {
    }

    /**
     * Task 2 interval messages are routed here.
     */
    public void handleMessage(String msg) {
    }

    /**
     * Expects {"master":[{"typeCode":...},...]}. Entries matching CrashCollectConfig.TYPE_CODE,
     * "dataPoints" or "staticData" are applied, and all other codes are passed over. A missing
     * "master" array or a non-object element throws, which is swallowed silently and stops the
     * remaining entries.
     */
    private void dispatchMasterConfig(String msg) {
        if (StringUtil.isBlank(msg)) {
            return;
        }
        try {
            JSONArray jArray = new JSONObject(msg).optJSONArray("master");
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject obj = jArray.optJSONObject(i);
                String code = obj.optString("typeCode");
                if (CrashCollectConfig.TYPE_CODE.equals(code)) {
                    applyCrashConfig(obj);
                } else if ("dataPoints".equals(code)) {
                    applyDataPointsConfig(obj);
                } else if ("staticData".equals(code)) {
                    applyStaticDataConfig(obj);
                } else if (!TextUtils.equals("outBook", code) && "logsData".equals(code)) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * A networkType of "-1" (the default) accepts any network; otherwise the current
     * Device.getNetType value must appear in the comma-separated list. The uploader is initialised
     * before upload is called.
     */
    private void applyTxtUploadConfig(JSONObject obj) {
        if (obj == null) {
            return;
        }
        String url = obj.optString("uploadUrl");
        String netType = obj.optString("networkType", "-1");
        int msgSize = obj.optInt("messageSize", 0);
        if (!netType.equals("-1")) {
            int type = Device.getNetType();
            if (!containsNetType(netType, String.valueOf(type))) {
                return;
            }
        }
        TxtUploader.getInstance().init(url, msgSize);
        TxtUploader.getInstance().upload();
    }

    /**
     * uploadTime is scaled from minutes to milliseconds and uploadMaxSize is multiplied by 1024.
     * For example, 5 becomes 300000 and 64 becomes 65536.
     */
    private void applyConnectErrConfig(JSONObject obj) {
        if (obj == null) {
            return;
        }
        LOG.E("LOG", "OnConnectErr:" + obj.toString());
        int timeOut = obj.optInt("uploadTime");
        int maxSize = obj.optInt("uploadMaxSize");
        String enableStr = obj.optString("uploadSwitch");
        String uploadUrl = obj.optString("uploadUrl");
        if (!TextUtils.isEmpty(enableStr) && "Y".equals(enableStr)) {
            MonitorUploader.setUploadEnabled(false);
        } else {
            MonitorUploader.setUploadEnabled(false);
        }
        MonitorUploader.setTimeout((long) (timeOut * 60 * 1000));
        MonitorUploader.setUploadUrl(uploadUrl);
        MonitorUploader.setMaxSize(maxSize * 1024);
    }

    /**
     * Runs at most once per day. The date from Util.getCurrDate is saved before the network check,
     * so a run skipped for the wrong network type still uses up that day.
     */
    private void applyStaticDataConfig(JSONObject obj) {
        try {
            // 每天只处理一次
            if (obj != null && !Util.isToday(SPHelperTemp.getInstance().getInt("STATIC_DATA_COLLECT", 0))) {
                SPHelperTemp.getInstance().setInt("STATIC_DATA_COLLECT", Util.getCurrDate());
                String url = obj.optString("uploadUrl", "");
                String netType = obj.optString("networkType", "-1");
                // messageSize is tripled here, so 100 becomes 300, and 0 when absent.
                int msgSize = obj.optInt("messageSize", 0) * 3;
                int reserveDays = obj.optInt("reserveDays", 0);
                int uploadSpaceTime = obj.optInt("uploadTime", 0);
                if (!netType.equals("-1")) {
                    int type = Device.getNetType();
                    if (!containsNetType(netType, String.valueOf(type))) {
                        return;
                    }
                }
                BehaviorLogCollector collector = new BehaviorLogCollector();
                collector.upload(url, msgSize, reserveDays, uploadSpaceTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * messageSize is multiplied by six, so 50 becomes 300. No network check is made here; the
     * network type string goes to BEvent.updateConfig instead.
     */
    private void applyDataPointsConfig(JSONObject obj) {
        if (obj == null) {
            return;
        }
        try {
            String netType = obj.optString("networkType", "-1");
            int msgSize = obj.optInt("messageSize", 0) * 6;
            int reserveDays = obj.optInt("reserveDays", 0);
            int uploadSpaceTime = obj.optInt("uploadTime", 0);
            long uploadLogInterval = obj.optLong("uploadLogInterval", 0L);
            BEvent.updateConfig(msgSize, reserveDays, uploadSpaceTime, netType, uploadLogInterval);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The raw entry is saved under "key_upload_crashlog" before the network check, so it is kept
     * even when the current network does not match.
     */
    public void applyCrashConfig(JSONObject jObj) {
        if (jObj == null) {
            return;
        }
        try {
            String crashUrl = jObj.optString("uploadUrl", "");
            String crashNetType = jObj.optString("networkType", "-1");
            // Tripled like the static-data size, so 100 becomes 300.
            int crashMsgSize = jObj.optInt("messageSize", 0) * 3;
            int crashReserveDays = jObj.optInt("reserveDays", 0);
            int crashUploadSpaceTime = jObj.optInt("uploadTime", 0);
            SPHelperTemp.getInstance().setString("key_upload_crashlog", jObj.toString());
            if (!crashNetType.equals("-1")) {
                int type = Device.getNetType();
                if (!containsNetType(crashNetType, String.valueOf(type))) {
                    return;
                }
            }
            CrashUploader crashUploader = new CrashUploader();
            // The zip target is the log directory path with ".cshiz" appended.
            String dstZipPath = PATH.getLogDir() + ".cshiz";
            crashUploader.configure(TopicNames.EXCEPTION_TOPIC, crashUrl, crashMsgSize, crashUploadSpaceTime, dstZipPath, crashReserveDays);
            // The thread object is built from the configured uploader and no reference to it is
            // kept. Exceptions anywhere in this method are swallowed silently.
            new UploadThread(crashUploader);
        } catch (Exception e) {
        }
    }

    /**
     * 判断逗号分隔的网络类型列表中是否包含当前网络类型
     */
    private boolean containsNetType(String src, String dst) {
        boolean matched = false;
        if (!StringUtil.isEmpty(src)) {
            // Splitting "2,4" against "4" matches and returns true; against "1" the loop ends and
            // returns false. An empty source returns false.
            String[] arr = src.split(",");
            int len;
            if (arr == null) {
                len = 0;
            } else {
                len = arr.length;
            }
            if (len != 0) {
                for (int i = 0; i < len; i++) {
                    if (arr[i].equalsIgnoreCase(dst)) {
                        return true;
                    }
                }
                return matched;
            }
            // Reached only when split yields no elements, as with a source made only of commas
            // such as ",,". The whole string is then compared, which a numeric type string never
            // equals.
            matched = src.equalsIgnoreCase(dst);
        }
        return matched;
    }

    /**
     * Each of the four carrier groups is written only when both "no" and "templet" are non-empty.
     * A missing group keeps its old stored values, and "mobile" is stored under the cmcc keys. A
     * parse error is swallowed, and groups handled before it stay saved.
     */
    private void applySmsConfig(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject config = new JSONObject(json);
            JSONObject unknow = config.optJSONObject("unknow");
            JSONObject mobile = config.optJSONObject("mobile");
            JSONObject unicom = config.optJSONObject("unicom");
            JSONObject telecom = config.optJSONObject("telecom");
            String smsChannel;
            String smsFormat;
            if (unknow != null) {
                smsChannel = unknow.optString("no");
                smsFormat = unknow.optString("templet");
                if (!TextUtils.isEmpty(smsChannel) && !TextUtils.isEmpty(smsFormat)) {
                    SPHelper.getInstance().setString("login_sms_channel_unknow", smsChannel);
                    SPHelper.getInstance().setString("login_sms_format_unknow", smsFormat);
                }
            }
            if (mobile != null) {
                smsChannel = mobile.optString("no");
                smsFormat = mobile.optString("templet");
                if (!TextUtils.isEmpty(smsChannel) && !TextUtils.isEmpty(smsFormat)) {
                    SPHelper.getInstance().setString("login_sms_channel_cmcc", smsChannel);
                    SPHelper.getInstance().setString("login_sms_format_cmcc", smsFormat);
                }
            }
            if (unicom != null) {
                smsChannel = unicom.optString("no");
                smsFormat = unicom.optString("templet");
                if (!TextUtils.isEmpty(smsChannel) && !TextUtils.isEmpty(smsFormat)) {
                    SPHelper.getInstance().setString("login_sms_channel_unicom", smsChannel);
                    SPHelper.getInstance().setString("login_sms_format_unicom", smsFormat);
                }
            }
            if (telecom != null) {
                smsChannel = telecom.optString("no");
                smsFormat = telecom.optString("templet");
                if (!TextUtils.isEmpty(smsChannel) && !TextUtils.isEmpty(smsFormat)) {
                    SPHelper.getInstance().setString("login_sms_channel_telecom", smsChannel);
                    SPHelper.getInstance().setString("login_sms_format_telecom", smsFormat);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Installs the map in DnsManager and then stores the raw JSON under "dns_config", but only
     * when parsing and verification succeeded.
     */
    private void applyDnsConfig(String json) {
        ConcurrentHashMap<String, List<InetAddress>> domainIpList = parseDnsConfig(json);
        if (domainIpList != null) {
            DnsManager.setIpListMap(domainIpList);
            SPHelper.getInstance().setString("dns_config", json);
        }
    }

    /**
     * 解析域名与IP的对应配置，签名校验不通过时返回null
     */
    public static ConcurrentHashMap<String, List<InetAddress>> parseDnsConfig(String json) {
        try {
            JSONObject root = new JSONObject(json);
            // getString throws if "value" or "sign" is missing; the outer catch turns that into
            // null.
            String dataStr = root.getString("value");
            String signStr = root.getString("sign");
            ConcurrentHashMap<String, List<InetAddress>> domainIpList = new ConcurrentHashMap<>();
            if (TextUtils.isEmpty(dataStr) || TextUtils.isEmpty(signStr)) {
                return null;
            }
            // The signature is checked over the exact "value" text with the embedded public key.
            // Only verified text is then parsed, as [{"domain":...,"ips":[...]}].
            boolean ret = RsaCipher.verify(dataStr, signStr,
                    "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCAqSnnZ9BVOZjIMTkATIn29nM0hLOsQsXlPbqrGE4CUmDCncVBHdkfEIF73tSKjhYfLuPH1gDtHRKeCC1DQ4uYJL83oeHtXSldGUlfuv9rh0Q/2Hxl3iG8TUc1drTKTZFfkQWWseTb3vAx8Ggse9xZNTjI6enOEjNyGlAIF+RKrwIDAQAB");
            if (ret) {
                JSONArray domainArr = new JSONArray(dataStr);
                for (int i = 0; i < domainArr.length(); i++) {
                    // A non-object element throws here, which aborts the whole parse and returns
                    // null.
                    JSONObject domainObj = domainArr.getJSONObject(i);
                    if (domainObj != null) {
                        String domainStr = domainObj.optString("domain");
                        JSONArray ipsArr = domainObj.optJSONArray("ips");
                        if (!TextUtils.isEmpty(domainStr) && ipsArr != null) {
                            ArrayList<InetAddress> ips = new ArrayList<>();
                            for (int j = 0; j < ipsArr.length(); j++) {
                                String ipStr = ipsArr.optString(j);
                                if (!TextUtils.isEmpty(ipStr) && StringUtil.isIpAddress(ipStr)) {
                                    try {
                                        ips.add(InetAddress.getByName(ipStr));
                                    } catch (Exception e) {
                                        LOG.E("http", "DNSConfig error:" + ipStr + "|" + e.getMessage());
                                    }
                                }
                            }
                            // A duplicate domain replaces the list from its earlier entry.
                            domainIpList.put(domainStr, ips);
                        }
                    }
                }
                // A verified but empty array returns an empty map rather than null, so
                // applyDnsConfig still installs and stores it.
                return domainIpList;
            }
        } catch (Exception e) {
        }
        return null;
    }
}
