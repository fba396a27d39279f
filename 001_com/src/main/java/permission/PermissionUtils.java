/*
 * Wraps Android runtime-permission checks, requests and explanation dialogs behind static helpers
 * that are no-ops, or report success, below API 23. A callback request stores its listener in
 * pendingCallbacks under a fresh request code and hands only the still-denied permissions to
 * PermissionActivity. The result comes back through onRequestPermissionsResult with that same
 * code, which removes the listener and tells it whether every permission was granted. Explanation
 * and settings dialogs share one static AlertDialogController, which is cleared when its dialog is
 * dismissed. Dialog shows and button choices are reported as "usPe_popup" and "usPe_popup_click"
 * events with a pos value.
 */
package permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.PermissionActivity;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.IDismissListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Static-only helper; all state lives in static fields shared across every caller in the process.
 */
@TargetApi(23)
public class PermissionUtils {
    private static final String TAG = "PermissionUtils";
    /**
     * Shared by showDialog and showPermissionExplanationDialog; each dismiss listener sets it back
     * to null, so the next dialog builds a new controller.
     */
    private static AlertDialogController dialogController;

    /**
     * Private so the class is never instantiated.
     */
    private PermissionUtils() {
    }

    /**
     * Given true when nothing needed requesting or every requested permission was granted, and
     * false otherwise.
     */
    public static interface PermissionCallback {
        void onResult(boolean success);
    }

    public final static String PERMISSION_READ_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    public final static String PERMISSION_WRITE_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    public final static String PERMISSION_SEND_SMS = "android.permission.SEND_SMS";
    public final static String PERMISSION_READ_SMS = "android.permission.READ_SMS";
    /**
     * Permission: camera
     */
    public final static String PERMISSION_CAMERA = "android.permission.CAMERA";
    /**
     * Permission: get phone state
     */
    public final static String PERMISSION_READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
    public final static String PERMISSION_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";
    /**
     * Source of request codes for pendingCallbacks; it starts at 0, goes up by one per dispatched
     * request, and wraps by Java int arithmetic past Integer.MAX_VALUE.
     */
    private static int requestCodeCounter;
    /**
     * The fixed pair that defaultCallback re-checks after a failed request, whatever permissions
     * were actually asked for.
     */
    public final static String[] STORAGE_AND_PHONE_PERMISSIONS = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE"};
    /**
     * Shared zero-length result, so the denied-permission lookups never return null.
     */
    private static final String[] EMPTY_ARRAY = new String[0];

    /**
     * Request code to listener. An entry is added when PermissionActivity is started and removed
     * when its result is delivered; it is read and written only inside the two synchronized
     * methods.
     */
    private static final SparseArray<PermissionCallback> pendingCallbacks = new SparseArray<>();
    /**
     * Used when requestPermissionsCallback gets a null listener; on failure it shows the
     * explanation dialog for whichever of the storage and phone permissions are still missing.
     */
    private static PermissionCallback defaultCallback = new PermissionCallback() {
        @Override
        public void onResult(boolean success) {
            if (!success) {
                // If both are now granted the array is empty and showPermissionDialog shows
                // nothing.
                String[] lostPermission = getDeniedPermissions(STORAGE_AND_PHONE_PERMISSIONS);
                showPermissionDialog(lostPermission);
            }
        }
    };

