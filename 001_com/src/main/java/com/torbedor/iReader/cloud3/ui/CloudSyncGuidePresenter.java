/*
 * Shows the cloud sync guide dialog over the bookshelf as a BaseWindow of priority 2. It shows
 * only while a caller has enabled it and a stored preference says it has not been dismissed yet.
 * show builds the dialog once and reuses it until release drops the views. Dismissing the dialog
 * while the guide is enabled stores that it has been shown. Finishing it while enabled resumes the
 * pending bookshelf restore, and so does tapping either button.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.support.v4.util.ArrayMap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import window.BaseWindow;

/**
 * 云同步引导弹窗
 */
public class CloudSyncGuidePresenter extends BaseWindow<BookShelfFragment> {

    /**
     * Preference key written by markNewUser.
     */
    private final static String NEW_USER_TAG_KEY = "cloud_new_user_tag";
    public static boolean guideShownOnce = false;
    public static boolean newUserTipShown = false;
    /**
     * Set by enableSyncGuide and cleared by disableSyncGuide. canShow, the dismiss handler and
     * finish all read it.
     */
    private boolean syncGuidePending;// 是否允许显示云同步引导
    //ui
    private ZYDialog dialog;
    private View contentView;
    private ImageView imageView;
    private TextView knowButton;
    private ImageView closeButton;
    private TextView hintView;
    private ViewGroup rootLayout;

    public CloudSyncGuidePresenter(BookShelfFragment view) {
        super(view);
    }

    /**
     * 检查本地记录判断是否已显示过
     */
    @Override
    public boolean canShow() {
        // The guide shows only if the KEY_CLOUD_SYNC_GUIDE preference is still false, the guide is
        // enabled, and a fragment is present.
        boolean flag = !SPHelper.getInstance().getBoolean("KEY_CLOUD_SYNC_GUIDE", false) && syncGuidePending; // 是否已经显示过该弹窗
        flag = flag && getFragment() != null;
        return flag;
    }

    public void dismissCloudGuide() {
        dismiss();
    }

    /**
     * Only ever sets the flag to true. Passing false leaves any stored value as it is.
     */
    public static void markNewUser(boolean isNewUser) {
        if (isNewUser) {
            SPHelper.getInstance().setBoolean(NEW_USER_TAG_KEY, true);
        }
    }

    public void enableSyncGuide() {
        syncGuidePending = true;
    }

    /**
     * Also releases the dialog, so an open guide is dismissed at once.
     */
    public void disableSyncGuide() {
        syncGuidePending = false;
        release();
    }

    @Override
    public void show() {
        BaseFragment fragment = getFragment();
        if (fragment == null) return;

        // The views and the dialog are built only when no dialog exists. After release they are
        // rebuilt on the next show.
        if (dialog == null) {
            contentView = View.inflate(fragment.getActivity(), R.layout.cloud_window, null);
            imageView = (ImageView) contentView.findViewById(R.id.cloud_image);
            knowButton = (TextView) contentView.findViewById(R.id.cloud_btn_know);
            closeButton = (ImageView) contentView.findViewById(R.id.cloud_close);
            rootLayout = (ViewGroup) contentView.findViewById(R.id.cloud_book_root);
            hintView = (TextView) contentView.findViewById(R.id.cloud_hint_backup);

            View.OnClickListener clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.cloud_btn_know) {
                        finish();
                    } else if (v.getId() == R.id.cloud_close_layout) {
                        finish();
                        ArrayMap<String, String> map = new ArrayMap<String, String>();
                        map.put("tg", "0");
                        BEvent.event("cldButton", map);
                    }
                }
            };

            View closeLayout = contentView.findViewById(R.id.cloud_close_layout);
            closeLayout.setOnClickListener(clickListener);
            knowButton.setOnClickListener(clickListener);

            dialog = ZYDialog.newDialog(fragment.getActivity()).setTheme(R.style.search_Dialog)
                    .setWindowFormat(PixelFormat.TRANSLUCENT)
                    .setGravity(Gravity.CENTER).setTransparent(true)
                    .setRootView(contentView).create();

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Stores the shown flag only when the guide was enabled, so a dismiss after
                    // disableSyncGuide does not count as shown.
                    finish();
                    if (syncGuidePending) {
                        SPHelper.getInstance().setBoolean("KEY_CLOUD_SYNC_GUIDE",
                                true);
                    }
                }

            });
        }

        if (!isShowing()) {
            if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            }

            dialog.show();
        }

    }

    @Override
    public void release() {
        // Nulls the dialog after dismissing it, so isShowing returns false until show runs again.
        if (isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        contentView = null;
        imageView = null;
        knowButton = null;
        closeButton = null;
    }

    @Override
    public int getPriority() {
        return 0x2;
    }

    @Override
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void finish() {
        // The pending restore resumes only while the guide is enabled, and this happens before the
        // base class finishes the window.
        if (syncGuidePending) {
            BookshelfSyncManager.getInstance().resumePendingRestore();
        }
        super.finish();
    }
}
