/*
 * Builds and shows platform AlertDialogs, holding the one currently shown in mDialog. Every
 * showDialog overload turns its arguments into left, neutral and right button texts and calls
 * show, which replaces any dialog already showing. Button clicks and cancels go to the
 * IDefaultFooterListener and each dismissal goes to the IDismissListener. Both are read from the
 * fields when the event happens, so listeners set after show still apply, while the key listener
 * reaches only dialogs built after it is set. The static helpers tint buttons, cover the window in
 * night mode and copy full-screen mode from the host activity.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * 提示对话框：标题、文字或自定义内容、最多三个按钮。
 * 按钮结果交给 IDefaultFooterListener：11 确定(右)，12 取消(左)，13 中间按钮，1 未点按钮而取消。
 * 按钮文字为空串的不显示；按钮数组有两项时为 [取消, 确定]，三项时为 [取消, 中间, 确定]，一项时只有确定。
 */
public class AlertDialogController {

    public static final int EVENT_CANCELED = 1;
    public static final int EVENT_OK = 11;
    public static final int EVENT_CANCEL = 12;
    public static final int EVENT_NEUTRAL = 13;

    private AlertDialog mDialog;
    private IDefaultFooterListener mListener;
    private IDismissListener mDismissListener;
    private DialogInterface.OnKeyListener mOnKeyListener;

    public void setListenerResult(IDefaultFooterListener listener) {
        mListener = listener;
    }

    public void setDismissListener(IDismissListener listener) {
        mDismissListener = listener;
    }

    public void setOnKeyListener(DialogInterface.OnKeyListener listener) {
        mOnKeyListener = listener;
    }

    public boolean isShowing() {
        // mDialog is cleared when its own dialog is dismissed, so this turns false once the dialog
        // closes by any path.
        return mDialog != null && mDialog.isShowing();
    }

    public void dismiss() {
        if (isShowing()) {
            mDialog.dismiss();
        }
    }

    public void showDialog(Context context, String msg, String title) {
        // Uses the buttons of R.array.alert_btn_d; the dialog is cancelable but does not cancel on
        // an outside touch.
        showDialog(context, msg, title, R.array.alert_btn_d);
    }

    public void showDialog(Context context, View view, String title) {
        showDialog(context, view, title, R.array.alert_btn_d, true, false);
    }

    public void showDialog(Context context, String msg, String title, int btnArrayId) {
        showDialog(context, msg, title, btnArrayId, true);
    }

    public void showDialog(Context context, String msg, String title, int btnArrayId, boolean cancelable) {
        String[] btns = buttons(context, btnArrayId);
        show(context, msg, null, title, btns[0], btns[1], btns[2], cancelable, false);
    }

    public void showDialog(Context context, View view, String title, int btnArrayId, boolean cancelable, boolean cancelOnTouchOutside) {
        String[] btns = buttons(context, btnArrayId);
        show(context, null, view, title, btns[0], btns[1], btns[2], cancelable, cancelOnTouchOutside);
    }

    public void showDialog(Context context, View view, String title, boolean cancelable, boolean cancelOnTouchOutside) {
        showDialog(context, view, title, R.array.alert_btn_d, cancelable, cancelOnTouchOutside);
    }

    public void showDialog(Context context, View view, String title, String leftBtn, String rightBtn, boolean cancelable) {
        // The two-button forms pass no neutral button; a null or empty text leaves that side out.
        show(context, null, view, title, leftBtn, null, rightBtn, cancelable, false);
    }

    public void showDialog(Context context, String msg, String title, String leftBtn, String rightBtn, boolean cancelable, boolean cancelOnTouchOutside) {
        show(context, msg, null, title, leftBtn, null, rightBtn, cancelable, cancelOnTouchOutside);
    }

    public void showDialog(Context context, View view, String title, String leftBtn, String rightBtn, boolean cancelable, boolean cancelOnTouchOutside) {
        show(context, null, view, title, leftBtn, null, rightBtn, cancelable, cancelOnTouchOutside);
    }

    public void showDialog(Context context, String msg, String title, String leftBtn, String neutralBtn, String rightBtn, boolean cancelable, boolean cancelOnTouchOutside) {
        show(context, msg, null, title, leftBtn, neutralBtn, rightBtn, cancelable, cancelOnTouchOutside);
    }

    /**
     * Same as the three-button message form, but with a custom view in place of the message.
     */
    public void showDialogSingle(Context context, View view, String title, String leftBtn, String neutralBtn, String rightBtn, boolean cancelable, boolean cancelOnTouchOutside) {
        show(context, null, view, title, leftBtn, neutralBtn, rightBtn, cancelable, cancelOnTouchOutside);
    }

