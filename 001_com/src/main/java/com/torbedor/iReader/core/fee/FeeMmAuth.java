/*
 * Reads a PayCode from the order JSON and, when run, only logs it, closes the progress dialog and
 * posts message 602 with the task's purpose and arg 0.
 */
package com.torbedor.iReader.core.fee;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Charging through the carrier's billing service. That service is not on this device, so the
 * order is answered unpaid (602).
 */
public class FeeMmAuth extends FeeTask {

    private String payCode;

    @Override
    public boolean initFormJson(JSONObject json) {
        // A missing PayCode makes getString throw, and the failure is logged and reported as
        // false.
        try {
            payCode = json.getString("PayCode");
        } catch (JSONException e) {
            LOG.E("json", "FeeMmAuth initFormJson error");
            return false;
        }
        return true;
    }

    @Override
    public void exec() {
        LOG.E("fee", "carrier billing unavailable for " + payCode);
        APP.hideProgressDialog();
        APP.sendMessage(602, mFeePurpose, 0);
    }
}
