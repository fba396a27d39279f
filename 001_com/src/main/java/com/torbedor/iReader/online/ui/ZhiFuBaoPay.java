/*
 * Posts message 613 with a fixed result at once, whatever activity, order, fee purpose or
 * full-order flag it is given; the result's status field reads 6002.
 */
package com.torbedor.iReader.online.ui;

import android.app.Activity;

import com.torbedor.iReader.app.APP;

/**
 * Pays a signed Alipay order string. The Alipay payment service is not part of this build, so
 * every order comes back unpaid: the result (message 613) carries a status other than 9000.
 */
public class ZhiFuBaoPay {

    public static final String RESULT_NO_SERVICE = "resultStatus={6002};memo={no payment service};result={}";

    public void pay(Activity activity, String orderInfo, int feePurpose, int isFullOrder) {
        APP.sendMessage(613, RESULT_NO_SERVICE);
    }
}