    /**
     * True below API 23 or for a null or empty name; otherwise asks the application context, so no
     * Activity is needed.
     */
    public static boolean hasPermission(final String permisson) {
        return !isRuntimePermissionNeeded() || TextUtils.isEmpty(permisson)
                || APP.getAppContext().checkSelfPermission(permisson) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Keeps input order and duplicates. Example: {WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE} with
     * only storage granted gives {READ_PHONE_STATE}. Null or empty entries pass hasPermission and
     * never appear.
     */
    public static String[] getDeniedPermissions(final String[] permissions) {
        String[] ss;
        if (!isRuntimePermissionNeeded() || isEmptyPermissionList(permissions)) {
            ss = EMPTY_ARRAY;
        } else {
            ArrayList<String> result = new ArrayList<>();
            for (final String permission : permissions) {
                if (!hasPermission(permission)) {
                    result.add(permission);
                }
            }
            ss = result.toArray(new String[result.size()]);
        }
        return ss;
    }

    /**
     * Unlike getDeniedPermissions, keeps a permission only if it is ungranted and the platform
     * would also show a rationale for it. A null activity gives the empty array rather than an
     * exception.
     */
    public static String[] findDeniedPermissions(Activity activity, final String[] permissions) {
        String[] ss;
        if (!isRuntimePermissionNeeded() || isEmptyPermissionList(permissions) || activity == null) {
            ss = EMPTY_ARRAY;
        } else {
            List<String> denyPermissions = new ArrayList<>();
            for (final String permission : permissions) {
                // Runs both platform checks once for the log and again for the test below.
                LOG.I("findDeniedPermissions", "findDeniedPermissions permission:" + activity.checkSelfPermission(permission) + " shouldShowRequestPermissionRationale:" + activity.shouldShowRequestPermissionRationale(permission));
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED && activity.shouldShowRequestPermissionRationale(permission)
                        ) {
                    denyPermissions.add(permission);
                }
            }
            ss = denyPermissions.toArray(new String[denyPermissions.size()]);
        }
        return ss;
    }

    /**
     * Execute request
     * @param permissons Permissions to request
     * @param explainMsg explanation message id, 0 for none
     * @return whether the permissions were requested
     */
    public static boolean requestPermissions(Activity activity, final String[] permissons, final int code, final int explainMsg) {
        boolean request = false;
        // Requests only with a non-null activity and at least one non-blank permission; otherwise
        // returns false without touching the activity.
        if (activity != null && !isEmptyPermissionList(permissons)) {
            request = true;
        }
        if (request) {
            showRationale(activity, permissons, explainMsg);
            // The platform delivers the outcome to this activity's onRequestPermissionsResult with
            // the same code, not to the callback map here.
            activity.requestPermissions(permissons, code);
        }
        return request;
    }

    private static void showRationale(Activity activity, final String[] permissons, final int explainMsg) {
        if (explainMsg != 0) {
            for (String permisson : permissons) {
                if (activity.shouldShowRequestPermissionRationale(permisson)) {
                    return;
                }
            }
        }
    }

