/*
 * Abstract base for payment methods: each subclass parses server JSON in initFormJson, returning
 * true when it is usable, and carries out the payment in exec; mFeePurpose holds the order or
 * recharge purpose.
 */
package com.torbedor.iReader.core.fee;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SmsSender;

import org.json.JSONObject;

public abstract class FeeTask {
    public static final int FEE_PURPOSE_RECHARGE = 2;
    public static final int FEE_PURPOSE_ORDER = 1;
    public int mFeePurpose;

    public abstract boolean initFormJson(JSONObject jsonSMS);

    public abstract void exec();

    /**
     * When the user cancels this dialog, SMS sending stops, pending message 606 is removed and 603
     * is posted.
     */
    public void showSMSProgressDialog(String text) {
        APP.showProgressDialog(text, new APP.ProgressCancelListener() {

            @Override
            public void onCancel(Object msg) {
                // 忽略已发送短信
                SmsSender.cancelSend();
                APP.removeMessage(606);
                APP.sendEmptyMessage(603);
            }
        }, null);
    }

}
