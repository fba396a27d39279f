/*
 * Broadcast receiver for the ad schedule. Its constructor initializes app data only when no
 * storage or phone permission is denied, the version guide has been shown and the network warning
 * has been shown. onReceive handles two actions: the scheduled-update action asks AdManager for a
 * new schedule, and the updated action loads that schedule and then downloads resources. All
 * Throwables are caught and printed, so a failing ad call never escapes the receiver.
 */
package com.torbedor.iReader.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.vellelor.iReader.ui.activity.NetWarnDialog;
import com.torbedor.ad.AdManager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.tools.LOG;
import permission.PermissionUtils;

public class DaemonReceiver extends BroadcastReceiver {
    public DaemonReceiver() {
        try {
            String[] lostPermission = PermissionUtils.getDeniedPermissions(PermissionUtils.STORAGE_AND_PHONE_PERMISSIONS);
            // A null or empty list of denied permissions counts as all permissions granted.
            if((lostPermission == null || lostPermission.length == 0)
                    && GuideHelper.hasShowedGuideOnVersion() && NetWarnDialog.isNetWarnShown()){
                APP.initAPPData();
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            LOG.D("schedule2", "DaemonReceiver receiver action: " + action);
            // An action that is empty or matches neither branch is ignored.
            if (!TextUtils.isEmpty(action)) {
                if (AdConfig.ACTION_SCHEDULE_UPDATE.equals(action)) {
                    LOG.E("LOG", "Receiver update adSchedule broadcast");
                    try {
                        AdManager.getInstance().requestSchedule(context);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else if ("com.torbedor.ad.schedule.updated".equals(action)) {
                    LOG.E("LOG", "AdSchedule is updated");
                    try {
                        // loadSchedule runs before downloadResources, and because they share one
                        // try, a throw in loadSchedule also skips the download.
                        AdManager.getInstance().loadSchedule(context);
                        AdManager.getInstance().downloadResources(context);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