    /**
     * Whether all requested permissions were granted
     * @param grantResults results of the request
     * @return whether you have rights
     */
    public static boolean allGranted(int[] grantResults) {
        // Null gives false; an empty array gives true because the loop never runs. Example:
        // {PERMISSION_GRANTED, PERMISSION_DENIED} returns false at the second entry.
        boolean z = false;
        if (grantResults != null) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return z;
                }
            }
            z = true;
        }
        return z;
    }

    /**
     * request permission with PermissionUtils callback
     * @param permissons Permissions to request
     * @param explainMsg explanation message id passed on to the permission activity
     * @param listener call back after use allow or deny
     */
    public static synchronized void requestPermissionsCallback(String[] permissons, int explainMsg, PermissionCallback listener) {
        if (listener == null) {
            listener = defaultCallback;
        }
        if (isRuntimePermissionNeeded() && !isEmptyPermissionList(permissons)) {
            // Only the still-denied subset is sent on. Example: asking for {CAMERA,
            // READ_PHONE_STATE} with camera held forwards just {READ_PHONE_STATE}.
            String[] rest = getDeniedPermissions(permissons);
            if (isEmptyPermissionList(rest)) {
                notifyCallback(listener, true);
            } else {
                // Post-increment, so the first request in a process gets code 0.
                final int id = requestCodeCounter++;
                pendingCallbacks.put(id, listener);
                // The activity must report back through onRequestPermissionsResult with this id,
                // or the listener stays in the map and is never called.
                PermissionActivity.startRequest(id, explainMsg, rest);
            }
        } else {
            notifyCallback(listener, true);
        }
    }

    /**
     * An unknown or already-used code finds no listener, and notifyCallback ignores the null.
     * Removing the entry first means each listener is told at most once.
     */
    public static synchronized void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        final boolean result = allGranted(grantResults);
        final PermissionCallback listener = pendingCallbacks.get(requestCode);
        pendingCallbacks.remove(requestCode);
        notifyCallback(listener, result);
    }

    /**
     * Tolerates a null listener, which is the case for unknown request codes.
     */
    private static void notifyCallback(PermissionCallback listener, final boolean result) {
        if (listener != null) {
            listener.onResult(result);
        }
    }

    public static boolean isRuntimePermissionNeeded() {
        return Build.VERSION.SDK_INT >= 23;
    }

    /**
     * True for null, length 0, or when every entry is null or ""; false as soon as one real name
     * is found, so {"", CAMERA} is not empty.
     */
    public static boolean isEmptyPermissionList(String[] strs) {
        boolean z = false;
        if (strs == null || strs.length == 0) {
            return true;
        }
        for (String s : strs) {
            if (!(s == null || "".equals(s))) {
                return z;
            }
        }
        return true;
    }

    /**
     * From API 9 opens the app-details settings screen for the package URI. NEW_TASK lets a
     * non-Activity context start it. Older releases target the settings activity by class name,
     * with an extra key that depends on whether the release is API 8.
     */
    public static void openAppSettings(Context context, String packageName) {

        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", packageName, null);
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            final String appPkgName;
            if (Build.VERSION.SDK_INT == 8) {
                appPkgName = "pkg";
            } else {
                appPkgName = "com.android.settings.ApplicationPkgName";
            }
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra(appPkgName, packageName);
        }
        context.startActivity(intent);

    }

    /**
     * Request the camera permission
     * @param success run when the permission is held or granted
     * @return whether the camera permission is already held
     */
    public static boolean requestCamera(final Runnable success) {
        // Passes an empty pos, so analytics fall back to the pos that getPosForPermission gives
        // for the camera.
        return requestCameraWithPos("", success);
    }

    /**
     * Request the camera permission
     * @param success run when the permission is held or granted
     * @return whether the camera permission is already held
     */
    public static boolean requestCameraWithPos(final String pos, final Runnable success) {
        return requestPermissionWithDialog(pos, PERMISSION_CAMERA,
                APP.getString(R.string.zz_tip_msg_permission_request_camera), success);
    }

    /**
     * Request the SendSMS permission
     * @param success run when the permission is held or granted
     * @return whether the SendSMS permission is already held
     */
    public static boolean requestSendSms(final Runnable success) {
        // Uses a fixed pos of "3" and the send-SMS explanation text.
        return requestPermissionWithDialog("3", PERMISSION_SEND_SMS,
                APP.getString(R.string.zz_tip_msg_permission_request_sendsms), success);
    }

    public static boolean requestReadSms(final Runnable success) {
        // Shares pos "3" and the send-SMS explanation string with requestSendSms.
        return requestPermissionWithDialog("3", PERMISSION_READ_SMS,
                APP.getString(R.string.zz_tip_msg_permission_request_sendsms), success);
    }

    public static boolean requestPermission(final String permission, final String content, final Runnable success) {
        return requestPermissionWithDialog("", permission, content, success);
    }

    /**
     * Adds the default dialog actions to requestPermissionWithFallback. Confirm opens the app
     * settings and logs tg "1"; cancel only logs tg "0"; no fail action is given.
     */
    public static boolean requestPermissionWithDialog(final String pos, final String permission, final String content, final Runnable success) {
        return requestPermissionWithFallback(pos, permission, content, success, null, new Runnable() {
            @Override
            public void run() {
                openAppSettings(APP.getCurrActivity(), APP.getPackageName());
                HashMap<String, String> map = new HashMap<>();
                map.put("tg", "1");
                // An empty pos is replaced per permission, so a camera request logs pos "6".
                map.put("pos", TextUtils.isEmpty(pos) ? getPosForPermission(permission) : pos);
                BEvent.event("usPe_popup_click", map);
            }
        }, new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> map = new HashMap<>();
                map.put("tg", "0");
                map.put("pos", TextUtils.isEmpty(pos) ? getPosForPermission(permission) : pos);
                BEvent.event("usPe_popup_click", map);
            }
        });
    }

    /**
     * Maps send-SMS to "2" and camera to "6"; any other permission gives "", as does null.
     */
    private static String getPosForPermission(String permission) {
        String pos = "";
        if (PERMISSION_SEND_SMS.equals(permission)) {
            pos = "2";
        } else if (PERMISSION_CAMERA.equals(permission)) {
            pos = "6";
        }
        return pos;
    }

    /**
     * Requests the permission if it is missing; when the user denies it, an explanation dialog is shown
     * @param success run when the permission is held or granted
     * @param fail    run when the permission is denied
     * @param ok      run when the user confirms the explanation dialog
     * @param cancel  run when the user cancels the explanation dialog
     * @return whether the permission is already held
     */
    public static boolean requestPermissionWithFallback(final String pos,
                                                        final String permission, final String content, final Runnable success,
                                                        final Runnable fail, final Runnable ok, final Runnable cancel) {
        // Returns false as soon as the permission is missing, even if it is granted later. In that
        // case success runs later from the callback, and only if the user grants it.
        if (!hasPermission(permission)) {
            requestPermissionsCallback(new String[]{permission}, 0, new PermissionCallback() {
                @Override
                public void onResult(boolean success1) {
                    if (success1) {
                        if (success != null) {
                            success.run();
                        }
                    } else {
                        // Shown only after a denial, with the caller's content as the message. The
                        // ok and cancel actions are tied to the buttons of this dialog.
                        showDialog(APP.getString(R.string.permission_setting), content,
                                R.array.alert_btn_setting_permission, new IDefaultFooterListener() {

                                    @Override
                                    public void onEvent(int which, Object obj) {
                                        // which == 1 runs nothing, 11 runs ok, and any other value
                                        // runs cancel.
                                        if (which != 1) {
                                            Boolean isOK = which == 11;
                                            if (isOK) {
                                                if (ok != null) {
                                                    ok.run();
                                                }
                                            } else {
                                                if (cancel != null) {
                                                    cancel.run();
                                                }
                                            }
                                        }
                                    }
                                });
                        // Runs right after the dialog is shown, without waiting for the user's
                        // choice.
                        if (fail != null) {
                            fail.run();
                        }
                        HashMap<String, String> map = new HashMap<>();
                        map.put("pos", TextUtils.isEmpty(pos) ? getPosForPermission(permission) : pos);
                        // Logged once per denial, with the same pos rule as the click events.
                        BEvent.event("usPe_popup", map);
                    }
                }
            });
            return false;
        } else if (success != null) {
            success.run();
        }
        return true;
    }

    /**
     * Checks whether the app may draw over other applications; returns true if so, otherwise shows a dialog leading to the permission settings page and returns false
     */
    public static boolean requestOverlayPermission(Context context, final Runnable ok, final Runnable cancelRunnale) {
        // The context is only null-checked; the overlay check itself uses the current activity.
        // The return value is the state at call time, so true means no dialog was shown.
        if (context == null)
            return false;
        boolean canDrawOverlays = canDrawOverlays();
        if (!canDrawOverlays) {
            HashMap<String, String> map = new HashMap<>();
            map.put("pos", "9");
            BEvent.event("usPe_popup", map);
            showDialog(APP.getString(R.string.title_ask_permission_overlay),
                    APP.getString(R.string.zz_tip_msg_permission_request_overlay), R.array.alert_btn_setting_permission, new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int which, Object obj) {
                            // which == 1 runs cancel with no event; 11 opens the overlay settings,
                            // logs tg "1" and runs ok; any other value logs tg "0" and runs
                            // cancel. Every event uses pos "9".
                            if (which == 1) {
                                if (cancelRunnale != null) {
                                    cancelRunnale.run();
                                }
                            } else {
                                Boolean isOK = which == 11;
                                if (isOK) {
                                    openOverlaySettings();
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("tg", "1");
                                    map.put("pos", "9");
                                    BEvent.event("usPe_popup_click", map);
                                    if (ok != null) {
                                        ok.run();
                                    }
                                } else {
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("tg", "0");
                                    map.put("pos", "9");
                                    BEvent.event("usPe_popup_click", map);
                                    if (cancelRunnale != null) {
                                        cancelRunnale.run();
                                    }
                                }
                            }
                        }
                    });
        }
        return canDrawOverlays;
    }

    /**
     * Whether the app may write system settings
     *
     * @param context Context
     */
    public static boolean hasWriteSettings(final Context context) {
        // True below API 23. A null context gives false instead of reaching
        // Settings.System.canWrite.
        return !isRuntimePermissionNeeded() || (context != null && Settings.System.canWrite(context));
    }

    /**
     * Open the write settings permission page
     */
    public static void openWriteSettings() {
        // Starting the screen can throw, for example when no activity handles the action; the
        // exception is only printed.
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + APP.getPackageName()));
            APP.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Check whether the app may draw over other applications
     */
    public static boolean canDrawOverlays() {
        // On API 23+ this is false whenever there is no current activity, whatever the actual
        // grant.
        return !PermissionUtils.isRuntimePermissionNeeded() || (APP.getCurrActivity() != null && Settings.canDrawOverlays(APP.getCurrActivity()));
    }

    /**
     * Open the overlay permission page
     */
    public static void openOverlaySettings() {
        // Failures are caught and printed, the same as openWriteSettings.
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + APP.getPackageName()));
            APP.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing without a current activity. It reuses a live controller but replaces its result
     * listener, so an earlier listener on the same controller stops getting events.
     */
    public static void showDialog(String title, String text,
                                  int alertBtnType, IDefaultFooterListener l) {
        if (APP.getCurrActivity() != null) {
            if (dialogController == null) {
                dialogController = new AlertDialogController();
            }
            dialogController.setListenerResult(l);
            // Clearing the shared field on dismiss makes the next call create a new controller
            // instead of reusing a closed one.
            dialogController.setDismissListener(new IDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog, Object obj) {
                    dialogController = null;
                }
            });
            dialogController.showDialog(APP.getCurrActivity(), text, title, alertBtnType);
        }
    }

    /**
     * With no replacement action, confirming opens the app settings.
     */
    public static void showPermissionDialog(String[] lostPermission) {
        showPermissionExplanationDialog(lostPermission, null);
    }

    /**
     * Permission explain dialog
     *
     * @param lostPermission permissions that are missing
     * @param runnable run on confirm instead of opening the app settings
     */
    public static void showPermissionExplanationDialog(String[] lostPermission, final Runnable runnable) {
        // Skipped when the list is null or empty, there is no current activity, or the shared
        // controller is already showing. Repeated calls therefore never stack dialogs.
        if (!(lostPermission == null || lostPermission.length == 0 || APP.getCurrActivity() == null)) {
            if (dialogController == null) {
                dialogController = new AlertDialogController();
            }
            if (!dialogController.isShowing()) {
                dialogController.setListenerResult(new IDefaultFooterListener() {

                    @Override
                    public void onEvent(int which, Object obj) {
                        // Any choice other than 11 calls APP.onAppExit.
                        Boolean isOK = which == 11;
                        if (isOK) {
                            if (runnable != null) {
                                // A caller-supplied action replaces both the settings screen and
                                // the click event.
                                runnable.run();
                            } else {
                                openAppSettings(APP.getCurrActivity(), APP.getPackageName());
                                HashMap<String, String> map = new HashMap<>();
                                map.put("tg", "1");
                                map.put("pos", "1");
                                BEvent.event("usPe_popup_click", map);
                            }
                        } else {
                            // Exit the app
                            APP.onAppExit();
                        }
                    }
                });
                dialogController.setDismissListener(new IDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog, Object obj) {
                        dialogController = null;
                    }
                });

                String title = APP.getString(R.string.zz_dialog_permission_title);
                // Content view listing the missing permissions
                LinearLayout ll = new LinearLayout(APP.getAppContext());
                ll.setOrientation(LinearLayout.VERTICAL);
                Util.applyAlertDialogCenterMargin(ll);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // View the tip
                TextView titleTipTv = new TextView(APP.getAppContext());
                titleTipTv.setText(APP.getString(R.string.zz_tip_msg_permission_text));
                titleTipTv.setTextColor(0xa6222222);
                titleTipTv.setTextSize(16f);
                ll.addView(titleTipTv, lp);
                // Permissions other than storage and phone state add no rows. Each matching entry
                // adds its own pair, so a list with both READ and WRITE storage shows the storage
                // pair twice.
                for (String permission : lostPermission) {
                    if (PERMISSION_READ_STORAGE.equals(permission) || PERMISSION_WRITE_STORAGE.equals(permission)) {
                        // Storage
                        TextView titleSdcardTv = new TextView(APP.getAppContext());
                        titleSdcardTv.setText(APP.getString(R.string.zz_tip_msg_permission_sdcard));
                        titleSdcardTv.setTextColor(0xff101010);
                        titleSdcardTv.setTextSize(16f);
                        ll.addView(titleSdcardTv, lp);

                        TextView contentSdcardTv = new TextView(APP.getAppContext());
                        contentSdcardTv
                                .setText(APP
                                        .getString(R.string.zz_tip_msg_permission_sdcard1));
                        contentSdcardTv.setTextColor(0xa6222222);
                        contentSdcardTv.setTextSize(16f);
                        ll.addView(contentSdcardTv, lp);
                    } else if (PERMISSION_READ_PHONE_STATE.equals(permission)) {
                        // Phone state
                        TextView titlePhoneTv = new TextView(APP.getAppContext());
                        titlePhoneTv.setText(APP.getString(R.string.zz_tip_msg_permission_phone));
                        titlePhoneTv.setTextColor(0xff101010);
                        titlePhoneTv.setTextSize(16f);
                        ll.addView(titlePhoneTv, lp);

                        TextView contentPhoneTv = new TextView(APP.getAppContext());
                        contentPhoneTv
                                .setText(APP
                                        .getString(R.string.zz_tip_msg_permission_phone1));
                        contentPhoneTv.setTextColor(0xa6222222);
                        contentPhoneTv.setTextSize(16f);
                        ll.addView(contentPhoneTv, lp);
                    }

                }

                // The confirm label depends on whether a replacement action was given.
                String text = runnable != null ? APP.getString(R.string.dialog_i_know) : APP.getString(R.string.dialog_forward_start);
                dialogController.showDialog(APP.getCurrActivity(), ll,
                        title, "",
                        text, false, false);
                HashMap<String, String> map = new HashMap<>();
                map.put("pos", "1");
                // Logged each time the dialog is actually shown, with pos "1".
                BEvent.event("usPe_popup", map);
            }
        }
    }

    public static boolean isSupported() {
        // Always true.
        return true;
    }

    public static boolean isDialogShowing() {
        // False when no controller exists; the field becomes null once a dialog is dismissed.
        return dialogController != null && dialogController.isShowing();
    }

    /**
     * Check whether a request rationale should be shown for any of the permissions
     *
     * @param permissions permissions to check
     * @return true if the rationale should be shown for at least one permission
     */

    public static boolean shouldShowRationale(final Activity activity, final String... permissions) {
        // Stops at the first permission that needs a rationale. An empty argument list gives
        // false. The activity must be non-null once there is any permission to check.
        boolean should = false;
        for (final String pem : permissions) {
            if (activity.shouldShowRequestPermissionRationale(pem)) {
                should = true;
                break;
            }
        }
        return should;
    }
}
