/*
 * Shows short messages through one Toast kept in a static field, created lazily with a layout
 * inflated from R.layout.toast, so each new message replaces the text of the same toast. The text
 * color follows the night-mode flag in ConfigMgr's general config. Any failure while showing a
 * message is ignored.
 */
package com.torbedor.iReader.ui.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

public class ToastHelper {
    private static Toast toast;

    /**
     * 显示文本
     */
    public static void showText(String text) {
        try {
            if (toast == null) {
                initToast();
            }
            // Expects the inflated layout to be a LinearLayout whose first child is a TextView; if
            // it is not, the cast throws and the message is silently dropped.
            LinearLayout layout = (LinearLayout) toast.getView();
            TextView tView = (TextView) layout.getChildAt(0);
            tView.setText(text);
            // Chosen again on every call, so a switch of night mode affects the next message
            // without rebuilding the toast.
            tView.setTextColor(ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? layout.getResources().getColor(R.color.color_dark_text_secondary) : layout.getResources().getColor(R.color.color_dark_text_primary));
            toast.show();
        } catch (Throwable e) {
        }
    }

    /**
     * Same steps as showText, but keeps the spans of styled text.
     */
    public static void showSpannedText(Spanned text) {
        try {
            if (toast == null) {
                initToast();
            }
            LinearLayout layout = (LinearLayout) toast.getView();
            TextView tView = (TextView) layout.getChildAt(0);
            tView.setText(text);
            tView.setTextColor(ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? layout.getResources().getColor(R.color.color_dark_text_secondary) : layout.getResources().getColor(R.color.color_dark_text_primary));
            toast.show();
        } catch (Throwable e) {
        }
    }

    /**
     * 显示一个资源文本
     */
    public static void showStringResource(int res) {
        showText(APP.getString(res));
    }

    /**
     * 初始化全局复用的toast。
     */
    @SuppressLint("ShowToast")
    private static void initToast() {
        // Checks the field again inside the lock so two threads that both found it null still
        // create only one toast.
        synchronized (ToastHelper.class) {
            if (toast == null) {
                toast = Toast.makeText(APP.getAppContext(), "", Toast.LENGTH_SHORT);
                // Centered, then moved down by the pixel value Util.dipToPixel returns for 50.
                toast.setGravity(Gravity.CENTER, 0, Util.dipToPixel(APP.getResources(), 50));
                LinearLayout layout = (LinearLayout) ((LayoutInflater) APP.getAppContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.toast, null);
                toast.setView(layout);
            }
        }
    }
}
