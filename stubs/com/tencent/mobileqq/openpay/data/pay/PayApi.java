/*
 * Stand-in for the QQ wallet SDK's PayApi: the order fields QQPayFee fills in.
 */
package com.tencent.mobileqq.openpay.data.pay;

import android.text.TextUtils;

public class PayApi {
    public String appId;
    public String serialNumber;
    public String callbackScheme;
    public String tokenId;
    public String pubAcc;
    public String pubAccHint;
    public String nonce;
    public long timeStamp;
    public String bargainorId;
    public String sig;
    public String sigType;

    /**
     * An order needs its app, serial number, token, nonce, merchant and signature.
     */
    public boolean checkParams() {
        return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(serialNumber) && !TextUtils.isEmpty(tokenId)
                && !TextUtils.isEmpty(nonce) && !TextUtils.isEmpty(bargainorId) && !TextUtils.isEmpty(sig)
                && timeStamp > 0;
    }
}
