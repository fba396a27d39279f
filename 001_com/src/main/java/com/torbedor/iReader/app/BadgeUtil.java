/*
 * The count is saved in the preferences before anything else, so it is stored even when no
 * broadcast can be sent.
 */
package com.torbedor.iReader.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.DB.SPHelper;

/**
 * The number on the app's launcher icon, sent with the badge broadcast that launchers listen to.
 */
public class BadgeUtil {

    public static void setBadgeCount(Context context, int count) {
        SPHelper.getInstance().setInt("app_badge_count", count);
        // The launch intent is null when the package has no launcher activity. Then nothing is
        // broadcast, but the count stays saved.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = launch == null ? null : launch.getComponent();
        if (component == null) {
            return;
        }
        // The broadcast is fire-and-forget: nothing checks whether any receiver handled it, and
        // launchers that do not listen simply ignore it.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", component.getPackageName());
        intent.putExtra("badge_count_class_name", component.getClassName());
        context.sendBroadcast(intent);
    }
}
