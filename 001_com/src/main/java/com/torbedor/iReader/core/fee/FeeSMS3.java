/*
 * Holds an SMS address and body read from order JSON; exec posts the whole task object in a
 * message, and the receiving page later calls sendSMS on that same object, which reports the
 * outcome through APP messages.
 */
package com.torbedor.iReader.core.fee;

import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SmsSender;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * SMS charging that the page's host runs: exec hands this task to the current page (message 606
 * with the task under the key ""), which calls sendSMS; the result comes back as 601 (sent) or 602.
 */
public class FeeSMS3 extends FeeTask implements Serializable {

    public String smsAddress;
    public String smsContent;

    @Override
    public boolean initFormJson(JSONObject jsonSMS) {
        try {
            smsAddress = jsonSMS.getString("SmsAddress");
            smsContent = jsonSMS.getString("SmsContent");
        } catch (JSONException e) {
            LOG.E("json", "FeeSMS3 initFormJson error");
            return false;
        }
        return true;
    }

    @Override
    public void exec() {
        Message msg = Message.obtain();
        msg.what = 606;
        Bundle bundle = new Bundle();
        // putSerializable is why the class implements Serializable; the receiver has to read the
        // task back under the same key.
        bundle.putSerializable("", this);
        msg.setData(bundle);
        APP.sendMessage(msg);
    }

    public void sendSMS() {
        SmsSender.sendSmsWithCallback(smsAddress, smsContent, new SmsSender.SmsSendCallback() {
            @Override
            public void onResult(int result, Object msg) {
                // Only a result of 1 counts as sent (601, arg 1); any other code is reported as
                // 602 with arg 0, both carrying the task's purpose.
                if (result == 1) {
                    APP.sendMessage(601, mFeePurpose, 1);
                } else {
                    APP.sendMessage(602, mFeePurpose, 0);
                }
            }
        }, this, new Runnable() {
            @Override
            public void run() {
                // Unlike the callback's replies, this 602 is sent with no purpose or arguments.
                APP.sendEmptyMessage(602);
            }
        });
    }
}
