/*
 * Handles one charge that goes through another installed app named by packageName. initFormJson
 * reads the order from JSON, exec posts this object to the UI, and openHuaFuBao later launches
 * that app with the order info.
 */
package com.torbedor.iReader.core.fee;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.ApkInstallUtil;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Charging through the outside pay app: exec hands this task to the current page (message 609,
 * under the keys "" and "feeHuaFuBao"), which calls openHuaFuBao. Without the pay app installed
 * the page offers to install it (610); the pay app reports its own result.
 */
public class FeeHuaFuBao2 extends FeeTask implements Serializable {

    public String packageName;
    public String orderInfo;
    public int price;
    public int largePrice;

    @Override
    public boolean initFormJson(JSONObject json) {
        // PackageName and OrderInfo are required, and a missing one makes the method return false.
        // Price and LargePrice default to 0.
        try {
            packageName = json.getString("PackageName");
            orderInfo = json.getString("OrderInfo");
            price = json.optInt("Price", 0);
            largePrice = json.optInt("LargePrice", 0);
        } catch (JSONException e) {
            LOG.E("json", "FeeHuaFuBao2 initFormJson error");
            return false;
        }
        return true;
    }

    @Override
    public void exec() {
        Message msg = Message.obtain();
        msg.what = 609;
        Bundle bundle = new Bundle();
        // Implementing Serializable is what lets the task travel in the Bundle, and the same
        // object goes under both keys so a reader of either key finds it.
        bundle.putSerializable("", this);
        bundle.putSerializable("feeHuaFuBao", this);
        msg.setData(bundle);
        APP.sendMessage(msg);
    }

    /**
     * A large fee is one at or over the server's limit for a single small payment.
     */
    public boolean isLargeFee() {
        // A LargePrice of 0 turns the check off. With largePrice 2000, a price of 3000 is large
        // and 1500 is not.
        return largePrice > 0 && price >= largePrice;
    }

    public void openHuaFuBao() {
        if (!ApkInstallUtil.isAppInstalled(APP.getAppContext(), packageName)) {
            APP.sendEmptyMessage(610);
            return;
        }
        Intent intent = APP.getAppContext().getPackageManager().getLaunchIntentForPackage(packageName);
        // With no launch intent, or no current activity to start it from, message 602 goes out
        // carrying the inherited mFeePurpose.
        if (intent == null || APP.getCurrActivity() == null) {
            APP.sendMessage(602, mFeePurpose, 0);
            return;
        }
        // The order string travels as the "orderInfo" extra of the other app's launch intent.
        intent.putExtra("orderInfo", orderInfo);
        APP.getCurrActivity().startActivity(intent);
    }
}
