/*
 * Glue between the app and the ad code, with three jobs. It sends start and stop intents to
 * AdService, and it configures the AdManager singleton with a signer and the supported code lists.
 * It also decides whether a splash ad may show on a cold or a warm start. The decision depends on
 * shared state: the last-show time in seconds that updateAdShowTime writes to SPHelper,
 * ActivityBase.mCurrentTime, and the two interval settings that saveIntervalConfig writes to
 * SPHelperTemp. Until saveIntervalConfig has run, both checks fall back to 15 minutes. When a
 * check says no, it logs an exposure event that gives the reason.
 */
package com.torbedor.iReader.ad;

import android.content.Context;
import android.content.Intent;

import com.torbedor.ad.AdManager;
import com.torbedor.ad.RequestSigner;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.LOG;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONObject;

public class AdLaunchHelper {
    public final static String ACTION_UPDATE_TASK_TIME = "action_updatetasktime";
    public final static String ACTION_TASK_TRIGGER = "action_tasktrigger";

    // 启动Service更新任务的触发间隔
    public static void sendUpdateTaskTime(Context context, String name, int interval) {
        // A null context is ignored silently, with no intent sent.
        if (context != null) {
            Intent intent = new Intent(context, AdService.class);
            intent.setAction(ACTION_UPDATE_TASK_TIME);
            intent.putExtra("name", name);
            intent.putExtra("interval", interval);
            // AdService.onStartCommand dispatches on the action and passes name and interval to
            // AdScheduleManager.updateInterval, which ignores intervals under 60 minutes.
            context.startService(intent);
        }
    }

