/*
 * Decides when to ask the user to turn on the app's notifications, shows that dialog, and opens
 * the system settings page for the app. shouldShowDialog combines three values stored in
 * SPHelperTemp (times shown, last shown time, user cancels) with the current notification state.
 * showDialog raises the show count and stores the time before it displays the dialog, and the
 * cancel button raises the cancel count. updateSwitchState resets all three values when it sees
 * notifications go from on to off, so the prompts start over. The notification state is read by
 * reflection into system services, and any failure there reports notifications as enabled.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.DefaultView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;

public class NotificationSwitchManager {
    private static final String KEY_SHOW_DATE = "NOTIFICATION_SWITCH_SHOW_DIALOG_DATE";
    private static final String KEY_SHOW_TIMES = "NOTIFICATION_SWITCH_SHOW_DIALOG_TIMES";
    private static final String KEY_CANCEL_TIMES = "NOTIFICATION_SWITCH_USER_CANCEL_TIMES";

    /**
     * The last state seen by updateSwitchState in this process. It starts null, so the first call
     * only records the state and never resets the values.
     */
    private static String lastSwitchState;

    public static void tryShowDialog(Context context, boolean isOverStatus) {
        if (shouldShowDialog(context)) {
            showSwitchDialog(context, isOverStatus);
        }
    }

    public static boolean shouldShowDialog(Context context) {
        boolean z = false;
        // Nothing is shown while another bookshelf dialog is up, after three cancels, or while
        // notifications are on.
        if (!GlobalFieldRely.isShowingDialogOnBookshelf()) {
            SPHelperTemp sp = SPHelperTemp.getInstance();
            if (sp.getInt(KEY_CANCEL_TIMES, 0) < 3 && !isNotificationEnabled(context)) {
                int showTimes = sp.getInt(KEY_SHOW_TIMES, 0);
                long lastTime = sp.getLong(KEY_SHOW_DATE, 0);
                int between = DATE.betweenDay(new Date(lastTime), new Date(System.currentTimeMillis()));
                // The spacing rule: with 0 or 1 earlier shows, at least 5 days must have passed
                // since the last one; after 2 shows, at least 15 days; after 3 or more, never. A
                // time that was never stored reads as 0, the epoch. Example: showTimes 2 with the
                // last show 10 days ago gives false.
                if (showTimes <= 1) {
                    z = between >= 5;
                } else if (showTimes == 2) {
                    z = between >= 15;
                }
            }
        }
        return z;
    }

    public static void recordUserCancel() {
        SPHelperTemp sp = SPHelperTemp.getInstance();
        // Three cancels stop the prompts through the check in shouldShowDialog, until
        // updateSwitchState resets the count.
        int cancelTimes = sp.getInt(KEY_CANCEL_TIMES, 0) + 1;
        sp.setInt(KEY_CANCEL_TIMES, cancelTimes);
    }

    public static void updateSwitchState(Context context) {
        String s = isNotificationEnabled(context) ? "on" : "off";
        // Only an on-to-off change seen in this process clears the values; off followed by off, or
        // a first reading, does nothing.
        if ("off".equals(s) && "on".equals(lastSwitchState)) {
            SPHelperTemp sp = SPHelperTemp.getInstance();
            sp.setLong(KEY_SHOW_DATE, 0);
            sp.setInt(KEY_SHOW_TIMES, 0);
            sp.setInt(KEY_CANCEL_TIMES, 0);
        }
        lastSwitchState = s;
    }

    public static void showSwitchDialog(final Context context, final boolean isOverStatus) {
        String msg = APP.getString(isOverStatus ? R.string.notification_switch_dialog_msg_overstatus
                : R.string.notification_switch_dialog_msg);
        showDialog(context, msg, isOverStatus);
    }

    public static void showDialog(final Context context, final String msg, final boolean isOverStatus) {
        if (context != null) {
            SPHelperTemp sp = SPHelperTemp.getInstance();
            // The count and time are written before the dialog opens, so a dialog closed without
            // either button still counts as a show.
            int showTimes = sp.getInt(KEY_SHOW_TIMES, 0) + 1;
            sp.setInt(KEY_SHOW_TIMES, showTimes);
            sp.setLong(KEY_SHOW_DATE, System.currentTimeMillis());

            String title = APP.getString(R.string.notification_switch_dialog_title);
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", isOverStatus ? "notify_dis_win" : "notify_bk_win");
            map.put("cli_res_type", "expose");
            // Exposure and click events share page_type, which tells the isOverStatus dialog apart
            // from the bookshelf one.
            BEvent.showEvent(map, true, null);

            AlertDialogController controller = new AlertDialogController();
            View contentView = DefaultView.getDefaultContent(msg, null);
            controller.showDialog(context, contentView, title, R.array.notification_switch, true, false);
            controller.setListenerResult(new IDefaultFooterListener() {
                @Override
                public void onEvent(int event, Object extInfo) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    switch (event) {
                        // Logs an open click and sends the user to the app settings page; the
                        // stored values are left unchanged.
                        case 11:
                            map.put("page_type", isOverStatus ? "notify_dis_win" : "notify_bk_win");
                            map.put("cli_res_type", "open");
                            BEvent.clickEvent(map, true, null);
                            openAppSettings(context);
                            break;
                        // Logs a cancel click and adds one to the cancel count.
                        case 12:
                            map.put("page_type", isOverStatus ? "notify_dis_win" : "notify_bk_win");
                            map.put("cli_res_type", "cancel");
                            BEvent.clickEvent(map, true, null);

                            recordUserCancel();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isNotificationEnabled(Context context) {

        // Below KitKat there is no check and notifications count as enabled; any exception also
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                ApplicationInfo appInfo = context.getApplicationInfo();
                String pkg = context.getApplicationContext().getPackageName();
                int uid = appInfo.uid;

                // From Android O the notification service is asked; before that, AppOpsManager is
                // asked.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? isEnabledByService(context, pkg, uid) : isEnabledByAppOps(context, pkg, uid);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        return true;
    }

    public static boolean isEnabledByAppOps(Context context, String pkg, int uid) {
        try {
            // Looks up checkOpNoThrow and the OP_POST_NOTIFICATION constant by reflection. The
            // constant is static, so the argument to Field.get is ignored. Only MODE_ALLOWED
            // counts as enabled, and any reflection failure returns true.
            String CHECK_OP_NO_THROW = "checkOpNoThrow";
            String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
            AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

            int value = (Integer) opPostNotificationValue.get(Integer.class);
            return ((Integer) checkOpNoThrowMethod.invoke(mAppOps, value, Integer.valueOf(uid), pkg) == AppOpsManager.MODE_ALLOWED);
        } catch (Exception e) {
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isEnabledByService(Context context, String pkg, int uid) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Reaches the notification service through the manager's getService method and calls
            // areNotificationsEnabledForPackage with this package and uid; any failure returns
            // true.
            Method sServiceField = notificationManager.getClass().getDeclaredMethod("getService");
            sServiceField.setAccessible(true);

            Object sService = sServiceField.invoke(notificationManager);
            Method method = sService.getClass().getDeclaredMethod("areNotificationsEnabledForPackage", String.class, Integer.TYPE);
            method.setAccessible(true);
            return (boolean) method.invoke(sService, pkg, uid);
        } catch (Exception e) {
        }
        return true;
    }

    public static void openAppSettings(Context context) {
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The two branches cover every SDK level: 9 and up open the application details settings
        // for this package, and older levels open the InstalledAppDetails screen.
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
        if (Build.VERSION.SDK_INT >= 9) {
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= 8) {
            localIntent.setAction(Intent.ACTION_VIEW);
            localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            localIntent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
        }
        context.startActivity(localIntent);
    }

}
