/*
 * Shows a dialog that warns the device clock is off and offers to open the system date settings. A
 * caller sets pendingCheck, and checkAndShow then waits until the "never tip" preference is off
 * and the main tab is the only fragment on the cover stack before it posts showDialog to the UI
 * thread. showDialog has its own guards: no other global dialog, and no bookshelf sync while the
 * bookshelf tab is selected. It then builds the dialog, wires the checkbox and the two buttons,
 * and reports an exposure event. pendingCheck is cleared only once a dialog is actually shown, so
 * a blocked check stays pending and a later call retries it.
 */
package com.torbedor.iReader.globalDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.IDismissListener;

/**
 * 系统时间异常弹框
 */
public class PhoneTimeTipDialog {

    /**
     * 标识需要检查是否弹窗
     */
    public static boolean pendingCheck = false;
    /**
     * Set true right after the dialog is shown and reset by its dismiss listener; showDialog
     * itself does not read it.
     */
    public static boolean isShowing = false;

    /**
     * Preference key that the checkbox writes on every toggle and that checkAndShow reads,
     * defaulting to false.
     */
    public static final String NEVER_TIP_KEY = "phone_time_tip_never";

    /**
     * 检查并显示系统时间异常弹框
     */
    public static void checkAndShow(BaseFragment fragment) {
        // With no pending request, the method returns at once without touching preferences or
        // fragments.
        if (!pendingCheck) {
            return;
        }

        // 用户选择不再提示
        boolean neverTip = SPHelperTemp.getInstance().getBoolean(NEVER_TIP_KEY, false);
        if (neverTip) {
            return;
        }

        // A null fragment falls back to the top fragment of the current activity, but only when
        // that activity is an ActivityBase.
        if (fragment == null) {
            Activity activity = APP.getCurrActivity();
            if (activity instanceof ActivityBase) {
                fragment = ((ActivityBase) activity).getCoverFragmentManager().getTopFragment();
            }

            if (fragment == null) {
                return;
            }
        }

        // 判断是否回到主界面
        if (!(fragment.getCoverFragmentManager().getTopFragment() instanceof MainTabFragment)) {
            return;
        }

        // A MainTabFragment on top is not enough; any other fragment still on the cover stack also
        // blocks the dialog.
        if (fragment.getCoverFragmentManager().getFragmentCount() > 1) {
            return;
        }

        // 切换到UI线程显示弹窗
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog();
            }
        });
    }

    /**
     * 显示系统时间异常弹框
     */
    public static void showDialog() {
        // Returning here leaves pendingCheck set, so the next checkAndShow call tries again.
        if (GlobalFieldRely.isShowingGlobalDialog) {
            return;
        }

        // 书籍同步中不弹窗
        if (MainTabConfig.isBookshelfSelected()) {
            // Sync only blocks the dialog while the bookshelf tab is selected; on other tabs an
            // upload or download does not stop it.
            if (BookshelfSyncManager.getInstance().isUploading() || BookshelfSyncManager.getInstance().isDownloading()) {
                return;
            }
        }

        Activity activity = APP.getCurrActivity();
        // The dialog controller comes from ActivityBase, so any other kind of activity gets no
        // dialog.
        if (activity == null || !(activity instanceof ActivityBase)) {
            return;
        }

        AlertDialogController dialogControl = ((ActivityBase) activity).getAlertDialogController();
        ViewGroup popView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.alert_phone_time_tip, null);
        Util.applyAlertDialogCenterMargin(popView);
        // The checkbox state goes straight to the preference, so unchecking it again clears the
        // flag; each toggle, in either direction, reports "prompt_no".
        CheckBox cb = (CheckBox) popView.findViewById(R.id.delete_source_checkbox);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SPHelperTemp.getInstance().setBoolean(NEVER_TIP_KEY, isChecked);
                reportClick("prompt_no");
            }
        });

        IDefaultFooterListener newListener = new IDefaultFooterListener() {

            @Override
            public void onEvent(int messageID, Object msg) {
                // Message 11 opens the system date and time settings and reports "set_time", 12
                // only reports "cancel", and any other ID is ignored.
                switch (messageID) {
                    case 11:
                        Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
                        activity.startActivity(intent);
                        reportClick("set_time");
                        break;
                    case 12:
                        reportClick("cancel");
                        break;
                }
            }
        };

        // The listeners are set on the activity's shared controller before showDialog, so they are
        // in place from the first frame.
        dialogControl.setDismissListener(new IDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog, Object msg) {
                isShowing = false;
            }
        });
        dialogControl.setListenerResult(newListener);

        dialogControl.showDialog(activity,
                popView,
                activity.getString(R.string.ask_tital),
                activity.getString(R.string.btn_cancel),
                activity.getString(R.string.phone_time_modify),
                true, false);

        // These flags change only after showDialog returns, so any early return above leaves both
        // of them as they were.
        isShowing = true;
        pendingCheck = false;
        reportExpose();
    }

    /**
     * Click events share fixed page and block fields; only the result type differs ("prompt_no",
     * "set_time", "cancel").
     */
    private static void reportClick(String cli_res_type) {
        EventMapData eventData = new EventMapData();
        eventData.page_type = "window";
        eventData.cli_res_type = cli_res_type;
        eventData.block_type = "window";
        eventData.block_name = "修改时间弹窗";
        Util.clickEvent(eventData);
    }

    /**
     * Exposure is sent through the show-event path instead of the click path, with the result type
     * fixed to "expose".
     */
    private static void reportExpose() {
        EventMapData eventData = new EventMapData();
        eventData.page_type = "window";
        eventData.cli_res_type = "expose";
        eventData.block_type = "window";
        eventData.block_name = "修改时间弹窗";
        Util.showEvent(eventData);
    }
}
