/*
 * Shows a confirm dialog carrying a checkbox and keeps a flag, in preferences and in memory, for
 * whether the network warning has been handled. showNetWarnDialog wraps the caller's listener so
 * that it gets the button index plus a boolean that is true when the checkbox is hidden or ticked.
 * The back key is swallowed, so the dialog can only be left through its buttons. Callers can check
 * isNetWarnShown before showing it and call setNetWarnShown to persist the choice.
 */
package com.vellelor.iReader.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

public class NetWarnDialog {

    /**
     * In-memory only, so it starts false each time the process starts, while NET_WARN_KEY survives
     * restarts.
     */
    public static boolean netWarnDismissed = false;
    public static final String NET_WARN_KEY = "net_warn_key";

    public static boolean isNetWarnShown(){

        // A non-short-circuit OR of the stored flag and the session flag: either being true counts
        // as shown.
        return SPHelper.getInstance().getBoolean(NET_WARN_KEY, false) | netWarnDismissed;
    }

    public static void setNetWarnShown(){

        SPHelper.getInstance().setBoolean(NET_WARN_KEY,true);
    }

    public static AlertDialogController showNetWarnDialog(Context activity, String title, String msg, String textOk
            , String textCancel, final IDefaultFooterListener listener) {

        AlertDialogController enterBookShelfDialogControl = new AlertDialogController();
        // Inflated with the application context and no parent; the controller takes the view
        // afterwards.
        ViewGroup view = (ViewGroup) LayoutInflater.from(APP.getAppContext()).inflate(R.layout.alert_net_warn, null);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.delete_source_checkbox);
        IDefaultFooterListener listenerNew = new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object object) {

                if (listener != null) {
                    // A checkbox hidden by the layout counts as agreed, so the listener then
                    // always receives true.
                    listener.onEvent(which, (checkBox.getVisibility() != View.VISIBLE) || checkBox.isChecked());
                }
            }
        };
        // msg becomes the checkbox label; an empty or null msg leaves the layout's own text.
        if (!TextUtils.isEmpty(msg)) {
            checkBox.setText(msg);
        }
        enterBookShelfDialogControl.setListenerResult(listenerNew);
        enterBookShelfDialogControl.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consume the BACK key
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        enterBookShelfDialogControl.showDialog(activity, view, title, textOk, textCancel, false);
        return enterBookShelfDialogControl;
    }
}