    /**
     * [左, 中, 右]
     */
    private static String[] buttons(Context context, int btnArrayId) {
        // Example: an array of ["Cancel", "OK"] gives [Cancel, null, OK]. One item gives [null,
        // null, item], so a single text is always the right (OK) button. An empty array gives no
        // buttons, and items past the third are ignored.
        String[] items = context.getResources().getStringArray(btnArrayId);
        if (items.length >= 3) {
            return new String[]{items[0], items[1], items[2]};
        } else if (items.length == 2) {
            return new String[]{items[0], null, items[1]};
        }
        return new String[]{null, null, items.length == 1 ? items[0] : null};
    }

    private void show(Context context, CharSequence msg, View view, String title, String leftBtn, String neutralBtn,
                      String rightBtn, boolean cancelable, boolean cancelOnTouchOutside) {
        // A finishing activity cannot show a window, so the call returns with no dialog and no
        // callback of any kind.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        if (isShowing()) {
            // One dialog per controller; the old dialog's dismiss listener still fires for it.
            mDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        if (view != null) {
            // A View can have only one parent, so a view kept from an earlier dialog is detached
            // first; adding a view that still has a parent would throw when the new dialog adds
            // it.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            builder.setView(view);
        } else {
            builder.setMessage(msg);
        }
        if (leftBtn != null && leftBtn.length() > 0) {
            builder.setNegativeButton(leftBtn, new Click(EVENT_CANCEL));
        }
        if (neutralBtn != null && neutralBtn.length() > 0) {
            builder.setNeutralButton(neutralBtn, new Click(EVENT_NEUTRAL));
        }
        if (rightBtn != null && rightBtn.length() > 0) {
            builder.setPositiveButton(rightBtn, new Click(EVENT_OK));
        }
        builder.setCancelable(cancelable);
        // Cancel covers the back key and, when enabled, an outside touch. A button click dismisses
        // without cancelling, so each close produces at most one footer event.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mListener != null) {
                    mListener.onEvent(EVENT_CANCELED, null);
                }
            }
        });
        if (mOnKeyListener != null) {
            builder.setOnKeyListener(mOnKeyListener);
        }
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Dismiss callbacks are delivered through the dialog's handler after dismiss
                // returns. When show replaces a dialog, the old dialog's callback therefore
                // arrives after mDialog already holds the new one, and this check keeps it from
                // clearing the new reference.
                if (mDialog == dialog) {
                    mDialog = null;
                }
                if (mDismissListener != null) {
                    mDismissListener.onDismiss(d, null);
                }
            }
        });
        mDialog = dialog;
        // The night cover and the full-screen flag are applied only after show, to the window of
        // the dialog now on screen.
        dialog.show();
        buildAlertNight(dialog);
        buildAlertScreen(dialog);
    }

    private class Click implements DialogInterface.OnClickListener {
        private final int event;

        Click(int event) {
            this.event = event;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mListener != null) {
                mListener.onEvent(event, null);
            }
        }
    }

    /**
     * 设置确定、取消按钮的文字颜色，bold 为 true 时按钮文字加粗
     */
    public static void buildButtonColor(android.support.v7.app.AlertDialog dialog, int positiveColorId, int negativeColorId, boolean bold) {
        // getButton returns null before the dialog is shown or when it lacks that button; the null
        // checks skip such buttons, so call this after show.
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (positive != null) {
            positive.setTextColor(dialog.getContext().getResources().getColor(positiveColorId));
            positive.getPaint().setFakeBoldText(bold);
        }
        if (negative != null) {
            negative.setTextColor(dialog.getContext().getResources().getColor(negativeColorId));
            negative.getPaint().setFakeBoldText(bold);
        }
    }

    /**
     * 夜间模式下给对话框盖一层阴影
     */
    public static void buildAlertNight(Dialog dialog) {
        Window window = dialog.getWindow();
        // View.setForeground works on any view only from API 23, so on older systems no cover is
        // drawn. With night mode off the foreground is set to null, which clears an earlier cover.
        if (window != null && Build.VERSION.SDK_INT >= 23) {
            window.getDecorView().setForeground(ConfigMgr.getInstance().getGeneralConfig().mEnableNight
                    ? new ColorDrawable(Color.argb(153, 0, 0, 0)) : null);
        }
    }

    /**
     * 宿主全屏时对话框也全屏，避免弹出时露出状态栏
     */
    public static void buildAlertScreen(Dialog dialog) {
        Window window = dialog.getWindow();
        // Dialog wraps its context in a ContextThemeWrapper, so the loop unwraps ContextWrappers
        // until it reaches an Activity or a context that wraps nothing.
        Context context = dialog.getOwnerActivity() != null ? dialog.getOwnerActivity() : dialog.getContext();
        while (!(context instanceof Activity) && context instanceof android.content.ContextWrapper) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        if (window != null && context instanceof Activity) {
            int flags = ((Activity) context).getWindow().getAttributes().flags;
            // The flag is only ever added, so the dialog of a host that is not full-screen keeps
            // its default status bar.
            if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }
}
