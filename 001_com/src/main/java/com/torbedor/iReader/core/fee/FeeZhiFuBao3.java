/*
 * Keeps the OrderInfo string from the order JSON and, when run, posts it unchanged as message 617;
 * initFormJson returns false if the key is missing.
 */
package com.torbedor.iReader.core.fee;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alipay charging: exec hands the signed order string to the current page (message 617), which
 * pays through ZhiFuBaoPay.
 */
public class FeeZhiFuBao3 extends FeeTask {

    private String orderInfo;

    @Override
    public boolean initFormJson(JSONObject json) {
        try {
            orderInfo = json.getString("OrderInfo");
        } catch (JSONException e) {
            LOG.E("json", "FeeZhiFuBao3 initFormJson error");
            return false;
        }
        return true;
    }

    @Override
    public void exec() {
        // Only the order string is sent, without the task's purpose.
        APP.sendMessage(617, orderInfo);
    }
}
