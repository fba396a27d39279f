/*
 * Decides at creation between two ways of paying: a bottom fee dialog built by FeeDialogHelper, or
 * the order page loaded as a web page. A static weak reference to the latest instance lets
 * finishCurrent close it from anywhere without keeping it alive. Dismissing the dialog always
 * finishes the activity, and the activity dismisses the dialog if it is destroyed first.
 */
package com.torbedor.iReader.online.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.fee.FeeDownloader;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.FeeDialogHelper;

import java.lang.ref.WeakReference;

import app.drasalia.DrasaLiaHelper;

/**
 * The payment page. With a prepared order page (extras feeKey, feeInfo, feeUrl) or a running fee
 * download it shows that page in the fee dialog; with only feeUrl it opens the order page. Extra
 * start_from: 1 from the reader, 2 from elsewhere. Cancelling tells the audio purchase (feeKey)
 * and closes.
 */
public class ActivityFee extends ActivityOnlineBase {

    /**
     * Weak, so a closed activity can be collected. Each new instance overwrites it, so only the
     * latest one is reachable.
     */
    private static WeakReference<ActivityFee> current;

    private int startFrom;
    private int feeType;
    private ZYDialog dialog;

    /**
     * Closes the payment page that is open, if any.
     */
    public static void finishCurrent() {
        ActivityFee activity = current == null ? null : current.get();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = new WeakReference<ActivityFee>(this);
        startFrom = getIntent().getIntExtra("start_from", 0);
        String feeKey = getIntent().getStringExtra("feeKey");
        String feeInfo = getIntent().getStringExtra("feeInfo");
        String feeUrl = getIntent().getStringExtra("feeUrl");
        FeeDownloader task = FeeManager.getInstance().getCurrentTask();
        // Read once here; 0 when no fee download is running.
        feeType = task == null ? 0 : task.getFeeType();
        // Example: feeKey "5" shows the prepared dialog. With no feeKey, a running download and no
        // feeUrl, the dialog is built from that download. With no feeKey and a feeUrl, the order
        // page loads, even if a download is running.
        if (!TextUtils.isEmpty(feeKey) || (task != null && TextUtils.isEmpty(feeUrl))) {
            showFeeDialog(feeKey, feeInfo, feeUrl);
        } else {
            Bundle args = getLaunchArgs();
            args.putString("url", URL.appendURLParam(feeUrl));
            showWebPage(args);
        }
    }

    private void showFeeDialog(String feeKey, String feeInfo, String feeUrl) {
        FeeDialogHelper.OnFeeCancelListener cancelListener = new FeeDialogHelper.OnFeeCancelListener() {
            @Override
            public void onCancel(String key) {
                // An empty key or "-1" is not reported as cancelled; the result is set to
                // cancelled either way.
                if (!TextUtils.isEmpty(key) && !"-1".equals(key)) {
                    DrasaLiaHelper.getInstance().onFeeCancelled(key);
                }
                setResult(RESULT_CANCELED);
            }
        };
        FeeDialogHelper helper = TextUtils.isEmpty(feeKey) ? FeeDialogHelper.newInstance(this, cancelListener)
                : FeeDialogHelper.newInstance(this, feeKey, feeInfo, feeUrl, cancelListener);
        final DialogInterface.OnDismissListener helperDismiss = helper.getDismissListener();
        dialog = ZYDialog.newDialog(this)
                .setTheme(R.style.DialogFullScreen)
                .setGravity(Gravity.BOTTOM)
                .setRootView(helper.getRootView())
                .setOnZYClickListener(helper.getZYClickListener())
                .setOnZYShowListener(helper.getZYShowListener())
                .setOnZYKeyCallbackListener(helper.getZYKeyDownListener())
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        // The helper's own dismiss handling runs first, then the activity closes,
                        // so every dismissal also ends the page.
                        helperDismiss.onDismiss(d);
                        finish();
                    }
                })
                .create();
        dialog.show();
    }

    public int getStartFrom() {
        return startFrom;
    }

    /**
     * The fee type of the download being paid for (1 for a serialized book), 0 for none.
     */
    public int getFeeType() {
        return feeType;
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when its activity is destroyed would leak its window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
