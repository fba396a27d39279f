/*
 * Shows one reusable, centred progress dialog with a message and a spinning bar, builds it lazily
 * and then reuses it. The usual path is show(text) → updateText → showDialog → buildDialog →
 * createContentView. Later calls only swap the text and restyle the view if the night setting
 * changed. A registered ProgressCancelListener receives listenerParam once, when the dialog is
 * cancelled by the back key or cancel(). The cancel callback and release() touch that listener
 * under a shared lock. dismissDialog() drops the dialog reference, so the next show builds a fresh
 * dialog and content view.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import java.util.concurrent.locks.ReentrantLock;

public class ProgressDialogHelper {

    /**
     * Points into the content view that createContentView inflated. The reuse branch of showDialog
     * writes here, so it must belong to the current dialog.
     */
    private TextView tipTextView;
    private Context context;
    /**
     * Null until buildDialog runs. dismissDialog sets it back to null to force a rebuild.
     */
    private ZYDialog dialog;
    /**
     * Guards dialogListener and listenerParam between the cancel callback and release().
     */
    private ReentrantLock lock = null;
    /**
     * Night setting the current dialog view was last styled for. showDialog compares it with the
     * live config on each reuse.
     */
    private boolean nightMode = false;
    /**
     * One-shot listener. It is cleared after it fires on cancel, when a reused dialog is
     * dismissed, and in release().
     */
    private APP.ProgressCancelListener dialogListener;
    private Object listenerParam;

    public ProgressDialogHelper(Context context) {
        this.context = context;
        lock = new ReentrantLock();
    }

    /**
     * Takes one of two paths: an existing dialog is reconfigured in place, otherwise a new one is
     * built. Both paths end by showing it.
     */
    public void showDialog(String text, boolean cancelable, final DialogInterface.OnDismissListener listener) {
        if (dialog != null) {
            // Only the reuse path wraps the caller's dismiss listener so that dismissal also
            // clears dialogListener. A freshly built dialog gets the caller's listener directly.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogListener = null;
                    if (listener != null)
                        listener.onDismiss(dialog);
                }
            });
            dialog.setCancelable(cancelable);
            tipTextView.setText(text);
            // Restyles only on a change. Example: the dialog is built in day mode (nightMode
            // false) and night mode is then enabled; the next show sees true != false, switches to
            // the night shadow background and recolours the bar.
            if (nightMode != ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                nightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
                View rootView = dialog.getRootView();
                if (rootView != null) {
                    if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                        rootView.setBackgroundResource(R.drawable.pop_list_shadow_neight);
                    } else {
                        rootView.setBackgroundResource(R.drawable.pop_list_shadow);
                    }
                    MaterialProgressBar progressBar = (MaterialProgressBar) rootView.findViewById(R.id.alert_progressBar_id);
                    progressBar.setProgressColor(Util.getNightColor(ThemeManager.getInstance().getColor(R.color.theme_color_font)));
                }

            }
        } else {
            // Records the setting before building, because createContentView styles the view from
            // that same config value.
            nightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
            // buildDialog also assigns this.dialog itself.
            dialog = buildDialog(text, cancelable, listener);
        }
        dialog.show();
    }

    /**
     * Cancelable defaults to true.
     */
    public void showDialog(String text, final DialogInterface.OnDismissListener listener) {
        showDialog(text, true, listener);
    }

    /**
     * 建立一个dialog
     *
     * @param text
     * @param cancelable
     * @param listener
     */
    public ZYDialog buildDialog(String text, boolean cancelable, final DialogInterface.OnDismissListener listener) {
        // When a dialog already exists it is returned unchanged, and the text, cancelable flag and
        // listener passed here are ignored.
        if (dialog == null) {
            dialog = ZYDialog.newDialog(context)
                    .setTheme(R.style.DialogFullScreen)
                    .setGravity(Gravity.CENTER)
                    .setUseAnimation(false)
                    .setWindowWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setBackgroundResource(R.color.transparent)
                    .setRadius(APP.getResources().getDimensionPixelSize(R.dimen.dialog_circle_radius))
                    .setCanceledOnTouchOutside(false)
                    .setCancelable(cancelable)
                    .setRootView(createContentView(text))
                    .setOnDismissListener(listener)
                    .create();
            try {
                // Forwards a cancel to dialogListener with listenerParam, then clears the listener
                // so a second cancel does not call it again.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            lock.lock();
                            if (dialogListener != null) {
                                dialogListener.onCancel(listenerParam);
                                dialogListener = null;
                            }
                            lock.unlock();
                        } catch (Exception e) {

                        }
                    }
                });
                // On back-key ACTION_DOWN, cancels the dialog directly, whatever the cancelable
                // flag, and consumes the event. Key-up events and other keys fall through.
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (ProgressDialogHelper.this.dialog != null && keyCode == KeyEvent.KEYCODE_BACK
                                && event.getAction() == KeyEvent.ACTION_DOWN) {
                            ProgressDialogHelper.this.dialog.cancel();
                            return true;
                        }
                        return false;
                    }
                });
            } catch (Exception e) {

            }
        }
        return dialog;
    }

    public ZYDialog buildDialog(String text, final DialogInterface.OnDismissListener listener) {
        return buildDialog(text, true, listener);
    }

    /**
     * 更新dialog文本
     *
     * @param text
     */
    private void updateText(String text) {
        // While the dialog is showing, only the text changes. Otherwise it is shown cancelable
        // with no dismiss listener.
        if (dialog != null && dialog.isShowing()) {
            tipTextView.setText(text);
        } else {
            showDialog(text, true, null);
        }
    }

    /**
     * dismiss dialog
     */
    public void dismissDialog() {
        // The reference is always cleared, even when nothing was showing, so the next show builds
        // a new dialog.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * 建立Dialog contentView
     *
     * @param content
     * @return
     */
    private ViewGroup createContentView(String content) {
        // Inflated with the application context and no parent. The background follows the current
        // night setting.
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(APP.getAppContext()).inflate(R.layout.base_text_progress, null);
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            viewGroup.setBackgroundResource(R.drawable.pop_list_shadow_neight);
        } else {
            viewGroup.setBackgroundResource(R.drawable.pop_list_shadow);
        }
        MaterialProgressBar progressBar = (MaterialProgressBar) viewGroup.findViewById(R.id.alert_progressBar_id);
        progressBar.setProgressColor(Util.getNightColor(ThemeManager.getInstance().getColor(R.color.theme_color_font)));
        // Kept so that later calls can change the message without re-inflating.
        tipTextView = (TextView) viewGroup.findViewById(R.id.alert_text_show_id);
        tipTextView.setTextColor(Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_tertiary)));
        tipTextView.setText(content);
        return viewGroup;
    }

    /**
     * Dismisses and clears the listener and its parameter, but keeps the dialog reference, so a
     * later show reuses the same dialog.
     */
    public void release() {
        if (dialog != null) {
            try {
                lock.lock();
                dialog.dismiss();
                dialogListener = null;
                listenerParam = null;
                lock.unlock();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Null or empty text falls back to the loading string resource. Exceptions are swallowed.
     */
    public void show(String text) {
        try {
            if (text != null && !text.equals("")) {
                updateText(text);
            } else {
                updateText(APP.getString(R.string.tip_loading));
            }
        } catch (Exception e) {

        }
    }

    /**
     * cancel() goes through the onCancel callback, so a registered listener fires. hide() and
     * dismissDialog() do not call it.
     */
    public void cancel() {
        if (dialog != null)
            dialog.cancel();
    }

    /**
     * Dismisses and then posts a fixed message code through APP.sendEmptyMessage, but keeps the
     * dialog reference.
     */
    public void hide() {
        if (dialog != null) {
            dialog.dismiss();
            APP.sendEmptyMessage(920008);
        }
    }

    /**
     * Sets the listener without taking the lock. It is consumed by the next cancel.
     */
    public void setDialogListener(APP.ProgressCancelListener listen, Object param) {
        dialogListener = listen;
        listenerParam = param;
    }

    public boolean isDialogProgressShown() {
        return dialog != null && dialog.isShowing();
    }

    public APP.ProgressCancelListener getDialogListener() {
        return dialogListener;
    }
}
