/*
 * Service that keeps the eye-protection screen filter overlay (ScreenFilterView) for reading.
 * Static helpers start, update or stop it with intents. When an intent carries an "update" flag,
 * onStart shows or hides the existing overlay. Otherwise onStart creates the overlay or pushes the
 * current color, intensity and dim values from the read config into it. Hiding depends on the
 * app's foreground flag and the lock screen.
 */
package com.torbedor.iReader.service;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.torbedor.iReader.View.box.ScreenFilterView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;

import permission.PermissionUtils;

public class ScreenFilterService extends Service {
    private ScreenFilterView filterView;
    private KeyguardManager keyguardManager;
    private boolean created = false;

    @Override
    public void onCreate() {
        // 没有当前Activity时直接停止服务
        if (APP.getCurrActivity() == null) {
            // With no current activity, the service stops itself and skips both super.onCreate and
            // the keyguard lookup, so keyguardManager stays null.
            stopSelf();
        } else {
            keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            created = true;
            super.onCreate();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public boolean isAppForeground() {
        return APP.sIsFontground;
    }

    private void hideFilterIfNeeded() {
        if (filterView != null && filterView.isShowing()) {
            //判断在前后台
            if (!isAppForeground() || keyguardManager.inKeyguardRestrictedInputMode()) {
                filterView.conceal();
            }
        }
    }

    private void showFilterIfNeeded() {
        //是否是锁屏
        if (!keyguardManager.inKeyguardRestrictedInputMode()) {
            // A new view is shown whether or not mProtectEyes is on. An existing hidden view is
            // revealed only when that setting is on.
            if (filterView == null) {
                filterView = new ScreenFilterView(getApplicationContext(),
                        ConfigMgr.getInstance().getReadConfig().mProtectEyesColor,
                        ConfigMgr.getInstance().getReadConfig().mProtectEyesIntensity,
                        ConfigMgr.getInstance().getReadConfig().mProtectEyesDim);
                filterView.show();
            } else {
                if (filterView != null) {
                    if (!filterView.isShowing() && ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                        filterView.reveal();
                    }
                }
            }
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        try {
            if (intent != null) {
                // An intent carrying "update" only toggles visibility and returns; the filter
                // parameters are not refreshed.
                if (intent.hasExtra("update")) {
                    if (intent.getBooleanExtra("update", false)) {
                        showFilterIfNeeded();
                    } else {
                        hideFilterIfNeeded();
                    }
                    return;
                }
            }
            if (filterView == null) {
                filterView = new ScreenFilterView(getApplicationContext(),
                        ConfigMgr.getInstance().getReadConfig().mProtectEyesColor,
                        ConfigMgr.getInstance().getReadConfig().mProtectEyesIntensity,
                        ConfigMgr.getInstance().getReadConfig().mProtectEyesDim);
                filterView.show();
            } else {
                // A plain start on an existing view pushes the latest color, intensity and dim
                // values without recreating it.
                filterView.setFilterParams(ConfigMgr.getInstance().getReadConfig().mProtectEyesColor,
                        ConfigMgr.getInstance().getReadConfig().mProtectEyesIntensity,
                        ConfigMgr.getInstance().getReadConfig().mProtectEyesDim);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // The view is hidden and dropped only if it is currently shown; otherwise the field is
        // left as it is.
        if (filterView != null && filterView.isShown()) {
            filterView.hide();
            filterView = null;
        }
        super.onDestroy();
    }

    public static void startFilterService(Context c) {
        try {
            Intent svc = new Intent(c, ScreenFilterService.class);
            c.startService(svc);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void updateFilter(Context c, boolean isShow) {
        // Does nothing when eye protection is off. Without overlay permission, a show request
        // becomes a hide: for example, updateFilter(c, true) sends update=false.
        if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
            if (isShow && !PermissionUtils.canDrawOverlays()) {
                isShow = false;
            }
            Intent svc = new Intent(c, ScreenFilterService.class);
            svc.putExtra("update", isShow);
            try {
                c.startService(svc);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void stopFilterService(Context c) {
        try {
            Intent svc = new Intent(c, ScreenFilterService.class);
            c.stopService(svc);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
