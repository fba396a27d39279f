/*
 * Gates the cloud-note screens behind login. When the account is logged in, the cloud fragment or
 * the note-list activity opens at once. Otherwise an alert dialog on the ActivityBase asks the
 * user to log in; when the dialog reports event 11, its listener launches login with a callback
 * that opens the requested screen. The fromSource code handed to the dialog decides which screen
 * that callback opens.
 */
package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cloud3.ui.ActivityMyCloudNoteList;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.task.TaskUploadData;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

/**
 * NOTE: This class has static methods only.
 */
public class CloudNoteNavigator {

    /**
     * Source codes telling the login dialog which screen to open after login. They are non-final
     * statics, and their values must stay distinct for the branch in showCloudLoginDialog to work.
     */
    public static int FROM_CLOUD_FRAGMENT = 1;
    public static int FROM_NOTE_LIST = 2;

    /**
     * On the logged-in path the activity is cast to ActivityBase without a check, so callers must
     * pass an ActivityBase there. That path registers a feature task and then pushes CloudFragment
     * onto the cover fragment manager.
     */
    public static void openCloudNotes(final Activity activity) {
        if (null == activity)
            return;

        // need login
        if (!Account.getInstance().isLoggedIn()) {
            showCloudLoginDialog(activity, FROM_CLOUD_FRAGMENT);
        } else {
            TaskMgr.getInstance().addFeatureTask(TaskUploadData.FEATURE_ID_3);
            ((ActivityBase) activity).getCoverFragmentManager().startFragment(
                    new CloudFragment());
        }
    }

    /**
     * An activity that is not an ActivityBase gets no dialog, and nothing happens. The listener is
     * set on the dialog controller before showDialog is called, so the dialog's buttons report to
     * this listener.
     */
    private static void showCloudLoginDialog(final Activity activity, final int fromSource) {
        if (activity instanceof ActivityBase) {
            ((ActivityBase) activity).getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
                @Override
                public void onEvent(int what, Object msg) {
                    // only event 11 continues to the target page
                    boolean isOK = false;
                    switch (what) {
                        case 11:
                            isOK = true;
                            break;
                        default:
                            break;
                    }

                    if (isOK) {
                        // FROM_CLOUD_FRAGMENT goes through openCloudFragmentAfterLogin, which
                        // opens the page by URL. FROM_NOTE_LIST launches login here and then
                        // starts the list activity directly. Any other source value does nothing.
                        if (fromSource == FROM_CLOUD_FRAGMENT) {
                            openCloudFragmentAfterLogin(activity);
                        } else if (fromSource == FROM_NOTE_LIST) {
                            LoginLauncher.launchLoginWithCallback(activity,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            openCloudNoteListDirect(activity);
                                        }
                                    });
                        }
                    }
                }
            });

            // The title and message come from string resources; the button labels come from the
            // alert_cloud_login array.
            String title = activity.getString(com.vellelor.xincao.kuaidiankanshu.R.string.login_tip);
            String msg = activity.getString(com.vellelor.xincao.kuaidiankanshu.R.string.cloud_bind_phone_msg);
            ((ActivityBase) activity).getAlertDialogController().showDialog(activity,
                    msg, title, com.vellelor.xincao.kuaidiankanshu.R.array.alert_cloud_login);
        }
    }

    /**
     * Starts the note list for a result under request code 36864, the same code
     * openCloudNoteListDirect uses after login, so the caller can handle both paths in one branch.
     */
    public static void openCloudNoteList(Activity activity) {
        if (activity == null) {
            return;
        }

        if (!Account.getInstance().isLoggedIn()) {
            showCloudLoginDialog(activity, FROM_NOTE_LIST);
        } else {
            Intent intent = new Intent(activity, ActivityMyCloudNoteList.class);
            activity.startActivityForResult(intent, 36864);
            Util.overridePendingTransition(activity,
                    com.vellelor.xincao.kuaidiankanshu.R.anim.push_left_in,
                    com.vellelor.xincao.kuaidiankanshu.R.anim.push_left_out);
        }
    }

    /**
     * The post-login callback sets "first_login" to true, registers the same feature task as the
     * logged-in path, and opens CloudFragment through the URL router. Because it uses the router
     * rather than the cover fragment manager, it needs no ActivityBase cast.
     */
    private static void openCloudFragmentAfterLogin(final Activity activity) {
        LoginLauncher.launchLoginWithCallback(activity,
                new Runnable() {
                    @Override
                    public void run() {
                        SPHelper.getInstance().setBoolean("first_login", true);
                        TaskMgr.getInstance().addFeatureTask(TaskUploadData.FEATURE_ID_3);
                        UrlRouter.openUrl(
                                activity,
                                UrlRouter.buildPageUrl("CloudFragment"),
                                null);
                    }
                });
    }

    /**
     * Same intent, request code and animation as the logged-in branch of openCloudNoteList. It
     * skips the login check because it is called only from the login callback in
     * showCloudLoginDialog.
     */
    private static void openCloudNoteListDirect(Activity activity) {
        Intent intent = new Intent(activity, ActivityMyCloudNoteList.class);
        activity.startActivityForResult(intent, 36864);
        Util.overridePendingTransition(activity,
                com.vellelor.xincao.kuaidiankanshu.R.anim.push_left_in,
                com.vellelor.xincao.kuaidiankanshu.R.anim.push_left_out);
    }

}
