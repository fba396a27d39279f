/*
 * Holds one shared instance whose two pay calls ignore the order text and post a fixed app message
 * at once, so whoever listens for 602 or 615 sees the order end unpaid.
 */
package com.torbedor.iReader.online.ui;

import com.torbedor.iReader.app.APP;

/**
 * Pays recharge orders (fee purpose 2) through the outside pay services. Those services are not
 * part of this build, so each order is answered unpaid: the pay-app order as a failed charge
 * (602), the Alipay order as a failed Alipay payment (615).
 */
public class OnlinePayHelper {

    private static final OnlinePayHelper INSTANCE = new OnlinePayHelper();

    public static OnlinePayHelper getInstance() {
        return INSTANCE;
    }

    public void huaFuBaoPrePay(String orderInfo) {
        APP.sendMessage(602, 2, 0);
    }

    public void aliPay(String orderInfo) {
        APP.sendEmptyMessage(615);
    }
}
