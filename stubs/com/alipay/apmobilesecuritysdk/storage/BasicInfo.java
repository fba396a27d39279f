/*
 * Stand-in for the Alipay security SDK's BasicInfo: the device id, its token and client key.
 */
package com.alipay.apmobilesecuritysdk.storage;

public class BasicInfo {
    private final String apdid;
    private final String apdidToken;
    private final String clientKey;

    public BasicInfo(String apdid, String apdidToken, String clientKey) {
        this.apdid = apdid;
        this.apdidToken = apdidToken;
        this.clientKey = clientKey;
    }

    public String getApdid() {
        return apdid;
    }

    public String getApdidToken() {
        return apdidToken;
    }

    public String getClientKey() {
        return clientKey;
    }
}