    // 启动Service立刻检索一次任务
    public static void sendTaskTrigger(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, AdService.class);
            intent.setAction(ACTION_TASK_TRIGGER);
            // This action makes the service run checkAndTrigger immediately instead of waiting for
            // its next start.
            context.startService(intent);
        }
    }

    /**
     * 设置广告请求：签名（账号签名）、应用ID，以及支持的平台、广告类型和广告位（AdConfig）
     */
    public static void setupAdManager(Context context) {
        AdManager manager = AdManager.getInstance();
        // Every request payload AdManager signs goes through the current Account, so signing
        // depends on that account's state at call time.
        manager.setSigner(new RequestSigner() {
            @Override
            public String sign(String data) {
                return Account.getInstance().sign(data);
            }
        });
        manager.setAppId(context.getPackageName());
        manager.setSupportPlatforms(AdConfig.STATES);
        manager.setSupportAdTypes(AdConfig.TYPE_CODES);
        manager.setSupportPositions(AdConfig.TYPE_CODES_STR);
    }

    // 停止Service
    public static void stopAdService(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, AdService.class);
            context.stopService(intent);
        }
    }

    public final static String PREFS_NAME = "com.torbedor.iReader.SharedPreferences";
    public final static String KEY_COLD_AD_INTERVAL_TIME = "KEY_SP_COLD_AD_INTERVAL_TIME";
    public final static String KEY_WARM_AD_INTERVAL_TIME = "KEY_SP_WARM_AD_INTERVAL_TIME";
    public final static int DEFAULT_COLD_INTERVAL_MIN = 15;
    public final static int DEFAULT_WARM_INTERVAL_MIN = 15;

    /**
     * A value of -1 means not read yet; isWarmLaunchAdEnable fills it once. After that, later
     * saveIntervalConfig calls do not change it within this process.
     */
    public static int warmIntervalCache = -1;

    public final static int ONE_MINUTE_MS = 1000 * 60;

    /**
     * The sentinel -100 marks "not resolved". Success and failure both overwrite it, so the
     * reflection below runs at most once.
     */
    private static int cachedPrefsMode = -100;
    public static int getPrefsMode() {
        if (cachedPrefsMode != -100) {
            return cachedPrefsMode;
        }

        int mode = 0;
        try {
            // The flag is looked up by reflection, and a missing field falls back to 0, which is
            // Context.MODE_PRIVATE. Both AdScheduleManager reads and writes use this mode.
            Field field = Context.class.getField("MODE_MULTI_PROCESS");
            mode = field.getInt(null);
            cachedPrefsMode = mode;
            return mode;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        cachedPrefsMode = 0;
        return cachedPrefsMode;
    }

    public static void saveIntervalConfig(JSONObject json) {
        if (json != null) {
            // optInt returns the 15-minute default when a key is absent or not a number. The cold
            // value may be 0, meaning no wait, because only negatives are replaced. The warm value
            // must be positive: for example, a cold value of -5 becomes 15, a cold value of 0
            // stays 0, and a warm value of 0 becomes 15.
            int coldAdTime = json.optInt("7.7thirdAdIntervalTime", DEFAULT_COLD_INTERVAL_MIN);
            int warmAdTime = json.optInt("Android_WarmStart", DEFAULT_WARM_INTERVAL_MIN);

            if (coldAdTime < 0) {
                coldAdTime = DEFAULT_COLD_INTERVAL_MIN;
            }
            if (warmAdTime <= 0) {
                warmAdTime = DEFAULT_WARM_INTERVAL_MIN;
            }

            // The values are stored in minutes; both launch checks convert them to milliseconds.
            SPHelperTemp.getInstance().setInt(KEY_COLD_AD_INTERVAL_TIME, coldAdTime);
            SPHelperTemp.getInstance().setInt(KEY_WARM_AD_INTERVAL_TIME, warmAdTime);
        }
    }


    public final static String KEY_THIRDAD_LAST_TIME = "SP_THIRDAD_LAST_TIME";

    // 判断当前是否允许进行开屏广告弹出
    public static boolean isColdLaunchAdEnable() {
        boolean showAd = false;
        // The stored value is in seconds, so it is multiplied back to milliseconds. When no value
        // is stored it reads as 0, the epoch, so the delta is huge and a first ad is allowed.
        // Math.abs makes a stored time in the future also count by its distance from now.
        long lastAdTime = SPHelper.getInstance().getInt(AdLaunchHelper.KEY_THIRDAD_LAST_TIME, 0) * 1000L;
        long timeDelta = Math.abs(System.currentTimeMillis() - lastAdTime);
        // The interval is converted from minutes to milliseconds; for example, 15 becomes 900,000
        // ms.
        long timeIntervalLimit = SPHelperTemp.getInstance().getInt(AdLaunchHelper.KEY_COLD_AD_INTERVAL_TIME, DEFAULT_COLD_INTERVAL_MIN) * 60000L;
        if (timeDelta >= timeIntervalLimit) {
            showAd = true;
        }
        LOG.d("ad2 isColdLaunchAdEnable timeIntervalLimit: " + timeIntervalLimit + " timeDelta: " + timeDelta+
                " lastAdTime: " + lastAdTime + " showAd: " + showAd);

        if (!showAd) {
            reportNoAdReason("4-开屏广告冷启动时间间隔不满足");
        }


        return showAd;
    }

    // 判断当前是否允许进行开屏广告弹出
    public static boolean isWarmLaunchAdEnable() {
        boolean showAd = false;
        // The reference point is ActivityBase.mCurrentTime, which updateAdShowTime resets whenever
        // an ad is shown.
        long timeDelta = Math.abs(System.currentTimeMillis() - ActivityBase.mCurrentTime);
        if (warmIntervalCache == -1) {
            warmIntervalCache = SPHelperTemp.getInstance().getInt(AdLaunchHelper.KEY_WARM_AD_INTERVAL_TIME, DEFAULT_WARM_INTERVAL_MIN);
        }

        // This guards against a stored value of 0 or less, so the limit is never zero.
        if (warmIntervalCache <= 0) {
            warmIntervalCache = DEFAULT_WARM_INTERVAL_MIN;
        }

        // The result is an int in milliseconds; for example, 15 × 60,000 = 900,000.
        int adWarmIntervalTime = warmIntervalCache * ONE_MINUTE_MS;

        if (timeDelta >= adWarmIntervalTime) {
            showAd = true;
        }
        LOG.d("ad2 isWarmLaunchAdEnable adWarmIntervalTime: " + adWarmIntervalTime + " timeDelta: " + timeDelta + " showAd: " + showAd);

        // Refusals within the first minute after the reference time are not reported.
        if (!showAd && timeDelta > ONE_MINUTE_MS) {
            reportNoAdReason("3-开屏广告热启动时间间隔不满足");
        }

        return showAd;
    }

    // 当前广告成功展示上报时间点
    public static void updateAdShowTime() {
        // The time is stored as whole seconds so it fits an int; isColdLaunchAdEnable multiplies
        // it by 1000 again.
        SPHelper.getInstance().setInt(AdLaunchHelper.KEY_THIRDAD_LAST_TIME,(int) (System.currentTimeMillis() / 1000));
        // One successful show resets both the cold and the warm reference points.
        ActivityBase.mCurrentTime = System.currentTimeMillis();
        LOG.d("ad2 updateAdShowTime----------------");
    }

    // 没有广告显示原因通知
    public static void reportNoAdReason(String reason) {
        LOG.d("ad2 reportNoAdReason reason: " + reason);
        HashMap<String, String> eventMap = new HashMap<>();
        eventMap.put("page_type", "screen_mine");
        eventMap.put("page_name", "商业化开屏");
        eventMap.put("cli_res_type", "expose");
        eventMap.put("show_reason", reason);
        // The reason travels in show_reason, alongside fixed page fields that mark the event as a
        // splash-ad exposure.
        BEvent.showEvent(eventMap, true, null);
    }
}
